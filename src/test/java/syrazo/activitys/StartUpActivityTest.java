package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Test
    public void splashChecksInThenOpensMain() throws Exception {
        StubServer server = StubServer.start();
        int checkIns = server.checkIns.size();
        StartUpActivity activity = Robolectric.setupActivity(StartUpActivity.class);

        Net.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuarotecMainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen starts a fresh task, so Back leaves the app rather than going back to the splash
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, next.getFlags() & newTask);

        // The check-in reached the licence server, which refused it: no licence is stored.
        Net.until(() -> server.checkIns.size() > checkIns);
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        assertFalse(settings.hasTrueValue("unlimit"));
        // The remote-config values (here the defaults) are stored for the account screens.
        assertEquals("false", settings.getStringOr("register_active", "unset"));
        assertEquals("false", settings.getStringOr("shitlogin_required", "unset"));
    }
}
