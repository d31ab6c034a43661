package syrazo.taximetter.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;

import syrazo.taximetter.QuarotecMainActivity;

import java.lang.ref.WeakReference;

/**
 * Foreground service that follows the driver's position while the driver is online during a
 * shift. Every GPS fix goes to the registered TrackerCallback (the main activity), which reports
 * it to the fleet. The first fix after a start is passed as forced, so it is reported at once.
 * The fix interval and distance come from "loctime" (seconds) and "locdist" (metres), which the
 * licence check-in stores.
 */
public class TrackerService extends Service implements LocationListener {

    /**
     * Receives the tracked positions. force asks for the position to be reported even when the
     * last report is recent.
     */
    public interface TrackerCallback {
        void onLocationUpdate(Location location, boolean force);
    }

    private static final String TAG = "TrackerService";
    private static final String CHANNEL_ID = "19483219293";
    private static final int NOTIFICATION_ID = 1948321930;
    /**
     * Weak, so a registered activity that is destroyed without unregistering is not kept alive.
     */
    private static WeakReference<TrackerCallback> callback = new WeakReference<>(null);

    private LocationManager locationManager;
    private boolean firstFix = true;

    /**
     * Sets the receiver of the tracked positions; null unregisters it.
     */
    public static void setCallback(TrackerCallback trackerCallback) {
        callback = new WeakReference<>(trackerCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService requires startForeground soon after the start.
        showTrackerNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationManager == null) {
            Settings2 settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
            long minTimeMs = settings.getIntOr("loctime", 60) * 1000L;
            float minDistance = settings.getIntOr("locdist", 0);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistance,
                        this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission or no GPS provider: there is nothing to track.
                Log.e(TAG, e.toString());
                locationManager = null;
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        TrackerCallback receiver = callback.get();
        if (location == null || receiver == null) {
            return;
        }
        receiver.onLocationUpdate(location, firstFix);
        firstFix = false;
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

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showTrackerNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.trackerrunning),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        Intent notificationIntent = new Intent(this, QuarotecMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.trackerrunning))
                .setContentIntent(pendingIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
