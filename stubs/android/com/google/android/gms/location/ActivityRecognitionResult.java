// Stand-in for Google Play services' ActivityRecognitionResult (play-services-location is left out
// of the build): the most probable activity, carried in the extras of the intent that delivers it.
// The stand-in recognition client detects nothing, so such an intent only comes from elsewhere.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {

    /** Extras of a delivered result: the activity type and its confidence, both ints. */
    public static final String EXTRA_ACTIVITY_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    /** Null when the intent carries no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int type = intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);
        int confidence = intent.getIntExtra(EXTRA_ACTIVITY_CONFIDENCE, 0);
        return new ActivityRecognitionResult(new DetectedActivity(type, confidence));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
