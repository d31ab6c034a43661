/*
 * Starts the main activity under Robolectric against the stub server, with taxi mode on and the
 * online state stored as "1". One GPS fix is then handed to both location publishers. The captured
 * Android log is searched to show that each publisher stopped at the subscription check. logged
 * scans the entries for one tag and looks for an exact message match.
 */
package app.export;

import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebaseDriverStoreTest {

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Exact equality is used, so a message that only contains "NO SUBS" with other text
            // does not count.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onlineTaxiIsNotPublishedWithoutASubscription() throws Exception {
        StubServer.start();
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        settings.setBooleanAsString("taximode", true);
        settings.saveString("onlinestate", "1");
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        // The log is cleared after startup, so any "NO SUBS" entry found below comes from the two
        // publisher calls and not from activity setup.
        ShadowLog.clear();

        Location car = new Location("gps");
        car.setLatitude(60.2);
        car.setLongitude(24.9);
        // What the hub does with a fix once a minute
        activity.sendLocationToFirebase(car);
        activity.sendLocationToFirebase2(car);

        // Billing answers unpaid, so neither the online list nor the tracking list gets the driver
        assertTrue(logged("TRACKINFIREBASE", "NO SUBS"));
        assertTrue(logged("FIREBASE", "NO SUBS"));
    }
}
