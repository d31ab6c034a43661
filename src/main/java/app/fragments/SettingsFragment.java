/*
 * Builds and runs the tabbed settings screen. onCreateView reads the arguments and host state,
 * then setupTabs creates the Settings2 store, wires every tab and calls initSettingsScreen, whose
 * initViews fills the fields from storage and attaches listeners. Switch and checkbox listeners
 * write to Settings2 as they change, while saveAllSettings and saveCalibration copy text fields
 * and radio groups into storage on back, home or lock; onUserDeleted then closes the fragment.
 * Drivers come from UserDatabase and feed both the user list and the driver spinner, with PIN
 * checks in showPinDialog. Register, status, login and fleet-post tasks report back through the
 * listener interfaces implemented here, and a QR scan starts a Volley licence check.
 */
package app.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import analytics.Analytics;
import app.util.AppUtils2;
import app.util.LowercaseInputFilter;
import app.util.NumberRangeFilter;
import app.util.StringPairHelper;
import app.prefs.DialogHelper;
import app.prefs.FilterableMapAdapter;
import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.mapping.CameraLoadTask;
import app.adapters.UserListAdapter;
import app.adapters.UserListAdapter.OnUserChangeListener;
import app.quarotec.sync.RestPostTask;
import app.quarotec.sync.RestPostTask.PostListener;
import users.UserDatabase;
import users.UserRecord;
import taxi.account.LoginTask;
import taxi.account.LoginTask.LoginListener;
import taxi.account.RegisterTask;
import taxi.account.RegisterTask.RegisterListener;
import taxi.account.StatusTask;
import taxi.account.StatusTask.StatusListener;

import syrazo.activitys.SimpleScannerActivity;
import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.AutoCompleteOnPreferences;
import syrazo.taximetter.services.BTPollServiceQuarotec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

/**
 * The settings screen. The host activity must be QuarotecMainActivity and implement
 * SettingsListener. Switches and checkboxes store their values as soon as they change, while the
 * text fields are stored by saveAllSettings on back, home or lock.
 */
