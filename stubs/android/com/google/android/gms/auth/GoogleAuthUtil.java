// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth is left out of the build),
// which the Drive client's GoogleAccountCredential asks for an OAuth token: there is no Google
// account service here, so the token is a local one naming the account and scope; the stand-in
// server's Drive calls take it as it is.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) {
        return "local." + accountName + "." + scope.hashCode();
    }
}
