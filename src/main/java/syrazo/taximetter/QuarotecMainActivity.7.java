package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import app.quarotec.sync.RestPostTask;
import app.database.LocalDatabase;
import app.export.AppRater;
import app.export.FirebaseDriverStore;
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
import app.prefs.DialogHelper;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.BluetoothHeadsetUtils;
import java.util.ArrayList;
import java.util.List;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import quanetro.tariff.FareMeter.FareMode;
import quanetro.tariff.TariffDisplay;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class QuarotecMainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        DatePickers.DriveEventListener,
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
        LoginTask.LoginListener, EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener,
        ExtraTaxesFragment.SellFragmentListener,
        ShiftDialog.ShiftListener,
        WorkTimeDialogs.RefreshListener,
        SplitPriceDialog.SplitDialogListener,
        TrackerService.TrackerCallback {

    /**
     * Static, so every instance and every caller shares the same preferences and license state.
     */
    public static Settings2 preferences;
    public static boolean hasLicense;

    public static int driveCount;
    private Dialog firstDialog;
    FloatingActionButton fab;
    FloatingActionButton fab3;
    FloatingActionButton fab2;
    FloatingActionButton fab4;
    public MapView mapView;

    private ArrayList<OverlayItem> overlayItems;
    private FolderOverlay layer1;

    public Location lastLocation;

    public int counter = 0;

    private LocalDatabase database;

    public boolean tracking = false;
    private boolean busy = false;
    private boolean isSearching = false;
    public BillingManager activityHelper;

    private Thread trackerThread;

    public SoundPlayer audioHelper;

    public boolean active = false;
    public double fixedPriceValue = 0.0;
    private long lastFixTime;

    private FirebaseDriverStore apiClientA;


    private BluetoothHeadsetCallback headsetCallback;

    private final Thread currentLocTread;
    private final Thread directionThread;


    private boolean isLoaded;
    private boolean dashboardActive;

    private boolean autoFollow;
    public boolean unlimited;
    public boolean running;

    public Fragment currentFragment2;
    public Fragment previousFragment;
    private boolean saveInProgress;
    private boolean dialogShown;

    private boolean hasDiscount;
    public boolean isSoundOn;
    public boolean isExpanded;
    public boolean landscape;

    public boolean taxiMode;
    public int priceMode;
    public double[] coordinates;
    public double[] coordinates2;
    public double activeRate;
    private final List<Double> rateHistory;


    public TariffDisplay fareCalculator2;

    public boolean hideSplash;

    boolean bound;
    String lastTag;
    private final BroadcastReceiver receiver;
    private final BroadcastReceiver frontReceiver;

    private FirebaseAuth auth;
    String driverId;

    private long lastSaveTime;

    /**
     * Only connect events are logged. Both disconnect callbacks do nothing.
     */
    public class BluetoothHeadsetCallback extends BluetoothHeadsetUtils {

        public BluetoothHeadsetCallback(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {

        }

        @Override
        public void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {
            StringPairHelper.handleFirst("SCO", "HEADESET CONNECTED SCO");
        }

        @Override
        public void onScoDisconnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {

        }

        @Override
        public void onScoConnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {
            StringPairHelper.handleFirst("SCO", "CONNECTED SCO");
        }
    }

    /**
     * Removes map overlays by class name. Any exception is logged and reported instead of thrown.
     * Navigation controls are shown again only when no trip is running.
     */
    private void clearOverlays(){

        try {

            for (int i = 0; i < mapView.getOverlays().size(); i++) {
                mapView.getOverlays().remove(i);

                FolderOverlay f2;

                if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("FolderOverlay")) {
                    f2 = (FolderOverlay) mapView.getOverlays().get(i);

                    mapView.getOverlays().remove(i);
                }

                if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("RadiusMarkerClusterer")) {
                    StringPairHelper.handleFirst("NAV", "Remove RadiusMarkerClusterer");
                }

                if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("Polyline")) {
                    StringPairHelper.handleFirst("NAV", "Remove Polyline");
                    mapView.getOverlays().remove(i);
                }

                if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("DirectedLocationOverlay")) {
                    StringPairHelper.handleFirst("NAV2", "Remove DirectLocationOverlay");
                    mapView.getOverlays().remove(i);
                }
                if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("MyItemizedOverlay")) {
                    StringPairHelper.handleFirst("NAV", "Remove MyItemizedOverlay");
                    mapView.getOverlays().remove(i);
                }


            }

        }catch (Exception ex){

            Log.e("NAV2", "Erro close nav! " + ex.toString());
            reportError("NAV2",ex.toString());

        }


        try{

            StringPairHelper.handleFirst("TaxiMetter", "Call LocateMe RemoveRoutes");

        }catch (Exception ex){

            reportError("NAV2",ex.toString());

        }

        if(!running) {
            setNavigationVisible(true);
        }

    }
    
    /**
     * Does nothing in taxi mode. Otherwise it flips the drive data panel and bottom bar, and the
     * buttons are shown again only while a trip is running.
     */
    private void toggleDriveData() {

        if (preferences.hasTrueValue("taximode")) {
            return;
        }

        LinearLayout driveData = findViewById(R.id.driveData);
        LinearLayout bottombar = findViewById(R.id.bottombar);

        if (dashboardActive) {

            driveData.setVisibility(View.GONE);
            bottombar.setVisibility(View.GONE);

            fab.hide();
            fab3.hide();

            dashboardActive = false;
        } else {

            driveData.setVisibility(View.VISIBLE);
            bottombar.setVisibility(View.VISIBLE);
            if (running) {
                fab.show();
                fab3.show();
            }
            dashboardActive = true;

        }

    }

    /**
     * Resets the fare and distance readouts to zero, but only in taxi mode. The distance unit
     * follows the metric setting. The free text field is hidden when the stored text is empty.
     * Missing views are ignored through the empty catch.
     */
    private void resetDisplays() {

        StringPairHelper.handleFirst("TaxiMetter", "initialize");

        if (preferences.hasTrueValue("taximode")) {

            try {

                TextView txt = findViewById(R.id.fareBtxt);
                txt.setText("00.00");

                TextView distText = findViewById(R.id.distanceBtxt);
                if (preferences.isMetric()) {
                    distText.setText("0 km");
                } else {
                    distText.setText("0 M");
                }

                TextView freeField = findViewById(R.id.freefield);

                String free = preferences.getStringOr("freefield", "");

                freeField.setText(free);

                if (free.length() == 0) {

                    freeField.setVisibility(View.GONE);

                } else {

                    freeField.setVisibility(View.VISIBLE);
                }

            }catch(Exception ex)

            {

            }

        }
    }

    /**
     * Unlike toggleDriveData, this always hides the panel and buttons and leaves dashboardActive
     * false. It still does nothing in taxi mode.
     */
    private void hideDriveData() {

        if (preferences.hasTrueValue("taximode")) {
            return;
        }

        LinearLayout driveData = findViewById(R.id.driveData);
        LinearLayout bottombar = findViewById(R.id.bottombar);

        driveData.setVisibility(View.GONE);
        bottombar.setVisibility(View.GONE);
        fab.hide();
        fab3.hide();

        dashboardActive = false;


    }

    /**
     * The stored apiVersion is only updated when the device reports SDK 30. For example, stored 29
     * and device 30 shows the permission reset dialog once and stores 30, so the next launch stays
     * silent. Stored 29 on a device at 31 shows nothing and stores nothing.
     */
    private void checkApiVersion() {
        int version = Build.VERSION.SDK_INT;
        int old = preferences.getIntPref("apiVersion");

        Log.e("APIVERSION", version + " " + old);

        if (old < version) {

            if (version == 30) {
                showAlertDialog("INFO", getString(R.string.resetpermssions));
                preferences.setIntPref("apiVersion", version);
            }
        }

    }

    /**
     * Loads day and night tariff tables along with the price mode. In both modes activeRate ends
     * up as the first entry of the day table.
     */
    private void loadRates() {

        initializeDefaults();

        coordinates = preferences.getTariffs();
        coordinates2 = preferences.getNightTariffs();

        priceMode = preferences.getIntPref("taxipricemode");

        if (taxiMode) {
            if (priceMode == 20) {
                activeRate = coordinates2[0];
            }

            activeRate = coordinates[0];


        } else {
            activeRate = coordinates[0];
        }

        refreshStatusIcon();

    }

    /**
     * Puts the UI and state into a running trip. It hides both start buttons, shows the big stop
     * button outside taxi mode, and marks running both in memory and in preferences. Any exception
     * is swallowed. If it comes before the running flag is set, the trip is not marked running.
     */
    private void resumeOnObd(boolean auto) {

        try {

            AppCompatButton btnBig = findViewById(R.id.bigStopButton);
            AppCompatButton btnDrivePrivate = findViewById(R.id.startWorkDrive);
            AppCompatButton btnDriveWork = findViewById(R.id.startPrivateDrive);
            StringPairHelper.handleFirst("TaxiMetter", "resumeOBD");
            btnDriveWork.setVisibility(View.GONE);
            btnDrivePrivate.setVisibility(View.GONE);

            if (!taxiMode)
                btnBig.setVisibility(View.VISIBLE);

            if (taxiMode) {

                // The fare mode is switched to RUNNING unless sound is on and the view is expanded
                // at the same time.
                if (!isSoundOn || !isExpanded)
                    setFareMode(FareMode.RUNNING);



            }

            StringPairHelper.handleFirst("START", "Resume on OBD ");
            startProcedure2(false, false);

            StringPairHelper.handleFirst("TaxiMetter", "OBD RUN running state:");

            setupForegroundNotification();

            running = true;
            preferences.setRunning(true);

            // The first dialog is cancelled only for an automatic resume and only when it has been
            // shown.
            if (auto && dialogShown) {
                if (firstDialog != null)
                    firstDialog.cancel();
            }


        } catch (Exception ex) {

        }

    }

    private void initDriveButtons() {
        try {
            final AppCompatButton btnBig = findViewById(R.id.bigStopButton);

            // Only a long press starts or stops a drive. A short tap just shows a hint toast.
            btnBig.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    toggleDrive(true, false);


                    return true;
                }
            });

            btnBig.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AppUtils.showToast(getString(R.string.start_stop_notifi), getApplicationContext());

                }
            });


            // The button held in btnDriveWork is R.id.startPrivateDrive and starts a drive with
            // workDrive set to false.
            final AppCompatButton btnDriveWork = findViewById(R.id.startPrivateDrive);

            btnDriveWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new drive cannot start while a save is in progress. This private button
                    // puts the fare mode back to NORMAL, while the work button below sets RUNNING.
                    if (saveInProgress) {
                        StringPairHelper.handleFirst("STOP", "PREVENT START");
                        AppUtils.showToast(getString(R.string.save_in_progress), getApplicationContext());
                        if (taxiMode) {
                            setFareMode(FareMode.NORMAL);

                        }
                    } else {
                        preferences.setWorkDrive(false);

                        try {

                            toggleDrive(true, false);
                            if (taxiMode)
                                ;

                        } catch (Exception ex) {
                            reportError(ex.toString(), "DriveButtons");
                        }

                    }
                }
            });


            // The button held in btnDriveWorkTime is R.id.startWorkDrive and starts a drive with
            // workDrive set to true.
            final AppCompatButton btnDriveWorkTime = findViewById(R.id.startWorkDrive);

            btnDriveWorkTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (saveInProgress) {
                        StringPairHelper.handleFirst("STOP", "PREVENT START");

                        AppUtils.showToast(getString(R.string.save_in_progress), getApplicationContext());

                        if (taxiMode) {
                            setFareMode(FareMode.RUNNING);

                        }

                    } else {

                        preferences.setWorkDrive(true);
                        toggleDrive(true, false);

                        try {
                            if (taxiMode)
                                ;

                        } catch (Exception ex) {
                            reportError(ex.toString(), "DriveButtons");
                        }

                    }
                }
            });


            if (taxiMode) {


                ImageButton googleMapsBtn = findViewById(R.id.googlemaps);
                if (googleMapsBtn != null) {
                    googleMapsBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            
                            toggleHeadDisplay();
                        }
                    });
                }

            }

        } catch (Exception ex) {
            reportError("InitiButtons", ex.toString());
        }

    }

    /**
     * The device is stored first and then marked as saved, so the saved flag never refers to an
     * earlier device.
     */
    private void saveObdDevice(String name, String mac) {
        preferences.setBtDevice(name, mac);
        preferences.setBthSaved(true);
    }

    private void initBottomNav() {
        if (taxiMode) {
            BottomNavigationView bottomNavigationView = findViewById(R.id.BottomnavigationView);
            if (bottomNavigationView != null)
                bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.navigation_start: {

                                boolean unlimit = preferences.getBooleanFromStore("unlimit");

                                // Starting a drive needs a license, a positive driveCount or the
                                // "unlimit" flag. A zero or negative count without either of the
                                // others opens the store dialog instead.
                                if (!hasLicense && driveCount <= 0 && !unlimit) {
                                    activityHelper.showStoreDialog();
                                } else {
                                    routeToStartScreen();
                                }

                                break;

                            }
                            case R.id.navigation_menu: {

                                // The mock location check runs before the network time check, and
                                // both apply only in taxi mode. Either failure shows its warning
                                // instead of the screen.
                                if (taxiMode && AppUtils2.isMockLocationEnabled(getApplicationContext())) {

                                    showMockLocationWarning();

                                } else {

                                    if (taxiMode && !AppUtils2.isNetworkTimeValid(getApplicationContext())) {

                                        showNetworkTimeWarning();

                                    } else {

                                        // Without an open shift ("shiftrun"), the menu and payment
                                        // items both fall back to the main screen.
                                        if (preferences.hasTrueValue("shiftrun")) {
                                            showTariff();
                                        } else {
                                            showMainScreen();
                                        }
                                    }
                                }
                                break;

                            }

                            case R.id.navigation_payment: {

                                if (taxiMode && AppUtils2.isMockLocationEnabled(getApplicationContext())) {

                                    showMockLocationWarning();

                                } else {

                                    if (taxiMode && !AppUtils2.isNetworkTimeValid(getApplicationContext())) {

                                        showNetworkTimeWarning();

                                    } else {

                                        if (preferences.hasTrueValue("shiftrun")) {

                                            // While a trip is running, payment opens the split
                                            // payment dialog. Otherwise it opens the payment
                                            // screen.
                                            if (running) {
                                                Log.e("TAXI", "SPLITPAYMENT");
                                                showSplitPaymentDialog();
                                            } else
                                                showPayment(false, false);
                                        } else {
                                            showMainScreen();
                                        }
                                    }
                                }

                                break;
                            }
                            default:
                                break;


                        }

                        // Returning false leaves the tapped bottom navigation item unselected, so
                        // the bar's highlight never moves.
                        return false;
                    }


                });
        }
    }

    private void setupActivity() {


        // Setup runs once per instance. Tracking is only set to true near the end of this method,
        // so any later call returns here without registering listeners or reloading tariffs again.
        if (tracking)
            return;

        fareCalculator2 = new TariffDisplay(this);
        audioHelper = new SoundPlayer(this);
        // While this activity is in front, the volume keys adjust the notification stream.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        isLoaded = preferences.isTrueDefault("maptilt");

        headsetCallback = new BluetoothHeadsetCallback(this);

        initDriveButtons();
        loadRates();
        resetDisplays();
        showSubscribeDialog();
        try {

            // Offline, the license falls back to the stored "subs" flag. Online, hasLicense keeps
            // whatever value it already had.
            if (!AppUtils.isNetworkConnected(this)) {
                hasLicense = preferences.hasTrueValue("subs");
            }

        } catch (Exception ex) {
        }


        try {

            // Any earlier registration of frontReceiver is dropped before it is registered again,
            // so repeated setup never leaves it registered twice for the same filter.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(frontReceiver);

        } catch (Exception ex) {

        }

        try {

            IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            LocalBroadcastManager.getInstance(this).registerReceiver(frontReceiver, filter);

        } catch (Exception ex) {

        }

        try {

            TextView tarifBtn = findViewById(R.id.tarifBtxt);
            LinearLayout tarifLayout = findViewById(R.id.tarifLayout);

            if (tarifBtn != null) {


                tarifBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        setTariffShown(false);


                        if (priceMode == 20) {

                            fareCalculator2.changeTariff(false, 0, false, priceMode);

                        } else {

                            fareCalculator2.changeTariff(false, 0, false, priceMode);

                        }


                    }
                });

            }

            if (tarifLayout != null) {

                tarifLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        setTariffShown(false);

                        if (priceMode == 20) {

                            fareCalculator2.changeTariff(false, 0, false, priceMode);

                        } else {

                            fareCalculator2.changeTariff(false, 0, false, priceMode);

                        }

                    }
                });

            }

            // Tariffs are reloaded here, and the active rate is reset to the first day tariff
            // whatever priceMode is. The rate is also stored as "activerate".
            coordinates = preferences.getTariffs();
            coordinates2 = preferences.getNightTariffs();
            activeRate = coordinates[0];
            preferences.setDoublePref("activerate", activeRate);

            Log.e("TAXISTATE", "tarifBtxt 2");

            // tarifBtn may be null here. Any exception in this block ends in the catch, which only
            // logs it.
            tarifBtn.setText(String.valueOf(activeRate));


        } catch (Exception ex) {

            Log.e("init", ex.toString());


        }

        if (taxiMode) {

            fareCalculator2.changeTariff(true, 1, false, priceMode);
            setTariffShown(false);


        }


        // priceMode is read again from the store after the tariff display has been set up, so code
        // that runs later sees the stored mode.
        priceMode = preferences.getIntPref("taxipricemode");


        setObdPolling(true);

        updateTaxiLayout();


        ImageButton autoFollowButton = findViewById(R.id.autoFollow);
        if (autoFollowButton != null) {
            autoFollowButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (autoFollow) {
                        autoFollow = false;
                        autoFollowButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_baseline_gps_fixed_24));
                    } else {
                        autoFollow = true;
                        autoFollowButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_baseline_gps_off_24));
                        setNavigationVisible(true);
                    }
                }

            });
        }

        // unlimited is only ever set to true here and is never cleared.
        if (preferences.getBooleanFromStore("unlimit")) {
            unlimited = true;
        }

        // Trip resume takes priority. A resumable trip or the "nokfinalize" flag both resume the
        // meter, and only otherwise does the rater or splash handling run.
        if (canResumeTrip(this)) {
            StringPairHelper.handleFirst("START", "call resume CHECK");
            resumeOnObd(preferences.isOdb());
        } else if (preferences.getBooleanRaw("nokfinalize")) {
            resumeOnObd(preferences.isOdb());
        } else {
            // When the splash is hidden or a discount applies, the rater is skipped. The one-shot
            // "hidesplash" flag is cleared and the screen orientation is locked to the stored
            // orientation.
            if (!hasDiscount && !hideSplash) {
                AppRater.appLaunched(this);
            } else {
                hideSplash = false;
                preferences.setBooleanAsString("hidesplash", false);
                if (landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
        }

        try {

            // The terms dialog and the permission check are skipped when "nokfinalize" is set. In
            // that case only a toast tells the driver that the last trip was resumed.
            if (!preferences.getBooleanRaw("nokfinalize")) {

                if (preferences.getBooleanDefaultTrue("showterms")) {
                    new DialogHelper(this, this).showTermsDialog(false, this);
                } else {
                    // Permissions are checked only after the first run. On the first run this call
                    // is skipped.
                    if (!preferences.isFirstTime())
                        checkPermissions();
                }

            } else {

                AppUtils.showToast("!!RESUMED TO LAST TRIP AFTER CRASH!!", this);

            }

        } catch (Exception ex) {

        }

        finishInit();
        updateLayoutVisibility();

        // Set only after finishInit and the layout update, so the early return at the top applies
        // only once the full setup has run.
        tracking = true;

        // One analytics event is logged per launch, depending on whether a subscription or
        // unlimited flag is stored. Failures are only logged.
        if (preferences.hasTrueValue("subs") || preferences.hasTrueValue("unlimit")) {

            try {

                Log.e("INIT", "SUBS");

                FirebaseAnalytics itsAnal = FirebaseAnalytics.getInstance(getApplicationContext());

                itsAnal.a("paying_customer", null);

            } catch (Exception ex) {

                Log.e("START_VIEW", "SUB" + ex.toString());
            }


        } else {

            try {

                Log.e("INIT", "NOSUBS");

                FirebaseAnalytics itsAnal = FirebaseAnalytics.getInstance(getApplicationContext());

                itsAnal.a("not_paying_customer", null);

            } catch (Exception ex) {

                Log.e("START_VIEW", "NOSUB" + ex.toString());
            }


        }

    }

}
