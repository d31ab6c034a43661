package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics front: named events and screen views go to Firebase Analytics. It is given
 * its Firebase instance by AnalyticsInit.start; until then, events are dropped.
 */
public class Analytics {

    private static final Analytics instance = new Analytics();

    private volatile FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    void attach(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /** An event without parameters. */
    public void logEvent(String name) {
        FirebaseAnalytics target = firebaseAnalytics;
        if (target != null) {
            target.logEvent(name, null);
        }
    }

    /** A screen_view event naming the screen. */
    public void logCurrentScreen(String screenName) {
        FirebaseAnalytics target = firebaseAnalytics;
        if (target != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            target.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }
}
