// Stand-in for Google Play services' LocationCallback (play-services-location is left out of the
// build): receives the fixes of a FusedLocationProviderClient request.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
