/*
 * Drives the main hub activity through its user paths under Robolectric: the map's location
 * overlay, the options menu, the navigation drawer, the settings fragment, switching between
 * normal and taxi mode, push broadcasts, the drive dashboard, choosing a driver by PIN, and the
 * speed-camera alarm with the head-up display. Each test builds the activity fresh after
 * Fresh.singletons has run. Most tests start the stub server first. The helpers find the location
 * overlay, pick drawer items as a tap would, check the restart a mode switch causes, and build
 * one-point KML files for the stub server to serve.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.syrazo.trippi.quarotec.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.fragments.SettingsFragment;
import app.fragments.TrafficQueryFragment;
import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.activitys.QuarotecHudActivity;
import testing.Fresh;
import testing.Gps;
import users.UserDatabase;
import users.UserRecord;
import testing.Net;
import syrazo.activitys.StartUpActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The property is set once for the whole class and cleared again in spinnersAsBefore, so other
     * test classes in the same JVM keep Robolectric's default spinner behaviour.
     */
    @BeforeClass
    public static void spinnersAsOnDevice() {
        // The settings screen closes on a spinner's report; a device reports no setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void spinnersAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Runs before every test, ahead of any activity being built in that test.
     */
    @Before
    public void freshSingletons() {
        Fresh.singletons();
    }

    /**
     * Returns the first MyLocationNewOverlay among the map's overlays, or null when none has been
     * added; the taxi-mode check relies on that null to prove the overlay exists after the
     * restart.
     */
    private static MyLocationNewOverlay myLocation(MapView map) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof MyLocationNewOverlay) {
                return (MyLocationNewOverlay) overlay;
            }
        }
        return null;
    }

    /** Picks an item of the drawer as the user taps it. */
    private static void pickFromDrawer(QuarotecMainActivity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        MenuItem item = drawer.getMenu().findItem(itemId);
        // Fails when the item is hidden, because a user could not tap it; which items are visible
        // depends on whether the drawer is in normal or taxi mode.
        assertTrue(item.isVisible());
        activity.onNavigationItemSelected(item);
        // Runs the work the selection posted, such as fragment transactions, before the caller
        // looks for the fragment in the container.
        ShadowLooper.idleMainLooper();
    }

    /** The layout is chosen at start: a mode switch restarts the app through its launcher. */
    private static void assertRestarted(QuarotecMainActivity activity) {
        // getNextStartedActivity pops the next started intent from the shadow's queue, so the
        // check applies to the launch the mode switch fired.
        assertEquals(StartUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapMenuDrawerAndTaxiModeSwitch() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the activity is built, so the map can take fixes
        // from the shadow LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        QuarotecMainActivity normal = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // The map shows my location from the GPS fixes.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to registered location listeners, and idling the main looper
        // lets the overlay process it before the latitude is read back to within 1e-6 degrees.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        MyLocationNewOverlay me = myLocation(normal.findViewById(R.id.map));
        assertEquals(60.17, me.getMyLocation().getLatitude(), 1e-6);

        // Options menu: locate-me stops the map following.
        normal.onOptionsItemSelected(new RoboMenuItem(R.id.action_locateme));
        assertEquals(normal.getString(R.string.locatemeoff), ShadowToast.getTextOfLatestToast());

        // Settings, opened from the drawer: choosing taxi drive and closing switches the mode.
        assertEquals(View.VISIBLE, normal.findViewById(R.id.startPrivateDrive).getVisibility());
        // The private-drive start button is checked visible first, as proof that the activity
        // opened in normal mode.
        pickFromDrawer(normal, R.id.nav_settings);
        Fragment settings = normal.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        // The taxi-drive radio button is clicked in the fragment's own view; the stored taximode
        // flag is only checked after the home press closes Settings.
        settings.getView().findViewById(R.id.radioButtonTaxiDrive).performClick();
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(new Settings2(app, "SyrazoQuarotec").hasTrueValue("taximode"));
        assertRestarted(normal);

        // A second activity stands in for the relaunch; it reads the stored taximode flag and
        // builds the taxi layout, with the bottom navigation visible and the map overlay still
        // present.
        QuarotecMainActivity taxi = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        BottomNavigationView bottom = taxi.findViewById(R.id.BottomnavigationView);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertNotNull(myLocation(taxi.findViewById(R.id.map)));

        // Bottom navigation: the meter menu needs an open shift first.
        bottom.setSelectedItemId(R.id.navigation_menu);
        // The shift reminder is an AlertDialog whose custom view carries the requreshift text in
        // exemptionSubHeading4.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(taxi.getString(R.string.requreshift),
                ((TextView) dialog.findViewById(R.id.exemptionSubHeading4)).getText().toString());

        // And back to normal mode from the drawer.
        pickFromDrawer(taxi, R.id.nav_normalmode);
        // Choosing normal mode from the taxi drawer clears the flag and restarts the app in the
        // same way the settings switch did.
        assertFalse(new Settings2(app, "SyrazoQuarotec").hasTrueValue("taximode"));
        assertRestarted(taxi);
    }

    @Test
    public void drawerSettingsDashboardAndPushDialogOnALaterStart() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A first run is built and torn down completely, so the screen under test is a later
        // start, as the test's name says.
        Robolectric.buildActivity(QuarotecMainActivity.class).setup().pause().stop().destroy();
        // The controller is kept so the screen can be paused and resumed later, before the push
        // broadcast is sent.
        ActivityController<QuarotecMainActivity> screen = Robolectric.buildActivity(QuarotecMainActivity.class).setup();
        QuarotecMainActivity hub = screen.get();
        ShadowLooper.idleMainLooper();

        // The opened drawer shows normal mode's groups: no shift items, no taxi mode here.
        ((DrawerLayout) hub.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        Menu menu = ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_start_shift).isVisible());
        assertFalse(menu.findItem(R.id.nav_taximode).isVisible());
        assertTrue(menu.findItem(R.id.nav_settings).isVisible());

        // Settings closed with the home button opens again from the drawer.
        pickFromDrawer(hub, R.id.nav_settings);
        Fragment settings = hub.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        // After the home press the first settings fragment is no longer added, and the next drawer
        // pick must add a new SettingsFragment.
        assertFalse(settings.isAdded());
        pickFromDrawer(hub, R.id.nav_settings);
        Fragment reopened = hub.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        assertTrue(reopened instanceof SettingsFragment && reopened.isAdded());
        // Back closes the reopened settings, so later lookups in the fullscreen container do not
        // find it.
        hub.onBackPressed();
        ShadowLooper.idleMainLooper();

        // One push message shows one dialog, also after the screen was paused and resumed.
        screen.pause().resume();
        // The count of dialogs already shown is the baseline, so the assertion demands exactly one
        // new dialog whatever the earlier steps opened.
        int shown = ShadowDialog.getShownDialogs().size();
        // The push arrives as a local broadcast on the hub's front action with state "new-sms" and
        // a message text; after the pause and resume, it must still produce one dialog and not
        // two.
        LocalBroadcastManager.getInstance(hub).sendBroadcast(new Intent("com.syrazo.taximetter.quarotec.front")
                .putExtra("state", "new-sms").putExtra("message", "Call the office"));
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // During a drive the dashboard item hides and shows the drive data with the traffic report.
        hub.findViewById(R.id.startPrivateDrive).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(hub.running);
        // The first press hides driveData; the second press brings the drive view back, and
        // sendwarning is checked after one second of looper time.
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.action_dasboard));
        assertEquals(View.GONE, hub.findViewById(R.id.driveData).getVisibility());
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.action_dasboard));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.sendwarning).getVisibility());
        hub.findViewById(R.id.sendwarning).performClick();
        ShadowLooper.idleMainLooper();
        // The traffic-report button replaces the fullscreen container's content with a
        // TrafficQueryFragment.
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container) instanceof TrafficQueryFragment);
    }

    @Test
    public void driverChosenWithPinInSettingsShowsOnTheMainScreen() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The users are added before the activity is built; spinner position 1 is expected to be
        // the user-role record whose PIN is 4321.
        UserDatabase users = new UserDatabase(app);
        users.addUser(new UserRecord(0, "admin", "", "", "", UserDatabase.ROLE_ADMIN, "Admin", false, ""));
        users.addUser(new UserRecord(0, "mia", "", "4321", "", UserDatabase.ROLE_USER, "Mia Driver", false, ""));
        QuarotecMainActivity hub = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        pickFromDrawer(hub, R.id.nav_settings);
        Fragment settings = hub.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        ((Spinner) settings.getView().findViewById(R.id.userspinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Selecting that user opens a PIN prompt, which is the latest dialog shown.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.EditText_Pwd1)).setText("4321");
        pin.findViewById(R.id.okbutton).performClick();
        ShadowLooper.idleMainLooper();

        // Once the right PIN is accepted, Settings removes itself, and the main screen's
        // current_user shows the user's display name rather than the login name.
        assertFalse(settings.isAdded());
        assertEquals("Mia Driver", ((TextView) hub.findViewById(R.id.current_user)).getText().toString());
    }

    /**
     * Builds a KML document in UTF-8 with one placemark; KML writes coordinates as longitude,
     * latitude and altitude, so lon comes first and the altitude is 0.
     */
    private static byte[] kml(double lat, double lon) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
                + "<name>P</name><Point><coordinates>" + lon + "," + lat + ",0</coordinates></Point></Placemark></Document></kml>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Ticks the camera alarm in Settings, opened from the drawer, and closes Settings. */
    private static void tickCameraAlarm(QuarotecMainActivity hub) {
        pickFromDrawer(hub, R.id.nav_settings);
        Fragment settings = hub.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        settings.getView().findViewById(R.id.checkBoxSPcamAlarm).performClick();
        // Closing with the home button is what applies the alarm choice; the idle lets the close
        // finish before the caller reads the stored flag.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraAlarmFromSettingsWarnsOfACameraAheadAndTheHudShowsTheSpeed() throws Exception {
        StubServer server = StubServer.start();
        // The camera placemark sits on the point the fixes are sent to later; the animal placemark
        // is put far off, at 60.5, 25.5.
        server.files.put("/api/drivers/speedcameras.kml", kml(60.1700, 24.9400));
        server.files.put("/api/drivers/animals.kml", kml(60.5, 25.5));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings2 stored = new Settings2(app, "SyrazoQuarotec");
        stored.setMetric(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Robolectric's media player needs media info for each data source it is given; the
        // warning sound is registered with a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.warning),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Every player created from now on has its shadow collected, so the tests can look for one
        // whose source resource is the warning sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Without a licence the alarm can't be switched on.
        ActivityController<QuarotecMainActivity> unlicensed = Robolectric.buildActivity(QuarotecMainActivity.class).setup();
        // Without the licence flag, ticking the alarm only shows the request_subs_camera toast,
        // and spcalarm stays false in the store.
        tickCameraAlarm(unlicensed.get());
        assertEquals(app.getString(R.string.request_subs_camera), ShadowToast.getTextOfLatestToast());
        assertFalse(stored.getBooleanFromStore("spcalarm"));
        unlicensed.pause().stop().destroy();

        // With the licence answer stored the camera layer loads and the prompt offers to show it.
        stored.setBooleanAsString("unlimit", true);
        ActivityController<QuarotecMainActivity> licensed = Robolectric.buildActivity(QuarotecMainActivity.class).setup();
        QuarotecMainActivity hub = licensed.get();
        // The camera layer comes from the stub server, so the prompt appears only after that load;
        // the condition waits for a showing AlertDialog titled layout_speed_camera.
        Net.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.layout_speed_camera).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stored.getBooleanFromStore("spcshow"));
        tickCameraAlarm(hub);
        assertTrue(stored.getBooleanFromStore("spcalarm"));
        // The HUD activity is built alongside the hub so that the speed from the same fixes can be
        // read from hudspeed.
        QuarotecHudActivity hud = Robolectric.buildActivity(QuarotecHudActivity.class).setup().get();

        // Fixes towards the camera, outside a drive: the HUD shows their speed, the hub warns.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each round moves the looper clock on by six seconds and sends the same fix again, about
        // 56 m north of the camera's point (0.0005 degrees of latitude), until a warning player
        // has been created.
        Net.until(() -> {
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            // The third argument of Gps.fix is the speed: 10 m/s × 3600 / 1609.344 ≈ 22.37 mph,
            // which the HUD shows as "22".
            shadowOf(lm).simulateLocation(Gps.fix(60.1705, 24.9400, 10f));
            return players.stream().anyMatch(played -> played.getSourceResId() == R.raw.warning);
        });
        // 10 m/s in miles, the en-US test locale's unit.
        assertEquals("22", ((TextView) hud.findViewById(R.id.hudspeed)).getText().toString());

        // The check-in on closing Settings was refused and cleared the licence: started again, the
        // app gives no warning at the same place.
        Net.until(() -> !stored.getBooleanFromStore("unlimit"));
        // The licensed run is torn down before the restart, so only the new activity can react to
        // the fixes that follow.
        licensed.pause().stop().destroy();
        // Clearing the collected players means the final check sees only players created after the
        // restart.
        players.clear();
        Robolectric.buildActivity(QuarotecMainActivity.class).setup();
        // Five rounds of six looper seconds, a fix at the camera and a 100 ms real sleep give
        // background work time to run, and no warning player may appear in any of them.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            shadowOf(lm).simulateLocation(Gps.fix(60.1705, 24.9400, 10f));
            Thread.sleep(100);
        }
        assertFalse(players.stream().anyMatch(played -> played.getSourceResId() == R.raw.warning));
    }
}
