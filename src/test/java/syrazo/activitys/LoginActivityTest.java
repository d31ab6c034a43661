/*
 * Drives LoginActivity under Robolectric against a StubServer, which is started before each test.
 * It checks where each login attempt ends. A wrong password shows the error text. A correct login
 * and a QR fleet join both end on the nolis toast without storing a fleet id. An empty email is
 * reported by toast. Sign-up opens a browser URL that carries the device id. Tests that need an
 * account create it through Net.signUp, then press login through loginWith. The assertions read
 * the same SyrazoQuarotec settings store that the activity uses.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.prefs.Settings2;
import app.util.DeviceInfo;
import stubserver.StubServer;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer server;
    private Settings2 settings;

    /**
     * Runs before every test, giving each one a started server and a handle on the settings store
     * named SyrazoQuarotec.
     */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
    }

    /**
     * Fills both fields and clicks login, then returns at once; tests that expect a server reply
     * wait on the screen themselves through Net.until.
     */
    private LoginActivity loginWith(String email, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        Net.signUp(server, "ana@fleet.example", "right");
        LoginActivity activity = loginWith("ana@fleet.example", "wrong");
        TextView error = activity.findViewById(R.id.errorMessage);

        // Waits on visibility rather than on text, because the text is compared exactly
        // afterwards: the password_error resource followed by " (error_29)".
        Net.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.password_error) + " (error_29)", error.getText().toString());
    }

    @Test
    public void loginThatReachesTheLicenceCheckIsRefused() throws Exception {
        Net.signUp(server, "leo@fleet.example", "right");
        LoginActivity activity = loginWith("leo@fleet.example", "right");

        // A correct password is still not enough: the flow ends on the nolis toast, no next
        // activity is started, and fleetid stays empty, with "" as both the default and the
        // expected value.
        Net.until(() -> activity.getString(R.string.nolis).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", settings.getStringOr("fleetid", ""));
    }

    @Test
    public void emptyEmailIsReported() {
        // No account is signed up, because the empty email is rejected before any server call; the
        // toast is a literal text, not a string resource.
        loginWith("", "x");

        assertEquals("Enter email address!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fleetJoinByQrCodeIsRefusedByTheLicenceCheck() throws Exception {
        // The integrate flag is stored before setupActivity, so the activity's creation already
        // sees it.
        settings.setBooleanAsString("integrate", true);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.readfleet_id).performClick();

        // The QR button must start SimpleScannerActivity. Its result is fed back as RESULT_OK with
        // a SCAN_RESULT JSON of fleet, api and url, the same shape SimpleScannerActivityTest hands
        // back.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"fleet\":\"F9\",\"api\":\"k9\",\"url\":\"https://fleet.example/f9\"}"));

        Net.until(() -> activity.getString(R.string.nolis).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", settings.getStringOr("fleetid", ""));
    }

    @Test
    public void signUpOpensTheBrowserWithTheDeviceId() {
        // register_active is set before the activity is created, so its creation already sees the
        // flag.
        settings.setBooleanAsString("register_active", true);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.btn_signup).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URL is built from DeviceInfo.getDeviceId() at run time, so it matches
        // whatever id this device reports.
        assertEquals("https://d3.vendor.example/register/mobile?id=" + DeviceInfo.getDeviceId(),
                browser.getData().toString());
    }
}
