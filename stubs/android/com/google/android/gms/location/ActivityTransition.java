// Stand-in for Google Play services' ActivityTransition (play-services-location is left out of the
// build): entering or leaving one activity type.
package com.google.android.gms.location;

public class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    private ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public static class Builder {

        private int activityType = DetectedActivity.UNKNOWN;
        private int transitionType = ACTIVITY_TRANSITION_ENTER;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        /**
         * Unset types fall back to UNKNOWN and ENTER here, so this never throws, unlike Play
         * services, which rejects unset types.
         */
        public ActivityTransition build() {
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
