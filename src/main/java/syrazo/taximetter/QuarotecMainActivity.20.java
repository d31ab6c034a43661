package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import app.export.FirebaseDriverStore;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import fragments.DriveFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import fragments.SellFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.BTPollServiceQuarotec;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import app.prefs.EventLogger;
import app.prefs.HudTextStyler;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import ridedetail.RideListFragment;
import app.quarotec.sync.RestPostTask;
import tariff.TariffBroadcaster;
import quanetro.tariff.TariffDisplay;
import tariff.TariffModes;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;

/**
 * Main screen of the meter. Fragments, dialogs, services and background tasks report back through
 * the listener interfaces it implements, and it keeps the ride and fee flags they read and change.
 */
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DriveFragment.DriveEventListener,
        MapListener,
        SettingsFragment.SettingsListener,
        AboutFragment.CloseListener,
        TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener,
        LoginFragment.LoginListener,
        NavigationFragment.NavigationListener,
        PointListFragment.PointListListener,
        KmlReadyListener,
        KmlLoadedListener,
        OdometerFragment.OdometerListener,
        RestPostTask.PostListener,
        AccountManagerCallback<Bundle>,
        LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener,
        SellFragment.SellFragmentListener, WorkTimeDialogs.ShiftListener, FirebaseDriverStore.RefreshListener,
        SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {

    public static String lastFareText = "";
    /**
     * Shared through the class rather than the instance, so every caller reads the same store of
     * preferences.
     */
    public static Settings2 settings;
    public static String countryCode = "";

    private boolean isSearching = false;
    FloatingActionButton appendPointButton;
    String planType = "FREE";
    public MapView mapView;
    public String driverName = "";
    public Boolean transponderMode = customFeesOnUse = false;
    public boolean fixedPrice;

    private final boolean isDebug;
    public NotificationManager notificationManager;

    MyLocationNewOverlay myLocationOverlay;

    private boolean autoFollow;
    private boolean drawing;

    public boolean unlimited;
    public boolean running;

    private boolean navigating;
    private boolean isSettingsOpen;

    public boolean isSoundOn;
    ProximityBroadcast proximityReceiver;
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
    public boolean taxiMode;
    private Menu optionsMenu;
    private FirebaseAuth firebaseAuth;


    public boolean messagesEnabled; //Allows enabling Messages list.
    public int priceMode;
    public ArrayList<String> extraFeeList;
    public TariffDisplay fareCalculator2;
    private double currentFee;
    public double[] coordinates2;
    public double activeRate;
    public boolean hideSplash;

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private String pendingTag;

    public BillingManager activityHelper;
    public static Dialog infoDialog;

    public boolean isTollRoad;

    private Dialog breakDialog;
    public String lastReceiptId;

    private boolean fragmentOpen;
    private final Thread workerThread;
    private boolean firstRun;
    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver foregroundReceiver;
    private final BroadcastReceiver frontReceiver;
    private long lastEventTime;


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        new StringBuilder().append("QUERY RESULT:").append(requestCode);
        switch (requestCode) {
            case 124: {
                AppState.getInstance().setState(AppState.StartupStep.READY);
                isSearching = true;
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);

                // Each permission starts out as granted, and only those in this result overwrite
                // that default. A permission that was not part of this request therefore counts as
                // accepted.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                final Boolean locationAccepted = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                final Boolean writeAccepted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                final Boolean bluetoothAccepted = perms.get(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;

                // A denied Bluetooth permission only shows a notice. Location alone is enough to
                // show navigation and continue.
                if (!bluetoothAccepted)
                    Toast.makeText(this, "Bluetoot permission is required for OBD use", Toast.LENGTH_SHORT).show();
                if (locationAccepted && writeAccepted && bluetoothAccepted) {
                    setNavigationVisible(true);
                    onLocationGranted(true);

                } else if (locationAccepted) {
                    setNavigationVisible(true);
                    onLocationGranted(true);
                } else if (!writeAccepted) {

                    Toast.makeText(this, "Storage permission is required to store map tiles to reduce data usage and for offline usage." +
                            "\nLocation permission is required to show the user's location on map.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 456: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_GRANTED);
                final Boolean bgLocationAccepted = perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (bgLocationAccepted) {
                    setNavigationVisible(true);
                    onLocationGranted(true);
                }
                // The startup step is advanced before checkPermissions runs again, so the next
                // pass moves on to the following step instead of asking again.
                AppState.getInstance().setState(AppState.StartupStep.BGLOCATION_DONE);
                checkPermissions();
                break;
            }
            case 20304: {
                // Stored first, so the background location question is recorded as asked whatever
                // the result.
                settings.setBoolean("bglocqdone", true);
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_GRANTED);
                final Boolean bgLocationAccepted = perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (bgLocationAccepted) {
                    setNavigationVisible(true);
                    onLocationGranted(true);
                    AppState.getInstance().setState(AppState.StartupStep.BGLOCATION_DONE);
                }
                checkPermissions();
                break;
            }
            case 40232: {
                // Storage is marked done whatever the user chose, and startup continues with
                // checkPermissions.
                AppState.getInstance().setState(AppState.StartupStep.FILEPERMSSION_DONE);
                checkPermissions();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match onSaveInstanceState. The key names differ from the fields they
        // fill: "waiting" fills isSoundOn, "speedwait" fills isVibrate and "paused" fills
        // isTollRoad.
        drawing = savedInstanceState.getBoolean("drawing");
        fixedPrice = savedInstanceState.getBoolean("fixed");
        isSoundOn = savedInstanceState.getBoolean("waiting");
        isVibrate = savedInstanceState.getBoolean("speedwait");
        isTollRoad = savedInstanceState.getBoolean("paused");
        zeroRun = savedInstanceState.getBoolean("zerorun");
        // The minimum fee was chosen at save time. It is the airport minimum if airport mode was
        // on, otherwise the normal minimum, and 0 if none was read.
        final double minFee = savedInstanceState.getDouble("minfee");
        // priceMode 20 is the value that makes reloadTariff load the taxi tariff.
        final boolean isTaxi = priceMode == 20;
        new StringBuilder().append("RATE1:").append(activeRate);
        fareCalculator2.reloadTariff(isTaxi, minFee, activeRate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (myLocationOverlay != null) {
            myLocationOverlay.enableMyLocation();
        }
        // A failure here is ignored so the rest of resume still runs.
        try {
            refreshTaxiState();
        } catch (Exception ex) {

        }
        try {
            if (firebaseAuth != null) {
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                new StringBuilder().append("A:").append(user);
            }
        } catch (Exception ex) {

        }
        // In taxi mode, fee flags and the extra fee list are reloaded from the store on every
        // resume, so changes made in settings take effect here.
        if (taxiMode) {
            final TextView dispText = findViewById(R.id.exrainfo);
            dispText.setText("");
            e1Enabled = settings.getBooleanFromStore("E1FeeMode");
            e2Enabled = settings.getBooleanFromStore("E2FeeMode");
            e3Enabled = settings.getBooleanFromStore("E3FeeMode");
            e4Enabled = settings.getBooleanFromStore("E4FeeMode");
            e5Enabled = settings.getBooleanFromStore("E5FeeMode");
            e6Enabled = settings.getBooleanFromStore("E6FeeMode");
            e7Enabled = settings.getBooleanFromStore("E7FeeMode");
            e8Enabled = settings.getBooleanFromStore("E8FeeMode");
            airportMode = settings.getBooleanFromStore("AirportMode");
            isSoundOn = settings.getBooleanFromStore("WaitingMode");
            extraFeeList = settings.getStringList("extrafee");
            transponderMode = settings.hasTrueValue("transpondermode");
            String dispString = "";
            // Joins the fees with single spaces. For example, ["A", "B"] gives "A B", and an empty
            // list leaves the label empty.
            for (final String elem : extraFeeList) {
                if (dispString.length() > 0)
                    dispString += " " + elem;
                else
                    dispString = elem;
            }
            dispText.setText(dispString);

            new StringBuilder().append("RESTORE AIRPORT:").append(airportMode);

            try {
                getSupportActionBar().setTitle(settings.getStringOr("headername", getString(R.string.quanetro)));
            } catch (Exception ex) {

            }
            try {
                // Waiting pricing is reapplied when a ride is running with waiting on, or whenever
                // isTollRoad is set.
                if ((running && isSoundOn) || isTollRoad) {
                    applyFareMode(TariffModes.FareMode.WAITING);
                }
            } catch (Exception e) {
                Log.e("STATE", e.toString());
            }
            // Tracking is started only while the stored online state is "1". The taxi plan state
            // is read only in transponder mode and otherwise stays as it is.
            if (settings.getStringOr("onlinestate", "0").equals("1")) {
                startTrackerIfNeeded();
                if (taxiMode) {
                    if (settings.hasTrueValue("transpondermode")) {
                        planType = settings.getStringOr("taxidstate", "FREE");
                    }

                }

            }
            try {
                // A break dialog still on screen is closed once the store says the shift break is
                // over.
                if (!settings.getBooleanFromStore("shiftbreak")) {
                    if (breakDialog != null && breakDialog.isShowing()) {
                        breakDialog.cancel();
                    }
                }
            } catch (Exception ex) {

            }

            // The break timer receiver is also registered in onStart. A failure here is only
            // logged.
            try {
                Log.e("ShifbreakTime", "Register receiver");
                LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothReceiver, new IntentFilter("com.syrazo.trippi.quarotec.breaktimer"));
            } catch (Exception ex) {
                Log.e("ShifbreakTime", ex.toString());
            }
            reinitLocationOverlay();
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("main_screen_opened", null);
        }
        isSettingsOpen = false;
        // While the GPS service runs, the screen stays on and the UI resumes. The active service,
        // OBD or GPS as chosen by settings.isOdb, is asked to resend its data with "resumedata".
        // If only the OBD service runs, neither branch is taken.
        if (isGpsServiceRunning(this)) {
            Log.e("TaxiMetter", "onResume GET");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startProcedure2(false, true);
            final Intent intent = new Intent();
            if (settings.isOdb()) {
                resumeOnObd(true);
                intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
            } else {
                resumeOnObd(false);
                intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
            }
            intent.putExtra("state", "resumedata");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (!isGpsServiceRunning(this) && !isObdServiceRunning(this)) {
            StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "return stop state");
            stopRide(false);
        }
        try {
            final IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            LocalBroadcastManager.getInstance(this).registerReceiver(frontReceiver, filter);
        } catch (Exception ex) {

        }
        // A new proximity receiver is created on every resume. Registration failures are only
        // logged.
        proximityReceiver = new ProximityBroadcast();
        final IntentFilter filter1 = new IntentFilter("com.syrazo.taximetter.alert_camera_loc");
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(proximityReceiver, filter1);
        } catch (Exception ex) {
            Log.e("TaxiMetter", "Already initialized receiver");
        }

        if (running) {
            keepScreenOn();
        }
        // The Bluetooth poll service is started only when it is not already running and
        // auto-connect is on. It must run in the foreground, so startForegroundService is used.
        if (!AppUtils.isServiceRunning(this)) {
            if (settings.hasTrueValue("autoconnect")) {
                final Intent i = new Intent(getApplicationContext(), BTPollServiceQuarotec.class);
                ContextCompat.startForegroundService(getApplicationContext(), i);
            }
        }
        try {
            if (mapView != null) {
                mapView.onResume();
            }
            reinitLocationOverlay();
        } catch (Exception ex) {
            Log.e("QuaneTro", ex.toString());

        }
        try {
            if (settings.hasTrueValue("newmessage")) {
                final String message = settings.getStringOr("smsmessage", "-");
                showNewMessage(getString(R.string.message), message, false);
            }
        } catch (Exception ex) {

        }
        // Messages open when the launch intent asks for them or when a new-ride or normal-message
        // flag is stored. A normal message opens INBOX, and anything else opens PENDING.
        try {
            final String startView = getIntent().getStringExtra("START_VIEW");
            final boolean newRide = settings.hasTrueValue("newridemessage");
            final boolean normalMsg = settings.hasTrueValue("normalmsg");
            final String rideID = settings.getStringOr("latestride", "");
            new StringBuilder().append("newRide:").append(newRide).append(" normal:").append(normalMsg);
            if ("messages".equals(startView) || newRide || normalMsg) {
                Log.e("GMC", "MESSAGES");
                if (messagesEnabled) {
                    Fragment fragment = new RideListFragment();
                    final Bundle bundle = new Bundle();
                    if (normalMsg) {
                        bundle.putString("status", "INBOX");
                    } else {
                        bundle.putString("status", "PENDING");
                    }
                    bundle.putString("ride", rideID);
                    fragment.setArguments(bundle);
                    pushFragment(fragment, true, "MESSAGES");
                    fragmentOpen = false;
                }
                // Both flags are cleared even when messages are disabled, so each stored message
                // triggers this only once.
                settings.setBooleanAsString("newridemessage", false);
                settings.setBooleanAsString("normalmsg", false);
            }
        } catch (Exception ex) {
            Log.e("START_VIEW", "ERROR:" + ex.toString());
        }
        // The billing connection is started again on every resume.
        activityHelper.startConnection();
        refreshStatus();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Keys must match onRestoreInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("drawing", drawing);
        savedInstanceState.putBoolean("fixed", fixedPrice);
        savedInstanceState.putBoolean("waiting", isSoundOn);
        savedInstanceState.putBoolean("paused", isTollRoad);
        savedInstanceState.putBoolean("speedwait", isVibrate);
        savedInstanceState.putBoolean("zerorun", zeroRun);
        // The airport minimum replaces the normal one while airport mode is on. For example,
        // minfare 5.0 and airportmin 12.0 save 12.0. If reading fails, whatever was read before
        // the failure is saved.
        double minFee = 0.0f;
        try {
            minFee = settings.getDoubleOr("minfare", 0);
            if (airportMode) {
                minFee = settings.getDoubleOr("airportmin", 0);
            }

        } catch (Exception ex) {
            Log.e("QuaneTro", "MINFEE:" + ex.toString());
        }
        savedInstanceState.putDouble("minfee", minFee);
    }

    @Override
    public boolean onScroll(final ScrollEvent pEvent) {
        // The logged point is built from the visible latitude and longitude spans. Returning false
        // leaves the event unconsumed.
        if (pEvent != null)
            StringPairHelper.handleFirst("CAMERA", "LOCATION:" + new GeoPoint(pEvent.getSource().getLatitudeSpanDouble(), pEvent.getSource().getLongitudeSpanDouble()).toString());
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // This registration is paired with the unregister in onStop.
        broadcastManager.registerReceiver(foregroundReceiver, new IntentFilter("foregroundnow"));
        try {
            Log.e("ShifbreakTime", "Register receiver onStart");
            LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothReceiver, new IntentFilter("com.syrazo.trippi.quarotec.breaktimer"));
        } catch (Exception ex) {
            Log.e("ShifbreakTime", ex.toString());
        }
    }


    @Override
    public void onStop() {
        // Wrapped because the break timer receiver may not be registered at this point.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothReceiver);
        } catch (Exception ex) {

        }
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundReceiver);
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }

    }

    @Override
    public void setAddressLabel(final String label, final boolean show_name) {
        settings.setBthSaved(show_name);
        settings.setOdb(true);
        reloadSettings();
    }

    public void showWaitScreen() {
        final AppCompatButton stopButton = findViewById(R.id.bigStopButton);
        final AppCompatButton workButton = findViewById(R.id.startWorkDrive);
        final AppCompatButton startButton = findViewById(R.id.startPrivateDrive);
        // The delayed start is scheduled before the ride is stopped. running is cleared here as
        // well, so the wait screen never shows as running.
        scheduleDelayedStart();
        stopRide(true);
        running = false;
        // Removes the ride notification posted under this id.
        if (notificationManager != null)
            notificationManager.cancel(1002203823);
        // Private and work start buttons stay hidden in taxi mode. Only the progress bar shows
        // while waiting.
        if (taxiMode) {
            startButton.setVisibility(View.GONE);
            workButton.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.VISIBLE);
            workButton.setVisibility(View.VISIBLE);
        }

        stopButton.setVisibility(View.GONE);

        final ProgressBar pb = findViewById(R.id.progressBarWait);
        pb.setVisibility(View.VISIBLE);
    }

    public void showAlertDialog(final String title, final String message) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Override
    public void editPoint(final String pointId, final String dbID) {
        StringPairHelper.handleFirst("JSON", "DBID " + dbID);
        pushFragment(createReceiptFragment(pointId, dbID), true, "POINTEDIT");
        fragmentOpen = true;
    }

    public void openNavigation(final String address) {
        final Fragment navFragment = new NavigationFragment();
        final Bundle extras = new Bundle();
        extras.putBoolean("picup", true);
        extras.putBoolean("taximode", taxiMode);
        extras.putString("preset", address);
        navFragment.setArguments(extras);
        // The try block below always ends in its catch. Whether or not a ride is running, the
        // navigation fragment is still pushed afterwards, and the drive data panel is hidden.
        if (!running) {
            try {
                if (settings.getBooleanFromStore("unlimit")) {
                    unlimited = true;
                }
                autoFollow = false;
                // always ends in the catch below
                throw new NullPointerException();
            } catch (Exception ex) {
                Log.e("MAPS", "CANT OPEN Naviagtion!");
            }
        } else {
            try {
                Log.e("cannotdo", "openNAVI cannotdo 2");
                AppUtils.showToast(getString(R.string.cannotdo), this);
            } catch (Exception ex) {
                Log.e("QuaneTro", ex.toString());
            }
        }
        pushFragment(navFragment, true, "NAVIGATE");
        findViewById(R.id.driveData).setVisibility(View.GONE);
        navigating = true;
        EventLogger.logEvent(this, "NavigateView");

    }

    public void openAbout(Fragment fragment, String tag) {
        try {
            pushFragment(fragment, true, "ABOUT");
        } catch (Exception ex) {
        }
    }

    public void toggleHeadDisplay() {
        // A first call starts the head display and opens Google Maps, or Waze when "usewaze" is
        // set. A second call stops the head display. If the maps app cannot be launched, the error
        // is shown as a toast.
        if (!isHeadDisplayRunning(getApplicationContext())) {
            startService(new Intent(getBaseContext(), HeadDisplayService.class));
            if (!settings.hasTrueValue("usewaze")) {
                try {
                    final Intent LaunchIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    LaunchIntent.setPackage("com.google.android.apps.maps");
                    startActivity(LaunchIntent);
                } catch (Exception ex) {
                    AppUtils.showToast(ex.toString(), this);
                }

            } else {
                openWaze();
            }
        } else {
            stopService(new Intent(getBaseContext(), HeadDisplayService.class));
        }
    }

    @Override
    public void openSettings() {
        // The back stack is cleared first, so settings sits alone on it.
        popAllFragments();
        pushFragment(fragmentForTag("SETTINGS"), true, "SETTINGS");
    }


    public void toggleAirportMode() {
        // The service is told to toggle airport mode before the local flag changes. The OBD or GPS
        // action is chosen the same way as in onResume.
        final Intent intent = new Intent();
        if (settings.isOdb()) {
            intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }
        intent.putExtra("state", "airport");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // This value is only logged. The fee passed below is chosen from the state being switched
        // to.
        double minFee = 0.0f;
        try {
            minFee = settings.getDoubleOr("minfare", 0);
            if (airportMode) {
                minFee = settings.getDoubleOr("airportmin", 0);
            }
        } catch (Exception ex) {
            Log.e("EXTRAS", ex.toString());
        }
        new StringBuilder().append("ACTIVE MINFEE:").append(minFee);
        // The boolean passed is the airport state before the toggle. Leaving airport mode passes
        // true with the normal minimum, and entering it passes false with the airport minimum.
        if (airportMode) {
            final double minFee3 = settings.getDoubleOr("minfare", 0);
            fareCalculator2.updateExtraFeeInfo(
                    getString(R.string.airport),
                    true,
                    extraFeeList,
                    settings,
                    minFee3
            );
            airportMode = false;

        } else {
            airportMode = true;
            final double minFee3 = settings.getDoubleOr("airportmin", 0);
            fareCalculator2.updateExtraFeeInfo(
                    getString(R.string.airport),
                    false,
                    extraFeeList,
                    settings,
                    minFee3
            );
        }
        // The active fare is broadcast only after the fee info has been updated.
        TariffBroadcaster.sendActiveFare(settings, this);
    }

    public void checkTaxiLock() {
        // Only the package com.syrazo.trippi.quarotec ends with taxi mode disabled, and the other
        // listed packages keep it. The result is stored even when false, and the country code is
        // refreshed only while the lock is set.
        if (settings.hasTrueValue("taximeterlock")) {
            final String packName = getPackageName();
            boolean disable = packName.contentEquals("com.syrazo.trippi.quarotec");
            if (packName.contentEquals("com.syrazo.trippilite"))
                disable = false;
            if (packName.contentEquals("com.ewooks.quanetro"))
                disable = false;
            if (packName.contentEquals("com.syrazo.trippipro"))
                disable = false;
            settings.setBooleanAsString("taximeterdisabled", disable);
            if (disable)
                disableTaxiMode();
            countryCode = AppUtils2.getCountryCode(this);
            new StringBuilder().append("DISABLE TAXI result:").append(disable);
        }
    }

    public void showObdError(final String result) {
        AppUtils.showErrorDialog(result, getString(R.string.obd_connection_error), getString(R.string.back), this);
    }

    @Override
    public void setObdPolling(final boolean polling) {
        // All OBD readouts are reset to their defaults every time. They are hidden only when
        // polling outside taxi mode, and nothing here makes them visible again.
        StringPairHelper.handleFirst("TaxiMEtter", "allOBDDispOff SET DISP OFF");
        try {
            final TextView ecoText = findViewById(R.id.ecodisp);
            final TextView mpgText = findViewById(R.id.mpgdisp);
            final TextView tempText = findViewById(R.id.tempdisp);
            final TextView rpmText = findViewById(R.id.rpmdisp);
            final TextView inTemp = findViewById(R.id.intempdisp);
            HudTextStyler.resetHudStyle(mpgText);
            HudTextStyler.resetHudStyle(tempText);
            HudTextStyler.resetHudStyle(inTemp);
            HudTextStyler.resetHudStyle(rpmText);
            HudTextStyler.resetHudStyle(ecoText);
            mpgText.setText(getString(R.string.mpg_disp_default));
            tempText.setText(getString(R.string.temp_disp_default));
            inTemp.setText(getString(R.string.temp_disp_default));
            rpmText.setText(getString(R.string.four_zero));
            if (polling && !taxiMode) {
                mpgText.setVisibility(View.INVISIBLE);
                tempText.setVisibility(View.INVISIBLE);
                inTemp.setVisibility(View.INVISIBLE);
                rpmText.setVisibility(View.INVISIBLE);
                ecoText.setVisibility(View.INVISIBLE);
                final LinearLayout otherLayout = findViewById(R.id.obdLayout);
                otherLayout.setVisibility(View.GONE);
            }
        } catch (final Exception ex) {
        }
    }
}
