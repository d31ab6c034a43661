package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import app.util.StringPairHelper;
import app.export.FirebaseDriverStore;
import app.export.GpsLocationListener;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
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
import app.fare.RideInfo;
import app.fare.TaxiReceipt;
import app.alerts.CameraAlertListener;
import app.db.LocalDatabase;
import app.worktime.WorkTimeDialogs;
import app.quarotec.sync.RestPostTask;
import app.taxi.EarningsFetchTask;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import printer.escpos.ReceiptPrinter;
import quanetro.tariff.TariffDisplay;
import syrazo.taximetter.odb.ObdClient;
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.BluetoothHeadsetUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * This activity is the one callback target for its fragments, dialogs, background tasks and the
 * tracker service, so each listener interface listed here must keep its methods implemented in
 * this class.
 */
public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener,
        MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener,
        TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener,
        LoginFragment.LoginListener, NavigationFragment.NavigationListener, PointListFragment.PointListListener,
        KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener,
        ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener,
        TrackerService.TrackerCallback {

    /**
     * Inner (non-static) class, so every instance holds a reference to the enclosing activity.
     * Only the two connect events take action; both log under the same "SCO" tag, and the
     * disconnect overrides leave no trace.
     */
    public class BluetoothHeadsetCallback extends BluetoothHeadsetUtils
    {
        public BluetoothHeadsetCallback(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset headset) {
            StringPairHelper.handleFirst("SCO", "HEADESET CONNECTED SCO");
        }

        @Override
        public void onScoConnected(BluetoothDevice device, BluetoothHeadset headset) {
            StringPairHelper.handleFirst("SCO", "CONNECTED SCO");
        }

        @Override
        public void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset headset) {
        }

        @Override
        public void onScoDisconnected(BluetoothDevice device, BluetoothHeadset headset) {
        }
    }

    // Plays an alert sound whenever a broadcast with extras arrives.
    class MessageReceiver extends BroadcastReceiver {
        /**
         * Created lazily on the first broadcast that carries extras, then reused by this receiver
         * instance for every later alert.
         */
        SoundPlayer alertHandler;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                intent.getData().toString();
            }
            // Broadcasts without an extras bundle play no sound; the "message" and "entering"
            // values are read but do not decide whether the alert plays.
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                new StringBuilder().append("Message: ").append(bundle.getString("message"));
                new StringBuilder().append("Entering? ").append(bundle.getBoolean("entering"));

                // The player is built from the context handed to onReceive, not from the
                // activity's own context field.
                if (alertHandler == null)
                    alertHandler = new SoundPlayer(context);

                if (alertHandler != null)
                    alertHandler.playAlert();
            }
        }
    }

    private static Context appContext;
    /**
     * These static fields belong to the class rather than to one activity instance. They survive
     * activity recreation and are shared with any code in the same process, and they reset only
     * when the process starts again.
     */
    public static boolean isTaxiOnline;
    /**
     * Starts as an empty string rather than null, so string operations on it need no null check
     * until something assigns null.
     */
    public static String statusMessage = "";
    public static Settings2 settings;
    public static boolean warningShown;
    public static boolean isPaused;
    public static String logText = "";
    public static Button izetleButton;
    public static ScrollView logScroll;
    public static TextView logTextView;
    public static Dialog activeDialog;
    public static int currentMode;
    public static TextView subscribeSkuView;
    public static TextView distanceView;
    private static BluetoothSocket bluetoothSocket;
    private static boolean bluetoothConnected;
    private PowerManager.WakeLock wakeLock;
    private Dialog menuDialog;
    private FirebaseAnalytics firebaseAnalytics;
    private Dialog infoDialog;
    private Dialog loadingDialog;
    private boolean permissionsAsked;
    FloatingActionButton fabStart;
    FloatingActionButton fabStop;
    FloatingActionButton fabPause;
    FloatingActionButton fabLocation;
    FloatingActionButton fabMenu;
    private String accountName;
    public boolean isMapReady;
    public MapView mapView;
    private ArrayList<OverlayItem> overlayItems;
    RideInfo rideInfo;
    private FolderOverlay folderOverlay;
    private ReceiptPrinter receiptPrinter;
    public NotificationManager notificationManager;
    public TaxiReceipt currentReceipt;
    private LocationManager locationManager;
    public TaxiReceipt currentTrip;
    private GpsLocationListener gpsListener;
    public Location currentLocation;
    private Location lastLocation;
    private LocalDatabase localDatabase;
    private FirebaseAuth firebaseAuth;
    public Polyline routePolyline;
    private Polyline trackPolyline;
    private CameraAlertListener cameraAlertListener;
    public FareCalculator fareCalculator;
    MyLocationNewOverlay myLocationOverlay;
    ProximityBroadcast proximityBroadcast;
    private Thread workerThread;
    public SoundPlayer soundPlayer;
    private ObdClient obdClient;
    public View rootView;
    private FirebaseDriverStore apiClientA;
    public long startTime;
    private DrawerLayout drawerLayout;
    private FirebaseDriverStore apiClientB;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Last-in, first-out history of fragments. pop() or peek() on an empty Stack throws
     * EmptyStackException, so callers must check isEmpty() first.
     */
    private Stack<Fragment> fragmentStack;
    private Context context;
    private BluetoothHeadsetCallback headsetCallback;
    private Menu menu;
    public TariffDisplay tariffDisplay;
    private String lastMessage;
    public long elapsedTime;
    private Fragment currentFragment;
    public Fragment currentFragment2;
    public Fragment previousFragment;
    public Fragment overlayFragment;
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseAuth auth;
    /**
     * Begins at zero for each new activity instance, unlike the static fields above.
     */
    public int pendingCount = 0;
    public boolean tracking = false;
    private boolean isSettingsOpen = false;
    private boolean dialogShown = false;
    /**
     * Initial osmdroid map zoom level before any user zoom or auto-zoom changes it.
     */
    int zoomLevel = 15;
    /**
     * Every new instance starts in the "FREE" state.
     */
    String taxiStatus = "FREE";
    public String receiptText = "";
    public boolean active = false;
    public String driverNote = "";
    /**
     * These are boxed Booleans. Using one in a condition unboxes it, so assigning null here would
     * throw a NullPointerException at the next such use.
     */
    public Boolean transponderMode = false;
    public Boolean demoMode = false;
    public boolean running = false;
    public double fareTotal = 0.0;
    /**
     * Final fields without an initializer must be assigned exactly once in every constructor; the
     * compiler rejects any constructor path that leaves one unset.
     */
    private final long updateInterval;
    private long lastUpdateTime;
    private final float minDistance;
    private final float minAccuracy;
    private long lastSaveTime;
    /**
     * Each worker thread is final and can be started only once; calling start() a second time
     * throws IllegalThreadStateException. Repeating its work needs a new Thread object.
     */
    private final Thread timerThread;
    private final Thread gpsThread;
    private final Thread saveThread;
    private final Thread syncThread;
    private boolean isConnectedGps;
    /**
     * Final fixes only the list reference; polylines can still be added and removed.
     */
    private final List<Polyline> polylines;
    public long lastFixTime;
    public boolean isLocationOn;
    private final double defaultLatitude;
    private final double defaultLongitude;
    public final int dotSize;
    private final int routeColor;
    private final int trackColor;
    private final int lineWidth;
    private boolean isWaiting;
    private final boolean debugMode;
    public boolean isRouteValid;
    private boolean isDestroyed;
    private boolean gpsEnabled;
    private boolean mapLoaded;
    public boolean zeroRun;
    public boolean hideSplash;
    private boolean firstFix;
    private boolean centerMap;
    private boolean followLocation;
    private final boolean autoZoom;
    private boolean receiverRegistered;
    private boolean serviceStarted;
    private boolean loginChecked;
    private boolean drawerOpen;
    public boolean messagesEnabled;
    public boolean isSoundOn;
    public boolean isVibrate;
    public boolean hasDiscount;
    public boolean airportMode;
    public boolean messagetesti;
    public boolean showTraffic;
    public boolean showCameras;
    public boolean nightMode;
    public boolean autoStart;
    public boolean keepScreenOn;
    public boolean showSpeed;
    public boolean showFuel;
    public boolean useMetric;
    public boolean showHud;
    public int selectedTariff;
    public ArrayList<String> logLines;
    private final float mapScale;
    public double startLat;
    public double startLon;
    public double endLat;
    public double endLon;
    public String destinationAddress;
    public boolean isDrawn;
    private double lastDistance;
    private double lastDistance2;
    private double totalDistance;
    public int pointCount;
    public double[] coordinates;
    public double[] coordinates2;
    public double currentSpeed;
    public int stopCount;
    private int retryCount;
    /**
     * The latitude, longitude and speed lists are separate final lists. Code that reads them by
     * index relies on all three being appended to together so that equal indexes match.
     */
    private final List<Double> latitudes;
    private final List<Double> longitudes;
    private final List<Integer> speeds;
    private final String logTag;
    private MessageReceiver messageReceiver;
    private final String channelId;
    public boolean printerConnected;
    public boolean obdConnected;
    public boolean headsetConnected;
    String printerAddress;
    private final boolean useFirebase;
    boolean bound;
    private ActivityResultLauncher<Intent> activityLauncher;
    private final BroadcastReceiver foregroundReceiver;
    public String deviceName;
    String obdAddress;
    String headsetAddress;
    private boolean backPressed;
    private long lastBackPress;
    private final BroadcastReceiver frontReceiver;
    private final BroadcastReceiver bluetoothReceiver;
    private long lastSyncTime;
}
