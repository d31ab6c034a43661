/*
 * Before each test, starts the stub server, empties the user store and opens the main activity's
 * settings page. The tests work its controls: adding users against the licensed user count, the
 * tariff lock, the online switch, the extra-fee and fuel sub-pages, the message-centre register
 * button, and tariffs saved on back. Results are read through a Settings2 on the same preference
 * name, so each check sees what the screen stored. Sub-pages replace the fragment in the
 * full-screen container and save when they are handed the home menu item.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syrazo.trippi.quarotec.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import app.fare.FareSettings;
import app.prefs.FuelType;
import app.prefs.Settings2;
import app.util.AppUtils2;
import stubserver.StubServer;
import testing.Net;
import testing.ProcessStart;
import syrazo.taximetter.QuarotecMainActivity;
import users.UserDatabase;

/** The drawer's settings screen, its users, tariff lock and online tabs, and the extra fees. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Rebuilt before each test; one test replaces it with a second activity started in night mode.
     */
    private QuarotecMainActivity main;
    /**
     * Opened on the same "SyrazoQuarotec" preferences the screens write to, so tests can both
     * preset and read back values.
     */
    private Settings2 settings;

    @BeforeClass
    public static void spinnersAsOnDevice() {
        // Robolectric otherwise reports every setSelection call to the listener at once, which no
        // device does; the screen skips only the one report a device gives.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void spinnersAsBefore() {
        // The property is cleared after the class, so other test classes get Robolectric's default
        // spinner reporting.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void openSettings() throws Exception {
        StubServer.start();
        settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        // The user store is one per process; earlier tests' users are cleared first.
        new UserDatabase(RuntimeEnvironment.getApplication()).clearAll();
        main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The shown fragment is looked up on each call, so after navigation this returns the root of
     * whichever page is now in the container.
     */
    private View screen() {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        return shown.getView();
    }

    @Test
    public void addingAUserNeedsAFleetUserLicence() {
        screen().findViewById(R.id.addnewuser).performClick();

        // No licensed user count has been stored, so the add button gives the "more licences"
        // toast instead of opening the user dialog.
        assertEquals(main.getString(R.string.morelicenses), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedUserLandsInTheUserDatabase() {
        // As the fleet licence check-in stores the licensed user count.
        settings.setIntPref("sersubsuser", 5);
        screen().findViewById(R.id.addnewuser).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("mia");
        ((EditText) dialog.findViewById(R.id.fullname)).setText("Mia Driver");
        ((EditText) dialog.findViewById(R.id.userpassword)).setText("4321");
        // Saving happens from the dialog's own button, after all three fields are filled.
        dialog.findViewById(R.id.saveuser).performClick();

        assertEquals(main.getString(R.string.usercreated), ShadowToast.getTextOfLatestToast());
        // The PIN must come back from a new UserDatabase exactly as typed.
        assertEquals("4321", new UserDatabase(main).getPin("mia"));
    }

    @Test
    public void tariffLockStoresTheHashAndGreysTheTariffs() {
        screen().findViewById(R.id.lock).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText("2468");
        ((EditText) dialog.findViewById(R.id.EditText_Pwd2)).setText("2468");
        // Both password fields hold the same PIN before OK is pressed.
        dialog.findViewById(R.id.okbutton).performClick();

        // The stored value must equal AppUtils2.hashPassword of the PIN rather than the PIN
        // itself. The R.id.all control must be disabled afterwards.
        assertEquals(AppUtils2.hashPassword("2468"), settings.getStringOr("tarifpasswd", ""));
        assertFalse(screen().findViewById(R.id.all).isEnabled());
    }

    @Test
    public void onlineSwitchStaysOffWithoutSubscription() {
        // Background location is granted before the click, and the test then expects the
        // subscription toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Switch online = screen().findViewById(R.id.online);

        online.performClick();

        assertEquals("Sorry! you need have active subsribe for this feature", ShadowToast.getTextOfLatestToast());
        assertEquals("0", settings.getStringOr("onlinestate", "0"));
        // Both the stored state and the switch itself must stay off after the refusal.
        assertFalse(online.isChecked());
    }

    @Test
    public void extraFeeE1IsSavedForTheMeter() {
        screen().findViewById(R.id.extras).performClick();
        ShadowLooper.idleMainLooper();
        Fragment extras = main.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        assertTrue(extras instanceof ExtraTaxesFragment);

        ((EditText) extras.getView().findViewById(R.id.custom_start_fee)).setText("30.5");
        ((CheckBox) extras.getView().findViewById(R.id.extraonly_e)).setChecked(true);
        // The home menu item is what triggers saving on this page, as the E1 read below shows.
        extras.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // The fee settings are stored as JSON under "E1" and read back with Gson.
        // BigDecimal.compareTo ignores scale, so 30.5 and 30.50 count as equal.
        FareSettings e1 = new Gson().fromJson(settings.getStringOr("E1", ""), FareSettings.class);
        assertEquals(0, new BigDecimal("30.5").compareTo(e1.customStartFee));
        assertTrue(e1.onlyStartFee);
        // Entry 1 of the meter must name the saved fee, "E1".
        assertEquals("E1", main.loadEntryText(1));
    }

    @Test
    public void savingExtraFeesInNightModeKeepsTheMainScreen() {
        // Night mode is stored before a second activity is built, so that activity starts with the
        // setting on.
        settings.setBooleanAsString("daynight", true);
        main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        ShadowLooper.idleMainLooper();
        screen().findViewById(R.id.extras).performClick();
        ShadowLooper.idleMainLooper();

        main.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container)
                .onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Saving the extra-fee page must not close the activity in night mode.
        assertFalse(main.isFinishing());
    }

    @Test
    public void fuelSettingsAreSaved() {
        screen().findViewById(R.id.obd_fuel_settings).performClick();
        ShadowLooper.idleMainLooper();
        Fragment fuel = main.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        assertTrue(fuel instanceof FuelSettingsFragment);

        ((RadioGroup) fuel.getView().findViewById(R.id.fuel_unit_selection)).check(R.id.bensine_select);
        ((EditText) fuel.getView().findViewById(R.id.editTextLitres)).setText("2.2");
        fuel.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // The fuel type is stored as the enum's ordinal, so the comparison is against
        // BENSINE.ordinal().
        assertEquals(FuelType.BENSINE.ordinal(), settings.getFuelType());
        // The engine size is a float, compared with a 0.0001 tolerance.
        assertEquals(2.2f, settings.getEngineLitre(), 0.0001f);
    }

    @Test
    public void messageCentreRegistersGoesOffAndLogsInOnASecondRegister() throws Exception {
        StubServer server = StubServer.start();
        ProcessStart.firebase();
        // This one button does four things in sequence: register, go offline, log in, and fail on
        // a wrong key.
        Button register = screen().findViewById(R.id.testreg);

        register.performClick();
        // Registration finishes asynchronously; this waits until a non-empty taxikey is stored.
        Net.until(() -> settings.getStringOr("taxikey", "").length() > 0);
        // The stub server keys drivers by an email built from the device uid, so the record is
        // fetched with the stored uid.
        JsonObject driver = server.drivers.get(settings.getStringValue("deviceuid", false) + "@fleet.example");
        assertEquals("admin", driver.get("name").getAsString());
        // The stored key and user id must be the server's values for this driver.
        assertEquals(driver.get("key").getAsString(), settings.getStringOr("taxikey", ""));
        assertEquals(driver.get("user_id").getAsString(), settings.getStringOr("taxiuid", ""));
        assertEquals(main.getString(R.string.deactivemsgcenter), register.getText().toString());

        // Pressed again: the driver's offline status goes to the server under the driver's key,
        // and the device drops its registration.
        driver.addProperty("is_online", "1");
        // With a key stored, this click takes the go-offline path.
        register.performClick();
        Net.until(() -> settings.getStringOr("taxikey", "").isEmpty());
        assertEquals("0", driver.get("is_online").getAsString());
        assertEquals(main.getString(R.string.activemsgcenter), register.getText().toString());

        // Pressed once more, the server refuses the known driver as RegisterTask checks (EXIST),
        // which leads the screen to log in with the device's push token: the driver is online.
        register.performClick();
        Net.until(() -> settings.getStringOr("taxikey", "").length() > 0);
        assertEquals(driver.get("key").getAsString(), settings.getStringOr("taxikey", ""));
        // The login sends the push token stored under "msgtoken", and the server must then hold
        // that token for the driver.
        assertEquals(settings.getStringOr("msgtoken", ""), driver.get("gcm_token").getAsString());
        assertEquals("1", driver.get("is_online").getAsString());
        assertEquals(main.getString(R.string.deactivemsgcenter), register.getText().toString());

        // A login with another device's key shows the server's error.
        driver.addProperty("password", "another-device");
        // Clearing the key makes the next click take the register path again instead of the
        // go-offline path.
        settings.saveString("taxikey", "");
        register.performClick();
        // A "success" toast left by an earlier step would otherwise end the wait, so only a
        // different toast counts.
        Net.until(() -> ShadowToast.getLatestToast() != null && !"success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        // The failed login must leave no key stored.
        assertTrue(settings.getStringOr("taxikey", "").isEmpty());
    }

    @Test
    public void tariffsTypedInAreSavedOnBack() {
        // As the paired-devices chooser stores the OBD adapter.
        settings.setBtDevice("OBDII", "00:1D:A5:68:98:8B");
        ((EditText) screen().findViewById(R.id.editText1)).setText("1.25");
        ((EditText) screen().findViewById(R.id.editBasePrice)).setText("6.9");
        CheckBox insideTemp = screen().findViewById(R.id.checkBoxINTemp);
        // performClick toggles the box, and the assert confirms it is ticked before the back key
        // is sent.
        insideTemp.performClick();
        assertTrue(insideTemp.isChecked());

        View root = screen();
        // A back-key press dispatched on the page's root is what saves the typed values.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(1.25, settings.getTariffs()[0], 0.0001);
        assertEquals(6.9, settings.getDoublePref("taxibaseprice"), 0.0001);
        // The OBD adapter address stored before the edits must survive the save unchanged.
        assertEquals("00:1D:A5:68:98:8B", settings.getBthAddress());

        // Settings opened again shows the inside-temperature box ticked, as it was saved.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        ShadowLooper.idleMainLooper();
        // A different root shows that a new view was built, so the ticked box comes from stored
        // settings and not from the old view.
        assertTrue(screen() != root);
        assertTrue(((CheckBox) screen().findViewById(R.id.checkBoxINTemp)).isChecked());
    }
}
