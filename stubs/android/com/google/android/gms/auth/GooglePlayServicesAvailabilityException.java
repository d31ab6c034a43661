// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (play-services-auth
// is left out of the build), named by the Drive client's GoogleAccountCredential; never thrown here.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
}
