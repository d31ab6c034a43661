package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;

import com.syrazo.trippi.quarotec.R;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import core.ActivityController;
import db.LocalDatabase;
import app.taxi.EarningsFetchTask;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import fragments.MainFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import fragments.SellFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.quarotec.sync.RestPostTask;
import quanetro.tariff.TariffDisplay;
import tariff.mode.FareMode;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

/**
 * Implements the listener interfaces of its fragments, dialogs, background tasks and the tracker
 * service, so all of them report back to this activity directly.
 */
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        MainFragment.DriveEventListener, MapListener, SettingsFragment.SettingsListener,
        AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener,
        LoginFragment.LoginListener,
        NavigationFragment.NavigationListener,
        PointListFragment.PointListListener,
        KmlReadyListener,
        KmlLoadedListener,
        OdometerFragment.OdometerListener, RestPostTask.PostListener,
        AccountManagerCallback<Bundle>,
        LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener,
        SellFragment.SellFragmentListener,
        ShiftDialog.ShiftListener,
        WorkTimeDialogs.RefreshListener,
        SplitPriceDialog.SplitDialogListener,
        TrackerService.TrackerCallback {
/**
 * Static and read by frontReceiver without a null check, so it must be assigned before the first
 * broadcast arrives.
 */
public static Settings2 preferences;
public static boolean sharedFlag;
private FolderOverlay overlayFolder;
public NotificationManager notificationManager;
private LocalDatabase localDatabase;
public BillingManager activityHelper;
private ActivityController controller;
public TariffDisplay fareCalculator2;
public boolean tracking = false;
private boolean routeFound = false;
String planType = "FREE";
public String plasticCard = "";
public boolean active = false;
public Boolean transponderMode = customFeesOnUse = Boolean.FALSE;
public double fixedPriceValue = 0.0;
private final long lastTimeStamp;
private long lastLKState;
private final float minAccuracy;
private final float maxAccuracy;
private long lastCoinCheckTime;
private final Thread t1;
private final Thread t2;
private final Thread t3;
private final Thread t4;
private boolean updateRequired;
private final List<Polyline> overlay;
public long taxiPauseTime;
public boolean isDrawn;
private final double homeLatitude;
private final double homeLongitude;
public final int fareMode;
private final int dotSize;
private final int gpsMinTime;
private final int gpsMinDistance;
private boolean dashboardActive;
private final boolean isIgnoreObdStatus;
public boolean unlimited;
private boolean autoFollow;
private boolean displayBigBold;
private boolean isDebug;
public boolean isBackgroundOk;
public boolean running;
private boolean saveInProgress;
private boolean navigating;
private boolean dialogShown;
private final boolean isVatIncluded;
private boolean isWaiting;
private boolean hasDiscount;
private boolean isExpandinfo;
private boolean isSimulator;
public boolean isSoundOn;
public boolean isVibrate;
public boolean e1Enabled;
public boolean e2Enabled;
public boolean e3Enabled;
public boolean e4Enabled;
public boolean e5Enabled;
public boolean e6Enabled;
public boolean e7Enabled;
public boolean e8Enabled;
public boolean airportMode;
public boolean zeroRun;
public boolean takorishi;
public boolean taxiMode;
public boolean isExpanded;
public int priceMode;
public ArrayList<String> extraFeeList;
private final float sensitivity;
public double fareTotal;
public double startLon;
public double discountAmount;
public double discountAmount2;
public String receiptText;
public boolean isRouteValid;
private double lastDistance;
private double currentFee;
private double lastDistance2;
public int taxisThReceived;
public double[] bDebug;
public double[] bDebug2;
public double activeRate;
public int activeRate2;
private int retryDelay;
private final List<Double> altArray;
private final List<Double> value2;
private final List<Integer> altitudehistory;
private final String logTag;
private MessageReceiver messageReceiver;
private final String proximityAlertAction;
public boolean hideSplash;
public boolean isLocationOn;
public boolean alarmTimerrunning;
String clientMode;
private final boolean isOfflineMode;
boolean bound;
private ActivityResultLauncher<Intent> activityLauncher;
private final BroadcastReceiver bluetoothReceiver;
public String lastReceiptId;
String devicedev;
String deviceModel;
private boolean isTouchMode;
private long lastPingTime;
private final BroadcastReceiver foregroundReceiver;
private final BroadcastReceiver frontReceiver;
private long lastBT;

/**
 * Sets the field defaults, registers the activity-result launcher and builds the broadcast
 * receivers. It does not register the receivers with any context.
 */
public QuarotecMainActivity() {
    lastTimeStamp = 0L;
    lastLKState = 0L;
    minAccuracy = 300000.0f;
    maxAccuracy = 300000.0f;
    lastCoinCheckTime = 0L;
    t1 = null;
    t2 = null;
    t3 = null;
    t4 = null;
    updateRequired = true;
    overlay = new ArrayList<>();
    taxiPauseTime = 0L;
    isDrawn = false;
    homeLatitude = 65.32;
    homeLongitude = 19.83;
    fareMode = 1002203823;
    dotSize = 4000;
    gpsMinTime = 3000;
    gpsMinDistance = 7000;
    dashboardActive = true;
    isIgnoreObdStatus = false;
    unlimited = false;
    autoFollow = true;
    displayBigBold = false;
    isDebug = false;
    isBackgroundOk = false;
    running = false;
    saveInProgress = false;
    navigating = false;
    dialogShown = false;
    isVatIncluded = false;
    isWaiting = false;
    hasDiscount = false;
    isExpandinfo = false;
    isSimulator = false;
    isSoundOn = false;
    isVibrate = false;
    e1Enabled = false;
    e2Enabled = false;
    e3Enabled = false;
    e4Enabled = false;
    e5Enabled = false;
    e6Enabled = false;
    e7Enabled = false;
    e8Enabled = false;
    airportMode = false;
    zeroRun = false;
    takorishi = false;
    taxiMode = false;
    isExpanded = false;
    priceMode = 10;
    extraFeeList = new ArrayList<>();
    sensitivity = 60000.0f;
    fareTotal = 0.0;
    startLon = 0.0;
    discountAmount = 0.0;
    discountAmount2 = 0.0;
    receiptText = "";
    isRouteValid = true;
    lastDistance = 0.0;
    currentFee = 0.0;
    lastDistance2 = 0.0;
    taxisThReceived = 0;
    bDebug = new double[]{1.0, 1.0, 1.0, 1.0};
    bDebug2 = new double[]{1.0, 1.0, 1.0, 1.0};
    activeRate = 1.0;
    activeRate2 = 1;
    retryDelay = 0;
    altArray = new ArrayList<>();
    value2 = new ArrayList<>();
    altitudehistory = new ArrayList<>();
    logTag = "GL-QUAROTEC";
    messageReceiver = null;
    proximityAlertAction = "com.syrazo.taximetter.quarotec.PROXIMITY_ALERT";
    hideSplash = false;
    isLocationOn = false;
    alarmTimerrunning = false;
    clientMode = "";
    isOfflineMode = false;
    bound = false;
    // The launcher is registered while the activity is being constructed. androidx requires
    // registerForActivityResult to be called before the activity reaches STARTED, and registering
    // later throws IllegalStateException.
    activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only result code 9999 triggers a reload. RESULT_OK, RESULT_CANCELED and any other
            // code are ignored.
            if (result.getResultCode() == 9999) {
                reloadAfterResult();
            }
        }
    });
    // Every broadcast is passed straight to updateBreakTimer with its intent.
    bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBreakTimer(intent);
        }
    };
    lastReceiptId = "99";
    devicedev = null;
    deviceModel = null;
    isTouchMode = false;
    lastPingTime = 0L;
    foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    // Updates the meter views from the extras of a broadcast
    frontReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // An intent with no extras is ignored completely, including handleBundleMessage.
            if (extras!= null) {

                // The branches form one else-if chain keyed on the first matching extra. An intent
                // with "time" never reaches the "tarifdisp1", "obderror", "obdpoll" or "state"
                // handling, even if it carries those keys too.
                if (extras.containsKey ("time")) {

                    TextView btxt = (TextView) findViewById(R.id.timeBtxt);
                    if (btxt!=null)
                    {
                        if(extras.getString("time")!=null)
                    btxt.setText(extras.getString("time"));
                    }


                    TextView pollStatus = (TextView) findViewById(R.id.pollstate);
                    if (pollStatus != null)
                        pollStatus.setVisibility(View.VISIBLE);

                    TextView taxiStatus = (TextView) findViewById(R.id.taxistate);

                    // Work drive takes precedence over taxi mode, and with neither the
                    // private-drive label is shown. Only the taxi case shows the taxi state line
                    // and persists planType "RESERVED" under "taxidstate".
                    if (taxiStatus!=null && pollStatus!= null) {
                        if (preferences.isWorkDrive()) {
                           pollStatus.setText(getString(R.string.workdrive));
                           taxiStatus.setVisibility(View.GONE);
                        }
                        else if (!preferences.isWorkDrive() && !preferences.hasTrueValue("taximode")) {
                              pollStatus.setText(getString(R.string.privatedrive));
                              taxiStatus.setVisibility(View.GONE);
                        }
                        else {
                            pollStatus.setText(getString(R.string.taxidrive));
                            taxiStatus.setVisibility(View.VISIBLE);
                            taxiStatus.setText(R.string.taxi_on_reserver);
                            planType="RESERVED";
                            preferences.saveString("taxidstate", planType);
                            if (preferences.hasTrueValue("taximode"))
                                findViewById(R.id.bigwait).setBackgroundColor(AppUtils.getColorCompat(R.color.bg_gray,getApplicationContext()));
                        }
                    }
                    if(preferences.hasTrueValue("taximode")) {
                        try {
                            // Bundle.getBoolean returns false for a missing key, so an intent
                            // without these extras is treated as neither waiting nor speed
                            // waiting.
                            boolean waiting = extras.getBoolean("waiting");
                            boolean speedwaiting = extras.getBoolean("speedwaiting");
                            new StringBuilder().append("SPEEDMODE: ").append( speedwaiting).append(" state:").append(waiting);

                            // Waiting with speedwaiting keeps the fare in RUNNING mode and turns
                            // vibration on. Waiting without it switches to WAITING, turns
                            // vibration off and paints the wait area green.
                            if (waiting) {
                                setTaxiStateText(getString(R.string.taxi_on_waiting));
                                fareCalculator2.setHighlight(false, false, true, priceMode, activeRate);
                                if (preferences.hasTrueValue("taximode") && !speedwaiting) {
                                    findViewById(R.id.bigwait).setBackgroundColor(AppUtils.getColorCompat(R.color.staticGreen,getApplicationContext()));
                                    isVibrate=false;
                                    updateFareMode(FareMode.WAITING);
                                } else if (preferences.hasTrueValue("taximode") && speedwaiting) {
                                    updateFareMode(FareMode.RUNNING);
                                    isVibrate=true;
                                    fareCalculator2.setHighlight(false, false, true, priceMode, activeRate);
                                }
                                // Sound stays on for the whole waiting state. It is turned off
                                // again below only in taxi mode, once waiting ends.
                                isSoundOn = true;
                                if (taxiMode) {
                                    fareCalculator2.setHighlight(false, false, true, priceMode, activeRate);
                                    TextView cPriceH = (TextView) findViewById(R.id.tarifheadertext);
                                    // Shown as a float, so a stored 0.75 appears as "0.75"
                                    // followed by the currency symbol and "/min".
                                    float wPrice = (float) preferences.getDoublePref("taxiwaitingprice");
                                    String cCurr = AppUtils2.currencySymbol(preferences.getStringOr("taxicurrency", "EUR"));
                                    setTaxiStateText(getString(R.string.taxi_on_waiting) + " " + wPrice + cCurr + "/min");
                                }
                            } else if (!speedwaiting && !waiting) {
                                if (preferences.hasTrueValue("taximode")) {
                                    fareCalculator2.setHighlight(false, true, false, priceMode, activeRate);
                                    updateFareMode(FareMode.RUNNING);
                                    isVibrate = false;
                                }
                            }
                            if (!waiting) {
                                if (taxiMode) {
                                    isSoundOn=false;
                                    TextView tarifText = (TextView) findViewById(R.id.tarifBtxt);
                                    ImageView clock = (ImageView) findViewById(R.id.clock);
                                    clock.setVisibility(View.GONE);

                                    double mPrice = preferences.getDoublePref("taxitimeprice");
                                    // priceMode 20 selects the night time price. Any other mode,
                                    // including the default 10, uses the day price.
                                    if (priceMode == 20) {
                                        mPrice = preferences.getDoublePref("taxitimepricenight");
                                    }

                                    boolean byTime = preferences.hasTrueValue("timebased");
                                    boolean customDistanceFee = preferences.hasTrueValue("customdfeeenabed");
                                    double customDistanceFeeValue = preferences.getDoubleOr("customfistancefee", 0.0);
                                    fareCalculator2.setHighlight(true, false, false, priceMode, activeRate);
                                    // Time-based tariffs show the per-minute price with a clock
                                    // icon. Otherwise the tariff text is set from the custom
                                    // distance fee settings.
                                    if (byTime) {
                                        fareCalculator2.setHighlight(true, true, false, priceMode, activeRate);
                                        tarifText.setText(mPrice + AppUtils2.currencySymbol(preferences.getStringOr("taxicurrency", "EUR")) + "/min");
                                        clock.setVisibility(View.VISIBLE);
                                    } else{
                                        fareCalculator2.setHighlight(false, true, false, priceMode, activeRate);
                                        fareCalculator2.setTariffText(customDistanceFee, customDistanceFeeValue, preferences, priceMode);                                }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }

                    ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);
                    pBar.setVisibility(View.GONE);

                    // The HUD time is pushed only when hasDiscount is set, and only if a fragment
                    // tagged "HUD" is currently attached.
                    if (hasDiscount) {
                        StringPairHelper.handleFirst("TOHUD","UPDATE TIME TO HUD " + extras.getString("time"));
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        HudFragment fragment =  (HudFragment)fragmentManager.findFragmentByTag("HUD");
                        if (fragment!= null) {
                            StringPairHelper.handleFirst("TOHUD","UPDATE TIME TO HUD2");
                            fragment.setTime(extras.getString("time"));
                        }
                    }
                    // When no ride is running, OBD is resumed with the stored OBD preference and
                    // the poll status and spinner are hidden. If resuming throws, the views stay
                    // as they were.
                    if (!running ) {
                            StringPairHelper.handleFirst("START", "call resume OBD");
                        try {
                            resumeOnObd(preferences.isOdb());
                            pollStatus.setVisibility(View.INVISIBLE);
                            pBar.setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {

                        }
                    }

                        if (extras.containsKey("gps_faul")) {
                        boolean status = extras.getBoolean("gps_faul");
                        new StringBuilder().append("GPS FAULT STATE! ").append(status);
                        if (status) {
                            showToastMessage(getString(R.string.gpsfails));
                        }
                    }

                    if (extras.containsKey("waitingtime")) {
                        int wTime = extras.getInt("waitingtime");
                    } else if (extras.containsKey("airport"))
                        airportMode = true;
                    else if (extras.containsKey("waiting")) {
                    }
                }
                else if (extras.containsKey("tarifdisp1")) {
                    if (taxiMode) {
                        try {

                            String curr = AppUtils2.currencySymbol(preferences.getStringOr("taxicurrency", "EUR"));
                            String udm = "/km";
                            if (!preferences.isMetric())
                                udm = "/M";
                            boolean byTime = preferences.hasTrueValue("timebased");

                            TextView distanceText = (TextView) findViewById(R.id.distancePriceText);
                            new StringBuilder().append("CLOCK UPDATE:").append(activeRate);

                            // A time-based tariff shows a zero distance rate, so only the time
                            // part applies.
                            if (byTime)
                                distanceText.setText("0.0" + curr + udm + " x " + extras.getString("tarifdisp1"));
                            else {
                                // soldidiscount is a percentage taken off the active rate: a rate
                                // of 2.00 with a discount of 10 is shown as 1.80. String.format
                                // uses the default locale, so the decimal separator may be a
                                // comma.
                                double dr = preferences.getDoubleOr("soldidiscount", 0.0);
                                double actRate = activeRate;
                                if (dr > 0.0)
                                    actRate = actRate - ((actRate / 100.0) * dr);
                                distanceText.setText(String.format("%.2f", actRate) + curr + udm + " x " +
                                        extras.getString("tarifdisp1"));
                            }
                            TextView fareText = (TextView) findViewById(R.id.timepricetext);
                            double mPrice = preferences.getDoublePref("taxitimeprice");
                            if (priceMode == 20) {
                                mPrice = preferences.getDoublePref("taxitimepricenight");
                            }
                            // A custom time fee overrides both the day and the night price.
                            if (preferences.hasTrueValue("customtimefee")) {
                                double customPrice = preferences.getDoubleOr("customtimefeevalue", 0.0);
                                mPrice = customPrice;
                            }
                            // This check runs last, so it wins over the custom fee. Without
                            // time-and-distance or time-based pricing, the time price is shown as
                            // 0.
                            if (!preferences.hasTrueValue("timeanddistance") && !preferences.hasTrueValue("timebased")) {
                                mPrice = 0;
                            }

                            // Each tariff line pairs a unit price with its own extra: "tarifdisp1"
                            // for distance, "tarifdisp3" for time and "tarifdisp2" for waiting.
                            fareText.setText(mPrice + curr + "/min x " + extras.getString("tarifdisp3"));

                            TextView waitingText = (TextView) findViewById(R.id.waitingPriceText);
                            String wPrice = "";
                            wPrice = preferences.getDoublePref("taxiwaitingprice") + curr;
                            waitingText.setText(wPrice + "/min x " + extras.getString("tarifdisp2"));
                        } catch (Exception ex) {
                            Log.e("changeTarif", ex.toString());
                        }
                    }
                }
                else if (extras.containsKey("totalminutes")) {

                }
                else if (extras.containsKey("obderror")) {
                    // This flag also blocks the automatic finishRide on a later "saveready" state,
                    // so after an OBD error the ride is not finished automatically.
                    AppState.debugFlag = true;
                    String error = extras.getString("obderror") + " " + getString(R.string.obd_general_error);
                    updateFareMode(FareMode.NORMAL);
                    try {
                        showObdError(error);
                    } catch(Exception ex) {
                        Log.e("TaxiMetter", ex.toString());
                    }
                }
                else if (extras.containsKey("obdpoll")) {
                    try {
                        TextView pollStatus = (TextView) findViewById(R.id.pollstate);
                        pollStatus.setVisibility(View.VISIBLE);
                        // compareTo == 0 is an exact, case-sensitive match. Any other value leaves
                        // the poll text visible.
                        if (extras.getString("obdpoll").compareTo("disable") == 0) {
                            pollStatus.setVisibility(View.INVISIBLE);
                            ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);
                            pBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {

                    }
                }

                else if (extras.containsKey("state")) {
                    // State values must match exactly, and an unknown value changes nothing in
                    // this chain.
                    if (extras.getString("state").compareTo("running") == 0) {
                        StringPairHelper.handleFirst("START", "call resume OBD 2");
                        // Both "running" and "gpsisrunning" trigger the drive button handler, but
                        // only "running" also resumes OBD and hides the poll text.
                        activityHelper.onDriveButtonClicked();
                        resumeOnObd(true);
                        TextView pollStatus = (TextView) findViewById(R.id.pollstate);
                        pollStatus.setVisibility(View.INVISIBLE);
                        ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);
                        pBar.setVisibility(View.GONE);
                    } else if  (extras.getString("state").compareTo("gpsisrunning") == 0) {
                        activityHelper.onDriveButtonClicked();
                        ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);
                        pBar.setVisibility(View.GONE);
                    }
                    else if (extras.getString("state").compareTo("stop") == 0) {
                        // The ride is stopped and the status icon refreshed before the stored
                        // running flag is cleared.
                        stopRide(true);
                        refreshStatusIcon();

                        preferences.setRunning(false);

                        // With autoconnect on, the poll text and spinner are shown again after a
                        // stop. Otherwise both are hidden.
                        if (preferences.hasTrueValue("autoconnect")) {
                            Log.e("TaxiMEtter", "Set pollstate visible!");
                            TextView pollStatus = (TextView) findViewById(R.id.pollstate);
                            pollStatus.setVisibility(View.VISIBLE);
                            ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);
                            pBar.setVisibility(View.VISIBLE);
                        } else {
                            TextView pollStatus = (TextView) findViewById(R.id.pollstate);
                            pollStatus.setVisibility(View.INVISIBLE);
                            ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);
                            pBar.setVisibility(View.GONE);
                        }
                    }
                    else if (extras.getString("state").compareTo("isrunning") == 0) {
                        refreshStatusIcon();
                        TextView pollStatus = (TextView) findViewById(R.id.pollstate);
                        pollStatus.setVisibility(View.INVISIBLE);
                        ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBarWait);

                        pBar.setVisibility(View.GONE);

                    }
                    else if (extras.getString("state").compareTo("saveready") == 0) {
                        // A ride finishes automatically on "saveready" only in taxi mode, with
                        // AppState.debugFlag unset and transponder mode off.
                        if (taxiMode)
                            if (!AppState.debugFlag && !transponderMode)
                                finishRide(true, false);
                    }
                    else if (extras.getString("state").compareTo("new-sms") == 0) {
                        try {
                            // "new-sms" and "new-ride" show the same dialog and differ only in the
                            // third argument.
                            showMessageDialog(getString(R.string.message), extras.getString("message"), false);

                        } catch (Exception ex) {
                            Log.e("GCM", ex.toString());
                        }
                    }
                    else if (extras.getString("state").compareTo("new-ride") == 0) {
                        try {
                            showMessageDialog(getString(R.string.message), extras.getString("message"), true);

                        } catch (Exception ex) {
                            Log.e("GCM", ex.toString());
                        }
                    }
                    else if (extras.getString("state").compareTo("foregroundnow") == 0) {
                        Log.e("GMC", "FOREGROUND NOW!");
                    }
                }
                // Runs for every intent with extras, after whichever branch above matched, so keys
                // handled above reach it as well.
                handleBundleMessage(extras);
            }
        }
    };
    lastBT = 0L;
}
}
