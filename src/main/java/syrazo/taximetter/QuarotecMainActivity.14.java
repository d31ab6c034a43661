package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import app.quarotec.sync.LocationPostTask;
import app.quarotec.sync.RestPostTask;
import app.data.LocalDatabase;
import app.export.FirebaseDriverStore;
import app.export.LocationUpdateListener;
import app.fare.RideInfo;
import app.fare.TaxiReceipt;
import app.fragments.AboutFragment;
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
import app.fragments.ToolsFragment;
import app.fragments.TrafficQueryFragment;
import app.prefs.EventLogger;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.pricing.PriceTable;
import app.taxi.EarningsFetchTask;
import app.users.UserDatabase;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;
import app.worktime.ShiftStore;
import app.worktime.WorkTimeDialogs;
import syrazo.activitys.BackupActivity;
import syrazo.taximetter.models.Driver;
import syrazo.taximetter.services.ShiftBreakTimer;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import org.json.JSONObject;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import quanetro.tariff.DefaultTariffDialog;
import quanetro.tariff.TariffDisplay;
import quanetro.tariff.TariffUtils;

/**
 * Main screen of the app. It implements the listener interfaces of its fragments, dialogs and
 * background tasks, so they all call back into this one activity.
 */
public class QuarotecMainActivity extends AppCompatActivity implements

        NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener, MapListener, SettingsFragment.SettingsListener,
        AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener, PointListFragment.PointListListener,
        ToolsFragment.ToolsListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener,

        AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener, StatusTask.StatusListener,
        ExtraTaxesFragment.SellFragmentListener, ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener,
        SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {
	
	
    public boolean running;
    String planType = "FREE";
    public boolean active = false;
    public boolean airportMode;
    public Fragment currentFragment2;
    public Fragment previousFragment;
    public Location lastLocation;
    public boolean isExpanded;
    public double activeRate;
    // customFeesOnUse is declared elsewhere in this class; both start as false
    public Boolean quanetroDisabled = customFeesOnUse = Boolean.FALSE;
    public boolean landscapeMode;
    public MapView mapView;
    public boolean taxiMode;
    public boolean isSoundOn;
    public boolean isVibrate;
    public long elapsedTime;
    public TaxiReceipt currentTrip;
    public long startTime;
    public boolean isTollRoad;
    boolean nightMode;
    String clientMode;
    public boolean messagesEnabled;
    public int priceMode;
    public final int fareMode;
    FloatingActionButton floatingButton;
    private boolean busy = false;
    private boolean hasDiscount;
    private FolderOverlay folderOverlay;
    private LocalDatabase database;
    private ArrayList<OverlayItem> overlayItems;
    public static boolean subscribed;
    private LocationUpdateListener locationListener;
    private LocationManager locationManager;
    private Stack<Fragment> fragmentStack;
    public String driverNote = "";
    private boolean fragmentOpen;
    private PowerManager.WakeLock wakeLock;
    public static Settings2 settings;
    private FirebaseAuth firebaseAuth;
    private FirebaseDriverStore apiClientB;
    public String driverName = "";
    private final List<Double> rateHistory;
    private String pendingTag;
    public TariffDisplay fareCalculator2;
    RideInfo fareCalculator;

    /**
     * Re-reads every setting after the settings screen closes. loadActiveRate must run before
     * configure, because configure is given the freshly loaded activeRate. The fare calculator is
     * reset first so that no state from the old tariff carries over.
     */
    @Override
    public void onSettingsChanged() {
        sendLocationPost();
        onShiftRefresh();
        fragmentOpen = false;
        applyScreenSettings();
        refreshViews();
        priceMode = settings.getIntValue("taxipricemode");
        quanetroDisabled = settings.hasTrueValue("taximeterdisabled");
        fareCalculator2.reset();
        loadActiveRate();
        // The second argument is true only when taxipricemode is 20.
        fareCalculator2.configure(settings, priceMode == 20, activeRate);
        new StringBuilder().append("RATE8:").append(activeRate);
        // The old orientation flag is captured before it is overwritten, so that a change can be
        // detected further down.
        boolean wasLandscape = landscapeMode;
        landscapeMode = settings.hasTrueValue("taxilandscape");
        messagesEnabled = settings.hasTrueValue("taximsgcenter");
        boolean wasTaxiMode = taxiMode;
        // An onlinestate of "1" signs in and starts the tracker, and "0" stops it. Any other value
        // does neither. When the value is unset it counts as "0".
        if (settings.getStringOr("onlinestate", "0").equals("1")) {
            signInAnonymously();
            startTrackerIfNeeded();
        }
        if (settings.getStringOr("onlinestate", "0").equals("0")) {
            stopTracker();
        }
        boolean dayNight = settings.hasTrueValue("daynight");
        new StringBuilder().append("CURRENTNIGHTMODE:").append(nightMode).append(" NEW:").append(dayNight);
        // When a reboot is triggered, restarting skips the orientation and location work below,
        // because the activity is about to be recreated anyway. A failed reboot is only logged.
        boolean restarting = false;
        try {
            if (active != settings.hasTrueValue("daynight")) {
                AppUtils.showToast("REBOOT TO NEW THEME, PLEASE WAIT!", this);
                restarting = true;
                rebootActivity();
            } else {
                restarting = false;
            }
        } catch (Exception e) {
            Log.e("REBOOT", e.toString());
        }
        try {
            if (nightMode != settings.hasTrueValue("daynight")) {
                restarting = true;
                rebootActivity();
            }
        } catch (Exception e) {
            Log.e("REBOOT", e.toString());
        }
        if (!restarting) {
            // Landscape is forced whenever it is set. Portrait is requested only when leaving
            // landscape; otherwise the orientation is left as it was.
            if (landscapeMode) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (wasLandscape != landscapeMode) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (lastLocation != null) {
                sendLocationToFirebase(lastLocation);
                sendLocationToFirebase2(lastLocation);
            }
            try {
                new StringBuilder().append("REINIT VIEWS FOR TAXIMODE,").append(taxiMode);
                if (settings.hasTrueValue("taximode") != taxiMode) {
                    rebootActivity();
                }
                if (taxiMode != wasTaxiMode) {
                    rebootActivity();
                }
                if (wasLandscape != landscapeMode) {
                    rebootActivity();
                }
            } catch (Exception e) {

            }
        }
        // The header title falls back to the app name when no headername is set.
        if (taxiMode) {
            try {
                getSupportActionBar().setTitle(settings.getStringOr("headername", getString(R.string.app_name)));
            } catch (Exception e) {
                Log.e("TAXI", e.toString());
            }
            try {
                TextView freeField = (TextView) findViewById(R.id.freefield);
                String freeText = settings.getStringOr("freefield", "");
                freeField.setText(freeText);
                // An empty free-text field is hidden so that it takes no space in the layout.
                if (freeText.length() == 0) {
                    freeField.setVisibility(View.GONE);
                } else {
                    freeField.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) { /* ignore */ }
            try {
                UserDatabase userDb = new UserDatabase(this);
                String shownName = userDb.getDisplayName(settings.getStringValue("taxidriver", false));
                TextView userField = (TextView) findViewById(R.id.current_user);
                if (settings.hasTrueValue("shiftrun")) {
                    userField.setText(getString(R.string.onshift) + " " + shownName);
                } else {
                    userField.setText(shownName);
                }
            } catch (Exception e) { /* ignore */ }
        }
        // In airport mode airportmin replaces minfare. Both default to 0.0. If reading fails,
        // minFare keeps whatever value was set last.
        if (taxiMode) {
            double minFare = 0.0;
            try {
                minFare = settings.getDoubleOr("minfare", 0.0);
                if (airportMode) {
                    minFare = settings.getDoubleOr("airportmin", 0.0);
                }
            } catch (Exception e) { /* ignore */ }
            TariffUtils.updateMinimumFare(settings, this, minFare);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }


    /**
     * Pushes the current location whenever the shift state changes, so the remote side sees it
     * right away. Nothing is pushed without a known location.
     */
    @Override
    public void onShiftStateChanged(boolean started, boolean stopped) {
        new StringBuilder().append("StartShiftDone:").append(started).append(" : ").append(stopped);
        if (lastLocation != null) {
            sendLocationToFirebase(lastLocation);
            sendLocationToFirebase2(lastLocation);
            sendLocationPost();
        }
        String stat = settings.getStringOr("onlinestate", "0");
        // The tracker is started only when neither flag is set.
        if (stat.equals("1") && !started && !stopped) {
            startTrackerIfNeeded();
        }
        if (taxiMode && settings.hasTrueValue("transpondermode") && !stopped) {
            updateShiftButton();
        }
        // A login that was tied to the shift ends with the shift. The flag is cleared before the
        // reboot so the next start does not log out again.
        if (settings.getBooleanFromStore("shiftlogin") && stopped) {
            settings.setBooleanAsString("shiftlogin", false);
            AppUtils.showToast(getString(R.string.logged_out), this);
            rebootActivity();
        }
    }

    /**
     * Returns a last-known fix. It also registers the shared listener for updates on the network
     * provider (when enabled) and the GPS provider. With network true, a network fix is preferred.
     * Otherwise GPS is preferred whenever GPS is enabled, even if its fix is null. On any
     * exception it returns the network fix read so far, or null.
     */
    public Location requestLastKnownLocation(boolean network) {
        Location networkLocation = null;
        try {
            LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // 1000 * 60 * 1 = 60000 ms between updates, and at least 10000 m of movement.
            int minTimeToUpdate = 1000 * 60 * 1;
            int minDistanceToUpdate = 10000;
            if (locationListener == null) locationListener = new LocationUpdateListener();
            if (isNetworkEnabled) {
                try {
                    // Drops an earlier registration of the same listener before registering again.
                    // A failure here is ignored.
                    manager.removeUpdates(locationListener);


                } catch (Exception e) {

                }
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeToUpdate, minDistanceToUpdate, locationListener);
            }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeToUpdate, minDistanceToUpdate, locationListener);
            if (isGPSEnabled || isNetworkEnabled) {

                if (isNetworkEnabled) {
                    networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (networkLocation != null && network) {
                        return networkLocation;
                    }
                }

                if (isGPSEnabled) {
                    return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                return networkLocation;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return networkLocation;
    }

    /**
     * With addToBack, the fragment goes onto both fragmentStack and the framework back stack, so
     * the two stay in step. commitAllowingStateLoss lets this run even after the activity state
     * has been saved. When fr is null, nothing is shown and fragmentOpen is left unchanged.
     */
    public void pushFragment(Fragment fr, boolean addToBack, String tag) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            StringPairHelper.handleFirst("FRAGMENT", "PUSH TO STACK:" + tag);
            if (addToBack) {

                fragmentStack.push(fr);
                ft.addToBackStack(null);
            }
            StringPairHelper.handleFirst("FRAGMENT", "STACK SIZE:" + fragmentStack.size());

            if (fr != null) {
                ft.replace(R.id.fullscreen_fragment_container, fr, tag).commitAllowingStateLoss();
                fragmentOpen = true;
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
            Log.e("FRAGMENT", e.toString());

        }
    }

    /**
     * Publishes this driver to the "track_drivers" store. It does this only for a subscribed user
     * or when "unlimit" is set, and returns early on a null location. Online state "1" saves the
     * driver record; any other state clears it. Errors are logged and reported, never thrown.
     */
    public void sendLocationToFirebase2(Location location) {

        try {

            boolean isSubscribed = false;
            if (location == null) {
                Log.e("FIREBASE", "LOCATION NULL!");
                return;
            }
            if (subscribed || settings.hasTrueValue("unlimit")) {
                isSubscribed = true;
                Log.e("FIREBASE", "SUBS");
            }
            if (!isSubscribed) {
                Log.e("FIREBASE", "NO SUBS");
                return;
            }
            if (firebaseAuth == null && settings.getStringOr("onlinestate", "0").equals("1")) {
                Log.e("FIREBASE", "AUTH NULL");

                try {
                    signInAnonymously();
                } catch (Exception e) {

                }
            }
            // The store is created lazily on first use and then reused for the life of the
            // activity.
            if (apiClientB == null) {
                apiClientB = new FirebaseDriverStore(AppUtils2.getUserId(this, settings), "track_drivers");

            }
            if (apiClientB != null) {
                String fleetId = settings.getStringOr("fleetid", "0");
                String driver = settings.getStringValue("taxidriver", false);
                String carid = settings.getStringValue("vechileid", false);
                new DeviceInfo(this);
                String deviceId = DeviceInfo.getDeviceId();


                String pinCode = settings.getStringValue("taxiuid", false);
                String phone = settings.getStringOr("smsphone", "");
                String onlinestate = settings.getStringOr("onlinestate", "0");
                String taxiCoInfo = settings.getStringValue("taxicoinfo", false);
                Map<String, String> priceMap = PriceTable.prices;
                String tempTrack = settings.getStringOr("temptrack", "");
                String permanenFollow = settings.getStringOr("permanenfollow", "");
                // A follow id of 5 characters or fewer is replaced with a random 15-character one.
                // The replacement is not written back to settings, so each call makes a fresh one.
                if (permanenFollow.length() <= 5) {
                    String randomStr = AppUtils2.randomString(15);
                    permanenFollow = randomStr;
                }


                Boolean justFollowMe = settings.hasTrueValue("justfollowme");
                if (taxiMode) justFollowMe = justFollowMe;
                else justFollowMe = true;
                Log.e("FIREBASE", "INITIALIZE DONE " + onlinestate);


                if (onlinestate.equals("1")) {
                    Log.e("FIREBASE", "update location to!2");

                    Driver driver1 = new Driver(location.getLatitude(), location.getLongitude(), AppUtils2.getUserId(this, settings), location.getBearing(), taxiCoInfo, phone, planType, priceMap, driverName, "", permanenFollow, "");
                    apiClientB.saveDriver(driver1);
                } else {
                    Log.e("FIREBASE", "delete LOC2");
                    apiClientB.clear();
                }
            } else {
                Log.e("FIREBASE", "NOT SEND TRACK");
            }
        } catch (Exception e) {
            Log.e("FIREBASE", e.toString());
            reportError("FIREBASE", e.toString());


        }

    }

    /**
     * Shows or hides the speed-camera layer. Overlays are matched by a class name containing
     * "RadiusMarkerClusterer" and a layer name containing "speedcameras". The map then recentres
     * on the last location, whether or not the toggle succeeded.
     */
    @Override
    public void enableCameraLayer(boolean enabled) {

        new StringBuilder().append("CALL ENABLE CAMERA LAYER:").append(enabled);
        try {
            for (int i = 0; i < mapView.getOverlays().size(); i++) {

                if (mapView.getOverlays().get(i).getClass().toString().contains("RadiusMarkerClusterer")) {
                    RadiusMarkerClusterer markerClusterer = (RadiusMarkerClusterer) mapView.getOverlays().get(i);
                    new StringBuilder().append("LAYERNAME:").append(markerClusterer.getName());
                    if (markerClusterer.getName().contains("speedcameras")) {
                        if (enabled) mapView.getOverlays().get(i).setEnabled(true);
                        else mapView.getOverlays().get(i).setEnabled(false);


                    }
                }

            }


        } catch (Exception e) {
            reportError("CAMERA", e.toString());
            Log.e("CAMERA", e.toString());

        }
        if (lastLocation != null) {
            GeoPoint start = new GeoPoint(lastLocation);
            jumpToPoint(start);

        }

    }

    /**
     * Unlike pushFragment, this never adds to the framework back stack; only fragmentStack records
     * the fragment. It uses plain commit, so a call after the state is saved throws, and the
     * exception is caught and logged here.
     */
    public void replaceFragmentAnimated(Fragment fr, boolean addToBack, String tag) {
        try {

            FragmentManager fm = getSupportFragmentManager();


            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.down, R.anim.up);
            if (addToBack) {
                fragmentStack.push(fr);
            }
            if (fr != null) {
                ft.replace(R.id.fullscreen_fragment_container, fr, tag).commit();
                fragmentOpen = true;
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
            Log.e("FRAGMENT", e.toString());

        }

    }

    /**
     * Same as replaceFragmentAnimated, but without animation or a try block. A failed commit
     * propagates to the caller.
     */
    public void replaceFragment(Fragment fr, boolean addToBack, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (addToBack) {
            fragmentStack.push(fr);
        }
        if (fr != null) {
            ft.replace(R.id.fullscreen_fragment_container, fr, tag).commit();
            fragmentOpen = true;
            invalidateOptionsMenu();
        }

    }

    /**
     * Posts the driver's position and status to the backend. The location is looked up in order:
     * lastLocation, then a GPS-preferring lookup, then a network-preferring lookup. If all three
     * are null, nothing is sent. Any failure while building or posting is logged and swallowed.
     */
    public void sendLocationPost() {
        Location loc = lastLocation;
        try {
            if (loc == null) {
                loc = requestLastKnownLocation(false);
                if (loc == null) {
                    loc = requestLastKnownLocation(true);
                }
                new StringBuilder().append("TOKEN2:").append(pendingTag);
                if (loc == null) {
                    Log.e("LocationPOST", "NO LOCATION 1!");
                    return;
                }
            }


            Log.e("LocationPOST", "LOCAITON OK!");

            if (firebaseAuth != null) {
                firebaseAuth.a(true);

            }
            new StringBuilder().append("TOKEN3:").append(pendingTag);
            String fleetId = settings.getStringOr("fleetid", "0");
            String driver = settings.getStringValue("taxidriver", false);
            String carid = settings.getStringValue("vechileid", false);
            new DeviceInfo(this);
            String deviceId = DeviceInfo.getDeviceId();


            String pinCode = settings.getStringValue("taxiuid", false);
            String phone = settings.getStringOr("smsphone", "");
            String onlinestate = settings.getStringOr("onlinestate", "0");
            String taxiCoInfo = settings.getStringValue("taxicoinfo", false);
            Map<String, String> priceMap = PriceTable.prices;
            String tempTrack = settings.getStringOr("temptrack", "");
            String permanenFollow = settings.getStringOr("permanenfollow", "");
            String msgToken = settings.getStringOr("msgtoken", "");
            // pendingTag keeps the message token read on this call, even when it is empty.
            pendingTag = msgToken;
            Boolean hidePrice = settings.isTrueDefault("showpriceonpublic");
            // An unset fleet id defaults to "0". Anything of one character or less is replaced by
            // the device id, so "0" becomes the device id.
            if (fleetId == null || fleetId.length() <= 1) fleetId = deviceId;
            new StringBuilder().append("FLEET:").append(fleetId);
            if (msgToken == null) msgToken = "-";
            Boolean cloudLocation = settings.isTrueDefault("cloudlocation");
            if (permanenFollow.length() <= 5) {
                String randomStr = AppUtils2.randomString(15);
                permanenFollow = randomStr;
            }


            Boolean justFollowMe = settings.hasTrueValue("justfollowme");
            if (!taxiMode) {
                justFollowMe = true;
            }
            Log.e("FIREBASE", "INITIALIZE DONE " + onlinestate);
            // Outside a running shift, or when offline, the state is always NOTONSHIFT
            String stateToSend = planType;
            if (onlinestate.equals("0"))
                stateToSend = "NOTONSHIFT";
            if (!settings.hasTrueValue("shiftrun"))
                stateToSend = "NOTONSHIFT";

            new AppUtils2(this);
            JSONObject jsonParams = new JSONObject();


            jsonParams.put("deviceid", deviceId);

            // With cloudlocation off, the coordinates are sent as 0, 0, but the real bearing is
            // still sent.
            if (cloudLocation) {
                jsonParams.put("lat", loc.getLatitude());
                jsonParams.put("lng", loc.getLongitude());
            } else {
                jsonParams.put("lat", 0);
                jsonParams.put("lng", 0);
            }
            jsonParams.put("angle", loc.getBearing());
            jsonParams.put("fleetid", fleetId);
            jsonParams.put("state", stateToSend);
            jsonParams.put("driver", driver);
            jsonParams.put("carid", carid);
            jsonParams.put("msgid", AppUtils2.getUserId(this, settings));
            jsonParams.put("phone", phone);
            jsonParams.put("cmid", msgToken);
            jsonParams.put("hasid", AppUtils2.getUserId(this, settings));

            jsonParams.put("pricetag", buildTariffJson());
            jsonParams.put("name", taxiCoInfo);
            jsonParams.put("taximode", taxiMode);
            jsonParams.put("carmode", settings.getStringOr("carsize", "-"));
            jsonParams.put("justfollow", justFollowMe);
            jsonParams.put("hideprice", hidePrice);

            // The language and shift fields are optional. If reading them fails, those keys are
            // left out and the post still goes out.
            try {
                Locale locale = Locale.getDefault();
                String val = locale.toString();
                jsonParams.put("lang", val);
            } catch (Exception e) {

            }
            try {
                jsonParams.put("shifton", settings.hasTrueValue("shiftrun"));
                jsonParams.put("shifttime", TariffUtils.getShiftTime(settings, this));

                jsonParams.put("breaksec", ShiftStore.getBreakSeconds(settings));
            } catch (Exception e) {

            }
            Log.e("LocationPOST", "PREPARE SEND FROM MAIN:" + msgToken);
            new LocationPostTask(this, jsonParams).execute();


        } catch (Exception e) {
            Log.e("LocationPOST", "MAIN:" + e.toString());


        }
    }

    /**
     * The wake lock is released only while no trip is running, so the screen stays on during a
     * ride. The isHeld check matters because releasing a lock that is not held throws.
     */
    @Override
    public void onHudClosed() {
        StringPairHelper.handleFirst("HUD", "CALL HUD CLOSE");
        fragmentOpen = false;
        hasDiscount = false;
        if (!running) if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();

            }
        }

    }

    public void stopShiftTimer() {
        Intent intent = new Intent(getBaseContext(), ShiftBreakTimer.class);
        stopService(intent);
    }

    /**
     * Guards history and backup behind the active driver's PIN. The driver defaults to "admin"
     * when none is set. An empty PIN opens the target directly. A wrong PIN shows noAccess and
     * closes the dialog. The event is logged as soon as this runs, before any PIN is entered.
     */
    public void showPinDialogForNav(int navId) {
        UserDatabase db = new UserDatabase(this);
        final String activeDriver = settings.getStringOr("taxidriver", "admin");
        final String pin = db.getPin(activeDriver);
        new StringBuilder().append("ACTIVE:").append(activeDriver);
        if (pin.length() >= 1) {
            final Dialog d = new Dialog(this);
            d.setContentView(R.layout.password_query);
            d.setTitle("PIN");
            final EditText pinField = (EditText) d.findViewById(R.id.EditText_Pwd1);
            final EditText pwdField2 = (EditText) d.findViewById(R.id.EditText_Pwd2);
            final TextView msgTxt = (TextView) d.findViewById(R.id.txterror);

            final TextView xtxt = (TextView) d.findViewById(R.id.TextView_Pwd2);
            msgTxt.setVisibility(View.GONE);
            xtxt.setVisibility(View.GONE);
            pwdField2.setVisibility(View.GONE);
            Button btn = (Button) d.findViewById(R.id.okbutton);
            btn.setEnabled(true);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String tmp = pinField.getText().toString();
                    new StringBuilder().append("COMPARE:").append(tmp).append(" ").append(pin);
                    if (tmp.equals(pin)) {
                        new StringBuilder().append("PON MATCH ").append(activeDriver);
                        if (navId == R.id.nav_history) {

                            pushFragment(fragmentForTag("HISTORY"), true, "HISTORY");
                        } else if (navId == R.id.nav_backup) {


                            {
                                Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                                try {
                                    // The backup screen's result comes back with request code
                                    // 9999.
                                    startActivityForResult(intent, 9999);

                                } catch (Exception ex) {

                                    AppUtils.showToast("Unable to access Google Backups!", getApplicationContext());

                                }


                            }


                        }


                        d.dismiss();

                    } else {
                        AppUtils.showToast(getString(R.string.noAccess), getApplicationContext());
                        d.dismiss();

                    }

                }
            });

            d.show();

        } else {
            if (navId == R.id.nav_history) {

                pushFragment(fragmentForTag("HISTORY"), true, "HISTORY");
            } else if (navId == R.id.nav_backup) {


                {
                    Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                    try {
                        startActivityForResult(intent, 9999);

                    } catch (Exception e) {

                        AppUtils.showToast("Unable to access Google Backups!", this);

                    }


                }


            }


        }

        if (navId == R.id.nav_history) EventLogger.logEvent(this, "HistoryView");
        else if (navId == R.id.nav_backup) EventLogger.logEvent(this, "BackupView");

    }

    /**
     * openPayment runs unless both isSoundOn and isTollRoad are set. The split dialog is shown in
     * every case.
     */
    public void showSplitPaymentDialog() {
        Log.e("TAXI", "SPLITPAYMENT");
        if (!isSoundOn || !isTollRoad) {
            openPayment();

        }

        SplitPriceDialog resultPayments = new SplitPriceDialog();
        resultPayments.show(getSupportFragmentManager(), "split_price_dialog");

    }

    @Override
    public void onShiftRefresh() {
        try {
            UserDatabase userDb = new UserDatabase(this);
            String sellMode = settings.getStringValue("taxidriver", false);
            String driverName = userDb.getDisplayName(sellMode);
            TextView userField = (TextView) findViewById(R.id.current_user);
            if (settings.hasTrueValue("shiftrun")) {
                userField.setText(getString(R.string.onshift) + " " + driverName);
            } else {
                userField.setText(driverName);
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Chooses the screen for the main action. The checks run in order and the first match wins. In
     * taxi mode, a missing default tariff, mock locations, or disabled network time each block
     * driving with a prompt. With a shift running, an idle meter starts a drive, or opens the
     * contract choice first when start_with_contract is set. A running meter goes to payment,
     * depending on isVibrate, isSoundOn and isTollRoad. Without a shift, the shift prompt is
     * shown.
     */
    public void routeToStartScreen() {
        if (taxiMode && !settings.hasTrueValue("defaulchoosed")) {
            DefaultTariffDialog.show(this);
        } else if (taxiMode && AppUtils2.isMockLocationEnabled(getApplicationContext())) {
            showMockLocationWarning();
        } else if (taxiMode && !AppUtils2.isNetworkTimeEnabled(getApplicationContext())) {
            showNetworkTimeWarning();
        } else if (settings.hasTrueValue("shiftrun")) {
            if (!running) {
                if (settings.hasTrueValue("start_with_contract")) {
                    chooseNextScreen();
                } else {
                    startDriving();
                }
            } else if (isVibrate) {
                if (settings.isTrueDefault("showpaymenu")) showSplitPaymentDialog();
                else toggleDrive(true, false);
            } else if (running && !isSoundOn && !isTollRoad) {
                if (settings.isTrueDefault("showpaymenu")) showSplitPaymentDialog();
                else toggleDrive(true, false);

            } else if (running && isTollRoad) openPayment();
            else if (isSoundOn) {
                showCardPayment();
            }
        } else {
            showShiftPrompt();
        }
    }

    /**
     * The key and value are not used; any change just refreshes the taxi info.
     */
    @Override
    public void onDone(String key, String value) {
        new StringBuilder().append("Call update 8 ").append(key);
        refreshTaxiInfo();

    }


}
