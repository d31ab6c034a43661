// Stand-in for Google Play services' GoogleSignIn entry point (play-services-auth is left out of
// the build): there is one Google account here, a fixed local test account; the sign-in screen's
// answer (no activity here shows it) signs it in, and it stays signed in until signed out.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** The account the sign-in screen offers. */
    static final String TEST_ACCOUNT = "driver@example.com";

    /** The account signed in, or null. */
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /**
     * The sign-in screen's answer: with one (the user picked the account) the test account is
     * signed in; without, the task fails as for an unfinished sign-in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        signedIn = GoogleSignInAccount.fromAccount(new Account(TEST_ACCOUNT, "com.google"));
        return Tasks.forResult(signedIn);
    }
}
