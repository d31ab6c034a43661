/*
 * Checks that the HUD screens and the floating head overlay show values sent through
 * BroadcastHelper, as the meter services send them. openMain writes the taximode preference before
 * building QuarotecMainActivity: with it off, the HUD menu item starts QuarotecHudActivity, and
 * with it on, TaxiHudActivity. Each test starts the screen or service from the intent the main
 * activity produced, sends one broadcast and idles the main looper so the receiver runs. It then
 * reads the text views.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.prefs.Settings2;
import broadcast.BroadcastHelper;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.services.HeadDisplayService;

/** The HUDs and the floating head show what the meter services broadcast. */
@RunWith(RobolectricTestRunner.class)
public class HudTest {

    /**
     * Set by openMain, which each test calls first.
     */
    private QuarotecMainActivity main;

    @Before
    public void startServer() throws Exception {
        // Each test runs with the StubServer up.
        StubServer.start();
    }

    private void openMain(boolean taxiMode) {
        // Written before the activity is built; the two HUD tests show that this value decides
        // which HUD activity the menu item starts.
        new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec").setBooleanAsString("taximode", taxiMode);
        main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
    }

    @Test
    public void driveHudShowsTheGpsSpeed() {
        openMain(false);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_hud));
        Intent hud = shadowOf(main).getNextStartedActivity();
        assertEquals(QuarotecHudActivity.class.getName(), hud.getComponent().getClassName());

        QuarotecHudActivity activity = Robolectric.buildActivity(QuarotecHudActivity.class, hud).setup().get();
        // As FusedGPSService sends a fix's speed, in metres per second.
        BroadcastHelper.sendString("speed", "10.0", activity);
        // The broadcast is handled on the main looper, so it must be idled before the text is
        // read.
        ShadowLooper.idleMainLooper();

        // The test locale is en-US, so the app starts in miles: 10 m/s is 22 mph.
        assertEquals("22", ((TextView) activity.findViewById(R.id.hudspeed)).getText().toString());
        assertEquals("mph", ((TextView) activity.findViewById(R.id.speedUnit)).getText().toString());
    }

    @Test
    public void taxiHudShowsTheTariffAndTheFare() {
        openMain(true);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_hud));
        Intent hud = shadowOf(main).getNextStartedActivity();
        assertEquals(TaxiHudActivity.class.getName(), hud.getComponent().getClassName());
        // The tariff header is read from the main activity before the HUD starts, and the taxi HUD
        // must show the same text.
        String tariff = ((TextView) main.findViewById(R.id.tarifheadertext)).getText().toString();

        TaxiHudActivity activity = Robolectric.buildActivity(TaxiHudActivity.class, hud).setup().get();
        // As the meter sends the running fare.
        BroadcastHelper.sendDouble("obdfare", 12.5, activity);
        ShadowLooper.idleMainLooper();

        assertEquals(tariff, ((TextView) activity.findViewById(R.id.tarifheadertext)).getText().toString());
        // String.format uses the default locale, so 12.5 is expected as 12.50 with two decimals.
        assertEquals(String.format("%.2f", 12.5), ((TextView) activity.findViewById(R.id.fareBtxt)).getText().toString());
    }

    @Test
    public void headOverlayShowsTheFare() {
        openMain(false);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_showwidget));
        // The head item starts a service rather than an activity.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(HeadDisplayService.class.getName(), started.getComponent().getClassName());

        ServiceController<HeadDisplayService> service = Robolectric.buildService(HeadDisplayService.class, started).create();
        BroadcastHelper.sendDouble("obdfare", 8.0, service.get());
        ShadowLooper.idleMainLooper();

        TextView fare = null;
        // The overlay is added to the window manager, not to an activity, so the shadow's list of
        // added views is searched for the one holding fareBtxt.
        WindowManagerImpl windows = (WindowManagerImpl) service.get().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.fareBtxt) != null) fare = view.findViewById(R.id.fareBtxt);
        }
        assertNotNull("overlay not shown", fare);
        // 8.0 formatted with two decimals is 8.00.
        assertEquals(String.format("%.2f", 8.0), fare.getText().toString());
    }
}
