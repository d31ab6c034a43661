/*
 * Covers work shifts driven from the hub's drawer and from ShiftDialog: starting a shift for a
 * chosen user behind that user's PIN, the break timer service and its countdown, and ending the
 * shift with odometer readings into a work record in TripDatabase. It also covers falling back to
 * the stored odometer when the field is empty, and the payment totals that ShiftStore keeps. State
 * passes between the steps through the Settings2 store, where flags such as shiftrun and
 * shiftbreak and dates such as shiftstart are read and backdated by the tests. Services the hub
 * starts are captured and run by the test itself.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.syrazo.trippi.quarotec.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.shift.ShiftRecord;
import app.worktime.ShiftStore;
import stubserver.StubServer;
import syrazo.taximetter.services.ShiftBreakTimer;
import syrazo.worktime.models.Statics;
import users.UserDatabase;
import users.UserRecord;
import testing.Fresh;

@RunWith(RobolectricTestRunner.class)
public class ShiftTest {

    /**
     * Runs before every test, ahead of any activity being built.
     */
    @Before
    public void freshSingletons() {
        Fresh.singletons();
    }

    /** The hub, with the admin and Mia, whose PIN is 4321, as its users. */
    private static QuarotecMainActivity openWithAdminAndMia(Application app) {
        // The users are added before the activity is built, so the start-shift spinner lists them,
        // with the user-role record expected at position 1.
        UserDatabase users = new UserDatabase(app);
        users.addUser(new UserRecord(0, "admin", "", "", "", UserDatabase.ROLE_ADMIN, "Admin", false, ""));
        users.addUser(new UserRecord(0, "mia", "", "4321", "", UserDatabase.ROLE_USER, "Mia Driver", false, ""));
        return Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
    }

    @Test
    public void shiftWithPinAndBreakEndsInAWorkRecord() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        QuarotecMainActivity activity = openWithAdminAndMia(app);
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");

        // Start the shift as Mia with the odometer at 1000; her PIN is asked.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_start_shift));
        // The start-shift dialog is the latest dialog shown after the drawer pick.
        Dialog start = ShadowDialog.getLatestDialog();
        Spinner driver = start.findViewById(R.id.userspinner);
        driver.setSelection(1);
        // The idle lets the spinner's selection listener run before the odometer is typed.
        ShadowLooper.idleMainLooper();
        ((EditText) start.findViewById(R.id.editOdometer)).setText("1000");
        // Because the chosen user has a PIN, starting the shift opens a separate PIN dialog
        // instead of starting it at once.
        start.findViewById(R.id.startshiftnow).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.EditText_Pwd1)).setText("1111");
        pin.findViewById(R.id.okbutton).performClick();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.txterror).getVisibility());
        assertFalse(settings.hasTrueValue("shiftrun"));
        ((EditText) pin.findViewById(R.id.EditText_Pwd1)).setText("4321");
        pin.findViewById(R.id.okbutton).performClick();
        assertTrue(settings.hasTrueValue("shiftrun"));
        // The selected user's login name, not the display name, is stored as taxidriver.
        assertEquals("mia", settings.getStringValue("taxidriver", false));

        // A 2-minute break: the break screen counts it down; End break closes it and stops the timer,
        // which records the break once.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_start_break));
        AlertDialog length = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheel scrolled to 2, which reports the change as a user's scroll does.
        ReflectionHelpers.callInstanceMethod(length.findViewById(R.id.dialog_number_picker), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, 2), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Confirming the length shows the break screen and starts the ShiftBreakTimer service,
        // whose intent is taken from the shadow below.
        length.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog breakScreen = ShadowDialog.getLatestDialog();
        assertTrue(breakScreen.isShowing());
        Intent timer = shadowOf(app).getNextStartedService();
        assertEquals(ShiftBreakTimer.class.getName(), timer.getComponent().getClassName());
        ServiceController<ShiftBreakTimer> service = Robolectric.buildService(ShiftBreakTimer.class, timer).create().startCommand(0, 1);
        // Thirty looper seconds into a two-minute break leave 120 − 30 = 90 s, shown as "0 : 1 :
        // 30"; the pattern accepts anything from 1:20 to 1:39.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        String left = ((TextView) breakScreen.findViewById(R.id.breakTimer)).getText().toString();
        assertTrue(left, left.matches("0 : 1 : [23]\\d"));
        // The wall clock has gone on for the two minutes too.
        settings.saveString("shiftbreak_startdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2))));
        // End break has to close the break screen as well as stop the timer service.
        breakScreen.findViewById(R.id.endbreakbutton).performClick();
        assertFalse(breakScreen.isShowing());
        // Stopped services are popped one by one until the break timer is found, and the test
        // fails if the queue runs out first.
        Intent stopped;
        do {
            stopped = shadowOf(app).getNextStoppedService();
            assertTrue("break timer not stopped", stopped != null);
        } while (!ShiftBreakTimer.class.getName().equals(stopped.getComponent().getClassName()));
        service.destroy();
        // Two further minutes of looper time prove that the break is recorded only once, even
        // after the timer was stopped.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertFalse(settings.hasTrueValue("shiftbreak"));
        String breaks = settings.getStringOr("shift_breaks", "");
        // The break start was backdated by two minutes, so the break counts 120 s, within 5 s
        // either way.
        assertEquals(120, ShiftStore.getBreakSeconds(settings), 5);
        // The break text has the form of the shiftpause label followed by a start and an end time,
        // each as HH:MM.
        assertTrue(breaks, breaks.matches(activity.getString(R.string.shiftpause) + " \\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // End the shift at 1080 km and save the record the end-of-shift dialog offers.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_end_shift));
        Dialog end = ShadowDialog.getLatestDialog();
        ((EditText) end.findViewById(R.id.editOdometer)).setText("1080");
        // Ending the shift opens the record dialog, whose BsaveDesc button writes the work record.
        end.findViewById(R.id.endshift).performClick();
        Dialog record = ShadowDialog.getLatestDialog();
        record.findViewById(R.id.BsaveDesc).performClick();

        assertFalse(settings.hasTrueValue("shiftrun"));
        // Exactly one record must exist for the user's login, with odometer readings 1000 and 1080
        // and the break text as its description.
        List<ShiftRecord> works = TripDatabase.getInstance(app).getWorkData(false, "mia");
        assertEquals(1, works.size());
        ShiftRecord work = works.get(0);
        assertEquals(1000, work.getStartodo());
        assertEquals(1080, work.getEndodo());
        assertEquals(breaks, work.getDesc());
        // The record carries the shift's statistics from ShiftStore, its break time in whole minutes.
        Statics statics = new Gson().fromJson(work.getStaticjson(), Statics.class);
        // Integer division keeps only whole minutes; for example, 121 s becomes 121 / 60 × 60 =
        // 120.
        assertEquals(ShiftStore.getBreakSeconds(settings) / 60 * 60, (long) statics.getBreksec());
    }

    @Test
    public void pinShiftWithAnEmptyOdometerFieldAsksThePinAndKeepsTheStoredOdometer() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        QuarotecMainActivity activity = openWithAdminAndMia(app);
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // A stored odometer of 500 is what the shift must start from when the field is left empty.
        settings.setIntPref("currentodometer", 500);

        // Mia, shiftlogin off, the odometer field cleared: Start shift asks her PIN instead of crashing.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_start_shift));
        Dialog start = ShadowDialog.getLatestDialog();
        ((Spinner) start.findViewById(R.id.userspinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) start.findViewById(R.id.editOdometer)).setText("");
        start.findViewById(R.id.startshiftnow).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        // The PIN prompt must be a new dialog that is showing, not the start dialog left on
        // screen.
        assertTrue(pin != start && pin.isShowing());
        ((EditText) pin.findViewById(R.id.EditText_Pwd1)).setText("4321");
        pin.findViewById(R.id.okbutton).performClick();
        assertTrue(settings.hasTrueValue("shiftrun"));
        // The empty field falls back to the stored 500 as the shift's start odometer.
        assertEquals(500, settings.getIntPref("shifstartodo"));
    }

    @Test
    public void taxiShiftTotalsCountPaymentsAndTakeDeletedOnesBack() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new UserDatabase(app).addUser(new UserRecord(0, "admin", "", "", "", UserDatabase.ROLE_ADMIN, "Admin", false, ""));
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // taximode is stored after the activity is built, and ShiftDialog is created directly, so
        // the dialogs use taxi mode without a restart.
        settings.setBooleanAsString("taximode", true);
        ShiftDialog shifts = new ShiftDialog(activity, activity);
        shifts.showStartShiftDialog(settings);
        // With only the admin user, the shift starts with no PIN step, as the shiftrun check
        // confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.startshiftnow).performClick();
        assertTrue(settings.hasTrueValue("shiftrun"));

        // Two paid rides, then the cash one is deleted, as the receipt screens report them.
        ShiftStore.addToShift(12.5f, settings, false);
        ShiftStore.addToShift(20f, settings, true);
        ShiftStore.removeFromShift(12.5f, settings, false);

        shifts.showEndShiftDialog(settings);
        // Worked through: cash 12.5 − 12.5 = 0.0, card 20.0, total 20.0, one customer left, and
        // three transactions (two adds and one removal).
        String totals = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.staticEdit)).getText().toString();
        assertEquals(activity.getString(R.string.cash_payments) + ": 0.0 "
                + activity.getString(R.string.card_payment2) + ": 20.0 "
                + activity.getString(R.string.totals) + " 20.0 "
                + activity.getString(R.string.customers_heade) + ": 1 "
                + activity.getString(R.string.totaltransactions) + ": 3", totals);
    }

    @Test
    public void breakFromTheShiftDialogCountsOnlyTheBreak() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new UserDatabase(app).addUser(new UserRecord(0, "admin", "", "", "", UserDatabase.ROLE_ADMIN, "Admin", false, ""));
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // Only the admin user exists, so Start shift goes through without a PIN.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_start_shift));
        ShadowDialog.getLatestDialog().findViewById(R.id.startshiftnow).performClick();
        // The shift began three hours ago.
        String threeHoursAgo = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)));
        // The shift start and a stale break start are both backdated three hours, so a break that
        // reused either date would count about 10800 s.
        settings.saveString("shiftstart", threeHoursAgo);
        settings.saveString("shiftbreak_startdate", threeHoursAgo);

        // The break button of the shift dialog, then the break length and its timer.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_end_shift));
        // The break is reached through the end-shift dialog's shiftbreak button, and the length
        // dialog is confirmed with its default value.
        ShadowDialog.getLatestDialog().findViewById(R.id.shiftbreak).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent timer = shadowOf(app).getNextStartedService();
        ServiceController<ShiftBreakTimer> service = Robolectric.buildService(ShiftBreakTimer.class, timer).create().startCommand(0, 1);
        // The timer is destroyed at once, so the break ends moments after it began, and fewer than
        // 60 seconds may be counted.
        service.destroy();

        // The break lasted moments, not the three hours since the shift began.
        assertTrue(String.valueOf(ShiftStore.getBreakSeconds(settings)), ShiftStore.getBreakSeconds(settings) < 60);
    }
}
