// Stand-in for Google Play services' LocationServices (play-services-location is left out of the
// build): hands out the stand-in fused location client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
