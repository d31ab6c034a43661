/*
 * Signs an account up on the stub server and pushes LoginFragment onto the main activity the way
 * the hub does. The test then fills in the email and password and clicks login. The result arrives
 * asynchronously, so Net.until polls a condition before the asserts. A correct password must store
 * the user name and the server's session token, keep the plain password out of "passwd" and show
 * the welcome dialog. A wrong one must show the login-failure dialog and leave "logedin" false.
 * dialogMessage reads the latest dialog's android message view.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private static String dialogMessage() {
        // It returns null when no dialog has been shown yet, or when the dialog has no standard
        // message view. That lets the polling condition simply compare against null.
        TextView message = ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void cloudLoginFromTheDrawerHeaderStoresTheSession() throws Exception {
        StubServer server = StubServer.start();
        // The euro sign lies outside Latin-1.
        Net.signUp(server, "cloud@fleet.example", "secret€");
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // The hub's own call for the LOGIN fragment (the drawer header's cloud route, which
        // updateNavigationMenu switches off)
        activity.pushFragment(new LoginFragment(), true, "LOGIN");
        // The push is queued, so the looper must run before the login views can be found.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.emailInput)).setText("cloud@fleet.example");
        ((EditText) activity.findViewById(R.id.passwordInput)).setText("secret€");
        activity.findViewById(R.id.LoginButton).performClick();

        // Waits until the stored login flag turns true rather than a fixed time.
        Net.until(() -> settings.getBooleanFromStore("logedin"));
        assertEquals("cloud@fleet.example", settings.getStringValue("uname", false));
        // Only checks that the typed password text does not appear in the stored value.
        assertFalse(settings.getStringValue("passwd", false).contains("secret"));
        // The stored token must equal the one the stub server issued for this account at sign-up.
        assertEquals(server.accounts.get("cloud@fleet.example").get("token").getAsString(), settings.getStringValue("token", true));
        assertEquals(activity.getString(R.string.welcome), dialogMessage());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        StubServer server = StubServer.start();
        Net.signUp(server, "wrong@fleet.example", "secret");
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // The hub's own call for the LOGIN fragment (the drawer header's cloud route, which
        // updateNavigationMenu switches off)
        activity.pushFragment(new LoginFragment(), true, "LOGIN");
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.emailInput)).setText("wrong@fleet.example");
        ((EditText) activity.findViewById(R.id.passwordInput)).setText("guess");
        activity.findViewById(R.id.LoginButton).performClick();

        // Waits for the failure dialog's text instead of a stored flag, because a failed login
        // stores nothing to poll on.
        Net.until(() -> activity.getString(R.string.login_fails).equals(dialogMessage()));
        // The flag is read through a new Settings2 on the same preference name, so it shows what
        // was actually stored.
        assertFalse(new Settings2(activity, "SyrazoQuarotec").getBooleanFromStore("logedin"));
    }
}
