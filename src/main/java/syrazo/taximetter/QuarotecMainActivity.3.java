package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.StringPairHelper;
import app.util.AppUtils;
import app.prefs.Settings2;
import app.prefs.EventLogger;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.fare.TaxiReceipt;
import app.debug.DebugPrefs;
import app.notification.NoteBuilder;
import app.mapping.RouteRenderer;
import app.db.LocalDatabase;
import app.export.FirebaseDriverStore;
import app.quarotec.sync.RestPostTask;
import app.taxi.EarningsFetchTask;
import app.worktime.RefreshListener;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import quanetro.tariff.FareMode;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.DatePickers;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import app.fragments.SellFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;

import syrazo.activitys.BackupActivity;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.TrackerService;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener,
        MapListener, SettingsFragment.SettingsListener, LoginFragment.LoginListener,
        FuelSettingsFragment.FuelSettingsListener, AddStopDescFragment.StopListener,
        TrafficQueryFragment.TrafficQueryListener, HudFragment.HudListener,
        AboutFragment.CloseListener, NavigationFragment.NavigationListener,
        PointListFragment.PointListListener, KmlReadyListener,
        KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener,
        AccountManagerCallback<Bundle>, LoginTask.OnLoginListener, EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener, SellFragment.SellFragmentListener, ShiftDialog.ShiftListener,
        RefreshListener, SplitPriceDialog.SplitFareListener, TrackerService.TrackerCallback {

    public static Settings2 settings;
    public static boolean subscribed = false;
    private Dialog waitDialog;
    private Dialog infoDialog;
    public NotificationManager notificationManager;
    public boolean running;

    private final List<Polyline> routeLines;
    private final Thread workerThread;
    public boolean cloudEnabled;
    public boolean fixedPrice = false;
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

    public int activeRate2;
    public MapView mapView;
    public double activeRate;
    public boolean isBackgroundOk;
    public boolean pendingUpdate;

    private boolean drawing;
    public double fixedPriceValue = 0.0;
    public boolean taxiMode;
    FloatingActionButton fab;
    FloatingActionButton floatingButton;

    FloatingActionButton appendPointButton;
    FloatingActionButton driveFab;
    public View mapRootView;
    MyLocationNewOverlay myLocationOverlay;
    private boolean hasDiscount;
    private LocalDatabase database;
    public TrippiInfo trippiInfo;
    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;
    private FirebaseDriverStore apiClientA;
    private Polyline routeLine;
    private Location lastLocation2;
    private boolean saveInProgress;
    public int counter = 0;
    private FolderOverlay overlayItems;
    private FirebaseAnalytics analytics;
    public boolean tracking = false;
    int zoomLevel = 15;
    private String lastStartTime;
    private long lastCoinCheckTime;

    /**
     * Besides building the HUD fragment, this marks a fragment as open, sets hasDiscount and keeps
     * the screen on, so callers get these side effects too.
     */
    private Fragment createMirrorFragment() {
        fragmentOpen = true;
        hasDiscount = true;
        keepScreenOn();

        Fragment fragment = new HudFragment();
        Bundle args = new Bundle();

        args.putBoolean("mirrormode", settings.hasTrueValue("mirrorhud"));

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the size of the app's SQLite database file as text under "slqdbsize". Any failure,
     * such as a missing file, is swallowed, so the previously stored value stays as it was.
     */
    private void updateDbSize() {

        try {
            String l = getPackageName();
            File data = Environment.getDataDirectory();
            String extra = "//data//" + l + "//databases//" + "syrazoQuarotec";
            File DBFile = new File(data, extra);

            long bytes = AppUtils.folderSize(DBFile);
            // Integer division truncates at each step. For example, 1,572,864 bytes gives 1536 Kb
            // and then 1 Mb, so the stored text is "1Mb", not "1.5Mb".
            long kbytes = bytes / 1024;
            long megabytes = kbytes / 1024;
            String bottomLine = kbytes + "Kb";
            // Below 1024 Kb the size is shown in Kb. A file under 1024 bytes shows as "0Kb".
            if (kbytes >= 1024) {

                bottomLine = megabytes + "Mb";
            }
            settings.saveString("slqdbsize", bottomLine);

        } catch (Exception e) {

        }

    }

    /**
     * The local subscribed shadows the static field. It is true when either the static flag or the
     * "unlimit" setting is set.
     */
    private Fragment createMainFragment() {
        boolean subscribed = (QuarotecMainActivity.subscribed
                || settings.hasTrueValue("unlimit"));

        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle();

        args.putBoolean("btheme", false);
        args.putString("ctheme", "MAP");
        args.putBoolean("running", this.running);
        args.putBoolean("litemode", false);
        args.putBoolean("subs", subscribed);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires API 26+, where NotificationChannel exists. Once a channel with this id exists,
     * Android keeps its sound and importance; calling this again only updates the name and
     * description.
     */
    private void createNotificationChannel2() {
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);

        Uri soundUri =
                Uri.parse("android.resource://com.syrazo.trippi.quarotec/2131886081");

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The same id must be used when posting notifications, or they will not use this channel's
        // sound and badge settings.
        NotificationChannel channel = new NotificationChannel("19483219292", name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        channel.setSound(soundUri, audioAttributes);
        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }

    private boolean fragmentOpen;

    /**
     * If the GPS provider is off, only the dialog is shown and tracking is not started here. A
     * return from the location settings arrives with request code 3033.
     */
    private void ensureGpsEnabled(boolean gpsWanted) {

        LocationManager manager = null;

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.gps_not_found_title);
            alertDialog.setMessage(R.string.gps_not_found_message);
            alertDialog.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            StringPairHelper.handleFirst("TaxiMEtter", "StartGPS");
                            try {
                                final int NO_GPS = 3033;
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, NO_GPS);
                            } catch (Exception ex) {
                                AppUtils.showToast("Unable to open GPS settings", getApplicationContext());

                            }

                        }
                    });

            alertDialog.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Ends the whole process, not just this activity, so any service
                            // running in the same process stops too.
                            System.exit(0);
                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();

        } else if (gpsWanted) {

            new GpsCheckTask().execute();

        } else {

            startTracking();
        }

    }

    /**
     * Records the SDK level only while the stored value is still 0, so it keeps the level from the
     * first run even after an OS upgrade.
     */
    private void setupOsmdroid(ContextWrapper context) {
        int api = android.os.Build.VERSION.SDK_INT;

        if (settings.getIntPref("apiVersion") == 0) {

            settings.setIntPref("apiVersion", api);
        }
        // VERSION_CODES.R is API 30 (Android 11). Below that, osmdroid keeps its default base path
        // and checkApiVersion is not called.
        if (api < Build.VERSION_CODES.R) {
            return; // nothing to do
        }

        // Handle Android 11+ storage for OSMDroid
        File baseDir = new File(context.getFilesDir(), "osmdroid");
        // The return value is ignored; mkdirs returns false when the directory already exists.
        baseDir.mkdirs(); // Create the directory if it doesn't exist

        Configuration.getInstance().setOsmdroidBasePath(baseDir);
        checkApiVersion();
    }

    /**
     * Does nothing unless an overlay already exists. It then builds a new one that takes fixes
     * from both GPS and the "network" provider.
     */
    private void reinitLocationOverlay() {
        if (myLocationOverlay != null) {

            GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(this);
            locationProvider.addLocationSource("network");

            this.myLocationOverlay = new MyLocationNewOverlay(locationProvider, mapView);
            if (!this.myLocationOverlay.isFollowLocationEnabled()) {
                this.myLocationOverlay.enableFollowLocation();
            }

            if (!this.myLocationOverlay.isMyLocationEnabled()) {
                this.myLocationOverlay.enableMyLocation();
            }

            myLocationOverlay.runOnFirstFix(new Runnable() {

                @Override
                public void run() {
                    String.format("First location fix: %s",
                            myLocationOverlay.getLastFix());
                }
            });
        }

    }

    /**
     * Sets up the drawer header. With "cloud" off, the header opens BackupActivity (request code
     * 9999). With it on, the header opens the LOGIN fragment and closes the drawer.
     */
    private void setupNavigationDrawer() {
        NavigationView navView = findViewById(R.id.nav_view);
        if (navView != null) {
            navView.setNavigationItemSelectedListener(this);
        }

        if (navView != null) {
            mapRootView = navView.inflateHeaderView(R.layout.nav_header_quarotec_main);
        }

        cloudEnabled = settings.hasTrueValue("cloud");

        // The listener reads the cloudEnabled field when clicked, not when this method ran, so
        // later changes to the field change what a click does.
        if (mapRootView != null) {
            mapRootView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (!cloudEnabled) {
                        try {
                            Intent intent;
                            intent = new Intent(getBaseContext(), BackupActivity.class);

                            QuarotecMainActivity.this.startActivityForResult(intent, 9999);
                        } catch (Exception ex) {
                            AppUtils.showToast("Unable to open Google login!?", getApplicationContext());
                            reportError(ex.toString(), "GOOGLE");
                        }
                    } else {


                        Fragment fragment = fragmentForTag("LOGIN");
                        pushFragment(fragment, true, "LOGIN");
                        if (drawerLayout == null) {

                            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                        }

                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                        if (drawerToggle != null) {

                            // Turning off the drawer indicator while the LOGIN fragment is shown
                            // replaces the hamburger icon.
                            drawerToggle.setDrawerIndicatorEnabled(false);
                        }
                    }

                }
            });


        }
        if (!settings.hasTrueValue("cloud")) {
            // These lookups can return null, and any exception here is swallowed, so a missing
            // header view leaves the drawer text unchanged.
            try {
                TextView userName = (TextView) mapRootView.findViewById(R.id.drawerusername);
                TextView user = (TextView) mapRootView.findViewById(R.id.drawerlogin);
                TextView vechile = (TextView) mapRootView.findViewById(R.id.drawervechile);
                String ui = settings.getStringValue("guname", false);
                // A stored name of 0 or 1 characters counts as not logged in.
                if (ui.length() > 1) {
                    userName.setText(ui);
                    user.setVisibility(View.GONE);
                } else {
                    if (userName != null) {
                        userName.setVisibility(View.VISIBLE);
                        userName.setText(R.string.login_to_cloud);
                    }

                    if (vechile != null) {
                        vechile.setVisibility(View.GONE);
                    }

                    if (user != null) {
                        if (ui.length() > 1) {
                            user.setVisibility(View.VISIBLE);
                        } else {
                            user.setVisibility(View.GONE);
                        }
                    }

                    if (!taxiMode) {
                        if (fab != null) {


                            fab.hide();
                        }
                    }
                }

            } catch (Exception e) {
            }

            try {
                Menu menu = navView.getMenu();
                if (menu != null) {
                    MenuItem settings = menu.findItem(R.id.nav_backup);
                    MenuItem cloud = menu.findItem(R.id.nav_cloud);

                    // With cloud off, backup stays visible and the cloud entry is hidden. The
                    // cloud-on branch below shows both.
                    settings.setVisible(true);
                    cloud.setVisible(false);

                }
            } catch (Exception e) {

            }

            // cloud off
        } else {
            TextView userName = (TextView) mapRootView.findViewById(R.id.drawerusername);
            TextView user = (TextView) mapRootView.findViewById(R.id.drawerlogin);
            TextView vechile = (TextView) mapRootView.findViewById(R.id.drawervechile);

            // Counts as logged in when the "logedin" flag is set or the stored token is longer
            // than one character. Both cases show the user name and vehicle id.
            if (!(settings.hasTrueValue("logedin"))) {
                if (settings.getStringValue("token", false).length() <= 1) {
                    StringPairHelper.handleFirst("TaxiMetter", "SHOW LOGIN 4");

                    if (userName != null) {
                        userName.setVisibility(View.VISIBLE);
                        userName.setText(R.string.login_to_cloud);
                    }

                    if (vechile != null) {
                        vechile.setVisibility(View.GONE);
                    }

                    if (user != null) {
                        user.setVisibility(View.VISIBLE);
                    }
                    if (!taxiMode) {
                        if (fab != null) {


                            fab.hide();
                        }
                    }
                } else {
                    StringPairHelper.handleFirst("TaxiMetter", "GET LOGIN INFO");
                    userName.setText(settings.getStringValue("uname", false));
                    userName.setVisibility(View.VISIBLE);
                    user.setVisibility(View.GONE);

                    String vechileNym = settings.getStringValue("vechileid", false);
                    // A vehicle id of one character or less is treated as unset and hidden.
                    if (vechileNym.length() > 1) {
                        vechile.setVisibility(View.VISIBLE);
                        vechile.setText(vechileNym);
                    } else vechile.setVisibility(View.GONE);
                }

            } else {
                StringPairHelper.handleFirst("TaxiMetter", "GET LOGIN INFO");
                userName.setText(settings.getStringValue("uname", false));
                userName.setVisibility(View.VISIBLE);
                user.setVisibility(View.GONE);
                String vechileNym = settings.getStringValue("vechileid", false);
                if (vechileNym.length() > 1) {
                    vechile.setVisibility(View.VISIBLE);
                    vechile.setText(vechileNym);
                } else vechile.setVisibility(View.GONE);


            }
            try {
                Menu menu = navView.getMenu();
                if (menu != null) {
                    MenuItem settings = menu.findItem(R.id.nav_backup);
                    MenuItem cloud = menu.findItem(R.id.nav_cloud);

                    settings.setVisible(true);
                    cloud.setVisible(true);

                }
            } catch (Exception e) {

            }


        }


    }

    /**
     * Sets saveInProgress and shows the progress bar. After 3000 ms it calls finishWait(false)
     * and, in taxi mode, applies FareMode.NORMAL.
     */
    private void scheduleDelayedStart() {
        saveInProgress = true;
        ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
        progressBarWait.setVisibility(View.VISIBLE);
        // A Handler created without a Looper binds to the calling thread's Looper, so this must be
        // called on a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {

                finishWait(false);
                if (taxiMode) {
                    if (taxiMode) {

                        applyFareMode(FareMode.NORMAL);
                    }
                    int count = AppState.sessionCount;
                }
            }
        }, 3000);

    }

    /**
     * In OBD mode this does nothing. Otherwise it only prepares the PendingIntent and the
     * notification manager.
     */
    private void setupForegroundNotification() {
        if (!settings.isOdb()) {
            try {

                Intent notificationIntent = new Intent(this, QuarotecMainActivity.class);

                // SINGLE_TOP makes a tap reuse this activity when it is already on top instead of
                // stacking a new instance.
                notificationIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // API 31+ requires an explicit mutability flag on a PendingIntent, or creation
                // throws.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 10, notificationIntent, PendingIntent.FLAG_MUTABLE);


                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            } catch (Exception e) {
                StringPairHelper.handleFirst("TaxiMEtter", "Error:" + e.toString());

            }
        } else {
            StringPairHelper.handleThird("TaxiMetter", "OBD enable not show notification from activity");

        }
    }

    /**
     * Starts the OBD service only when it is not already running. A repeat call leaves a running
     * service with the extras it was first started with.
     */
    private void startObdService(String call) {
        StringPairHelper.handleFirst("TaxiMetter", "startOBDService:" + call);

        EventLogger.logEvent(this, "StartOBD");


        if (!isServiceRunning(this)) {
            TextView t = (TextView) findViewById(R.id.pollstate);
            t.setVisibility(View.VISIBLE);
            t.setText(getString(R.string.waiting_obd));
            ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);

            progressBarWait.setVisibility(View.VISIBLE);

            // The extras are a snapshot of the settings and flags at this moment. Changing these
            // fields later does not reach the service through this intent.
            Intent intent = new Intent(getBaseContext(), OBDService.class);
            intent.putExtra("BTHADP", settings.getBtName());
            intent.putExtra("BTHADDR", settings.getBthAddress());
            intent.putExtra("MULTI", settings.getDistanceCalObd());
            intent.putExtra("MPGEN", settings.isMpgMode());
            intent.putExtra("INTEMP", settings.getBooleanPref("TEMPINDisp"));
            intent.putExtra("LEGACY", settings.isMpgLegacy());
            intent.putExtra("LITRE", settings.getEngineLitre());
            intent.putExtra("UPDATECYCLE", settings.getUpdateCycle());
            intent.putExtra("FASTER", false);
            intent.putExtra("FUEL", settings.getFuelType());
            intent.putExtra("AUTORUN", settings.getBooleanFromStore("autoconnect"));
            intent.putExtra("AIRPORTMODE", airportMode);
            intent.putExtra("AUTOSTART", false);
            intent.putExtra("ZERORUN", zeroRun);

            intent.putExtra("E1", e1Enabled);
            intent.putExtra("E2", e2Enabled);
            intent.putExtra("E3", e3Enabled);
            intent.putExtra("E4", e4Enabled);
            intent.putExtra("E5", e5Enabled);
            intent.putExtra("E6", e6Enabled);
            intent.putExtra("E7", e7Enabled);
            intent.putExtra("E8", e8Enabled);

            intent.putExtra("ACTIVERATE", activeRate2);
            intent.putExtra("FIXED", fixedPrice);
            intent.putExtra("FIXEDPRICE", fixedPriceValue);

            // A service started this way must call startForeground within a few seconds, or
            // Android stops it.
            ContextCompat.startForegroundService(getBaseContext(), intent);
            refreshObdView();
        }

        StringPairHelper.handleFirst("TaxiMEtter", "startOBDService end");

    }


    /**
     * duration only selects the note style; the display time is always 10000 ms.
     */
    private void showNote(String message, final int duration) {
        NoteBuilder
                .create(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.taxi)
                .setText(message)
                .setStyle(duration).setDuration(10000L)
                .show();
    }

    /**
     * Resets and starts a trip. It clears the previous route before initRoute and sets zoom to 15,
     * then configures the buttons, analytics and the OBD readouts.
     */
    private void startProcedure2(boolean show, boolean extra) {
        // The "taximode" setting here is read separately from the taxiMode field, and the button
        // logic below depends on both.
        boolean quanetro = settings.hasTrueValue("taximode");

        if (myLocationOverlay != null) {
            setupMyLocationOverlay();
        }
        AppState.debugFlag = false;

        settings.setBooleanAsString("layover", false);
        if (quanetro) {
            try {
                new DebugPrefs(getApplicationContext()).save(new TaxiReceipt());
            } catch (Exception ex) {

            }
        }
        try {
            sendLocationToFirebase2(lastLocation2);
        } catch (Exception e) {

        }
        if (!taxiMode) {
            if (driveFab != null) {
                driveFab.show();
            }
        }

        // When the "taximode" setting is on, floatingButton is shown only if the taxiMode field is
        // false; appendPointButton is always hidden in that case.
        if (settings.hasTrueValue("taximode")) {

            if (!taxiMode) {
                floatingButton.show();
            }
            appendPointButton.hide();
        } else {
            floatingButton.hide();

            appendPointButton.show();
        }
        try {

            Date date = new Date();
            String currentTimeString = DateFormat.getDateTimeInstance()
                    .format(date);
            this.lastStartTime = currentTimeString;
        } catch (Exception e) {

        }
        activeRate = settings.getDoublePref("activerate");

        isBackgroundOk = false;

        RouteRenderer.clearRoute(mapView, overlayItems, routeLines);

        TextView eco = (TextView) findViewById(R.id.ecodisp);
        TextView mpg = (TextView) findViewById(R.id.mpgdisp);
        TextView tmp = (TextView) findViewById(R.id.tempdisp);
        TextView rpm = (TextView) findViewById(R.id.rpmdisp);
        TextView intp = (TextView) findViewById(R.id.intempdisp);
        LinearLayout obd = (LinearLayout) findViewById(R.id.obdLayout);

        try {

            mapView.getController().setZoom(15.0);
        } catch (Exception e) {

            Log.e("MAPZOOM2", e.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("MAPZOOM2", e.toString());
        }
        setNavigationVisible(true);

        StringPairHelper.handleFirst("START", "startProcedure() sound" + show);

        try {
            // System.gc() is only a hint to the VM and may do nothing.
            System.gc();
        } catch (Exception e) {

            Log.e("Taximetter", "cant' cleat GC");

        }

        this.drawing = true;

        RouteRenderer.initRoute(extra, mapView, routeLine, this);

        keepScreenOn();

        StringPairHelper.handleFirst("TaxiMetter", "startProcedure() 2");

        resetDisplays();
        // running and the stored running flag are set only when not in OBD mode; in OBD mode this
        // method leaves them unchanged.
        if (!settings.isOdb()) {
            settings.setRunning(true);
            this.running = true;

            if (taxiMode) {
                analytics.setUserProperty("starttrip",
                        "TAXI");
            } else {
                analytics.setUserProperty("starttrip",
                        "NORMAL");
            }
            if (analytics != null) {

                EventLogger.logEvent(this, "SrartGPS");
            }


        } else {
            if (taxiMode) {
                analytics.setUserProperty("starttrip", "OBDGL-AJOKKITAXI");
            } else {
                analytics.setUserProperty("starttrip", "OBDGL-QUAROTEC");
            }

        }
        if ((!settings.isOdb())) {
            setupForegroundNotification();

        }

        StringPairHelper.handleFirst("TaxiMetter", "startProcedure() end");
        try {
            if ((settings.getBooleanPref("ECODisp"))) {
                eco.setVisibility(View.VISIBLE);
            }

            if ((settings.getBooleanPref("MPGDisp"))) {
                mpg.setVisibility(View.VISIBLE);

            }
            if ((settings.getBooleanPref("TEMPDisp"))) {
                tmp.setVisibility(View.VISIBLE);

            }
            if ((settings.getBooleanPref("INTEMPDisp"))) {
                intp.setVisibility(View.VISIBLE);

            }

            if ((settings.getBooleanPref("RPMDisp"))) {
                rpm.setVisibility(View.VISIBLE);

            }
            // This hide pass follows the show pass, so each readout ends up matching its
            // preference whatever its previous visibility was.
            if (!settings.getBooleanPref("ECODisp")) {
                eco.setVisibility(View.GONE);
            }

            if (!settings.getBooleanPref("MPGDisp")) {
                mpg.setVisibility(View.GONE);
            }
            if (!settings.getBooleanPref("TEMPDisp")) {
                tmp.setVisibility(View.GONE);
            }
            if (!settings.getBooleanPref("INTEMPDisp")) {
                intp.setVisibility(View.GONE);
            }
            if (!settings.getBooleanPref("RPMDisp")) {
                rpm.setVisibility(View.GONE);
            }

            // Without OBD, all readouts are hidden regardless of preferences.
            if (!settings.isOdb()) {
                eco.setVisibility(View.GONE);
                mpg.setVisibility(View.GONE);
                tmp.setVisibility(View.GONE);
                intp.setVisibility(View.GONE);
                rpm.setVisibility(View.GONE);
                // INVISIBLE keeps the OBD layout's space, unlike the GONE used for the single
                // readouts.
                obd.setVisibility(View.INVISIBLE);
            } else {
                obd.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

            reportError(e.toString(), "ECO");
        }

    }

}
