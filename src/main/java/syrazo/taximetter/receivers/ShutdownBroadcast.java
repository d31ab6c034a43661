/*
 * Responds to both the standard shutdown action and QUICKBOOT_POWEROFF. If an OBD or GPS trip
 * service is running, it sends a local broadcast with state "powerfail" on the gpsservice action.
 * Any exception is logged and swallowed.
 */
package syrazo.taximetter.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.StringPairHelper;

import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;

/**
 * On device power-off, tells a running trip service that power is about to go, so it saves the
 * trip.
 */
public class ShutdownBroadcast extends BroadcastReceiver {

    /**
     * True if either trip service class is running. There is no try block here; onReceive's catch
     * covers any exception it throws.
     */
    private boolean isTaxiServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OBDService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
            else if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        StringPairHelper.handleFirst("TaxiBroadcast","TaxiBroadcast Service NOT running");
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            // Calling equals on the constants avoids dereferencing a null action.
            if (Intent.ACTION_SHUTDOWN.equals(action) || "android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
                if (isTaxiServiceRunning(context)) {
                    Intent guiIntent = new Intent();
                    guiIntent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                    guiIntent.putExtra("state", "powerfail");
                    // A local broadcast reaches only receivers registered in this app's process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(guiIntent);
                }
            }
        }
        catch (Exception e) {
            Log.e("FAIL", e.toString());
        }
    }
}
