package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import taxi.account.StatusTask;
import database.LocalDatabase;
import app.fare.FareSettings;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.DatePickers;
import app.fragments.ExtraTaxesFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;
import syrazo.taximetter.services.TrackerService;
import app.prefs.EventType;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.quarotec.sync.RestPostTask;
import tariff.Tariff;
import app.taxi.EarningsFetchTask;
import tasks.TransactionPostTask;
import app.util.AppUtils;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.FolderOverlay;

/**
 * The main screen registers as the listener for its fragments, dialogs, background tasks, the
 * tracker service and the map, so their results all come back to this activity.
 */
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DatePickers.DriveEventListener, MapListener,
        SettingsFragment.SettingsListener,
        AboutFragment.CloseListener,
        TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener,
        LoginFragment.LoginListener,
        NavigationFragment.NavigationListener, PointListFragment.PointListListener,
        KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener,
        RestPostTask.PostListener, AccountManagerCallback<Bundle>,
        EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener, TransactionPostTask.TransactionListener, ExtraTaxesFragment.SellFragmentListener,
        ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener,
        TrackerService.TrackerCallback {

    /**
     * drawing stays private, while running and taxiMode are public so code outside can read the
     * trip state.
     */
    private boolean drawing;

    public static Dialog infoDialog;
    public static TextView subscribeSkuView;
    public static TextView distanceView;
    public boolean running;
    private Dialog receiptDialog;
    private int retryDelay;
    private boolean isConnectedGps;
    private long lastPingTime;


    private FolderOverlay overlayItems;
    public boolean taxiMode;

    public double[] coordinates2;

    private Fragment currentFragment;


    /**
     * These static fields are shared by every instance of the activity.
     */
    public static int driveCount;
    public static Settings2 settings;
    private LocalDatabase database;

    public Boolean customFeesOnUse;

    public BillingManager activityHelper;




    /** Reads the stored fare for the given extra slot and writes the matching fee settings. */
    private void applyFareSettings(EventType fare, boolean byTime, boolean timeFare) {

        new StringBuilder().append("checkExtras start BYTIME:").append(byTime).append(" TIMEFARE:").append(timeFare);
        // default state for all the custom fare setup field
        customFeesOnUse = false;
        // customfeesonuse is cleared and persisted before branching. A fare that matches no branch
        // therefore leaves custom fees off.
        settings.setBooleanAsString("customfeesonuse", customFeesOnUse);

        new StringBuilder().append("3:").append(customFeesOnUse);
        String json = null;
        // Each extra slot E1 to E8 keeps its fare JSON under the preference key of the same name.
        if (fare == EventType.E1) {
            json = settings.getStringOr("E1", "");
        } else  if (fare == EventType.E2) {
            json = settings.getStringOr("E2", "");
        } else  if (fare == EventType.E3) {
            json = settings.getStringOr("E3", "");
        } else  if (fare == EventType.E4) {
            json = settings.getStringOr("E4", "");
        } else  if (fare == EventType.E5) {
            json = settings.getStringOr("E5", "");
        } else  if (fare == EventType.E6) {
            json = settings.getStringOr("E6", "");
        } else  if (fare == EventType.E7) {
            json = settings.getStringOr("E7", "");
        } else  if (fare == EventType.E8) {
            json = settings.getStringOr("E8", "");
        }

        // A stored string shorter than 10 characters counts as no fare. Only customfeesonuse,
        // reset to false, is then written, and an unset slot with the empty default is skipped the
        // same way.
        if (json.length() >= 10) {

            FareSettings fareSettings = new Gson().fromJson(json, FareSettings.class);

            // Branch order matters. A fare with onlyStartFee set is handled here before any
            // fee-type test. Every later branch therefore sees only fares with onlyStartFee false,
            // even where it tests for that again.
            if (fareSettings.onlyStartFee == true) {
                applyFixedMode(fare);
            }
            else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (timeFare == false) && (fareSettings.onlyStartFee != true)) {

                // This is a plain distance fare. Time modes and custom start and time fees are
                // cleared so values from a previously applied fare do not linger, and
                // customfeesonuse stays false.
                settings.setBooleanAsString("timebased", false);
                settings.setBooleanAsString("timeanddistance", false);
                settings.setBooleanAsString("nostartfee", false);
                settings.setDoublePref("customstartfee",0.0);
                settings.setBooleanAsString("customtimefee", false);
                settings.setDoublePref("customtimefeevalue",0.0);

                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (timeFare == true) && (fareSettings.onlyStartFee != true)) {

                // A time-only fare with the normal start fee counts as using custom fees.
                customFeesOnUse = true;
                settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("4:").append(customFeesOnUse);
                settings.setBooleanAsString("timebased", true);
                settings.setBooleanAsString("timeanddistance", false);
                settings.setBooleanAsString("nostartfee", false);
                settings.setDoublePref("customstartfee",0.0);

                // byTime decides whether the fare's own time fee overrides the default. Otherwise
                // the custom time fee is switched off and its value reset to 0.0.
                if (byTime) {
                    new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                    settings.setBooleanAsString("customtimefee", true);
                    settings.setDoublePref("customtimefeevalue",fareSettings.customTimeFee);
                }
                else {
                    settings.setBooleanAsString("customtimefee", false);
                    settings.setDoublePref("customtimefeevalue",0.0);
                }


                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (timeFare == true) && (fareSettings.onlyStartFee != true)) {

                // Time plus distance with normal fees keeps customfeesonuse false, unlike the
                // time-only branch.
                settings.setBooleanAsString("timebased", false);
                settings.setBooleanAsString("timeanddistance", true);
                settings.setBooleanAsString("nostartfee", false);
                settings.setDoublePref("customstartfee",0.0);

                if (byTime) {
                    new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                    settings.setBooleanAsString("customtimefee", true);
                    settings.setDoublePref("customtimefeevalue",fareSettings.customTimeFee);
                }  else {
                    settings.setBooleanAsString("customtimefee", false);
                    settings.setDoublePref("customtimefeevalue",0.0);
                }

                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.CUSTOM)) {

                customFeesOnUse = true;
                settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("5:").append(customFeesOnUse);
                applyCustomFees(fareSettings);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.OFF) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (timeFare == true) && (fareSettings.onlyStartFee != true)) {

                customFeesOnUse = true;
                settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("6:").append(customFeesOnUse);
                settings.setBooleanAsString("timebased", true);
                settings.setBooleanAsString("timeanddistance", false);
                settings.setBooleanAsString("nostartfee", false);
                settings.setDoublePref("customstartfee",0.0);

                if (byTime) {
                    new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                    settings.setBooleanAsString("customtimefee", true);
                    settings.setDoublePref("customtimefeevalue",fareSettings.customTimeFee);
                }   else {
                    settings.setBooleanAsString("customtimefee", false);
                    settings.setDoublePref("customtimefeevalue",0.0);
                }

                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.OFF)) {
                applyStartFeeSettings(fareSettings);
                AppUtils.showToast(fareSettings.name, this);
            }
            else if ((fareSettings.startFeeType == FareSettings.StartFeeType.CUSTOM)) {
                // applyCustomFare also sets this key, and it resets customfeesonuse to false
                // before choosing its own value.
                settings.setBooleanAsString("customdfeeenabed", true);
                applyCustomFare(fareSettings, byTime, timeFare);
                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) &&
                    (fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL)) {

                customFeesOnUse = true;
                settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("7:").append(customFeesOnUse);
                settings.setBooleanAsString("timebased", false);
                settings.setBooleanAsString("timeanddistance", false);
                settings.setBooleanAsString("nostartfee", false);
                settings.setDoublePref("customfistancefee",0.0);
                settings.setBooleanAsString("customdfeeenabed", true);
                settings.setBooleanAsString("distancefeeenabled", true);
                AppUtils.showToast(fareSettings.name, this);
            }
        }

        // This persists the field as the taken branch left it. applyCustomFare sets the field
        // itself, and this write keeps that value.
        settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
        new StringBuilder().append("8:").append(customFeesOnUse);
    }

    private void showSubscribeDialog() {

        // The subscription dialog is built but not shown here. Its two text views are published
        // through static fields so other code can fill them in.
        infoDialog = new Dialog(this);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.subscribes);
        infoDialog.setCancelable(true);
        QuarotecMainActivity.subscribeSkuView = infoDialog.findViewById(R.id.subscribe_sku_text);
        QuarotecMainActivity.distanceView = infoDialog.findViewById(R.id.subscribe_header);

        // The receipt dialog is only needed in taxi mode
        if (!taxiMode) {
            // Outside taxi mode, no receipt dialog is created and receiptDialog keeps its previous
            // value.
            return;
        }
        receiptDialog = new Dialog(this, R.style.ReceiptLayout);
        receiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        receiptDialog.setContentView(R.layout.receipt_layout);
        receiptDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The receipt dialog cannot be dismissed by back or by an outside touch.
        receiptDialog.setCancelable(false);
        receiptDialog.setCanceledOnTouchOutside(false);
        // This also stops the activity itself from finishing on an outside touch when it is shown
        // with a dialog theme.
        this.setFinishOnTouchOutside(false);

    }

    private void checkGpsEnabled() {
        // check gps
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The prompt appears only when the GPS provider is off. Otherwise nothing happens.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            AlertDialog.Builder gpsWarningBuilder = new AlertDialog.Builder(this);
            gpsWarningBuilder.setTitle(R.string.gps_not_found_title);
            gpsWarningBuilder.setMessage(R.string.gps_not_found_message);
            gpsWarningBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StringPairHelper.handleFirst("checkGPS", "Enable GPS request");
                    // A trip in progress in taxi mode is put back on the NORMAL fare mode, and the
                    // wait screen is shown before leaving for settings.
                    if (running) {
                        if (taxiMode) {
                            setFareMode(Tariff.FareMode.NORMAL);
                        }
                        showWaitScreen();
                    }
                    try {
                        // Results from the location settings screen arrive with request code 3033.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3033);
                    } catch (Exception e) {
                        // If the settings screen cannot be opened, only a toast is shown, and the
                        // GPS state check below still runs.
                        AppUtils.showToast("Unable to open location settings!", getApplicationContext());
                    }
                    // This runs right after the settings screen is launched, before the user
                    // returns. It reports the negated GPS state as it is at that moment.
                    onGpsStateChecked(!isGpsEnabled(getApplication()));
                }
            });
            gpsWarningBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StringPairHelper.handleFirst("checkGPS", "cancel");
                    running = false;
                    // Declining ends the whole process, not just this activity, and running is
                    // cleared first.
                    System.exit(0);
                }
            });
            AlertDialog gpsWarning = gpsWarningBuilder.create();
            gpsWarning.show();
        }
    }

    private Fragment openFragment() {
        // The transaction is only configured with animations here. The caller receives a new
        // AboutFragment.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.pop_enter, R.anim.pop_exit);
        return new AboutFragment();
    }

    /** Writes the fee settings for a fare whose start fee is custom. */
    private void applyCustomFare(final FareSettings fareSettings, final boolean TIMEBASE, boolean TIMEFARE) {
        // The NORMAL-distance branches below keep this false, while the OFF and CUSTOM distance
        // branches set it to true.
        customFeesOnUse = false;
        settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
        new StringBuilder().append("9:").append(customFeesOnUse);

        settings.setBooleanAsString("customdfeeenabed", true);
        // Key names here must match the code that reads them exactly, so keep their spelling as it
        // stands.
        if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (TIMEBASE == false) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE 1 ").append(fareSettings.customStartFee);

            settings.setBooleanAsString("timebased", false);
            settings.setBooleanAsString("timeanddistance", false);
            settings.setBooleanAsString("nostartfee", true);
            settings.setDoublePref("customstartfee",fareSettings.customStartFee);
            settings.setBooleanAsString("distancefeeenabled", true);
            settings.setBooleanAsString("customstarfeeenabled", true);
            settings.setBooleanAsString("customtimefee", false);
            settings.setDoublePref("customtimefeevalue",0.0);

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (TIMEBASE == true) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE 2 ").append(fareSettings.customStartFee);

            customFeesOnUse = true;
            settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("10:").append(customFeesOnUse);
            settings.setBooleanAsString("timebased", true);
            settings.setBooleanAsString("timeanddistance", false);
            settings.setBooleanAsString("nostartfee", true);
            settings.setDoublePref("customstartfee",fareSettings.customStartFee);
            settings.setBooleanAsString("distancefeeenabled", false);


            settings.setBooleanAsString("customdfeeenabed", true);
            if (TIMEFARE) {
                new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                settings.setBooleanAsString("customtimefee", true);
                settings.setDoublePref("customtimefeevalue",fareSettings.customTimeFee);
            } else {
                settings.setBooleanAsString("customtimefee", false);
                settings.setDoublePref("customtimefeevalue",0.0);
            }

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (TIMEBASE == true) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE TIME+Normal distancee + custom start ").append(fareSettings.customStartFee);

            settings.setBooleanAsString("timebased", false);
            settings.setBooleanAsString("timeanddistance", true);
            settings.setBooleanAsString("nostartfee", false);
            settings.setDoublePref("customstartfee",fareSettings.customStartFee);
            settings.setBooleanAsString("distancefeeenabled", true);
            settings.setBooleanAsString("customstarfeeenabled", true);

            if (TIMEFARE) {
                new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                settings.setBooleanAsString("customtimefee", true);
                settings.setDoublePref("customtimefeevalue",fareSettings.customTimeFee);
            } else {
                settings.setBooleanAsString("customtimefee", false);
                settings.setDoublePref("customtimefeevalue",0.0);
            }

            // save the mix piece
            FareSettings mixPiece = new FareSettings();
            mixPiece.name = fareSettings.name;
            mixPiece.startFeeType = FareSettings.StartFeeType.CUSTOM;
            mixPiece.customStartFee = fareSettings.customStartFee;
            mixPiece.distanceFeeType = FareSettings.DistanceFeeType.NORMAL;
            mixPiece.byTime = true;
            mixPiece.onlyStartFee = false;
            mixPiece.timeFeeType = fareSettings.timeFeeType;
            mixPiece.customTimeFee = fareSettings.customTimeFee;
            String json = new Gson().toJson(mixPiece);
            settings.saveString("customextra", json);
        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (TIMEBASE == false) && (fareSettings.onlyStartFee != true)) {

            customFeesOnUse = true;
            settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("11:").append(customFeesOnUse);

            new StringBuilder().append("CUSTOM START FEE 4 DISTANCE OFF ").append(fareSettings.customStartFee);

            settings.setBooleanAsString("timebased", false);
            settings.setBooleanAsString("timeanddistance", false);
            settings.setBooleanAsString("nostartfee", false);
            settings.setBooleanAsString("customstarfeeenabled", true);
            settings.setDoublePref("customstartfee",fareSettings.customStartFee);
            settings.setBooleanAsString("distancefeeenabled", false);
            settings.setBooleanAsString("customtimefee", false);
            settings.setDoublePref("customtimefeevalue",0.0);

            // save the mix piece
            FareSettings mixPiece = new FareSettings();
            mixPiece.name = fareSettings.name;
            mixPiece.startFeeType = FareSettings.StartFeeType.CUSTOM;
            mixPiece.customStartFee = fareSettings.customStartFee;
            mixPiece.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            mixPiece.byDistanceCustom = fareSettings.byDistanceCustom;
            // The time fee fields are not copied in this branch, so the stored piece keeps the
            // FareSettings defaults for them.
            mixPiece.byTime = false;
            mixPiece.onlyStartFee = false;
            String json = new Gson().toJson(mixPiece);
            settings.saveString("customextra", json);

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.CUSTOM) && (TIMEBASE == true) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE 5 DISTANCE FEE CUSTOM +TimeFEE ").append(fareSettings.customStartFee);

            customFeesOnUse = true;
            settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("12:").append(customFeesOnUse);
            settings.setBooleanAsString("timebased", false);
            settings.setBooleanAsString("timeanddistance", true);
            settings.setBooleanAsString("nostartfee", true);
            settings.setDoublePref("customstartfee",fareSettings.customStartFee);
            settings.setDoublePref("customfistancefee",fareSettings.byDistanceCustom);
            settings.setBooleanAsString("customdfeeenabed", true);

            settings.setBooleanAsString("distancefeeenabled", true);
            settings.setBooleanAsString("customstarfeeenabled", true);


            if (TIMEFARE) {
                new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                settings.setBooleanAsString("customtimefee", true);
                settings.setDoublePref("customtimefeevalue",fareSettings.customTimeFee);
            } else {
                settings.setBooleanAsString("customtimefee", false);
                settings.setDoublePref("customtimefeevalue",0.0);
            }

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.CUSTOM) && (fareSettings.startFeeType == FareSettings.StartFeeType.CUSTOM)) {

            customFeesOnUse = true;
            settings.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("13:").append(customFeesOnUse);
            settings.setBooleanAsString("timebased", false);
            settings.setBooleanAsString("timeanddistance", false);
            settings.setBooleanAsString("nostartfee", false);
            settings.setDoublePref("customstartfee",fareSettings.customStartFee);
            settings.setBooleanAsString("customstarfeeenabled", true);

            settings.setDoublePref("customfistancefee",fareSettings.byDistanceCustom);
            settings.setBooleanAsString("customdfeeenabed", true);
            settings.setBooleanAsString("distancefeeenabled", true);
            settings.setBooleanAsString("customtimefee", false);
            settings.setDoublePref("customtimefeevalue",0.0);

            // save the mix piece
            FareSettings mixPiece = new FareSettings();
            mixPiece.name = fareSettings.name;
            mixPiece.startFeeType = FareSettings.StartFeeType.CUSTOM;
            mixPiece.customStartFee = fareSettings.customStartFee;
            mixPiece.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            mixPiece.byDistanceCustom = fareSettings.byDistanceCustom;
            mixPiece.byTime = false;
            mixPiece.onlyStartFee = false;
            String json = new Gson().toJson(mixPiece);
            settings.saveString("customextra", json);
        }
    }
}
