package broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Local broadcasts on the front action, as ObdTaxiThread sends its own: one value per intent under
 * the extra key cmd, so receivers tell messages apart by the key.
 */
public class BroadcastHelper {

    private static final String FRONT_ACTION = "com.syrazo.taximetter.quarotec.front";

    public static void sendDouble(String cmd, double val, Context context) {
        Intent intent = new Intent();
        intent.setAction(FRONT_ACTION);
        intent.putExtra(cmd, val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendString(String cmd, String val, Context context) {
        Intent intent = new Intent();
        intent.setAction(FRONT_ACTION);
        intent.putExtra(cmd, val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
