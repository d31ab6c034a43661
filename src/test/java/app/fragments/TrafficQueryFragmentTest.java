/*
 * Stores a signed-in email that has a letter outside Latin-1, starts the main activity and
 * broadcasts a car position to it. The test then opens the warning panel and taps the moose
 * button. After eleven seconds of looper time, the thanks toast must show. The stub server must
 * also have a post to sendpoi.php whose form body carries the URL-encoded email, the coordinates,
 * describe=moose and type=animals.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.List;

import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class TrafficQueryFragmentTest {

    @Test
    public void reportedMooseIsPostedWithTheCarsPosition() throws Exception {
        StubServer server = StubServer.start();
        // The signed-in driver's email, with a letter outside Latin-1.
        new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec").saveString("uname", "łukasz@fleet.example");
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        Location car = new Location("gps");
        car.setLatitude(61.5);
        car.setLongitude(23.75);
        // The position reaches the activity only through this local broadcast, with action ending
        // in ".front" and the Location in the "carlocation" extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.syrazo.taximetter.quarotec.front").putExtra("carlocation", car));
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.sendwarning).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.mooseButton).performClick();
        // Advancing the main looper's clock by 11 seconds lets main-thread tasks delayed up to
        // that span run.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        assertEquals(activity.getString(R.string.thanks_notification), ShadowToast.getTextOfLatestToast());
        // The post arrives asynchronously, so this polls the stub server's record of posts by
        // path.
        Net.until(() -> server.posts.containsKey("/api/drivers/sendpoi.php"));
        List<String> posts = server.posts.get("/api/drivers/sendpoi.php");
        String body = posts.get(0);
        // URLEncoder with UTF-8 writes "ł" as %C5%82, so the body must carry the email encoded
        // from UTF-8 bytes and not a Latin-1 form.
        assertTrue(body, body.contains("email=" + URLEncoder.encode("łukasz@fleet.example", "UTF-8"))
                && body.contains("lat=61.5") && body.contains("lon=23.75")
                && body.contains("describe=moose") && body.contains("type=animals"));
    }
}
