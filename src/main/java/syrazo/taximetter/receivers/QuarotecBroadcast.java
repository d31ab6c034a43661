/*
 * Handles two custom actions. "startPoll" starts the Bluetooth poll service in the foreground with
 * no further checks. "start" chooses between the OBD and GPS trip services, using the
 * "autoconnect" and isOdb preferences, and acts only when neither trip service is already running.
 * Exceptions thrown while starting a service are caught and logged, so the receiver returns
 * normally.
 */
package syrazo.taximetter.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.StringPairHelper;

import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.BTPollServiceQuarotec;

import app.prefs.Settings2;

public class QuarotecBroadcast extends BroadcastReceiver {

    /**
     * Returns true at the first running service that is either OBDService or FusedGPSService. Any
     * exception during the lookup is treated as not running.
     */
    private boolean isTaxiServiceRunning(Context ctx) {
        try {
            ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (OBDService.class.getName().equals(service.service.getClassName())) {
                    StringPairHelper.handleFirst("TaxiBroadcast","TaxiBroadcast OBD Service running");
                    return true;
                }
                else if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                    StringPairHelper.handleFirst("TaxiBroadcast","TaxiBroadcast GPS Service running");
                    return true;
                }
            }
            StringPairHelper.handleFirst("TaxiBroadcast","TaxiBroadcast Service NOT running");
            return false;
        }
        catch (Exception ex) {
            Log.e("TaxiBroadcasr",ex.toString());
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        StringPairHelper.handleFirst("TaxiBroadcast", "Action:" + action);

        Settings2 prefs = new Settings2(context,"SyrazoQuarotec");
        StringPairHelper.handleFirst("TaxiBroadcast", "OBD broadcast received obd enabled " + prefs.isOdb());
        StringPairHelper.handleFirst("TaxiBroadcast", "TaxiBroadcast autoconn: " + prefs.hasTrueValue("autoconnect"));

        // Exact, case-sensitive match. The two actions are checked as separate ifs.
        if (action.equals("syrazo.taximetter.TaxiBroadcast.Quarotec.startPoll")) {
            try {
                Intent service = new Intent(context.getApplicationContext(), BTPollServiceQuarotec.class);

                ContextCompat.startForegroundService(context,service);
            }
            catch (Exception e) {
                Log.e("TaxiBroadcast",e.toString());
            }
        }

        if (action.equals("syrazo.taximetter.TaxiBroadcast.Quarotec.start")) {
            try {
                // Traces: with autoconnect true and isOdb true and no trip service running,
                // OBDService starts. With autoconnect true and isOdb false, FusedGPSService
                // starts. With a trip service already running and autoconnect true, the third
                // branch does nothing. With autoconnect false, no branch runs. The running check
                // can execute twice, once per condition.
                if (!isTaxiServiceRunning(context) && prefs.hasTrueValue("autoconnect") && prefs.isOdb()) {
                    StringPairHelper.handleFirst("TaxiBroadcast", "START OBD SERVICE");
                    Intent service = new Intent(context.getApplicationContext(), OBDService.class);
                    // Both trip-service branches pass AUTOSTART as true; the startPoll path sends
                    // no extras.
                    service.putExtra("AUTOSTART",true);
                    ContextCompat.startForegroundService(context,service);
                }
                else if (!isTaxiServiceRunning(context) && prefs.hasTrueValue("autoconnect") && !prefs.isOdb()) {
                    Intent service = new Intent(context.getApplicationContext(), FusedGPSService.class);
                    service.putExtra("AUTOSTART",true);
                    ContextCompat.startForegroundService(context,service);
                }
                else if (prefs.hasTrueValue("autoconnect")) {
                    StringPairHelper.handleFirst("TaxiBroadcast","TaxiBroadcast do nothing");
                }
            }
            catch (Exception e) {
                Log.e("TaxiBroadcast",e.toString());
            }
        }
    }
}
