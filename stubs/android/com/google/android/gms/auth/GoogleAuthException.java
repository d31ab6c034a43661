// Stand-in for Google Play services' GoogleAuthException (play-services-auth is left out of the
// build), named by the Drive client's GoogleAccountCredential; the token stand-in (GoogleAuthUtil)
// never throws it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
