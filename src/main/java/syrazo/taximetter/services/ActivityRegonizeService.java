/*
 * An IntentService that takes activity-recognition results out of incoming intents. It maps the
 * most probable activity type to a text label and rebroadcasts the label with its confidence under
 * the ACTIVITY_RECOGNITION_DATA action. IntentService handles intents one at a time on its worker
 * thread. Intents without a recognition result are ignored.
 */
package syrazo.taximetter.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRegonizeService extends IntentService {

    private final String logTag = this.getClass().getSimpleName();

    public ActivityRegonizeService() {
        super("Quarotec Activity Recognition Service");
    }

    /**
     * Types not listed here, such as WALKING, give an empty label, and UNKNOWN gives "Unknown"
     * without a log line.
     */
    private String describeActivity(int type) {

        if (type == DetectedActivity.UNKNOWN) {
            return "Unknown";
        } else if (type == DetectedActivity.IN_VEHICLE) {
            Log.e("POLL", "In Vehicle");
            return "In Vehicle";
        } else if (type == DetectedActivity.ON_BICYCLE) {
            Log.e("POLL", "On Bicycle ");
            return "On Bicycle";
        } else if (type == DetectedActivity.ON_FOOT) {
            Log.e("POLL", "On Foot");
            return "On Foot";
        } else if (type == DetectedActivity.STILL) {
            Log.e("POLL", "Still");
            return "Still";
        } else if (type == DetectedActivity.RUNNING) {
            Log.e("POLL","Running");
            return "Running";
        } else if (type == DetectedActivity.TILTING) {
            Log.e("POLL","Tilting");
            return "Tilting";
        } else {
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("POLL","onHandleIntent ACTION");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e("POLL", "onHandleIntent ACTIONS");

        // Only intents that carry a recognition result are processed; any other intent is dropped
        // silently.
        if (ActivityRecognitionResult.hasResult(intent)) {
            try {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                String currentActivity = describeActivity(result.getMostProbableActivity().getType());
                String descof = currentActivity + "t" + result.getMostProbableActivity().getConfidence();

                // Sent with Context.sendBroadcast rather than LocalBroadcastManager, unlike the UI
                // messages in the receivers.
                Intent sender = new Intent("syrazo.taximetter.services.ACTIVITY_RECOGNITION_DATA");
                sender.putExtra("Activity", describeActivity(result.getMostProbableActivity().getType()));
                // Confidence is an int in the range 0 to 100, for example 75 for a fairly sure
                // in-vehicle reading.
                sender.putExtra("Confidence", result.getMostProbableActivity().getConfidence());
                sendBroadcast(sender);
            }
            catch (Exception e) {
                Log.e("POLL",e.toString());
            }
        }
    }
}
