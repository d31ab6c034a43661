/*
 * Drives one private drive end to end in Robolectric. The test starts it from the main screen and
 * builds the recorded start intent into a FusedGPSService controller. It then feeds location
 * fixes, records a stop through the stop screen and ends the drive. Next it edits the saved trip's
 * stops from the points screen. After each step it checks the mytrips row's JSON and the
 * preferences. Both helpers read state that the activity and service write in the background, so
 * the test waits with Net.until rather than a single looper idle.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.fragments.AddStopDescFragment;
import app.fragments.PointListFragment;
import storage.DebugPrefs;
import app.prefs.TripDatabase;
import syrazo.taximetter.gps.FusedGPSService;
import testing.Fresh;
import testing.Gps;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class StopOnTripTest {

    /**
     * Runs before each test. firstTrip reads only the first row of mytrips, so rows left by an
     * earlier test would change what it returns.
     */
    @Before
    public void freshSingletons() {
        Fresh.singletons();
    }

    /**
     * Every fix passes 12f as the third argument; only latitude and longitude vary between fixes.
     */
    private static Location fix(double lat, double lon) {
        return Gps.fix(lat, lon, 12f);
    }

    /**
     * Reads one column from the first row of mytrips, with no filter or order. The result is only
     * meaningful while the table holds a single trip. The assertion fails the test when the table
     * is empty. The column name is joined into the SQL text, so callers pass a fixed name.
     */
    private static String firstTrip(String column) {
        TripDatabase db = TripDatabase.getInstance(RuntimeEnvironment.getApplication());
        try (Cursor row = db.getReadableDatabase().rawQuery("SELECT " + column + " FROM mytrips", null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    @Test
    public void stopWithDescriptionIsRecordedInTheRunningTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        activity.findViewById(R.id.startPrivateDrive).performClick();
        // Robolectric only records a started service instead of running it. The test polls until
        // the start click has recorded one, then builds that intent into a controller and calls
        // startCommand itself.
        Net.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<FusedGPSService> service = Robolectric.buildService(FusedGPSService.class, started).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Three fixes 0.0027° of latitude apart, about 300 m each at roughly 111 km per degree.
        // Each is followed by 11 seconds of main-looper time.
        for (int i = 0; i < 3; i++) {
            shadowOf(lm).simulateLocation(fix(60.1700 + i * 0.0027, 24.9400));
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        }

        // The stop button of the running trip opens the stop screen.
        activity.findViewById(R.id.appendpoint).performClick();
        ShadowLooper.idleMainLooper();
        // The message shows the fragment that is actually in the container when it is not the stop
        // screen.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        assertTrue(String.valueOf(screen), screen instanceof AddStopDescFragment);
        // The stop screen's views are reached by position: child 1 takes the address, child 2 the
        // description, and the second child of the row at child 3 saves the stop.
        ViewGroup root = (ViewGroup) screen.getView();
        ((EditText) root.getChildAt(1)).setText("Mannerheimintie 1");
        ((EditText) root.getChildAt(2)).setText("Parcel pick-up");
        ((ViewGroup) root.getChildAt(3)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        // The meter service took the stop into the trip's stops.
        String middle = new DebugPrefs(app).getString("temp_midle_addr");
        // The stop is kept as text with the description before the address, giving "Parcel pick-up
        // Mannerheimintie 1".
        assertTrue(middle, middle.contains("Parcel pick-up Mannerheimintie 1"));

        // A long press on the big stop button ends the drive. The service controller is destroyed
        // by hand because Robolectric does not stop services on its own.
        activity.findViewById(R.id.bigStopButton).performLongClick();
        service.destroy();
        // The save closes the database when it is done, after the row id is known.
        Net.until(() -> new DebugPrefs(app).getLong("tempdbid") > 0);
        // jsondata holds the trip's stops as a JSON array of objects with a "desc" field.
        JSONArray stops = new JSONArray(firstTrip("jsondata"));
        assertEquals(1, stops.length());
        assertEquals("Parcel pick-up", stops.getJSONObject(0).getString("desc"));

        // History's "Edit stops" opens the trip's points: add one, then delete the first.
        String tripId = firstTrip("_id");
        // The stops JSON and the row id as a string open the points screen.
        activity.editPoint(stops.toString(), tripId);
        PointListFragment points = shownPoints(activity);
        points.getView().findViewById(R.id.appendpoint).performClick();
        // The add button's dialog is the latest one shown.
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("Rautatientori");
        ((EditText) add.findViewById(R.id.stopDescribeEdit)).setText("Waiting for customer");
        add.findViewById(R.id.save_as).performClick();
        ShadowLooper.idleMainLooper();
        // Reread after the save: the new stop is appended at index 1, behind the recorded one.
        stops = new JSONArray(firstTrip("jsondata"));
        assertEquals(2, stops.length());
        assertEquals("Waiting for customer", stops.getJSONObject(1).getString("desc"));
        // The description is offered again in the description fields.
        String recent = app.getSharedPreferences("Quarotec_Preference_for_keys", 0).getString("DESC_KEYS", "[]");
        assertEquals("Waiting for customer", new JSONArray(recent).getString(0));

        // Waits again for a points screen with a loaded list before a row is taken from it.
        points = shownPoints(activity);
        ListView list = points.getView().findViewById(R.id.pointList);
        // Builds the adapter's view for position 0 and presses its delete button. This removes
        // "Parcel pick-up" and leaves "Waiting for customer" at index 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        stops = new JSONArray(firstTrip("jsondata"));
        assertEquals(1, stops.length());
        assertEquals("Waiting for customer", stops.getJSONObject(0).getString("desc"));
        // The ride's end and the points screen's closing left the map its location layer
        org.osmdroid.views.MapView map = activity.findViewById(R.id.map);
        assertTrue(map.getOverlays().stream().anyMatch(overlay -> overlay instanceof org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay));
    }

    // The points screen on show, once its list is loaded.
    private static PointListFragment shownPoints(QuarotecMainActivity activity) throws Exception {
        // The fragment, its view and the list's adapter appear at different times, so all three
        // are checked before the fragment is returned.
        Net.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
            return f instanceof PointListFragment && f.getView() != null
                    && ((ListView) f.getView().findViewById(R.id.pointList)).getAdapter() != null;
        });
        return (PointListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
    }
}
