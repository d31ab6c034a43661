/*
 * Checks that ACTION_SHUTDOWN saves a running GPS trip. FusedGPSService is started and listed as
 * running, and four fixes are fed through the shadow LocationManager. The test then sends the
 * shutdown broadcast and polls the trip database until one new row appears. That row's distance
 * and start address are checked. The @After step destroys the service and empties the
 * running-services list.
 */
package syrazo.taximetter.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import syrazo.taximetter.gps.FusedGPSService;
import testing.Gps;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class ShutdownBroadcastTest {

    /**
     * Each fix reports a speed of 25 m/s, about 90 km/h.
     */
    private static Location fix(double lat, double lon) {
        return Gps.fix(lat, lon, 25f);
    }

    private ServiceController<FusedGPSService> service;

    @After
    public void noServicesRunning() {
        // Stays null when the test fails before the service is built.
        if (service != null) {
            service.destroy();
        }
        // Robolectric keeps the running-services list in a static field.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    @Test
    public void powerOffSavesTheRunningTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new Settings2(app, "SyrazoQuarotec").setMetric(true);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, so the service is
        // tracking before any fix arrives.
        service = Robolectric.buildService(FusedGPSService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, FusedGPSService.class);
        // Lists FusedGPSService as the only running service, which is the state the shutdown path
        // is tested against.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 4; i++) {
            // Steps 0.0009° north each time, about 100 m. Four fixes give three steps, about 0.30
            // km, the distance checked below.
            shadowOf(lm).simulateLocation(fix(60.1700 + i * 0.0009, 24.9400));
            // Advances the looper clock two seconds between fixes, so the fixes are spaced in time
            // as well as in place.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }

        // The phone powers off mid-trip; the manifest's receiver hears it.
        TripDatabase db = TripDatabase.getInstance(app);
        // Counting first makes the wait look for exactly one new row, whatever rows earlier tests
        // left.
        int before = db.getTripCount();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Net.until idles the looper for 100 ms per round for up to 500 rounds, so a save finished
        // off the main thread is still seen.
        Net.until(() -> db.getTripCount() == before + 1);
        // Ordering by _id descending puts the row just saved first.
        try (Cursor row = db.getReadableDatabase().rawQuery("SELECT distance, startaddr FROM mytrips ORDER BY _id DESC", null)) {
            assertTrue(row.moveToFirst());
            // The unit ("km") comes from the trip database's settings.
            assertTrue(row.getString(0), row.getString(0).startsWith("0.30"));
            assertTrue(row.getString(1), row.getString(1).startsWith("AUTOSAVE"));
        }
    }
}
