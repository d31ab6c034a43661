package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import app.alerts.CameraAlertListener;
import data.LocalDatabase;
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
import syrazo.taximetter.services.ShiftBreakTimer;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import routes.RouteRenderer;
import app.quarotec.sync.RestPostTask;
import tariff.Tariff;
import quanetro.tariff.TariffDisplay;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;

// Main activity: drawer and menu setup, drawing of route lines, location reporting,
// login results and dialog handling.
// Used here, declared elsewhere in this class:
//   public Boolean customFeesOnUse
//   private void stopMapFollow()
//   private Fragment fragmentForTag(String tag)
//   private void hideDriveData()
//   public void reportError(String tag, String message)
//   public void popAllFragments()
//   public void sendLocationToFirebase(Location location)
//   public void sendLocationToFirebase2(Location location)
//   public void pushFragment(Fragment fragment, boolean clearStack, String tag)
//   public void setFareMode(Tariff.FareMode mode)
//   public void appendPointIcon(GeoPoint point, String label, boolean isEnd)
//   public void startShift()
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener,

        MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener,
        NavigationFragment.NavigationListener,
        PointListFragment.PointListListener,
        KmlReadyListener,
        KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener, ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener,
        TrackerService.TrackerCallback {

    public static Settings2 preferences;
    public static boolean subscribed;
    public static int driveCount;
    private final List<Polyline> routeLines;
    public int counter = 0;
    public MapView mapView;
    public NotificationManager notificationManager;
    public Polyline routePolyline;
    public View mapRootView;
    public TariffDisplay fareCalculator2;
    public boolean tracking = false;
    /**
     * The chained assignment sets both customFeesOnUse and transponderMode to FALSE when the
     * instance is created.
     */
    public Boolean transponderMode = customFeesOnUse = Boolean.FALSE;
    public String driverNote = "";
    public String driverName = "";
    public double[] coordinates;
    public boolean running;
    public boolean isSoundOn;
    public boolean airportMode;
    public boolean taxiMode;
    public boolean messagesEnabled;
    public ArrayList<String> extraFeeList;
    public boolean isBackgroundOk;
    public boolean hideSplash;
    public boolean cloudEnabled;
    FloatingActionButton floatingButton;
    FloatingActionButton fab;
    String driverId;
    private DrawerLayout drawerLayout;
    private Polyline routeLine;
    private boolean autoFollow;
    private double lastDistance2;
    private long lastFixTime;
    private boolean busy = false;
    private boolean fragmentOpen;
    private boolean isDestroyed;
    private Location lastLocation2;
    private FirebaseAnalytics analytics;
    private FirebaseAuth firebaseAuth;
    private LocalDatabase database;
    private CameraAlertListener dbHelper;
    private String pendingTag;
    private ActivityResultLauncher<Intent> activityLauncher;
    private FolderOverlay folderOverlay;

    public void setupDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        try {
            // A failure here is logged and reported, and drawer setup goes on without an action
            // bar.
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Log.e("DRAWERELOAD", e.toString());
            reportError("DRAWERELOAD", e.toString());
        }
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {


                super.onDrawerOpened(drawerView);
                // Every time the drawer opens, a post to the server starts through refreshDisplay.
                refreshDisplay();
            }
        };
        // The toggle is only attached when the layout exists, but syncState still runs either way,
        // inside its own catch.
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(toggle);
        }
        try {
            toggle.syncState();
        } catch (Exception e) {
            reportError("TOGLE7775", e.toString());
        }
        updateNavigationMenu();

        invalidateOptionsMenu();
    }

    public void updateNavigationMenu() {

        try {

            final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            this.cloudEnabled = false;
            try {
                TextView tv = (TextView) mapRootView.findViewById(R.id.drawerusername);
                TextView tv2 = (TextView) mapRootView.findViewById(R.id.drawerlogin);
                TextView tv3 = (TextView) mapRootView.findViewById(R.id.drawervechile);
                String gusername = preferences.getStringValue("guname", false);
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                    int versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                            ? (int) pInfo.getLongVersionCode()
                            : pInfo.versionCode;
                    final Boolean dologin = preferences.hasTrueValue("new_login");
                    // The name is cleared in preferences, but gusername already holds the old
                    // value, so this pass still shows it. Only the next call sees the cleared
                    // name. pInfo.versionCode is deprecated from P on, so the long code is read
                    // there and cast to int.
                    if (!dologin && gusername.length() > 0 && versionCode >= 685) {
                        preferences.saveString("guname", "");
                    }
                } catch (Exception ex) {
                    ex.toString();
                }
                // A name must have at least 2 characters to count. A single character falls
                // through to the fleet branch.
                if (gusername.length() > 1) {

                    tv.setText(gusername);
                    tv2.setVisibility(View.GONE);
                } else {

                    final String fleetId = preferences.getStringOr("fleetid", "0");
                    // The default "0" has length 1, so the fleet branch runs only for an id longer
                    // than 2 characters.
                    if (fleetId.length() > 2) {
                        final String fleetName = preferences.getStringOr("fleetname", "");
                        if (fleetName.length() > 2) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("SET NAME:");
                            sb.append(preferences.getStringOr("fleetname", ""));
                            tv.setText(preferences.getStringOr("fleetname", ""));
                            tv.setVisibility(View.VISIBLE);

                            tv2.setVisibility(View.GONE);
                            tv3.setVisibility(View.GONE);
                        } else {
                            tv2.setVisibility(View.GONE);
                            tv3.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                        }
                        if (mapRootView != null) {
                            mapRootView.setEnabled(false);
                        }
                    }
                    if (!taxiMode) {
                        if (fab != null) {
                            fab.hide();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DRAWER", "LOGINB:" + e.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("updateLoginButtons", e.toString());
            }

            try {
                if (navigationView == null) {
                    Log.e("DRAWER", "NAV VIEW NULL!");
                }
                final Menu menu = navigationView.getMenu();
                if (menu == null) {
                    Log.e("DRAWER", "MENU VIEW NULL!");
                }
                menu.findItem(R.id.nav_backup).setVisible(true);
                menu.findItem(R.id.nav_cloud).setVisible(false);
                menu.setGroupEnabled(R.id.navigroup, true);
                menu.setGroupVisible(R.id.navigroup, true);
                if (taxiMode) {

                    menu.setGroupEnabled(R.id.taximetergroup, true);
                    menu.setGroupVisible(R.id.taximetergroup, true);
                    menu.setGroupEnabled(R.id.group6, false);
                    menu.setGroupVisible(R.id.group6, false);
                    menu.setGroupEnabled(R.id.mapsgroup, true);
                    menu.setGroupVisible(R.id.mapsgroup, true);
                    MenuItem v = menu.findItem(R.id.nav_navigate);
                    v.setTitle(R.string.fixedheader);
                    v.setVisible(true);
                    menu.setGroupVisible(R.id.navigroup, true);
                    menu.setGroupVisible(R.id.navigroup, true);
                    // Transponder mode hides everything the taxi branch just enabled, including
                    // the fixed-route item.
                    if (transponderMode) {
                        menu.setGroupEnabled(R.id.group6, false);
                        menu.setGroupVisible(R.id.group6, false);
                        menu.setGroupVisible(R.id.navigroup, false);
                        menu.setGroupVisible(R.id.navigroup, false);
                        menu.setGroupEnabled(R.id.taximetergroup, false);
                        menu.setGroupVisible(R.id.taximetergroup, false);
                        menu.setGroupEnabled(R.id.navigroup, false);
                        menu.setGroupVisible(R.id.navigroup, false);
                        menu.setGroupEnabled(R.id.mapsgroup, false);
                        menu.setGroupVisible(R.id.mapsgroup, false);
                        v.setVisible(false);
                    }
                    ((ImageButton) findViewById(R.id.googlemaps)).setVisibility(View.GONE);
                } else {

                    menu.setGroupEnabled(R.id.taximetergroup, false);
                    menu.setGroupVisible(R.id.taximetergroup, false);
                    menu.setGroupEnabled(R.id.group6, false);
                    menu.setGroupVisible(R.id.group6, false);
                    // The lite package shows group6 instead of the quanetro group.
                    if (getPackageName().contentEquals("com.syrazo.trippilite")) {
                        menu.setGroupEnabled(R.id.group6, true);
                        menu.setGroupVisible(R.id.group6, true);
                        menu.setGroupEnabled(R.id.taximetergroup, false);
                        menu.setGroupVisible(R.id.taximetergroup, false);
                    }
                    MenuItem v = menu.findItem(R.id.nav_navigate);
                    v.setTitle(R.string.menu_navigate);

                    menu.setGroupVisible(R.id.navigroup, true);
                    menu.setGroupVisible(R.id.navigroup, true);
                }
                if (messagesEnabled) {
                    menu.setGroupEnabled(R.id.messagegroup, true);
                    menu.setGroupVisible(R.id.messagegroup, true);
                } else {
                    menu.setGroupEnabled(R.id.messagegroup, false);
                    menu.setGroupVisible(R.id.messagegroup, false);
                }
                // This block runs last and decides the final state of navigroup. Whatever the taxi
                // and transponder branches set for it above is overridden here. Without overlay
                // permission, or in transponder mode, the group always ends hidden and disabled.
                if (Settings.canDrawOverlays(this) && (!transponderMode)) {
                    menu.setGroupEnabled(R.id.navigroup, true);
                    menu.setGroupVisible(R.id.navigroup, true);
                    if (taxiMode && (!transponderMode)) {
                        ((ImageButton) findViewById(R.id.googlemaps)).setVisibility(View.VISIBLE);
                    }
                } else {
                    menu.setGroupEnabled(R.id.navigroup, false);
                    menu.setGroupVisible(R.id.navigroup, false);
                }
            } catch (Exception ex) {
                Log.e("DRAWER", ex.toString());
            }
        } catch (Exception ex) {
            Log.e("DRAWER", ex.toString());
        }

    }


    @Override
    public void openFuelSettings() {
        popAllFragments();
        pushFragment(fragmentForTag("FUEL"), true, "FUEL");
    }


    public void startBreakTimer(long millis) {
        Intent intent = new Intent(getBaseContext(), ShiftBreakTimer.class);
        intent.putExtra("inputExtra", "");

        // The break length in milliseconds is passed as the "ms" extra.
        intent.putExtra("ms", millis);
        StringBuilder sb = new StringBuilder();
        sb.append("timerStarted:");
        sb.append(millis);
        // ContextCompat uses startForegroundService on API 26 and later and startService below. On
        // 26 and later the service must call startForeground soon after it starts.
        ContextCompat.startForegroundService(getBaseContext(), intent);
    }

    @Override
    public void onKmlLoaded(RadiusMarkerClusterer result, KmlDocument document) {

        // result must not be null, because its item count is read here.
        StringPairHelper.handleFirst("LISTLOAD", "MAIN animalTaskCompletionResult " + result.getItems().size());

        mapView.invalidate();
        ArrayList<KmlFeature> items = document.mKmlRoot.mItems;
        // The whole KML root is logged as GeoJSON. Large documents produce large log entries.
        String j = document.mKmlRoot.asGeoJSON(true).toString();
        StringPairHelper.handleFirst("GEOPOINT", j);
    }

    @Override
    public void onLoginResult(String token, String userId, String fleetId) {
        // Only the literal "success" starts an earnings fetch. Any other value is ignored.
        if (token.equals("success")) {
            new EarningsFetchTask(this, this).execute();
        }
    }

    public void refreshDisplay() {
        Log.e("POST", "UPDATE TO SERVER!");
        try {
            final RestPostTask rpt = new RestPostTask(this, subscribed, AppUtils2.getPostData(getApplicationContext()),
                    this, false, "", "LOGIN");
            rpt.execute("");
            // driveCount is read from preferences right after the post starts, not from the post's
            // result.
            driveCount = preferences.getIntPref("drivecount");
        } catch (Exception ex) {
            Log.e("POST", ex.toString());
        }
    }


    public void showShiftRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialog2);
        View customLayout = getLayoutInflater().inflate(R.layout.custom_alert, null);
        TextView messageTextView = customLayout.findViewById(R.id.textmsg);
        TextView txt = customLayout.findViewById(R.id.exemptionSubHeading4);
        txt.setText(getString(R.string.requreshift));
        messageTextView.setText(getString(R.string.requreshiftdesc));
        CheckBox chkBoxExceptionsVacations = customLayout.findViewById(R.id.skip);
        chkBoxExceptionsVacations.setVisibility(View.GONE);
        ImageView smiley = customLayout.findViewById(R.id.imageViewSmiley);
        smiley.setVisibility(View.GONE);
        ImageView sad = customLayout.findViewById(R.id.imageViewSad);
        sad.setVisibility(View.GONE);
        builder.setCustomTitle(customLayout);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        }).setPositiveButton(getString(R.string.startshift), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only the positive button starts a shift. Cancel just closes the dialog.
                startShift();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onQueryFinished() {

        fragmentOpen = false;
        autoFollow = true;
        // The drive data panel is shown outside taxi mode and hidden in taxi mode.
        if (!taxiMode) {
            ((LinearLayout) findViewById(R.id.driveData)).setVisibility(View.VISIBLE);
        }
        if (taxiMode) {
            ((LinearLayout) findViewById(R.id.driveData)).setVisibility(View.GONE);
        }
        // setupDrawer already calls updateNavigationMenu. The menu is rebuilt again after the
        // fragments are popped.
        setupDrawer();

        popAllFragments();
        updateNavigationMenu();
    }


    public void applyAirportFee() {
        // If no minimum fare is stored, 0.0 is used.
        final double starting = preferences.getDoubleOr("minfare", 0.0d);
        fareCalculator2.updateExtraFeeInfo(getString(R.string.airport), true, extraFeeList, preferences, starting);
        // airportMode is cleared once the fee has been applied.
        airportMode = false;
    }

    public void resetMeterDisplay(Boolean caller) {
        // Displays are reset only while the meter is stopped. While it runs, nothing changes.
        if (!running) {
            try {
                ((TextView) findViewById(R.id.fareBtxt)).setText("00.00");
                final TextView distText = (TextView) findViewById(R.id.distanceBtxt);
                if (preferences.isMetric()) {
                    distText.setText("0 km");
                } else {
                    distText.setText("0 M");
                }

                ((TextView) findViewById(R.id.timeBtxt)).setText("00:00:00");
                isSoundOn = false;
                airportMode = false;
                if (taxiMode) {
                    ((TextView) findViewById(R.id.distancePriceText)).setText("0.0");
                    ((TextView) findViewById(R.id.timepricetext)).setText("00:00:00");
                    ((TextView) findViewById(R.id.waitingPriceText)).setText("00:00:00");
                }
            } catch (Exception e) {
            }
            if (taxiMode) {
                setFareMode(Tariff.FareMode.NORMAL);
            }
        } else {
            Log.e("cannotdo", "cannotdo 6");
            // A caller value of true suppresses the toast, for resets triggered internally.
            if (!caller) {
                AppUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
            }
        }
    }

    @Override
    public void onRoutePointsLoaded(JSONArray points, boolean animate) {
        if (points == null) {
            return;
        }
        try {
            if (animate) {
                // With animate, the "HISTORY" entry and everything above it on the back stack are
                // popped before the route is drawn.
                getSupportFragmentManager().popBackStack("HISTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            ArrayList<GeoPoint> roadCoordinateList = new ArrayList<>();
            // The previous speed segments and the single routeLine overlay are removed first, so
            // routes from earlier loads do not stack up.
            RouteRenderer.clearRoutes(mapView, folderOverlay, routeLines);
            if (routeLine != null) {
                StringPairHelper.handleFirst("NAV", "updateUIWithRoad remove overlay");
                mapView.getOverlays().remove(routeLine);
                routeLine = null;
            }

            GeoPoint cp = null;
            Double speedLimit = 0.0;
            for (int i = 0; i < points.length(); i++) {
                JSONObject jsonValue = points.getJSONObject(i);
                GeoPoint gp2 = new GeoPoint(jsonValue.getDouble("lat"), jsonValue.getDouble("lng"));
                StringBuilder sb = new StringBuilder();
                sb.append("SPEED Before:");
                sb.append(speedLimit);
                // a change of speed closes the current segment and starts a new one
                if (jsonValue.getInt("sp") != speedLimit) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("SPEED:");
                    sb2.append(speedLimit);

                    roadCoordinateList.add(gp2);
                    RouteRenderer.addSpeedSegment(roadCoordinateList, speedLimit, this, routeLines, preferences, mapView);
                    roadCoordinateList = new ArrayList<>();
                }
                speedLimit = jsonValue.getDouble("sp");
                roadCoordinateList.add(gp2);
                // With a single point, both this and the next check hit, so the "Start" and "end"
                // icons sit on the same point.
                if (i == 0) {
                    appendPointIcon(gp2, "Start", false);
                }
                if (i == points.length() - 1) {
                    appendPointIcon(gp2, "end", true);
                    cp = gp2;
                }
            }
            // Draws the last open segment. On an empty array the loop never runs, so this gets an
            // empty list at speed 0.0, and cp stays null, so the map does not move.
            RouteRenderer.addSpeedSegment(roadCoordinateList, speedLimit, this, routeLines, preferences, mapView);
            if (cp != null) {
                mapView.getController().animateTo(cp);
            }
            hideDriveData();
            // Map follow is switched off once a route is shown. The options menu is rebuilt so
            // that items depending on autoFollow reflect the change.
            if (autoFollow) {
                autoFollow = false;
                AppUtils.showToast(getString(R.string.locatemeoff), this);
                invalidateOptionsMenu();
                stopMapFollow();
            }
            // This is reached only when drawing finished without an exception.
            isBackgroundOk = true;
        } catch (Exception aEx) {
            Log.e("NAV", aEx.toString());
            reportError("NAV", aEx.toString());
        }
    }

    public void fetchMessagingToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure, nothing is saved and the stored token stays as it was.
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    return;
                }

                final String token = task.getResult();
                pendingTag = token;
                // The token is kept both in pendingTag and in the "msgtoken" preference.
                preferences.saveString("msgtoken", pendingTag);
                firebaseAuth = FirebaseAuth.getInstance();
                StringBuilder sb = new StringBuilder();
                sb.append("Welcome to msg cloud:");
                sb.append(token);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("TOKEN:");
                sb2.append(pendingTag);
            }
        });
    }


    @Override
    public void onLocationUpdate(Location location, boolean force) {


        try {
            final long actual = System.currentTimeMillis();
            long difF = actual - lastFixTime;
            Log.e("FIREBASE", "UPDATELOC " + difF);
            // report at most once a minute unless forced
            if (difF >= 60000 || force) {
                if (taxiMode) {
                    // This has its own catch so a failure here still lets sendLocationToFirebase2
                    // run.
                    try {
                        sendLocationToFirebase(location);
                    } catch (Exception ex) {
                        Log.e("FIREBASE", ex.toString());
                    }
                }
                sendLocationToFirebase2(location);
                lastFixTime = actual;
            }
        } catch (Exception ex) {
            Log.e("FIREBASE", "FINAL LOC:" + ex.toString());
        }
    }

    @Override
    public void onConsentChanged() {
        if (preferences.hasTrueValue("eu_consents_allow_analytics")) {
            // Only ANALYTICS_STORAGE is set. Other consent types are left as they were.
            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> enabled = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            enabled.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            analytics.setConsent(enabled);
        } else {
            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> enabled = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            enabled.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            analytics.setConsent(enabled);
        }
    }

}
