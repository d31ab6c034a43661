package ridedetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.TabHost;
import android.widget.TabWidget;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.fare.RideInfo;
import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RideListFragmentTest.TabHostInFragment.class)
public class RideListFragmentTest {

    /**
     * Robolectric's TabHost looks its TabWidget up in the activity, where a fragment's view is not
     * yet attached in onCreateView; this one answers the TabHost's own widget, as Android does.
     */
    @Implements(TabHost.class)
    public static class TabHostInFragment extends ShadowTabHost {
        @RealObject
        TabHost host;

        @Override
        @Implementation
        protected TabWidget getTabWidget() {
            return reflector(TabHostReflector.class, host).getTabWidget();
        }
    }

    @ForType(TabHost.class)
    interface TabHostReflector {
        @Direct
        TabWidget getTabWidget();
    }

    @Test
    public void pendingRequestsListOnlyThisDriversFleetsPendingRides() throws Exception {
        StubServer server = StubServer.start();
        // The web side holds rides of this fleet (one pending for this driver, one for another
        // driver, one completed) and a pending ride of another fleet
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "/rest/rides").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(("[{\"ride_id\":\"r1\",\"customer\":\"Ana\",\"status\":\"PENDING\",\"cmsgid\":\"m1\","
                + "\"pickup_adress\":\"Asema 1\",\"ride_type\":\"1\",\"fleetid\":\"F5\",\"driver\":\"admin\"},"
                + "{\"ride_id\":\"r2\",\"customer\":\"Leo\",\"status\":\"COMPLETED\",\"cmsgid\":\"m2\",\"ride_type\":\"1\",\"fleetid\":\"F5\"},"
                + "{\"ride_id\":\"r3\",\"customer\":\"Eva\",\"status\":\"PENDING\",\"cmsgid\":\"m3\",\"ride_type\":\"1\",\"fleetid\":\"F5\",\"driver\":\"mika\"},"
                + "{\"ride_id\":\"r4\",\"customer\":\"Ola\",\"status\":\"PENDING\",\"cmsgid\":\"m4\",\"ride_type\":\"1\",\"fleetid\":\"F6\"}]")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        settings.setBooleanAsString("taximsgcenter", true);
        settings.saveString("fleetid", "F5");
        settings.saveString("taxidriver", "admin");
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        activity.onNavigationItemSelected(new RoboMenuItem(R.id.pending_requests));
        ShadowLooper.idleMainLooper();
        RideListFragment rides = (RideListFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSAGES");
        Net.until(() -> rides.pendingList.getAdapter() != null && rides.pendingList.getAdapter().getCount() > 0);

        assertEquals(1, rides.pendingList.getAdapter().getCount());
        assertEquals("r1", ((RideInfo) rides.pendingList.getAdapter().getItem(0)).getRideId());
    }
}
