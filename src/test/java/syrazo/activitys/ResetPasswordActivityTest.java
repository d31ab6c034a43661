/*
 * Runs ResetPasswordActivity against a StubServer started before each test. A signed-up email gets
 * the check_in_you_email text in main_text, and the address appears in the server's resets. An
 * unknown email makes errorMessage visible with the username_invalid text followed by "
 * (error_71)".
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /**
     * Types the email and presses reset, returning without waiting; each test waits on its own
     * view.
     */
    private ResetPasswordActivity resetFor(String email) {
        ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.btn_reset_password).performClick();
        return activity;
    }

    @Test
    public void knownEmailIsToldToCheckTheMail() throws Exception {
        Net.signUp(server, "reset@fleet.example", "pw1");
        ResetPasswordActivity activity = resetFor("reset@fleet.example");
        TextView main = activity.findViewById(R.id.main_text);

        // contentEquals compares the string with the TextView's CharSequence directly, so no
        // toString is needed.
        Net.until(() -> activity.getString(R.string.check_in_you_email).contentEquals(main.getText()));
        assertTrue(server.resets.contains("reset@fleet.example"));
    }

    @Test
    public void unknownEmailShowsTheServersError() throws Exception {
        // No sign-up comes first, so this address has no account on the server.
        ResetPasswordActivity activity = resetFor("nobody@fleet.example");
        TextView error = activity.findViewById(R.id.errorMessage);

        Net.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.username_invalid) + " (error_71)", error.getText().toString());
    }
}
