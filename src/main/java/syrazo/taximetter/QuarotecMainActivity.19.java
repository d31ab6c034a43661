package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;

import app.quarotec.sync.RestPostTask;
import app.prefs.EventLogger;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.taxi.EarningsFetchTask;
import app.worktime.WorkTimeDialogs;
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
import ridedetail.RideListFragment;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import tariff.TariffHelper;
import analytics.Analytics;
import database.EventsDatabaseHelper;

import syrazo.activitys.QuarotecHudActivity;
import syrazo.activitys.TaxiHudActivity;
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   DatePickers.DriveEventListener, MapListener,
                   SettingsFragment.SettingsListener, AboutFragment.CloseListener,
                   TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener,
                   FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener,
                   LoginFragment.LoginListener, NavigationFragment.NavigationListener,
                   PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener,
                   OdometerFragment.OdometerListener, RestPostTask.PostListener,
                   AccountManagerCallback<Bundle>, LoginTask.LoginListener,
                   EarningsFetchTask.EarningsListener, StatusTask.StatusListener,
                   ExtraTaxesFragment.SellFragmentListener, ShiftDialog.ShiftListener,
                   WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener,
                   TrackerService.TrackerCallback {

    public static Settings2 settings;
    public static TextView subscribeSkuView;
    public static boolean subscribed;

    private EventsDatabaseHelper dbHelper;
    private Location lastLocation2;
    private final Thread workerThread;
    ProximityBroadcast proximityReceiver;
    public Location lastLocation;

    String lastTag;
    private MessageReceiver messageReceiver;
    private Fragment currentFragment;
    public Fragment currentFragment2;
    public boolean messagesEnabled;
    private final BroadcastReceiver bluetoothReceiver;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    public MapView mapView;
    MyLocationNewOverlay myLocationOverlay;

    private LocationManager locationManager;
    private Menu optionsMenu;

    /**
     * Map tilt state, mirrored in the "maptilt" setting and shown by the action_2d_map icon.
     */
    private boolean isLoaded;
    private boolean autoFollow;
    private double lastDistance;
    private final List<Double> rateHistory;
    private boolean dashboardActive;
    private boolean fragmentOpen;
    private boolean isPaused;
    FloatingActionButton floatingButton;
    public BillingManager activityHelper;
    public String lastReceiptId;
    private PowerManager.WakeLock wakeLock;
    public final int fareMode;
    public int priceMode;
    public boolean taxiMode;
    /**
     * Set while a ride is in progress. Mode switches, settings, history, backup, store and ending
     * a shift are refused while it is set.
     */
    public boolean running;
    private final BroadcastReceiver foregroundReceiver;
    private final BroadcastReceiver frontReceiver;
    public boolean hideSplash;


    /**
     * Menu icons are rebuilt from the current fields each time invalidateOptionsMenu() runs, so
     * every toggle below only has to flip its field and invalidate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Runs before any icon is chosen, so the fields read below are already up to date.
        initMenuState();
        StringPairHelper.handleFirst("MENU", "CALL OnCreate Option menu");
        getMenuInflater().inflate(R.menu.quarotec_main_icons, menu);
        if (settings.isOdb()) {
            StringPairHelper.handleFirst("MENU", "CALL OnCreate Option menu2");
            StringPairHelper.handleFirst("MENU", "CALL OnCreate Option menu 3");
            menu.findItem(R.id.action_gpsobd).setIcon(ContextCompat.getDrawable(this, 2131231060));

        } else {
            StringPairHelper.handleFirst("MENU", "CALL OnCreate Option menu5");
            StringPairHelper.handleFirst("MENU", "CALL OnCreate Option menu 6");
            menu.findItem(R.id.action_gpsobd).setIcon(ContextCompat.getDrawable(this, 2131231054));
        }
        if (dashboardActive) {
            menu.findItem(R.id.action_dasboard).setIcon(ContextCompat.getDrawable(this, 2131231051));
        } else {
            menu.findItem(R.id.action_dasboard).setIcon(ContextCompat.getDrawable(this, 2131231052));
        }
        if (autoFollow) {
            menu.findItem(R.id.action_locateme).setIcon(ContextCompat.getDrawable(this, 2131231055));
        } else {
            menu.findItem(R.id.action_locateme).setIcon(ContextCompat.getDrawable(this, 2131231056));
        }
        if (isLoaded) {
            menu.findItem(R.id.action_2d_map).setIcon(ContextCompat.getDrawable(this, 2131231045));

        } else {
            menu.findItem(R.id.action_2d_map).setIcon(ContextCompat.getDrawable(this, 2131231046));

        }
        if (taxiMode) {
            // The bottom navigation is set up only in taxi mode and is rebuilt with each menu
            // rebuild.
            initBottomNav();
        }
        return true;
    }



    /**
     * Each release step sits in its own try block, so one failing step does not skip the later
     * cleanup. The proximity and front receivers are also released in onPause, so here they may
     * already be unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        currentFragment2 = null;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(frontReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(proximityReceiver);
        } catch (Exception e) {
        }

        stopMapFollow();
        try {
            if (mapView != null) {
                // The tile cache is cleared before onDetach, while the tile provider is still
                // attached.
                mapView.getTileProvider().clearTileCache();
                mapView.onDetach();
            }
        } catch (Exception b) {
            reportError("DESTROY", b.toString());
        }

        try {
            if (locationManager != null && dbHelper != null) {
                // dbHelper is registered as the location listener, so its updates are removed
                // here. This is skipped if either side was never created.
                locationManager.removeUpdates(dbHelper);
            }
        } catch (Exception e) {
            Log.e("LOCA", e.toString());

        }
        activityHelper.endConnection();
        System.gc();
    }


    /**
     * Under memory pressure an active ride is stopped rather than left running.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (running) {
            stopRide(true);
        }

    }


    /**
     * A null item is not handled. Every non-null item falls through to the drawer close below and
     * returns true, including unknown ids.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if(menuItem==null) {
            return false;
        }
        StringPairHelper.handleFirst("TaxiMetter", "Menu item:" + menuItem.getItemId());
        menuItem.getItemId();


        switch (menuItem.getItemId()) {
            case R.id.pending_requests:
                String taxiKey = settings.getStringOr("taxikey", "");
                String taxiUid = settings.getStringOr("taxiuid", "");

                new StringBuilder().append("OPEN MSG CENTER!").append(taxiKey).append(" ").append(taxiUid);

                if (messagesEnabled) {
                    Fragment tripsFragment = new RideListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "PENDING");
                    tripsFragment.setArguments(bundle);
                    pushFragment(tripsFragment, true, "MESSAGES");
                    fragmentOpen = false;
                } else {
                    AppUtils.showToast("Toiminto ei ole salittu, tässä tilassa", this);
                }
                break;
            case R.id.nav_backup:
                if (!running) {
                    showPinDialogForNav(menuItem.getItemId());
                } else {
                    Log.e("cannotdo", "cannotdo 15");
                    AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                break;
            case R.id.nav_history:

                if (!running) {
                    showPinDialogForNav(menuItem.getItemId());
                } else {
                    Log.e("cannotdo", "cannotdo 13");
                    AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                break;
            case R.id.nav_navigate:
                // In taxi mode the checks run in this order: an installed Waze leads to
                // showMockLocationWarning, then a navigation that is not ready leads to
                // showNetworkTimeWarning. After those, a running shift opens openNavigate and
                // anything else opens openDefaultNavigation. Outside taxi mode openNavigate is
                // always used.
                if (taxiMode && AppUtils2.isWazeInstalled(getApplicationContext())) {
                    showMockLocationWarning();
                } else if (taxiMode && !AppUtils2.isNavigationReady(getApplicationContext())) {
                    showNetworkTimeWarning();
                } else if (taxiMode && settings.hasTrueValue("shiftrun")) {
                    openNavigate();
                } else if (!taxiMode) {
                    openNavigate();
                } else {
                    openDefaultNavigation();
                }
                break;
            case R.id.nav_taximode:
                // When "taximeterdisabled" is true, taxi mode cannot be entered from here at all.
                if (!settings.hasTrueValue("taximeterdisabled")) {
                    if (!running) {
                        if (!taxiMode) {
                            // Work-drive is turned off before taxi mode is set, so the two modes
                            // are never both active.
                            settings.setWorkDrive(false);
                            settings.setBooleanAsString("taximode", true);
                            refreshDisplay();
                        } else {
                            AppUtils.showToast(getString(R.string.intaximode), this);
                        }
                    } else {
                        Log.e("cannotdo", "cannotdo 1");
                        AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                    }
                } else {
                    AppUtils.showToast(getString(R.string.featurmovedstore), this);
                }
                break;

            case R.id.nav_end_shift:
                if (settings.hasTrueValue("shiftrun")) {
                    if (!running) {
                        new ShiftDialog(this, this).showEndShiftDialog(settings);
                    } else {
                        Log.e("cannotdo", "cannotdo 3");
                        AppUtils.showToast(getString(R.string.cannotdo), this);
                    }
                } else {
                    AppUtils.showToast(getString(R.string.noshift), this);
                }
                break;
            case R.id.nav_start_break:
                if (settings.hasTrueValue("shiftrun")) {
                    Date currentDatetime = new Date();
                    DateFormat df = new SimpleDateFormat("HH:mm");
                    // Both formats use the device's default locale and time zone.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentTime = df.format(currentDatetime);
                    String currentDate = formatter.format(currentDatetime);
                    if (!settings.hasTrueValue("shiftbreak")) {
                        settings.setBooleanAsString("shiftbreak", true);
                        // Breaks are appended into one text. Once earlier breaks exist, the new
                        // entry starts with ", " as a separator. For example, a break at 12:30
                        // after an earlier one stores ", <shiftpause text> 12:30 - ", and the end
                        // time is added later.
                        if (settings.getStringOr("shift_breaks", "").length() > 1) {
                            settings.saveString("shift_break_start", ", " + getString(R.string.shiftpause) + " " + currentTime + " - ");
                            settings.saveString("shiftbreak_startdate", currentDate);
                        } else {
                            settings.saveString("shift_break_start", getString(R.string.shiftpause) + " " + currentTime + " - ");
                            settings.saveString("shiftbreak_startdate", currentDate);
                        }

                    }
                    // Called even when a break is already active. In that case the break flags are
                    // left unchanged and only the toggle callback runs.
                    onBreakToggled();
                } else {
                    AppUtils.showToast(getString(R.string.noshift), this);
                }
                break;

            case R.id.nav_start_shift:
                if (!settings.hasTrueValue("shiftrun")) {
                    new ShiftDialog(this, this).showStartShiftDialog(settings);
                    // This is called as soon as showStartShiftDialog returns, whatever the user
                    // then chooses in the dialog.
                    if (settings.getStringOr("onlinestate", "0").equals("1")) {
                        signInAnonymously();
                    }
                } else {
                    AppUtils.showToast(getString(R.string.shiftrunning), this);
                }
                break;


            case R.id.nav_cloud:
                Uri webPage = Uri.parse("https://d3.meterapp.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                startActivity(intent);
                EventLogger.logEvent(this, "CloudLoginView");

                break;
            case R.id.nav_normalmode:
                if (!running) {
                    if (taxiMode) {
                        // Leaving taxi mode also clears the time-based and time-and-distance
                        // pricing flags, so they do not carry over into normal mode.
                        settings.setWorkDrive(false);
                        settings.setBooleanAsString("taximode", false);
                        settings.setBooleanAsString("timebased", false);
                        settings.setBooleanAsString("timeanddistance", false);
                        refreshDisplay();
                    } else {
                        AppUtils.showToast(getString(R.string.normalmode), this);
                    }

                } else {
                    Log.e("cannotdo", "cannotdo 2");
                    AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                break;
            case R.id.nav_settings:
                if (!running) {
                    // No new settings panel is pushed while another panel is open, so panels do
                    // not stack.
                    if (!isAnyPanelOpen()) {
                        // An existing settings fragment is reused, so its state survives when the
                        // panel is reopened.
                        if (currentFragment != null) {
                            pushFragment(currentFragment, true, "SETTINGS");
                        } else {

                            pushFragment(fragmentForTag("SETTINGS"), true, "SETTINGS");
                        }


                    }
                } else {
                    Log.e("cannotdo", "cannotdo 12");
                    AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                break;
            case R.id.nav_hud:
                if (!taxiMode) {
                    Intent hudintent = new Intent(this, QuarotecHudActivity.class);
                    hudintent.putExtra("mirrormode", false);
                    startActivity(hudintent);
                    EventLogger.logEvent(this, "HudView");
                } else if (taxiMode) {
                    Intent taxHud =
                            new Intent(this, TaxiHudActivity.class);
                    // The active rate is taken from the visible tariff header, so the HUD shows
                    // the same label as the main screen.
                    TextView activeTaxiRate = findViewById(R.id.tarifheadertext);
                    String actRate = activeTaxiRate.getText().toString();
                    taxHud.putExtra("activerate", actRate);
                    taxHud.putExtra("taxiPriceMode", priceMode);
                    startActivity(taxHud);
                    EventLogger.logEvent(this, "TaxiHUD");
                }

                break;
            case R.id.nav_help:
                String url = "https://www.meterapp.example/faq-mob.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i); // only start if app available
                    EventLogger.logEvent(this, "HelpView");
                } else {
                    Toast.makeText(this, "No app available to handle this action", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_about:
                pushFragment(openFragment(), true, "ABOUT");
                break;

            case R.id.nav_store:
                if (running) {
                    Log.e("cannotdo", "cannotdo 14");
                    AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                } else {
                    activityHelper.showStoreDialog();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    mFirebaseAnalytics.a("open_skuview", null);
                    Analytics.getInstance().logEvent("open_skuview");
                }
                break;


            case R.id.nav_showwidget:
                // This item toggles the overlay service. On start it also opens a map app, Waze if
                // "usewaze" is set and otherwise Google Maps.
                if (!isHeadDisplayRunning(this)) {

                    startService(new Intent(getBaseContext(), HeadDisplayService.class));

                    if (!settings.hasTrueValue("usewaze")) {
                        try {
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        } catch (Exception e) {
                            AppUtils.showToast(e.toString(), this);
                        }
                    } else {
                        openWaze();
                    }


                } else {
                    stopService(new Intent(getBaseContext(), HeadDisplayService.class));
                }
                break;

            default:
                break;
        }


        // The drawer is looked up lazily, in case this runs before the field was assigned.
        if (drawerLayout == null) {
            drawerLayout = findViewById(R.id.drawer_layout);
        }
        if (drawerLayout != null) {

            drawerLayout.closeDrawer(GravityCompat.START);
            if (drawerToggle != null) {
                // The hamburger indicator is turned off after any drawer selection.
                drawerToggle.setDrawerIndicatorEnabled(false);

            }

        }
        return true;
    }

    /**
     * Items that return early skip the final invalidateOptionsMenu() and the call to super. Each
     * such branch refreshes the menu itself if it needs to.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringPairHelper.handleFirst("TaxiMetter", "onOptionsItemSelected main " + item.getItemId());
        item.getItemId();
        switch (item.getItemId()) {
            case R.id.action_2d_map:

                if (isLoaded) {
                    // The tilt choice is persisted right away, so it survives a restart.
                    // invalidateOptionsMenu then swaps the icon.
                    isLoaded = false;
                    settings.setBooleanAsString("maptilt", false);
                } else {
                    isLoaded = true;
                    settings.setBooleanAsString("maptilt", true);
                }
                adjustMapForScreen();
                invalidateOptionsMenu();

                break;
            case R.id.action_gpsobd:

                if (!running) {
                    if (currentFragment != null) {
                        pushFragment(currentFragment, true, "SETTINGS");
                    } else {
                        pushFragment(fragmentForTag("SETTINGS"), true, "SETTINGS");
                    }
                    // Returns before invalidating, because the menu icons do not change when
                    // settings open.
                    return true;
                } else {
                    Log.e("cannotdo", "cannotdo 10");
                    AppUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }

                break;
            case android.R.id.home:
                StringPairHelper.handleFirst("TaxiMetter", "onOptionsItemSelected HOME");
                // Returns false so that super.onOptionsItemSelected does not also handle the home
                // action.
                popAllFragments();
                return false;

            case R.id.action_locateme:
                // Turning follow off also stops map following and tracking. Turning it on
                // re-creates the location overlay, and the tracker starts only when "onlinestate"
                // is "1".
                if (autoFollow) {
                    autoFollow = false;


                    AppUtils.showToast(getString(R.string.locatemeoff), this);
                    invalidateOptionsMenu();
                    stopMapFollow();
                    sendLocationToFirebase2(lastLocation2);
                    stopTracking();
                } else {
                    autoFollow = true;
                    reinitLocationOverlay();
                    if (lastLocation != null) {
                        sendLocationToFirebase(lastLocation2);
                        sendLocationToFirebase2(lastLocation2);
                        sendLocationPost();
                    }

                    if (settings.getStringOr("onlinestate", "0").equals("1")) {
                        startTrackerIfNeeded();
                    }
                    AppUtils.showToast(getString(R.string.locatemeon), this);
                    setNavigationVisible(true);
                    invalidateOptionsMenu();
                    return true;
                }

                return true;

            case R.id.action_dasboard:
                // The drive data panel toggles only outside taxi mode, where the dashboard item is
                // also visible.
                if (!settings.hasTrueValue("taximode")) {
                    toggleDriveData();
                }
                break;

            case R.id.action_mapoffon:
                // Map visibility is flipped without touching any settings, so it resets with the
                // layout.
                if (taxiMode) {

                    if (mapView != null) {
                        if (mapView.getVisibility() == View.VISIBLE) {
                            mapView.setVisibility(View.GONE);
                        } else {
                            mapView.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    AppUtils.showToast("Feature is available only in taximode", this);
                }
                return true;
        }
        invalidateOptionsMenu();

        StringPairHelper.handleFirst("TaxiMetter", "onOptionsItemSelected DONE");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Everything that keeps the device busy while the screen is hidden is released here: screen-on
     * flag, Bluetooth service, location overlay, map, receivers and wake lock.
     */
    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isPaused = true;
        StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "onPause MAIN");
        try {
            stopBluetoothService();
        } catch (Exception e) {
        }

        if (myLocationOverlay != null) {
            // Stops location updates from the overlay while the activity is not visible.
            myLocationOverlay.disableMyLocation();
        }
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
            Log.e("PAUSE", e.toString());
        }
        stopMapFollow();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(proximityReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(frontReceiver);
        } catch (Exception e) {
        }

        if (wakeLock != null) {
            StringPairHelper.handleFirst("TaxiMetter", "StopProcedure try release");
            // The isHeld check matters because releasing a reference-counted wake lock that is not
            // held throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        // The tariff is applied on every pause, not only when a ride ends.
        TariffHelper.applyTariff(settings, this);
        activityHelper.endConnection();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothReceiver);
        } catch (Exception x) {
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        StringPairHelper.handleFirst("MENU", "CALL prepare");
        // Keeps the latest menu so other code can change items later.
        optionsMenu = menu;
        try {
            // Each item is null-checked because findItem returns null for ids the inflated menu
            // does not contain.
            if (menu.findItem(R.id.action_locateme) != null) {
                menu.findItem(R.id.action_locateme).setVisible(true);
            }
            if (menu.findItem(R.id.action_gpsobd) != null) {
                menu.findItem(R.id.action_gpsobd).setVisible(true);
            }
            if (menu.findItem(R.id.action_2d_map) != null) {
                menu.findItem(R.id.action_2d_map).setVisible(true);
            }
            if (menu.findItem(R.id.action_mapoffon) != null) {
                // The map toggle is hidden first and shown again only in taxi mode, so outside
                // taxi mode it always ends up hidden.
                menu.findItem(R.id.action_mapoffon).setVisible(false);
            }
            if (taxiMode && menu.findItem(R.id.action_mapoffon) != null) {
                menu.findItem(R.id.action_mapoffon).setVisible(true);
            }
            // This reads the "taximode" setting, not the taxiMode field. It runs after the
            // setVisible(true) calls above, so in taxi mode it overrides them and hides the
            // dashboard and tilt items.
            if (settings.hasTrueValue("taximode")) {
                if (menu.findItem(R.id.action_dasboard) != null) {
                    menu.findItem(R.id.action_dasboard).setVisible(false);
                }
                if (menu.findItem(R.id.action_2d_map) != null) {
                    menu.findItem(R.id.action_2d_map).setVisible(false);
                }
            }

        } catch (Exception e) {
            Log.e("MENU", e.toString());
            reportError(e.toString(), "MENU");
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
