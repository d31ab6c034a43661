/*
 * Runs a full private drive: the hub starts the GPS service, and fixes fed through the shadow
 * LocationManager update distance, speed and time on screen. After a long press on stop, the hub
 * stops the service and the trip is written to TripDatabase. The running totals are updated after
 * the row is written. The test stands in for the system by building the service from the captured
 * intent and destroying it after the stop.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import storage.DebugPrefs;
import syrazo.taximetter.gps.FusedGPSService;
import testing.Gps;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class PrivateDriveTest {

    /**
     * The 25 passed on to Gps.fix is the speed in m/s that the on-screen speed check relies on.
     */
    private static Location fix(double lat, double lon) {
        return Gps.fix(lat, lon, 25f);
    }

    private static String text(QuarotecMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void freshTripDatabase() throws Exception {
        // TripDatabase keeps one instance for the process, while each test has its own application.
        Field instance = TripDatabase.class.getDeclaredField("instance");
        // Clearing the static field through reflection makes the next getInstance call build a
        // database for this test's application.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void privateDriveOnGpsIsShownAndSavedAsTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // Metric units make the distance appear in km and the speed in km/h.
        settings.setMetric(true);

        activity.findViewById(R.id.startPrivateDrive).performClick();
        Net.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FusedGPSService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and sent one start command.
        ServiceController<FusedGPSService> service = Robolectric.buildService(FusedGPSService.class, started).create().startCommand(0, 1);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 5; i++) {
            // about 100 m north every two seconds; the service drops jumps of 150 m or more
            shadowOf(lm).simulateLocation(fix(60.1700 + i * 0.0009, 24.9400));
            // Five fixes give four steps of 0.0009 degrees, about 100 m each, with two seconds of
            // looper time between them.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        // Four steps of about 100 m add up to the expected 0.4 km.
        assertEquals("0.4 km", text(activity, R.id.distanceBtxt));
        // A speed of 25 m/s × 3.6 = 90 km/h.
        assertEquals("90", text(activity, R.id.smallSpeedText));
        Net.until(() -> text(activity, R.id.timeBtxt).matches("00:00:[0-5][0-9]")
                && !text(activity, R.id.timeBtxt).equals("00:00:00"));

        // The hub stops the service; the system then destroys it.
        activity.findViewById(R.id.bigStopButton).performLongClick();
        // A one-element array lets the lambda hand the stopped intent out to the assertion that
        // follows.
        Intent[] stopped = new Intent[1];
        Net.until(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(FusedGPSService.class.getName(), stopped[0].getComponent().getClassName());
        // The test destroys the service itself, as the system would once the hub has stopped it.
        service.destroy();
        TripDatabase db = TripDatabase.getInstance(app);
        // The save closes the database when it is done, after the row id is known.
        Net.until(() -> new DebugPrefs(app).getLong("tempdbid") > 0);
        try (Cursor row = db.getReadableDatabase().rawQuery("SELECT distance, workdrive FROM mytrips", null)) {
            assertTrue(row.moveToFirst());
            // The distance is stored as text with two decimals and a unit, and workdrive is "NO"
            // for a private drive.
            assertEquals("0.40km", row.getString(0));
            assertEquals("NO", row.getString(1));
        }
        // The totals are updated after the row is written.
        Net.until(() -> Math.abs(Double.parseDouble(settings.getStringValue("totaldriven", true)) - 0.4) < 0.01);
    }
}
