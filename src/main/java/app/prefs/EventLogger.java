/*
 * Sends a named analytics event with no parameters through Firebase Analytics, using the
 * application context; any exception thrown is caught and logged instead of propagating.
 */
package app.prefs;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {

    public static void logEvent (Context context, String eventName)
    {
        try {
            Log.e("SENDEVENT", "SEND EVENT");
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(eventName, null);
        }catch (Exception e)
        {
            Log.e("SENDEVENT", "SEND EVENT"+e.toString());
        }


    }
}
