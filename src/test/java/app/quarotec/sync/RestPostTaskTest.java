/*
 * Checks that a check-in the stub server refuses clears a licence stored earlier, and that the app
 * then only offers the store. Starting StartUpActivity sends the check-in, and the test waits for
 * it and for the licence flag to drop. It then checks what was sent and what was cleared, opens
 * the main activity from the intent the start screen launched, and presses Start.
 */
package app.quarotec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.Settings2;
import app.util.AppUtils2;
import stubserver.StubServer;
import syrazo.activitys.StartUpActivity;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class RestPostTaskTest {

    @Test
    public void refusedCheckInClearsAStoredLicenceAndStartOpensTheStore() throws Exception {
        StubServer server = StubServer.start();
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        // A licence an earlier check-in stored; taxi mode with a running shift.
        settings.setBooleanAsString("unlimit", true);
        settings.saveString("licence", "FLEET-2024");
        settings.setBooleanAsString("taximode", true);
        settings.setBooleanAsString("shiftrun", true);
        assertTrue(AppUtils2.isLicenseValid(settings));
        // Check-ins already on the stub from earlier tests are counted here, so the wait below
        // needs a new one.
        int before = server.checkIns.size();

        StartUpActivity start = Robolectric.setupActivity(StartUpActivity.class);
        // Polls for both a new check-in and unlimit being cleared, so the asserts below do not
        // race the background task.
        Net.until(() -> server.checkIns.size() > before && !settings.hasTrueValue("unlimit"));
        JsonObject checkIn = server.checkIns.get(server.checkIns.size() - 1);
        assertEquals(start.getPackageName(), checkIn.get("package").getAsString());
        assertEquals("FLEET-2024", checkIn.get("registered").getAsString());
        assertFalse(AppUtils2.isLicenseValid(settings));
        assertTrue(settings.getStringOr("licence", "").isEmpty());
        assertEquals(0, settings.getIntPref("drivecount"));

        // No licence, subscription or drives left: Start only opens the store.
        Net.until(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        // The main activity is built from the started intent, so it gets whatever extras the start
        // screen passed.
        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class, next).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.BottomnavigationView)).setSelectedItemId(R.id.navigation_start);
        // Selecting the item queues work on the main looper, and idling the looper lets the dialog
        // appear before the checks run.
        ShadowLooper.idleMainLooper();
        assertSame(QuarotecMainActivity.infoDialog, ShadowDialog.getLatestDialog());
        assertTrue(QuarotecMainActivity.infoDialog.isShowing());
        assertFalse(main.running);
    }
}
