/*
 * Tests MyFirebaseMessagingService on three paths. At start-up, a non-empty messaging token ends
 * up in the msgtoken setting. A new-ride push opens a dialog whose rides button starts
 * QuarotecMainActivity on the messages view, carrying the ride JSON. A new-sms push is broadcast
 * locally and stored as the newest TripDatabase message; it also sets newmessage and posts a
 * notification. Messages are built with RemoteMessage.Builder and passed to onMessageReceived
 * directly. Each payload is one JSON string under the data key, where action picks the path and
 * msg carries the text or the ride.
 */
package syrazo.taximessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.syrazo.trippi.quarotec.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.taxi.DriverInfo;
import stubserver.StubServer;
import syrazo.activitys.StartUpActivity;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;
import testing.ProcessStart;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushTokenIsStoredAtStart() throws Exception {
        StubServer.start();
        // ProcessStart.firebase() runs before StartUpActivity is set up.
        ProcessStart.firebase();
        Robolectric.setupActivity(StartUpActivity.class);

        // Firebase Messaging fetches the token at start and hands it to the app's service
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        // Any non-empty token passes; no particular value is expected.
        Net.until(() -> settings.getStringOr("msgtoken", "").length() > 0);
    }

    @Test
    public void ridesButtonOfARidePushOpensTheRideListWithThatRide() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Overlay drawing and taximsgcenter are both set before the message arrives.
        ShadowSettings.setCanDrawOverlays(true);
        new Settings2(app, "SyrazoQuarotec").setBooleanAsString("taximsgcenter", true);
        // The ride is nested as text inside msg, so the data value is JSON holding JSON text; the
        // same ride string must come back unchanged in the ride extra.
        JSONObject ride = new JSONObject().put("id", "R-42").put("from", "Station Road 1");
        String data = new JSONObject().put("action", "new-ride").put("title", "ride-message")
                .put("msg", ride.toString()).toString();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("fleet@fcm.googleapis.com").addData("data", data).build());
        // Lets work posted to the main thread run, so the latest dialog exists when the rides
        // button is clicked.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.rides).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuarotecMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("messages", opened.getStringExtra("START_VIEW"));
        assertEquals(ride.toString(), opened.getStringExtra("ride"));
    }

    @Test
    public void fleetMessageIsBroadcastStoredAndNotified() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only front broadcasts whose state is new-sms are recorded, with their message
                // text.
                if ("new-sms".equals(intent.getStringExtra("state"))) {
                    shown.add(intent.getStringExtra("message"));
                }
            }
        }, new IntentFilter("com.syrazo.taximetter.quarotec.front"));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("fleet@fcm.googleapis.com")
                .addData("data", "{\"action\":\"new-sms\",\"msg\":\"Pick up at gate 3\"}").build());
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Pick up at gate 3"), shown);
        // The newest message is taken from the end of the list, so messages stored earlier don't
        // matter; its text is read through getName.
        List<DriverInfo> inbox = TripDatabase.getInstance(app).getMessages();
        assertEquals("Pick up at gate 3", inbox.get(inbox.size() - 1).getName());
        assertTrue(new Settings2(app, "SyrazoQuarotec").getBooleanFromStore("newmessage"));
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification is checked, and its text is the newmessage resource, not the
        // pushed message.
        assertEquals(app.getString(com.syrazo.trippi.quarotec.R.string.newmessage), notes.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
