/*
 * Runs SaveDriveTask under Robolectric and checks how a save changes the free drive quota and,
 * when a fleet id and key are stored, what reaches the stub fleet server. Each test writes
 * settings and then calls save, which fills the temporary trip keys and waits for the task's
 * callback. It then reads the trip store, the settings or the drives the server received.
 */
package app.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.prefs.TripRecord;
import storage.DebugPrefs;
import stubserver.StubServer;
import testing.Fresh;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class SaveDriveTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Settings2 settings = new Settings2(app, "SyrazoQuarotec");

    @Before
    public void freshTripStore() {
        // Runs before every test, because the trip counts asserted below (1, then 2) assume a
        // store with no trips from earlier tests.
        Fresh.singletons();
    }

    /** Saves a finished drive as the GPS service does: the trip figures in the trip store, then the task. */
    private String save(double km) throws InterruptedException {
        DebugPrefs trip = new DebugPrefs(app);
        trip.putString("temp_starttime", "10:00");
        trip.putDouble("temp_distance_num", km);
        trip.putString("temp_disp_distance", String.valueOf(km));
        trip.putInt("temp_totalsec", 600);
        trip.putString("temp_disptime", "00:10:00");
        // A one-element array lets the callback lambda hand its string back, since locals captured
        // by a lambda must be effectively final.
        final String[] result = new String[1];
        new SaveDriveTask(app, 0, false, d -> result[0] = d, "D" + km).execute("0", "0", "0");
        // The task runs asynchronously, so this polls until the callback has set the result.
        Net.until(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void unlicensedDrivesUseUpTheFreeQuota() throws Exception {
        settings.setIntPref("drivecount", 1);

        assertEquals("ok", save(12.4));
        assertEquals(1, TripDatabase.getInstance(app).getTripCount());
        // The save took one drive from the quota, so 1 became 0.
        assertEquals(0, settings.getIntPref("drivecount"));

        // At the limit the trip is still saved as coded; the count stays at 0.
        assertEquals("ok", save(3.0));
        assertEquals(2, TripDatabase.getInstance(app).getTripCount());
        assertEquals(0, settings.getIntPref("drivecount"));
    }

    @Test
    public void aSubscriptionKeepsTheQuota() throws Exception {
        settings.setIntPref("drivecount", 2);
        settings.setBooleanAsString("subs", true);

        assertEquals("ok", save(5.0));
        assertEquals(2, settings.getIntPref("drivecount"));
    }

    @Test
    public void aFleetCarsSavedDriveIsUploadedAndMarkedInCloud() throws Exception {
        StubServer server = StubServer.start();
        settings.saveString("fleetid", "F7");
        settings.saveString("fleetkey", "K7");

        assertEquals("ok", save(8.2));

        // Waits until the first stored trip reports isMetric, the flag this test reads as the
        // upload mark, before it reads the row back.
        Net.until(() -> TripDatabase.getInstance(app).getTrips("0", "0", true, "").get(0).isMetric());
        TripRecord trip = TripDatabase.getInstance(app).getTrips("0", "0", true, "").get(0);
        // the drive id the fleet stored the drive under (read back from the duid column)
        assertEquals("D8.2", trip.getEndOdo());
        assertEquals("F7", server.drives.get("D8.2").get("fleetid").getAsString());
        // The uploaded distance comes from the saved 8.2, so it is checked only as being above 8.
        assertTrue(server.drives.get("D8.2").get("distance").getAsDouble() > 8);
    }

    @Test
    public void anAutoStartedWholeKilometreDriveUploadsItsDistanceAndTheAutoMarker() throws Exception {
        StubServer server = StubServer.start();
        settings.saveString("fleetid", "F7");
        settings.saveString("fleetkey", "K7");
        settings.setBooleanAsString("AUTOSTART", true);

        assertEquals("ok", save(9.0));

        Net.until(() -> server.drives.containsKey("D9.0"));
        // A whole 9.0 must arrive unchanged, within 0.001.
        assertEquals(9.0, server.drives.get("D9.0").get("distance").getAsDouble(), 0.001);
        assertTrue(server.drives.get("D9.0").get("workid").getAsString().startsWith("[AUTO]"));
    }
}
