// Stand-in for Google Play services' sign-in client (play-services-auth is left out of the build;
// the options and account classes come from the served play-services-base): the sign-in screen
// offers the one local test account (see GoogleSignIn); signing out or revoking access signs it out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** The action of the sign-in screen's intent; no activity here shows it. */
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

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
