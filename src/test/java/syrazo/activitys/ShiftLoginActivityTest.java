/*
 * Tests the PIN screen ShiftLoginActivity against two driver records written to UserDatabase
 * before each test. The admin record has an empty fourth field, and mia's record holds 4321 there.
 * Entering 4321, or 00000 with that admin record present, starts QuarotecMainActivity, and the
 * first of these is checked for START_VIEW set to STARTSHIFT. A PIN that matches neither starts
 * nothing and shows an AlertDialog with the password_error text.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.syrazo.trippi.quarotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import users.UserDatabase;
import users.UserRecord;

@RunWith(RobolectricTestRunner.class)
public class ShiftLoginActivityTest {

    @Before
    public void addDrivers() throws Exception {
        StubServer.start();
        UserDatabase users = new UserDatabase(RuntimeEnvironment.getApplication());
        // Both rows are passed id 0; the roles ROLE_ADMIN and ROLE_USER and the fourth field tell
        // them apart.
        users.addUser(new UserRecord(0, "admin", "", "", "", UserDatabase.ROLE_ADMIN, "Admin", false, ""));
        users.addUser(new UserRecord(0, "mia", "", "4321", "", UserDatabase.ROLE_USER, "Mia", false, ""));
    }

    /**
     * Types the PIN and clicks login; the checks below read the result right after the click, with
     * no wait.
     */
    private ShiftLoginActivity loginWith(String password) {
        ShiftLoginActivity activity = Robolectric.setupActivity(ShiftLoginActivity.class);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void rightPinOpensMainWithTheStartShiftView() {
        ShiftLoginActivity activity = loginWith("4321");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuarotecMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("STARTSHIFT", next.getStringExtra("START_VIEW"));
    }

    @Test
    public void adminWithoutPinTakesTheDefaultCode() {
        // No record holds 00000, yet the main screen opens while the admin's field is empty.
        ShiftLoginActivity activity = loginWith("00000");

        assertEquals(QuarotecMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPinShowsPasswordError() {
        ShiftLoginActivity activity = loginWith("1111");

        // A wrong PIN starts no activity; the message is read from the dialog's standard
        // android.R.id.message view.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.password_error),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
