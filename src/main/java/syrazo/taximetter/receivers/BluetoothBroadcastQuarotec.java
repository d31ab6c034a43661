/*
 * Handles two kinds of system broadcast: Bluetooth SCO audio state updates and Bluetooth adapter
 * state changes. On an SCO connect it routes audio over Bluetooth SCO in in-call mode, and on a
 * disconnect it returns audio to normal mode. When the adapter is turning on, it may start the
 * poll service in the foreground. When the adapter is turning off, it stops a running poll
 * service. In both adapter cases it tells the UI the poll status through an in-app local broadcast
 * carrying the "obdpoll" extra.
 */
package syrazo.taximetter.receivers;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.StringPairHelper;

import syrazo.taximetter.services.BTPollServiceQuarotec;

import app.prefs.Settings2;

public class BluetoothBroadcastQuarotec extends BroadcastReceiver {

    /**
     * Rebuilt from the "SyrazoQuarotec" store at the start of every onReceive, and read only
     * within that call.
     */
    private Settings2 prefs;

    /**
     * True only while BTPollServiceQuarotec appears among the running services.
     */
    private boolean isPollServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BTPollServiceQuarotec.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        prefs = new Settings2(context,"SyrazoQuarotec");

        // This check and the adapter check below are separate ifs, not an else chain, but an
        // action can match only one of them.
        if (action.equalsIgnoreCase(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            // A missing extra gives -1, which, like the connecting state, matches no case and ends
            // in the default branch.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    Log.e("BLUETOOTH", "SCO_AUDIO_STATE_DISCONNECTED");
                    AudioManager audioManager2 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Teardown order is: SCO routing off, then the SCO link stopped, then the mode
                    // set back to normal.
                    audioManager2.setBluetoothScoOn(false);
                    audioManager2.stopBluetoothSco();
                    audioManager2.setMode(AudioManager.MODE_NORMAL);
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    StringPairHelper.handleThird("BLUETOOTH", "SCO_AUDIO_STATE_CONNECTED");
                    // The mode is reset to normal before SCO is started, and set to in-call only
                    // after the SCO request.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    break;
                default:
                    Log.e("BLUETOOTH", "unknown state received:" + state);
                    break;
            }

        }

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            StringPairHelper.handleFirst("BLUETOOTH","BTH STATE CHANGED");
            // A missing extra gives ERROR, which matches no case; STATE_ON and STATE_OFF are
            // ignored as well, so only the turning-on and turning-off transitions act.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
            switch(state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    // Starts only when all three hold: the poll service is not already running,
                    // "autoconnect" is true, and isOdb is true.
                    if (!isPollServiceRunning(context) && prefs.hasTrueValue("autoconnect") && prefs.isOdb()) {
                        Intent intent2 = new Intent(context,BTPollServiceQuarotec.class);
                        ContextCompat.startForegroundService(context,intent2);

                        Intent guiIntent = new Intent();
                        guiIntent.setAction("com.syrazo.taximetter.quarotec.front");
                        guiIntent.putExtra("obdpoll","Waiting start!");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(guiIntent);
                    }
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    // If no poll service is running, nothing is stopped and no status is sent to
                    // the UI.
                    if (isPollServiceRunning(context)) {
                        context.stopService(new Intent(context, BTPollServiceQuarotec.class));
                        Intent guiIntent = new Intent();
                        guiIntent.setAction("com.syrazo.taximetter.quarotec.front");
                        guiIntent.putExtra("obdpoll", "Not waiting");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(guiIntent);
                    }
                    break;
            }
        }
    }
}
