// Stand-in for Google Play services' UserRecoverableAuthException (play-services-auth is left out
// of the build), named by the Drive client's GoogleAccountCredential; never thrown here.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
