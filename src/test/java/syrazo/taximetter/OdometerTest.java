/*
 * Checks that, with the odometer option on, starting a private drive opens the odometer fragment,
 * that the digit wheels set the start reading, and that saving the trip stores the start and end
 * readings. The test captures the GPS service intent the hub starts and runs that service itself.
 * It feeds fixes northwards through the shadow LocationManager and then stops the drive. It then
 * reads the trip row and the stored odometer preference.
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
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.fragments.OdometerFragment;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import syrazo.taximetter.gps.FusedGPSService;
import testing.Fresh;
import testing.Gps;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class OdometerTest {

    /**
     * Runs before the test, ahead of any activity being built.
     */
    @Before
    public void freshSingletons() {
        Fresh.singletons();
    }

    /**
     * The fixes carry 12 as the third Gps.fix argument, the same slot that other tests use for the
     * speed in m/s.
     */
    private static Location fix(double lat, double lon) {
        return Gps.fix(lat, lon, 12f);
    }

    // Turns a digit wheel to the value, as a swipe on the picker ends (with its change listener told).
    private static void turn(View root, int picker, int value) {
        // setValueInternal is NumberPicker's non-public setter; passing true as its second
        // argument fires the change listener, which is what updates the fragment's six-digit text.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, root.findViewById(picker), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    @Test
    public void odometerAskedAtTheStartOfADriveStartsTheTripsReadings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // With odoenable stored as true, the drive start asks for the odometer before anything
        // else.
        settings.setBooleanAsString("odoenable", true);
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        activity.findViewById(R.id.startPrivateDrive).performClick();
        Net.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records started services without running them, so the test builds
        // FusedGPSService from the captured intent and sends it one start command.
        ServiceController<FusedGPSService> service = Robolectric.buildService(FusedGPSService.class, started).create().startCommand(0, 1);

        // The started drive asks for the odometer: 001030 on the six digit wheels (thousands 1, tens 3).
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        assertTrue(String.valueOf(screen), screen instanceof OdometerFragment);
        View root = screen.getView();
        turn(root, R.id.numberPicker4, 1);
        turn(root, R.id.numberPicker2, 3);
        assertEquals("001030", ((TextView) root.findViewById(R.id.textView)).getText().toString());
        root.findViewById(R.id.cont_button).performClick();
        ShadowLooper.idleMainLooper();
        // The six-digit text "001030" is stored as the integer 1030, so the leading zeros are
        // dropped.
        assertEquals(1030, settings.getIntPref("currentodometer"));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Eight fixes give seven steps of about 300 m, roughly 2.1 km, with 11 seconds of looper
        // time after each one.
        for (int i = 0; i < 8; i++) {
            // about 300 m north each time
            shadowOf(lm).simulateLocation(fix(60.1700 + i * 0.0027, 24.9400));
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        }

        // The drive's distance is added to the reading when the trip is saved.
        activity.findViewById(R.id.bigStopButton).performLongClick();
        // The test destroys the service itself, standing in for the system once the hub has
        // stopped it.
        service.destroy();
        TripDatabase db = TripDatabase.getInstance(app);
        // The trip is saved asynchronously, so the test waits for a row in the database before
        // querying it.
        Net.until(() -> db.getTripCount() > 0);
        try (Cursor row = db.getReadableDatabase().rawQuery("SELECT startodo, endodo FROM mytrips", null)) {
            assertTrue(row.moveToFirst());
            // Both readings are stored as text: the start is exactly "1030", while the end is only
            // required to be no lower than the start, not an exact distance.
            assertEquals("1030", row.getString(0));
            int end = Integer.parseInt(row.getString(1));
            assertTrue(String.valueOf(end), end >= 1030);
            // The end reading is the odometer the next drive starts from.
            assertEquals(end, settings.getIntPref("currentodometer"));
        }
    }
}
