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
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.syrazo.trippi.quarotec.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.activitys.StartUpActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void spinnersAsOnDevice() {
        // The settings screen closes on a spinner's report; a device reports no setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void spinnersAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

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
        assertTrue(item.isVisible());
        activity.onNavigationItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** The layout is chosen at start: a mode switch restarts the app through its launcher. */
    private static void assertRestarted(QuarotecMainActivity activity) {
        assertEquals(StartUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapMenuDrawerAndTaxiModeSwitch() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        QuarotecMainActivity normal = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // The map shows my location from the GPS fixes.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        MyLocationNewOverlay me = myLocation(normal.findViewById(R.id.map));
        assertEquals(60.17, me.getMyLocation().getLatitude(), 1e-6);

        // Options menu: locate-me stops the map following.
        normal.onOptionsItemSelected(new RoboMenuItem(R.id.action_locateme));
        assertEquals(normal.getString(R.string.locatemeoff), ShadowToast.getTextOfLatestToast());

        // Settings, opened from the drawer: choosing taxi drive and closing switches the mode.
        assertEquals(View.VISIBLE, normal.findViewById(R.id.startPrivateDrive).getVisibility());
        pickFromDrawer(normal, R.id.nav_settings);
        Fragment settings = normal.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        settings.getView().findViewById(R.id.radioButtonTaxiDrive).performClick();
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(new Settings2(app, "SyrazoQuarotec").hasTrueValue("taximode"));
        assertRestarted(normal);

        QuarotecMainActivity taxi = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        BottomNavigationView bottom = taxi.findViewById(R.id.BottomnavigationView);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertNotNull(myLocation(taxi.findViewById(R.id.map)));

        // Bottom navigation: the meter menu needs an open shift first.
        bottom.setSelectedItemId(R.id.navigation_menu);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(taxi.getString(R.string.requreshift),
                ((TextView) dialog.findViewById(R.id.exemptionSubHeading4)).getText().toString());

        // And back to normal mode from the drawer.
        pickFromDrawer(taxi, R.id.nav_normalmode);
        assertFalse(new Settings2(app, "SyrazoQuarotec").hasTrueValue("taximode"));
        assertRestarted(taxi);
    }
}
