/*
 * Runs QuarotecMainActivity under Robolectric against the StubServer and opens the ride list
 * fragment from the drawer as driver admin of fleet F5, then checks what its tabs show. putRides
 * PUTs a JSON array of rides to the server, so the app's next fetch returns them. openRideList
 * returns only once the pending list has at least one ride, so each test puts a pending ride of F5
 * on the server first. The tests cover three things: which pending rides are listed by fleet,
 * driver and status; that a late accepted answer leaves the completed tab empty; and that a
 * new-ride push refreshes the open list, while after Back it shows a dialog instead.
 */
package ridedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syrazo.trippi.quarotec.R;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;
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
import syrazo.taximessage.MyFirebaseMessagingService;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Fresh;
import testing.Net;

/**
 * The shadow below replaces TabHost.getTabWidget for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RideListFragmentTest.TabHostInFragment.class)
public class RideListFragmentTest {

    /**
     * Robolectric's TabHost looks its TabWidget up in the activity, where a fragment's view is not
     * yet attached in onCreateView; this one answers the TabHost's own widget, as Android does.
     */
    @Implements(TabHost.class)
    public static class TabHostInFragment extends ShadowTabHost {
        /**
         * The real TabHost this shadow is attached to.
         */
        @RealObject
        TabHost host;

        @Override
        @Implementation
        protected TabWidget getTabWidget() {
            // The reflector calls TabHost's own getTabWidget, skipping the shadow because of
            // @Direct, so the widget is found in the host's view tree and not through the
            // activity.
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
        // The server must run before openRideList, because the fragment fetches rides as it opens.
        StubServer server = StubServer.start();
        // The web side holds rides of this fleet (one pending for this driver, one for another
        // driver, one completed) and a pending ride of another fleet
        putRides(server, "[{\"ride_id\":\"r1\",\"customer\":\"Ana\",\"status\":\"PENDING\",\"cmsgid\":\"m1\","
                + "\"pickup_adress\":\"Asema 1\",\"ride_type\":\"1\",\"fleetid\":\"F5\",\"driver\":\"admin\"},"
                + "{\"ride_id\":\"r2\",\"customer\":\"Leo\",\"status\":\"COMPLETED\",\"cmsgid\":\"m2\",\"ride_type\":\"1\",\"fleetid\":\"F5\"},"
                + "{\"ride_id\":\"r3\",\"customer\":\"Eva\",\"status\":\"PENDING\",\"cmsgid\":\"m3\",\"ride_type\":\"1\",\"fleetid\":\"F5\",\"driver\":\"mika\"},"
                + "{\"ride_id\":\"r4\",\"customer\":\"Ola\",\"status\":\"PENDING\",\"cmsgid\":\"m4\",\"ride_type\":\"1\",\"fleetid\":\"F6\"}]");
        RideListFragment rides = openRideList();

        // Only r1 is pending, in F5 and assigned to admin; r2 is completed, r3 belongs to mika and
        // r4 is in F6.
        assertEquals(1, rides.pendingList.getAdapter().getCount());
        assertEquals("r1", ((RideInfo) rides.pendingList.getAdapter().getItem(0)).getRideId());
    }

    @Test
    public void acceptedRidesStayOutOfTheCompletedTabChosenBeforeTheyArrive() throws Exception {
        StubServer server = StubServer.start();
        // A second ride r6 is made ACCEPTED by text replacement; r1 stays pending, which
        // openRideList needs.
        putRides(server, "[" + RIDE_1 + "," + RIDE_1.replace("r1", "r6").replace("PENDING", "ACCEPTED") + "]");
        RideListFragment rides = openRideList();
        TabHost tabs = rides.getView().findViewById(R.id.tabs);

        // The driver taps Accepted, then Completed before the accepted rides have come
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(2);
        // Waits for the error text, then sleeps and idles the main looper, so a late answer for
        // the Accepted tab has time to arrive before the check.
        Net.until(() -> rides.getView().findViewById(R.id.txt_error).getVisibility() == android.view.View.VISIBLE);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        // A null adapter shows that the completed list never received the accepted rides.
        assertNull(rides.completedList.getAdapter());
    }

    @Test
    public void newRidePushRefreshesTheOpenListAndShowsItsDialogAfterTheListIsClosed() throws Exception {
        Fresh.singletons();
        StubServer server = StubServer.start();
        putRides(server, "[" + RIDE_1 + "]");
        RideListFragment rides = openRideList();
        QuarotecMainActivity activity = (QuarotecMainActivity) rides.requireActivity();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The payload is one data entry whose value is itself a JSON string: action new-ride, a
        // title, and a msg string holding the ride id r5.
        RemoteMessage push = new RemoteMessage.Builder("fleet@fcm.googleapis.com").addData("data", new JSONObject()
                .put("action", "new-ride").put("title", "ride-message").put("msg", new JSONObject().put("id", "r5").toString()).toString()).build();

        // A ride comes in while the list is open: its pending tab is fetched again
        putRides(server, "[" + RIDE_1 + "," + RIDE_1.replace("r1", "r5") + "]");
        service.onMessageReceived(push);
        // A count of 2 shows that the pending tab was fetched again after the push.
        Net.until(() -> rides.pendingList.getAdapter().getCount() == 2);

        // Closed with Back, the list hears no more pushes; the hub shows the next one
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The number of dialogs already shown is recorded, so the check below demands exactly one
        // new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        service.onMessageReceived(push);
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The new dialog's message is the app's new_ride string.
        assertEquals(activity.getString(R.string.new_ride), message.getText().toString());
    }

    /**
     * Base pending ride of fleet F5 with no driver; the tests derive other rides by replacing its
     * id or status text.
     */
    private static final String RIDE_1 = "{\"ride_id\":\"r1\",\"customer\":\"Ana\",\"status\":\"PENDING\",\"cmsgid\":\"m1\",\"ride_type\":\"1\",\"fleetid\":\"F5\"}";

    /** The fleet's web side puts its rides on the stand-in server. */
    private static void putRides(StubServer server, String rides) throws Exception {
        // The PUT must answer 200, or the test stops before the app fetches anything.
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "/rest/rides").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(rides.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
    }

    /** Driver admin of fleet F5 with the message centre on opens the pending requests from the drawer. */
    private static RideListFragment openRideList() throws Exception {
        // The preferences are written to the SyrazoQuarotec file before the activity is built, so
        // it sees them from setup onward.
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        settings.setBooleanAsString("taximsgcenter", true);
        settings.saveString("fleetid", "F5");
        settings.saveString("taxidriver", "admin");
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // Selecting the drawer item queues the fragment transaction; idling the main looper
        // commits it before the lookup by the tag MESSAGES.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.pending_requests));
        ShadowLooper.idleMainLooper();
        RideListFragment rides = (RideListFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSAGES");
        // Waits for the first fetch to fill the pending adapter before any test inspects the
        // fragment.
        Net.until(() -> rides.pendingList.getAdapter() != null && rides.pendingList.getAdapter().getCount() > 0);
        return rides;
    }
}
