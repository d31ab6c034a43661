package app.export;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import syrazo.taximetter.QuarotecMainActivity;

/**
 * Location listener of the main screen. Each fix goes to the main screen's receiver as a
 * "carlocation" broadcast, the same message CameraAlertListener sends, where it is stored as the
 * last position and reported to the fleet.
 */
public class GpsLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        Context context = QuarotecMainActivity.getAppContext();
        if (location == null || context == null) {
            return;
        }
        Intent intent = new Intent("com.syrazo.taximetter.quarotec.front");
        intent.putExtra("carlocation", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
