// Stand-in for Google Play services' sign-in client (play-services-auth is left out of the build;
// the options and account classes come from the served play-services-base): there is no Google
// account service here, so the sign-in screen signs nobody in and there is never an account to
// sign out or revoke.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** The action of the sign-in screen's intent; no activity here handles it. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** The intent for the sign-in screen, to be started for a result. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /** Nobody is signed in, so the sign-out is done at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    /** Nobody is signed in, so no access is left to revoke. */
    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
