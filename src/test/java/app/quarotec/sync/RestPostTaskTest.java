package app.quarotec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.Settings2;
import app.util.AppUtils2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class RestPostTaskTest {

    @Test
    public void refusedCheckInKeepsTheAppUnlicensedAndGated() throws Exception {
        StubServer server = StubServer.start();
        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        int before = server.checkIns.size();

        // Opening the drawer checks in with the licence server.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Net.until(() -> server.checkIns.size() > before);
        JsonObject checkIn = server.checkIns.get(server.checkIns.size() - 1);
        assertEquals(main.getPackageName(), checkIn.get("package").getAsString());
        assertFalse(checkIn.get("subscribe").getAsBoolean());
        // let the refusal come back and be handled
        long asked = System.currentTimeMillis();
        Net.until(() -> System.currentTimeMillis() - asked > 500);

        Settings2 settings = new Settings2(main, "SyrazoQuarotec");
        assertFalse(AppUtils2.isLicenseValid(settings));
        assertEquals(0, QuarotecMainActivity.driveCount);

        // No licence, subscription or drives left: a navigation start only opens the store.
        main.startNavigation(false, "60.17,24.94", false, 0);
        assertSame(QuarotecMainActivity.infoDialog, ShadowDialog.getLatestDialog());
        assertTrue(QuarotecMainActivity.infoDialog.isShowing());
    }
}
