package analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import app.prefs.Settings2;

/**
 * Starts analytics when the app starts: Analytics gets the app's Firebase instance, and once the
 * EU consent query has been answered, the stored answer is applied to analytics storage as the
 * main screen does when the choice changes. Before that, Firebase's defaults stand.
 */
public class AnalyticsInit {

    private AnalyticsInit() {
    }

    public static void start(Context context) {
        Context appContext = context.getApplicationContext();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        Settings2 prefs = new Settings2(appContext, "SyrazoQuarotec");
        if (prefs.hasTrueValue("eu_consent_query_done")) {
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                    prefs.hasTrueValue("eu_consents_allow_analytics")
                            ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            firebaseAnalytics.setConsent(consents);
        }
        Analytics.getInstance().attach(firebaseAnalytics);
    }
}