public class SettingsFragment extends Fragment implements
        OnUserChangeListener,
        RegisterListener,
        StatusListener,
        LoginListener,
        PostListener {

    /**
     * Callbacks into the host activity, which onAttach casts to this interface. Most effects
     * outside the settings store, such as map theme, OBD polling, GPS tracking and closing the
     * screen, go through these methods rather than being done here.
     */
    public interface SettingsListener {
        /**
         * Called after a colour theme change in bindCheckBoxes and from onDone after a LOGOUT
         * post, when the stored account_requred flag is set.
         */
        void restartApp();
        void setAddressLabel(String label, boolean isWork);
        /**
         * initViews passes rates[0], the first day tariff, once the fields have been loaded from
         * storage.
         */
        void setDistanceRate(double rate);
        void setMapTheme(String theme);
        /**
         * onUserDeleted calls this just before it removes the fragment, so the host redraws with
         * the values that were just saved.
         */
        void refreshDisplay();
        void enableCameraLayer(boolean show);
        void refreshObdView();
        void setObdPolling(boolean enabled);
        /**
         * Called from the GPS switch listener and again from restoreCheckBoxes, after the
         * always-on GPS flag has been written or read.
         */
        void updateGpsTracking();
        void openExtras();
        void openFuelSettings();
        void setNavigationVisible(boolean visible);
        /**
         * Called by the analytics switch right after the eu_consents_allow_analytics flag has been
         * stored.
         */
        void onConsentChanged();
    }

    /**
     * Set in onAttach. Many listeners call it without a null check, so they depend on the fragment
     * being attached while they run.
     */
    private SettingsListener listener;
    /**
     * Copy of isMpgLegacy taken in initSettingsView; the same value is passed to
     * setNavigationVisible.
     */
    private boolean gpsEnabled = false;
    private View rootView;
    /**
     * Shows the stored Bluetooth device name or the not_set string. saveCalibration and
     * saveAllSettings store its text as the device name, so whatever label it shows at save time,
     * including not_set after the select-device button, becomes the stored name.
     */
    private TextView bthDevText;
    /**
     * Scratch value: switchTab reloads it from the TabHost at the start of every call, so nothing
     * else depends on it.
     */
    private int currentTab = 0;
    /**
     * The host's map view, taken in onCreateView. CameraLoadTask draws on it and showToastOnUi
     * uses its context for toasts.
     */
    private MapView mapView;
    /**
     * Key of the driver picked in the user spinner, found by position. Both spinner listeners
     * write it before reading the PIN for that key.
     */
    private String selectedUser = "";
    /**
     * Switches found in initViews, loadObdSettings and setupTabs. Most of them write their key to
     * prefs the moment they change; switchObdMode is an exception and is only stored by
     * saveCalibration.
     */
    private Switch switchAutoWait, switchLandscape, switchSound, switchGpsMode, switchStageSave, switchGoogleNav,
            switchAutoConnect, switchObdMode, switchOdoQuery, switchOnline, switchFollowMe, switchSendLocation,
            switchTransponder, switchSumUp, switchContract, switchAnalytics, switchPayment, switchStageTime, switchObdCheck;
    /**
     * Created in setupTabs before any other setup step; every load, save and listener in the class
     * reads or writes through it.
     */
    private Settings2 prefs;
    /**
     * Taken from the "running" argument. When true, the select-device button starts disabled.
     */
    private boolean serviceRunning = false;
    private TextView isOnlineText;
    /**
     * OBD display checkboxes. Only checkEco writes on click; the others are stored by
     * saveCalibration during a save.
     */
    private CheckBox checkEco, checkMpg, checkTemp, checkIntemp, checkRpm, checkWaze;
    private DialogHelper syncHelper;
    /**
     * Radio groups restored by restoreCheckBoxes and read back by saveAllSettings; saveAllSettings
     * needs them found first, which initViews does.
     */
    private RadioGroup measureUnitGroup, themeGroup, driveGroup, hudGroup, obdSpeedGroup, calcGroup, dayNightGroup, dayNightDisplayGroup, themeSelectGroup;
    /**
     * Text fields found in loadEditTexts. saveAllSettings reads most of them back, using a fixed
     * fallback when a field is empty or holds only a dot.
     */
    private EditText editRate1, editRate2, editRate3, editRate4, editDrop,
            editDiscount, editNight1, editNight2, editNight3, editNight4,
            calibrateSpeed, editObdStopTimer, editBthUpdateCycle, editCalibrateDistance,
            editCalibrateDistanceObd, editTaxiId, editVatId, editDriverId, editCoInfo, editOdometer, editCurrency,
            editBasePrice, editBaseNightPrice, editBasePriceForTime, editBasePriceForTimeNight, editWaitingPrice, editWaitingMaxMinutes,
            editAirportPrice, editAirportMin, editWaitSpeed, editMinFare, editHeaderName, editFreeField, editSmsPhone, editPermanentId,
            editSumUpId;
    /**
     * Autocomplete field for the vehicle id, backed by its own key store set in loadEditTexts; its
     * text is saved under vechileid.
     */
    private AutoCompleteOnPreferences carIdInput;
    /**
     * checkResolveOdo writes resolveodo on click; obdSettingsGroup is only used behind null
     * checks.
     */
    private CheckBox obdSettingsGroup, checkResolveOdo;
    /**
     * extrasOpened is set when the extras or fuel screens are opened and cleared on home.
     * skipSpinnerEvent starts true so the first onItemSelected a user-spinner listener receives,
     * the one the spinner reports after layout, is ignored; after that every selection, including
     * setSelection calls, is handled.
     */
    private boolean extrasOpened = false, skipSpinnerEvent = true;

    /**
     * Four day tariffs and four night tariffs. The initial 1.0 values are placeholders until
     * initSettingsView loads them from prefs; saveAllSettings reloads them after writing.
     */
    private double[] rates = {1.0, 1.0, 1.0, 1.0}, nightRates = {1.0, 1.0, 1.0, 1.0};
    private final double defaultFactor = 1.6;
    /**
     * Either MAP or RETRO. saveAllSettings compares the chosen theme to it and calls setMapTheme
     * only when they differ, then updates it.
     */
    private String mapTheme = "MAP";
    /**
     * Starts from the host's unlimited flag and is also set when the unlimit key is stored. It
     * gates the camera and camera-alarm checkboxes.
     */
    private boolean unlocked;
    /**
     * From the "subs" argument. When false, the online switch is forced off and offline is shown;
     * it is also passed to RestPostTask.
     */
    private boolean subscribed;
    private boolean viewReady = true;
    /**
     * Taken from the host's last location in onCreateView, or left at 0 when there is none.
     * RegisterTask receives them in activateMessageCenter.
     */
    private double latitude = 0;
    private double longitude = 0;
    private Location lastLocation;
    private boolean liteMode;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so all
     * setup happens in the lifecycle methods instead.
     */
    public SettingsFragment() {
    }

    /**
     * Restores the dashboard visibility checkboxes and the colour-theme radio group. Each checkbox
     * is set from storage first and then stores its state on click; click listeners are used, so
     * the setChecked calls made while restoring write nothing back.
     */
    private void bindCheckBoxes() {
        CheckBox show = (CheckBox) rootView.findViewById(R.id.showDistance);
        show.setChecked(prefs.isTrueDefault("showdistance"));
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setBooleanAsString("showdistance", ((CheckBox) v).isChecked());
             }
        });
        CheckBox showTime = (CheckBox) rootView.findViewById(R.id.showTime);
        showTime.setChecked(prefs.isTrueDefault("showtime"));
        showTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setBooleanAsString("showtime", ((CheckBox) v).isChecked());
            }
        });

        CheckBox showSlow = (CheckBox) rootView.findViewById(R.id.showSlow);
        showSlow.setChecked(prefs.isTrueDefault("showslow"));
        showSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setBooleanAsString("showslow", ((CheckBox) v).isChecked());
            }
        });

        // The showt and showe boxes use the saveShow helpers below; they store the same way as the
        // inline listeners above.
        CheckBox showt1 = (CheckBox) rootView.findViewById(R.id.showt1);
        showt1.setChecked(prefs.isTrueDefault("showt1"));
        showt1.setOnClickListener(v -> saveShowT1(v));


        CheckBox showt2 = (CheckBox) rootView.findViewById(R.id.showt2);
        showt2.setChecked(prefs.isTrueDefault("showt2"));
        showt2.setOnClickListener(v -> saveShowT2(v));


        CheckBox showt3 = (CheckBox) rootView.findViewById(R.id.showt3);
        showt3.setChecked(prefs.isTrueDefault("showt3"));
        showt3.setOnClickListener(v -> saveShowT3(v));

        CheckBox showt4 = (CheckBox) rootView.findViewById(R.id.showt4);
        showt4.setChecked(prefs.isTrueDefault("showt4"));
        showt4.setOnClickListener(v -> saveShowT4(v));

        CheckBox showe1 = (CheckBox) rootView.findViewById(R.id.showe1);
        showe1.setChecked(prefs.isTrueDefault("showe1"));
        showe1.setOnClickListener(v -> saveShowE1(v));


        CheckBox showe2 = (CheckBox) rootView.findViewById(R.id.showe2);
        showe2.setChecked(prefs.isTrueDefault("showe2"));
        showe2.setOnClickListener(v -> saveShowE2(v));


        CheckBox showe3 = (CheckBox) rootView.findViewById(R.id.showe3);
        showe3.setChecked(prefs.isTrueDefault("showe3"));
        showe3.setOnClickListener(v -> saveShowE3(v));

        CheckBox showe4 = (CheckBox) rootView.findViewById(R.id.showe4);
        showe4.setChecked(prefs.isTrueDefault("showe4"));
        showe4.setOnClickListener(v -> saveShowE4(v));

        CheckBox showe5 = (CheckBox) rootView.findViewById(R.id.showe5);
        showe5.setChecked(prefs.isTrueDefault("showe5"));
        showe5.setOnClickListener(v -> saveShowE5(v));

        CheckBox showe6 = (CheckBox) rootView.findViewById(R.id.showe6);
        showe6.setChecked(prefs.isTrueDefault("showe6"));
        showe6.setOnClickListener(v -> saveShowE6(v));

        CheckBox showe7 = (CheckBox) rootView.findViewById(R.id.showe7);
        showe7.setChecked(prefs.isTrueDefault("showe7"));
        showe7.setOnClickListener(v -> saveShowE7(v));

        CheckBox showe8 = (CheckBox) rootView.findViewById(R.id.showe8);
        showe8.setChecked(prefs.isTrueDefault("showe8"));
        showe8.setOnClickListener(v -> saveShowE8(v));

        CheckBox showAction = (CheckBox) rootView.findViewById(R.id.showaction);
        showAction.setChecked(prefs.isTrueDefault("showactions"));
        showAction.setOnClickListener(v -> saveShowActions(v));

        // initViews normally finds this group first; the lookup here only runs when it is still
        // null.
        if( themeSelectGroup == null ){
            themeSelectGroup = (RadioGroup) rootView.findViewById(R.id.themselect);
        }

        // The stored name selects the radio button; any value other than the four known ones falls
        // back to the default theme.
        String sel = prefs.getStringOr("colortheme","default");
        switch(sel) {
            case "default":
                themeSelectGroup.check(R.id.default_theme);
                break;
            case "dark":
                themeSelectGroup.check(R.id.dark_theme);
                break;
            case "red":
                themeSelectGroup.check(R.id.red_theme);
                break;
            case "green":
                themeSelectGroup.check(R.id.green_theme);
                break;
            default:
                themeSelectGroup.check(R.id.default_theme);
                break;
        }
        // Attached after the check above, so restoring the selection does not restart the app.
        // Choosing, for example, the red button stores "red" and then asks the host to restart so
        // the new theme is applied.
        themeSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.default_theme) {
                    prefs.saveString("colortheme", "default");
                } else if (checkedId == R.id.dark_theme) {
                    prefs.saveString("colortheme", "dark");
                } else if(checkedId == R.id.red_theme) {
                    prefs.saveString("colortheme", "red");
                } else if (checkedId == R.id.green_theme) {
                    prefs.saveString("colortheme", "green");
                } else {
                    prefs.saveString("colortheme", "default");
                }

                if( listener != null ){
                    listener.restartApp();
                }

            }
        });
    }

    /**
     * Looks for BTPollServiceQuarotec among running services by class name and returns true at the
     * first match; when nothing matches the method returns false.
     */
    private boolean isServiceRunning(Context ctx) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BTPollServiceQuarotec.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return isRunning;
    }

    /**
     * Each saveShow helper stores the clicked checkbox's state under its own key as a string
     * boolean, the same format bindCheckBoxes reads back with isTrueDefault.
     */
    private void saveShowT1(View v) {
        prefs.setBooleanAsString("showt1", ((CheckBox) v).isChecked());
    }

    private void saveShowT2(View v) {
        prefs.setBooleanAsString("showt2", ((CheckBox) v).isChecked());
    }

    private void saveShowE7(View v) {
        prefs.setBooleanAsString("showe7", ((CheckBox) v).isChecked());
    }

    private void saveShowE8(View v) {
        prefs.setBooleanAsString("showe8", ((CheckBox) v).isChecked());
    }

    private void saveShowActions(View v) {
        prefs.setBooleanAsString("showactions", ((CheckBox) v).isChecked());
    }

    private void saveShowT3(View v) {
        prefs.setBooleanAsString("showt3", ((CheckBox) v).isChecked());
    }

    private void saveShowT4(View v) {
        prefs.setBooleanAsString("showt4", ((CheckBox) v).isChecked());
    }

    private void saveShowE1(View v) {
        prefs.setBooleanAsString("showe1", ((CheckBox) v).isChecked());
    }

    private void saveShowE2(View v) {
        prefs.setBooleanAsString("showe2", ((CheckBox) v).isChecked());
    }

    private void saveShowE3(View v) {
        prefs.setBooleanAsString("showe3", ((CheckBox) v).isChecked());
    }

    private void saveShowE4(View v) {
        prefs.setBooleanAsString("showe4", ((CheckBox) v).isChecked());
    }

    private void saveShowE5(View v) {
        prefs.setBooleanAsString("showe5", ((CheckBox) v).isChecked());
    }

    private void saveShowE6(View v) {
        prefs.setBooleanAsString("showe6", ((CheckBox) v).isChecked());
    }

    /**
     * Finds the OBD widgets and restores auto-connect and OBD mode. setCheckBoxListeners attaches
     * the switch listeners only after this runs, so these setChecked calls write nothing.
     * calibrateSpeed must already be found, so loadEditTexts has to run before this.
     */
    private void loadObdSettings() {
        StringPairHelper.handleFirst("TaxiMEtter","loadCheckBoxs OBD mode settings");
        checkEco = (CheckBox) rootView.findViewById(R.id.checkBoxEco);
        checkMpg = (CheckBox) rootView.findViewById(R.id.checkBoxMPG);
        checkTemp = (CheckBox) rootView.findViewById(R.id.checkBoxTemp);
        checkIntemp = (CheckBox) rootView.findViewById(R.id.checkBoxINTemp);
        checkRpm = (CheckBox) rootView.findViewById(R.id.checkBoxRpm);
        switchAutoConnect = (Switch) rootView.findViewById(R.id.autoconSW);
        checkWaze = (CheckBox) rootView.findViewById(R.id.usewaze);
        switchOdoQuery = (Switch) rootView.findViewById(R.id.queryOdoSW);
        checkResolveOdo = (CheckBox) rootView.findViewById(R.id.resolve_odo);

        // The same value is set again in restoreObdCheckBoxes; because it matches, the listener
        // attached in between does not fire then.
        if(prefs.getBooleanFromStore("autoconnect")) {
            switchAutoConnect.setChecked(true);
        } else {
            switchAutoConnect.setChecked(false);
        }

        switchObdMode = (Switch) rootView.findViewById(R.id.obdModeSW);

        if(prefs.isOdb()) {
            StringPairHelper.handleFirst("SETTINGS","ENABLE OBD");
            switchObdMode.setChecked(true);
        } else {
            StringPairHelper.handleFirst("SETTINGS","Disable OBD");
            switchObdMode.setChecked(false);
        }
        // The GPS and stage-save switches are only found here; restoreCheckBoxes sets their states
        // later.
        switchGpsMode = (Switch) rootView.findViewById(R.id.gpsModeSW);

        StringPairHelper.handleFirst("TaxiMEtter","loadCheckBoxs END");

        switchStageSave = (Switch) rootView.findViewById(R.id.stageSaveModeSW);

        // The speed calibration is an integer; saveCalibration later parses it back and keeps the
        // old value when that fails.
        calibrateSpeed.setText(String.valueOf(prefs.getIntPref("speedcal")));


    }

    /**
     * Finds every text field, restores the identity strings, and builds the user, car size,
     * currency and drop spinners. Each string field is restored in its own try block, so one
     * failing read leaves the others loaded.
     */
    private void loadEditTexts() {
        editRate1 = (EditText) rootView.findViewById(R.id.editText1);
        editRate2 = (EditText) rootView.findViewById(R.id.editText2);
        editRate3 = (EditText) rootView.findViewById(R.id.editText3);
        editRate4 = (EditText) rootView.findViewById(R.id.editText4);
        editDrop = (EditText) rootView.findViewById(R.id.editDrop);
        editDiscount = (EditText) rootView.findViewById(R.id.editDiscount);
        editNight1 = (EditText) rootView.findViewById(R.id.editnight1);
        editNight2 = (EditText) rootView.findViewById(R.id.editnight2);
        editNight3 = (EditText) rootView.findViewById(R.id.editnight3);
        editNight4 = (EditText) rootView.findViewById(R.id.editnight4);
        editOdometer = (EditText) rootView.findViewById(R.id.editOdometer);
        editCurrency = (EditText) rootView.findViewById(R.id.editCurrency);
        // Only the currency spinner writes this field; saveAllSettings stores its text as
        // taxicurrency.
        editCurrency.setEnabled(false);
        editBasePrice = (EditText) rootView.findViewById(R.id.editBasePrice);
        editBaseNightPrice = (EditText) rootView.findViewById(R.id.editBaseNightPrice);
        editBasePriceForTime = (EditText) rootView.findViewById(R.id.editBasePriceForTime);
        editBasePriceForTimeNight = (EditText) rootView.findViewById(R.id.editBasePriceForTimeNight);
        editWaitingPrice = (EditText) rootView.findViewById(R.id.editWaitingPrice);
        editWaitingMaxMinutes = (EditText) rootView.findViewById(R.id.editWaitingMaxminutes);
        editAirportPrice = (EditText) rootView.findViewById(R.id.airportPrice);
        editMinFare = (EditText) rootView.findViewById(R.id.miniumFee);
        editAirportMin = (EditText) rootView.findViewById(R.id.airportMin);
        editWaitSpeed = (EditText) rootView.findViewById(R.id.waitspeed);
        editBthUpdateCycle = (EditText) rootView.findViewById(R.id.bthupdatecycleedit);
        editCalibrateDistance = (EditText) rootView.findViewById(R.id.CalibrateDistance);
        editCalibrateDistanceObd = (EditText) rootView.findViewById(R.id.CalibrateDistanceOBD);
        carIdInput = (AutoCompleteOnPreferences) rootView.findViewById(R.id.carid);
        // Gives the autocomplete field its own preference file and key for remembered vehicle ids.
        carIdInput.setStorage("Quarotec_Preference_for_keys", "CAR_KEYS");
        editCoInfo = (EditText) rootView.findViewById(R.id.coinfo);
        editVatId = (EditText) rootView.findViewById(R.id.vatid);
        editTaxiId = (EditText) rootView.findViewById(R.id.taxiid);
        editDriverId = (EditText) rootView.findViewById(R.id.driverid);
        editObdStopTimer = (EditText) rootView.findViewById(R.id.obd_stop_timer);
        calibrateSpeed = (EditText) rootView.findViewById(R.id.CalibrateSpeed);
        editHeaderName = (EditText) rootView.findViewById(R.id.editheadername);

        editFreeField = (EditText) rootView.findViewById(R.id.taxifreefieldedit);
        editSmsPhone = (EditText) rootView.findViewById(R.id.editTextPhone);
        editPermanentId = (EditText) rootView.findViewById(R.id.permanentid);
        editSumUpId = (EditText) rootView.findViewById(R.id.sumupid);

        try {
            editOdometer.setText(String.valueOf(prefs.getIntPref("currentodometer")));
        } catch (Exception e) {
            Log.e("TaxiMEtter",e.toString());
        }

        try {
            String carid = prefs.getStringValue("vechileid", false);
            StringPairHelper.handleFirst("SAVE REG", "VECHILEID " + carid);
            carIdInput.setText(carid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            // The header name falls back to the app string quanetro when nothing is stored.
            String coinfo = prefs.getStringOr("headername",getString(R.string.quanetro));
            editHeaderName.setText(coinfo);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String merchantId = prefs.getStringOr("merchantid","");
            editSumUpId.setText(merchantId);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String coinfo = prefs.getStringValue("taxicoinfo", false);
            editCoInfo.setText(coinfo);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String vatid = prefs.getStringValue("vatid", false);
            editVatId.setText(vatid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String taxiid = prefs.getStringValue("taxiid", false);
            editTaxiId.setText(taxiid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String driveid = prefs.getStringValue("taxidriver", false);
            editDriverId.setText(driveid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String freefield = prefs.getStringOr("freefield","");
            editFreeField.setText(freefield);
        } catch (Exception e) {
        }

        try {
            String sp = prefs.getStringOr("smsphone","");
            editSmsPhone.setText(sp);
        } catch (Exception e) {
        }

        try {
            String pf = prefs.getStringOr("permanenfollow","");
            editPermanentId.setText(pf);
        } catch (Exception e) {
        }

        // Builds the driver spinner. Keys are lowercased usernames; values are the full name when
        // it is longer than one character, otherwise the username. For example username "Driver1"
        // with full name "" gives key "driver1" and label "Driver1".
        Spinner spinneru = (Spinner) rootView.findViewById(R.id.userspinner);

        UserDatabase userDatabase = new UserDatabase(getContext());
        ArrayList<UserRecord> users = userDatabase.getUsers();
        List<String> driverKeys = new ArrayList<>();
        LinkedHashMap<String, String> driverMap = new LinkedHashMap<>();
        for (UserRecord u : users){
            driverKeys.add(u.getUsername().toLowerCase());
            String nameToSave = u.getUsername();
            try {
                if(u.getFullName().length() > 1 ){
                    nameToSave = u.getFullName();
                }
            } catch (Exception e){

            }
            driverMap.put(u.getUsername().toLowerCase(),nameToSave);
        }

        final FilterableMapAdapter spinnerArrayAdapter2 = new FilterableMapAdapter(getContext(),
                android.R.layout.simple_spinner_item, driverMap);
        spinnerArrayAdapter2.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
        spinneru.setAdapter(spinnerArrayAdapter2);

        // Preselects the stored driver, defaulting to admin. indexOf returns -1 when the stored
        // name is not among the keys.
        String currentUser = prefs.getStringOr("taxidriver", "admin");
        int rightSelectedno = driverKeys.indexOf(currentUser);
        spinneru.setSelection(rightSelectedno);

        // onUserUpdated, which setupTabs runs after initSettingsScreen, sets a new adapter and
        // listener on the same spinner, so in normal flow this listener is replaced.
        spinneru.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipSpinnerEvent){
                    skipSpinnerEvent = false;
                    return;
                }

                // While a shift is running the driver cannot change: the toast is shown and the
                // spinner is moved back to the stored driver.
                if (prefs.hasTrueValue("shiftrun")){
                    showToast(getString(R.string.shiftstarted));
                    spinneru.setSelection(driverKeys.indexOf(prefs.getStringOr("taxidriver", "admin")));
                }else{
                    // Maps the spinner position to a key by walking the LinkedHashMap in insertion
                    // order, which is the order the users were returned and the adapter was built
                    // from.
                    int i = 0 ;
                    UserDatabase udb = new UserDatabase(getActivity());
                    for( Object k : driverMap.keySet() ){
                        if( position == i ){
                            selectedUser = k.toString();
                        }
                        i++;
                    }
                    Log.e("USER", "SELECTUSE:"+selectedUser);
                    // The PIN is read before clearUserPin runs, so the dialog compares against the
                    // value read here.
                    String pwd = udb.getPin(selectedUser);
                    udb.clearUserPin(selectedUser);
                    // A user with a non-empty PIN must pass showPinDialog; a user without one
                    // becomes the driver at once and is stored as taxidriver.
                    if (pwd.length() >= 1) {
                        Log.e("USER", "SELECTUSE 2:" + selectedUser);
                        showPinDialog(pwd, getContext(), prefs ,editDriverId, selectedUser, spinneru, driverKeys, true);
                    }else{
                        showToast(getString(R.string.welcome)+" " + selectedUser);
                        editDriverId.setText(selectedUser);
                        prefs.saveString("taxidriver", editDriverId.getText().toString());
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Stores the chosen car size text on every selection, including the initial one the
        // spinner reports after layout.
        Spinner spinnerCar = (Spinner) rootView.findViewById(R.id.dropSpinnerCar);
        ArrayAdapter carAdapterSpinner = ArrayAdapter.createFromResource(getContext(), R.array.carmode, android.R.layout.simple_spinner_item);
        carAdapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCar.setAdapter(carAdapterSpinner);

        // The stored or default value "Sedan 1+4" must equal an entry of the carmode array exactly
        // to be preselected.
        final List<String> carModes = Arrays.asList(getResources().getStringArray(R.array.carmode));
        String carmode = prefs.getStringOr("carsize", "Sedan 1+4");
        int rightSelectedCar = carModes.indexOf(carmode);
        spinnerCar.setSelection(rightSelectedCar);

        spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.saveString("carsize", carModes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        Spinner spinnerCurrency = (Spinner) rootView.findViewById(R.id.currencySpinner);
        ArrayAdapter spinnerCurrencyArrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.currency_array, android.R.layout.simple_spinner_item);
        spinnerCurrencyArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCurrency.setAdapter(spinnerCurrencyArrayAdapter);

        // The stored currency code, default EUR, must equal an entry of currency_array to be
        // preselected.
        final List<String> currencyTouple = Arrays.asList(getResources().getStringArray(R.array.currency_array));
        String currency = prefs.getStringOr("taxicurrency", "EUR");
        final int rightSelectedCurrency = currencyTouple.indexOf(currency);
        spinnerCurrency.setSelection(rightSelectedCurrency);

        spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection copies the entry into the disabled currency field and stores it
                // at once.
                editCurrency.setText(parent.getSelectedItem().toString());
                prefs.saveString("taxicurrency", editCurrency.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        Spinner spinnerDrop = (Spinner) rootView.findViewById(R.id.dropSpinner);
        ArrayAdapter dropSpinner = ArrayAdapter.createFromResource(getContext(), R.array.drop_array, android.R.layout.simple_spinner_item);
        dropSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDrop.setAdapter(dropSpinner);

        // The stored drop value is formatted with String.valueOf and must equal an entry text, for
        // example 0.1 gives "0.1". Stored values of 0 or below are shown as 0.1.
        final List<String> dropTouple = Arrays.asList(getResources().getStringArray(R.array.drop_array));
        double drop2 = prefs.getDoubleOr("dropval", 0.1);
        if (drop2 <= 0) drop2 = 0.1;
        final int rightSelectedDrop = dropTouple.indexOf(String.valueOf(drop2));
        spinnerDrop.setSelection(rightSelectedDrop);

        spinnerDrop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes both the drop field and dropval immediately; saveAllSettings later clamps
                // the field text to the 0.1 to 0.5 range before storing it again.
                editDrop.setText(parent.getSelectedItem().toString());
                prefs.setDoublePref("dropval", Double.valueOf(editDrop.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

    }

    /**
     * Fills the whole screen in a required order: text fields first (initSettingsView and
     * loadObdSettings use them), then switches are restored before their listeners are attached,
     * then the OBD widgets, listeners, radio groups, OBD enabled state and the radio and checkbox
     * restore.
     */
    private void initViews() {
        loadEditTexts();
        initSettingsView();

        switchStageTime = (Switch) rootView.findViewById(R.id.stageSaveTimeModeSW);
        switchAutoWait = (Switch) rootView.findViewById(R.id.automaticWaitSW);

        switchLandscape = (Switch) rootView.findViewById(R.id.landscapeEnabaled);
        switchGoogleNav = (Switch) rootView.findViewById(R.id.googleNavenable);
        switchSound = (Switch) rootView.findViewById(R.id.soundEnabled);
        switchObdCheck = (Switch) rootView.findViewById(R.id.obdCheckEnabled);
        switchAnalytics = (Switch) rootView.findViewById(R.id.analyticsenabled);

        // Switch states are set here before setCheckBoxListeners attaches their listeners, so
        // restoring does not write the values back.
        boolean analyticsOn = prefs.hasTrueValue("eu_consents_allow_analytics") ;
        switchAnalytics.setChecked(analyticsOn);

        boolean isStageTimeSave = prefs.isTrueDefault("stagetime") ;
        switchStageTime.setChecked(isStageTimeSave);

        boolean isAutoWait = prefs.hasTrueValue("autowaitmode") ;
        switchAutoWait.setChecked(isAutoWait);



        boolean landScape = prefs.hasTrueValue("taxilandscape") ;
        switchLandscape.setChecked(landScape);

        boolean soundOnOff = prefs.isTrueDefault("soundonoff") ;
        switchSound.setChecked(soundOnOff);

        boolean obdOnOff = prefs.isTrueDefault("checkobd") ;
        switchObdCheck.setChecked(obdOnOff);

        boolean gnavioff = prefs.hasTrueValue("googlenav") ;
        switchGoogleNav.setChecked(gnavioff);

        switchAutoConnect = (Switch) rootView.findViewById(R.id.autoconSW);
        bthDevText = (TextView) rootView.findViewById(R.id.bth_dev_text);

        // A null, empty or "-" name counts as no device and the not_set text is shown instead.
        String bthDevName = prefs.getBtName();
        if( bthDevName != null && !bthDevName.equals("") && !bthDevName.equals("-") ) {
            bthDevText.setText(bthDevName);
        }
        else{
            bthDevText.setText(getString(R.string.not_set));
        }

        // loadObdSettings finds switches that setCheckBoxListeners then wires, so the two calls
        // must stay in this order.
        loadObdSettings();
        setCheckBoxListeners();

        // These groups must be found before restoreCheckBoxes checks them and before
        // saveAllSettings reads them.
        measureUnitGroup = (RadioGroup) rootView.findViewById(R.id.measure_unit_selection);
        themeGroup = (RadioGroup) rootView.findViewById(R.id.theme_selection);

        driveGroup = (RadioGroup) rootView.findViewById(R.id.drive_selection);
        hudGroup = (RadioGroup) rootView.findViewById(R.id.hud_selection);
        obdSpeedGroup = (RadioGroup) rootView.findViewById(R.id.obd_speed_selection);
        calcGroup = (RadioGroup) rootView.findViewById(R.id.calc_by_selection);
        dayNightGroup = (RadioGroup) rootView.findViewById(R.id.daynightselection);
        dayNightDisplayGroup = (RadioGroup) rootView.findViewById(R.id.daynightdiplayselection);
        themeSelectGroup = (RadioGroup) rootView.findViewById(R.id.themselect);

        StringPairHelper.handleFirst("TaxiMEtter","set floating menu for HOENYCOMB and never devices");
        // Enables or greys the OBD widgets to match the stored OBD mode; initSettingsScreen
        // repeats the same step after initViews returns.
        if (!prefs.isOdb()) {
           StringPairHelper.handleFirst("TaxiMEtter","DIS OBD settings");
           disableObdSettings();
        } else {
           StringPairHelper.handleFirst("TaxiMEtter","Enable OBD settings");
           enableObdSettings();
        }

        StringPairHelper.handleFirst("TaxiMEtter","Start set cehckboxes");

        // Runs after setCheckBoxListeners, so any setChecked there that changes a switch's state
        // also fires its listener; for the GPS switch that stores the flag and updates tracking.
        restoreCheckBoxes();
        // rates was filled from prefs in initSettingsView, so the host gets the stored first day
        // tariff.
        listener.setDistanceRate(rates[0]);
    }


    /**
     * Returns true below SDK 29 or when background location is already granted. When it is denied,
     * the dialog is shown and false is returned at once without waiting for an answer, so the
     * caller treats the attempt as failed and the user must act again after granting.
     */
    private boolean checkBackgroundPermission() {
        if (Build.VERSION.SDK_INT >= 29) {
            Log.e("PERMISSION", "CHECK BG PERM:" + ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));

            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                //Requesting the permission
                Log.e("PERMISSION", "ASK BG PERMISSION");

                // Yes either requests the location permissions or opens the app's details page; No
                // only dismisses.
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.locationbg))
                        .setMessage(getString(R.string.enable_bacgroundlocation))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                List<String> permissionsList = new ArrayList<>();
                                StringBuilder permissionsStrings = new StringBuilder();
                                permissionsStrings.append(getString(R.string.app_name)).append("permissions:");
                                dialog.dismiss();
                                // The list mixes the location permissions with the location
                                // permission group name.
                                permissionsList.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                                permissionsList.add("android.permission-group.LOCATION");
                                permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                                permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

                                if (!permissionsList.isEmpty()) {
                                    String[] permissions_n = permissionsList.toArray(new String[permissionsList.size()]);

                                    // Ask directly only when a rationale may be shown, otherwise open the app settings
                                    if (getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                        // Requested through the activity, so the answer goes to
                                        // the activity's permission callback with code 124, not to
                                        // this fragment's onRequestPermissionsResult, which
                                        // handles only 49929.
                                        getActivity().requestPermissions(permissions_n, 124);
                                    } else {
                                        // Opens this app's details page in system settings as a
                                        // new task, so the user can grant the permission by hand.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }

                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else {
                //Already granted
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the OBD calibration, the OBD display flags, OBD mode and the Bluetooth device name.
     * saveAllSettings calls it and the back, home and lock paths call it once more afterwards.
     */
    private void saveCalibration() {

        // An empty OBD distance calibration falls back to 0.1.
        if (!editCalibrateDistanceObd.getText().toString().equals("") && editCalibrateDistanceObd.getText().length() > 0) {
            prefs.setDistanceCalObd(Float.valueOf(editCalibrateDistanceObd.getText().toString()));
        }
        else{
            prefs.setDistanceCalObd(Float.valueOf("0.1"));
        }

        // The range filter is installed at save time, so it only limits later typing; the text
        // already in the field is not checked.
        calibrateSpeed.setFilters(new InputFilter[]{ new NumberRangeFilter(-50, 50)});

        try {
                // On a parse failure, for example an empty field or a lone "-", the error is
                // logged and the previous speedcal stays stored.
                prefs.setIntPref("speedcal", Integer.valueOf(calibrateSpeed.getText().toString()));
        } catch (Exception e) {
            Log.e("TaxiMetter",e.toString());
        }

        // These flags are written with setBooleanAndClear and read back with getBooleanPref in
        // restoreObdCheckBoxes, while usewaze is written as a string boolean and read with
        // hasTrueValue; each key must keep using the matching pair.
        prefs.setBooleanAndClear("ECODisp", checkEco.isChecked());
        prefs.setBooleanAndClear("MPGDisp", checkMpg.isChecked());
        prefs.setBooleanAndClear("TEMPDisp", checkTemp.isChecked());
        prefs.setBooleanAndClear("INTEMPDisp", checkIntemp.isChecked());
        prefs.setBooleanAsString("usewaze", checkWaze.isChecked());

        prefs.setBooleanAndClear("RPMDisp", checkRpm.isChecked());
        // The OBD mode switch is stored only here; its change listener only enables or disables
        // widgets.
        prefs.setOdb(switchObdMode.isChecked());

        // After initViews the label is found again, and a long press on it reveals the calibrate
        // layout; the listener is attached again on each save.
        if (bthDevText != null) {
            bthDevText = (TextView) rootView.findViewById(R.id.bth_dev_text);
            final LinearLayout calibrate = (LinearLayout) rootView.findViewById(R.id.calibrate);

            bthDevText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    calibrate.setVisibility(View.VISIBLE);
                    return false;
                }
            });

            // The stored device name is whatever the label shows, including the not_set text after
            // the select-device button was used.
            prefs.setBtDevice(bthDevText.getText().toString(), "");
            prefs.setBthSaved(true);
        }
    }

    /**
     * Copies every text field and radio group into prefs, then reloads the fields from storage so
     * they show the stored form. Order matters: saveCalibration and the drive group run before the
     * calculation group is read, because the drive group may force the calculation mode.
     */
    private void saveAllSettings() {

        // Marks setup as done so first-time handling elsewhere is not repeated.
        prefs.setFirstTime(false);
        StringPairHelper.handleFirst("TaxiMEtter","SAVE REG:" + carIdInput.getText().toString());
        prefs.saveString("vechileid", carIdInput.getText().toString());
        prefs.saveString("taxicoinfo", editCoInfo.getText().toString());
        prefs.saveString("vatid", editVatId.getText().toString());
        prefs.saveString("taxidriver", editDriverId.getText().toString());
        prefs.saveString("taxiid", editTaxiId.getText().toString());

        prefs.saveString("freefield", editFreeField.getText().toString());

        prefs.saveString("headername", editHeaderName.getText().toString());
        prefs.saveString("smsphone",  editSmsPhone.getText().toString());

        prefs.saveString("merchantid",  editSumUpId.getText().toString());




        // A link id of one to five characters is rejected and stored as empty after a toast; for
        // example "abc" is dropped while "abcdef" is kept, and an empty field is stored empty
        // without a toast.
        String pfmil = editPermanentId.getText().toString();
        if( pfmil.length() <= 5 && pfmil.length() >= 1 ){
            showToast("Link ID length must be bigger that 6 letter");
            pfmil = "" ;
        }
        prefs.saveString("permanenfollow",  pfmil);

        // Night tariffs are written by saveNightRates with their own fallbacks.
        saveNightRates();

        // Unlike speedcal, an odometer that fails to parse, for example "12a", is stored as 0.
        try {
            prefs.setIntPref("currentodometer", Integer.valueOf(editOdometer.getText().toString()));
        } catch (Exception e) {
            Log.e("TaxiMetter",e.toString());
            prefs.setIntPref("currentodometer", 0);
        }

        // Numeric fields follow one pattern: an empty field or a lone "." uses the fallback,
        // otherwise the text is parsed. An empty discount is stored as 0.0.
        if (!editDiscount.getText().toString().equals("") && editDiscount.getText().length() > 0
                && !editDiscount.getText().toString().equals(".")) {
            prefs.setDoublePref("soldidiscount", Double.parseDouble(editDiscount.getText().toString()));
        } else {
            prefs.setDoublePref("soldidiscount", 0.0);
        }

        if (!editRate1.getText().toString().equals("") && editRate1.getText().length() > 0
                && !editRate1.getText().toString().equals(".")) {
            // Day tariff slots 0 to 3 fall back to 0.43, 0.50, 0.64 and 0.46 when their fields are
            // empty.
            prefs.setTariff(Float.parseFloat(editRate1.getText().toString()), 0);
        } else {
            prefs.setTariff((float) 0.43, 0);
        }

        // The OBD stop timer is stored as text, default "120", without being parsed here.
        if (!editObdStopTimer.getText().toString().equals("") && editObdStopTimer.getText().length() > 0
                && !editObdStopTimer.getText().toString().equals(".")) {
            prefs.saveString("stoptimer", String.valueOf(editObdStopTimer.getText()));
        } else {
            prefs.saveString("stoptimer", "120");
        }

        if (!editRate2.getText().toString().equals("") && editRate2.getText().length() > 0
                && !editRate2.getText().toString().equals(".")) {
            prefs.setTariff(Float.parseFloat(editRate2.getText().toString()), 1);
        } else {
            prefs.setTariff((float) 0.50, 1);
        }

        if (!editRate3.getText().toString().equals("") && editRate3.getText().length() > 0
                && !editRate3.getText().toString().equals(".")) {
            prefs.setTariff(Float.parseFloat(editRate3.getText().toString()), 2);
        } else {
            prefs.setTariff((float) 0.64, 2);
        }

        if (!editRate4.getText().toString().equals("") && editRate4.getText().length() > 0
                && !editRate4.getText().toString().equals(".")) {
            prefs.setTariff(Float.parseFloat(editRate4.getText().toString()), 3);
        } else {
            prefs.setTariff((float) 0.46, 3);
        }

        // The drop value is clamped: 0 or below becomes 0.1 and anything above 0.5 becomes 0.5, so
        // "0.7" is stored as 0.5 and "0.3" as 0.3.
        if (!editDrop.getText().toString().equals("") && editDrop.getText().length() > 0
                && !editDrop.getText().toString().equals(".")) {
            double drop2 = Double.valueOf(editDrop.getText().toString());
            if (drop2 <= 0) drop2 = 0.1;
            if (drop2 > 0.5) drop2 = 0.5;
            prefs.setDoublePref("dropval", drop2);
        } else {
            prefs.setDoublePref("dropval", 0.1);
        }

        // Only the distance calibration uses parseFloatText, which follows the device locale; text
        // it cannot parse is stored as 0, not the 0.1 fallback used for an empty field.
        if (!editCalibrateDistance.getText().toString().equals("") && editCalibrateDistance.getText().length() > 0
                && !editCalibrateDistance.getText().toString().equals(".")) {
            prefs.setDistanceCal(parseFloatText(editCalibrateDistance));
        } else {
            prefs.setDistanceCal(Float.valueOf("0.1"));
        }

        // The Bluetooth update cycle is an integer with fallback 2000.
        if (!editBthUpdateCycle.getText().toString().equals("") && editBthUpdateCycle.getText().length() > 0
                && !editBthUpdateCycle.getText().toString().equals(".")) {
            prefs.setUpdateCycle(Integer.parseInt(editBthUpdateCycle.getText().toString()));
        } else {
            prefs.setUpdateCycle(2000);
        }

        if (!editBasePrice.getText().toString().equals("") && editBasePrice.getText().length() > 0
                && !editBasePrice.getText().toString().equals(".")) {
            prefs.setDoublePref("taxibaseprice", Double.valueOf(editBasePrice.getText().toString()));
        } else {
            prefs.setDoublePref("taxibaseprice", Double.valueOf("0.0"));
        }

        if (!editBaseNightPrice.getText().toString().equals("") && editBaseNightPrice.getText().length() > 0
                && !editBaseNightPrice.getText().toString().equals(".")) {
            prefs.setDoublePref("taxibasenightprice", Double.valueOf(editBaseNightPrice.getText().toString()));
        } else {
            prefs.setDoublePref("taxibasenightprice", Double.valueOf("0.0"));
        }

        if (!editBasePriceForTime.getText().toString().equals("") && editBasePriceForTime.getText().length() > 0
                && !editBasePriceForTime.getText().toString().equals(".")) {
            prefs.setDoublePref("taxitimeprice", Double.valueOf(editBasePriceForTime.getText().toString()));
        } else {
            prefs.setDoublePref("taxitimeprice", Double.valueOf("0.0"));
        }

        if (!editBasePriceForTimeNight.getText().toString().equals("") && editBasePriceForTimeNight.getText().length() > 0
                && !editBasePriceForTimeNight.getText().toString().equals(".")) {
            prefs.setDoublePref("taxitimepricenight", Double.valueOf(editBasePriceForTimeNight.getText().toString()));
        } else {
            prefs.setDoublePref("taxitimepricenight", Double.valueOf("0.0"));
        }

        if (!editWaitSpeed.getText().toString().equals("") && editWaitSpeed.getText().length() > 0
                && !editWaitSpeed.getText().toString().equals(".")) {
            prefs.setDoublePref("lowspeedlimit", Double.valueOf(editWaitSpeed.getText().toString()));
        } else {
            prefs.setDoublePref("lowspeedlimit", Double.valueOf("0.0"));
        }

        // An empty maximum waiting time falls back to 24 * 60 = 1440 minutes.
        if (!editWaitingMaxMinutes.getText().toString().equals("") && editWaitingMaxMinutes.getText().length() > 0
                && !editWaitingMaxMinutes.getText().toString().equals(".")) {
            prefs.setIntPref("maxwaitingminutes", Integer.valueOf(editWaitingMaxMinutes.getText().toString()));
        } else {
            prefs.setIntPref("maxwaitingminutes", 24 * 60);
        }

        if (!editWaitingPrice.getText().toString().equals("") && editWaitingPrice.getText().length() > 0
                && !editWaitingPrice.getText().toString().equals(".")) {
            prefs.setDoublePref("taxiwaitingprice", Double.valueOf(editWaitingPrice.getText().toString()));
        } else {
            prefs.setDoublePref("taxiwaitingprice", Double.valueOf("0.0"));
        }

        if (!editAirportPrice.getText().toString().equals("") && editAirportPrice.getText().length() > 0
                && !editAirportPrice.getText().toString().equals(".")) {
            prefs.setDoublePref("taxiairport", Double.valueOf(editAirportPrice.getText().toString()));
        } else {
            prefs.setDoublePref("taxiairport", Double.valueOf("0.0"));
        }

        if (!editMinFare.getText().toString().equals("") && editMinFare.getText().length() > 0
                && !editMinFare.getText().toString().equals(".")) {
            prefs.setDoublePref("minfare", Double.valueOf(editMinFare.getText().toString()));
        } else {
            prefs.setDoublePref("minfare", Double.valueOf("0.0"));
        }

        if (!editAirportMin.getText().toString().equals("") && editAirportMin.getText().length() > 0
                && !editAirportMin.getText().toString().equals(".")) {
            prefs.setDoublePref("airportmin", Double.valueOf(editAirportMin.getText().toString()));
        } else {
            prefs.setDoublePref("airportmin", Double.valueOf("0.0"));
        }

        // The currency field is disabled and mirrors the currency spinner, so this stores the last
        // spinner choice.
        prefs.saveString("taxicurrency", editCurrency.getText().toString());

        // Stores the OBD calibration block before the radio groups are read.
        saveCalibration();

        // Work and private driving clear the taxi and time-based flags and force the calculation
        // group to distance, so the calculation step further down also saves distance mode.
        if (driveGroup.getCheckedRadioButtonId() == R.id.radioButtonWorkDrive) {
            prefs.setWorkDrive(true);
            prefs.setBooleanAsString("taximode", false);
            prefs.setBooleanAsString("timebased", false);
            prefs.setBooleanAsString("timeanddistance", false);
            calcGroup.check(R.id.radioButtonByDistacnce);
        } else if (driveGroup.getCheckedRadioButtonId() == R.id.radioButtonPrivateDrive) {
            prefs.setWorkDrive(false);
            prefs.setBooleanAsString("taximode", false);
            prefs.setBooleanAsString("timebased", false);
            prefs.setBooleanAsString("timeanddistance", false);
            calcGroup.check(R.id.radioButtonByDistacnce);
        } else if (driveGroup.getCheckedRadioButtonId() == R.id.radioButtonTaxiDrive) {

            // While the quanetro is disabled for this package, choosing taxi mode only opens the
            // store dialog. It leaves the stored taximode and work-drive values as they were.
            if( prefs.hasTrueValue("taximeterdisabled")){
                showStoreDialog(getString(R.string.featurmoved),getString(R.string.featurmovedstore),true);
            }else{
                prefs.setWorkDrive(false);
                prefs.setBooleanAsString("taximode", true);
            }

        }


        // Day price mode is stored as 10 and night as 20; when neither button is checked the
        // stored value stays.
        if (dayNightGroup.getCheckedRadioButtonId() == R.id.radioday) {
            prefs.setIntPref("taxipricemode", 10);
        } else if (dayNightGroup.getCheckedRadioButtonId() == R.id.radionight) {
            prefs.setIntPref("taxipricemode", 20);
        }

        // The day/night display flag follows the second group; with no button checked it is left
        // as stored.
        if (dayNightDisplayGroup.getCheckedRadioButtonId() == R.id.radiodaydis) {
            prefs.setBooleanAsString("daynight", false);
        } else if (dayNightDisplayGroup.getCheckedRadioButtonId() == R.id.radionightdis) {
            prefs.setBooleanAsString("daynight", true);
        }



        // OBD speed mode: disable stores AT0, fast stores AT2, and normal or no selection stores
        // AT1.
        if (obdSpeedGroup.getCheckedRadioButtonId() == R.id.radioButtonADTDisable) {
            prefs.saveString("speedmode", "AT0");
        } else if (obdSpeedGroup.getCheckedRadioButtonId() == R.id.radioButtonADTFast) {
            prefs.saveString("speedmode", "AT2");
        } else {
            prefs.saveString("speedmode", "AT1");
        }
        boolean mirror = false;
        // Mirroring is on for any state other than the normal button, including no button checked.
        if (hudGroup.getCheckedRadioButtonId() == R.id.radioButtonNormal) {
            mirror = false;
        } else {
            mirror = true;
        }

        prefs.setBooleanAsString("mirrorhud", mirror);

        // Distance, time, or distance and time set the two flags; with no button checked they are
        // left as stored.
        if (calcGroup.getCheckedRadioButtonId() == R.id.radioButtonByDistacnce) {
            prefs.setBooleanAsString("timebased", false);
            prefs.setBooleanAsString("timeanddistance", false);
        } else if (calcGroup.getCheckedRadioButtonId() == R.id.radioButtonByTime) {
            prefs.setBooleanAsString("timebased", true);
            prefs.setBooleanAsString("timeanddistance", false);
        } else if (calcGroup.getCheckedRadioButtonId() == R.id.radioButtonByDistanceAndTime) {
            prefs.setBooleanAsString("timebased", false);
            prefs.setBooleanAsString("timeanddistance", true);
        }

        // The host's map theme is changed only when the chosen theme differs from mapTheme; for
        // example staying on MAP makes no setMapTheme call.
        if (themeGroup.getCheckedRadioButtonId() == R.id.radioButtonRetro) {
            prefs.setBooleanAsString("portraittheme", false);
            if (!mapTheme.contentEquals("RETRO")) {
                listener.setMapTheme("RETRO");
            }
            mapTheme = "RETRO";
        } else {
            prefs.setBooleanAsString("portraittheme", true);
            if (!mapTheme.contentEquals("MAP")) {
                listener.setMapTheme("MAP");
            }
            mapTheme = "MAP";
        }

        // Metric when the metric button is checked, imperial for any other state.
        if (measureUnitGroup.getCheckedRadioButtonId() == R.id.metric_select) {
            prefs.setMetric(true);
        } else {
            prefs.setMetric(false);
        }

        // Reloads the tariffs and other fields from storage so the screen shows what was saved,
        // including any fallback written above, such as 0.43 for an empty first tariff.
        rates = prefs.getTariffs();
        nightRates = prefs.getNightTariffs();

        editRate1.setText(String.valueOf(rates[0]));
        editRate2.setText(String.valueOf(rates[1]));
        editRate3.setText(String.valueOf(rates[2]));
        editRate4.setText(String.valueOf(rates[3]));

        editNight1.setText(String.valueOf(nightRates[0]));
        editNight2.setText(String.valueOf(nightRates[1]));
        editNight3.setText(String.valueOf(nightRates[2]));
        editNight4.setText(String.valueOf(nightRates[3]));

        editDiscount.setText(String.valueOf(prefs.getDoubleOr("soldidiscount",0.0)));
        editCurrency.setText(String.valueOf(prefs.getStringOr("taxicurrency","EUR")));
        editBasePrice.setText(String.valueOf(prefs.getDoublePref("taxibaseprice")));
        editBaseNightPrice.setText(String.valueOf(prefs.getDoublePref("taxibasenightprice")));
        editWaitingPrice.setText(String.valueOf(prefs.getDoublePref("taxiwaitingprice")));
        editWaitingMaxMinutes.setText(String.valueOf(prefs.getIntOr("maxwaitingminutes", 24 * 60)));
        editAirportPrice.setText(String.valueOf(prefs.getDoublePref("taxiairport")));

        editMinFare.setText(String.valueOf(prefs.getDoublePref("minfare")));
        editAirportMin.setText(String.valueOf(prefs.getDoublePref("airportmin")));

        editOdometer.setText(String.valueOf(prefs.getIntPref("currentodometer")));
        editBthUpdateCycle.setText(String.valueOf(prefs.getUpdateCycle()));

        try {
            String carid = prefs.getStringValue("vechileid", false);
            StringPairHelper.handleFirst("SAVE REG","VECHILEID " + carid);
            carIdInput.setText(carid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String coinfo = prefs.getStringValue("taxicoinfo", false);
            editCoInfo.setText(coinfo);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String vatid = prefs.getStringValue("vatid", false);
            editVatId.setText(vatid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String taxiid = prefs.getStringValue("taxiid", false);
            editTaxiId.setText(taxiid);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String drivername = prefs.getStringValue("taxidriver", false);
            editDriverId.setText(drivername);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String freefield = prefs.getStringOr("freefield","");
            editFreeField.setText(freefield);
        } catch (Exception e) {
            StringPairHelper.handleFirst("SAVE REG",e.toString());
        }

        try {
            String sp = prefs.getStringOr("smsphone","");
            editSmsPhone.setText(sp);
        } catch (Exception e) {
        }

        // The device label is stored once more after the reload, in the same way saveCalibration
        // does it.
        bthDevText = (TextView) rootView.findViewById(R.id.bth_dev_text);
        prefs.setBtDevice(bthDevText.getText().toString(), "");
        prefs.setBthSaved(true);

        prefs.hasTrueValue("taximode");
        prefs.hasTrueValue("taximsgcenter");

    }

    /**
     * Restores the odometer switches and attaches the change listeners that store switch values
     * immediately, then wires the camera checkboxes and finally the OBD listeners. initViews calls
     * it after the switches have been restored, so those restores do not write.
     */
    private void setCheckBoxListeners(){

        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxListeres");

        // Restored before its click listener is set; clicks store the new state as a string
        // boolean.
        checkResolveOdo.setChecked(prefs.getBooleanFromStore("resolveodo"));
        checkResolveOdo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setBooleanAsString("resolveodo", ((CheckBox) v).isChecked());
            }
        });

        switchOdoQuery.setChecked(prefs.getBooleanFromStore("odoenable"));

        switchOdoQuery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("odoenable", isChecked);
            }
        });

        // Both branches store the always-on GPS flag and then ask the host to update tracking.
        switchGpsMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setGpsAlwaysOn(true);
                    listener.updateGpsTracking();
                } else {
                    prefs.setGpsAlwaysOn(false);
                    listener.updateGpsTracking();
                }

            }
        });

        switchStageSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("savestages", isChecked);
            }
        });

        switchAutoWait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("autowaitmode", isChecked);
            }
        });

        switchLandscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("taxilandscape", isChecked);
            }
        });

        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("soundonoff", isChecked);
            }
        });

        // Stores the analytics consent first so the host reads the new value in onConsentChanged.
        switchAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("eu_consents_allow_analytics", isChecked);
                if (listener != null) {
                    listener.onConsentChanged();
                }
            }
        });

        switchObdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("checkobd", isChecked);
            }
        });

        switchGoogleNav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When overlay drawing is not yet allowed, the system overlay settings are opened
                // with request code 8000, and googlenav is stored as true at once;
                // onActivityResult checks again and stores false with the switch unchecked when
                // permission was not given.
                if( isChecked ){
                    // check if we already  have permission to draw over other apps
                    if (!Settings.canDrawOverlays(getContext()))
                    {
                        // if not construct intent to request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getContext().getPackageName()));
                        // request permission via start activity for result
                        startActivityForResult(intent, 8000);
                    }
                    prefs.setBooleanAsString("googlenav", true);
                }else{
                    prefs.setBooleanAsString("googlenav", false);
                }
            }
        });

        switchStageTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("stagetime", isChecked);
            }
        });


        // On Android 10 and later, turning auto-connect on first needs activity recognition; if
        // missing it is requested with code 49929, and onRequestPermissionsResult then calls
        // startBluetoothService whatever the answer. Turning it off stores false and, when the
        // poll service runs, stops it and broadcasts an intent carrying obdpoll=disable.
        switchAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    if(Build.VERSION.SDK_INT >= 29) {
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED ) {
                            List<String> permissionsList = new ArrayList<>();
                            permissionsList.add(android.Manifest.permission.ACTIVITY_RECOGNITION);
                            String[] permissions_n = permissionsList.toArray(new String[permissionsList.size()]);
                            requestPermissions(permissions_n, 49929);
                        }else {
                            startBluetoothService();
                        }
                    } else {
                        startBluetoothService();
                    }

                } else {
                    prefs.setBooleanAsString("autoconnect", false);
                    if (isServiceRunning(rootView.getContext())) {
                        Intent i = new Intent(rootView.getContext().getApplicationContext(), BTPollServiceQuarotec.class);
                        rootView.getContext().getApplicationContext().stopService(i);

                        Intent intent = new Intent();
                        intent.setAction("com.syrazo.taximetter.quarotec.front");
                        intent.putExtra("obdpoll", "disable");
                        rootView.getContext().sendBroadcast(intent);
                    }
                }

            }
        });

        // The camera checkboxes show checked only when their stored flag is set and the screen is
        // unlocked; when the camera layer is shown, CameraLoadTask is started for the map and any
        // exception from it is ignored.
        final CheckBox spcCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxSPcam);
        final CheckBox spcAlarmCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxSPcamAlarm);

        if (prefs.hasTrueValue("spcshow") && unlocked) {
            spcCheckBox.setChecked(true);
            try {
                new CameraLoadTask(mapView, rootView.getContext().getApplicationContext(), true, false, null, true, false).execute("");
            }catch (Exception e){

            }
        } else {
            spcCheckBox.setChecked(false);
        }

        if( prefs.getBooleanFromStore("spcalarm") && unlocked ){
            spcAlarmCheckBox.setChecked(true);
        }else {
            spcAlarmCheckBox.setChecked(false);
        }

        // Reads a fresh Settings2 for the unlimit, subs and fincam flags; any one of them allows
        // the change. setChecked on the alarm box does not fire its click listener, so enabling
        // the camera does not store spcalarm, while disabling stores it as false.
        spcCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Settings2 pref = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
                boolean unlim = pref.getBooleanFromStore("unlimit");
                boolean subscribed = pref.getBooleanFromStore("subs");
                boolean fincam = pref.getBooleanFromStore("fincam");

                if( unlim || subscribed || fincam ) {

                    if (((CheckBox) v).isChecked()) {
                        prefs.setBooleanAsString("spcshow", true);
                        spcAlarmCheckBox.setChecked(true);
                        listener.enableCameraLayer(true);
                    } else {
                        prefs.setBooleanAsString("spcshow", false);
                        prefs.setBooleanAsString("spcalarm", false);
                        spcAlarmCheckBox.setChecked(false);
                        listener.enableCameraLayer(false);
                    }

                }else{
                    showToastOnUi(getString(R.string.request_subs_camera));
                    spcCheckBox.setChecked(false);
                    spcAlarmCheckBox.setChecked(false);
                }



            }
        });

        // The alarm flag can only change while unlocked; otherwise a toast is shown and both boxes
        // are cleared without storing.
        spcAlarmCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( unlocked ) {
                    prefs.setBooleanAsString("spcalarm", ((CheckBox) v).isChecked());
                }else{
                    showToastOnUi(getString(R.string.request_subs_camera));
                    spcCheckBox.setChecked(false);
                    spcAlarmCheckBox.setChecked(false);
                }

            }
        });

        // The OBD listeners are attached last, after the OBD widgets have been restored.
        setObdListeners();

        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxListeres exit");

    }

    /**
     * Wires the OBD mode switch and the eco checkbox. The mode switch only enables or disables the
     * OBD widgets and notifies the host; the mode itself is stored by saveCalibration.
     */
    private void setObdListeners() {

        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxListeresOBD");
        // Turning OBD on enables its widgets and refreshes the host's OBD view; turning it off
        // disables them and calls setObdPolling(true).
        switchObdMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableObdSettings();
                    listener.refreshObdView();
                } else {
                    StringPairHelper.handleFirst("TaxiMEtter","Call disOBD");
                    disableObdSettings();
                    listener.setObdPolling(true);
                }
            }
        });

        // Eco display is the only OBD display flag stored on click; the others wait for
        // saveCalibration.
        checkEco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setBooleanAndClear("ECODisp", ((CheckBox) v).isChecked());
             }
        });
        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxListeresOBD exit");
    }

    /**
     * Sets the radio groups, GPS switch and stage-save switch from storage, then the OBD
     * checkboxes. Most groups have no change listener, so these checks only set the view; the
     * drive listener is attached after its restore.
     */
    private void restoreCheckBoxes() {

        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxes");

        // Work driving wins; otherwise taxi when taximode is stored, otherwise private.
        if (prefs.isWorkDrive()) {
            driveGroup.check(R.id.radioButtonWorkDrive);
        } else {
            if(!prefs.isWorkDrive() && prefs.hasTrueValue("taximode") ){
                driveGroup.check(R.id.radioButtonTaxiDrive);
            }else {
                driveGroup.check(R.id.radioButtonPrivateDrive);
            }
        }

        // Attached after the initial check above, so restoring does not trigger it. A taxi choice
        // while the quanetro is disabled snaps back to private, which fires this listener again
        // through the private branch.
        driveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if(checkedId == R.id.radioButtonPrivateDrive || checkedId == R.id.radioButtonWorkDrive){
                    prefs.setBooleanAsString("timebased", false);
                    prefs.setBooleanAsString("timeanddistance", false);
                    calcGroup.check(R.id.radioButtonByDistacnce);
                }

                if( checkedId == R.id.radioButtonTaxiDrive ){

                    if( prefs.hasTrueValue("taximeterdisabled") ){
                        showStoreDialog(getString(R.string.featurmoved) ,getString(R.string.featurmovedstore), true);
                        driveGroup.check(R.id.radioButtonPrivateDrive);
                    }

                }

            }
        });

        // Price mode 10 checks day and 20 checks night; any other stored value leaves the layout's
        // default.
        if( prefs.getIntPref("taxipricemode") == 10){
            dayNightGroup.check(R.id.radioday);
        }else if(  prefs.getIntPref("taxipricemode") == 20 ){
            dayNightGroup.check(R.id.radionight);
        }

        if( prefs.hasTrueValue("daynight") ){
            dayNightDisplayGroup.check(R.id.radionightdis);
        }else{
            dayNightDisplayGroup.check(R.id.radiodaydis);
        }



        // A stored "-" counts as no speed mode: AT1 is saved and shown. AT2 selects fast and any
        // other value selects disable.
        String sp = prefs.getStringValue("speedmode", false);

        if(sp.equals("-")){
            prefs.saveString("speedmode","AT1");
            sp = "AT1";
        }

        if( sp.equals("AT1") ){
            obdSpeedGroup.check(R.id.radioButtonADTNormal);
        }else if (sp.equals("AT2") ){
            obdSpeedGroup.check(R.id.radioButtonADTFast);
        }else{
            obdSpeedGroup.check(R.id.radioButtonADTDisable);
        }

        if (!prefs.hasTrueValue("mirrorhud")) {
            hudGroup.check(R.id.radioButtonNormal);
        } else {
            hudGroup.check(R.id.radioButtonHudMode);
        }

        // The time-and-distance flag overrides the first choice: with both timebased and
        // timeanddistance true the group ends on distance and time.
        if (!prefs.hasTrueValue("timebased")) {
            calcGroup.check(R.id.radioButtonByDistacnce);
        } else {
            calcGroup.check(R.id.radioButtonByTime);
        }

        if (prefs.hasTrueValue("timeanddistance")) {
            calcGroup.check(R.id.radioButtonByDistanceAndTime);
        }


        // This replaces the mapTheme taken from the arguments, so later saves compare against the
        // stored theme.
        if (prefs.getBooleanFromStore("portraittheme")) {
            themeGroup.check(R.id.radioButtonBussines);
            mapTheme = "MAP";
        } else {
            themeGroup.check(R.id.radioButtonRetro);
            mapTheme = "RETRO";
        }

        if (prefs.isMetric()) {
            measureUnitGroup.check(R.id.metric_select);
        } else {
            measureUnitGroup.check(R.id.imp_select);
        }

        // The GPS listener is already attached, so a state change here also stores the flag and
        // updates tracking, and updateGpsTracking is then called once more.
        if (prefs.isGpsAlwaysOn()) {
            switchGpsMode.setChecked(true);
            listener.updateGpsTracking();
        } else {
            switchGpsMode.setChecked(false);
            listener.updateGpsTracking();
        }

        // A stored true fires the stage-save listener, which writes the same value back.
        switchStageSave.setChecked(prefs.hasTrueValue("savestages"));
        restoreObdCheckBoxes();
        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxes OUT");
    }

    /**
     * Restores the OBD mode switch and display checkboxes. The display boxes are only ever checked
     * here, never unchecked, so their unchecked state comes from the layout default. The
     * auto-connect value matches what loadObdSettings set, so its listener does not fire.
     */
    private void restoreObdCheckBoxes() {
        StringPairHelper.handleFirst("TaxiMEtter","setCheckBoxesOBD");
        switchObdMode = (Switch) rootView.findViewById(R.id.obdModeSW);
        if(prefs.isOdb()) {
            StringPairHelper.handleFirst("SETTINGS","ENABLE OBD");
            switchObdMode.setChecked(true);
        } else {
            StringPairHelper.handleFirst("SETTINGS","DISABLE OBD");
            switchObdMode.setChecked(false);
        }
        if (prefs.getBooleanPref("ECODisp")) {
            checkEco.setChecked(true);
        }
        if (prefs.getBooleanPref("MPGDisp")) {
            checkMpg.setChecked(true);
        }
        if (prefs.getBooleanPref("TEMPDisp")) {
            checkTemp.setChecked(true);
        }
        if (prefs.getBooleanPref("INTEMPDisp")) {
            checkIntemp.setChecked(true);
        }
        if (prefs.getBooleanPref("RPMDisp")) {
            checkRpm.setChecked(true);
        }
        checkWaze.setChecked(prefs.hasTrueValue("usewaze"));
        switchAutoConnect.setChecked(prefs.getBooleanFromStore("autoconnect"));

    }

    /**
     * Needs rootView, so it only works between onCreateView and onDestroyView; the toast is long
     * and centred.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Posts to the UI thread so it can be called from task callbacks; it uses the map view's
     * context and only logs a failure.
     */
    private void showToastOnUi(String message) {
        Log.e("NAV", "Show TOAST:" + message);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(mapView.getContext(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("NAV", e.toString());
                }
            }
        });
    }

    /**
     * Moves one tab left or right and scrolls the tab strip so the new tab sits centred. The
     * forward move is allowed while the current index is below 8, and backward while it is above
     * 0.
     */
    private void switchTab(boolean next) {
        TabHost host = (TabHost) rootView.findViewById(R.id.tabs);
        HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.hzscroll);
        currentTab = host.getCurrentTab();
        if (next) {
            if (currentTab < 8) {
                host.setCurrentTab(currentTab + 1);
                host.getTabWidget().setCurrentTab(currentTab + 1);
                View currentTabView = host.getCurrentTabView();
                // keep the selected tab centered in the scroll view
                scrollView.smoothScrollTo(currentTabView.getLeft() - (scrollView.getWidth() - currentTabView.getWidth()) / 2, 0);
            }
        } else {
            if (currentTab > 0) {
                host.setCurrentTab(currentTab - 1);
                host.getTabWidget().setCurrentTab(currentTab - 1);
                View currentTabView = host.getCurrentTabView();
                // Same centring as the forward branch: for example tab left 900, scroll width 1000
                // and tab width 200 scroll to 900 - 800 / 2 = 500.
                scrollView.smoothScrollTo(currentTabView.getLeft() - (scrollView.getWidth() - currentTabView.getWidth()) / 2, 0);
            }
        }
    }

    /**
     * Runs initViews, sets the OBD widget state again from storage, toggles the soft keyboard and
     * makes the measure-unit group focusable in touch mode.
     */
    private void initSettingsScreen(){
        initViews();
        if (!prefs.isOdb()){
            StringPairHelper.handleFirst("TaxiMEtter","OBD NOT ENABLED");
            disableObdSettings();
        }else{
            enableObdSettings();
        }

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips keyboard visibility; onActivityCreated separately hides the
        // keyboard for the fragment's window.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

        measureUnitGroup.setFocusableInTouchMode(true);
    }

    /**
     * Night tariff slots 0 to 3 fall back to 1.4, 1.5, 1.6 and 1.8 when their fields are empty or
     * hold only a dot.
     */
    private void saveNightRates() {

        if (!editNight1.getText().toString().equals("") && editNight1.getText().length() > 0
                && !editNight1.getText().toString().equals(".")) {
            prefs.setNightTariff(Float.parseFloat(editNight1.getText().toString()), 0);
        } else {
            prefs.setNightTariff((float) 1.4, 0);
        }

        if (!editNight2.getText().toString().equals("") && editNight2.getText().length() > 0
                && !editNight2.getText().toString().equals(".")) {
            prefs.setNightTariff(Float.parseFloat(editNight2.getText().toString()), 1);
        } else {
            prefs.setNightTariff((float) 1.5, 1);
        }

        if (!editNight3.getText().toString().equals("") && editNight3.getText().length() > 0
                && !editNight3.getText().toString().equals(".")) {
            prefs.setNightTariff(Float.parseFloat(editNight3.getText().toString()), 2);
        } else {
            prefs.setNightTariff((float) 1.6, 2);
        }

        if (!editNight4.getText().toString().equals("") && editNight4.getText().length() > 0
                && !editNight4.getText().toString().equals(".")) {
            prefs.setNightTariff(Float.parseFloat(editNight4.getText().toString()), 3);
        } else {
            prefs.setNightTariff((float) 1.8, 3);
        }
    }

    /**
     * Greys out the OBD widgets without changing their checked state, so enabling OBD again shows
     * the same choices. The auto-connect switch stays enabled in this state.
     */
    private void disableObdSettings() {

        StringPairHelper.handleFirst("TaxiMEtter","disOBDSettings NULL");

        Button selectDevice = (Button) rootView.findViewById(R.id.button_change_bth_device);
        selectDevice.setEnabled(false);

        switchAutoConnect.setEnabled(true);

        StringPairHelper.handleFirst("TaxiMEtter","disOBDSettings 2");

        if (obdSettingsGroup != null) {
            obdSettingsGroup.setEnabled(false);
        }

        StringPairHelper.handleFirst("TaxiMEtter","disOBDSettings 3");

        checkEco.setEnabled(false);
        checkMpg.setEnabled(false);
        checkTemp.setEnabled(false);
        checkIntemp.setEnabled(false);
        checkRpm.setEnabled(false);
        checkResolveOdo.setEnabled(false);

        StringPairHelper.handleFirst("TaxiMEtter","disOBDSettings 4");

        editCalibrateDistanceObd.setEnabled(false);
        editCalibrateDistanceObd.setTextColor(Color.LTGRAY);
        calibrateSpeed.setEnabled(false);
        calibrateSpeed.setTextColor(Color.LTGRAY);

        if (obdSettingsGroup != null) {
            obdSettingsGroup.setEnabled(false);
        }

        StringPairHelper.handleFirst("TaxiMEtter","disOBDSettings end");

    }

    /**
     * Enables the OBD widgets and text colours, and syncs the eco checkbox with storage in both
     * directions. The select-device button is enabled only when the stored Bluetooth name is not
     * null and does not contain the not_set text.
     */
    private void enableObdSettings() {

        String btName;
        StringPairHelper.handleFirst("TaxiMEtter","enOBDSettings");
        Button selectDeviceButton = (Button) rootView.findViewById(R.id.button_change_bth_device);
        btName =prefs.getBtName();

        StringPairHelper.handleFirst("TaxiMEtter","OBD DEVICE: "+btName);
        if( btName != null && btName != "" && !btName.contains(getString(R.string.not_set)) ) {
            selectDeviceButton.setEnabled(true);
        }
        else{
            selectDeviceButton.setEnabled(false);
        }

        checkEco.setEnabled(true);
        checkMpg.setEnabled(true);
        checkTemp.setEnabled(true);
        checkIntemp.setEnabled(true);
        checkRpm.setEnabled(true);
        checkResolveOdo.setEnabled(true);

        editCalibrateDistanceObd.setEnabled(true);
        editCalibrateDistanceObd.setTextColor(Color.BLACK);
        calibrateSpeed.setEnabled(true);
        calibrateSpeed.setTextColor(Color.BLACK);


        if (prefs.getBooleanPref("ECODisp")) {
            checkEco.setChecked(true);
        } else if (!prefs.getBooleanPref("ECODisp")) {
            checkEco.setChecked(false);
        }

    }


    /**
     * Enables or disables a view and, depth first, every descendant, so a whole layout can be
     * locked with one call.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Builds a Base64 text of the SHA1 digest of the app's signing certificate. The package looked
     * up is the running one when it is among three known names, otherwise a fixed package. Base64
     * flag 0 is the default mode, which ends the text with a newline.
     */
    private String getAppSignature() {
        String sig = "";
        try {
            String packag = getContext().getPackageName();
            PackageInfo info;

            if(packag.contentEquals("com.syrazo.trippilite")){
                info = getContext().getPackageManager().getPackageInfo("com.syrazo.trippilite", PackageManager.GET_SIGNATURES);
            }else if(packag.contentEquals("com.syrazo.trippipro")) {
                info = getContext().getPackageManager().getPackageInfo("com.syrazo.trippipro", PackageManager.GET_SIGNATURES);
            }else if(packag.contentEquals("com.ewooks.quanetro")) {
                info = getContext().getPackageManager().getPackageInfo("com.ewooks.quanetro", PackageManager.GET_SIGNATURES);
            }else {
                info = getContext().getPackageManager().getPackageInfo("com.syrazo.trippi.quarotec", PackageManager.GET_SIGNATURES);
            }

            // Every signature is hashed but each one overwrites sig, so with several signatures
            // the last one is returned; on any error the result is the last value computed, or ""
            // when none was.
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), 0));

                sig = something;
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return sig;
    }


    /**
     * An empty tariff password means unlocked: the lock button reads lock and everything under the
     * all layout is white and enabled. Any stored password switches to the unlock label, a grey
     * background and recursively disabled views.
     */
    private void updateLockState() {

        Button lockButton = (Button) rootView.findViewById(R.id.lock);

        String tariffPassword = prefs.getStringOr("tarifpasswd", "");

        LinearLayout allLayout = (LinearLayout) rootView.findViewById(R.id.all);

        if (tariffPassword.length() <= 0) {
            lockButton.setText(getString(R.string.lock));
            allLayout.setBackgroundColor(getColorCompat(R.color.White));
            setEnabledRecursive(allLayout, true);
        } else {
            lockButton.setText(getString(R.string.unlock));
            allLayout.setBackgroundColor(getColorCompat(R.color.light_gray));
            setEnabledRecursive(allLayout, false);
        }

    }

    /**
     * Hides the taxi tariff blocks, the taxi radio button and the transponder and payment widgets.
     * All lookups share one try block, so if one view is missing the views after it stay visible.
     */
    private void hideTaxiViews() {

        try {
            LinearLayout taxiset2 = (LinearLayout) rootView.findViewById(R.id.taxiset2);
            taxiset2.setVisibility(View.GONE);
            LinearLayout taxiset3 = (LinearLayout) rootView.findViewById(R.id.taxiset3);
            taxiset3.setVisibility(View.GONE);

            LinearLayout nighttarifs = (LinearLayout) rootView.findViewById(R.id.nighttarifs);
            nighttarifs.setVisibility(View.GONE);

            RadioButton taxImodeShow = (RadioButton) rootView.findViewById(R.id.radioButtonTaxiDrive);
            taxImodeShow.setVisibility(View.GONE);


            TextView transponderHeader = (TextView) rootView.findViewById(R.id.transponderheader);
            Switch transpondershow = (Switch) rootView.findViewById(R.id.transpondermode);
            transpondershow.setVisibility(View.GONE);
            transponderHeader.setVisibility(View.GONE);

            TextView sumuptxt = (TextView) rootView.findViewById(R.id.sumupshowheader);
            Switch sumup = (Switch) rootView.findViewById(R.id.showsumup);
            sumup.setVisibility(View.GONE);
            sumuptxt.setVisibility(View.GONE);
            TextView sumuptxt2 = (TextView) rootView.findViewById(R.id.textView55);
            sumuptxt2.setVisibility(View.GONE);
            EditText sumid = (EditText) rootView.findViewById(R.id.sumupid);
            sumid.setVisibility(View.GONE);

        }catch (Exception e){

        }
    }

    /**
     * Restores the sensitivity seek bar and the tariff, price and calibration fields from storage.
     * Needs the fields already found by loadEditTexts.
     */
    private void initSettingsView() {
        StringPairHelper.handleFirst("TaxiMEtter","initSettingsView");

        final SeekBar sensSeek = (SeekBar) rootView.findViewById(R.id.sensitive);
        // The listener is attached after setProgress, so restoring does not write; every later
        // move stores the new progress immediately.
        sensSeek.setProgress(prefs.getAcSensitivity());
        int sensValue = prefs.getAcSensitivity();

        final TextView sensValueText = (TextView) rootView.findViewById(R.id.sensitybox);
        sensValueText.setText("" + sensValue);

        sensSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = progress;
                sensValueText.setText(""+val);
                prefs.setAcSensitivity(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rates = prefs.getTariffs();
        nightRates = prefs.getNightTariffs();
        editRate1.setText(String.valueOf(rates[0]));
        editRate2.setText(String.valueOf(rates[1]));
        editRate3.setText(String.valueOf(rates[2]));
        editRate4.setText(String.valueOf(rates[3]));
        editDiscount.setText(String.valueOf(prefs.getDoubleOr("soldidiscount",0.0)));
        editNight1.setText(String.valueOf(nightRates[0]));
        editNight2.setText(String.valueOf(nightRates[1]));
        editNight3.setText(String.valueOf(nightRates[2]));
        editNight4.setText(String.valueOf(nightRates[3]));
        editCalibrateDistance.setText(String.valueOf(prefs.getDistanceCal()));
        editBthUpdateCycle.setText(String.valueOf(prefs.getUpdateCycle()));
        try {
            editObdStopTimer.setText(String.valueOf(prefs.getStopTimer()));
        } catch (Exception e) {
            Log.e("AppSettings",e.toString());
        }
        try {
            // Navigation visibility follows the isMpgLegacy flag; any exception from reading it or
            // calling the host is ignored.
            gpsEnabled = prefs.isMpgLegacy();
            listener.setNavigationVisible(gpsEnabled);
        } catch (Exception e) {

        }

        editCurrency.setText(String.valueOf(prefs.getStringOr("taxicurrency","EUR")));
        editBasePrice.setText(String.valueOf(prefs.getDoublePref("taxibaseprice")));
        editBaseNightPrice.setText(String.valueOf(prefs.getDoublePref("taxibasenightprice")));
        editBasePriceForTime.setText(String.valueOf(prefs.getDoublePref("taxitimeprice")));
        editBasePriceForTimeNight.setText(String.valueOf(prefs.getDoublePref("taxitimepricenight")));
        editWaitingPrice.setText(String.valueOf(prefs.getDoublePref("taxiwaitingprice")));
        editWaitingMaxMinutes.setText(String.valueOf(prefs.getIntOr("maxwaitingminutes", 24 * 60)));
        editAirportPrice.setText(String.valueOf(prefs.getDoublePref("taxiairport")));
        editWaitSpeed.setText(String.valueOf(prefs.getDoublePref("lowspeedlimit")));

        editMinFare.setText(String.valueOf(prefs.getDoublePref("minfare")));
        editAirportMin.setText(String.valueOf(prefs.getDoublePref("airportmin")));

        // A drop of 0 or below is shown as 0.1, and the field is disabled so only the drop spinner
        // changes it.
        double drop2 = prefs.getDoubleOr("dropval", 0.1);
        if (drop2 <= 0) drop2 = 0.1;

        editDrop.setText(String.valueOf(drop2));
        editDrop.setEnabled(false);

        StringPairHelper.handleFirst("TaxiMEtter","initSettingsView exit");


    }

    /**
     * Stores auto-connect as on, then starts the poll service in the foreground when background
     * location is allowed and the service is not yet running. When the permission check returns
     * false, the switch is unchecked, which fires its listener's off branch, and autoconnect is
     * stored as false.
     */
    private void startBluetoothService() {
        prefs.setBooleanAsString("autoconnect", true);

        if ( checkBackgroundPermission() ){
            prefs.setBooleanAsString("autoconnect", true);
            if (!isServiceRunning(rootView.getContext())) {
                Intent i = new Intent(rootView.getContext().getApplicationContext(), BTPollServiceQuarotec.class);
                ContextCompat.startForegroundService(rootView.getContext(), i);
            }
        } else{
            switchAutoConnect.setChecked(false);
            prefs.setBooleanAsString("autoconnect", false);
        }
    }

    /**
     * Creates the Settings2 store, builds the tabs and wires the buttons, switches and dialogs of
     * every tab, then fills the fields through initSettingsScreen. It must run before anything
     * that uses prefs; onCreateView calls it once the host state is read.
     */
    private void setupTabs() {

        prefs = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");

        prefs.getStringValue("taxidriver",false);

        TabHost host = (TabHost)rootView.findViewById(R.id.tabs);
        host.setup();

        TabHost.TabSpec spec = host.newTabSpec(getString(R.string.genereal_settings));
        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.genereal_settings));
        host.addTab(spec);

        spec = host.newTabSpec(getString(R.string.taxisetting));
        spec.setContent(R.id.tab2);
        spec.setIndicator(getString(R.string.taxisetting));
        host.addTab(spec);


        spec = host.newTabSpec(getString(R.string.obd_settings));
        spec.setContent(R.id.tab3);
        spec.setIndicator(getString(R.string.obd_settings));
        host.addTab(spec);

        spec = host.newTabSpec(getString(R.string.measure_settings));
        spec.setContent(R.id.tab4);
        spec.setIndicator(getString(R.string.measure_settings));
        host.addTab(spec);

        spec = host.newTabSpec(getString(R.string.message_center));
        spec.setContent(R.id.tab5);
        spec.setIndicator(getString(R.string.message_center));
        host.addTab(spec);

        spec = host.newTabSpec(getString(R.string.usermanage));
        spec.setContent(R.id.tab6);
        spec.setIndicator(getString(R.string.usermanage));
        host.addTab(spec);

        spec = host.newTabSpec(getString(R.string.itegration));
        spec.setContent(R.id.tab7);
        spec.setIndicator(getString(R.string.itegration));
        host.addTab(spec);

        // The eighth tab is added only when the taxi view is not hidden, so the host then has
        // seven tabs.
        spec = host.newTabSpec(getString(R.string.taxiview));
        spec.setContent(R.id.tab8);
        spec.setIndicator(getString(R.string.taxiview));
        if( !AppUtils2.isTaxiViewHidden(prefs,getContext())){
            host.addTab(spec);
        }

        ImageButton right = (ImageButton)rootView.findViewById(R.id.imageButton5);

        right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTab(true);
            }
        });


        ImageButton left = (ImageButton)rootView.findViewById(R.id.imageButton4);
        left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               switchTab(false);
            }
        });

        syncHelper = new DialogHelper(rootView.getContext(), null);

        // Can only turn unlocked on, adding to the host's unlimited value read earlier.
        if (prefs.getBooleanFromStore("unlimit")) {
            unlocked = true ;
        }

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Back is handled only while rootView holds focus, which is requested above. On key down
        // it saves, saves the calibration again and closes the fragment; it returns true for both
        // down and up so the host does not also handle back.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        saveAllSettings();
                        saveCalibration();

                        onUserDeleted();
                    }

                    return true;
                }
                return false;
            }
        });

        // Both add buttons open the same dialog and allow it only when the current driver is an
        // admin in UserDatabase.
        Button button3 = (Button) rootView.findViewById(R.id.addnewdriver);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDatabase userDatabase = new UserDatabase(getContext());
                String currentdriver = prefs.getStringValue("taxidriver", false);
                if (userDatabase.isAdmin(currentdriver)) {
                    showAddUserDialog(false);
                } else {
                    showToast(getString(R.string.onlyadmin));
                }
            }
        });

        Button button7 = (Button) rootView.findViewById(R.id.addnewuser);
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UserDatabase userDatabase = new UserDatabase(getContext());
                String currentdriver = prefs.getStringValue("taxidriver", false);
                if (userDatabase.isAdmin(currentdriver)) {
                    showAddUserDialog(false);
                } else {
                    showToast(getString(R.string.onlyadmin));
                }

            }
        });

        // Scanning a fleet code needs the integrate flag; the scanner result comes back to
        // onActivityResult with code 23984.
        Button button8 = (Button) rootView.findViewById(R.id.readfleet_id);
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Settings2 pr = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");

                boolean integrate = false;
                try{
                    integrate = pr.hasTrueValue("integrate");
                }catch (Exception e){

                }


                if( integrate ) {

                    Intent i = new Intent(getContext(), SimpleScannerActivity.class);
                    startActivityForResult(i, 23984);

                }else{
                    showToast(getString(R.string.integrate_not_allowed));
                }

            }
        });

        // Clears the shown and stored fleet id, url and key, posts a LOGOUT to the fleet server
        // and removes all users from UserDatabase.
        Button buttonRemoveFleetId = (Button) rootView.findViewById(R.id.removefleetid);
        buttonRemoveFleetId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView fleetTxt = (TextView) rootView.findViewById(R.id.fleet_id);
                fleetTxt.setText("No Id");
                prefs.saveString("fleetid", "");
                prefs.saveString("fleeturl", "");
                prefs.saveString("fleetkey", "");
                postFleetUpdate("","LOGOUT");
                UserDatabase db = new UserDatabase(getContext());
                db.clearAll();

            }
        });

        Button buttonReg = (Button) rootView.findViewById(R.id.testreg);

        // The message-center button shows the deactivate text when a key longer than two
        // characters and a uid longer than one are stored.
        String key =   prefs.getStringValue("taxikey",false);
        String uid = prefs.getStringValue("taxiuid",false);

        if (key.length() >  2 && uid.length() > 1) {
            buttonReg.setText(getString(R.string.deactivemsgcenter));
        }

        buttonReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateMessageCenter();
            }
        });


        // Each change flips the stored flag instead of reading isChecked; the switch was set from
        // the same flag just above, so both move together.
        switchFollowMe = (Switch) rootView.findViewById(R.id.online2);
        switchFollowMe.setChecked(prefs.hasTrueValue("justfollowme"));
        switchFollowMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("justfollowme", !prefs.hasTrueValue("justfollowme"));
            }
        });

        // Stores the negation of the current cloudlocation value on each change, in step with the
        // switch that was set from it.
        switchSendLocation = (Switch) rootView.findViewById(R.id.sendlocation);
        switchSendLocation.setChecked(prefs.isTrueDefault("cloudlocation"));
        switchSendLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("cloudlocation", !prefs.isTrueDefault("cloudlocation"));
            }
        });


        // The transponder switch and its header are visible only when transpondershow is set; the
        // mode itself flips on each change.
        TextView transponderHeader = (TextView) rootView.findViewById(R.id.transponderheader);
        switchTransponder = (Switch) rootView.findViewById(R.id.transpondermode);
        Log.e("HIDE","TRANSPODEN MODE CHECK:"+prefs.hasTrueValue("transpondermode"));
        switchTransponder.setChecked(prefs.hasTrueValue("transpondermode"));

        try {
            boolean status = prefs.hasTrueValue("transpondershow");
            if (status) {
                switchTransponder.setVisibility(View.VISIBLE);
                transponderHeader.setVisibility(View.VISIBLE);
            } else {
                switchTransponder.setVisibility(View.GONE);
                transponderHeader.setVisibility(View.GONE);
            }
        }catch (Exception e){

        }

        switchTransponder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("transpondermode", !prefs.hasTrueValue("transpondermode"));
            }
        });

        // Like the switches above, each change flips the stored flag that the switch was set from.
        switchSumUp = (Switch) rootView.findViewById(R.id.showsumup);
        switchSumUp.setChecked(prefs.isTrueDefault("showsumup")) ;
        switchSumUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("showsumup", !prefs.isTrueDefault("showsumup"));
            }
        });




        switchPayment = (Switch) rootView.findViewById(R.id.showpaymentSW);
        switchPayment.setChecked(prefs.isTrueDefault("showpaymenu")) ;
        switchPayment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("showpaymenu", !prefs.isTrueDefault("showpaymenu"));
            }
        });




        switchContract= (Switch) rootView.findViewById(R.id.contractstart);
        switchContract.setChecked(prefs.hasTrueValue("start_with_contract"));
        switchContract.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBooleanAsString("start_with_contract", !prefs.hasTrueValue("start_with_contract"));
            }
        });


        // Shows the stored device ids and fleet url, and sets the online switch from onlinestate,
        // where "1" means online.
        isOnlineText = (TextView) rootView.findViewById(R.id.is_online);
        switchOnline = (Switch) rootView.findViewById(R.id.online);
        TextView smsHeader = (TextView) rootView.findViewById(R.id.textView36);

        TextView code = (TextView) rootView.findViewById(R.id.device_no);
        code.setText("PIN1: " + prefs.getStringOr("deviceuid", ""));

        TextView code2 = (TextView) rootView.findViewById(R.id.pairing_code);
        code2.setText("PIN2: " + prefs.getStringOr("pairing", ""));

        TextView fleetid = (TextView) rootView.findViewById(R.id.fleet_id);
        fleetid.setText(prefs.getStringOr("fleeturl", "No Id"));


        if( prefs.getStringOr("onlinestate","0").equals("1") ){
            isOnlineText.setText(this.getString(R.string.online));
            switchOnline.setChecked(true);
        } else {
            isOnlineText.setText(this.getString(org.osmdroid.library.R.string.offline));
            switchOnline.setChecked(false);
        }

        // Without a subscription the display is forced offline, while the stored onlinestate is
        // left unchanged.
        if( !subscribed ){
            isOnlineText.setText(this.getString(org.osmdroid.library.R.string.offline));
            switchOnline.setChecked(false);
        }

        // Each change needs background location; when allowed it flips onlinestate between "0" and
        // "1" and updates the label. Without a subscription onlinestate is set back to "0" and the
        // switch turned off; without the permission only the switch is turned off.
        switchOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if ( checkBackgroundPermission() ) {

                    if (prefs.getStringOr("onlinestate", "0").equals("1")) {
                        prefs.saveString("onlinestate", "0");

                    } else {
                        prefs.saveString("onlinestate", "1");
                    }

                    if (prefs.getStringOr("onlinestate", "0").equals("1")) {
                        isOnlineText.setText(getString(R.string.online));
                        switchOnline.setChecked(true);
                    } else {
                        isOnlineText.setText(getString(org.osmdroid.library.R.string.offline));
                        switchOnline.setChecked(false);
                    }

                    if( !subscribed ){
                        showToast("Sorry! you need have active subsribe for this feature");
                        isOnlineText.setText(getString(org.osmdroid.library.R.string.offline));
                        prefs.saveString("onlinestate", "0");
                        switchOnline.setChecked(false);
                    }

                }else{
                    switchOnline.setChecked(false);
                }

            }
        });

        prefs.hasTrueValue("taximsgcenter");


        // Shares a tracking link through the system chooser as plain text.
        Button button9 = (Button) rootView.findViewById(R.id.send_track);
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Needs the host to be QuarotecMainActivity, because the shared text uses its
                // driverName.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Follow me on map: https://map.example/track.php?id="+((QuarotecMainActivity)getActivity()).driverName);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.send_to)));

            }
        });

        // The lock button sets or clears the tariff password; updateLockState sets its label and
        // whether the all layout is enabled.
        final Button lockButton = (Button) rootView.findViewById(R.id.lock);

        updateLockState();

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves first so values typed before locking are kept even though the locked
                // layout is then disabled.
                saveAllSettings();
                saveCalibration();

                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.password_query);
                dialog.setTitle("Lock/Unlock Tarif settings");
                String tarfP = prefs.getStringOr("tarifpasswd", "");
                String banicpass = prefs.getStringOr("banicpasswd", "");
                int status = 1;

                TextView errorText = (TextView) dialog.findViewById(R.id.txterror);
                errorText.setVisibility(View.GONE);

                // With no password stored the dialog sets one (status 0) and the host signs out;
                // otherwise it unlocks and the host signs in anonymously.
                if (tarfP.length() <= 0) {
                    ((QuarotecMainActivity)getActivity()).signOutAll();
                    status = 0;
                }else{
                    ((QuarotecMainActivity)getActivity()).signInAnonymously();
                }

                final EditText pwd1 = (EditText) dialog.findViewById(R.id.EditText_Pwd1);
                final EditText pwd2 = (EditText) dialog.findViewById(R.id.EditText_Pwd2);

                TextView textView2 = (TextView) dialog.findViewById(R.id.TextView_Pwd2);
                if( status != 0 ){
                    pwd2.setVisibility(View.GONE);
                    textView2.setVisibility(View.GONE);
                }else{
                    pwd2.setVisibility(View.VISIBLE);
                    textView2.setVisibility(View.VISIBLE);
                }

                final TextView problemText = (TextView) dialog.findViewById(R.id.TextView_PwdProblem);
                final Button okView = (Button) dialog.findViewById(R.id.okbutton);

                // When setting a password, OK is enabled only while both fields match. When
                // unlocking, the first field's hash must equal the stored hash or the hash of the
                // stored banicpasswd value.
                if (status == 0) {
                    pwd2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable arg0) {
                            if (pwd1.getText().toString()
                                    .equals(pwd2.getText().toString())) {
                                problemText.setText(R.string.settings_pwd_equal);
                                okView.setEnabled(true);

                            } else {
                                problemText
                                        .setText(R.string.settings_pwd_not_equal);
                                okView.setEnabled(false);
                            }
                            updateLockState();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
                        }
                    });
                } else {

                    pwd1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable arg0) {
                            String pwdEntered = AppUtils2.hashPassword(pwd1.getText().toString());
                            String tarfP = prefs.getStringOr("tarifpasswd", "");
                            String banicpass2 = AppUtils2.hashPassword(banicpass);
                            if (pwdEntered.equals(tarfP)) {
                                problemText.setText(R.string.settings_pwd_equal);
                                okView.setEnabled(true);
                            } else if (pwdEntered.equals(banicpass2)){
                                problemText.setText(R.string.settings_pwd_equal);
                                okView.setEnabled(true);
                            } else {
                                problemText.setText(R.string.settings_pwd_not_equal);
                                okView.setEnabled(false);
                            }
                            updateLockState();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
                        }
                    });
                }

                // OK acts on the stored state at the time of the click: unlocked stores the hash
                // of the first field and a generated banicpasswd; locked clears both, and the lock
                // state is redrawn either way.
                okView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        boolean alreadyLocked = prefs.getStringOr("tarifpasswd", "").length() > 0;
                        if (!alreadyLocked) {
                            String pwd = pwd1.getText().toString() ;
                            prefs.saveString("tarifpasswd", AppUtils2.hashPassword(pwd));
                            prefs.saveString("banicpasswd",AppUtils2.generatePassword());
                            updateLockState();
                            dialog.cancel();
                        } else {
                            prefs.saveString("tarifpasswd", "");
                            prefs.saveString("banicpasswd", "");
                            updateLockState();
                            dialog.cancel();
                        }
                    }
                });

                dialog.show();
            }
        });


        // Starts disabled while the poll service is running. A click sets the host's address label
        // and this label to not_set and closes the screen, which does not save; the label text is
        // stored the next time the settings are saved.
        Button selectDeviceButton = (Button) rootView.findViewById(R.id.button_change_bth_device);

        if (serviceRunning) {
            selectDeviceButton.setEnabled(false);
        } else {
            selectDeviceButton.setEnabled(true);
        }

        selectDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setAddressLabel(getString(R.string.not_set), false);
                bthDevText.setText(getString(R.string.not_set));
                onUserDeleted();
            }
        });


        // Fills the fields and attaches the listeners; it needs prefs and the views above to be
        // ready.
        initSettingsScreen();
        switchObdMode.setEnabled(true);

        LinearLayout obdFuelSettingsButton = (LinearLayout) rootView.findViewById(R.id.obd_fuel_settings);
        obdFuelSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openFuelSettings();
                extrasOpened = true;
            }
        });

        Button extrasButton = (Button) rootView.findViewById(R.id.extras);
        extrasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openExtras();
                extrasOpened = true;
            }
        });

        // onUserUpdated builds the user list and replaces the driver spinner's listener.
        // applyLiteLock runs last because it may hide views that the earlier steps set up.
        onUserUpdated(false);
        bindCheckBoxes();

        applyLiteLock();

    }

    /**
     * Starts a StatusTask with the given values and this fragment as its listener.
     */
    public void registerDevice(String key, String state,Boolean reg) {
        new StatusTask(getContext(), key, state,reg, this).execute();
    }

    /**
     * "success" shows online; any other result shows offline.
     */
    @Override
    public void onStatusChanged(String result) {
        if (result.equals("success")) {
            isOnlineText.setText(this.getString(R.string.online));
        } else {
            isOnlineText.setText(this.getString(org.osmdroid.library.R.string.offline));
        }
    }

    /**
     * Opens the add-user dialog unless the number of stored users has reached the stored
     * sersubsuser limit, for example three users with a limit of three only shows the licence
     * toast. Saving lowercases the username, uses it as display name when the full name is empty,
     * and sets the admin role when the checkbox is ticked.
     */
    public void showAddUserDialog(boolean passwordChange) {

        int maxCount = 0;

        int currentUserCount = new UserDatabase(getContext()).getUserCount();

        maxCount = prefs.getIntPref("sersubsuser");

        if( currentUserCount >= maxCount ){
            showToast(getString(R.string.morelicenses));
        }else {

            Dialog dialog = new Dialog(getContext(), R.style.TaxiDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.queryadduser);
            dialog.setCancelable(true);

            final EditText usrEditText = (EditText) dialog.findViewById(R.id.username);
            final EditText fullnameText = (EditText) dialog.findViewById(R.id.fullname);
            final EditText userpasswordText = (EditText) dialog.findViewById(R.id.userpassword);
            final EditText userindetnidText = (EditText) dialog.findViewById(R.id.userindetnid);
            final CheckBox adminCheckBox = (CheckBox) dialog.findViewById(R.id.adminCheckbox);

            ((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            usrEditText.setFilters(new InputFilter[]{new LowercaseInputFilter()});

            ((Button) dialog.findViewById(R.id.saveuser)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (usrEditText.length() <= 0) {
                        showToast(getString(R.string.catbeempty));
                    } else {

                        UserDatabase udb = new UserDatabase(getContext());
                        String userType = UserDatabase.ROLE_USER;
                        String fullname = fullnameText.getText().toString();
                        String username = usrEditText.getText().toString().toLowerCase();

                        String dispalyname = fullname;

                        if( fullname.length() <= 0 ){
                            dispalyname = username;
                        }

                        if (adminCheckBox.isChecked()) {
                            userType = UserDatabase.ROLE_ADMIN;
                        }
                        UserRecord tmpUser = new UserRecord(0, username, "", userpasswordText.getText().toString(), "", userType, dispalyname, false, userindetnidText.getText().toString());

                        if (udb.addUser(tmpUser)) {
                            showToast(getString(R.string.usercreated));
                        } else {
                            showToast(getString(R.string.exist));
                        }
                        // The settings screen is closed after every save attempt, whether the user
                        // was added or already existed.
                        onUserDeleted();
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }


    }

    /**
     * Shows a single-field PIN dialog for the chosen user. A matching PIN, or for the admin user
     * the stored panic value, makes that user the driver, and when retu is true also closes the
     * settings. A wrong PIN shows an error and moves the spinner back to the stored driver.
     */
    public void showPinDialog(String password, Context cx, Settings2 pr, EditText uid, String passuser, Spinner spinner, List<String> driverKeys, boolean retu){
        Log.e("USER","QUERYPW:"+passuser);
        final Dialog dialog = new Dialog(cx);
        dialog.setContentView(R.layout.password_query);
        dialog.setTitle("PIN");
        final EditText firstPwd = (EditText) dialog.findViewById(R.id.EditText_Pwd1);
        final EditText secondPwd = (EditText) dialog.findViewById(R.id.EditText_Pwd2);
        TextView textView2 = (TextView) dialog.findViewById(R.id.TextView_Pwd2);
        textView2.setVisibility(View.GONE);
        secondPwd.setVisibility(View.GONE);
        final Button okView = (Button) dialog.findViewById(R.id.okbutton);
        okView.setEnabled(true);
        TextView errorText = (TextView) dialog.findViewById(R.id.txterror);
        errorText.setVisibility(View.GONE);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pwdEntered = firstPwd.getText().toString();

                String panicPass = pr.getStringOr("banicpasswd", "");

                if (pwdEntered.equals(password)) {
                    uid.setText(passuser);
                    pr.saveString("taxidriver", passuser);
                    dialog.dismiss();
                    if( retu ) {
                        onUserDeleted();
                    }
                }
                // the admin user may also log in with the panic password
                else if ( passuser.equals("admin") && panicPass.length() > 0 && pwdEntered.equals(panicPass)){
                    uid.setText(passuser);
                    pr.saveString("taxidriver", passuser);
                    dialog.dismiss();
                    if( retu ) {
                        onUserDeleted();
                    }
                }
                else {
                    showToast(getString(R.string.password_error));
                    spinner.setSelection(driverKeys.indexOf(pr.getStringOr("taxidriver", "admin")));
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * AppUtils2 is initialised again after every post. The host view is reset only for a LOGOUT
     * when account_requred is set and the package is one of the three listed.
     */
    @Override
    public void onDone(String result, String action) {
        AppUtils2.initialize(getContext());
        if (Boolean.valueOf(prefs.getBooleanFromStore("account_requred")) && action.contains("LOGOUT")) {
            String packa = getContext().getPackageName();
            if (packa.contentEquals("com.syrazo.trippilite") || packa.contentEquals("com.syrazo.trippipro")
                    || packa.contentEquals("com.ewooks.quanetro")) {
                if (listener != null) {
                    listener.restartApp();
                }
            }
        }
    }

    /**
     * On success, the deactivate label is shown only when both token and status are at least two
     * characters long.
     */
    @Override
    public void onLoginResult(String result, String status, String token) {

        if( result.equals("success") ) {

            Button buttonReg = (Button) rootView.findViewById(R.id.testreg);

            if ((token.length() >= 2) && (status.length() >= 2)) {
                buttonReg.setText(getString(R.string.deactivemsgcenter));
            }

        }

    }

    /**
     * Shows an information dialog. OK only closes it; the store button opens the store app's
     * listing and falls back to a browser page when no activity handles the market link.
     */
    public void showStoreDialog(String title, String message, boolean open){

        new AlertDialog.Builder(rootView.getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(R.string.open_store, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syrazo.trippilite")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.syrazo.trippilite")));
                        }

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

    }

    /**
     * DONE shows the deactivate label when the stored key and uid are at least two characters.
     * EXIST fetches the push token from Firebase Messaging and logs in with it; a failed fetch
     * does nothing.
     */
    @Override
    public void onResult(String result) {

        if( result.equals("DONE")){
            Button buttonReg = (Button) rootView.findViewById(R.id.testreg);

            String key =   prefs.getStringOr("taxikey","");
            String uid = prefs.getStringOr("taxiuid","");

            if ((key.length() >= 2) && (uid.length() >= 2)) {
                buttonReg.setText(getString(R.string.deactivemsgcenter));
            }
        }else if(result.equals("EXIST")){
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();

                    Log.e("Token", "registration token received");
                    loginWithToken(token);
                }
            });
        }

    }

    /**
     * Clears the stored key and uid, resets the message-center label to activate and shows offline
     * with the online switch off.
     */
    @Override
    public void onStatusReported(String state) {

        Button buttonReg = (Button) rootView.findViewById(R.id.testreg);

        prefs.saveString("taxikey", "");
        prefs.saveString("taxiuid", "");
        buttonReg.setText(getString(R.string.activemsgcenter));
        isOnlineText.setText(this.getString(org.osmdroid.library.R.string.offline));
        switchOnline.setChecked(false);


    }

    /**
     * Rebuilds the user list and the driver spinner. Spinner keys here are raw usernames, unlike
     * the lowercased keys in loadEditTexts. With savingView true a user who has a PIN is not
     * switched to and no dialog opens.
     */
    @Override
    public void onUserUpdated(boolean savingView) {
        try {
            UserDatabase udb = new UserDatabase(getContext());
            ArrayList<UserRecord> users = udb.getUsers();
            ListView userTable = (ListView) rootView.findViewById(R.id.userlist);
            String currentUser = prefs.getStringValue("taxidriver", false);
            UserListAdapter listAdap = new UserListAdapter(getContext(), users, this, currentUser, prefs);
            userTable.setAdapter(listAdap);
            // The divider is a one-pixel gradient, transparent at both ends with red in the
            // middle.
            int[] colors = {0, 0xFFFF0000, 0};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            userTable.setDivider(gradientDrawable);
            userTable.setDividerHeight(1);

            userTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {


                }
            });

            Spinner spinneru = (Spinner) rootView.findViewById(R.id.userspinner);

            List<String> driverKeys =    new ArrayList<>();
            LinkedHashMap<String, String> driverMap = new LinkedHashMap<>();

            // The label is the full name when longer than one character, otherwise the lowercased
            // username; for example "Driver1" with no full name shows "driver1".
            for (UserRecord u : users){
                driverKeys.add(u.getUsername());
                String dname = u.getUsername().toLowerCase();
                try {
                    if(u.getFullName().length() > 1  ){
                        dname = u.getFullName();
                    }
                } catch (Exception e){

                }
                driverMap.put(u.getUsername(),dname);
            }

            final FilterableMapAdapter spinnerArrayAdapter2 = new FilterableMapAdapter(getContext(), android.R.layout.simple_spinner_item, driverMap);
            spinnerArrayAdapter2.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
            spinneru.setAdapter(spinnerArrayAdapter2);

            String currentUser2 = prefs.getStringOr("taxidriver", "admin");
            int rightSelectedno = driverKeys.indexOf(currentUser2);
            spinneru.setSelection(rightSelectedno);

            spinneru.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (skipSpinnerEvent){
                        skipSpinnerEvent = false;
                        return;
                    }

                    if (prefs.hasTrueValue("shiftrun")){
                        showToast(getString(R.string.shiftrunning));
                        spinneru.setSelection(driverKeys.indexOf(prefs.getStringOr("taxidriver", "admin")));
                    }else{

                        int i = 0 ;
                        UserDatabase udb = new UserDatabase(getActivity());
                        for( Object k : driverMap.keySet() ){
                            if( position == i ){
                                Log.e("USER", "FOUND " + k.toString() + " POS:" + i);
                                selectedUser = k.toString();
                            }
                            i++;
                        }
                        Log.e("USER", "SELECTED USER:" + selectedUser +" "+ position);
                        String pwdFromDB = udb.getPin(selectedUser);

                        // A user without a PIN becomes the driver immediately and the screen
                        // closes; one with a PIN goes through showPinDialog.
                        if (pwdFromDB.length() >= 1) {
                            if (!savingView) {
                                showPinDialog(pwdFromDB, getContext(), prefs, editDriverId, selectedUser, spinneru, driverKeys, true);
                            }
                        } else {
                            showToast(getString(R.string.welcome)+" " + selectedUser);
                            editDriverId.setText(selectedUser);
                            prefs.saveString("taxidriver", editDriverId.getText().toString());
                            onUserDeleted();
                        }

                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

        } catch (Exception e) {
            // Any exception while building the list or spinner shows a saved toast and closes the
            // screen.
            showToast("User saved!");
            onUserDeleted();
        }

    }



    /**
     * Posts a fleet update with the app signature and subscription state; the result returns
     * through onDone. Errors creating the task are only logged.
     */
    public void postFleetUpdate(String obj, String action) {
        Log.e("POST","UPDATE TO SERVER! " + obj );
        try {
            RestPostTask task = new RestPostTask(getContext(), subscribed, getAppSignature(), this, true, obj, action);
            task.execute("");
        }catch (Exception e){
            Log.e("POST",e.toString());
        }
    }


    /**
     * Closes the settings: the host refreshes its display, then this fragment is removed with
     * slide animations. Most exit paths call it after saving.
     */
    @Override
    public void onUserDeleted() {

        listener.refreshDisplay();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left);
        ft.remove(this).commit();
    }

    /**
     * Hides the soft keyboard for the fragment's window once the view exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * 23984 is the QR scanner: an OK result with text is parsed as JSON and checked by
     * loadFleetLicense, a missing text or a cancel shows a toast. 8000 is the overlay permission
     * page: googlenav and its switch follow whether overlays are now allowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 23984) {
            if (resultCode == Activity.RESULT_OK) {
                String resultContent = data.getStringExtra("SCAN_RESULT");
                if (resultContent == null) {
                    showToast("QR result chanceled");
                } else {
                    try {
                        JSONObject tmpObject = new JSONObject(resultContent);
                        loadFleetLicense(tmpObject);
                    } catch (JSONException e) {
                        Log.e("QRCODE", e.toString());
                        e.printStackTrace();
                    }
                }

            }
            if (resultCode == Activity.RESULT_CANCELED) {
                showToast("QR result chanceled");
            }


        }

        if (requestCode == 8000) {

            if (Settings.canDrawOverlays(getContext())) {

                prefs.setBooleanAsString("googlenav",true);
                switchGoogleNav.setChecked(true);

            }else{

                showToast("Screen over draw not ALLOWED!");
                prefs.setBooleanAsString("googlenav",false);
                switchGoogleNav.setChecked(false);
            }

        }

    }

    /**
     * Checks a scanned fleet code against the licence server. The code must hold fleet, api and
     * url values; the response must hold count and used.
     */
    private void loadFleetLicense(final JSONObject store){

        final TextView currentView = (TextView) rootView.findViewById(R.id.fleet_id);

        try {
            String url = "https://fleet.example/api/v3.1/drivers/lischeck.php?id=" + store.get("fleet").toString();
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                int lisceses = response.getInt("count");
                                int used = response.getInt("used");

                                String fleetid = store.get("fleet").toString();
                                String api_key = store.get("api").toString();
                                String url = store.get("url").toString();

                                // A licence is taken only when used is below count and count is
                                // above 0, for example count 5 and used 4 is accepted while 5 and
                                // 5 is refused. Every refusal, parse error or network error clears
                                // the stored fleet id, url and key and posts a LOGOUT.
                                if( used < lisceses && lisceses > 0 ) {
                                    if (fleetid.length() > 0 && api_key.length() > 0 && url.length() > 0) {
                                        currentView.setText(store.get("url").toString());
                                        prefs.saveString("fleetid", fleetid);
                                        prefs.saveString("fleeturl", url);
                                        prefs.saveString("fleetkey", api_key);
                                        showToast(getString(R.string.connection_done));
                                        Log.e("LISENCE", "SET FLEET 2");

                                        String code = store.get("fleet").toString();
                                        postFleetUpdate(code,"LOGIN");

                                        showToast(getString(R.string.welcome));

                                    } else {
                                        currentView.setText("No Id");
                                        prefs.saveString("fleetid", "");
                                        prefs.saveString("fleeturl", "");
                                        prefs.saveString("fleetkey", "");
                                        showToast(getString(R.string.lisensesetfails));
                                        Log.e("LISENCE", "SET FLEET 1");
                                        postFleetUpdate("","LOGOUT");
                                    }
                                }else{

                                    currentView.setText("No Id");
                                    prefs.saveString("fleetid", "");
                                    prefs.saveString("fleeturl", "");
                                    prefs.saveString("fleetkey", "");
                                    showToast(getString(R.string.nolis));
                                    Log.e("LISENCE", "SET FLEET 1");
                                    postFleetUpdate("","LOGOUT");

                                }

                            } catch (Exception e){

                                currentView.setText("No Id");
                                prefs.saveString("fleetid", "");
                                prefs.saveString("fleeturl", "");
                                prefs.saveString("fleetkey", "");
                                showToast(getString(R.string.nolisences));
                                Log.e("LISENCE", "SET FLEET 3");
                                postFleetUpdate("","LOGOUT");
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("LISENCE","VOLLEY ERROR!");
                            currentView.setText("No Id");
                            prefs.saveString("fleetid", "");
                            prefs.saveString("fleeturl", "");
                            prefs.saveString("fleetkey", "");
                            showToast("Internet connection error (v.err)");
                            Log.e("POST","SET FLEET 4");
                            postFleetUpdate("","LOGOUT");
                        }
                    }
            );

            // The request runs on the shared Volley queue held by RequestQueueHolder, and its
            // callbacks run later.
            RequestQueueHolder.getInstance(getContext()).addToRequestQueue(postRequest);
            RequestQueueHolder.getInstance(getContext()).getRequestQueue();
        }catch (Exception e){
            Log.e("LISENCE",e.toString());
            currentView.setText("No Id");
            prefs.saveString("fleetid", "");
            prefs.saveString("fleeturl", "");
            prefs.saveString("fleetkey", "");
            showToast("You dont have any available cloud lisences, please contact to support");
        }

    }


    /**
     * Fails with ClassCastException when the host does not implement SettingsListener; the message
     * names the wrong interface name but the cast checked is SettingsListener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (SettingsListener) ((Activity) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement SellFragmentListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the host's menu items so only the home arrow acts while settings are shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Needs the arguments ctheme, running, litemode and subs, and a host that is
     * QuarotecMainActivity. restoreCheckBoxes replaces the mapTheme taken from the arguments during
     * setupTabs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_with_tabs, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        viewReady = true;

        mapTheme = getArguments().getString("ctheme");
        serviceRunning = getArguments().getBoolean("running", false);
        liteMode = getArguments().getBoolean("litemode", false);

        mapView = ((QuarotecMainActivity)getActivity()).mapView;
        lastLocation = ((QuarotecMainActivity)getActivity()).lastLocation;
        unlocked = ((QuarotecMainActivity)getActivity()).unlimited;
        subscribed= getArguments().getBoolean("subs", false);

        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        setupTabs();

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * After this rootView is null, so showToast and any callback that reads rootView must not run
     * after the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;

    }

    /**
     * When shown again, the host's own toolbar is set back as the action bar.
     */
    @Override
    public void onHiddenChanged(boolean hidden){

        super.onHiddenChanged(hidden);

        if(!hidden){

            AppCompatActivity activity = (AppCompatActivity) getActivity();

            activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));

        }

    }

    /**
     * The home arrow saves, saves the calibration again, clears extrasOpened and closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        StringPairHelper.handleFirst("SetFragment","OptionItem click" + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                saveAllSettings();
                saveCalibration();
                extrasOpened = false;
                onUserDeleted();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides five host menu actions; a missing item makes findItem return null and the exception is
     * ignored.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem item_locateme = menu.findItem(R.id.action_locateme);
            item_locateme.setVisible(false);

            MenuItem item_gpsobd = menu.findItem(R.id.action_gpsobd);
            item_gpsobd.setVisible(false);

            MenuItem item_dashboard = menu.findItem(R.id.action_dasboard);
            item_dashboard.setVisible(false);

            MenuItem item_2dmap = menu.findItem(R.id.action_2d_map);
            item_2dmap.setVisible(false);

            MenuItem item_mapoffon = menu.findItem(R.id.action_mapoffon);
            item_mapoffon.setVisible(false);
        }catch (Exception e){

        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the activity-recognition request (49929) is handled, and startBluetoothService runs
     * whether or not it was granted; its own background-location check decides the rest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

        if (requestCode == 49929) {
            startBluetoothService();
        }

    }

    /**
     * Sets the action bar title and the home arrow with a done icon, and logs the screen to
     * analytics.
     */
    @Override
    public void onResume(){
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        try {
            actionBar.setHomeAsUpIndicator((R.drawable.ic_done_white_24dp));
        } catch (Exception e){
        }

        Analytics.getInstance().logCurrentScreen("settings_view");
        setHasOptionsMenu(true);
    }

    /**
     * Runs only when taximeterlock is set. It stores taximeterdisabled as true only when the
     * running package is the fixed full package, and then hides the taxi views; the other three
     * known packages store false.
     */
    public void applyLiteLock() {

        boolean mode = prefs.hasTrueValue("taximeterlock");
        if( mode ) {

            String packa = getContext().getPackageName();
            boolean isFullPackage = packa.contentEquals("com.syrazo.trippi.quarotec");
            boolean isLitePack = packa.contentEquals("com.syrazo.trippilite");

            if( isLitePack ){
                isFullPackage = false;
            }

            boolean isEwoksPack = packa.contentEquals("com.ewooks.quanetro");
            if( isEwoksPack ){
                isFullPackage = false;
            }

            boolean isPROPack = packa.contentEquals("com.syrazo.trippipro");
            if( isPROPack ){
                isFullPackage = false;
            }


            prefs.setBooleanAsString("taximeterdisabled", isFullPackage);
            if( isFullPackage )hideTaxiViews();

        }

    }


    /**
     * With a stored key of at least two characters and a uid of at least one, the device is
     * registered again through registerDevice with state "0"; otherwise a RegisterTask is sent
     * with the last position and the stored message token.
     */
    public void activateMessageCenter(){

        String key =   prefs.getStringOr("taxikey","");
        String uid = prefs.getStringOr("taxiuid","");
        String token = prefs.getStringOr("msgtoken","");

        if (key.length() >=  2 && uid.length() >= 1 ) {
            registerDevice(uid, "0",true);
        } else {
            new RegisterTask(getContext(), latitude, longitude, this,token).execute();
        }

    }


    /**
     * Resolves a colour resource through ContextCompat so it works on all API levels.
     */
    public int getColorCompat(@ColorRes int id) {
        int color;
        color = ContextCompat.getColor(getContext(), id);
        return color;
    }

    /**
     * Parses with the default-locale NumberFormat, so the decimal separator follows the device
     * locale; text that fails to parse, such as "abc", gives 0.
     */
    float parseFloatText(EditText editText) {
        float editTextAsFloat = 0;
        try {
            String editTextAsString = editText.getText().toString();
            NumberFormat format = NumberFormat.getInstance();
            Number number = format.parse(editTextAsString);
            editTextAsFloat = number.floatValue();
        } catch (Exception e) {
            editTextAsFloat = 0;
        }
        return editTextAsFloat;
    }

    /**
     * Starts a LoginTask with the token; the answer arrives in onLoginResult.
     */
    public void loginWithToken(String token){
        new LoginTask(getContext(), token, this).execute();
    }



}
