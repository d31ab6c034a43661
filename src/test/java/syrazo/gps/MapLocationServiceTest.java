/*
 * Exercises MapLocationService and a proximity broadcast. In the speed-camera test, KML points are
 * served by StubServer, location is granted, and spcalarm is turned on. The test then listens on
 * the local front broadcast for a cameranear distance while feeding GPS fixes until one arrives.
 * In the second test, the PROXIMITY_ALERT broadcast is sent to the app package, and a notification
 * titled "Proximity Alert!" must appear under id 0.
 */
package syrazo.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.prefs.Settings2;
import stubserver.StubServer;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class MapLocationServiceTest {

    /**
     * Builds one Placemark. KML writes coordinates as longitude, latitude, altitude, so lon comes
     * before lat, and the altitude is 0.
     */
    private static String kml(double lat, double lon) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>P</name><Point><coordinates>" + lon + "," + lat + ",0</coordinates></Point></Placemark>"
                + "</Document></kml>";
    }

    /**
     * Stores a body on the StubServer by HTTP PUT and fails unless it is answered with 200.
     */
    private static void put(StubServer server, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void fixNearALoadedSpeedCameraWarns() throws Exception {
        StubServer server = StubServer.start();
        // The camera sits at 60.1700, 24.9400, and the animals file holds one point at 60.5, 25.5,
        // far from the fix.
        put(server, "/api/drivers/speedcameras.kml", kml(60.1700, 24.9400));
        put(server, "/api/drivers/animals.kml", kml(60.5, 25.5));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new Settings2(app, "SyrazoQuarotec").setBooleanAsString("spcalarm", true);
        List<Float> warnings = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying cameranear are recorded; -1 is the default read when the
                // float extra is missing.
                if (intent.hasExtra("cameranear")) {
                    warnings.add(intent.getFloatExtra("cameranear", -1));
                }
            }
        }, new IntentFilter("com.syrazo.taximetter.quarotec.front"));

        // The service is created and given a start command with flags 0 and start id 1.
        Robolectric.buildService(MapLocationService.class).create().startCommand(0, 1);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each round builds a fresh fix with the current wall and elapsed time, and idles the main
        // looper by six seconds so timed work runs. It then delivers the fix, and the lambda is
        // true once a warning is recorded.
        Net.until(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The fix is 0.0005 degrees of latitude north of the camera. At about 111 km per
            // degree that is roughly 56 m, which is why the distance must lie between 40 and 70.
            fix.setLatitude(60.1705);
            fix.setLongitude(24.9400);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            shadowOf(manager).simulateLocation(fix);
            return !warnings.isEmpty();
        });

        assertTrue("distance " + warnings.get(0), warnings.get(0) > 40 && warnings.get(0) < 70);
    }

    @Test
    public void proximityAlertPostsANotification() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit to this app, and idling the looper lets the
        // receiver run.
        app.sendBroadcast(new Intent("com.syrazo.taximetter.quarotec.PROXIMITY_ALERT").setPackage(app.getPackageName()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0 and checks its android.title extra.
        assertEquals("Proximity Alert!", shadowOf(nm).getNotification(0).extras.getString("android.title"));
    }
}
