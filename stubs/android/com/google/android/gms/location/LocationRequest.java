// Stand-in for Google Play services' LocationRequest (play-services-location is left out of the
// build): the priority and intervals of a fused location request.
package com.google.android.gms.location;

public class LocationRequest {

    /** The most accurate fixes; the stand-in client takes them from GPS. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** No fixes of its own: only those that other clients cause. */
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval;
    private long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Only the two priorities above can be served by the stand-in client. */
    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("Unsupported location request priority: " + priority);
        }
        this.priority = priority;
        return this;
    }

    /** The wanted time between fixes. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Fixes never come more often than this, even when other clients cause them. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
