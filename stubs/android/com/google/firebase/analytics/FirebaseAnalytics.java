// Stand-in for Firebase Analytics (firebase-analytics is not served and has no service to send to
// here): events go to the log instead of Google's servers. An event is dropped while analytics
// storage is denied, and carries the user properties and the current screen set before it.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /** Consent as last set; a type never set counts as granted. */
    private final Map<ConsentType, ConsentStatus> consents = new EnumMap<>(ConsentType.class);
    private final Map<String, String> userProperties = new TreeMap<>();
    private String currentScreen;

    public enum ConsentType {
        AD_STORAGE,
        ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        GRANTED,
        DENIED
    }

    /** Standard event names. */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    /** Standard event parameter names. */
    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    private FirebaseAnalytics() {
    }

    /** One instance for the whole process, whatever context asks for it. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (consents.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED) {
            return;
        }
        StringBuilder line = new StringBuilder(name);
        if (params != null && !params.isEmpty()) {
            line.append(' ').append(params);
        }
        if (currentScreen != null) {
            line.append(" screen=").append(currentScreen);
        }
        if (!userProperties.isEmpty()) {
            line.append(" user=").append(userProperties);
        }
        Log.i(TAG, line.toString());
    }

    /** Only the types in the map change; the others keep their earlier status. */
    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consents.putAll(consentSettings);
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /** Sets the screen later events are attributed to; the class name is used when none is given. */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (screenName != null) {
            currentScreen = screenName;
        } else if (screenClassOverride != null) {
            currentScreen = screenClassOverride;
        } else {
            currentScreen = activity.getClass().getSimpleName();
        }
    }
}
