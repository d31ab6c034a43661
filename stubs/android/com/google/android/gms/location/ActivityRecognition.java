// Stand-in for Google Play services' ActivityRecognition entry point (play-services-location is
// left out of the build): hands out the stand-in recognition client.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
