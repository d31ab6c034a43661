// Stand-in for Google Play services' activity recognition client (play-services-location is left
// out of the build): there is no recognition engine here, so requests are accepted and no
// activity or transition is ever reported to their PendingIntents.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }
}
