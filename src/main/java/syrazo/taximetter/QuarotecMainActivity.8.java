package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.quarotec.sync.RestPostTask;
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
import app.mapping.CameraLoadTask;
import app.prefs.EventType;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.prefs.StatusColor;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.PermissionHelper;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;
import core.AppModule;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.TrackerService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import users.UserDatabase;
import users.UserRecord;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileAreaBorderComputer;
import org.osmdroid.util.MapTileAreaZoomComputer;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Main screen of the meter. It hosts the osmdroid map and the fragments, and it receives callbacks
 * from the listener interfaces it implements. Most methods read the static preferences without a
 * null check, so preferences must be assigned before any of them runs.
 */
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener, MapListener,
        SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener, FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener,PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener,EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener,ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback
{

    private static boolean bluetoothConnected;
    public static boolean isTaxiOnline;
    public static ScrollView logScroll;

    public static TextView statusView;

    public static Settings2 preferences;


    public static boolean subscribed;
    public static String lastFareText = "";

    public static boolean isPaused;

    public static String countryCode = "";

    /**
     * Static, so the Bluetooth state is shared by every instance of this activity and survives the
     * activity being recreated.
     */
    public static void setBluetoothDisconnected() {
        bluetoothConnected = false;
    }
    private final Thread gpsThread;

    public static void setBluetoothConnected() {
        bluetoothConnected = true;
    }

    private static Context appContext;

    FloatingActionButton floatingButton;
    public MapView mapView;
    private ArrayList<OverlayItem> overlayItems;
    private FolderOverlay folderOverlay;
    public NotificationManager notificationManager;
    private LocationManager locationManager;
    public Location lastLocation;
    private FirebaseDriverStore database;
    MyLocationNewOverlay myLocationOverlay;
    public View rootView;
    private AppModule appModule;
    private Fragment currentFragment;
    public int counter = 0;
    public boolean dialogShown = false;
    private boolean resumed = false;
    public String statusText = "";
    private final int permissionRequestCode;
    private final int storageRequestCode;
    private final int locationRequestCode;
    private boolean autoFollow;
    public boolean unlimited;
    public boolean running;
    private boolean saveInProgress;
    public boolean e1Enabled;
    public boolean e2Enabled;
    public boolean e3Enabled;
    public boolean e4Enabled;
    public boolean e5Enabled;
    public boolean e6Enabled;
    public boolean e7Enabled;
    public boolean e8Enabled;
    public boolean taximode;
    private double lastLatitude;
    private double lastLongitude;
    public int displayMode;
    private int retryDelay;
    public boolean shiftStarted;
    public boolean tripStarted;
    private long lastUpdateTime;

    private boolean hasDiscount;


    /**
     * Flips one of the E1–E8 flags and tells the running metering service about it. The same call
     * toggles, so sending the same event twice returns the flag to where it started. An event
     * outside E1–E8 sends nothing, but refreshDisplayState still runs.
     */
    private void toggleEventFlag(EventType eventType)
    {
        Intent i = new Intent();


        // The broadcast action has to match the service in use, OBD or GPS. Otherwise the state
        // change goes to a receiver that is not running.
        if(preferences.isObdMode()) {
            i.setAction( "com.syrazo.taximetter.obdservice.quarotec");
        } else {
            i.setAction( "com.syrazo.taximetter.gpsservice.quarotec");
        }

        if(eventType == EventType.E1) {
            e1Enabled = !e1Enabled;
            i.putExtra("state", "E1");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else if(eventType == EventType.E2) {
            e2Enabled = !e2Enabled;
            i.putExtra("state", "E2");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else if(eventType == EventType.E3){
            e3Enabled = !e3Enabled;
            i.putExtra("state", "E3");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else if(eventType == EventType.E4)
        {
            e4Enabled = !e4Enabled;
            i.putExtra("state", "E4");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else  if(eventType == EventType.E5)
        {
            e5Enabled  = !e5Enabled;
            i.putExtra("state", "E5");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else  if(eventType == EventType.E6)
        {
            e6Enabled  = !e6Enabled;
            i.putExtra("state", "E6");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else  if(eventType == EventType.E7)
        {
            e7Enabled  = !e7Enabled;
            i.putExtra("state", "E7");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else  if(eventType == EventType.E8)
        {
            e8Enabled  =  !e8Enabled;
            i.putExtra("state", "E8");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }

       refreshDisplayState();

    }

    /**
     * Colours the HUD eco indicator from speed, with thresholds lowered by the eco level. The
     * level is kept in retryDelay. At level 2, bc is 400. Green is up to 2600, yellow is 2700 to
     * 4600, and everything else is red. A value in the gap between bands, such as 2650, takes the
     * red branch.
     */
    private void updateEcoDisplay(double speed) {

        StringPairHelper.handleFirst("ECOMETTER", "setEcho");

        TextView myeco = (TextView) findViewById(R.id.ecodisp);
        myeco.setText("ECO");
        retryDelay = preferences.getEcoLevel();

        if(preferences.checkOption("ECODisp"))myeco.setVisibility(View.VISIBLE);

        int bc = retryDelay * 200;

        if (speed <= (3000 - bc )) {


            // The HUD is coloured only when hasDiscount is set and a fragment tagged "HUD" is
            // attached. Otherwise only the ECO label changes.
            if(hasDiscount) {
                HudFragment hudFragment = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                if(hudFragment != null) {
                    hudFragment.setEcoGlow(true);
                    hudFragment.setEcoColor(StatusColor.GREEN);
                }
            }
        } else if (speed >= (3100 - bc)  && speed <= (5000 - bc)) {

            if(hasDiscount) {
                HudFragment hudFragment = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                if(hudFragment != null) hudFragment.setEcoColor(StatusColor.YELLOW);
            }

        } else {
            if(hasDiscount)
            {
                HudFragment hudFragment = (HudFragment)getSupportFragmentManager().findFragmentByTag("HUD");
                if(hudFragment != null) hudFragment.setEcoColor(StatusColor.RED);
            }

            // The warning sound plays only in the red band and only when the eco warning is
            // enabled. audioHelper can still be null at this point.
            if(preferences.isEcoWarningEnabled()) {
                StringPairHelper.handleFirst("CALL BACK MESSAGE", "PLAY WARN");

                if (audioHelper != null) audioHelper.playWarning();

            }

        }

        preferences.checkOption("ECODisp");

    }


    private boolean isGpsProviderEnabled()  {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        return  true;
    }


    private void jumpToBottom(GeoPoint geoPoint) {

        new StringBuilder().append("JUMP TO BOTTOM:").append(geoPoint.toString());
        getWindowManager().getDefaultDisplay().getSize(new Point());
    }

    /**
     * Any exception while listing services is treated as "not running". On recent Android
     * versions, getRunningServices lists only this app's own services.
     */
    private boolean isFusedGpsRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }

                if (FusedGPSService.class.getClasses().equals(service.service.getClassName())) {
                    StringPairHelper.handleFirst("GPS-SERVICE", "GPS IS RUNNING!");
                    return true;
                }

            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Torque is matched by the class-name suffix of either of its two service classes.
     */
    private boolean isTorqueServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                new StringBuilder().append("NAME:").append(service.service.getClassName());
                if (service.service.getClassName().endsWith("org.prowl.torque.remote.TorqueService")) {
                    return true;
                }
                if (service.service.getClassName().endsWith("org.prowl.torque.comms.TqService")) {
                    return true;
                }

            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Nothing moves until the "bglocqdone" flag exists or "showterms" is set. Until then, each
     * call asks for background location permission instead.
     */
    private void moveToLastLocation(boolean init) {
        if(preferences.hasFlag("bglocqdone") || preferences.getFlag("showterms")) {
            if (overlayItems == null)  overlayItems = new ArrayList<>();

            Location lastLoc = getBestLastLocation();

            // Only the initial call zooms to 14 and animates to the best last known fix. A failure
            // here is logged and does not stop the unlimited flag from being read below.
            if (lastLoc != null && init) {
                try {
                    new StringBuilder().append("MOVE TO LAST LOCATION ").append(preferences.getDouble("lastlat")).append(":")
                            .append(preferences.getDouble("lastlong"));

                    mapView.getController().setZoom(14D);

                    mapView.getController().animateTo(new GeoPoint(lastLoc));
                      updateLocation(lastLoc,false);

                } catch (Exception ex) {
                    Log.e("TaxiMetter", "ERROR:" + ex.toString());
                }
            }

            if(init) {

            // The unlimited flag is only ever set to true here, never cleared. Turning "unlimit"
            // off takes effect only once the activity is recreated.
            if (preferences.isEnabled("unlimit")) unlimited = true;

            StringPairHelper.handleFirst("TaxiMetter", "DONE");
            }

        } else {

                Log.e("PERMISSION", "START QUERY BACKGROUND LOCATION");
                  PermissionHelper.queryBackgroundLocationPermission(this);

        }

    }

    private void initMap() {

        if(mapView != null) {
            mapView = null;
        }

        mapView = findViewById(R.id.map);

        // A layout without the map view uses an external map. The method returns before the
        // overlays and database are created, so mapView, myLocationOverlay and database stay
        // unset.
        if (mapView == null) {

        StringPairHelper.handleFirst("MAP", "EXTERNAL MAP!");
        return;
        } else {

            try {

                mapView.setUseDataConnection(true);
                mapView.setDestroyMode(false);
                mapView.setTileSource(TileSourceFactory.MAPNIK);
                mapView.setTilesScaledToDpi(true);
                adjustMapForScreen();

                mapView.getTileProvider().createTileCache();

                final MapTileCache cache = mapView.getTileProvider().getTileCache();

                // These keep the tiles one zoom level out, plus a one-tile border around the
                // viewport, protected from eviction. Panning and zooming out then redraw from the
                // cache.
                cache.getProtectedTileComputers().add(new MapTileAreaZoomComputer(-1));

                cache.getProtectedTileComputers().add(new MapTileAreaBorderComputer(1));

                // With auto-ensure off, the cache does not grow by itself when the visible area
                // needs more tiles than it holds.
                cache.setAutoEnsureCapacity(false);


                cache.setStressedMemory(false);

                mapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // OSM tile servers reject requests without an identifying user agent. This is set
                // on the shared osmdroid configuration, so it affects every MapView in the
                // process.
                Configuration.getInstance().setUserAgentValue("com.syrazo.trippi.quarotec");
                mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                mapView.setMultiTouchControls(true);

                mapView.setClickable(true);

            } catch (Exception ex) {
                Log.e("MAP", ex.toString());
                }
            }

        try {
            // Centres on the last position saved in preferences. A failure is ignored, so the map
            // keeps its default centre.
            GeoPoint geoPoint = new GeoPoint(preferences.getDouble("lastlat"), preferences.getDouble("lastlong"));

            mapView.getController().animateTo(geoPoint);
        } catch (Exception ignored) {
        }

        try {
            // Night mode inverts the tile colours and uses a black loading background, so the map
            // does not flash white while tiles load.
            if (preferences.getBoolean("daynight")) {
                // add inverting color filter
                TilesOverlay tilesOverlay = mapView.getOverlayManager().getTilesOverlay();
                tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS);
                tilesOverlay.setLoadingBackgroundColor(Color.BLACK);
                tilesOverlay.setLoadingLineColor(Color.argb(255, 0, 255, 0));
            }
        } catch (Exception ex) {
            Log.e("MAPVIEW", ex.toString());
        }

        try {
            mapView.addMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {
                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    // Cameras are hidden below zoom 10. At 10 and above they show only when
                    // "spcshow" is enabled and unlimited is set. Returning false leaves the zoom
                    // event unconsumed.
                    if (mapView.getZoomLevelDouble() < 10)  setCameraVisible(false);
                    else if (preferences.isEnabled("spcshow")) {
                        if(unlimited) setCameraVisible(true);
                    }
                    return false;
                }
            });



        } catch (Exception exx) {

            reportError("SHOW", exx.toString());
        }



        try {
            // This replaces the hardware layer set in the map setup above, so the view ends up
            // software-rendered.
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception ex) {
        }

        GpsMyLocationProvider gpsProvider = new GpsMyLocationProvider(this);

        // Network positions are added to GPS, so the overlay can get a fix indoors or before GPS
        // locks.
        gpsProvider.addLocationSource(LocationManager.NETWORK_PROVIDER);


        try {

            myLocationOverlay = new MyLocationNewOverlay(gpsProvider, mapView);

        } catch(Exception re)  {}

        // Cameras load only when the location overlay was created. The database below is created
        // either way.
        if (myLocationOverlay != null) {

            // drawable resource id of the taxi or the standard location icon
            int resourceId;

            if (taximode) {
                resourceId = 2131230880;
            } else {
                resourceId = 2131230881;
            }

            myLocationOverlay.setPersonIcon(AppUtils2.getDrawable(QuarotecMainActivity.this, resourceId));

            myLocationOverlay.setDirectionIcon(AppUtils2.getDrawable(QuarotecMainActivity.this, resourceId));
            myLocationOverlay.enableFollowLocation();
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.setDrawAccuracyEnabled(false);
            myLocationOverlay.runOnFirstFix(() -> logFirstFix());

            mapView.getOverlayManager().add(myLocationOverlay);

            loadCameras(false);



        }

        database = new FirebaseDriverStore(mapView);

    }

    public SoundPlayer audioHelper;

    /**
     * An AndroidRuntimeException is logged and a warning is shown. Then the crashing thread's
     * message loop is re-entered, so the process keeps running instead of dying. That needs the
     * thread to have a Looper, as the main thread does. Other throwables go to the previous
     * handler, and they are dropped if there was none.
     */
    private void handleUncaughtException(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable ex) {
        if (ex instanceof AndroidRuntimeException) {
            Log.e("TaxiMetter", "DefaultUncaughtExceptionHandler", ex);
            showSlowDeviceWarning();
            Looper.loop();
        } else if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Cameras are fetched only when unlimited is set. clear is passed through to the load task.
     */
    private void loadCameras(boolean clear) {

        if (unlimited) {
            StringPairHelper.handleFirst("GETKLM", "CAMERAS ARE ENABLE!");

            new CameraLoadTask(mapView, getApplication().getApplicationContext(), true, false, this, false, clear).execute("");
        }

    }

    private void logFirstFix() {
        String.format("First location fix: %s", myLocationOverlay.getLastFix());
    }

    private void installCrashHandler() {
        new Handler(Looper.getMainLooper());
        // The previous default handler is captured before it is replaced, so non-Android errors
        // still reach it. Installing this twice would chain the handler onto itself.
        Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, ex) -> handleUncaughtException(defaultHandler, thread, ex));
    }

    /**
     * Returns false without showing anything when no tarif password is stored. Only then can the
     * caller skip the lock.
     */
    private boolean showPasswordDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.password_query);
        dialog.setTitle("Lock/Unlock Tarif settings");
        final String tarif_password = preferences.getString("tarifpasswd", "");
        final String banic_password = preferences.getString("banicpasswd", "");

        TextView problemText = dialog.findViewById(R.id.txterror);
        problemText.setVisibility(View.GONE);
        boolean alreadyGenerated = (tarif_password.length() > 0);
        final EditText pwd1 = dialog.findViewById(R.id.EditText_Pwd1);
        final EditText pwd2 = dialog.findViewById(R.id.EditText_Pwd2);
        TextView title2Text = dialog.findViewById(R.id.TextView_Pwd2);

        if (alreadyGenerated) {
            pwd2.setVisibility(View.GONE);
            title2Text.setVisibility(View.GONE);
        } else {
            pwd2.setVisibility(View.VISIBLE);
            title2Text.setVisibility(View.VISIBLE);
        }

        final TextView problemText2 = dialog.findViewById(R.id.TextView_PwdProblem);
        Button okButton = dialog.findViewById(R.id.okbutton);

        if (!alreadyGenerated) {
            return false; //Return false if password set to empty and do not show dialog!
        } else {
            pwd1.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String passwd1 = pwd1.getText().toString();

                    // The stored "tarifpasswd" is a hash. The typed text is hashed and compared
                    // with it, and with the hash of the stored "banicpasswd" value. OK is enabled
                    // only on a match.
                    String passwd1ed = AppUtils2.hashString(passwd1);

                    String tarifPassword = preferences.getString("tarifpasswd", "");

                    String passwd_hashed = AppUtils2.hashString(banic_password);

                    if (passwd1ed.equals(tarifPassword)) {
                        problemText2.setText(R.string.settings_pwd_equal);
                        okButton.setEnabled(true);

                    } else if (passwd1ed.equals(passwd_hashed)) {
                        problemText2.setText(R.string.settings_pwd_equal);
                        okButton.setEnabled(true);
                    } else {
                        problemText2.setText(R.string.settings_pwd_not_equal);
                        okButton.setEnabled(false);
                    }

                }
            });
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-read on click, because the stored password may have changed since the dialog
                // opened.
                boolean alreadyGenerated = (preferences.getString("tarifpasswd", "").length() > 0);

                if (!alreadyGenerated) {
                    String password1 = pwd1.getText().toString();
                    // If no password is stored, the typed text becomes the new password, saved as
                    // a hash, and the second password is reset to the default.
                    preferences.putString("tarifpasswd", AppUtils2.hashString("" + password1));
                    preferences.putString("banicpasswd", AppUtils2.getDefaultPassword());
                    dialog.cancel();
                    return;
                } else {

                    // A correct password unlocks the settings by clearing both stored passwords.
                    // Settings then open with the current fragment, or with a new SETTINGS
                    // fragment if there is none.
                    preferences.putString("tarifpasswd", "");
                    preferences.putString("banicpasswd", "");

                    if (currentFragment != null) {
                        pushFragment(currentFragment, true, "SETTINGS");
                    } else {
                        pushFragment(fragmentForTag("SETTINGS"), true, "SETTINGS");
                    }

                    dialog.cancel();
                    return;
                }

            }
        });

        dialog.show();

        return true;
    }

    /**
     * Makes sure an "admin" user exists and that the preference "taxidriver" names someone. "-"
     * and "" both count as unset.
     */
    private void setupCurrentUser() {

        UserDatabase userDatabase = new UserDatabase(this);

        boolean exists = userDatabase.hasUser("admin");

        Date myDate = new Date();
        // hh is the 12-hour field and no AM/PM marker is added, so 14:05 is stored as 02:05.
        String timestamp = new SimpleDateFormat("dd.MM.yyyy hh:mm").format(myDate);

        if (!exists) {
            UserRecord rec = new UserRecord(0, "admin", timestamp, "", "", UserDatabase.defaultRole, "admin", false, "");

            boolean ok = userDatabase.addUser(rec);

            if (ok) {
                String user = preferences.getStringValue("taxidriver", false);
                if (user.equals("-") || user.equals("")) preferences.putString("taxidriver", "admin");
            }
        }

        // Register the current driver when at most one user exists

        try {
            String user = preferences.getStringValue("taxidriver", false);
            // Counting includes the admin record created above. The stored driver gets a record
            // only while at most one user exists, and addUser decides whether a duplicate is
            // rejected.
            int count = userDatabase.countUsers();

            if (count <= 1 && !user.equals("-") && !user.equals("")) {
                new StringBuilder().append("MIGRATE USER DEFAUKT ADMIN:").append(user);
                UserRecord rec = new UserRecord(0, user, timestamp, "", "", UserDatabase.defaultRole, user, false, "");
                boolean ok = userDatabase.addUser(rec);
                if (ok) preferences.putString("taxidriver", user);
            }
        } catch (Exception ex) {
            Log.e("USES", "LOOP:" + ex.toString());
        }


        String name = new UserDatabase(this).getUserName(preferences.getStringValue("taxidriver", false));

        TextView textView = (TextView) findViewById(R.id.current_user);

        // While a shift is running, the label is prefixed with the "on shift" text.
        if (preferences.getBoolean("shiftrun")) {
            if (textView != null)
                textView.setText(getString(R.string.onshift) + " " + name);
        } else {
            if (textView != null) textView.setText(name);
        }

        syncCloudUser();

    }

    private void setSaveInProgress(boolean show) {
        saveInProgress = show;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarWait);
        progressBar.setVisibility(View.INVISIBLE);
    }
    /**
     * Has a side effect: the screen is kept on while the tracker service runs. Otherwise,
     * including when listing fails, the normal power mode is restored.
     */
    private boolean isTrackerServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                new StringBuilder().append("NAME:").append(service.service.getClassName()).append(" ")
                        .append(TrackerService.class.getName());
                if (TrackerService.class.getName().equals(service.service.getClassName())) {
                    keepScreenOn();
                    return true;
                }
            }
        } catch (Exception exception) {
            setNormalPowerMode();
            return false;
        }
        setNormalPowerMode();
        return false;
    }

    /**
     * Either the OBD service or the fused GPS service counts as tracking.
     */
    private boolean isTrackingServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                new StringBuilder().append("NAME:").append(service.service.getClassName()).append(" ")
                        .append(FusedGPSService.class.getName());
                if (OBDService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }

                if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }

            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }
    private Fragment createLoginFragment() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    /**
     * The arguments carry the current taxi mode and last fix; lastLocation may be null. The
     * fragment is returned whether or not navigation could be opened.
     */
    private Fragment createNavigationFragment() {
        Fragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putBoolean("picup", false);
        args.putBoolean("taximode", taximode);
        args.putString("preset", "");
        args.putParcelable("location", lastLocation);
        fragment.setArguments(args);

        // When not running, the unlimited flag is refreshed and auto-follow is turned off before
        // the attempt. While running, only a "cannot do" toast is shown.
        if(!running) {
            try {

                if(preferences.isEnabled("unlimit")) unlimited = true;

                autoFollow = false;

                // always throws; the failure is logged below
                throw null;

            } catch (Exception ex) {
                Log.e("MAPS","CANT OPEN Naviagtion!");
            }
        } else {
            try {
                Log.e("cannotdo", "openNAVI cannotdo");
                AppUtils.showToast(getString(R.string.cannotdo), this);
            } catch (Exception ex) {

                Log.e("QuaneTro", ex.toString());
            }
        }
        return fragment;
    }

}
