package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.prefs.Settings2;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.export.FirebaseDriverStore;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import logging.EventLogger;

import app.prefs.KmlLoadedListener;

import app.fragments.PointListFragment;
import app.fragments.TrafficQueryFragment;
import app.fragments.NavigationFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.AddStopDescFragment;
import app.fragments.AboutFragment;
import app.fragments.LoginFragment;
import app.fragments.OdometerFragment;
import app.fragments.DatePickers;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.ExtraTaxesFragment;
import app.prefs.KmlReadyListener;
import app.quarotec.sync.RestPostTask;
import app.taxi.EarningsFetchTask;
import app.worktime.WorkTimeDialogs;
import ridedetail.RideListFragment;
import taxi.account.LoginTask;
import taxi.account.StatusTask;

public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener,
        MapListener, SettingsFragment.SettingsListener,
        AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener, FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener,
        PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener,
        RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener,
        ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {

    public static String countryCode = "";
    public static boolean isPaused;
    public static Settings2 preferences;
    public static Dialog infoDialog;
    /**
     * Holds the application context rather than the activity, so this static field does not keep a
     * destroyed activity alive.
     */
    private static Context appContext;
    private static BluetoothSocket bluetoothSocket;
    private static boolean bluetoothConnected;
    public boolean messagesEnabled;
    public boolean taxiMode;
    public boolean hideSplash;
    FloatingActionButton driveFab;
    FloatingActionButton appendPointButton;
    FloatingActionButton fab;
    FloatingActionButton floatingButton;
    FloatingActionButton fab2;
    public NotificationManager notificationManager;
    public Location lastLocation;
    public BillingManager activityHelper;

    public boolean isExpanded;
    public boolean isTollRoad;
    public Boolean customFeesOnUse = Boolean.FALSE;
    public Boolean transponderMode = Boolean.FALSE;
    public boolean active = false;
    public String driverName = "";
    public long elapsedTime2;
    public int count = 0;
    public boolean started = false;
    private boolean loaded = false;
    private boolean restored = false;
    int zoomLevel = 15;
    String planType = "FREE";
    public double distance = 0.0;
    private final Thread updateThread;
    private final Thread timerThread;
    public final int requestCode;
    private final List<Integer> selectedIds;
    private final BroadcastReceiver serviceReceiver;
    private Dialog receiptDialog;
    private Dialog firstDialog;
    private FirebaseAnalytics analytics;
    private boolean fragmentOpen;
    private ArrayList<OverlayItem> overlayItems;
    private FolderOverlay folderOverlay;
    private boolean gpsEnabled;
    private MessageReceiver messageReceiver;
    private boolean isDestroyed;
    private FirebaseDriverStore apiClientA;
    private DrawerLayout drawerLayout;
    private FirebaseDriverStore apiClientB;
    private Stack<Fragment> fragmentStack;
    private Context baseContext;
    private FirebaseAuth.a_2 authListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are opened before super.onCreate because the theme choice below reads them.
        // The static field is replaced on every onCreate, so other classes reading it see the
        // latest activity's instance.
        preferences = new Settings2(this.getBaseContext(), "SyrazoQuarotec");
        final String p = this.getApplicationContext().getPackageName();

        active = preferences.hasTrueValue("daynight");
        String colorTheme = preferences.getStringOr("colortheme", "default");
        new StringBuilder().append("Restored theme ").append(colorTheme);

        // The three listed package names get the Taxi theme family and every other package gets
        // the Quarotec family. Unknown or missing colortheme values fall to the default case.
        if ((!p.contentEquals("com.syrazo.trippilite")) && (!p.contentEquals("com.syrazo.trippipro")) && (!p.contentEquals("com.ewooks.quanetro")))
            switch (colorTheme) {
                case "red":
                    setTheme(R.style.AppThemeRedQuarotec);
                    break;
                case "green":
                    setTheme(R.style.AppThemeGreenQuarotec);
                    break;
                case "dark":
                    setTheme(R.style.AppThemeDarkQuarotec);
                    break;
                case "default":
                default:
                    setTheme(R.style.AppThemeDefaultQuarotec);
            }
        else
            switch (colorTheme) {
                case "red":
                    setTheme(R.style.AppThemeRedTaxi);
                    break;
                case "green":
                    setTheme(R.style.AppThemeGreenTaxi);
                    break;
                case "dark":
                    setTheme(R.style.AppThemeDefaultTaxi);
                    break;
                case "default":
                default:
                    setTheme(R.style.AppThemeYellowTaxi);
            }

        // setTheme must run before super.onCreate and before any layout is inflated; otherwise the
        // window and its views keep the manifest theme and the chosen colour scheme is ignored.
        super.onCreate(savedInstanceState);
        baseContext = this;
        appContext = getApplicationContext();
        activityHelper = new BillingManager(this);

        // A new pairing password and a new banicpasswd are generated on every onCreate,
        // overwriting the stored values. Anything paired with an earlier value no longer matches
        // after a restart.
        String pass = AppUtils2.generatePassword();
        preferences.saveString("pairing", pass);
        preferences.saveString("banicpasswd", AppUtils2.generatePassword());
        isExpanded = preferences.hasTrueValue("taxilandscape");
        taxiMode = preferences.hasTrueValue("taximode");
        messagesEnabled = preferences.hasTrueValue("taximsgcenter");
        customFeesOnUse = preferences.hasTrueValue("customfeesonuse");
        transponderMode = preferences.hasTrueValue("transpondermode");
        new StringBuilder().append("1:").append(customFeesOnUse);

        // For the three listed packages, the very first run forces taxi mode on and persists it.
        // The flag is then re-read so the field matches what was stored.
        if ((p.contentEquals("com.syrazo.trippilite")) || (p.contentEquals("com.syrazo.trippipro")) || (p.contentEquals("com.ewooks.quanetro")))
            if (preferences.isFirstTime()) {
                taxiMode = true;
                preferences.setBooleanAsString("taximode", true);
                taxiMode = preferences.hasTrueValue("taximode");
            }
        try {

            // The layout is chosen from the stored taximode flag, which the first-run step above
            // may just have set.
            if (preferences.hasTrueValue("taximode"))
                setContentView(R.layout.activity_quarotec_main_taxi);
            else
                setContentView(R.layout.activity_quarotec_main);

        } catch (Exception e) {
            Log.e("ASTART", e.toString());
            AppUtils.showToast(getString(R.string.starterror), this);
            // finish() does not return from onCreate; the remaining setup still runs after this
            // branch.
            this.finish();
        }

        setupOsmdroid(this);
        // The cloud flag is reset to false on every start.
        preferences.setBooleanAsString("cloud", false);


        try {
            String tempI = preferences.getStringOr("temptrack", "");
            new StringBuilder().append("OLD ID:").append(tempI);
            driverName = tempI;

            // The driver id kept under temptrack is reused across launches. A new 15-character
            // random id is created only when the stored value is empty, and it is written back at
            // once so later launches reuse it.
            if (tempI.length() <= 0)
                driverName = AppUtils2.randomString(15);

            preferences.saveString("temptrack", driverName);
            new StringBuilder().append("NEW ID:").append(driverName);
        } catch (Exception e) {
        }

        restoreSavedState();
        // The online_drivers store exists only in taxi mode and stays null otherwise. The
        // track_drivers store is created in every mode.
        if (taxiMode) {
            apiClientA = new FirebaseDriverStore(AppUtils2.getUserId(this, preferences), "online_drivers");
        }
        apiClientB = new FirebaseDriverStore(AppUtils2.getUserId(this, preferences), "track_drivers");

        new StringBuilder().append("HIDE SPLASH:").append(hideSplash);
        transponderMode = preferences.hasTrueValue("transpondermode");


        new StringBuilder().append("HIDE MODE ").append(transponderMode);
        try {
            hideSplash = preferences.hasTrueValue("hidesplash");
        } catch (Exception ex) {
        }

        countryCode = AppUtils2.getCountryCode(this);

        // The country match uses substrings in upper or lower case only, so a mixed-case code such
        // as "Fi" does not match. Any exception while checking also forces the splash to be
        // hidden.
        try {
            if ((countryCode.contains("FI") || countryCode.contains("fi")) && ((p.contentEquals("com.syrazo.trippilite")) || (p.contentEquals("com.syrazo.trippipro")) || (p.contentEquals("com.ewooks.quanetro"))))

                hideSplash = true;


        } catch (Exception e) {

            hideSplash = true;
        }


        // Taxi mode starts with gpsEnabled false.
        if (taxiMode)
            gpsEnabled = false;


        analytics = FirebaseAnalytics.getInstance(this);

        if (!taxiMode)
            analytics.setUserProperty("startapp", "GL-QUAROTEC");
        else
            analytics.setUserProperty("startapp", "TAXIGL-QUAROTEC");


        fragmentStack = new Stack<Fragment>();


        Toolbar toolbar = findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Log.e("INIT", e.toString());
            reportError("INIT", e.toString());
        }


        try {
            appendPointButton = findViewById(R.id.appendpoint);
            appendPointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showStopReason();

                }
            });
        } catch (Exception e) {
            reportError("AppendPoint", e.toString());
        }


        try {
            floatingButton = findViewById(R.id.waitingmode);
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Intent intent = new Intent();

                    if (preferences.isOdb()) {
                        resumeOnObd(true);
                        intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                    } else {
                        resumeOnObd(false);
                        intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                    }

                    intent.putExtra("state", "waiting");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    setTaxiStateText(getString(R.string.taxi_on_waiting));

                }
            });
        } catch (Exception e) {
            reportError("waiting", e.toString());
        }


        try {

            fab2 = findViewById(R.id.receipe);

            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReceipt(false, false);
                }
            });
        } catch (Exception e) {
            reportError("receipeShow", e.toString());
        }


        // fab2 is hidden in both modes at this point.
        if (preferences.hasTrueValue("taximode")) {
            if (fab2 != null)
                fab2.hide();

        } else {
            if (fab2 != null)
                fab2.hide();

        }

        // The sendwarning button is looked up and wired only outside taxi mode. In taxi mode fab
        // stays null, which the later null checks rely on.
        if (!taxiMode)
            try {
                fab = findViewById(R.id.sendwarning);
                fab.hide();
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        pushFragment(createHomeFragment(), true, "QTRAFFIC");

                    }
                });
                fab.hide();

            } catch (Exception e) {
                reportError(e.toString(), "appendTraffic");
            }
        try {
            driveFab = findViewById(R.id.fab);
            driveFab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_play_dark));

            Drawable drawable = driveFab.getDrawable();
            // The drawable is wrapped before tinting so the white tint is applied through
            // DrawableCompat on every API level. Each icon swap below repeats the wrap and tint
            // because a freshly loaded drawable carries no tint.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, Color.WHITE);
            driveFab.setImageDrawable(drawable);

            if (driveFab != null) {
                driveFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // isTollRoad is the toggle for the drive button. When it is false the
                        // press pauses the trip: the flag is set, the pause icon is shown and
                        // "pause" is broadcast. When it is true the press resumes: the flag is
                        // cleared, the play icon returns and "resume" is broadcast.
                        if (!isTollRoad) {
                            isTollRoad = true;
                            TextView taxiState = findViewById(R.id.taxistate);
                            if (preferences.hasTrueValue("taximode"))
                                taxiState.setText(getString(R.string.taxi_on_hold));

                            driveFab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_pause_dark));
                            Drawable drawable = driveFab.getDrawable();
                            drawable = DrawableCompat.wrap(drawable);
                            DrawableCompat.setTint(drawable, Color.WHITE);
                            driveFab.setImageDrawable(drawable);
                            setNormalPowerMode();
                            final Intent intent = new Intent();
                            // The broadcast action follows the OBD setting at the moment of the
                            // press, so the pause or resume reaches the OBD service or the GPS
                            // service, never both.
                            if (preferences.isOdb())
                                intent.setAction("com.syrazo.taximetter.obdservice.quarotec");

                            else
                                intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                            intent.putExtra("state", "pause");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else {
                            // Trip continues
                            isTollRoad = false;
                            driveFab = findViewById(R.id.fab);

                            driveFab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_play_dark));
                            Drawable drawable = driveFab.getDrawable();
                            drawable = DrawableCompat.wrap(drawable);
                            DrawableCompat.setTint(drawable, Color.WHITE);
                            driveFab.setImageDrawable(drawable);
                            TextView taxiState = findViewById(R.id.taxistate);
                            if (preferences.hasTrueValue("taximode")) {
                                taxiState.setText(getString(R.string.taxi_on_reserver));

                                // Resuming in taxi mode always moves the stored taxi state to
                                // RESERVED, whatever state was stored before.
                                planType = "RESERVED";
                                preferences.saveString("taxidstate", "RESERVED");
                                // lastLocation may still be null here if no fix has arrived yet,
                                // and it is passed on as it is.
                                sendLocationUpdate(lastLocation, true);
                            }
                            keepScreenOn();
                            final Intent intent = new Intent();
                            if (preferences.isOdb())
                                intent.setAction("com.syrazo.taximetter.obdservice.quarotec");

                            else
                                intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                            intent.putExtra("state", "resume");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }

                    }
                });
            }

            // The drive button and the other action buttons start hidden. Other code is
            // responsible for showing them.
            driveFab.hide();
        } catch (Exception e) {
            reportError("FAB", e.toString());
        }
        try {
            if (appendPointButton != null)
                appendPointButton.hide();

            if (floatingButton != null)
                floatingButton.hide();

            if (fab2 != null)
                fab2.hide();


        } catch (Exception ex) {
            reportError(ex.toString(), "SETVISIBIITY");
        }


        // The layout may not contain a drawer. In that case the toggle is never attached and
        // handleMissingDrawer takes over.
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshDrawerState();
            }
        };

        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(toggle);
        }
        if (drawerLayout == null)
            handleMissingDrawer();


        try {
            toggle.syncState();
        } catch (Exception e) {
            Log.e("QUANETRO", e.toString());
        }




        setupActivity();

        initializeDefaults();
        messageReceiver = new MessageReceiver();
        // Because the filter declares the "geo" data scheme, only broadcasts of this action whose
        // data URI uses the geo scheme match. The same action without a data URI is not delivered
        // to the receiver.
        final IntentFilter intentFilter = new IntentFilter("com.syrazo.taximetter.quarotec.PROXIMITY_ALERT");
        intentFilter.addDataScheme("geo");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);


        try {
            countryCode = AppUtils2.getCountryCode(this);
            if (fab != null) {

                if (countryCode.contains("FI") || countryCode.contains("fi")) {

                    if (preferences.getStringValue("token", false).length() > 1 && !taxiMode) {
                        if (fab != null)
                            fab.hide();


                    }

                } else {
                    if (!taxiMode)
                        if (fab != null)
                            fab.hide();


                }
            }
        } catch (Exception e) {
            new StringBuilder().append("traficB:").append(e.toString());

        }


        try {
            Log.e("TaxiMEtter", "CHECK IF VERIFIED");
            // The verification prompt appears only in taxi mode, for an unverified device, when
            // the country code contains FI or fi. Its button opens the registration page in a
            // browser with this device's code attached.
            if (!preferences.isTrueDefault("verified") && (taxiMode)) {
                String country = AppUtils2.getCountryCode(this);
                if ((country.contains("FI") || (country.contains("fi")))) {

                    analytics.setUserProperty("verified", "NO/fi");
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.verificate))
                            .setMessage(getString(R.string.verificate_needed))

                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent viewIntent =
                                            new Intent("android.intent.action.VIEW",
                                                    Uri.parse("https://www.quanetro.example/register.html?d=" + AppUtils2.getDeviceCode(getApplicationContext(), preferences)));
                                    startActivity(viewIntent);

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();


                }
            }

            if (preferences.isTrueDefault("verified") && taxiMode) {

                analytics.setUserProperty("verified", "YES");
            }
        } catch (Exception e) {
            Log.e("TaxiMEtter", "Verified:" + e.toString());
        }

        // The warning is shown only when OBD mode is on and another OBD app is detected.
        // Dismissing it changes nothing.
        if ((preferences.isOdb()) && hasAnotherObdApp(this)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.another_obd_app))
                    .setMessage(getString(R.string.clode_another_obd_app))

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        updateDbSize();
        runStartup();
        createNotificationChannel2();
        // Anonymous sign-in happens only when onlinestate is stored as "1"; a missing value counts
        // as "0".
        if (preferences.getStringOr("onlinestate", "0").equals("1"))
            signInAnonymously();


        try {
            final Intent intent = this.getIntent();
            String lastRide;
            String startViewTag = "";
            // START_VIEW may be absent from the launching intent. Replacing null with a
            // placeholder lets the equals checks below run without a null check.
            startViewTag = intent.getStringExtra("START_VIEW");

            if (startViewTag == null)
                startViewTag = "emty";


            boolean messages = preferences.hasTrueValue("newridemessage");
            boolean normalMessages = preferences.hasTrueValue("normalmsg");
            lastRide = preferences.getStringOr("latestride", "");

            Log.e("GCM", "LASTRIDE:" + lastRide);

            new StringBuilder().append("INIT:").append(startViewTag);

            // Any of the three triggers opens the ride list. normalmsg takes precedence and opens
            // INBOX; otherwise PENDING is opened.
            if (startViewTag.equals("messages") || messages || normalMessages) {
                Log.e("GCM", "MESSAGES");

                if (messagesEnabled) {
                    final Fragment fragment = new RideListFragment();

                    final Bundle bundle = new Bundle();

                    if (normalMessages)
                        bundle.putString("status", "INBOX");
                    else
                        bundle.putString("status", "PENDING");

                    bundle.putString("ride", lastRide);
                    fragment.setArguments(bundle);
                    pushFragment(fragment, true, "MESSAGES");
                    fragmentOpen = false;
                }
                // Both message flags are cleared even when messagesEnabled is false, so a pending
                // notification is consumed without showing the list.
                preferences.setBooleanAsString("newridemessage", false);
                preferences.setBooleanAsString("normalmsg", false);

            }


            // A new shift dialog is offered only when no shift is stored as running. Otherwise the
            // user only gets a toast.
            if (startViewTag.equals("STARTSHIFT")) {

                if (preferences.hasTrueValue("shiftrun"))
                    AppUtils.showToast(getString(R.string.shiftrunning), this);
                else {

                    new StringBuilder().append("CALL:").append(startViewTag);
                    ShiftDialog shiftDialog = new ShiftDialog(this, this);
                    shiftDialog.showStartShiftDialog(preferences);

                    if (preferences.getStringOr("onlinestate", "0").equals("1"))
                        signInAnonymously();


                }
            }
        } catch (Exception e) {
            Log.e("START_VIEW", e.toString());

        }

        checkTaxiLock();
        EventLogger.getInstance().logEvent("main_screen_opened");
        EventLogger.getInstance().logEvent(p);


    }

    /**
     * Plays an alert sound when a proximity broadcast with extras arrives.
     */
    class MessageReceiver extends BroadcastReceiver {
        SoundPlayer alertHandler;


        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder sb = new StringBuilder();

            if (intent.getData() != null)
                sb.append("\nData: " + intent.getData().toString());

            final BaseBundle extras = intent.getExtras();
            if (extras != null) {
                new StringBuilder().append("Message: ").append(extras.getString("message"));
                new StringBuilder().append("Entering? ").append(extras.getBoolean("entering"));

                // The SoundPlayer is created on the first alert and reused for later alerts while
                // this receiver exists.
                if (alertHandler == null)
                    alertHandler = new SoundPlayer(context);

                if (alertHandler != null)
                    alertHandler.playAlert();
            }
        }

    }

}
