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
import app.fragments.DataChangeListener;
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
import app.worktime.WorkTimeDialogs;
import app.quarotec.sync.RestPostTask;
import app.taxi.EarningsFetchTask;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import printer.escpos.ReceiptPrinter;
import quanetro.tariff.TariffDisplay;
import syrazo.taximetter.odb.BluetoothService;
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

import analytics.Analytics;
import android.Manifest;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.export.AppRater;
import app.fare.FareSettings;
import app.fare.FareSettings.DistanceFeeType;
import app.fare.FareSettings.StartFeeType;
import app.fragments.HistoryFragment;
import app.fragments.TariffSheetFragment;
import app.mapping.CameraLoadTask;
import app.mapping.PoiRequestTask;
import app.mapping.RouteRenderer;
import app.notification.NoteBuilder;
import app.prefs.DialogHelper;
import app.prefs.EventLogger;
import app.prefs.EventType;
import app.prefs.FilterableMapAdapter;
import app.prefs.HudTextStyler;
import app.prefs.RequestQueueHolder;
import app.prefs.StatusColor;
import app.prefs.TripDatabase;
import app.quarotec.sync.FleetMembersTask;
import app.quarotec.sync.LocationPostTask;
import app.quarotec.sync.TransactionPostTask;
import app.quarotec.sync.TransactionPostTask2;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DateUtil;
import app.util.DeviceInfo;
import app.util.NotificationHelper;
import app.util.PermissionHelper;
import app.worktime.ShiftStore;
import com.sumup.merchant.api.SumUpAPI;
import com.sumup.merchant.api.SumUpPayment;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.syrazo.trippi.quarotec.R;
import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileAreaBorderComputer;
import org.osmdroid.util.MapTileAreaZoomComputer;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import com.google.firebase.database.ServerValue;
import quanetro.tariff.DefaultTariffDialog;
import quanetro.tariff.FareMode;
import quanetro.tariff.TariffUtils;
import ridedetail.RideListFragment;
import app.shift.ShiftRecord;
import storage.DebugPrefs;
import syrazo.activitys.BackupActivity;
import syrazo.activitys.QuarotecHudActivity;
import syrazo.activitys.ReceiptActivity;
import syrazo.activitys.TaxiHudActivity;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.models.Driver;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.BTPollServiceQuarotec;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.ShiftBreakTimer;
import syrazo.thermalprinter.PrinterList;
import syrazo.worktime.models.Statics;
import tariff.TariffState;
import users.UserDatabase;
import users.UserRecord;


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
     * Only connect events are logged. Both disconnect callbacks do nothing.
     */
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

    /**
     * Plays an alert sound when a proximity broadcast with extras arrives.
     */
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

    /**
     * Holds the application context rather than the activity, so this static field does not keep a
     * destroyed activity alive.
     */
    private static Context appContext;
    /**
     * These static fields belong to the class rather than to one activity instance. They survive
     * activity recreation and are shared with any code in the same process, and they reset only
     * when the process starts again.
     */
    public static boolean isTaxiOnline;
    /**
     * Static, so every instance and every caller shares the same preferences and license state.
     */
	/**
	 * Static and shared; most methods here read it without a null check, so it must be assigned
	 * before any layout update runs.
	 */
    /**
     * Static, so it outlives this activity instance and is shared with any other instance in the
     * process.
     */
    /**
     * Static and shared with other classes. Methods here use it without a null check, so it must
     * be assigned before any of them run.
     */
    /**
     * Shared through the class rather than the instance, so every caller reads the same store of
     * preferences.
     */
    /**
     * Shared static preferences, also used from dialog callbacks through the class name.
     */
/**
 * Static and read by frontReceiver without a null check, so it must be assigned before the first
 * broadcast arrives.
 */
public static Settings2 preferences;
public static boolean sharedFlag;
    public static boolean isPaused;
    public static Button izetleButton;
    public static ScrollView logScroll;
    public static TextView subscribeSkuView;
    public static TextView distanceView;
    /**
     * Static, so it outlives this activity instance. It is set when the printer picker returns
     * (request 5300) and reset to null when printing from it throws.
     */
    private static BluetoothSocket bluetoothSocket;
	/**
	 * Static, so the Bluetooth connection state and socket are shared by every instance of the
	 * activity and outlive a single one.
	 */
	private static boolean bluetoothConnected;
    private PowerManager.WakeLock wakeLock;
    public static Dialog infoDialog;
    public MapView mapView;
    private ArrayList<OverlayItem> overlayItemList;
    private FolderOverlay folderOverlay;
    private ReceiptPrinter receiptPrinter;
public NotificationManager notificationManager;
    public TaxiReceipt currentReceipt;
    private LocationManager locationManager;
    public TaxiReceipt currentTrip;
	private GpsLocationListener gpsListener;
    public Location lastLocation;
private TripDatabase localDatabase;
    private FirebaseAuth firebaseAuth;
    public Polyline routePolyline;
    RideInfo fareCalculator;
    MyLocationNewOverlay myLocationOverlay;
    private final Thread workerThread;
	private BluetoothService obdClient;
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
public TariffDisplay fareCalculator2;
    private String lastMessage;
    public long elapsedTime;
    private Fragment currentFragment;
    public Fragment currentFragment2;
    public Fragment previousFragment;
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseAuth auth;
public boolean tracking = false;
    private boolean isSettingsOpen;
private boolean dialogShown;
    /**
     * Initial osmdroid map zoom level before any user zoom or auto-zoom changes it.
     */
    /**
     * Besides the map zoom, this also holds the break length in minutes chosen in onBreakToggled.
     */
    int zoomLevel = 15;
    /**
     * Every new instance starts in the "FREE" state.
     */
String planType = "FREE";
public String receiptText;
public boolean active = false;
    public String driverNote = "";
    /**
     * These are boxed Booleans. Using one in a condition unboxes it, so assigning null here would
     * throw a NullPointerException at the next such use.
     */
    /**
     * Chained assignment: customFeesOnUse and transponderMode both start as Boolean.FALSE.
     */
    /**
     * The chained assignment sets both customFeesOnUse and transponderMode to FALSE when the
     * instance is created.
     */
public Boolean transponderMode = customFeesOnUse = Boolean.FALSE;
    /**
     * Set while a ride is in progress. Mode switches, settings, history, backup, store and ending
     * a shift are refused while it is set.
     */
    public boolean running, taxiMode, routeMode;
public double fareTotal;
    /**
     * Final fields without an initializer must be assigned exactly once in every constructor; the
     * compiler rejects any constructor path that leaves one unset.
     */
private final long lastTimeStamp;
    private long lastUpdateTime;
private final float minAccuracy;
    private long lastSaveTime;
    /**
     * Each worker thread is final and can be started only once; calling start() a second time
     * throws IllegalThreadStateException. Repeating its work needs a new Thread object.
     */
    private final Thread timerThread;
    private final Thread gpsThread;
private final Thread t3;
private final Thread t4;
    private boolean isConnectedGps;
    /**
     * Final fixes only the list reference; polylines can still be added and removed.
     */
private final List<Polyline> overlay;
    private long lastFixTime;
public boolean isLocationOn;
private final double homeLatitude;
private final double homeLongitude;
private final int dotSize;
private final int gpsMinTime;
private final int gpsMinDistance;
private boolean isWaiting;
private final boolean isIgnoreObdStatus;
    // Set while the receipt fields are prefilled, so the watchers skip fare updates
public boolean isRouteValid;
    private boolean isDestroyed;
    private boolean gpsEnabled;
private boolean isDebug;
public boolean zeroRun;
public boolean hideSplash;
    private boolean firstFix;
    public boolean centerMap;
private final boolean isVatIncluded;
private boolean hasDiscount;
private boolean isExpandinfo;
private boolean isSimulator;
    public boolean messagesEnabled; //Allows enabling Messages list.
public boolean isSoundOn;
public boolean isVibrate;
public boolean airportMode;
public boolean e4Enabled;
public boolean e5Enabled;
public boolean e6Enabled;
    boolean nightMode;
public boolean e8Enabled;
public boolean takorishi;
public boolean isExpanded;
    /**
     * Price mode is 10 or 20 once toggleNbMode has run, and 20 selects the alternate rate table.
     */
public int priceMode;
public ArrayList<String> extraFeeList;
private final float sensitivity;
public double tipAmount;
public double discountAmount;
public double discountAmount2;
public boolean isDrawn;
private double lastDistance;
private double lastDistance2;
public int taxisThReceived;
    public double[] tariffs;
    public double[] nightTariffs;
public double activeRate;
public int activeRateNum;
private int retryDelay;
    /**
     * The latitude, longitude and speed lists are separate final lists. Code that reads them by
     * index relies on all three being appended to together so that equal indexes match.
     */
private final List<Double> altArray;
private final List<Double> value2;
private final List<Integer> altitudehistory;
private final String logTag;
private MessageReceiver messageReceiver;
private final String proximityAlertAction;
public boolean alarmTimerrunning;
String clientMode;
private final boolean isOfflineMode;
boolean bound;
private ActivityResultLauncher<Intent> activityLauncher;
private final BroadcastReceiver foregroundReceiver;
public String lastReceiptId;
String devicedev;
String deviceModel;
private boolean isTouchMode;
    /**
     * Time in milliseconds of the last toast shown by showToastMessage. It starts at 0, so the
     * first message is always shown.
     */
private long lastPingTime;
private final BroadcastReceiver frontReceiver;
private final BroadcastReceiver bluetoothReceiver;
private long lastBT;
private FolderOverlay overlayFolder;
public BillingManager activityHelper;
private boolean routeFound = false;
public String plasticCard = "";
public double fixedPriceValue = 0.0;
private long lastLKState;
private final float maxAccuracy;
private long lastCoinCheckTime;
private final Thread t1;
private final Thread t2;
private boolean updateRequired;
public long taxiPauseTime;
public final int fareMode;
private boolean dashboardActive;
public boolean unlimited;
private boolean autoFollow;
private boolean displayBigBold;
public boolean isBackgroundOk;
private boolean saveInProgress;
private boolean navigating;
public boolean e1Enabled;
public boolean e2Enabled;
public boolean e3Enabled;
public boolean e7Enabled;
private double currentFee;
public double[] bDebug;
public double[] bDebug2;
	/**
	 * Static, read when building the history fragment's arguments.
	 */
    public static boolean subscribed = false;
    private Dialog waitDialog;
    private final java.util.List<Polyline> routeLines;
    public boolean cloudEnabled;
    public boolean fixedPrice = false;
    public boolean pendingUpdate;
    /**
     * drawing stays private, while running and taxiMode are public so code outside can read the
     * trip state.
     */
    private boolean drawing;
    FloatingActionButton fab;
    FloatingActionButton floatingButton;
    FloatingActionButton appendPointButton;
    FloatingActionButton driveFab;
    public View mapRootView;
    private TripDatabase database;
    private Polyline routeLine;
    private Location lastLocation2;
    /**
     * Begins at zero for each new activity instance, unlike the static fields above.
     */
    public int counter = 0;
    private FolderOverlay overlayItems;
    private FirebaseAnalytics analytics;
    private String lastStartTime;
	private boolean fragmentOpen, bluetoothrunning;
    public static String countryCode = "";
    FloatingActionButton receiptFab;
    private Thread trackerThread;
    private final Thread threadD;
    /**
     * Map tilt state, mirrored in the "maptilt" setting and shown by the action_2d_map icon.
     */
    private boolean isLoaded;
    private Dialog breakDialog;
    private boolean busy = false;
    private final String actionName;
    private ReceiptPrinter dataManager;
    public SoundPlayer audioHelper;
    public long tripDbId;
    private final Thread appMonitorThread;
    public boolean isTollRoad;
    public boolean stateFlag;
    private final List<Double> altitudes;
    private final List<Double> rateHistory;
    private final List<Integer> accuracyList;
    private final boolean configFlag;
    private final BroadcastReceiver broadcastReceiver;
    public String infoText;
    /**
     * Compared with zero in startNavigation; at zero or below, a drive needs a subscription or
     * "unlimit".
     */
    /**
     * These static fields are shared by every instance of the activity.
     */
    public static int driveCount;
    private Dialog firstDialog;
    FloatingActionButton fab3;
    FloatingActionButton fab4;
    private FolderOverlay layer1;
    private boolean isSearching = false;
    private final Thread currentLocTread;
    private final Thread directionThread;
    public boolean landscape;
    String lastTag;
    private final BroadcastReceiver receiver;
    String driverId;
    public static TextView statusView;
    /**
     * Starts as an empty string rather than null, so string operations on it need no null check
     * until something assigns null.
     */
    public static String lastFareText = "";
    private boolean resumed = false;
    public String statusText = "";
    private final int permissionRequestCode;
    private final int storageRequestCode;
    private final int locationRequestCode;
    public boolean taximode;
    private double lastLatitude;
    private double lastLongitude;
    public int displayMode;
    public boolean shiftStarted;
    public boolean tripStarted;
    private Dialog receiptDialog;
    public Boolean customFeesOnUse = Boolean.FALSE;
	private boolean localmode=false;
	private boolean better;
    public Fragment settingsFragment;
    private final long creationTime;
    private final Thread monitorThread;
    public static boolean isActivityVisible;
    public static Button startButton;
    private FirebaseDriverStore driverStore;
    ProximityBroadcast proximityReceiver;
    private Context baseContext;
    public boolean isTest = false;
    public String driverName = "";
    public boolean mapReady;
    private PowerManager.WakeLock fullWakeLock;
    private CameraAlertListener dbHelper;
    public final int initialMode;
    private double currentAmount;
    private final List<Double> valueHistory;
    public boolean checkBox;
    // customFeesOnUse is declared elsewhere in this class; both start as false
    public Boolean quanetroDisabled = customFeesOnUse = Boolean.FALSE;
    public boolean landscapeMode;
    private GpsLocationListener locationListener;
    private String pendingTag;
	private boolean detailViewOpen;
	public long threadLoops;
	private BluetoothHeadsetCallback callback;
	private Menu optionsMenu;
	private boolean obdConnecting;
	private int tariffIndex;
    public boolean isStop = false;
    private boolean isStart = false;
    private FolderOverlay pointsOverlay;
    public int pendingCurodo;
    public int count = 0;
    public boolean started = false;
    private boolean loaded = false;
    private boolean restored = false;
    public double distance = 0.0;
    private final Thread updateThread;
    public final int requestCode;
    private final List<Integer> selectedIds;
    private final BroadcastReceiver serviceReceiver;
    private boolean firstRun;
    private long lastEventTime;
    /**
     * Request code sent with the overlay-permission settings screen.
     */
    private static final int REQUEST_CODE_OVERLAY = 8000;
    public  boolean fixed = false;
    FloatingActionButton secondaryFab;
  public static boolean activityActive;
  private FirebaseAuth.AuthStateListener authStateListener;
  private long lastCheckedTime;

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
    // Like t1 to t4, these threads and receivers are never started or registered.
    workerThread = null;
    timerThread = null;
    gpsThread = null;
    threadD = null;
    appMonitorThread = null;
    currentLocTread = null;
    directionThread = null;
    monitorThread = null;
    updateThread = null;
    broadcastReceiver = null;
    receiver = null;
    serviceReceiver = null;
    actionName = null;
    configFlag = false;
    permissionRequestCode = 0;
    storageRequestCode = 0;
    locationRequestCode = 0;
    requestCode = 0;
    initialMode = 0;
    creationTime = 0L;
    // The speed segments of a shown route and the OBD reading samples.
    routeLines = new ArrayList<>();
    altitudes = new ArrayList<>();
    rateHistory = new ArrayList<>();
    accuracyList = new ArrayList<>();
    valueHistory = new ArrayList<>();
    selectedIds = new ArrayList<>();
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
    tipAmount = 0.0;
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
    activeRateNum = 1;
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
                updateNavigationMenu();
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
                                    updateBottomNav(FareMode.WAITING);
                                } else if (preferences.hasTrueValue("taximode") && speedwaiting) {
                                    updateBottomNav(FareMode.RUNNING);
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
                                    updateBottomNav(FareMode.RUNNING);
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
                    // as they were. A tick still on its way after the driver pressed stop (the save
                    // in progress) does not resume the finished ride.
                    if (!running && !saveInProgress) {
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
                    // This flag also blocks the automatic receipt on a later "saveready" state, so
                    // after an OBD error the ride is not finished automatically.
                    AppState.debugFlag = true;
                    String error = extras.getString("obderror") + " " + getString(R.string.obd_general_error);
                    updateBottomNav(FareMode.NORMAL);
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
                                showReceipt(true, false);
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

        args.putBoolean("mirrormode", preferences.hasTrueValue("mirrorhud"));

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
            preferences.saveString("slqdbsize", bottomLine);

        } catch (Exception e) {

        }

    }

    /**
     * The local subscribed shadows the static field. It is true when either the static flag or the
     * "unlimit" setting is set.
     */
    private Fragment createMainFragment() {
        boolean subscribed = (QuarotecMainActivity.subscribed
                || preferences.hasTrueValue("unlimit"));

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

            startTrackerIfNeeded();
        }

    }

    /**
     * Records the SDK level only while the stored value is still 0, so it keeps the level from the
     * first run even after an OS upgrade.
     */
    private void setupOsmdroid(ContextWrapper context) {
        int api = android.os.Build.VERSION.SDK_INT;

        if (preferences.getIntPref("apiVersion") == 0) {

            preferences.setIntPref("apiVersion", api);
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
            locationProvider.addLocationSource(LocationManager.NETWORK_PROVIDER);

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

        cloudEnabled = preferences.hasTrueValue("cloud");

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
        if (!preferences.hasTrueValue("cloud")) {
            // These lookups can return null, and any exception here is swallowed, so a missing
            // header view leaves the drawer text unchanged.
            try {
                TextView userName = (TextView) mapRootView.findViewById(R.id.drawerusername);
                TextView user = (TextView) mapRootView.findViewById(R.id.drawerlogin);
                TextView vechile = (TextView) mapRootView.findViewById(R.id.drawervechile);
                String ui = preferences.getStringValue("guname", false);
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
            if (!(preferences.hasTrueValue("logedin"))) {
                if (preferences.getStringValue("token", false).length() <= 1) {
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
                    userName.setText(preferences.getStringValue("uname", false));
                    userName.setVisibility(View.VISIBLE);
                    user.setVisibility(View.GONE);

                    String vechileNym = preferences.getStringValue("vechileid", false);
                    // A vehicle id of one character or less is treated as unset and hidden.
                    if (vechileNym.length() > 1) {
                        vechile.setVisibility(View.VISIBLE);
                        vechile.setText(vechileNym);
                    } else vechile.setVisibility(View.GONE);
                }

            } else {
                StringPairHelper.handleFirst("TaxiMetter", "GET LOGIN INFO");
                userName.setText(preferences.getStringValue("uname", false));
                userName.setVisibility(View.VISIBLE);
                user.setVisibility(View.GONE);
                String vechileNym = preferences.getStringValue("vechileid", false);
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
     * Sets saveInProgress and shows the progress bar. After 3000 ms it clears saveInProgress again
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

                setSaveInProgress(false);
                if (taxiMode) {
                    if (taxiMode) {

                        updateBottomNav(FareMode.NORMAL);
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
        if (!preferences.isOdb()) {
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


        if (!isTrackingServiceRunning(this)) {
            TextView t = (TextView) findViewById(R.id.pollstate);
            t.setVisibility(View.VISIBLE);
            t.setText(getString(R.string.waiting_obd));
            ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);

            progressBarWait.setVisibility(View.VISIBLE);

            // The extras are a snapshot of the settings and flags at this moment. Changing these
            // fields later does not reach the service through this intent.
            Intent intent = new Intent(getBaseContext(), OBDService.class);
            intent.putExtra("BTHADP", preferences.getBtName());
            intent.putExtra("BTHADDR", preferences.getBthAddress());
            intent.putExtra("MULTI", preferences.getDistanceCalObd());
            intent.putExtra("MPGEN", preferences.isMpgMode());
            intent.putExtra("INTEMP", preferences.getBooleanPref("INTEMPDisp"));
            intent.putExtra("LEGACY", preferences.isMpgLegacy());
            intent.putExtra("LITRE", preferences.getEngineLitre());
            intent.putExtra("UPDATECYCLE", preferences.getUpdateCycle());
            intent.putExtra("FASTER", false);
            intent.putExtra("FUEL", preferences.getFuelType());
            intent.putExtra("AUTORUN", preferences.getBooleanFromStore("autoconnect"));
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

            intent.putExtra("ACTIVERATE", activeRateNum);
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
        boolean quanetro = preferences.hasTrueValue("taximode");

        if (myLocationOverlay != null) {
            setupMyLocationOverlay();
        }
        AppState.debugFlag = false;

        preferences.setBooleanAsString("layover", false);
        if (quanetro) {
            try {
                new DebugPrefs(getApplicationContext()).saveReceipt(new TaxiReceipt());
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
        if (preferences.hasTrueValue("taximode")) {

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
        activeRate = preferences.getDoublePref("activerate");

        isBackgroundOk = false;

        RouteRenderer.clearRoutes(mapView, overlayItems, routeLines);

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
        if (!preferences.isOdb()) {
            preferences.setRunning(true);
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
        if ((!preferences.isOdb())) {
            setupForegroundNotification();

        }

        StringPairHelper.handleFirst("TaxiMetter", "startProcedure() end");
        try {
            if ((preferences.getBooleanPref("ECODisp"))) {
                eco.setVisibility(View.VISIBLE);
            }

            if ((preferences.getBooleanPref("MPGDisp"))) {
                mpg.setVisibility(View.VISIBLE);

            }
            if ((preferences.getBooleanPref("TEMPDisp"))) {
                tmp.setVisibility(View.VISIBLE);

            }
            if ((preferences.getBooleanPref("INTEMPDisp"))) {
                intp.setVisibility(View.VISIBLE);

            }

            if ((preferences.getBooleanPref("RPMDisp"))) {
                rpm.setVisibility(View.VISIBLE);

            }
            // This hide pass follows the show pass, so each readout ends up matching its
            // preference whatever its previous visibility was.
            if (!preferences.getBooleanPref("ECODisp")) {
                eco.setVisibility(View.GONE);
            }

            if (!preferences.getBooleanPref("MPGDisp")) {
                mpg.setVisibility(View.GONE);
            }
            if (!preferences.getBooleanPref("TEMPDisp")) {
                tmp.setVisibility(View.GONE);
            }
            if (!preferences.getBooleanPref("INTEMPDisp")) {
                intp.setVisibility(View.GONE);
            }
            if (!preferences.getBooleanPref("RPMDisp")) {
                rpm.setVisibility(View.GONE);
            }

            // Without OBD, all readouts are hidden regardless of preferences.
            if (!preferences.isOdb()) {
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

    /**
     * Fills in any settings that are missing, then on the first run writes the full default set.
     * Each block checks its own marker or stored value, so settings the user has already changed
     * are kept on later launches.
     */
    private void initializeDefaults()
    {
        // main defaults
        if (preferences.getStringValue("speedmode", false).equals("-"))
        {
            // first time set default speed mode
            preferences.saveString("speedmode", "AT1");
        }

        // Runs after the speedmode default and before the first-run block, so both older installs
        // and new ones pass through the migration.
        setupCurrentUser();

        if (preferences.isFirstTime())
        {
            StringPairHelper.handleFirst("TaxiMEtter","firstTime initialize");
            preferences.setTariff(0.43f, 0);
            preferences.setTariff(0.50f, 1);
            preferences.setTariff(0.64f, 2);
            preferences.setTariff(0.46f, 3);
            preferences.setDistanceCal(0.00101f);
            preferences.setDistanceCalObd(1.0f);
            preferences.saveString("vechileid", "-");
            preferences.setMetric(true);
            // If the country lookup throws, the error is swallowed: metric stays on and
            // start_with_contract is not written.
            try
            {
                countryCode = AppUtils2.getCountryCode(this);
                // This is a substring test, so any code containing "US" or "us" turns metric off.
                if (countryCode.contains("US") || countryCode.contains("us"))
                {
                    preferences.setMetric(false);
                } // check metric format
                preferences.hasTrueValue("finland");
                preferences.setBooleanAsString("start_with_contract", true);
            }
            catch (Exception e)
            {
            }
            // check version (simple check is name of the package)
            String aPackageName = getApplicationContext().getPackageName();
            // Only these package names switch on taxi mode here; every other package keeps the
            // defaults below.
            if (aPackageName.contentEquals("com.syrazo.trippilite")
                    || aPackageName.contentEquals("com.syrazo.trippipro")
                    || aPackageName.contentEquals("com.ewooks.quanetro"))
            {
                preferences.setWorkDrive(false);
                preferences.setBooleanAsString("taximode", true);
            }
            // no longer first time
            preferences.setFirstTime(false);
            preferences.setGameMode(false);
            preferences.setBthSaved(false);
            preferences.setMpgMode(true);
            preferences.setMpgLegacy(false);
            preferences.setGpsAlwaysOn(true);
            preferences.setWorkDrive(false);
            preferences.setBooleanAndClear("ECODisp", true);
            preferences.setBooleanAndClear("MPGDisp", true);
            preferences.setBooleanAndClear("RPMDisp", true);
            preferences.setBooleanAsString("odoenable", true);
            preferences.setBooleanAsString("subs", false);
            preferences.setBooleanAsString("spcshow", false);
            preferences.setBooleanAsString("spcalarm", false);
            preferences.setBooleanAsString("nokfinalize", false);
            preferences.setWarnSend(5);
            preferences.setDoublePref("lastlat", 65.32);
            preferences.setDoublePref("lastlong", 19.83);
            preferences.setBooleanAsString("stagetime", true);
            // The stop timer is stored as a string, not a number.
            preferences.saveString("stoptimer", "120"); // default value
            if (taxiMode)
            {
                preferences.saveString("onlinestate", "1");
                signInAnonymously();
            }
        }
        //
        if ( !preferences.hasTrueValue("NBTARIFS") ) {
            // copy defaults
            preferences.setNightTariff(1.40f,0); preferences.setNightTariff(1.50f,1); preferences.setNightTariff(1.60f,2); preferences.setNightTariff(1.80f,3);
            preferences.setBooleanAsString("NBTARIFS",true);
        }

        // This runs on every call, so the stored active rate goes back to 0.43 at each start,
        // whatever tariff was chosen before.
        preferences.setDoublePref("activerate",AppUtils2.floatToDouble(0.43f));
        // create default extra fees when missing
        FareSettings sett;
        // A stored value of zero or one character counts as missing and is overwritten with the
        // default. Any longer value, valid JSON or not, is left alone.
        if (preferences.getStringOr("E1", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "E1";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(25);
            sett.distanceFeeType = FareSettings.DistanceFeeType.NORMAL;
            sett.byDistanceCustom = new BigDecimal(0);
            sett.byTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            preferences.saveString("E1", json);
        }
        if (preferences.getStringOr("E2", "").length() <= 1)
        {
            sett = new FareSettings();

            sett.name = "E2";
            sett.startFeeType = FareSettings.StartFeeType.OFF;
            sett.customStartFee = new BigDecimal(0.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0);
            sett.byTime = false;
            sett.onlyStartFee = false;
            String json = new Gson().toJson(sett);
            preferences.saveString("E2", json);
        }
        if (preferences.getStringOr("E3", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "E3";
            sett.startFeeType = FareSettings.StartFeeType.OFF;
            sett.customStartFee = new BigDecimal(0.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            sett.byDistanceCustom = new BigDecimal(2.0);
            sett.byTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            preferences.saveString("E3", json);
        }
        if (preferences.getStringOr("E4", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "E4";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(3.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            sett.byDistanceCustom = new BigDecimal(0.8);
            sett.byTime = true;
            sett.onlyStartFee = false;
            String json = new Gson().toJson(sett);
            preferences.saveString("E4", json);
        }
        if (preferences.getStringOr("E5", "").length() <= 1)
        {
            sett = new FareSettings();
            // Keys E5 to E8 hold the zone fares, so the stored name (Zone1 to Zone4) differs from
            // the key.
            sett.name = "Zone1";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(10.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            // Only the zone entries set timeFeeType; E1 to E4 keep the FareSettings default.
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.byTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            preferences.saveString("E5", json);
        }
        if (preferences.getStringOr("E6", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "Zone2";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(20.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.byTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            preferences.saveString("E6", json);
        }
        if (preferences.getStringOr("E7", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "Zone3";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(30.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.byTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            preferences.saveString("E7", json);
        }
        if (preferences.getStringOr("E8", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "Zone4";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(40.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.byTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            preferences.saveString("E8", json);
        }

        try
        {
            // The flag is written before the sign-in call. If the sign-in throws, later launches
            // still don't retry, because the exception is caught below.
            if (taxiMode && !preferences.getBooleanRaw("forceonce"))
            {
                preferences.setBooleanPref("forceonce", true);
                preferences.saveString("onlinestate", "1");
                signInAnonymously();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The values travel in the fragment's arguments Bundle, so they survive when the system
     * recreates the fragment.
     */
    private Fragment createReceiptFragment(String json, String uid) {
        final PointListFragment fragment = new PointListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("json", json);
        arguments.putString("uid", uid);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Starts only when the user is subscribed or "unlimit" is true, and only during a shift run.
     * Both the application context and the activity are checked, so a second tracker is not
     * started. Failures are only logged.
     */
    private void startTrackerIfNeeded() {
        if (subscribed || preferences.hasTrueValue("unlimit")) {
            try {
                if (preferences.hasTrueValue("shiftrun")) {
                    if (!isTrackerServiceRunning(getApplicationContext()) && !isTrackerServiceRunning(this)) {
                        startTrackerService();
                    }
                }
            } catch (Exception e) {
                Log.e("TrackerService", e.toString());
            }
        }
    }

    /**
     * Builds the receipt object from trip dd. The Gson round trip makes a separate copy, so the
     * setters below never change dd. If anything throws, the toast is shown and whatever was
     * filled in so far is returned. That includes the case where currentTrip is null.
     */
    private TaxiReceipt buildReceipt(TaxiReceipt dd, String p, double total, double minn, double tips, double discount) {
        TaxiReceipt rec = new TaxiReceipt();
        try
        {
            Gson gson = new Gson();
            rec = gson.fromJson(gson.toJson(dd),TaxiReceipt.class);
            // use rounded final price
            rec.setTotalPriceRounded(total);
            String line1, line2;
            double perc = dd.distanceDiscount;
            // add always
            rec.extraInfo = currentTrip.extraInfo;
            rec.distanceDiscountText = currentTrip.distanceDiscountText;
            if (dd.isMinuteMode() || dd.isFixedPrice() )
            {
                if (!dd.isFixedPrice()) {
                    String pricedTimeStr = AppUtils2.formatMinutes(dd.getDriveMinutesInt());
                    line1 = getString(R.string.time_priced) + "     " + pricedTimeStr;
                    line2 = getString(R.string.his_dis)+"    "+ String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p;
                }
                else
                {
                    line1 = getString(R.string.his_dis)+"    "+ String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p ;
                    // For fixed prices the distance text is always replaced by the fixed or
                    // zero-fee header. The HTML version keeps the distance line and adds the
                    // header after it.
                    if ( total > 0)
                    {
                        line1 = " "+getString(R.string.fixedheader) ;
                    }
                    else if (total <= 0)
                    {
                        line1 = " "+getString(R.string.zerofee) ;
                    }
                    line2 = "";
                }
            }
            else
            {
                // The discount percentage is shown only when it is positive.
                if (perc<=0) {
                    line1 = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p;
                    line2 = "";
                }
                else {

                    line1 = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p
                            + " " + getString(R.string.aleheader) + " " + perc + "%";
                    line2 = "";
                }
            }

            rec.setLine1(line1);
            rec.setLine2(line2);
            if (!dd.isFixedPrice()) {
                String startLine;
                // Airport mode shows the same start-fee line. The airport fee goes into its own
                // field, read from the "taxiairport" setting.
                if (dd.isAirportMode()) {
                    double ap = preferences.getDoublePref("taxiairport");
                    startLine = getString(R.string.base_price_header) + " " + String.format(Locale.US, "%.2f", (dd.getStartFee()));
                    rec.setAirportRoute(getString(R.string.include_airport_fee) + " " + ap);
                } else {
                    startLine = getString(R.string.base_price_header) + " " + String.format(Locale.US, "%.2f", (dd.getStartFee()));
                }
                rec.setLine3(startLine);
            }
            else
            {
                rec.setLine3("");
            }

            /* start extra fees */
            if (dd.extra1.length() > 1 && dd.e1Mode)
            {
                rec.extra1 = (dd.extra1);
            }
            if (dd.extra2.length() > 1 && dd.e2Mode)
            {
                rec.extra2 = (dd.extra2);
            }
            if (dd.extra3.length() > 1 && dd.e3Mode)
            {
                rec.extra3 = (dd.extra3);
            }
            if (dd.extra4.length() > 1 && dd.e4Mode)
            {
                rec.extra4 = (dd.extra4);
            }
            if (dd.extra5.length() > 1 && dd.e5Mode)
            {
                rec.extra5 = (dd.extra5);
            }
            if (dd.extra6.length() > 1 && dd.e6Mode)
            {
                rec.extra6 = (dd.extra6);
            }
            if (dd.extra7.length() > 1 && dd.e7Mode)
            {
                rec.extra7 = (dd.extra7);
            }
            if (dd.extra8.length() > 1 && dd.e8Mode)
            {
                rec.extra8 = (dd.extra8);
            }
            // The waiting line is always written, even when the wait is zero.
            String waitStr = AppUtils2.formatMinutes(dd.getTotalWaitingMinutes());
            rec.setLine4(getString(R.string.taxi_wait_slow) + "        " + waitStr);

            // In a zero run the minimum fee, tip and discount lines are left empty, even when
            // their values are positive.
            if (minn > 0 && !zeroRun) {
                String minfee = getString(R.string.minfeeheader) + "        " + minn;
                rec.setLine6(minfee);
            } else {
                rec.setLine6("");
            }

            if (tips > 0 && !zeroRun) {
                String section = getString(R.string.tip_value) + "        " + tips;
                rec.setTipLine(section);
            } else {
                rec.setTipLine("");
            }
            if (discount > 0 && !zeroRun) {
                String section = getString(R.string.discount) + "        " + discount + "%";
                rec.discountLine = section;
            } else {
                rec.discountLine = "";
            }

            // set additional payment text
            try
            {
                if (dd.paymentDesc.length() > 0)
                {
                    rec.paymentDesc = (dd.paymentDesc);
                }
            }
            catch (Exception aa4)
            {
            }

            // add vat

            String vatSum = String.format(Locale.US, "%.1f", total);

            // The VAT rate defaults to 10 when "taxivat" is not stored.
            String vvat = String.valueOf(preferences.getDoubleOr("taxivat", 10));
            double taxiVat = preferences.getDoubleOr("taxivat", 10);

            double vatValue = 0;
            if (taxiVat > 0)
            {
                // The VAT is taken out of a gross total. With total 110 and rate 10: 110 * 10 /
                // 110 = 10.00.
                vatValue = (total * taxiVat) / (100 + taxiVat);
                try
                {
                    rec.vat = (taxiVat);
                    rec.vatFromPrice = AppUtils2.round(vatValue, 2);
                }
                catch (Exception e)
                {
                }
            }
            //
            String vatsRes = getString(R.string.incvat) + " " + vvat + "%       ";
            // With a rate of 0 or less, the line still shows the VAT header and the rate, but no
            // amount.
            if (vatValue > 0)
            {
                vatsRes += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vatValue);
            }
            rec.setLine5(vatsRes);
        }
        catch (Exception e)
        {
            AppUtils.showToast("Sorry! Unable to create receipe!",this);
        }
        return rec;
    }

    /**
     * After the first launch, isDestroyed is true. From then on a new launch happens only once the
     * previous launcher thread has finished.
     */
    private void startTrackerService() {
        if (isDestroyed) {
            if (trackerThread == null || trackerThread.isAlive()) {
                return;
            }
        }
        // The service reports its fixes back to this activity through onLocationUpdate.
        TrackerService.setCallback(this);
        // The thread only asks for the service to start and then ends. It uses the application
        // context, so it doesn't depend on this activity. On newer Android versions, a service
        // started this way has to call startForeground quickly.
        trackerThread = new Thread() {
            @Override
            public void run() {
                Intent service = new Intent(getApplicationContext(), TrackerService.class);
                ContextCompat.startForegroundService(getApplicationContext(), service);
            }
        };
        trackerThread.start();
        isDestroyed = true;
    }

    /**
     * Builds the HTML receipt text. Unlike buildReceipt, it writes tip, discount, vat and
     * vatFromPrice back into dd. minn must be non-null, because it is unboxed in the comparison.
     */
    private String buildReceiptHtml(TaxiReceipt dd, String p, double total, EditText vatText, Double minn, EditText tipEdit, EditText discountText) {
        String result;
        boolean customPrice = preferences.hasTrueValue("customdfeeenabed");
        double customPriceValue = preferences.getDoubleOr("customfistancefee", 0.00);

        // A custom distance price shows a rate per km when metric, or "/M" otherwise.
        if (!dd.isMinuteMode() && !dd.isFixedPrice()) {
            final String currency = AppUtils2.currencySymbol(preferences.getStringOr("taxicurrency", "EUR"));
            if (customPrice) {
                if (preferences.isMetric()) {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "  " + customPriceValue + currency + "/km<br>";
                } else {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "  " + customPriceValue + currency + "/M<br>";
                }
            } else {
                // The distance discount is read from currentTrip, not from dd.
                double perc = currentTrip.distanceDiscount;
                if (perc > 0) {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + " " + getString(R.string.aleheader) + " " + perc + "%<br>";
                } else {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "<br>";
                }
            }
        } else {
            if (!dd.isFixedPrice()) {

                String pricedTimeStr = AppUtils2.formatMinutes(dd.getDriveMinutesInt());
                result = getString(R.string.time_priced) + "     " + pricedTimeStr + "     <br>";
                result += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "<br>";
            } else {
                result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "<br>";
                if (total > 0) {
                    result += " " + getString(R.string.fixedheader) + "<BR>";
                } else if (total <= 0) {
                    result += " " + getString(R.string.zerofee) + "<BR>";
                }
            }
        }


        if (!dd.isFixedPrice()) {
            if (dd.isAirportMode()) {
                double ap = preferences.getDoublePref("taxiairport");
                result += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", (dd.getStartFee())) + " <br>" + getString(R.string.include_airport_fee) + " " + ap + "<br>";
            } else {
                result += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", (dd.getStartFee())) + "<br>";
            }
        }

        /* start extra fees */
        if (dd.extra1.length() > 1 && dd.e1Mode) {
            result += dd.extra1 + " <br>";
        }
        if (dd.extra2.length() > 1 && dd.e2Mode) {
            result += dd.extra2 + " <br>";
        }
        if (dd.extra3.length() > 1 && dd.e3Mode) {
            result += dd.extra3 + " <br>";
        }
        if (dd.extra4.length() > 1 && dd.e4Mode) {
            result += dd.extra4 + " <br>";
        }
        if (dd.extra5.length() > 1 && dd.e5Mode) {
            result += dd.extra5 + " <br>";
        }
        if (dd.extra6.length() > 1 && dd.e6Mode) {
            result += dd.extra6 + " <br>";
        }
        if (dd.extra7.length() > 1 && dd.e7Mode) {
            result += dd.extra7 + " <br>";
        }
        if (dd.extra8.length() > 1 && dd.e8Mode) {
            result += dd.extra8 + " <br>";
        }
        String resultWaitStr = AppUtils2.formatMinutes(dd.getTotalWaitingMinutes());
        result += getString(R.string.taxi_wait_slow) + "        " + resultWaitStr + "<br>";
        // Only the minimum fee checks zeroRun here; tip and discount are added even in a zero run.
        if (minn > 0 && !zeroRun) {
            result += getString(R.string.minfeeheader) + "        " + minn + "<br>";
        }

        // add additional payment text
        try {
            if (dd.paymentDesc.length() > 0) {
                result += dd.paymentDesc+"<br>";
            }
        } catch (Exception aa4) {
        }


        String vatSum = String.format(Locale.US, "%.1f", total);

        // Empty text skips the tip. A lone "." is skipped because parseDouble would reject it.
        // Other text that fails to parse leaves the tip at 0.
        if (!tipEdit.getText().toString().equals("") && tipEdit.getText().length() > 0) {

            double tips = 0;
            if (!tipEdit.getText().toString().equals("") && tipEdit.getText().length() > 0 && !tipEdit.getText().toString().equals(".")) {
                try {
                    tips = Double.parseDouble(tipEdit.getText().toString());
                } catch (Exception e) {
                }
            }
            //
            if (tips > 0) {
                dd.tip = (tips);
                result += getString(R.string.tip_value) + " " + tips + "<br>";
            }
        }
        if (!discountText.getText().toString().equals("") && discountText.getText().length() > 0) {

            double disc = 0;
            if (!discountText.getText().toString().equals("") && discountText.getText().length() > 0 && !discountText.getText().toString().equals(".")) {
                try {
                    disc = Double.parseDouble(discountText.getText().toString());
                } catch (Exception e) {
                    Log.e("RECEIPT", e.toString());
                }
            }
            //
            if (disc > 0) {
                // The discount amount is only shown; total is not reduced. With total 50 and 10%:
                // 50 / 100 * 10 = 5.00.
                Double dval = total / 100.0 * disc;
                dd.discount = (disc);
                result += getString(R.string.discount) + " " + disc + "% " + String.format(Locale.US, "%.2f", dval) + "<br>";
            }
        }


        // add vat
        if (!vatText.getText().toString().equals("") && vatText.getText().length() > 0) {

            String vvat = String.valueOf(preferences.getDoubleOr("taxivat", 10));
            double taxiVat = preferences.getDoubleOr("taxivat", 10);

            double vatValue = 0;
            if (taxiVat > 0) {
                // Same formula as the receipt object: total 55 at 10% gives 55 * 10 / 110 = 5.00.
                vatValue = (total * taxiVat) / (100 + taxiVat);
                try {
                    dd.vat = (taxiVat);
                    dd.vatFromPrice = AppUtils2.round(vatValue, 2);
                } catch (Exception e) {
                }
            }
            //
            result += getString(R.string.incvat) + " " + vvat + "% ";
            if (vatValue > 0) {
                result += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vatValue) + " ";
            }
        }
        return result;
    }

    /**
     * Uploads a finished payment and always posts the transaction. The upload runs only when
     * receipt upload is enabled; the second post runs whether or not the upload ran or failed.
     */
    private void sendReceipt(String type, JSONObject order, TaxiReceipt taxiReceipt, String copyR, String rio) {
        new StringBuilder().append("POST:").append(type);
        String receituri = "";
        try {
            if (new AppUtils2(this.getApplicationContext()).isSyncEnabled()) {
                float total = 0.0f;
                // A null order leaves the total at 0. An empty JSONObject has no
                // "transaction_data", so the lookup throws and the whole upload block is skipped.
                if (order != null) {
                    total = Float.valueOf(order.getJSONObject("transaction_data").getString("amount")).floatValue();
                }
                taxiReceipt.setTotalPriceRounded(total);
                String jr = new com.google.gson.Gson().toJson(taxiReceipt);
                receituri = jr;
                // Skips serialized forms too short to hold any field, such as "{}".
                if (jr.length() > 3) {
                    JSONObject datas = new JSONObject(jr);
                    datas.put("type", type);
                    datas.put("sumupaction", "true");
                    // Only the exact type "CASH" passes false to addToShift; every other type,
                    // including the error types, passes true.
                    if (type.equals("CASH")) {
                        ShiftStore.addToShift(total, preferences, false);
                    } else {
                        ShiftStore.addToShift(total, preferences, true);
                    }
                    new TransactionPostTask2(this.getApplicationContext(), datas, 0L).execute(new String[0]);
                }
            }

        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
        }
        // receituri is still "" here when upload is disabled or failed before serialization, so
        // this post then carries an empty payload. Its errors are swallowed.
        try {
            new TransactionPostTask(this.getBaseContext(), receituri, rio, copyR, preferences.getStringOr("merchantid", ""), false, type).execute(new String[0]);
        } catch (Exception e2) {
        }
    }

    public static Context getAppContext() {
        return QuarotecMainActivity.appContext;
    }

    private void stopMapFollow() {
        MyLocationNewOverlay myLocationNewOverlay = myLocationOverlay;
        if (myLocationNewOverlay != null && myLocationNewOverlay.isFollowLocationEnabled()) {
            myLocationOverlay.disableFollowLocation();
        }
    }

    /**
     * The view must already be laid out. A zero width or height makes createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            // A new ARGB_8888 bitmap starts transparent, so a view without a background gets a
            // white fill underneath.
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Rebuilds the stored receipt and fetches the remote payment record only when copyText is
     * exactly "success". Any other status updates the local copy and sends nothing.
     */
    private void finishReceipt(String sumupreceiptid, String copyText) {
        TaxiReceipt taxiReceipt;
        try {
            DebugPrefs receiptStore = new DebugPrefs(this.getApplicationContext());
            String rio = receiptStore.getString("tempreceipe");
            taxiReceipt = receiptStore.loadReceipt();
            new com.google.gson.Gson();
            taxiReceipt.setReceiptNo(rio);
            taxiReceipt.setPaymentStatus(copyText);
            String settings2 = QuarotecMainActivity.preferences.getStringOr("taxicurrency", "");
            taxiReceipt.currency = settings2;
            // An empty company name falls back to the "taxicoinfo" setting, or "-" when that is
            // unset.
            if (taxiReceipt.company.length() <= 0) {
                settings2 = QuarotecMainActivity.preferences.getStringOr("taxicoinfo", "-");
                taxiReceipt.company = settings2;
            }
            taxiReceipt.setSumupState(copyText);
            String merchantid = QuarotecMainActivity.preferences.getStringOr("merchantid", "");
            if ("success".equals(copyText)) {
                fetchSumUpReceipt(QuarotecMainActivity.preferences, sumupreceiptid, taxiReceipt, copyText, rio);
            }
        } catch (Exception error) {
            Log.e("RECEIPE", error.toString());
        }

    }

    private void keepScreenOn() {
        StringPairHelper.handleFirst("TaxiMetter", "KEEP SCREEN ON!");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This lock keeps the screen on regardless of the window. The window flag below applies
        // only while this activity is visible. A lock taken by an earlier call is released first.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.example.quanetro");
        wakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopTracking() {
        try {
            Intent trackerServiceIntent = new Intent(getBaseContext(), TrackerService.class);

            getBaseContext().stopService(trackerServiceIntent);
            // The tracker thread is interrupted only when isDestroyed is set. The flag is then
            // cleared, so a later call only stops the service.
            if (isDestroyed) {
                if (trackerThread != null) {
                    if (trackerThread.isAlive()) {
                        trackerThread.interrupt();
                    }
                }
            }
            isDestroyed = false;
        } catch (Exception ex) {
            Log.e("TrackerService", ex.toString());
        }
    }

    /**
     * Tag names and factory names do not line up one to one, so keep this mapping in sync with the
     * callers. An unknown tag returns null, which the caller must handle.
     */
    private Fragment fragmentForTag(String tag) {
        switch (tag) {
            case "HISTORY":
                return createOptionsFragment();
            case "FUEL":
                return createTrackFragment();
            case "HUD":
                return createMirrorFragment();
            case "NAVIGATE":
                return createNavigationFragment();
            case "SETTINGS":
                return createMainFragment();
            case "EXTRASET":
                return createMapFragment();
            case "LOGIN":
                return createLoginFragment();
            default:
                return null;
        }
    }

    // Tilts and stretches the map into a perspective view, or resets it to a flat one.
    private void adjustMapForScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        final TextView gpsStatus = findViewById(R.id.gpsStatusB);
        gpsStatus.setVisibility(View.GONE);
        String.valueOf(mapView.getRotationX());
        // The first branch applies the perspective view and the second resets it. The reset sets
        // values directly without animating.
        if (!isLoaded) {
            float density = getBaseContext().getResources().getDisplayMetrics().density;
            new StringBuilder().append("SCREEN:").append(width).append(" ").append(height);
            new StringBuilder().append("CURRENT SCALE:").append(mapView.getScaleX()).append(" ").append(mapView.getScaleY());
            new StringBuilder().append("SCALE:").append(2.0f);
            new StringBuilder().append("CURRENT PIVOT:").append(mapView.getPivotX()).append(" ").append(mapView.getPivotY());
            if (!taxiMode) {
                try {
                    // The sky and shadow views are missing from the landscape layout, so the
                    // lookup fails there and is only logged.
                    ImageView im = findViewById(R.id.skypart);
                    im.setVisibility(View.VISIBLE);
                    View vi = findViewById(R.id.whiteshadow);
                    vi.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }

            }
            float ratio = height / (float) width;
            new StringBuilder().append("CURRENT RATIO:").append(ratio);
            mapView.setTilesScaledToDpi(true);
            // The tilt is applied only to screens that are not much taller than wide. For example,
            // 1200x1920 gives 1.6 and tilts, while 1080x1920 gives about 1.78 and only stretches.
            if (ratio <= 1.65) {
                mapView.animate().rotationX(45.0f);
            }

            mapView.animate().scaleX(2.0f);


        } else {
            if (!taxiMode) {
                try {
                    ImageView im = findViewById(R.id.skypart);
                    im.setVisibility(View.GONE);
                    View vi = findViewById(R.id.whiteshadow);
                    vi.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }

            }
            mapView.setTilesScaledToDpi(true);
            mapView.setScaleX(1.0f);
            mapView.setRotationX(0f);

        }
    }

    /**
     * Returns the most accurate last fix among enabled providers that meet fine accuracy, or null
     * if none has a fix. Without location permission, getLastKnownLocation throws
     * SecurityException.
     */
    private Location getBestLastLocation() {
        this.locationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Location bestLocation = null;
        List<String> providers = locationManager.getProviders(criteria, true);
        for (String provider : providers) {
            new StringBuilder().append("PROVIDER:").append(provider);
            Location last = this.locationManager.getLastKnownLocation(provider);
            if (last == null) {
                continue;
            }
            // A lower getAccuracy() value is a smaller error radius, so it wins.
            if (bestLocation == null || last.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = last;
            }
        }
        return bestLocation;
    }

    private void updateShiftButton() {
        if (taxiMode) {
            try {
                planType = preferences.getStringOr("taxidstate", "FREE");
                final Button readyButton = findViewById(R.id.tranbutton);
                // With no running shift the button always offers to start one. During a shift,
                // FREE is tested before RESERVED by substring, and a state matching neither leaves
                // the button unchanged.
                if (!preferences.hasTrueValue("shiftrun")) {
                    readyButton.setBackgroundResource(2131230853);
                    readyButton.setText(R.string.startshift);
                } else {
                    new StringBuilder().append("CHECK STATE:").append(planType);
                    if (planType.contains("FREE")) {
                        readyButton.setBackgroundResource(2131230853);
                        readyButton.setText(R.string.set_to_reserved);
                    } else if (planType.contains("RESERVED")) {
                        readyButton.setBackgroundResource(R.drawable.rbutton);
                        readyButton.setText(R.string.set_to_free);
                    }
                }
            } catch (Exception error) {
                error.toString();
            }
        }
    }

    /**
     * Recomputes the fare from the receipt total, tip, percentage discount and VAT field. A blank
     * field, a lone "." or an unparsable value counts as zero. tipAmount holds the tip.
     */
    private void updateFareDisplay(final TextView dist, final EditText discount, EditText vat, EditText tip, final TextView discountText, TaxiReceipt taxiReceipt, String discountTypeId) {
        double minFare;
        double minimum;
        minFare = preferences.getDoubleOr("minfare", 0.0f);
        minimum = minFare;

        // In airport mode "airportmin" replaces "minfare". The minimum is only passed on to the
        // builders and is not applied to fareTotal here.
        if (airportMode) {
            minimum = preferences.getDoubleOr("airportmin", 0.0f);
        }
        this.discountAmount2 = 0.0f;
        this.discountAmount = 0.0f;
        this.tipAmount = 0.0f;

        this.fareTotal = taxiReceipt.getTotalPrice();


        if (discount.getText().toString().equals("") || discount.getText().length() <= 0 ||
                discount.getText().toString().equals(".")) {
            this.discountAmount2 = 0.0f;
            this.discountAmount = 0.0f;
        } else {
            try {
                this.discountAmount = Double.parseDouble(discount.getText().toString());
            } catch (Exception e) {
                Log.e("RECEIPT", "DISCOUNT err:" + e.toString());
                this.discountAmount2 = 0.0f;
                this.discountAmount = 0.0f;

            }
        }
        if (tip.getText().toString().equals("") || tip.getText().length() <= 0 || tip.getText().toString().equals(".")) {
            this.tipAmount = 0.0f;
        } else {
            try {
                this.tipAmount = Double.parseDouble(tip.getText().toString());
            } catch (Exception e2) {
                this.tipAmount = 0.0f;
            }
        }
        // The tip is added before the discount, so the percentage also reduces the tip. For
        // example, 20.00 + 2.00 tip with 10 % off gives 22.00 - 2.20 = 19.80.
        if (tipAmount > 0.0f) {
            fareTotal += tipAmount;
        }
        if (discountAmount > 0.0f) {
            this.discountAmount2 = (this.fareTotal / 100.0f) * this.discountAmount;
            this.fareTotal -= this.discountAmount2;
        }
        try {
            // A blank VAT field stores 10. An unparsable value also stores 10 and rewrites the
            // field to "10".
            if (vat.getText().toString().equals("") || vat.getText().length() <= 0 ||
                    vat.getText().toString().equals(".")) {
                preferences.setDoublePref("taxivat", Double.valueOf("10"));
            } else {
                preferences.setDoublePref("taxivat", Double.valueOf(vat.getText().toString()));
            }
        } catch (Exception ve) {
            preferences.setDoublePref("taxivat", Double.valueOf("10"));
            vat.setText("10");
        }
        // Locale.US forces a "." decimal separator so Double.valueOf can parse the formatted text
        // back. Formatting to two decimals also rounds the stored total.
        taxiReceipt.totalPriceIncludeAll = Double.valueOf(String.format(Locale.US, "%.2f", Double.valueOf(fareTotal)));
        taxiReceipt.discount = this.discountAmount2;
        taxiReceipt.tip = tipAmount;


        new StringBuilder().append("UPDATE SUMMA:").append(this.fareTotal);
        dist.setText(String.format(Locale.US, "%.2f", Double.valueOf(fareTotal)));
        String extraText = buildReceiptHtml(taxiReceipt, discountTypeId, fareTotal, vat, minimum, tip, discount);

        currentReceipt = buildReceipt(taxiReceipt, discountTypeId, fareTotal, minimum, tipAmount, discountAmount);
        discountText.setText(Html.fromHtml(extraText, Html.FROM_HTML_MODE_COMPACT));

    }

    /**
     * The match is case-sensitive, and any unlisted or lowercase code falls back to EUR. A null
     * code throws.
     */
    private SumUpPayment.Currency currencyFromCode(String code) {
        if (code.equals("EUR")) {
            return SumUpPayment.Currency.EUR;
        } else if (code.equals("USD")) {
            return SumUpPayment.Currency.USD;
        } else if (code.equals("BGN")) {
            return SumUpPayment.Currency.BGN;
        } else if (code.equals("CHF")) {
            return SumUpPayment.Currency.CHF;
        } else if (code.equals("CLP")) {
            return SumUpPayment.Currency.CLP;
        } else if (code.equals("CZK")) {
            return SumUpPayment.Currency.CZK;
        } else if (code.equals("DKK")) {
            return SumUpPayment.Currency.DKK;
        } else if (code.equals("GBP")) {
            return SumUpPayment.Currency.GBP;
        } else if (code.equals("HUF")) {
            return SumUpPayment.Currency.HUF;
        } else if (code.equals("NOK")) {
            return SumUpPayment.Currency.NOK;
        } else if (code.equals("PLN")) {
            return SumUpPayment.Currency.PLN;
        } else if (code.equals("RON")) {
            return SumUpPayment.Currency.RON;
        } else if (code.equals("SEK")) {
            return SumUpPayment.Currency.SEK;
        }
        return SumUpPayment.Currency.EUR;
    }

    private void syncCloudUser() {
        // The default "0" fails the length check, so the sync runs only for an admin with a fleet
        // id of at least three characters.
        if (preferences.hasTrueValue("clouduseradmin") && preferences.getStringOr("fleetid", "0").length() > 2) {
            new FleetMembersTask(this).execute(new String[0]);
        }
    }

    /**
     * Fetches the payment record asynchronously and forwards it to sendReceipt. An empty merchant
     * id skips the request and sends "NOID" at once.
     */
    private void fetchSumUpReceipt(Settings2 settings22, String receiptId, TaxiReceipt taxiReceipt, final String copyR, final String rio) {
        try {
            final String mid = settings22.getStringOr("merchantid", "");
            new StringBuilder().append("GET SUMUP RECEIPT ").append(mid);
            if (mid.length() > 0) {
                String getURL = "https://receipts-ng.sumup.com/v0.1/receipts/" + receiptId + "?mid=" + mid;
                Log.e("SumUP", getURL);
                final TaxiReceipt finalR = taxiReceipt;
                JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.GET, getURL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            response.toString();
                            // Only a "SUCCESSFUL" status sends anything from this callback. Other
                            // statuses drop the receipt silently.
                            if (response.getJSONObject("transaction_data").getString("status").equals("SUCCESSFUL")) {
                                String jTrans = response.getJSONObject("transaction_data").toString();
                                float amount = Float.valueOf(response.getJSONObject("transaction_data").getString("amount")).floatValue();
                                String paymentType = response.getJSONObject("transaction_data").getString("payment_type");
                                String rioid = response.getJSONObject("transaction_data").getString("receipt_no");
                                String transCode = response.getJSONObject("transaction_data").getString("transaction_code");
                                String tranid = response.getJSONObject("transaction_data").getString("transaction_id");
                                finalR.setPaymentIds(receiptId, tranid, mid);
                                // On success the remote receipt_no replaces the stored number, and
                                // the error paths keep the stored rio.
                                finalR.setReceiptNo(rioid);
                                QuarotecMainActivity.this.sendReceipt(paymentType, response, finalR, copyR, rioid);
                            }
                        } catch (Exception e) {
                            Log.e("RECEIPE", e.toString());
                            // A parse failure after the request reports "ERROR-1", a network
                            // failure reports "CONNECT-ERROR", and a failure while building the
                            // request reports "ERROR-2".
                            QuarotecMainActivity.this.sendReceipt("ERROR-1", new JSONObject(), finalR, copyR, rio);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("RECEIPE", error.toString());
                        QuarotecMainActivity.this.sendReceipt("CONNECT-ERROR", new JSONObject(), finalR, copyR, rio);
                    }
                });
                RequestQueueHolder.getInstance(getApplicationContext()).addToRequestQueue(jsonOblect);
                RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue();
            } else {
                taxiReceipt.setPaymentIds("", "", mid);
                sendReceipt("NOID", new JSONObject(), taxiReceipt, copyR, rio);
            }

        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
            taxiReceipt.setPaymentIds("", "", settings22.getStringOr("merchantid", ""));
            sendReceipt("ERROR-2", new JSONObject(), taxiReceipt, copyR, rio);
        }
    }

    /**
     * Shows the remaining break time from the "countdown" extra, without zero padding. For
     * example, 3,725,000 ms shows "1 : 2 : 5". Hours wrap modulo 60.
     */
    private void updateBreakTimer(Intent intent) {
        if (intent.getExtras() != null) {
            long millisUntilFinished = intent.getLongExtra("countdown", 0);
            long second = (millisUntilFinished / 1000) % 60;
            long minute = (millisUntilFinished / (1000 * 60)) % 60;
            long hour = (millisUntilFinished / (1000 * 60 * 60)) % 60;

            String time = hour + " : " + minute + " : " + second;
            if (breakDialog != null) {
                try {
                    ((TextView) breakDialog.findViewById(R.id.breakTimer)).setText(time);
                } catch (Exception e) {
                    Log.e("UPDATEGUI", e.toString());
                }
            }
            // The break ends on the finished flag even when no dialog is showing.
            if (intent.getBooleanExtra("countdownTimerFinished", false))
                endBreak();
        }
    }

    /**
     * Returns true only if HeadDisplayService shows up among the running services. Passing
     * Integer.MAX_VALUE keeps the list from being cut short, and any exception is taken to mean
     * not running.
     */
    private boolean isHeadDisplayRunning(Context context) {
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : mActivityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (HeadDisplayService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Each bundle is handled by the first key found in this chain, so a bundle holding several
     * keys runs only one branch. Any exception stops the rest of that branch and is logged under
     * the FARE tag.
     */
    private void handleBundleMessage(Bundle bundle) {
        TextView sbtxt = (TextView) findViewById(R.id.smallSpeedText);
        TextView mpgdisp = (TextView) findViewById(R.id.mpgdisp);
        TextView tempdisp = (TextView) findViewById(R.id.tempdisp);

        double doe=0.0;
        try {
            if (bundle.containsKey("all")) {
                /**
                 * Vastaanotava -> GPS trip tiedot -
                 */
                 doe= Double.valueOf(bundle.getDoubleArray("all")[0]);
                TextView fareBTxt = (TextView) findViewById(R.id.fareBtxt);


                if (preferences.isMetric()) {
                    double tmpValueKm = Double.valueOf(doe);
                    // In metric mode the trip distance is a running sum of the steps.
                    lastDistance = lastDistance + tmpValueKm;
                    String meterValue = String.format("%.1f", lastDistance);
                    if (hasDiscount) {
                        HudFragment hudFragment = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                        if (hudFragment != null) {
                            hudFragment.setDistance(meterValue, "km");
                        }
                    }
                    lastDistance2 = lastDistance2 + Double.valueOf(doe);

                    Double km_rate = Double.valueOf(doe);
                    //Fare calculation
                    currentFee = currentFee + (activeRate * Double.valueOf(doe));
                    StringPairHelper.handleFirst("FARE", "FARE " + currentFee + "-" + Double.valueOf(doe) + "*" + activeRate + "=" + currentFee);

                    StringPairHelper.handleFirst("FARE", "CALC FARE:" + currentFee);

                        // The fee never reaches 9999 on screen, because it falls back to 0 at that
                        // point.
                        if (currentFee >= 9999) {
                            currentFee = 0;
                        }

                    // Formatting uses the default locale, so the decimal separator may be a comma.
                    String faretext = String.format("%.2f", currentFee);
                    new StringBuilder().append("Got message ALL set disp:").append(currentFee);

                    fareBTxt.setText(faretext);

                } else {
                    //miles
                    double miles = Double.valueOf(doe) / 1.61D;
                    StringPairHelper.handleFirst("FARE", "Got DISTANCE miles:" + String.format("%.1f", miles));
                    double newDoubleValue = miles;
                    lastDistance = lastDistance +newDoubleValue;
                    lastDistance2 = miles;
                    String meterValue = String.format("%.1f", lastDistance);

                    if (hasDiscount) {
                        HudFragment hudFragment = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                        if (hudFragment != null) {
                            hudFragment.setDistance(meterValue, "M");
                        }
                    }
                    currentFee = currentFee + Double.valueOf(doe) * activeRate;

                        if (currentFee >= 9999) {
                            currentFee = 0;
                        }

                    String faretext = String.format("%.2f", currentFee);
                    fareBTxt.setText(faretext);
                }

            } else if (bundle.containsKey("ERROR")) {
                AppUtils.showToast(bundle.getString("ERROR"), this);
                if (running) {
                    stopRide(true);
                }

            } else if (bundle.containsKey("splitdone")) {
                // The layover flag is stored before the receipt is shown.
                preferences.setBooleanAsString("layover", true);
                showReceipt(true, false);
                if(running) {
                    // After a split the ride goes on: a paused ride is resumed, or else a waiting
                    // one leaves waiting.
                    if (running && isTollRoad) {
                        togglePause();
                    } else if (running && isSoundOn) {
                        sendWaiting();
                    }
                }

            } else if (bundle.containsKey("headig")) {
                String rawHeadValue = bundle.getString("headig");
                StringPairHelper.handleFirst("HEADING", "GOT HEADING:" + rawHeadValue);
                float xHeading2;
                // A heading that does not parse is ignored, and the map keeps its current
                // orientation.
                try {
                    xHeading2 = Float.valueOf(rawHeadValue);
                    // The map is rotated by the negated heading, so it turns against the direction
                    // of travel.
                    mapView.setMapOrientation(-xHeading2);
                } catch (Exception heading) {

                }

            } else if (bundle.containsKey("odot")) {
                ((TextView) findViewById(R.id.odometer)).setText(bundle.getString("odot"));

            } else if (bundle.containsKey("speed")) {
                StringPairHelper.handleFirst("CALL BACK MESSAGE", "Got message SPEED");

                if (preferences.isMetric() && (!bundle.getString("speed").contains("0,0") || !bundle.getString("speed").contains("0,00"))) {
                    //km
                    double tmpValueKm = Double.valueOf(bundle.getString("speed"));
                    // Multiplying by 3.6 turns m/s into km/h: 10 m/s shows as 36.
                    tmpValueKm = tmpValueKm * 3.6;
                    String speedKm = String.format("%.0f", tmpValueKm);

                    sbtxt.setText(speedKm);

                } else if (!bundle.getString("speed").contains("0,0") || !bundle.getString("speed").contains("0,00")) {
                    double tmpValueM = Double.valueOf(bundle.getString("speed"));
                    tmpValueM = tmpValueM * 3.6 * 0.621371192;
                    String speedM = String.format("%.0f", tmpValueM);
                    sbtxt.setText(speedM);

                }

            } else if (bundle.containsKey("obdspeed")) {

                double xObdSpeed = bundle.getInt("obdspeed");
                // OBD speed is shown as the mean of three samples, and the display changes only on
                // every third message.
                accuracyList.add((int) xObdSpeed);
                if (accuracyList.size() == 3) {
                    int tmpValue = 0;
                    for (Integer value : accuracyList) {
                        tmpValue = tmpValue + value;
                        StringPairHelper.handleFirst("SPEED", "loop Speed:" + tmpValue);
                    }
                    accuracyList.clear();
                    //Otetaan parin kerran mittaus talteen
                    double tmpValueKm = tmpValue / 3.0;
                    if (preferences.isMetric()) {
                        //km
                        sbtxt.setText(String.format("%.0f", tmpValueKm));
                        StringPairHelper.handleFirst("SPEED", "inKm:" + tmpValue);

                    } else {

                        // km/h to mph: 100 km/h shows as 62.
                        double tmpValueM = tmpValueKm * 0.621371192;
                        String speedM = String.format("%.0f", tmpValueM);
                        sbtxt.setText(speedM);
                        StringPairHelper.handleFirst("SPEED", "inMiles:" + tmpValue);


                    }
                }
            } else if (bundle.containsKey("obdMPG")) {
                double calcValue = bundle.getDouble("obdMPG");
                double ecoValue = 0.0;
                ((TextView) findViewById(R.id.mpgdisp)).setText(String.format("%.1f", calcValue) + "L");
                if (hasDiscount) {
                    HudFragment hudFragment = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                    if (hudFragment != null) {
                        hudFragment.setMpg(String.format("%.1f", calcValue) + "L");
                    }
                }
                // Each fuel reading goes into both lists, but only altitudes is cleared after
                // three samples.
                altitudes.add(calcValue);
                rateHistory.add(calcValue);
                // The second readout shows the mean of three readings. For example, 7.0, 8.0 and
                // 9.0 give 8.0L, and that mean is also passed to updateEcoDisplay.
                if (altitudes.size() == 3) {
                    for (Double value : altitudes) {
                        ecoValue = ecoValue + value;
                        StringPairHelper.handleFirst("ECO", "loop mpg:" + ecoValue);
                    }
                    altitudes.clear();
                    ecoValue = ecoValue / 3;
                    mpgdisp.setText(String.format("%.1f", ecoValue) + "L");
                    updateEcoDisplay(ecoValue);
                }

            } else if (bundle.containsKey("obdRPM")) {
                int xRpm = bundle.getInt("obdRPM");
                TextView rpmText = (TextView) findViewById(R.id.rpmdisp);
                try {
                    if (rpmText != null) {
                        String rpmValue = String.valueOf(xRpm);
                        rpmText.setText(rpmValue);
                    } else {
                      StringPairHelper.handleFirst("TaxiMetter","OBDRPM NULL!");
                    }
                }catch (Exception ex){

                }
                updateEcoDisplay(xRpm);
                rpmText.setText(String.valueOf(xRpm));

            } else if (bundle.containsKey("obdTEMP")) {
                String finalTmpValue = "";
                int xTemp = bundle.getInt("obdTEMP");


                if (preferences.isMetric()) {


                    finalTmpValue = String.valueOf(xTemp) + getString(R.string.celsius);

                } else {
                    // Celsius to Fahrenheit: 20 gives 68.
                    float tmpValueF = (float) ((xTemp * 1.8) + 32);
                    finalTmpValue = String.format("%.0f", tmpValueF) + getString(R.string.farem);
                }


                if (tempdisp != null) {
                    tempdisp.setText(finalTmpValue);
                }


            } else if (bundle.containsKey("inair")) {
                String finalTmpValue = "";
                int xAir = bundle.getInt("inair");
                if (preferences.isMetric()) {

                    finalTmpValue = getString(R.string.celsius);

                } else {
                    float tmpValueF = (float) ((xAir * 1.8) + 32);
                    finalTmpValue = String.format("%.0f", tmpValueF) + getString(R.string.farem);
                }

            } else if (bundle.containsKey("obddistance")) {

                double xDistance = bundle.getDouble("obddistance");
                // An OBD distance replaces the summed GPS distance instead of adding to it.
                lastDistance = Double.valueOf(xDistance);
                TextView distanceView = (TextView) findViewById(R.id.distanceBtxt);

                distanceView.setText(String.format("%.1f", xDistance));

                if (preferences.isMetric()) {
                    distanceView.setText(String.format("%.1f", xDistance) + " km");
                } else {
                    distanceView.setText(String.format("%.1f", xDistance) + " M");
                }

                lastDistance2 = xDistance;
            } else if (bundle.containsKey("obdfare")) {
                try {
                    double tmpDelta = Double.valueOf(bundle.getDouble("obdfare"));
                    double calcValue = tmpDelta;
                    // An OBD fare replaces the fee outright, so later GPS steps continue from this
                    // value.
                    currentFee = calcValue;
                    new StringBuilder().append("RECEIVED ").append(calcValue).append(" ").append(tmpDelta);
                    ((TextView) findViewById(R.id.fareBtxt)).setText(String.format("%.2f", calcValue));
                } catch (Exception ex) {
                    Log.e("STROKE", "CANT TAKE FLOAT!");
                }
            } else if (bundle.containsKey("zero")) {

            } else if (bundle.containsKey("satellites")) {
                // A non-numeric count makes parseInt throw, and the outer catch logs it.
                StringPairHelper.handleFirst("CALL BACK MESSAGE", "Got message SAT:" + Integer.parseInt(bundle.getString("satellites")));
            } else if (bundle.containsKey("maxspeed")) {
                StringPairHelper.handleFirst("QuaneTroLimits", "MAX SPEED FOUND");
            } else if (bundle.containsKey("route")) {
                StringPairHelper.handleFirst("LOCATION", "Route updated!");
                try {
                    onNotice(bundle.getString("route"));
                } catch (Exception ex) {
                    Log.e("TAXIMETTER", ex.toString());
                }
            } else if (bundle.containsKey("circle")) {
                Location tmpLoc = bundle.getParcelable("circle");
                if (tmpLoc != null) {
                    GeoPoint startPoint = new GeoPoint(tmpLoc.getLatitude(), tmpLoc.getLongitude());

                    Polygon circle = new Polygon();
                    // The circle has a 200 m radius around the given location. The alpha byte 0x12
                    // keeps the fill faint over the map.
                    circle.setPoints(Polygon.pointsAsCircle(startPoint, 200.0 /* radius meters*/));
                    circle.setFillColor(0x12121212);
                    circle.setStrokeColor(Color.RED);
                    circle.setStrokeWidth(2);

                    mapView.getOverlays().add(circle);
                    mapView.invalidate();
                }
            } else if (bundle.containsKey("speedcameras")) {

            } else if (bundle.containsKey("carlocation")) {
                Location tmpLoc = bundle.getParcelable("carlocation");
                if (tmpLoc != null) {
                    // The last car position is kept in settings only when a location came with the
                    // message.
                    preferences.setDoublePref("lastlat", tmpLoc.getLatitude());
                    preferences.setDoublePref("lastlong", tmpLoc.getLongitude());
               }
                onLocationUpdate(tmpLoc, false);
                lastLocation = tmpLoc;

            } else if (bundle.containsKey("cameranear")) {
                StringPairHelper.handleFirst("INAREA", "NEAR POI!!!");
                // alert at most once per 5 seconds
                long nowTime = System.currentTimeMillis();
                // The gap is measured from the previous "cameranear" message, not from the last
                // alert. Messages arriving less than 5 s apart therefore keep the alert silent:
                // with messages at 0, 3 and 6 s, only the first one alerts.
                startTime = nowTime - elapsedTime;
                elapsedTime = nowTime;
                if (startTime >= 5000) {
                    if (audioHelper != null) {
                        audioHelper.playAlert();
                    }
                    // The toast is the fallback used only when there is no audio helper.
                    if (audioHelper == null) {
                        AppUtils.showToast(getString(R.string.speedcamera), this);
                    }
                    startTime = 0;
                }

            } else if (bundle.containsKey("obdprotocol")) {
                StringPairHelper.handleFirst("CALL BACK MESSAGE", "PROTOCOL INFO");

            } else if (bundle.containsKey("state")) {


                // Each connection failure refreshes the menu icons, marks the meter as waiting and
                // then ends the ride.
                if (bundle.getString("state").compareTo("obdfail") == 0) {
                    refreshStatusIcon();

                    AppUtils.showToast(getString(R.string.obd_connect_fails_message), this);

                    isWaiting = true;


                    stopRide(true);
                } else if (bundle.getString("state").compareTo("bthfail") == 0) {
                    refreshStatusIcon();
                    StringPairHelper.handleFirst("TaxiMEtter", "BLUTOOTH CON FAILS!");
                    AppUtils.showToast(getString(R.string.obd_connect_fails_message), this);
                    TextView tmpView = (TextView) findViewById(R.id.pollstate);
                    tmpView.setVisibility(View.VISIBLE);
                    tmpView.setText(getString(R.string.obd_connect_fails_message));
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarWait);
                    progressBar.setVisibility(View.INVISIBLE);

                    isWaiting = true;


                    stopRide(true);

                }else if(bundle.getString("state").compareTo("bthfailnotcompatible") == 0 ){
                    refreshStatusIcon();
                    StringPairHelper.handleFirst("TaxiMetter", "BLUTOOTH CON FAILS!");
                    AppUtils.showToast(getString(R.string.not_compatible), this);
                    TextView tmpView = (TextView) findViewById(R.id.pollstate);
                    tmpView.setVisibility(View.VISIBLE);
                    tmpView.setText(getString(R.string.not_compatible));
                    ((ProgressBar) findViewById(R.id.progressBarWait)).setVisibility(View.GONE);

                    isWaiting = true;

                    stopRide(true);
                } else if (bundle.getString("state").compareTo("wait") == 0) {
                    // "wait" shows the wait screen and "wearedone" hides it again.
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.waitscreen);
                    frameLayout.setVisibility(View.VISIBLE);

                } else if (bundle.getString("state").compareTo("wearedone") == 0) {
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.waitscreen);
                    frameLayout.setVisibility(View.GONE);

                }
            }
        } catch (Exception ex) {
            Log.e("FARE", ex.toString());
        }
    }

    /**
     * The map moves only while autoFollow is on. In the tilted map view (isLoaded) the point is
     * then also placed towards the bottom of the screen.
     */
    private void jumpToPoint(GeoPoint xLoc) {
        String modeJump = "JUMP TO:" + xLoc.toString();
        if (autoFollow) {
            try {
                mapView.getController().animateTo(new GeoPoint(xLoc));
                mapView.invalidate();
                if (isLoaded) {
                    jumpToBottom(xLoc);
                }
            } catch (Exception xFlat) {
                // An animation or track error is reported and does not reach the caller.
                reportError("UPDATELOCATEION", xFlat.toString());
            }
        }

    }

    /**
     * Draws the ride's path so far on the ride line that initRoute made. The meter service sends
     * the whole path each time, as an encoded polyline.
     */
    private void onNotice(String route) {
        if (routePolyline == null || route == null || mapView == null) {
            return;
        }
        routePolyline.setPoints(PolylineEncoder.decode(route, 5));
        mapView.invalidate();
    }

    /**
     * The overlay is created once and reused. The icons are set again on every call, so a change
     * of taxiMode shows up the next time this runs.
     */
    private void setupMyLocationOverlay() {
        if (myLocationOverlay == null) {
            GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(this);
            // The network provider is added next to GPS, so a rough position can appear before a
            // satellite fix.
            locationProvider.addLocationSource(LocationManager.NETWORK_PROVIDER);
            myLocationOverlay = new MyLocationNewOverlay(locationProvider, mapView);
        }

        if (taxiMode) {
            myLocationOverlay.setPersonIcon(AppUtils2.getBitmap(this, R.drawable.map_arrow));
            myLocationOverlay.setDirectionIcon(AppUtils2.getBitmap(this, R.drawable.map_arrow));
        } else {
            myLocationOverlay.setPersonIcon(AppUtils2.getBitmap(this, R.drawable.map_arrow_man));
            myLocationOverlay.setDirectionIcon(AppUtils2.getBitmap(this, R.drawable.map_arrow_man));
        }
        myLocationOverlay.enableFollowLocation();
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.setDrawAccuracyEnabled(false);
        myLocationOverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                String.format("First location fix: %s", myLocationOverlay.getLastFix());
            }
        });
        // This overlay takes the place of the one shown so far (onResume makes a new one).
        for (int i = mapView.getOverlays().size() - 1; i >= 0; i--) {
            if (mapView.getOverlays().get(i) instanceof MyLocationNewOverlay) mapView.getOverlays().remove(i);
        }
        mapView.getOverlayManager().add(myLocationOverlay);
    }

    private void refreshStatusIcon() {
        StringPairHelper.handleFirst("TaxiMetter","SET OBD/GPS ICON");

       // Rebuilding the options menu lets the status icons match the new OBD/GPS state.
       invalidateOptionsMenu();

    }

    /**
     * Handles a SumUp result. Code 1 is success, 2 is failure and 9 is a duplicate, and every
     * other code is treated as an error. finishReceipt runs exactly once for every code.
     */
    private void handlePaymentResult(Bundle params) {
        String txCode = params.getString("smp-tx-code");
        String message = params.getString("smp-message");
        int resultCode = params.getInt("smp-result-code");
        new StringBuilder().append("RESULT MAINACT ").append(String.valueOf(resultCode)).append(" TX:").append(txCode);

        switch (params.getInt("smp-result-code")) {
            case 1:
                showSumUpResult("SumUp", getString(R.string.paymentok) + " " + message + " " + txCode, false);
                finishReceipt(txCode,"success");
                try {
                    String tmpXMerchant = preferences.getStringOr("merchantid", "");
                    TripDatabase xDB = TripDatabase.getInstance(this);
                    // The stored receipt is keyed by tripDbId, so that field must still refer
                    // to the trip being paid.
                    xDB.updateReceiptPaymentCodes(tripDbId, txCode, tmpXMerchant);
                    String checkDataXData = xDB.getReceipt(tripDbId);
                    new StringBuilder().append("NEW DATA:").append(checkDataXData);
                    DebugPrefs xPrefs = new DebugPrefs(getApplicationContext());
                    TaxiReceipt tmpCurrentReceipt = new Gson().fromJson(checkDataXData, TaxiReceipt.class);
                    xPrefs.saveReceipt(tmpCurrentReceipt);
                    // currentTrip is replaced only after the reread receipt has parsed and been
                    // saved. Any exception before that point leaves the old trip in place.
                    currentTrip=tmpCurrentReceipt;
                    new StringBuilder().append("TEST NEW VALUES:").append(currentTrip.merchantCode).append(" ").append(currentTrip.paymentCode);
                } catch (Exception xMerchant) {
                    Log.e("SumUP", xMerchant.toString());
                }
                break;
            case 2:
                showSumUpResult("SumUp", getString(R.string.paymentnok), true);
                finishReceipt(txCode,"failed");
                break;
            case 9:
                showSumUpResult("SumUp", getString(R.string.paymentdublicate), true);
                finishReceipt(txCode,"Duplicate");
                break;
            default:
                AppUtils.showToast("Code: " + params.getInt("smp-result-code") + " error!, try again ", this);
                finishReceipt(txCode,"OtherError");

        }
    }

    //removes previous route
    private void removeRouteOverlays() {
        int counter = 0;
        try {


            // Only route lines and point overlays go. After a removal the counter steps back, as
            // the next overlay moves into the freed place.
            for (counter = 0; counter < mapView.getOverlays().size(); counter++) {

                String tmpClass = "LAYERCLASS:" + mapView.getOverlays().get(counter).getClass().toString();
                if (mapView.getOverlays().get(counter).getClass().toString().contains("Polyline")) {
                    StringPairHelper.handleFirst("REMOVEROUTES", "Remove Polyline");
                    mapView.getOverlays().remove(counter--);

                }
                else if (mapView.getOverlays().get(counter) != null && mapView.getOverlays().get(counter).getClass().toString().contains("MyItemizedOverlay")) {
                    mapView.getOverlays().remove(counter--);

                }
            }
        } catch (Exception ex) {
            // Failures are both logged under NAV2 and passed on to reportError.
            Log.e("NAV2", "Erro close nav! " + ex.toString());
            reportError("NAV2", ex.toString());
        }
    }

    /**
     * Removes map overlays by class name. Any exception is logged and reported instead of thrown.
     * Navigation controls are shown again only when no trip is running.
     */
    private void clearOverlays(){

        try {

            // Only the listed kinds go. After a removal i steps back, as the next overlay moves
            // into the freed place.
            for (int i = 0; i < mapView.getOverlays().size(); i++) {

                FolderOverlay f2;

                if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("FolderOverlay")) {
                    f2 = (FolderOverlay) mapView.getOverlays().get(i);

                    mapView.getOverlays().remove(i--);
                }

                else if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("RadiusMarkerClusterer")) {
                    StringPairHelper.handleFirst("NAV", "Remove RadiusMarkerClusterer");
                }

                else if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("Polyline")) {
                    StringPairHelper.handleFirst("NAV", "Remove Polyline");
                    mapView.getOverlays().remove(i--);
                }

                else if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("DirectedLocationOverlay")) {
                    StringPairHelper.handleFirst("NAV2", "Remove DirectLocationOverlay");
                    mapView.getOverlays().remove(i--);
                }
                else if (((Overlay) mapView.getOverlays().get(i)).getClass().toString().contains("MyItemizedOverlay")) {
                    StringPairHelper.handleFirst("NAV", "Remove MyItemizedOverlay");
                    mapView.getOverlays().remove(i--);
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
            appendPointButton.hide();

            dashboardActive = false;
        } else {

            driveData.setVisibility(View.VISIBLE);
            bottombar.setVisibility(View.VISIBLE);
            if (running) {
                fab.show();
                appendPointButton.show();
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
        appendPointButton.hide();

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

        tariffs = preferences.getTariffs();
        nightTariffs = preferences.getNightTariffs();

        priceMode = preferences.getIntPref("taxipricemode");

        if (taxiMode) {
            if (priceMode == 20) {
                activeRate = nightTariffs[0];
            }

            activeRate = tariffs[0];


        } else {
            activeRate = tariffs[0];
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
                    updateBottomNav(FareMode.RUNNING);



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
                            updateBottomNav(FareMode.NORMAL);

                        }
                    } else {
                        preferences.setWorkDrive(false);

                        try {

                            toggleDrive(true, false);
                            showOdometer();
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
                            updateBottomNav(FareMode.RUNNING);

                        }

                    } else {

                        preferences.setWorkDrive(true);
                        toggleDrive(true, false);
                        showOdometer();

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
                                driveCount = preferences.getIntPref("drivecount");

                                // Starting a drive needs a license, a positive driveCount or the
                                // "unlimit" flag. A zero or negative count without either of the
                                // others opens the store dialog instead.
                                if (!subscribed && driveCount <= 0 && !unlimit) {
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

                                    if (taxiMode && !AppUtils2.isNetworkTimeEnabled(getApplicationContext())) {

                                        showNetworkTimeWarning();

                                    } else {

                                        // Without an open shift ("shiftrun"), the menu and payment
                                        // items both show the shift-required dialog.
                                        if (preferences.hasTrueValue("shiftrun")) {
                                            showTariff();
                                        } else {
                                            showShiftRequiredDialog();
                                        }
                                    }
                                }
                                break;

                            }

                            case R.id.navigation_payment: {

                                if (taxiMode && AppUtils2.isMockLocationEnabled(getApplicationContext())) {

                                    showMockLocationWarning();

                                } else {

                                    if (taxiMode && !AppUtils2.isNetworkTimeEnabled(getApplicationContext())) {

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
                                                showReceipt(false, false);
                                        } else {
                                            showShiftRequiredDialog();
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

            // Offline, the license falls back to the stored "subs" flag. Online, subscribed keeps
            // whatever value it already had.
            if (!AppUtils.isNetworkConnected(this)) {
                subscribed = preferences.hasTrueValue("subs");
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

                        fixedPrice = false;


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

                        fixedPrice = false;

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
            tariffs = preferences.getTariffs();
            nightTariffs = preferences.getNightTariffs();
            activeRate = tariffs[0];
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
            fixedPrice = false;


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
        if (isTrackingServiceRunning(this)) {
            StringPairHelper.handleFirst("START", "call resume CHECK");
            resumeOnObd(preferences.isOdb());
        } else if (preferences.getBooleanFromStore("nokfinalize")) {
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
            if (!preferences.getBooleanFromStore("nokfinalize")) {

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

        setupNavigationDrawer();
        updateLayoutVisibility();

        // Set only after the drawer setup and the layout update, so the early return at the top
        // applies only once the full setup has run.
        tracking = true;

        // One analytics event is logged per launch, depending on whether a subscription or
        // unlimited flag is stored. Failures are only logged.
        if (preferences.hasTrueValue("subs") || preferences.hasTrueValue("unlimit")) {

            try {

                Log.e("INIT", "SUBS");

                FirebaseAnalytics itsAnal = FirebaseAnalytics.getInstance(getApplicationContext());

                itsAnal.logEvent("paying_customer", null);

            } catch (Exception ex) {

                Log.e("START_VIEW", "SUB" + ex.toString());
            }


        } else {

            try {

                Log.e("INIT", "NOSUBS");

                FirebaseAnalytics itsAnal = FirebaseAnalytics.getInstance(getApplicationContext());

                itsAnal.logEvent("not_paying_customer", null);

            } catch (Exception ex) {

                Log.e("START_VIEW", "NOSUB" + ex.toString());
            }


        }

    }

    /**
     * Static, so the Bluetooth state is shared by every instance of this activity and survives the
     * activity being recreated.
     */
    public static void setBluetoothDisconnected() {
        bluetoothConnected = false;
    }

    public static void setBluetoothConnected() {
        bluetoothConnected = true;
    }

    /**
     * Flips one of the E1–E8 flags and tells the running metering service about it. The same call
     * toggles, so sending the same event twice returns the flag to where it started. An event
     * outside E1–E8 sends nothing, but refreshExtraFees still runs.
     */
    private void toggleEventFlag(EventType eventType)
    {
        Intent i = new Intent();


        // The broadcast action has to match the service in use, OBD or GPS. Otherwise the state
        // change goes to a receiver that is not running.
        if(preferences.isOdb()) {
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

       refreshExtraFees();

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
        retryDelay = preferences.getWarnSend();

        if(preferences.getBooleanPref("ECODisp"))myeco.setVisibility(View.VISIBLE);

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
            if(preferences.isMpgWarn()) {
                StringPairHelper.handleFirst("CALL BACK MESSAGE", "PLAY WARN");

                if (audioHelper != null) audioHelper.playWarning();

            }

        }

        preferences.getBooleanPref("ECODisp");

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
        if(preferences.getBooleanRaw("bglocqdone") || preferences.getBooleanDefaultTrue("showterms")) {
            if (overlayItemList == null)  overlayItemList = new ArrayList<>();

            Location lastLoc = getBestLastLocation();

            // Only the initial call zooms to 14 and animates to the best last known fix. A failure
            // here is logged and does not stop the unlimited flag from being read below.
            if (lastLoc != null && init) {
                try {
                    new StringBuilder().append("MOVE TO LAST LOCATION ").append(preferences.getDoublePref("lastlat")).append(":")
                            .append(preferences.getDoublePref("lastlong"));

                    mapView.getController().setZoom(14D);

                    mapView.getController().animateTo(new GeoPoint(lastLoc));
                      onLocationUpdate(lastLoc,false);

                } catch (Exception ex) {
                    Log.e("TaxiMetter", "ERROR:" + ex.toString());
                }
            }

            if(init) {

            // The unlimited flag is only ever set to true here, never cleared. Turning "unlimit"
            // off takes effect only once the activity is recreated.
            if (preferences.hasTrueValue("unlimit")) unlimited = true;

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
            GeoPoint geoPoint = new GeoPoint(preferences.getDoublePref("lastlat"), preferences.getDoublePref("lastlong"));

            mapView.getController().animateTo(geoPoint);
        } catch (Exception ignored) {
        }

        try {
            // Night mode inverts the tile colours and uses a black loading background, so the map
            // does not flash white while tiles load.
            if (preferences.hasTrueValue("daynight")) {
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
                    if (mapView.getZoomLevelDouble() < 10)  enableCameraLayer(false);
                    else if (preferences.hasTrueValue("spcshow")) {
                        if(unlimited) enableCameraLayer(true);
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

            if (taxiMode) {
                resourceId = 2131230880;
            } else {
                resourceId = 2131230881;
            }

            myLocationOverlay.setPersonIcon(AppUtils2.getBitmap(QuarotecMainActivity.this, resourceId));

            myLocationOverlay.setDirectionIcon(AppUtils2.getBitmap(QuarotecMainActivity.this, resourceId));
            myLocationOverlay.enableFollowLocation();
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.setDrawAccuracyEnabled(false);
            myLocationOverlay.runOnFirstFix(() -> logFirstFix());

            mapView.getOverlayManager().add(myLocationOverlay);

            loadCameras(false);

            // The hub's own alert listener, paused while a ride runs, warns of cameras near a fix;
            // like the camera layer, only with the licence.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (unlimited) {
                dbHelper = new CameraAlertListener(this, locationManager);
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, dbHelper);
                } catch (SecurityException ex) {
                    Log.e("LOCA", ex.toString());
                }
            }

        }

        database = TripDatabase.getInstance(mapView.getContext());

    }

    /**
     * The stored licence answer is read before the map is set up, so that its camera layer loads
     * for a licensed user.
     */
    private void restoreSavedState() {
        if (preferences.getBooleanFromStore("unlimit")) {
            unlimited = true;
        }
        initMap();
    }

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
        final String tarif_password = preferences.getStringOr("tarifpasswd", "");
        final String banic_password = preferences.getStringOr("banicpasswd", "");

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
                    String passwd1ed = AppUtils2.hashPassword(passwd1);

                    String tarifPassword = preferences.getStringOr("tarifpasswd", "");

                    String passwd_hashed = AppUtils2.hashPassword(banic_password);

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
                boolean alreadyGenerated = (preferences.getStringOr("tarifpasswd", "").length() > 0);

                if (!alreadyGenerated) {
                    String password1 = pwd1.getText().toString();
                    // If no password is stored, the typed text becomes the new password, saved as
                    // a hash, and the second password is replaced by a newly generated one.
                    preferences.saveString("tarifpasswd", AppUtils2.hashPassword("" + password1));
                    preferences.saveString("banicpasswd", AppUtils2.generatePassword());
                    dialog.cancel();
                    return;
                } else {

                    // A correct password unlocks the settings by clearing both stored passwords.
                    // Settings then open with the current fragment, or with a new SETTINGS
                    // fragment if there is none.
                    preferences.saveString("tarifpasswd", "");
                    preferences.saveString("banicpasswd", "");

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
        String timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(myDate);

        if (!exists) {
            UserRecord rec = new UserRecord(0, "admin", timestamp, "", "", UserDatabase.ROLE_ADMIN, "admin", false, "");

            boolean ok = userDatabase.addUser(rec);

            if (ok) {
                String user = preferences.getStringValue("taxidriver", false);
                if (user.equals("-") || user.equals("")) preferences.saveString("taxidriver", "admin");
            }
        }

        // Register the current driver when at most one user exists

        try {
            String user = preferences.getStringValue("taxidriver", false);
            // Counting includes the admin record created above. The stored driver gets a record
            // only while at most one user exists, and addUser decides whether a duplicate is
            // rejected.
            int count = userDatabase.getUserCount();

            if (count <= 1 && !user.equals("-") && !user.equals("")) {
                new StringBuilder().append("MIGRATE USER DEFAUKT ADMIN:").append(user);
                UserRecord rec = new UserRecord(0, user, timestamp, "", "", UserDatabase.ROLE_ADMIN, user, false, "");
                boolean ok = userDatabase.addUser(rec);
                if (ok) preferences.saveString("taxidriver", user);
            }
        } catch (Exception ex) {
            Log.e("USES", "LOOP:" + ex.toString());
        }


        String name = new UserDatabase(this).getDisplayName(preferences.getStringValue("taxidriver", false));

        TextView textView = (TextView) findViewById(R.id.current_user);

        // While a shift is running, the label is prefixed with the "on shift" text.
        if (preferences.hasTrueValue("shiftrun")) {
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
        return new LoginFragment();
    }

    /**
     * The arguments carry the current taxi mode and last fix; lastLocation may be null. The
     * fragment is returned whether or not navigation could be opened.
     */
    private Fragment createNavigationFragment() {
        Fragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putBoolean("picup", false);
        args.putBoolean("taximode", taxiMode);
        args.putString("preset", "");
        args.putParcelable("location", lastLocation);
        fragment.setArguments(args);

        // When not running, the unlimited flag is refreshed and auto-follow is turned off before
        // the attempt. While running, only a "cannot do" toast is shown.
        if(!running) {
            try {

                if(preferences.hasTrueValue("unlimit")) unlimited = true;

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

    /** Reads the stored fare for the given extra slot and writes the matching fee settings. */
    private void applyFareSettings(EventType fare, boolean byTime, boolean timeFare) {

        new StringBuilder().append("checkExtras start BYTIME:").append(byTime).append(" TIMEFARE:").append(timeFare);
        // default state for all the custom fare setup field
        customFeesOnUse = false;
        // customfeesonuse is cleared and persisted before branching. A fare that matches no branch
        // therefore leaves custom fees off.
        preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);

        new StringBuilder().append("3:").append(customFeesOnUse);
        String json = null;
        // Each extra slot E1 to E8 keeps its fare JSON under the preference key of the same name.
        if (fare == EventType.E1) {
            json = preferences.getStringOr("E1", "");
        } else  if (fare == EventType.E2) {
            json = preferences.getStringOr("E2", "");
        } else  if (fare == EventType.E3) {
            json = preferences.getStringOr("E3", "");
        } else  if (fare == EventType.E4) {
            json = preferences.getStringOr("E4", "");
        } else  if (fare == EventType.E5) {
            json = preferences.getStringOr("E5", "");
        } else  if (fare == EventType.E6) {
            json = preferences.getStringOr("E6", "");
        } else  if (fare == EventType.E7) {
            json = preferences.getStringOr("E7", "");
        } else  if (fare == EventType.E8) {
            json = preferences.getStringOr("E8", "");
        }

        // A stored string shorter than 10 characters counts as no fare. Only customfeesonuse,
        // reset to false, is then written, and an unset slot with the empty default is skipped the
        // same way.
        if (json.length() >= 10) {

            FareSettings fareSettings = new Gson().fromJson(json, FareSettings.class);

            // Branch order matters. A fare with onlyStartFee set is handled here before any
            // fee-type test. Every later branch therefore sees only fares with onlyStartFee false,
            // even where it tests for that again.
            if (fareSettings.onlyStartFee == true) {
                toggleEventFlag(fare);
            }
            else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (timeFare == false) && (fareSettings.onlyStartFee != true)) {

                // This is a plain distance fare. Time modes and custom start and time fees are
                // cleared so values from a previously applied fare do not linger, and
                // customfeesonuse stays false.
                preferences.setBooleanAsString("timebased", false);
                preferences.setBooleanAsString("timeanddistance", false);
                preferences.setBooleanAsString("nostartfee", false);
                preferences.setDoublePref("customstartfee",0.0);
                preferences.setBooleanAsString("customtimefee", false);
                preferences.setDoublePref("customtimefeevalue",0.0);

                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (timeFare == true) && (fareSettings.onlyStartFee != true)) {

                // A time-only fare with the normal start fee counts as using custom fees.
                customFeesOnUse = true;
                preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("4:").append(customFeesOnUse);
                preferences.setBooleanAsString("timebased", true);
                preferences.setBooleanAsString("timeanddistance", false);
                preferences.setBooleanAsString("nostartfee", false);
                preferences.setDoublePref("customstartfee",0.0);

                // byTime decides whether the fare's own time fee overrides the default. Otherwise
                // the custom time fee is switched off and its value reset to 0.0.
                if (byTime) {
                    new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                    preferences.setBooleanAsString("customtimefee", true);
                    preferences.setDoublePref("customtimefeevalue",fareSettings.customTimeFee.doubleValue());
                }
                else {
                    preferences.setBooleanAsString("customtimefee", false);
                    preferences.setDoublePref("customtimefeevalue",0.0);
                }


                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (timeFare == true) && (fareSettings.onlyStartFee != true)) {

                // Time plus distance with normal fees keeps customfeesonuse false, unlike the
                // time-only branch.
                preferences.setBooleanAsString("timebased", false);
                preferences.setBooleanAsString("timeanddistance", true);
                preferences.setBooleanAsString("nostartfee", false);
                preferences.setDoublePref("customstartfee",0.0);

                if (byTime) {
                    new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                    preferences.setBooleanAsString("customtimefee", true);
                    preferences.setDoublePref("customtimefeevalue",fareSettings.customTimeFee.doubleValue());
                }  else {
                    preferences.setBooleanAsString("customtimefee", false);
                    preferences.setDoublePref("customtimefeevalue",0.0);
                }

                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.CUSTOM)) {

                customFeesOnUse = true;
                preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("5:").append(customFeesOnUse);
                applyCustomFees(fareSettings);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.OFF) &&
                    (fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (timeFare == true) && (fareSettings.onlyStartFee != true)) {

                customFeesOnUse = true;
                preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("6:").append(customFeesOnUse);
                preferences.setBooleanAsString("timebased", true);
                preferences.setBooleanAsString("timeanddistance", false);
                preferences.setBooleanAsString("nostartfee", false);
                preferences.setDoublePref("customstartfee",0.0);

                if (byTime) {
                    new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                    preferences.setBooleanAsString("customtimefee", true);
                    preferences.setDoublePref("customtimefeevalue",fareSettings.customTimeFee.doubleValue());
                }   else {
                    preferences.setBooleanAsString("customtimefee", false);
                    preferences.setDoublePref("customtimefeevalue",0.0);
                }

                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.startFeeType == FareSettings.StartFeeType.OFF)) {
                applyStartFeeSettings(fareSettings);
                AppUtils.showToast(fareSettings.name, this);
            }
            else if ((fareSettings.startFeeType == FareSettings.StartFeeType.CUSTOM)) {
                // applyCustomFare also sets this key, and it resets customfeesonuse to false
                // before choosing its own value.
                preferences.setBooleanAsString("customdfeeenabed", true);
                applyCustomFare(fareSettings, byTime, timeFare);
                AppUtils.showToast(fareSettings.name, this);
            } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) &&
                    (fareSettings.startFeeType == FareSettings.StartFeeType.NORMAL)) {

                customFeesOnUse = true;
                preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
                new StringBuilder().append("7:").append(customFeesOnUse);
                preferences.setBooleanAsString("timebased", false);
                preferences.setBooleanAsString("timeanddistance", false);
                preferences.setBooleanAsString("nostartfee", false);
                preferences.setDoublePref("customfistancefee",0.0);
                preferences.setBooleanAsString("customdfeeenabed", true);
                preferences.setBooleanAsString("distancefeeenabled", true);
                AppUtils.showToast(fareSettings.name, this);
            }
        }

        // This persists the field as the taken branch left it. applyCustomFare sets the field
        // itself, and this write keeps that value.
        preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
        new StringBuilder().append("8:").append(customFeesOnUse);
    }

    private void showSubscribeDialog() {

        // The subscription dialog is built but not shown here. Its two text views are published
        // through static fields so other code can fill them in.
        infoDialog = new Dialog(this);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.subscribes);
        infoDialog.setCancelable(true);
        QuarotecMainActivity.subscribeSkuView = infoDialog.findViewById(R.id.subscribe_sku_text);
        QuarotecMainActivity.distanceView = infoDialog.findViewById(R.id.subscribe_header);

        // The receipt dialog is only needed in taxi mode
        if (!taxiMode) {
            // Outside taxi mode, no receipt dialog is created and receiptDialog keeps its previous
            // value.
            return;
        }
        receiptDialog = new Dialog(this, R.style.ReceiptLayout);
        receiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        receiptDialog.setContentView(R.layout.receipt_layout);
        receiptDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The receipt dialog cannot be dismissed by back or by an outside touch.
        receiptDialog.setCancelable(false);
        receiptDialog.setCanceledOnTouchOutside(false);
        // This also stops the activity itself from finishing on an outside touch when it is shown
        // with a dialog theme.
        this.setFinishOnTouchOutside(false);

    }

    private void checkGpsEnabled() {
        // check gps
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The prompt appears only when the GPS provider is off. Otherwise nothing happens.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            AlertDialog.Builder gpsWarningBuilder = new AlertDialog.Builder(this);
            gpsWarningBuilder.setTitle(R.string.gps_not_found_title);
            gpsWarningBuilder.setMessage(R.string.gps_not_found_message);
            gpsWarningBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StringPairHelper.handleFirst("checkGPS", "Enable GPS request");
                    // A trip in progress in taxi mode is put back on the NORMAL fare mode, and the
                    // wait screen is shown before leaving for settings.
                    if (running) {
                        if (taxiMode) {
                            updateBottomNav(FareMode.NORMAL);
                        }
                        showWaitScreen();
                    }
                    try {
                        // Results from the location settings screen arrive with request code 3033.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3033);
                    } catch (Exception e) {
                        // If the settings screen cannot be opened, only a toast is shown, and the
                        // GPS state check below still runs.
                        AppUtils.showToast("Unable to open location settings!", getApplicationContext());
                    }
                    // This runs right after the settings screen is launched, before the user
                    // returns, so it records the GPS state as it is at that moment.
                    QuarotecMainActivity.this.gpsEnabled = isGpsProviderEnabled();
                }
            });
            gpsWarningBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StringPairHelper.handleFirst("checkGPS", "cancel");
                    running = false;
                    // Declining ends the whole process, not just this activity, and running is
                    // cleared first.
                    System.exit(0);
                }
            });
            AlertDialog gpsWarning = gpsWarningBuilder.create();
            gpsWarning.show();
        }
    }

    private Fragment openFragment() {
        // The transaction is only configured with animations here. The caller receives a new
        // AboutFragment.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.pop_enter, R.anim.pop_exit);
        return new AboutFragment();
    }

    /** Writes the fee settings for a fare whose start fee is custom. */
    private void applyCustomFare(final FareSettings fareSettings, final boolean TIMEBASE, boolean TIMEFARE) {
        // The NORMAL-distance branches below keep this false, while the OFF and CUSTOM distance
        // branches set it to true.
        customFeesOnUse = false;
        preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
        new StringBuilder().append("9:").append(customFeesOnUse);

        preferences.setBooleanAsString("customdfeeenabed", true);
        // Key names here must match the code that reads them exactly, so keep their spelling as it
        // stands.
        if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (TIMEBASE == false) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE 1 ").append(fareSettings.customStartFee);

            preferences.setBooleanAsString("timebased", false);
            preferences.setBooleanAsString("timeanddistance", false);
            preferences.setBooleanAsString("nostartfee", true);
            preferences.setDoublePref("customstartfee",fareSettings.customStartFee.doubleValue());
            preferences.setBooleanAsString("distancefeeenabled", true);
            preferences.setBooleanAsString("customstarfeeenabled", true);
            preferences.setBooleanAsString("customtimefee", false);
            preferences.setDoublePref("customtimefeevalue",0.0);

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (TIMEBASE == true) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE 2 ").append(fareSettings.customStartFee);

            customFeesOnUse = true;
            preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("10:").append(customFeesOnUse);
            preferences.setBooleanAsString("timebased", true);
            preferences.setBooleanAsString("timeanddistance", false);
            preferences.setBooleanAsString("nostartfee", true);
            preferences.setDoublePref("customstartfee",fareSettings.customStartFee.doubleValue());
            preferences.setBooleanAsString("distancefeeenabled", false);


            preferences.setBooleanAsString("customdfeeenabed", true);
            if (TIMEFARE) {
                new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                preferences.setBooleanAsString("customtimefee", true);
                preferences.setDoublePref("customtimefeevalue",fareSettings.customTimeFee.doubleValue());
            } else {
                preferences.setBooleanAsString("customtimefee", false);
                preferences.setDoublePref("customtimefeevalue",0.0);
            }

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.NORMAL) && (TIMEBASE == true) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE TIME+Normal distancee + custom start ").append(fareSettings.customStartFee);

            preferences.setBooleanAsString("timebased", false);
            preferences.setBooleanAsString("timeanddistance", true);
            preferences.setBooleanAsString("nostartfee", false);
            preferences.setDoublePref("customstartfee",fareSettings.customStartFee.doubleValue());
            preferences.setBooleanAsString("distancefeeenabled", true);
            preferences.setBooleanAsString("customstarfeeenabled", true);

            if (TIMEFARE) {
                new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                preferences.setBooleanAsString("customtimefee", true);
                preferences.setDoublePref("customtimefeevalue",fareSettings.customTimeFee.doubleValue());
            } else {
                preferences.setBooleanAsString("customtimefee", false);
                preferences.setDoublePref("customtimefeevalue",0.0);
            }

            // save the mix piece
            FareSettings mixPiece = new FareSettings();
            mixPiece.name = fareSettings.name;
            mixPiece.startFeeType = FareSettings.StartFeeType.CUSTOM;
            mixPiece.customStartFee = fareSettings.customStartFee;
            mixPiece.distanceFeeType = FareSettings.DistanceFeeType.NORMAL;
            mixPiece.byTime = true;
            mixPiece.onlyStartFee = false;
            mixPiece.timeFeeType = fareSettings.timeFeeType;
            mixPiece.customTimeFee = fareSettings.customTimeFee;
            String json = new Gson().toJson(mixPiece);
            preferences.saveString("customextra", json);
        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.OFF) && (TIMEBASE == false) && (fareSettings.onlyStartFee != true)) {

            customFeesOnUse = true;
            preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("11:").append(customFeesOnUse);

            new StringBuilder().append("CUSTOM START FEE 4 DISTANCE OFF ").append(fareSettings.customStartFee);

            preferences.setBooleanAsString("timebased", false);
            preferences.setBooleanAsString("timeanddistance", false);
            preferences.setBooleanAsString("nostartfee", false);
            preferences.setBooleanAsString("customstarfeeenabled", true);
            preferences.setDoublePref("customstartfee",fareSettings.customStartFee.doubleValue());
            preferences.setBooleanAsString("distancefeeenabled", false);
            preferences.setBooleanAsString("customtimefee", false);
            preferences.setDoublePref("customtimefeevalue",0.0);

            // save the mix piece
            FareSettings mixPiece = new FareSettings();
            mixPiece.name = fareSettings.name;
            mixPiece.startFeeType = FareSettings.StartFeeType.CUSTOM;
            mixPiece.customStartFee = fareSettings.customStartFee;
            mixPiece.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            mixPiece.byDistanceCustom = fareSettings.byDistanceCustom;
            // The time fee fields are not copied in this branch, so the stored piece keeps the
            // FareSettings defaults for them.
            mixPiece.byTime = false;
            mixPiece.onlyStartFee = false;
            String json = new Gson().toJson(mixPiece);
            preferences.saveString("customextra", json);

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.CUSTOM) && (TIMEBASE == true) && (fareSettings.onlyStartFee != true)) {
            new StringBuilder().append("CUSTOM START FEE 5 DISTANCE FEE CUSTOM +TimeFEE ").append(fareSettings.customStartFee);

            customFeesOnUse = true;
            preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("12:").append(customFeesOnUse);
            preferences.setBooleanAsString("timebased", false);
            preferences.setBooleanAsString("timeanddistance", true);
            preferences.setBooleanAsString("nostartfee", true);
            preferences.setDoublePref("customstartfee",fareSettings.customStartFee.doubleValue());
            preferences.setDoublePref("customfistancefee",fareSettings.byDistanceCustom.doubleValue());
            preferences.setBooleanAsString("customdfeeenabed", true);

            preferences.setBooleanAsString("distancefeeenabled", true);
            preferences.setBooleanAsString("customstarfeeenabled", true);


            if (TIMEFARE) {
                new StringBuilder().append("SET FEE:").append(fareSettings.customTimeFee);
                preferences.setBooleanAsString("customtimefee", true);
                preferences.setDoublePref("customtimefeevalue",fareSettings.customTimeFee.doubleValue());
            } else {
                preferences.setBooleanAsString("customtimefee", false);
                preferences.setDoublePref("customtimefeevalue",0.0);
            }

        } else if ((fareSettings.distanceFeeType == FareSettings.DistanceFeeType.CUSTOM) && (fareSettings.startFeeType == FareSettings.StartFeeType.CUSTOM)) {

            customFeesOnUse = true;
            preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
            new StringBuilder().append("13:").append(customFeesOnUse);
            preferences.setBooleanAsString("timebased", false);
            preferences.setBooleanAsString("timeanddistance", false);
            preferences.setBooleanAsString("nostartfee", false);
            preferences.setDoublePref("customstartfee",fareSettings.customStartFee.doubleValue());
            preferences.setBooleanAsString("customstarfeeenabled", true);

            preferences.setDoublePref("customfistancefee",fareSettings.byDistanceCustom.doubleValue());
            preferences.setBooleanAsString("customdfeeenabed", true);
            preferences.setBooleanAsString("distancefeeenabled", true);
            preferences.setBooleanAsString("customtimefee", false);
            preferences.setDoublePref("customtimefeevalue",0.0);

            // save the mix piece
            FareSettings mixPiece = new FareSettings();
            mixPiece.name = fareSettings.name;
            mixPiece.startFeeType = FareSettings.StartFeeType.CUSTOM;
            mixPiece.customStartFee = fareSettings.customStartFee;
            mixPiece.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            mixPiece.byDistanceCustom = fareSettings.byDistanceCustom;
            mixPiece.byTime = false;
            mixPiece.onlyStartFee = false;
            String json = new Gson().toJson(mixPiece);
            preferences.saveString("customextra", json);
        }
    }

	/**
	 * Switches the screen between the taxi meter controls and the private/work drive buttons
	 * according to the "taximode" pref. In taxi mode it also re-registers every button listener on
	 * each call. The static preferences must already be set, or the first pref read throws.
	 */
	private void updateTaxiLayout() {
		View privateDriveButton = findViewById(R.id.startPrivateDrive);
		View workDriveButton = findViewById(R.id.startWorkDrive);

		active = preferences.hasTrueValue("daynight");

		AppCompatButton bigstopbutton = (AppCompatButton) findViewById(R.id.bigStopButton);
		TextView tarifheader = (TextView) findViewById(R.id.tarifheadertext);
		TextView fareAtxt = (TextView) findViewById(R.id.fareBtxt);
		TextView stateText = (TextView) findViewById(R.id.taxistate);

		priceMode = preferences.getIntPref("taxipricemode");
		fareCalculator2.refreshPriceMode();

		if (preferences.hasTrueValue("taximode")) {
			fareCalculator2.setTariffText(false,0, preferences, priceMode);
			new StringBuilder().append("Night ").append(priceMode);

			double pricePerMinute = preferences.getDoublePref("taxitimeprice");
			// priceMode 20 swaps in the "taxitimepricenight" per-minute price; every other mode
			// keeps "taxitimeprice".
			if (priceMode == 20) {
				pricePerMinute = preferences.getDoublePref("taxitimepricenight");
			}

			boolean isTariff1 = preferences.hasTrueValue("timebased");

			if (isTariff1) {
				String currencySymbol = AppUtils2.currencySymbol(preferences.getStringOr("taxicurrency", "EUR"));
				if (tarifheader != null) {
					// The double is concatenated as Java prints it, so 1.0 shows as "1.0" plus the
					// symbol and "/min", not "1".
					tarifheader.setText(pricePerMinute + currencySymbol + "/min");
				}
				if (tarifheader != null) {
					tarifheader.setVisibility(View.VISIBLE);
				}
				if (taxiMode) {
					ImageView clock = (ImageView) findViewById(R.id.clock);
					if (clock != null) {
						clock.setVisibility(View.VISIBLE);
					}
				}
			}

			// For non-time-based tariffs the clock icon is hidden but the header stays visible;
			// its text is not changed on this path.
			if (!isTariff1 && taxiMode) {
				ImageView clock = (ImageView) findViewById(R.id.clock);
				if (clock != null) {
					clock.setVisibility(View.GONE);
				}
				if (tarifheader != null) {
					tarifheader.setVisibility(View.VISIBLE);
				}
			}

			if (privateDriveButton != null) {
				privateDriveButton.setVisibility(View.GONE);
			}
			if (workDriveButton != null) {
				workDriveButton.setVisibility(View.GONE);
			}
			if (receiptFab != null) {
				if (taxiMode) {
					receiptFab.hide();
				} else {
					receiptFab.hide();
				}
			}
			if (stateText != null) {
				stateText.setVisibility(View.VISIBLE);

			}

			if (taxiMode) {
				// The catch below also covers layouts lacking these views. currency2 has no null
				// check, so one exception here leaves every button after it in this block without
				// a listener.
				try {

					TextView currency2 = (TextView) findViewById(R.id.currency);
					currency2.setText(preferences.getStringOr("taxicurrency", ""));
					Button btariff = (Button) findViewById(R.id.tarifbutton2);
					if (btariff != null) {
						btariff.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								new StringBuilder().append("CHANGE ACTIVE RATE =").append(activeRate);
								new StringBuilder().append("RATE9:").append(activeRate);
								showTariff();
							}
						});
					}

					Button breakbutton = (Button) findViewById(R.id.breakbutton);
					if (breakbutton != null) {
						breakbutton.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								// Breaks can only be recorded while a shift is running
								// ("shiftrun").
								if (preferences.hasTrueValue("shiftrun")) {

									Date date = new Date();

									// Both formats use the device's default locale and time zone.
									SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
									SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

									String time = timeFormat.format(date);
									String datetime = dateformat.format(date);

									// Only the first press stores a start time. A press while
									// already on break skips straight to onBreakToggled.
									if (!preferences.hasTrueValue("shiftbreak")) {
										preferences.setBooleanAsString("shiftbreak", true);
										// When earlier breaks are already stored, the entry gets a
										// ", " prefix so entries chain. Empty history gives
										// "<pause> 12:05 - "; otherwise ", <pause> 12:05 - ". The
										// trailing " - " is left open; no end time is added here.
										if (preferences.getStringOr("shift_breaks", "").length() > 1) {
											preferences.saveString("shift_break_start", ", " + getString(R.string.shiftpause) + " " + time + " - ");
											preferences.saveString("shiftbreak_startdate", datetime);
										} else {
											preferences.saveString("shift_break_start", getString(R.string.shiftpause) + " " + time + " - ");
											preferences.saveString("shiftbreak_startdate",datetime);
										}
									}

									onBreakToggled();
								} else {
									AppUtils.showToast(getString(R.string.noshift), getApplicationContext());
								}
							}
						});
					}

					Button tranbutton = (Button) findViewById(R.id.tranbutton);
					if (tranbutton != null) {
						tranbutton.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {

								// With no running shift the button starts one. With a shift
								// running it toggles taxidstate, but only when "onlinestate" is
								// not "0" (the default).
								if (!preferences.hasTrueValue("shiftrun")) {
									tranbutton.setBackgroundResource(R.drawable.shiftbuttonstart);
									tranbutton.setText(R.string.startshift);
									startShift();

								} else {
									if (preferences.getStringOr("onlinestate", "0").equals("0")) {
										showInfoDialog(getString(R.string.goenable), getString(R.string.warning));
									} else {
										// The checks use contains, so any stored value containing
										// "RESERVED" counts as reserved; that check runs first. A
										// value containing neither word changes nothing.
										planType = preferences.getStringOr("taxidstate", "FREE");
										new StringBuilder().append("BUTTON:").append(planType);

										// planType and the stored "taxidstate" are updated
										// together and kept equal before the button, location post
										// and ride change run.
										if (planType.contains("RESERVED")) {
											planType = "FREE";
											preferences.saveString("taxidstate", "FREE");
											updateShiftButton();
											sendLocationPost();
											stopRide(false);

										} else if (planType.contains("FREE")) {
											planType = "RESERVED";
											preferences.saveString("taxidstate", "RESERVED");
											updateShiftButton();
											sendLocationPost();
											startDriving();

										}
									}
								}
							}
						});
					}

					Button btzero = (Button) findViewById(R.id.btzerometter);
					if (btzero != null) {
						btzero.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								// Zeroing the meter is refused while a drive is running.
								if (!running) {
									resetMeterDisplay(Boolean.FALSE);
								} else {
									Log.e("cannotdo", "cannotdo 9");
									AppUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
								}
							}
						});
					}

					Button btday = (Button) findViewById(R.id.btday);
					Log.e("TAXI", "day loalod");
					if (btday != null) {
						btday.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								toggleNbMode();
							}
						});
					}

					Button btnight = (Button) findViewById(R.id.bigwait);
					Log.e("TAXI", "big wait loaded");
					if (btnight != null) {
						btnight.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								sendWaiting();
							}
						});
					}

					Button btpause = (Button) findViewById(R.id.bigpause);
					Log.e("TAXI", "NB loaded");
					if (btpause != null) {
						btpause.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								togglePause();
							}
						});
					}


				} catch (Exception e) {

					Log.e("TAXI", e.toString());

					Log.e("TAXI", "NOT IN LANDSCAPE MODE YET!");
				}
			}

		} else {
			if (privateDriveButton != null) {
				privateDriveButton.setVisibility(View.VISIBLE);
			}
			if (workDriveButton != null) {
				workDriveButton.setVisibility(View.VISIBLE);
			}

			// Net effect: the drive buttons are visible only while no drive is running.
			if (running) {
				if (privateDriveButton != null) {
					privateDriveButton.setVisibility(View.GONE);
				}
				if (workDriveButton != null) {
					workDriveButton.setVisibility(View.GONE);
				}
			}

			if (receiptFab != null) {
				receiptFab.hide();
			}

			if (stateText != null) {
				stateText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the history fragment's arguments. "litemode" is set outside the try so it is always
	 * present. If a later pref read throws, the keys after it are simply absent.
	 */
	private Fragment createOptionsFragment() {

		Bundle args = new Bundle();
		args.putBoolean("litemode", false);

		try {
			args.putBoolean("issubs", subscribed);
			args.putInt("driveCount", driveCount);
			args.putBoolean("unlimit", preferences.getBooleanFromStore("unlimit"));
			args.putBoolean("taximode", taxiMode);
		} catch (Exception e) {

		}

		Fragment frag = new HistoryFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Maps the fare combination to pref flags for tariffs without a start fee. customstartfee is
	 * zeroed first, so even a combination matching no branch (e.g. onlyStartFee true) ends with a
	 * zero start fee. customFeesOnUse is never reset here, so branches that don't set it keep its
	 * previous value.
	 */
	private void applyStartFeeSettings(FareSettings customFareSettings) {
		Log.e("EXRAS", "Start FEE OFF");
		preferences.setDoublePref("customstartfee", 0);
		// start fee off, distance fee normal
		if (customFareSettings.distanceFeeType == DistanceFeeType.NORMAL
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "Start fee OFF, distance normal");
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", true);
		}
		// start fee OFF, distance fee OFF but time is ON
		else if (customFareSettings.distanceFeeType == DistanceFeeType.OFF
				&& customFareSettings.byTime == true
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "OFF distance OFF but time");
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("18:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", true);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setDoublePref("customfistancefee", 0.00);
			preferences.setBooleanAsString("customdfeeenabed", true);
			preferences.setBooleanAsString("distancefeeenabled", false);
		}
		// start fee OFF, distance fee NORMAL but time is ON
		else if (customFareSettings.distanceFeeType == DistanceFeeType.NORMAL
				&& customFareSettings.byTime == true
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "OFF distance NORMALL but time");
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", true);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", true);
		}
		// Disable start fee, custom distance
		else if (customFareSettings.distanceFeeType == DistanceFeeType.CUSTOM
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "DISABLE START FEE, CUSTOM DISTANCE");
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("19:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", true);
			// byDistanceCustom must be non-null for a CUSTOM distance type; unboxing a null
			// throws.
			preferences.setDoublePref("customfistancefee", customFareSettings.byDistanceCustom.doubleValue());
			preferences.setBooleanAsString("customdfeeenabed", true);
		}
		// Disable all, except waiting time
		else if (customFareSettings.distanceFeeType == DistanceFeeType.OFF
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "DISABLE ALL except waiting");
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("20:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", false);
			preferences.setDoublePref("customfistancefee", 0.00);
			preferences.setBooleanAsString("customdfeeenabed", true);

		}
	}

	// The transaction only gets its animations set; it is not committed here
	private Fragment createHomeFragment() {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.pop_enter, R.anim.pop_exit);
		return new TrafficQueryFragment();
	}

	/**
	 * The arguments are a snapshot; a later change to running does not reach the created fragment.
	 */
	private Fragment createMapFragment() {
		Fragment frag=null;
		frag=new ExtraTaxesFragment();
		Bundle args = new Bundle();
		args.putBoolean("btheme", false);
		args.putString("ctheme", "MAP");
		args.putBoolean("running", running);
		args.putBoolean("litemode", false);

		frag.setArguments(args);
		return frag;

	}

	private Fragment createTrackFragment() {
		Fragment frag=null;
		frag=new FuelSettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean("btheme", false);
		args.putString("ctheme", "MAP");
		args.putBoolean("running", running);
		args.putBoolean("litemode", false);

		frag.setArguments(args);
		return frag;

	}

	private void showSlowDeviceWarning () {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.warning))
				.setMessage(getString(R.string.slowdevice))
				.setNegativeButton("OK",new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}

	/**
	 * Runs only in taxi mode. None of the looked-up views is null-checked, and the empty catch
	 * swallows the first failure, leaving the visibility changes before it applied and those after
	 * it not.
	 */
	private void updateLayoutVisibility() {
		// Show or hide the meter rows according to transponder mode and the display preferences
		try {
			if (taxiMode) {
				LinearLayout distanceLine = (LinearLayout) findViewById(R.id.distanceline);
				LinearLayout timeLine = (LinearLayout) findViewById(R.id.timline);
				LinearLayout slowLine = (LinearLayout) findViewById(R.id.slowline);
				LinearLayout actionLine = (LinearLayout) findViewById(R.id.actionline);
				BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.BottomnavigationView);
				LinearLayout transpcon = (LinearLayout) findViewById(R.id.tranpondercontrols);
				LinearLayout taxi_main_ll = (LinearLayout) findViewById(R.id.taxi_main);

				// Cached in the field so other code can read transponder mode without a pref
				// lookup.
				transponderMode = preferences.hasTrueValue("transpondermode");
				if (preferences.hasTrueValue("transpondermode")) {
					distanceLine.setVisibility(View.GONE);
					timeLine.setVisibility(View.GONE);
					slowLine.setVisibility(View.GONE);
					slowLine.setVisibility(View.GONE);
					navView.setVisibility(View.GONE);
					transpcon.setVisibility(View.VISIBLE);
					taxi_main_ll.setVisibility(View.GONE);
					updateShiftButton();
				} else {
					taxi_main_ll.setVisibility(View.VISIBLE);
					navView.setVisibility(View.VISIBLE);
					transpcon.setVisibility(View.GONE);

					if (preferences.isTrueDefault("showdistance")) {
						distanceLine.setVisibility(View.VISIBLE);
					} else {
						distanceLine.setVisibility(View.GONE);
					}

					if (preferences.isTrueDefault("showtime")) {
						timeLine.setVisibility(View.VISIBLE);
					} else {
						timeLine.setVisibility(View.GONE);
					}

					if (preferences.isTrueDefault("showslow")) {
						slowLine.setVisibility(View.VISIBLE);
					} else {
						slowLine.setVisibility(View.GONE);
					}

					if (preferences.isTrueDefault("showactions")) {
						actionLine.setVisibility(View.VISIBLE);
					} else {
						actionLine.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Releasing a wake lock that is not held throws, hence the isHeld check. A null or already
	 * released lock only clears the keep-screen-on flag.
	 */
	private void setNormalPowerMode () {
		StringPairHelper.handleFirst("TaxiMetter", "NORMAL POWER MODE");
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void showStopReason () {
		StringPairHelper.handleFirst("TaxiMetter", "SHOW STOP REASON");
		try {
			StringPairHelper.handleFirst("TaxiMetter", "SHOW STOP REASON 2");
			settingsFragment=new AddStopDescFragment();
			pushFragment(settingsFragment, true, "STOPREASON");
			// fragmentOpen is set only after pushFragment returns without throwing.
			fragmentOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a fare with a normal start fee and a custom distance fee. The flag starts false and
	 * is written back at the end, so any other combination leaves "customfeesonuse" false. In the
	 * matching branches customStartFee and byDistanceCustom must be non-null.
	 */
	private void applyCustomFees(FareSettings customFareSettings) {
		customFeesOnUse = false;
		preferences.setBooleanAsString("distancefeeenabled", true);
		// custom start fee, custom distance fee
		if (customFareSettings.startFeeType == StartFeeType.NORMAL
				&& customFareSettings.distanceFeeType == DistanceFeeType.CUSTOM
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			new StringBuilder().append("CUSTOM START FEE, CUSTOM DISTANCE ").append(customFareSettings.byDistanceCustom);
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("15:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", false);
			preferences.setDoublePref("customstartfee", customFareSettings.customStartFee.doubleValue());
			preferences.setDoublePref("customfistancefee", customFareSettings.byDistanceCustom.doubleValue());
			preferences.setBooleanAsString("customdfeeenabed", true);
			AppUtils.showToast(customFareSettings.name, this);
			customFeesOnUse=true;
			// Normal start fee, custom distance fee, but time is on
		} else if (customFareSettings.startFeeType == StartFeeType.NORMAL
				&& customFareSettings.distanceFeeType == DistanceFeeType.CUSTOM
				&& customFareSettings.byTime == true
				&& customFareSettings.onlyStartFee == false) {
			new StringBuilder().append("NORMAL START FEE 2, CUSTOM DISTANCE ").append(customFareSettings.byDistanceCustom);
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("16:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", true);
			preferences.setBooleanAsString("nostartfee", false);
			preferences.setDoublePref("customstartfee", customFareSettings.customStartFee.doubleValue());
			preferences.setDoublePref("customfistancefee", customFareSettings.byDistanceCustom.doubleValue());
			preferences.setBooleanAsString("customdfeeenabed", true);
			AppUtils.showToast(customFareSettings.name, this);
			customFeesOnUse=true;

		}

		// Written unconditionally so the stored flag always matches the field after this call.
		preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
		new StringBuilder().append("17:").append(customFeesOnUse);
	}

	/**
	 * The tariff sheet has removed itself. A fragment counts as open only when the sheet's action
	 * pushed another one after it (fixed price opens navigation).
	 */
	public void hideSheet() {
		fragmentOpen = fragmentStack.peek() != previousFragment;
	}

	private void showTariff () {
		// The new sheet is kept in previousFragment, replacing whatever that field held.
		previousFragment=new TariffSheetFragment();
		replaceFragmentAnimated(previousFragment, true, "TARIF");
		fragmentOpen = true;
	}

	private void runStartup() {


		NotificationHelper appNotification = new NotificationHelper(this);
		// The notification channel is created at startup, ahead of any notification this activity
		// posts.
		appNotification.createChannel();
	}

    private void showFixedMode(){

        AppCompatButton delBtn = findViewById(R.id.bigStopButton);
        AppCompatButton btnWorkDrive = findViewById(R.id.startWorkDrive);
        AppCompatButton btnPrivDrive = findViewById(R.id.startPrivateDrive);
        AppCompatButton startBtn = findViewById(R.id.bigStartButton);

        updateBottomNav(FareMode.NORMAL);
        try
        {
            TextView daynighttext = (TextView)findViewById(R.id.daynight);
            daynighttext.setText(getString(R.string.fixedheader));

            TextView tariftext = (TextView)findViewById(R.id.tarifheadertext);
            tariftext.setVisibility(View.GONE);
        }
        catch(Exception e)
        {
            reportError( e.toString(),"tarifheadertext");
        }

        // A save in progress blocks starting a fixed-price drive. The fare mode was already reset
        // to NORMAL above.
        if(saveInProgress)
        {
            StringPairHelper.handleFirst("STOP","PREVENT START");
            AppUtils.showToast(getString(R.string.save_in_progress), QuarotecMainActivity.this);

        }
        else
        {
            // Fixed-price drives always start as non-work drives.
            preferences.setWorkDrive(false);
            fixedPrice = true;
            try
            {
                toggleDrive(true,false);
                if(btnWorkDrive != null)
                {
                    btnWorkDrive.setVisibility(View.GONE);
                }
                if(btnPrivDrive != null)
                {
                    btnPrivDrive.setVisibility(View.GONE);
                }
                if(startBtn != null) {startBtn.setVisibility(View.GONE);};
                // The stop button is shown only outside taxi mode.
                if(!taxiMode && delBtn != null)
                {
                    delBtn.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception e)
            {
                reportError( e.toString(),"DRIVEBUTTONS");
            }

        }
    }

    @Override
    public void onPointsSaved(String stopNumber, String description) {
        Fragment newFragment = createReceiptFragment(stopNumber, description);
        replaceFragment(newFragment, true, "POINTEDIT");
        fragmentOpen = true;
    }

    /**
     * In taxi mode the checks run in order: mocked location first, then network time. Either
     * warning stops the flow. With a shift running, taxi mode opens navigation as private mode
     * does; otherwise it shows the shift-required dialog.
     */
    public void chooseNextScreen()
    {
        if(taxiMode && AppUtils2.isMockLocationEnabled(QuarotecMainActivity.this.getApplicationContext()))
        {
            showMockLocationWarning();
        }
        else
        {
            if(taxiMode && !AppUtils2.isNetworkTimeEnabled(QuarotecMainActivity.this.getApplicationContext()))
            {
                showNetworkTimeWarning();
            }
            else
            {
                if(taxiMode && preferences.hasTrueValue("shiftrun"))
                {
                    openNavigate();
                }
                else if(taxiMode)
                {

                    showShiftRequiredDialog();
                }
                else
                {
                    openNavigate();
                }

            }
        }
    }

    @Override
    public void setDistanceRate(double rate)
    {
        this.activeRate = rate;
    }

    public void acceptTerms()
    {
        preferences.setBooleanPref("showterms",false);
        checkPermissions();
    }

    @Override
    public void refresh()
    {
        try
        {
            // A failure to look up or show the driver name is ignored. The toast, location post
            // and shift button update still run.
            UserDatabase db = new UserDatabase(this);
            String userName = db.getDisplayName(preferences.getStringValue("taxidriver",false));
            TextView uDisp = (TextView) findViewById(R.id.current_user);
            if (!preferences.hasTrueValue("shiftrun"))
            {
                uDisp.setText(userName);
            }
            else
            {
                uDisp.setText(getString(R.string.onshift)+" " + userName);
            }

        }
        catch(Exception e)
        {
        }
         AppUtils.showToast(getString(R.string.workdone), QuarotecMainActivity.this);
         sendLocationPost();
         updateShiftButton();
        // The flag is cleared before the logout restart, so the automatic logout happens once per
        // flagged shift end.
        if(preferences.getBooleanFromStore("shiftlogin"))
        {
            preferences.setBooleanAsString("shiftlogin",false);
            AppUtils.showToast(getString(R.string.logged_out), QuarotecMainActivity.this);
            restartApp();
        }
    }

    /**
     * Runs one step of the startup permission sequence per call, chosen by the current AppState
     * step: battery optimisation, background location, file access, then consent. Steps not listed
     * here, including ALL_PERMISSIONS_DONE, fall to the final branch.
     */
    public void checkPermissions()
    {
        AppState.StartupStep state = AppState.getInstance().getState();
        if (state == AppState.StartupStep.START)
        {
            PermissionHelper.queryBatteryOptimization(this);
        }
        else if (state == AppState.StartupStep.BATTERY_QUERY_DONE)
        {
            PermissionHelper.queryBackgroundLocationPermission(this);
        }
        else if (state == AppState.StartupStep.WAITING_LOCATION_RESULT)
        {
            Log.e("PERMISSION", "WAITING LOCATION PERMISSION!");
        }
        else if (state == AppState.StartupStep.BGLOCATION_DONE)
        {
            Log.e("PERMISSION", "LOCATION IS READY");
            PermissionHelper.queryFilePermission(this);
        }
        else if (state == AppState.StartupStep.FILEPERMSSION_DONE)
        {
            Log.e("PERMISSION", "WE ARE DONE");
            // The state moves past FILEPERMSSION_DONE before the consent dialog opens, so the next
            // call lands in the final branch and does not show the consent dialog again.
            AppState.getInstance().setState(AppState.StartupStep.ALL_PERMISSIONS_DONE);
            showEuConsentDialog();
        }
        else
        {
            Log.e("PERMISSION", "PERMSSION READY");
            Analytics.getInstance().logEvent("permission_query_ready");
            AppState.getInstance().setState(AppState.StartupStep.READY);
            // Background tracking is switched on only when the app is not battery-optimised.
            if(!AppUtils.isIgnoringBatteryOptimizations(this.getApplication()))
            {
                isBackgroundOk = false;
            }
            else
            {
                isBackgroundOk = true;
            }

        }
    }

    public void openNavigate()
    {
        // Navigation cannot open while a drive is running.
        if(!running)
        {
            pushFragment(fragmentForTag("NAVIGATE"), true, "NAVIGATE");
            try {
                LinearLayout data = ((LinearLayout)findViewById(R.id.driveData));
                data.setVisibility(View.GONE);
            }
            catch (Exception ex)
            {
                reportError ( ex.toString() , "nav_navigate");
            }
            navigating = true;
            EventLogger.logEvent(QuarotecMainActivity.this, "NavigateView");
        }
        else
        {
            Log.e("cannotdo","cannotdo 5");
            AppUtils.showToast(getResources().getString(R.string.cannotdo), QuarotecMainActivity.this);
        }
    }

    @Override
    public void onKmlDocumentReady(RadiusMarkerClusterer kmlOverlay, KmlDocument kmlDocument) {
        ArrayList<KmlFeature> temp = kmlDocument.mKmlRoot.mItems;
        // The prompt appears on every loaded KML document until "spcshow" is set.
        if(!preferences.getBooleanFromStore("spcshow"))
        {
            showSpcPrompt(false);
        }
    }

    /**
     * Offers to show the loaded speed cameras on the map. Accepting stores "spcshow" and shows the
     * camera layer; with alarm the camera alarm ("spcalarm") is switched on as well.
     */
    private void showSpcPrompt(final boolean alarm) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.layout_speed_camera))
                .setMessage("Show speed cameras on the map?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.setBooleanAsString("spcshow", true);
                        if (alarm) {
                            preferences.setBooleanAsString("spcalarm", true);
                        }
                        enableCameraLayer(true);
                    }
                })
                .show();
    }

    @Override
    public void onEndShift()
    {

        DataChangeListener newFragment = null;
        WorkTimeDialogs dialogs = new WorkTimeDialogs(this,newFragment,true, this);

        Settings2 settings2 = new Settings2(this, "SyrazoQuarotec");

        int startKM = 0;
        int endKM = 0;

        String startTime = DateUtil.formatTime( settings2.getStringValue("shiftstart", false));
        String endTime = DateUtil.formatTime( settings2.getStringValue("shiftend", false));


        String userName = settings2.getStringOr("taxidriver","admin");

        java.util.Calendar startShiftCal = DateUtil.parseDate( settings2.getStringValue("shiftstart", false),false);
        int startShiftYear = startShiftCal.get(java.util.Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. Month 2 becomes "03", and day 5 becomes "05"
        // after the %02d padding.
        int startShiftMonth = startShiftCal.get(java.util.Calendar.MONTH)+1;
        int startShiftDay = startShiftCal.get(java.util.Calendar.DAY_OF_MONTH);

        String startShiftDate = DateUtil.normalizeDate(startShiftYear+"-"+String.format("%02d",startShiftMonth)+"-"+String.format("%02d",startShiftDay));
        String startTimeStamp = startShiftDate+" "+startTime;

        java.util.Calendar endShiftCal = DateUtil.parseDate( settings2.getStringValue("shiftend", false),false);


        int endShiftYear = endShiftCal.get(java.util.Calendar.YEAR);
        // Here the month stays zero-based (January is 0) and goes to DateUtil.formatMonth, which
        // adds the one and pads it; normalizeDate then pads the day.
        int endShiftMonth = endShiftCal.get(java.util.Calendar.MONTH);
        String endShiftMonthString = DateUtil.formatMonth(endShiftMonth);

        int endShiftDay = endShiftCal.get(java.util.Calendar.DAY_OF_MONTH);

        String endShiftDate = DateUtil.normalizeDate(endShiftYear+"-"+endShiftMonthString+"-"+endShiftDay);
        String endTimeStamp = endShiftDate+" "+endTime;
        Statics stat = new Statics(0.f, 0.f, 0.f, 0,0,0,0,0L);
        Gson gson = new Gson();
        // When no shift statistics are stored, an all-zero Statics is serialised as the fallback.
        String json = settings2.getStringOr("shiftstatic",gson.toJson(stat));

        // If the first lookup throws, both readings stay 0. If only the second throws, the start
        // reading is kept.
        try
        {
            startKM = settings2.getIntPref("shifstartodo");
            endKM = settings2.getIntPref("shiftendodo");
        }
        catch(Exception e){}

        float hours = 0.f;

        // Hours stay 0 when either timestamp cannot be parsed.
        try
        {
            hours = DateUtil.toHours(DateUtil.secondsBetween(startTimeStamp, endTimeStamp));
        }
        catch (Exception e)
        {

        }

        String breaks=settings2.getStringOr("shift_breaks","");

        // The start timestamp fills three of the time fields of the record.
        ShiftRecord pass = new ShiftRecord(0, "",startTimeStamp, startTimeStamp ,startTimeStamp,endTimeStamp,breaks, "",0.0f,hours, "", userName,startKM,endKM,"none", AppUtils2.generateId(),json);


        dialogs.showEditDialog(pass, true, settings2, userName);
        updateShiftButton();
    }

    public void endBreak()
    {
        Log.e("ShifbreakTime", "END BREAK");
        // The shift timer stops even when no break dialog is open. Cancel runs only on a dialog
        // that is showing.
        stopShiftTimer();
        if(breakDialog != null && breakDialog.isShowing())
        {
            breakDialog.cancel();
        }
    }

    @Override
    public void onClose()
    {
        if(currentFragment2 != null)
        {
            // The removal is committed before the back stack is cleared. The pop is repeated after
            // the drive state refresh below.
            getSupportFragmentManager().beginTransaction().remove(currentFragment2).commit();
            popAllFragments();
            currentFragment2 = null;
        }
        fragmentOpen = false;
        autoFollow = true;
        // The drive data panel is shown only outside taxi mode. In taxi mode it is always hidden
        // when a screen closes.
        if(!taxiMode)
        {
            LinearLayout data = ((LinearLayout)findViewById(R.id.driveData));
            data.setVisibility(View.VISIBLE);
        }
        if(taxiMode)
        {
            LinearLayout data = ((LinearLayout)findViewById(R.id.driveData));
            data.setVisibility(View.GONE);
        }
        updateTaxiLayout();
        popAllFragments();
        updateLayoutVisibility();
    }

    public void reportError(String message,String tag)
    {
        try
        {
            // A custom key holds one value per tag, so a later error with the same tag replaces
            // the earlier message. Nothing is sent as an exception, and any failure here is
            // ignored.
            FirebaseCrashlytics.getInstance().setCustomKey(tag, message);
        }
        catch(Exception e)
        {
        }
    }

    public void showNotification(String message)
    {
        try
        {
            // On Android 8 and later the notification appears only if a channel with this id
            // exists. Failures are ignored silently.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "19483219292")
                    .setSmallIcon(R.drawable.syrazo_mark)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(AppUtils2.nextNotificationId(), builder.build());
        }
        catch(Exception ex)
        {
        }
    }

    public void startDriving()
    {
        AppCompatButton btnWorkDrive = findViewById(R.id.startWorkDrive);
        AppCompatButton btnPrivDrive = findViewById(R.id.startPrivateDrive);
        // While a save is in progress the drive is not started. In taxi mode the fare mode is set
        // back to NORMAL.
        if(saveInProgress)
        {
            StringPairHelper.handleFirst("START","PREVENT START");
            AppUtils.showToast(getString(R.string.save_in_progress), QuarotecMainActivity.this);
            if(taxiMode)
            {
                this.updateBottomNav(FareMode.NORMAL);
            }
        }
        else
        {
            preferences.setWorkDrive(false);
            toggleDrive(true, false);

            // Either button may be missing from the layout. The resulting exception is only
            // reported, and RUNNING is still set.
            try
            {
                btnWorkDrive.setVisibility(View.GONE);
                btnPrivDrive.setVisibility(View.GONE);
            }
            catch(Exception e)
            {
                reportError( e.toString(),"DriveButtons");
            }
            this.updateBottomNav(FareMode.RUNNING);
        }
    }

    @Override
    public void onEarningsLoaded(RideInfo info)
    {
        fareCalculator = info;
    }

    @Override
    public void refreshObdView() {

        StringPairHelper.handleFirst("TaxiMEtter","setOBDDisp SET DISPLAYS");

        try
        {
            TextView ecoDisp = (TextView) findViewById(R.id.ecodisp);
            TextView mpgDisp = (TextView) findViewById(R.id.mpgdisp);
            TextView tempDisp = (TextView) findViewById(R.id.tempdisp);
            TextView rpmDisp = (TextView) findViewById(R.id.rpmdisp);
            TextView inTempDisp = (TextView) findViewById(R.id.intempdisp);




            // Both branches reset the text to its default. The preference only chooses highlighted
            // or normal styling.
            if(preferences.getBooleanPref("MPGDisp"))
            {
                HudTextStyler.setHudBlack(mpgDisp);
                mpgDisp.setText(getString(R.string.mpg_disp_default));

            }
            else
            {
                HudTextStyler.resetHudStyle(mpgDisp);
                mpgDisp.setText(getString(R.string.mpg_disp_default));
            }

            if(preferences.getBooleanPref("TEMPDisp"))
            {
                StringPairHelper.handleFirst("TaxiMEtter","SET TEMP DISPLAYS ON");
                HudTextStyler.setHudBlack(tempDisp);
                tempDisp.setText(getString(R.string.temp_disp_default));
            }
            else
            {
                HudTextStyler.resetHudStyle(tempDisp);
                tempDisp.setText(getString(R.string.temp_disp_default));
            }

            if(preferences.getBooleanPref("INTEMPDisp"))
            {
                HudTextStyler.setHudBlack(inTempDisp);
                if(inTempDisp != null)
                { inTempDisp.setText(getString(R.string.temp_disp_default));}

            }
            else
            {
                HudTextStyler.resetHudStyle(inTempDisp);
                if(inTempDisp != null)
                { inTempDisp.setText(getString(R.string.temp_disp_default));}
            }

            if(preferences.getBooleanPref("RPMDisp"))
            {
                HudTextStyler.setHudBlack(rpmDisp);
                if(rpmDisp != null)
                {rpmDisp.setText(getString(R.string.four_zero));}

            }
            else
            {
                HudTextStyler.resetHudStyle(rpmDisp);
                if(rpmDisp != null)
                {rpmDisp.setText(getString(R.string.four_zero));}
            }

            preferences.getBooleanPref("ECODisp");
        }
        catch( Exception e)
        {

        }


    }

    public void popAllFragments(){
        FragmentManager fInMan = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count checked just after may still include the
        // entries being popped.
        fInMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        try {
            if (fInMan.getBackStackEntryCount() > 0) {
                fInMan.popBackStack();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * The visible parameter is not used. The call only recentres the map on the best last
     * location, and only when one is known.
     */
    @Override
    @Deprecated
    public void setNavigationVisible(boolean visible)
    {

        // Moves the map to the best known last location
        Location last = getBestLastLocation();
        if(last != null) {
            try
            {

                IMapController mapController = mapView.getController();
                lastLocation = last;
                mapController.animateTo(new GeoPoint(lastLocation));
                mapView.invalidate();
            }
            catch(Exception e)
            {

                Log.e("LOCATE","ERROR:"+e.toString());
            }
        }
    }

    /**
     * Falls back to the store page when no activity handles the view intent.
     */
    public void openWaze()
    {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch ( ActivityNotFoundException ex  ) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }

    @Override
    public void onTypeSelected(String typeNumber, String typeDescription)
    {
        String cmd = "sendpoi";
        PoiRequestTask task = new PoiRequestTask(this);
        try {
            // A null lastLocation throws here and ends in the error toast, and nothing is sent.
            task.execute(preferences.getStringValue("uname",false), cmd,String.valueOf( lastLocation.getLatitude() ),String.valueOf( lastLocation.getLongitude()),typeDescription,"-",typeNumber);
        } catch(Exception e) { AppUtils.showToast("Error! when trying to send POI!", QuarotecMainActivity.this); }
    }

    public void postReceipt(String ampm, String payment, float tip)
    {
        String userCountry = "";
        try
        {
            userCountry = AppUtils2.getCountryCode(QuarotecMainActivity.this);
        }
        catch(Exception e)
        {
            Log.e("TransactionPost",e.toString());
        }

        Context ctx = getApplicationContext();
        DebugPrefs prefs = new DebugPrefs(ctx);
        // currentTrip is read outside any try, so a null trip throws out of this method.
        String receiptId = currentTrip.getReceiptNo();
        String jsonReceipt = "";
        try
        {
            Log.e("RECEIPE", receiptId);
            Gson gson = new Gson();
            jsonReceipt = gson.toJson(currentTrip, TaxiReceipt.class);
            // Reload a copy of the current trip and fill in the latest data
            TaxiReceipt reload = gson.fromJson(jsonReceipt,TaxiReceipt.class);
            reload.setReceiptNo(receiptId);
            reload.setPaymentStatus(ampm);
            reload.currency = preferences.getStringOr("taxicurrency","");

            // A null company throws here. The catch then leaves jsonReceipt empty, which skips the
            // cloud post below but still passes the empty string to TransactionPostTask.
            if(reload.company.length() <= 0)
            {
                reload.company = preferences.getStringOr("taxicoinfo","-");
            }

            jsonReceipt = gson.toJson(reload);
        }
        catch(Exception e)
        {
            Log.e("RECEIPE", "FAILS:"+e.toString());
            jsonReceipt = "";

        }

        try
        {
            // The transaction post goes out only when the user country contains "fi", "FI" or
            // "Fi".
            if (userCountry != null && (userCountry.contains("fi") || userCountry.contains("FI") || userCountry.contains("Fi")))
            {
                Log.e("TransactionPost","callpost");
                Context baseContext = getBaseContext();
                TransactionPostTask post = new TransactionPostTask(baseContext,jsonReceipt,receiptId, ampm, "", false, payment);
                post.execute();
            }
        }
        catch(Exception e)
        {
            Log.e("TransactionPost",e.toString());
        }
        boolean cloudEnabled = false;
        try
        {
            AppUtils2 helper = new AppUtils2(getApplicationContext());
            cloudEnabled = helper.isSyncEnabled();

            if(cloudEnabled )
            {
                // Three characters or fewer, including the empty string left by a failed copy,
                // counts as no receipt.
                if(jsonReceipt.length() > 3)
                {
                    // Payment type and the empty transaction fields are added to the cloud copy
                    // only.
                    JSONObject cloudReceipt = new JSONObject(jsonReceipt);
                    cloudReceipt.put("type",payment);
                    cloudReceipt.put("sumup_txid","");
                    cloudReceipt.put("merchant_code","");

                    // A "deleted" payment status takes the tip back off the shift totals, and any
                    // other status adds it. The flag is false only for CASH. Shift totals change
                    // only when cloud receipts are enabled and the receipt JSON was built.
                    if(!ampm.equals("deleted")) {
                        if (payment.equals("CASH")) {
                            ShiftStore.addToShift(tip, preferences,false);
                        } else {
                            ShiftStore.addToShift(tip, preferences,true);
                        }
                    }
                    if(ampm.equals("deleted")) {
                        if (payment.equals("CASH")) {
                            ShiftStore.removeFromShift(tip, preferences,false);
                        } else {
                            ShiftStore.removeFromShift(tip, preferences,true);
                        }
                    }
                    Context baseContext = getBaseContext();
                    TransactionPostTask2 post = new TransactionPostTask2(baseContext,cloudReceipt,0L);
                    post.execute();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("RECEIPE",e.toString());

        }


    }

    @Override
    public void showReceipt(boolean isLan, boolean closeHistory) {
        Typeface customFont = ResourcesCompat.getFont(this, R.font.rfont);
        TextView payed = receiptDialog.findViewById(R.id.payed);
        payed.setTypeface(customFont);
        final TextView receiptTextView = receiptDialog.findViewById(R.id.receipetxt);
        receiptTextView.setTypeface(customFont);
        final TextView taxtId = receiptDialog.findViewById(R.id.taxino);
        taxtId.setTypeface(customFont);
        final TextView registernum = receiptDialog.findViewById(R.id.registernum);
        registernum.setTypeface(customFont);
        final TextView receipenum = receiptDialog.findViewById(R.id.receipenum);
        receipenum.setTypeface(customFont);
        final TextView summa = receiptDialog.findViewById(R.id.summa);
        summa.setTypeface(customFont);
        final TextView sumheader = receiptDialog.findViewById(R.id.footer);
        sumheader.setTypeface(customFont);
        final TextView receipt = receiptDialog.findViewById(R.id.receipetxtxx);
        receipt.setTypeface(customFont);
        final TextView departuredate = receiptDialog.findViewById(R.id.depaturedate);
        departuredate.setTypeface(customFont);
        final TextView driver = receiptDialog.findViewById(R.id.driver);
        driver.setTypeface(customFont);

        TextView departtext = receiptDialog.findViewById(R.id.textView31);
        departtext.setTypeface(customFont);

        TextView logtext = receiptDialog.findViewById(R.id.receipetxt11);
        logtext.setTypeface(customFont);

        TextView rtext = receiptDialog.findViewById(R.id.receipetxt2);
        rtext.setTypeface(customFont);

        TextView ttext = receiptDialog.findViewById(R.id.receipetxt3);
        ttext .setTypeface(customFont);

        TextView stext = receiptDialog.findViewById(R.id.receipetxtxx);
        stext.setTypeface(customFont);

        final EditText vat = receiptDialog.findViewById(R.id.vatEdit);
        final EditText tip = receiptDialog.findViewById(R.id.tipEdit);
        final EditText discount = receiptDialog.findViewById(R.id.aleEdit);
        final EditText receiptAddToStringinfo = receiptDialog.findViewById(R.id.infoStringEdit);

        final AppCompatSpinner spinner = receiptDialog.findViewById(R.id.pspinner);

        // Removes the "HISTORY" back stack entry and all entries above it; a failure is only
        // logged.
        if (closeHistory) {
            try {
                Log.e("RECEIPE", "CLOSE HISTORY");
                getSupportFragmentManager().popBackStack("HISTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                Log.e("RECEIPE", e.toString());
            }
        }

        resetMeterDisplay(true);

        // Stored sum discount is reset to 0 on each opening.
        preferences.setDoublePref("summadiscount",0);

        DebugPrefs debugPrefs = new DebugPrefs(getApplicationContext());
        currentTrip = debugPrefs.loadReceipt();

        // Stored id kept for finishTrip, which both the save and discard buttons call.
        tripDbId = debugPrefs.getLong("tempdbid");

        if (currentTrip != null) {

            // The stored "temp_fare" overrides whatever total the loaded trip carried.
            currentTrip.totalPriceIncludeAll = debugPrefs.getDouble("temp_fare");

        }


        if (currentTrip != null && currentTrip.paymentCode != null) {
            lastTag = currentTrip.paymentCode;
        } else {
            lastTag = "-";
        }
        if (currentTrip != null && currentTrip.merchantCode != null) {
            driverId = currentTrip.merchantCode;
        } else {
            driverId = "-";
        }
        // The paid marker needs a payment code longer than 3 chars and a merchant code longer than
        // 5. The "-" placeholders set above never pass. The printer button uses the same test.
        if (lastTag != null && driverId != null && lastTag.length() > 3 && driverId.length() > 5) {
            payed.setVisibility(View.VISIBLE);
        } else {
            payed.setVisibility(View.GONE);
        }


        double solidDiscount = 0.0;

        if (currentTrip != null) {
            solidDiscount = currentTrip.distanceDiscount;
        }

        // Percent is a double, so a discount of 10 reads as the header followed by " 10.0%".
        if (solidDiscount > 0) {
            currentTrip.distanceDiscountText = getString(R.string.distanceDiscountHeader) + " " + solidDiscount + "%";
        }


        // tipAmount holds the tip amount and discountAmount the discount. Both start at 0 here and
        // are filled from the trip below.
        tipAmount = 0;
        discountAmount = 0;

        // Everything above runs even when no trip is saved. Only from here on is the trip
        // required, and without one the method shows a toast and returns.
        if (currentTrip == null) {
            Log.e("TAXI", "DONT SHOW RECEIPE!");
            AppUtils.showToast(getString(R.string.lasttripnok), this);
            return;
        }

        // Prevents stacking a second set of listeners on a dialog that is already open.
        if (receiptDialog != null && receiptDialog.isShowing()) {
            return;
        }

        // Built once and reused. It cannot be cancelled by back or an outside touch, so only the
        // buttons below close it.
        if (receiptDialog == null) {
            receiptDialog = new Dialog(this);
            receiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            receiptDialog.setContentView(R.layout.receipt_layout);
            receiptDialog.setCancelable(false);
            receiptDialog.setCanceledOnTouchOutside(false);
            setFinishOnTouchOutside(false);
        }

        if (lastStartTime == null || lastStartTime.length() < 1) {
            Date currentTime = new Date();
            lastStartTime = DateFormat.getDateTimeInstance().format(currentTime);
        }


        double active = preferences.getDoublePref("activerate");
        String rate;
        rate = getString(R.string.tarif_1);

        // Tariff label follows activeRateNum 1 to 4; any other value keeps the tariff 1 label.
        if (activeRateNum == 1) {
            rate = getString(R.string.tarif_1);
        } else if (activeRateNum == 2) {
            rate = getString(R.string.tarif_2);
        } else if (activeRateNum == 3) {
            rate = getString(R.string.tarif_3);
        } else if (activeRateNum == 4) {
            rate = getString(R.string.tarif_4);
        }

        final String distUnit = !preferences.isMetric() ? "mi" : "km";

        double pricevalue = currentTrip.getTotalPrice();

        double minfeevalue = preferences.getDoubleOr("minfare", 0.0);
        // Airport mode replaces the normal minimum fare; both default to 0 when unset.
        if (currentTrip.isAirportMode()) {
            minfeevalue = preferences.getDoubleOr("airportmin", 0.0);
        }

        currentReceipt = new TaxiReceipt();
        String currency = preferences.getStringOr("taxicurrency", "EUR");

        boolean layover = preferences.isTrueDefault("layover");

        // Minimum fare applies only when layover is off and the trip is neither zero-fee nor
        // fixed-price. For example, price 7.20 with minimum 9.00 becomes 9.00. A price equal to
        // the minimum is unchanged.
        if (pricevalue <= minfeevalue && !layover) {

            if (!currentTrip.zeroFee && !currentTrip.isFixedPrice()) {
                pricevalue = minfeevalue;
            }
        }

        fareTotal = pricevalue;
        currentTrip.setTotalPriceRounded(pricevalue);

        // Cleared here, so the minimum-fee line further down depends only on minfeevalue being
        // above 0.
        zeroRun = false;


        if (receiptDialog != null) {

            // LinkedHashMap keeps insertion order, so spinner position i is the i-th key here: 0
            // "00", 1 "02", 2 "01", 3 "03", 4 "98", 5 "99". Reordering these lines changes which
            // code each position sends.
            final LinkedHashMap<String, String> payments = new LinkedHashMap<>();
            payments.put("00", getString(R.string.cash_payment));
            payments.put("02", getString(R.string.credict_payment));
            payments.put("01", getString(R.string.debit_payment));
            payments.put("03", getString(R.string.benefit_payment));
            payments.put("98", getString(R.string.invoice_payment));
            payments.put("99", getString(R.string.else_payment));


            FilterableMapAdapter<String, String> dataAdapter1 = new FilterableMapAdapter<String, String>(this, android.R.layout.simple_spinner_item, payments);
            dataAdapter1.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter1);

            // Position 5 preselects key "99" (else_payment).
            spinner.setSelection(5);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position2, long id2) {

                    // The selected position maps to the payment code key at the same index
                    int j = 0;
                    // Walks the keys in insertion order to find the one at the selected position.
                    // lastReceiptId holds that payment code, which is what postReceipt receives on
                    // save or discard.
                    for (Object key : payments.keySet()) {
                        if (position2 == j) {
                            key.toString();
                            lastReceiptId = key.toString();
                        }
                        j++;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // If we are here then nothing is selected
                }
            });

        }


        receiptTextView.setText(preferences.getStringValue("taxicoinfo", false));
        taxtId.setText(preferences.getStringOr("taxiid", "00000"));
        UserDatabase db2 = new UserDatabase(getApplicationContext());
        String name = db2.getDisplayName(preferences.getStringOr("taxidriver", "00000"));
        driver.setText(name);

        // An existing receipt number is reused. Otherwise "N" plus the current epoch milliseconds
        // is stored on the trip and under "tempreceipe", so later openings show the same number.
        if (currentTrip.getReceiptNo().length() > 0) {
            String recno = currentTrip.getReceiptNo();
            String rtext2 = currentTrip.getReceiptNo();
            debugPrefs.putString("tempreceipe", rtext2);
            receipenum.setText(currentTrip.getReceiptNo());
        } else {
            String rText = "N" + System.currentTimeMillis();
            debugPrefs.putString("tempreceipe", rText);
            receipenum.setText(rText);
            currentTrip.setReceiptNo(rText);
        }

        // Dialog and its fields are reused across openings, so watchers added by earlier calls are
        // still attached to the discount and tip fields. The flag is raised while those two are
        // prefilled, so those watchers do not recalculate mid-fill.
        isRouteValid = true;

        if (currentTrip.discount > 0) {
            discountAmount = currentTrip.discount;
            discount.setText(String.valueOf(currentTrip.discount));
        } else if (!(preferences.getDoubleOr("summadiscount", 0) > 0)) {
            discount.setText("0.0");
        }

        if (currentTrip.tip > 0) {
            tipAmount = currentTrip.tip;
            tip.setText(String.valueOf(currentTrip.tip));
        } else {
            tip.setText("0.0");
        }

        isRouteValid = false;

        // Extra info is mirrored into both the trip and the receipt, and the watcher below keeps
        // both in step on every keystroke. Errors there are ignored.
        if (currentTrip.extraInfo != null) {
            receiptAddToStringinfo.setText(currentTrip.extraInfo);
            currentReceipt.extraInfo = currentTrip.extraInfo;
        }

        receiptAddToStringinfo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    currentTrip.extraInfo = receiptAddToStringinfo.getText().toString();
                    currentReceipt.extraInfo = currentTrip.extraInfo;
                } catch (Exception e) {
                }


            }

        });


        vat.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFareDisplay(summa, discount, vat, tip, receipt, currentTrip, distUnit);
            }
        });

        discount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isRouteValid) {
                    updateFareDisplay(summa, discount, vat, tip, receipt, currentTrip, distUnit);
                }
            }
        });

        tip.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isRouteValid) {
                    updateFareDisplay(summa, discount, vat, tip, receipt, currentTrip, distUnit);
                }
            }
        });

        String vview = String.valueOf(preferences.getDoubleOr("taxivat", 10));
        // The VAT watcher has no flag check and is attached above, so setting this text always
        // runs updateFareDisplay once. A missing rate defaults to 10 and shows as "10.0".
        vat.setText(vview);

        registernum.setText(preferences.getStringValue("vechileid", false));
        departuredate.setText(currentTrip.getStartDate() + " - " + currentTrip.getEndDate());

        // Sum shows two decimals with a dot, e.g. 9 becomes "9.00".
        summa.setText(String.format(Locale.US, "%.2f", fareTotal));
        String htmldata = buildReceiptHtml(currentTrip, distUnit, pricevalue, vat, minfeevalue, tip, discount);
        currentReceipt = buildReceipt(currentTrip, distUnit, pricevalue, minfeevalue, tipAmount, discountAmount);
        receipt.setText(Html.fromHtml(htmldata, Html.FROM_HTML_MODE_COMPACT));

        // Comma-separated summary of the trip. It becomes driverNote and the title sent to the
        // payment app.
        receiptText = currentTrip.getStartDate() + " " + currentTrip.getStartAddress() + " - " + currentTrip.getEndDate() + " " + currentTrip.getEndAddress() + ", ";

        //Add driver ETC
        if (preferences.getStringOr("taxidriver", "0000").length() >= 2) {
            receiptText = receiptText + getString(R.string.driver) + ": " + name + ", ";
        }

        if (preferences.getStringValue("vechileid", false).length() >= 2) {
            receiptText = receiptText + getString(R.string.register_no) + ": " + preferences.getStringValue("vechileid", false) + ", ";
        }

        if (preferences.getStringValue("taxiid", false).length() >= 2) {
            receiptText = receiptText + getString(R.string.taxi_no) + ": " + preferences.getStringValue("taxiid", false) + ", ";
        }

        boolean distFeeEnabled = preferences.hasTrueValue("customdfeeenabed");
        double customDistanceFee = preferences.getDoubleOr("customfistancefee", 0);

        //Normal distance fare
        if (!currentTrip.isMinuteMode() && !currentTrip.isFixedPrice()) {

            if (distFeeEnabled) {
                if (preferences.isMetric()) {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + "  " + customDistanceFee + currency + "/km, ";
                } else {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + "  " + customDistanceFee + currency + "/M, ";
                }
            } else {
                if (solidDiscount > 0) {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + " " + getString(R.string.aleheader)+" "+ solidDiscount + "p,";
                } else {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ",";
                }
            }


        } else {

            if (currentTrip.isFixedPrice()) {

                if (preferences.isMetric()) {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ", ";
                } else {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ", ";
                }

                // Fixed-price trips with a total of 0 or below are labelled as zero fee.
                if (fareTotal > 0) {
                    receiptText = receiptText + " " + getString(R.string.fixedheader) + ", ";
                } else if (fareTotal <= 0) {
                    receiptText = receiptText + " " + getString(R.string.zerofee) + ", ";
                }
            } else {
                String onlymins = AppUtils2.formatMinutes(currentTrip.getDriveMinutesInt());

                receiptText = receiptText + getString(R.string.time_priced) + "     " + onlymins + "     " + String.format("%.1f", currentTrip.getTotalMinutePrice()) + ", ";
                receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ", ";
            }
        }

        // Base price line is left out for fixed-price trips; airport mode adds the airport fee
        // after it.
        if (!currentTrip.isFixedPrice()) {
            if (currentTrip.isAirportMode()) {
                double airportFee = preferences.getDoublePref("taxiairport");
                receiptText = receiptText + getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", currentTrip.getStartFee()) + " " + getString(R.string.include_airport_fee) + " " + airportFee + ", ";
            } else {
                receiptText = receiptText + getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", currentTrip.getStartFee()) + ", ";
            }
        }

        if (currentTrip.distanceDiscountText.length() > 1) {
            receiptText = receiptText + currentTrip.distanceDiscountText + ", ";
        }

        if (currentTrip.extra1.length() > 1) {
            receiptText = receiptText + currentTrip.extra1 + ", ";
        }

        if (currentTrip.extra2.length() > 1) {
            receiptText = receiptText + currentTrip.extra2 + ", ";
        }

        if (currentTrip.extra3.length() > 1) {
            receiptText = receiptText + currentTrip.extra3 + ", ";
        }

        if (currentTrip.extra4.length() > 1) {
            receiptText = receiptText + currentTrip.extra4 + ", ";
        }

        if (currentTrip.extra5.length() > 1) {
            receiptText = receiptText + currentTrip.extra5 + ", ";
        }

        if (currentTrip.extra6.length() > 1) {
            receiptText = receiptText + currentTrip.extra6 + ", ";
        }
        if (currentTrip.extra7.length() > 1) {
            receiptText = receiptText + currentTrip.extra7 + ", ";
        }
        if (currentTrip.extra8.length() > 1) {
            receiptText = receiptText + currentTrip.extra8 + ", ";
        }

        String onlymins = AppUtils2.formatMinutes(currentTrip.getTotalWaitingMinutes());
        receiptText = receiptText + getString(R.string.taxi_wait_slow) + "        " + onlymins + ", ";

        if (minfeevalue > 0 && !zeroRun) {
            receiptText = receiptText + getString(R.string.minfeeheader) + "        " + minfeevalue + ", ";
        }

        // A null payment description throws here and the line is skipped.
        try {
            if (currentTrip.paymentDesc.length() > 0) {
                receiptText = receiptText + currentTrip.paymentDesc + ", ";
            }
        } catch (Exception e) {
        }


        driverNote = receiptText;
        // US locale makes the decimal separator a dot, as Float.valueOf needs. For example, 9.5
        // becomes "9.50". If parsing still fails, the amount is posted as 0.
        String sumaa = String.format(Locale.US, "%.2f", fareTotal);
        final String finalAmount = sumaa.replace(",", ".");

        AppCompatButton buttonClose = (AppCompatButton) receiptDialog.findViewById(R.id.BDescDialogClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                receiptDialog.cancel();
            }
        });


        AppCompatButton buttonSave = (AppCompatButton) receiptDialog.findViewById(R.id.BSaveReceipt);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Server post comes first, then the trip is finished, then the dialog closes.
                try {
                    postReceipt("saved", lastReceiptId, Float.valueOf(finalAmount));
                } catch (Exception e) {
                    postReceipt("saved", lastReceiptId, 0);
                }

                finishTrip(tripDbId);
                receiptDialog.cancel();

            }
        });


        AppCompatButton buttonDiscard = (AppCompatButton) receiptDialog.findViewById(R.id.BDescDialogDisacrd);
        buttonDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    postReceipt("deleted", lastReceiptId, Float.valueOf(finalAmount));
                } catch (Exception e) {
                    postReceipt("deleted", lastReceiptId, 0);
                }


                finishTrip(tripDbId);
                receiptDialog.cancel();


            }
        });

        AppCompatButton smsButton = (AppCompatButton) receiptDialog.findViewById(R.id.smsbut);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // White background only while the view is captured, then the normal background is
                // restored.
                LinearLayout v1 = (LinearLayout) receiptDialog.findViewById(R.id.receiptlayout);
                v1.setBackground(getDrawable(R.drawable.white_box));
                View u = v1;
                Bitmap b = captureView(u);
                File bImg = AppUtils.saveReceipt(b, currentTrip.getReceiptNo(), getApplicationContext());
                Intent sendActivity = new Intent(android.content.Intent.ACTION_SEND);
                sendActivity.setType("image/*");
                v1.setBackground(getDrawable(R.drawable.receipe_bg));

                try {
                    // Read and write access is granted to every app that can take the share
                    // intent, since the chooser decides the target. The authority string must
                    // match the FileProvider declared for this app.
                    sendActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri bmpUri = FileProvider.getUriForFile(getApplicationContext(), "com.syrazo.trippi.quarotec.provider", bImg);
                    Log.e("FILEURL", bmpUri.toString());
                    List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(sendActivity, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getApplicationContext().grantUriPermission(packageName, bmpUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    sendActivity.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.taxireceipe));
                    sendActivity.putExtra(Intent.EXTRA_STREAM, bmpUri);

                    startActivity(Intent.createChooser(sendActivity, getString(R.string.sendxls)));

                } catch (Exception e) {
                    AppUtils.showToast("Oops! unable to do this request!", getApplicationContext());
                }
            }
        });

        //SUM UP SAVE
        debugPrefs.saveReceipt(currentTrip);

        AppCompatButton button_charge = (AppCompatButton) receiptDialog.findViewById(R.id.button_charge);

        // One setting shows or hides both charge buttons.
        boolean showSun = preferences.isTrueDefault("showsumup");
        if (!showSun) {
            button_charge.setVisibility(View.GONE);
        } else {
            button_charge.setVisibility(View.VISIBLE);
        }

        final String currencyC = currency;
        button_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                driverNote = receiptText;

                boolean sumup_installed = AppUtils.isKaChingInstalled(getApplicationContext());
                if (sumup_installed) {


                    //VERSION
                    PackageManager manager = getPackageManager();
                    PackageInfo info;
                    try {
                        info = manager.getPackageInfo("com.kaching.merchant", 0);
                        String version = info.versionName;
                        reportError("SumUpV-" + version, "SUMUP");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {

                        // VAT, tip, discount and extra info are appended only when the extra info
                        // field has text.
                        if (!receiptAddToStringinfo.getText().toString().equals("") && receiptAddToStringinfo.getText().length() > 0) {

                            double vat2 = 0;

                            String vat_currentStr = String.valueOf(preferences.getDoubleOr("taxivat", 10));


                            double frate = preferences.getDoubleOr("taxivat", 10);
                            if (frate > 0) {
                                double vprice;
                                try {

                                    // VAT included in a gross price is price × rate / (100 +
                                    // rate). For example, 24.00 at 10 gives 24 × 10 / 110 = 2.18
                                    // after rounding.
                                    vprice = fareTotal * frate / (frate + 100);
                                    vat2 = vprice;

                                    currentTrip.vat = frate;
                                    currentTrip.vatFromPrice = AppUtils2.round(vprice, 2);
                                    debugPrefs.saveReceipt(currentTrip);


                                } catch (Exception e) {
                                    Log.e("TIP", "VAT:" + e.toString());
                                }

                            }


                            if (tipAmount > 0) {
                                String tipstr = String.valueOf(tipAmount);
                                driverNote += getString(R.string.tip_value) + " " + tipAmount + currencyC + ", ";

                            }
                            if (discountAmount > 0) {
                                String tipstr = String.valueOf(discountAmount);
                                driverNote += getString(R.string.discount) + " " + discountAmount + ",";
                            }

                            if (vat2 > 0) {
                                driverNote += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vat2) + " " + currencyC + ",";
                            }

                            driverNote += getString(R.string.incvat) + " " + vat_currentStr + ",";

                            //Add extrainfo
                            driverNote += currentTrip.extraInfo;

                        }


                        try {
                            // Order matters for collapsing the padding used in receiptText. A
                            // 5-space run becomes 1 space. An 8-space run becomes 4 spaces after
                            // the first replace, then 1 after the last. A 4-space run becomes 1.
                            // Running the 4-space replace first would leave 5-space runs as 2
                            // spaces.
                            driverNote = driverNote.replace("     ", " ");
                            driverNote = driverNote.replace("        ", " ");
                            driverNote = driverNote.replace("        ", " ");
                            driverNote = driverNote.replace("    ", " ");
                        } catch (Exception e) {

                        }

                        String payloadString = driverNote;

                        final String applicationId = getApplicationContext().getPackageName();
                        String callBackName = "mycallbackscheme";
                        // Callback scheme follows the installed package name, with
                        // "mycallbackscheme" for any other id.
                        if (applicationId.contentEquals("com.syrazo.trippi.quarotec")) {
                            callBackName = "ajokkicallbackscheme";
                        } else if (applicationId.contentEquals("com.syrazo.trippilite")) {
                            callBackName = "cabidicallbackscheme";
                        }


                        String merchantId = preferences.getStringOr("merchantid", "");


                        if (merchantId.length() <= 4) {

                            // Counter starts at 0, so the alert shows on presses 1 to 3 of every
                            // 15. After press 15 the counter is back at 0.
                            if (counter <= 2)
                                showAlertDialog("SumUp", getString(R.string.sumupidmissing));
                            if (++counter >= 15) counter = 0;

                            String link = "sumupmerchant://pay/1.0";
                            String title = "Taxi: " + payloadString;

                            // A new foreign transaction id is made on every press.
                            String transactionId = UUID.randomUUID().toString();

                            final String callBackUrl = callBackName + "://result";

                            // Total and amount both carry fareTotal in Java's double text form,
                            // e.g. 24.0.
                            Intent paymentIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link + "?affiliate-key=" +
                                            "YOUR_SUMUP_AFFILIATE_KEY" + "&app-id=" +
                                            applicationId + "&total=" + fareTotal +
                                            "&amount=" + fareTotal +
                                            "&currency=" + currencyC + "&title=" + title + "" +
                                            "&receipt-mobilephone=" + "" + "&receipt-email=" +
                                            "" + "&foreign-tx-id=" + transactionId + "&skip-screen-success=" + false +
                                            "&callback=" + callBackUrl));
                            startActivity(paymentIntent);
                        } else {

                            // Same request code as the direct launch of the payment app in the
                            // second charge button.
                            final int AUTHENTICATE_REQUEST_CODE = 4002;

                            SumUpPayment request = SumUpPayment.builder()
                                    .affiliateKey("YOUR_SUMUP_AFFILIATE_KEY")
                                    .total(new BigDecimal(fareTotal))
                                    .currency(currencyFromCode(currencyC))
                                    .title("TAXI:" + payloadString)
                                    .addAdditionalInfo("From", currentTrip.getStartAddress())
                                    .addAdditionalInfo("To", currentTrip.getEndAddress())
                                    .addAdditionalInfo("Distance", String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()))
                                    .addAdditionalInfo(getString(R.string.driver), preferences.getStringOr("taxidriver", "00000"))
                                    .addAdditionalInfo("VehicleID", preferences.getStringValue("vechileid", false))
                                    .foreignTransactionId(UUID.randomUUID().toString())
                                    .build();

                            // The payment result rereads the ride's stored receipt.
                            finishTrip(tripDbId);
                            //PAY
                            SumUpAPI.checkout(QuarotecMainActivity.this, request, AUTHENTICATE_REQUEST_CODE);

                        }

                        // Closes only after the payment screen was started. On an exception the
                        // error is reported and the dialog stays open.
                        receiptDialog.cancel();
                    } catch (Exception e) {
                        reportError(e.toString(), "SUMUP");
                        AppUtils.showToast("Sorry, unable to open payment GUI!", getApplicationContext());
                    }

                } else {
                    // Reached when the card payment app is not available.
                    showSumUpDialog("SumUp", getString(R.string.sumup_require_login));
                }

            }
        });

        Button buttonLogin = (AppCompatButton) receiptDialog.findViewById(R.id.sumuplogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton prepare = (AppCompatButton) receiptDialog.findViewById(R.id.button_prepare_card_terminal);
        prepare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton button_charge2 = (AppCompatButton) receiptDialog.findViewById(R.id.button_charge2);

        if (!showSun) {
            button_charge2.setVisibility(View.GONE);
        } else {
            button_charge2.setVisibility(View.VISIBLE);
        }
        // Opens the card payment app directly for result 4002, or its store page when it is not
        // installed.
        button_charge2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getString(R.string.incvat);

                /// DRIVER NOTE INFO
                try {

                    if (!receiptAddToStringinfo.getText().toString().equals("") && receiptAddToStringinfo.getText().length() > 0) {

                        double vat2 = 0;
                        String vat_currentStr = String.valueOf(preferences.getDoubleOr("taxivat", 10));

                        double vatrate = preferences.getDoubleOr("taxivat", 10);
                        if (vatrate > 0) {
                            double vprice;
                            try {

                                // Same included-VAT formula as the first charge button: 24.00 at
                                // 10 gives 2.18.
                                vprice = fareTotal * vatrate / (100 + vatrate);
                                vat2 = vprice;
                                currentTrip.vat = vatrate;
                                currentTrip.vatFromPrice = AppUtils2.round(vprice, 2);
                                debugPrefs.saveReceipt(currentTrip);


                            } catch (Exception e) {
                            }


                        }

                        // Unlike the first charge button, the rate gets "%" and a line break, and
                        // extra info is appended only when VAT is above 0.
                        driverNote += getString(R.string.incvat) + " " + vat_currentStr + "%,\n";


                        if (vat2 > 0) {
                            driverNote += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vat2) + ",";
                            getString(R.string.vats);
                            String.format(Locale.US, "%.2f", vat2);


                            driverNote += currentTrip.extraInfo;
                        }
                    }
                } catch (Exception e) {
                }


                PackageManager packageManager = getPackageManager();
                Intent i = packageManager.getLaunchIntentForPackage("com.kaching.merchant");
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finishTrip(tripDbId);
                    startActivityForResult(i, 4002);
                } else {
                    try {
                        Intent openMarket = new Intent(Intent.ACTION_VIEW);
                        openMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openMarket.setData(Uri.parse("market://details?id=" + "com.kaching.merchant"));
                        startActivity(openMarket);
                    } catch (Exception e) {
                        AppUtils.showToast("Sorry, unable to open payment GUI!", getApplicationContext());
                        e.toString();
                        reportError(e.toString(), "SUMUP");
                    }
                }

                receiptDialog.cancel();
            }
        });


        Button printerButton = (AppCompatButton) receiptDialog.findViewById(R.id.printe_btn);
        printerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Receipt fetch needs the same code lengths as the paid marker above.
                if (lastTag != null && driverId != null && lastTag.length() > 3 && driverId.length() > 5) {

                    ////Fetch RECEPE HERE
                    Intent intent = new Intent(QuarotecMainActivity.this, ReceiptActivity.class);
                    intent.putExtra("merchantId", driverId);
                    intent.putExtra("receiptCode", lastTag);
                    startActivity(intent);
                } else {
                    AppUtils.showToast(getString(R.string.nosumupreceipt), getApplicationContext());
                    // Without a card receipt the ride's own receipt goes to the ESC/POS printer.
                    startActivityForResult(new Intent(QuarotecMainActivity.this, PrinterList.class), 5300);
                }


            }
        });


        Button starpass = (AppCompatButton) receiptDialog.findViewById(R.id.starpass);
        starpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Uri.Builder builder = new Uri.Builder();
                builder.scheme("starpassprnt");
                builder.authority("v1");
                builder.path("/print/nopreview");
                Uri uri = builder.build();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        ///— IZETTLE PAYMENT —

        View izetle = (AppCompatButton) receiptDialog.findViewById(R.id.izetle);

        if (AppUtils.isIzettleInstalled(getApplicationContext())) {
            izetle.setVisibility(View.VISIBLE);
        } else {
            izetle.setVisibility(View.GONE);
        }

        izetle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIzettlePayment(fareTotal);
            }
        });


        // A failure to show is only logged.
        try {

            receiptDialog.show();

        } catch (Exception e) {
            Log.e("receipe", e.toString());
        }


    }

    /**
     * Ends a ride in this order: tears down overlays, services, flags and UI, updates the layout,
     * then shows the tariff again and stores its state.
     */
    public void stopRide (boolean user) {

        removeRouteOverlays();

        if (myLocationOverlay != null) {
            setupMyLocationOverlay();
        }

        // The widget flag is turned off before the service is stopped.
        preferences.setBooleanAsString("showheadwidget",false);

        // Failures checking or stopping the head display are ignored, so the rest of the stop
        // still runs.
        try {
            if (isHeadDisplayRunning(this)) {
                Intent intent = new android.content.Intent(getBaseContext(), HeadDisplayService.class);
                stopService(intent);
            }
        } catch (Exception e) {

        }

        fixedPriceValue = 0;

        // Stored tariff state is cleared at the start of the stop. It is stored again at the very
        // end with the minimum fare.
        TariffState.clear(preferences,this);

        if (dbHelper!=null) dbHelper.setPaused(false);
        isConnectedGps = false;
        // Without a ride the screen may sleep again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // One try covers all hides. An exception, including one from resetExtraFees, skips the
        // remaining hides and is reported as "fab".
        try {
            driveFab.hide();
            appendPointButton.hide();
            floatingButton.hide();
            if (taxiMode) resetExtraFees();
            receiptFab.hide();
        } catch (Exception e) {
            reportError(e.toString(),"fab");
        }

        if (preferences.hasTrueValue("taximode")) {
            try {

                Button button1 = (Button) findViewById(R.id.bigwait);
                button1.setBackgroundColor(AppUtils.getColorCompat(
                        R.color.bg_gray, this));

                Button button = (Button) findViewById(R.id.bigpause);
                button.setBackgroundColor(AppUtils.getColorCompat(
                        R.color.bg_gray, this));
            } catch (Exception e) {
                reportError(e.toString(), "fab2");
            }
        }

        AppCompatButton stopDriving = (AppCompatButton) findViewById(R.id.bigStopButton);
        AppCompatButton startDriving = (AppCompatButton) findViewById(R.id.startPrivateDrive);
        AppCompatButton startWorkDrive = (AppCompatButton) findViewById(R.id.startWorkDrive);
        TextView speedText = (TextView) findViewById(R.id.smallSpeedText);
        TextView mtext = (TextView) findViewById(R.id.taxistate);


        if (!taxiMode) {
            stopDriving.setVisibility(View.GONE);
            startWorkDrive.setVisibility(View.VISIBLE);
            startDriving.setVisibility(View.VISIBLE);
        }

        if (preferences.hasTrueValue("taximode")) {

            if (preferences.hasTrueValue("transpondermode")) {

                mtext.setVisibility(View.VISIBLE);

                planType = preferences.getStringOr("taxidstate", "FREE");

            } else  {
                mtext.setVisibility(View.VISIBLE);
                mtext.setText(R.string.taxi_free);
                planType = "FREE";
                preferences.saveString("taxidstate", "FREE");

            }

            try {

                airportMode = false;//init airport mode false every new ride.

                try {
                    fareCalculator2.setHighlight(false, false, false, priceMode, activeRate);
                } catch (Exception e) {

                }

                // Falls back to 0 when "minfare" is unset. airportMode was cleared just above, so
                // this is the plain minfare here.
                double airPortValue = 0;
                try {
                    airPortValue = preferences.getDoubleOr("minfare", 0);

                    if (airportMode) {

                        double airportMin = preferences.getDoubleOr("airportmin", 0.0);
                        airPortValue = airportMin;
                    }
                } catch (Exception e) {

                }

                String receiptId =  getString(R.string.airport);

                fareCalculator2.updateExtraFeeInfo(receiptId, true, extraFeeList, preferences, airPortValue);
                // priceMode 20 is treated as night mode, as in nightMode further down.
                fareCalculator2.reloadTariff(priceMode == 20, airPortValue, activeRate);
            } catch (Exception e) {

            }
        }  else {

            if (mtext != null) {
                mtext.setVisibility(View.GONE);
            }

            sendLocationPost();
        }



        //zoom back

        onLocationUpdate(lastLocation, true);
        try {
            if (mapView != null) {
                IMapController mapController = mapView.getController();
                mapController.setZoom(14.0);
            }
        } catch (Exception e) {
            Log.e("MAPZOOM",e.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("MAPZOOM", e.toString());
        }



        speedText.setText("0");

        setObdPolling(true);

        try {
            // This only hints the VM to collect; nothing waits for it.
            System.gc();
        } catch(Exception e) {
            Log.e("Taximetter","cant' cleat GC");

        }

        drawing = false;
        try {
            dbHelper.setPaused(false);
        } catch (Exception e) {

        }
        // Only after a running ride: clears the B store and saves a fresh
        // AppUtils2.randomString(15) under "temptrack". The next ride then starts with a new
        // value.
        if (running) {
            try {
                if (apiClientB!=null) apiClientB.clear();

                driverName = AppUtils2.randomString(15);
                preferences.saveString("temptrack", driverName);
            } catch (Exception e) {

            }
        }
        StringPairHelper.handleFirst("TaxiMetter", "STOP Pressed");
        // The running flag is cleared and persisted only here. Checks of running above this line
        // still see the ride as active.
        running = false;
        preferences.setRunning(running);
        if (taxiMode) {
            startDriving.setVisibility(View.GONE);
            startWorkDrive.setVisibility(View.GONE);
        } else {
            startDriving.setVisibility(View.VISIBLE);
            startWorkDrive.setVisibility(View.VISIBLE);
        }
        stopDriving.setVisibility(View.GONE);

        TextView polltextView = (TextView) findViewById(R.id.pollstate);
        polltextView.setVisibility(View.INVISIBLE);
        ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBarWait);
        spinner.setVisibility(View.INVISIBLE);

        // Only one source is stopped: the OBD service when OBD is enabled, otherwise the GPS
        // service through the background task.
        if (!preferences.isOdb()) {
            new StopGpsServiceTask().execute();
        } else {
            Intent obdService = new Intent(getBaseContext(), OBDService.class);
            getBaseContext().stopService(obdService);
        }

        // Release only when held, because releasing an unheld wake lock throws.
        if (fullWakeLock != null) {
            StringPairHelper.handleFirst("TaxiMetter", "StopProcedure try release");
            if (fullWakeLock.isHeld()) {
                fullWakeLock.release();
            }
        }



        try {
            if (notificationManager != null) {
                // Cancelling an id that is not showing does nothing.
                notificationManager.cancel(1002203823);
            }
        } catch (Exception e) {

        }

        StringPairHelper.handleFirst("TaxiMetter", "STOP Process DONE");

        // Both services get a "stop" state whatever the source setting is. LocalBroadcastManager
        // delivers only within this process.
        Intent obdIntent = new Intent();
        obdIntent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        obdIntent.putExtra("state", "stop");

        LocalBroadcastManager.getInstance(this).sendBroadcast(obdIntent);


        Intent gpsIntent = new Intent();
        gpsIntent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        gpsIntent.putExtra("state", "stop");

        LocalBroadcastManager.getInstance(this).sendBroadcast(gpsIntent);



        try {
            // Turns the map back to north-up.
            mapView.setMapOrientation(0);
        } catch (Exception e) {
            reportError("MAP",e.toString());
        }



        preferences.setBooleanAsString("nokfinalize", false);

        updateTaxiLayout();

        boolean nightMode = false;

        if (priceMode == 20) { nightMode = true;}

        double airPortValue = 0;
        try {

            airPortValue = preferences.getDoubleOr("minfare", 0);

            if (airportMode) {

                double airportMin = preferences.getDoubleOr("airportmin", 0.0);
                airPortValue = airportMin;
            }
        } catch (Exception e) {

        }


        fareCalculator2.reloadTariff(nightMode, airPortValue, activeRate);
        TariffState.store(preferences,this, airPortValue);
     }

    /**
     * Adds a draggable via-marker at the stop. It goes in a new folder overlay inserted at overlay
     * index 1, with timeString as both the folder name and the marker's related object. Index 1
     * requires at least one overlay already present. Otherwise the insert throws and the error is
     * reported as "MARKER".
     */
    @Override
    public void onStopSaved(Location location, String name, String desc, String timeString) {
        StringPairHelper.handleFirst("TaxiMetter", "APPEND POINT ICON");

        try {

            Drawable icon = ContextCompat.getDrawable(this,R.drawable.marker_via);


            Marker marker = new Marker(mapView);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setDraggable(true);
            marker.setTitle(name);
            marker.setSubDescription(desc);
            marker.setPosition(new GeoPoint(location));
            marker.setIcon(icon);

            marker.setRelatedObject(timeString);
            overlayItems = new FolderOverlay();
            overlayItems.setName(timeString);

            if (overlayItems != null)
                mapView.getOverlays().add(1, overlayItems);
            if (overlayItems != null) overlayItems.add(marker);

            if (overlayItems != null)
                mapView.getOverlays().add(1, overlayItems);


            //to refresh map
            mapView.invalidate();
        } catch (Exception e) {
            reportError("MARKER",e.toString());
        }
    }

    /**
     * Reads the fare entry stored under "E" plus the number, e.g. 3 reads "E3". Stored values
     * shorter than 10 characters give "". Only entries 1 to 4 return a name; any other number
     * gives "".
     */
    public String loadEntryText (int entryNumber) {
        String id1 = "E"+entryNumber;
        String myValue = preferences.getStringOr(id1,"");
        if (myValue.length()>=10) {
            Gson gson = new Gson();
            FareSettings settings = gson.fromJson(myValue,FareSettings.class);

            if (entryNumber == 1) return settings.name;
            if (entryNumber == 2) return settings.name;
            if (entryNumber == 3) return settings.name;
            if (entryNumber == 4) return settings.name;
        }
        return "";
    }

    /**
     * Closes navigation, turns auto-follow back on, and shows the drive data only outside taxi
     * mode.
     */
    @Override
    public void resetNavigation() {

        fragmentOpen = false;
        autoFollow = true;
        navigating = false;

        if (!taxiMode) {
            ((LinearLayout) findViewById(R.id.driveData)).setVisibility(View.VISIBLE);
        }
        if (taxiMode) {
            ((LinearLayout) findViewById(R.id.driveData)).setVisibility(View.GONE);
        }

        clearOverlays();

        popAllFragments();


        updateTaxiLayout();

        setNavigationVisible(false);



    }

    /**
     * Picks the night set (nightTariffs, night prices) when priceMode is 20 and the day set
     * otherwise. Both arrays need at least four entries. The T values are strings formatted with
     * the default locale, so 1.5 becomes "1.50", or "1,50" where the comma is the decimal mark.
     * Prices go in as numbers, and currency defaults to "EUR".
     */
    public String buildTariffJson () {

        String timeNight1 = String.format("%.2f",nightTariffs[0]);
        String timeNight2 = String.format("%.2f",nightTariffs[1]);
        String timeNight3 = String.format("%.2f",nightTariffs[2]);
        String timeNight4 = String.format("%.2f",nightTariffs[3]);


        String timeDay1 = String.format("%.2f",tariffs[0]);
        String timeDay2 = String.format("%.2f",tariffs[1]);
        String timeDay3 = String.format("%.2f",tariffs[2]);
        String timeDay4 = String.format("%.2f",tariffs[3]);

        String currency = "EUR";

        currency = preferences.getStringOr("taxicurrency","EUR");

        double basePriceDay = preferences.getDoublePref("taxibaseprice");
        double basePriceNight = preferences.getDoublePref("taxibasenightprice");
        double wait = preferences.getDoublePref("taxiwaitingprice");
        double airportPrice = preferences.getDoublePref("taxiairport");

        double min = preferences.getDoublePref("minfare");

        double amountDayPerMinute = preferences.getDoublePref("taxitimeprice");
        double amountNightPerMinute = preferences.getDoublePref("taxitimepricenight");

        double airportMin = preferences.getDoublePref("airportmin");


        JSONObject tariff = new JSONObject();

        if (priceMode == 20) {

            try {
                tariff.put("night",true);

                tariff.put("T1",timeNight1);
                tariff.put("T2",timeNight2);
                tariff.put("T3",timeNight3);
                tariff.put("T4",timeNight4);

                tariff.put("start",basePriceNight);
                tariff.put("wait",wait);
                tariff.put("min",min);
                tariff.put("cur",currency);
                tariff.put("minute",amountNightPerMinute);

            } catch (JSONException s) {
                s.printStackTrace();
            }
        } else {
            try {

                tariff.put("night",false);
                tariff.put("T1",timeDay1);
                tariff.put("T2",timeDay2);
                tariff.put("T3",timeDay3);
                tariff.put("T4",timeDay4);

                tariff.put("start",basePriceDay);
                tariff.put("wait",wait);
                tariff.put("min",min);
                tariff.put("cur",currency);
                tariff.put("minute",amountDayPerMinute);

            } catch (JSONException s) {
                s.printStackTrace();
            }
        }

        String tariffString = tariff.toString();

        return tariffString;


    }

    @Override
    public void onBreakToggled() {


        AlertDialog.Builder mBuilder = new AlertDialog.Builder(QuarotecMainActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);

        TextView headerText = (TextView) mView.findViewById(R.id.exemptionSubHeading4);

        headerText.setText(getString(R.string.requreshiftbreak));

        String breakStringText = getString(R.string.chooseminutes);
        TextView bodyText = (TextView) mView.findViewById(R.id.textmsg);
        bodyText.setText(breakStringText);

        mBuilder.setView(mView);
        final NumberPicker np = (NumberPicker) mView.findViewById(R.id.dialog_number_picker);


        // Break length is limited to 1 to 999 minutes, with 15 as the default.
        np.setMaxValue(999);
        np.setMinValue(1);
        np.setValue(15);


        // NumberPicker.setTextColor exists only from API 29, so older devices keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= 29) {

            np.setTextColor(AppUtils.getColorCompat(
                    R.color.taxi_yellow, this.getApplicationContext()));
        }


        // With wrapping, scrolling past 999 comes back to 1.
        np.setWrapSelectorWheel(true);
        // Reset to 15 on every dialog, so confirming without touching the picker gives 15 minutes,
        // not the previous choice.
        this.zoomLevel = 15;


        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                zoomLevel = newVal;


            }
        });


        mBuilder.setPositiveButton(getString(R.string.shiftpause),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Minutes to milliseconds, e.g. 15 gives 900000.
                long waitInMilliSeconds = TimeUnit.MINUTES.toMillis(zoomLevel);
                showBreakDialog(waitInMilliSeconds);



            }
        });


        mBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = mBuilder.create();
        dialog.show();

    }

    /**
     * Returns early outside taxi mode, when the location is null, or when neither subscribed nor
     * "unlimit" is set.
     */
    public void sendLocationToFirebase (Location loc) {
        if (!taxiMode) return;
        try {

            if (loc == null) {
                Log.e("TRACKINFIREBASE","LOCATION NULL!");
                return;
            };


            boolean subscriber = false;
            if (subscribed || preferences.hasTrueValue("unlimit")) subscriber = true;

            if (subscriber == false) {
                Log.e("TRACKINFIREBASE", "NO SUBS");
                return;
            }

            Log.e("TRACKINFIREBASE","SUBS");


            // Anonymous sign-in is tried only when there is no FirebaseAuth and online state is
            // "1". A failure is only logged, and the method carries on.
            if ((firebaseAuth == null ) && (   preferences.getStringOr("onlinestate","0").equals("1") )) {
                Log.e("TRACKINFIREBASE","AUTH NULL");
                   try {
                       signInAnonymously();
                   } catch(Exception e) {
                       Log.e("TRACKINFIREBASE",e.toString());

                   }


            };

            // The driver store is created once, on first use, and then reused on later calls.
            if ((taxiMode == true) && (apiClientA == null)) {

                apiClientA = new FirebaseDriverStore(AppUtils2.getUserId(this, preferences), "online_drivers");


            }


            if (apiClientA != null) {

                new DeviceInfo(this);
                DeviceInfo.getDeviceId();

                preferences.getStringValue("taxiuid", false);
                String smsPhone = preferences.getStringOr("smsphone", "");
                String onlineState = preferences.getStringOr("onlinestate", "0");
                preferences.getStringValue("taxicoinfo", false);
                Map<String,String> partnerInfo = ServerValue.TIMESTAMP;

                    String tempId = preferences.getStringOr("temptrack", "");
                    String permanentLoc = preferences.getStringOr("permanenfollow", "");

                    Boolean interval = preferences.hasTrueValue("justfollowme");

                    if (taxiMode == false) {
                        interval = true;
                    }
                    String tariffString = buildTariffJson();


                    String fleetId = preferences.getStringOr("fleetid","");
                    DeviceInfo.getDeviceId();

                Log.e("TRACKINFIREBASE","MSG CENTR:"+preferences.getStringOr("onlinestate","0"));
                Log.e("TRACKINFIREBASE","STATUS:"+planType + " Follow:"+interval);
                 // The stored location is cleared unless all three hold: online state is "1",
                 // planType is "FREE" and "justfollowme" is off.
                 if (!preferences.getStringOr("onlinestate", "0").equals("1") || !"FREE".equals(planType) || interval == true) {
                    Log.e("TRACKINFIREBASE","delete LOC");
                    apiClientA.clear();
                } else {
                    Log.e("TRACKINFIREBASE","update location to!");

                    JSONObject locationData = new JSONObject();
                     locationData.put("lat", loc.getLatitude());
                    locationData.put("lng", loc.getLongitude());
                    locationData.put("bearing", loc.getBearing());
                    locationData.put("altitude", loc.getAltitude());

                }
            } else {
                Log.e("TRACKINFIREBASE","NOT SEND");
            }

        } catch (Exception e) {

            Log.e("TRACKINFIREBASE", e.toString());
            reportError("TRACKINFIREBASE", e.toString());
        }
    }

    /**
     * The icon is mutated first so the tint does not spread to other users of the same drawable. A
     * menu item with no icon is left as it is.
     */
    public void tintMenuIcon(Context context, MenuItem item, @ColorRes int color) {
        Drawable normalDrawable = item.getIcon();
        if (normalDrawable != null) {
            Drawable wrapDrawable = normalDrawable.mutate();
            wrapDrawable.setTint(ContextCompat.getColor(context, color));

            item.setIcon(wrapDrawable);
        }
    }

    /**
     * Re-reads every setting after the settings screen closes. loadRates must run before
     * updateGui, because updateGui is given the freshly loaded activeRate. The fare calculator is
     * reset first so that no state from the old tariff carries over.
     */
    @Override
    public void onSettingsChanged() {
        sendLocationPost();
        onShiftRefresh();
        fragmentOpen = false;
        updateLayoutVisibility();
        updateTaxiLayout();
        priceMode = preferences.getIntPref("taxipricemode");
        quanetroDisabled = preferences.hasTrueValue("taximeterdisabled");
        fareCalculator2.refreshPriceMode();
        loadRates();
        // The second argument is true only when taxipricemode is 20.
        fareCalculator2.updateGui(preferences, priceMode == 20, activeRate);
        new StringBuilder().append("RATE8:").append(activeRate);
        // The old orientation flag is captured before it is overwritten, so that a change can be
        // detected further down.
        boolean wasLandscape = landscapeMode;
        landscapeMode = preferences.hasTrueValue("taxilandscape");
        messagesEnabled = preferences.hasTrueValue("taximsgcenter");
        boolean wasTaxiMode = taxiMode;
        // An onlinestate of "1" signs in and starts the tracker, and "0" stops it. Any other value
        // does neither. When the value is unset it counts as "0".
        if (preferences.getStringOr("onlinestate", "0").equals("1")) {
            signInAnonymously();
            startTrackerIfNeeded();
        }
        if (preferences.getStringOr("onlinestate", "0").equals("0")) {
            stopTracking();
        }
        boolean dayNight = preferences.hasTrueValue("daynight");
        new StringBuilder().append("CURRENTNIGHTMODE:").append(nightMode).append(" NEW:").append(dayNight);
        // When a reboot is triggered, restarting skips the orientation and location work below,
        // because the activity is about to be recreated anyway. A failed reboot is only logged.
        boolean restarting = false;
        try {
            if (active != preferences.hasTrueValue("daynight")) {
                AppUtils.showToast("REBOOT TO NEW THEME, PLEASE WAIT!", this);
                restarting = true;
                restartApp();
            } else {
                restarting = false;
            }
        } catch (Exception e) {
            Log.e("REBOOT", e.toString());
        }
        try {
            if (nightMode != preferences.hasTrueValue("daynight")) {
                restarting = true;
                restartApp();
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
                if (preferences.hasTrueValue("taximode") != taxiMode) {
                    restartApp();
                }
                if (taxiMode != wasTaxiMode) {
                    restartApp();
                }
                if (wasLandscape != landscapeMode) {
                    restartApp();
                }
            } catch (Exception e) {

            }
        }
        // The header title falls back to the app name when no headername is set.
        if (taxiMode) {
            try {
                getSupportActionBar().setTitle(preferences.getStringOr("headername", getString(R.string.app_name)));
            } catch (Exception e) {
                Log.e("TAXI", e.toString());
            }
            try {
                TextView freeField = (TextView) findViewById(R.id.freefield);
                String freeText = preferences.getStringOr("freefield", "");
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
                String shownName = userDb.getDisplayName(preferences.getStringValue("taxidriver", false));
                TextView userField = (TextView) findViewById(R.id.current_user);
                if (preferences.hasTrueValue("shiftrun")) {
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
                minFare = preferences.getDoubleOr("minfare", 0.0);
                if (airportMode) {
                    minFare = preferences.getDoubleOr("airportmin", 0.0);
                }
            } catch (Exception e) { /* ignore */ }
            TariffUtils.updateMinimumFare(preferences, this, minFare);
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
        String stat = preferences.getStringOr("onlinestate", "0");
        // The tracker is started only when neither flag is set.
        if (stat.equals("1") && !started && !stopped) {
            startTrackerIfNeeded();
        }
        if (taxiMode && preferences.hasTrueValue("transpondermode") && !stopped) {
            updateShiftButton();
        }
        // A login that was tied to the shift ends with the shift. The flag is cleared before the
        // reboot so the next start does not log out again.
        if (preferences.getBooleanFromStore("shiftlogin") && stopped) {
            preferences.setBooleanAsString("shiftlogin", false);
            AppUtils.showToast(getString(R.string.logged_out), this);
            restartApp();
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
            if (locationListener == null) locationListener = new GpsLocationListener();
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
            if (subscribed || preferences.hasTrueValue("unlimit")) {
                isSubscribed = true;
                Log.e("FIREBASE", "SUBS");
            }
            if (!isSubscribed) {
                Log.e("FIREBASE", "NO SUBS");
                return;
            }
            if (firebaseAuth == null && preferences.getStringOr("onlinestate", "0").equals("1")) {
                Log.e("FIREBASE", "AUTH NULL");

                try {
                    signInAnonymously();
                } catch (Exception e) {

                }
            }
            // The store is created lazily on first use and then reused for the life of the
            // activity.
            if (apiClientB == null) {
                apiClientB = new FirebaseDriverStore(AppUtils2.getUserId(this, preferences), "track_drivers");

            }
            if (apiClientB != null) {
                String fleetId = preferences.getStringOr("fleetid", "0");
                String driver = preferences.getStringValue("taxidriver", false);
                String carid = preferences.getStringValue("vechileid", false);
                new DeviceInfo(this);
                String deviceId = DeviceInfo.getDeviceId();


                String pinCode = preferences.getStringValue("taxiuid", false);
                String phone = preferences.getStringOr("smsphone", "");
                String onlinestate = preferences.getStringOr("onlinestate", "0");
                String taxiCoInfo = preferences.getStringValue("taxicoinfo", false);
                Map<String, String> priceMap = ServerValue.TIMESTAMP;
                String tempTrack = preferences.getStringOr("temptrack", "");
                String permanenFollow = preferences.getStringOr("permanenfollow", "");
                // A follow id of 5 characters or fewer is replaced with a random 15-character one.
                // The replacement is not written back to settings, so each call makes a fresh one.
                if (permanenFollow.length() <= 5) {
                    String randomStr = AppUtils2.randomString(15);
                    permanenFollow = randomStr;
                }


                Boolean justFollowMe = preferences.hasTrueValue("justfollowme");
                if (taxiMode) justFollowMe = justFollowMe;
                else justFollowMe = true;
                Log.e("FIREBASE", "INITIALIZE DONE " + onlinestate);


                if (onlinestate.equals("1")) {
                    Log.e("FIREBASE", "update location to!2");

                    Driver driver1 = new Driver(location.getLatitude(), location.getLongitude(), AppUtils2.getUserId(this, preferences), location.getBearing(), taxiCoInfo, phone, planType, priceMap, driverName, "", permanenFollow, "");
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
                firebaseAuth.getAccessToken(true);

            }
            new StringBuilder().append("TOKEN3:").append(pendingTag);
            String fleetId = preferences.getStringOr("fleetid", "0");
            String driver = preferences.getStringValue("taxidriver", false);
            String carid = preferences.getStringValue("vechileid", false);
            new DeviceInfo(this);
            String deviceId = DeviceInfo.getDeviceId();


            String pinCode = preferences.getStringValue("taxiuid", false);
            String phone = preferences.getStringOr("smsphone", "");
            String onlinestate = preferences.getStringOr("onlinestate", "0");
            String taxiCoInfo = preferences.getStringValue("taxicoinfo", false);
            Map<String, String> priceMap = ServerValue.TIMESTAMP;
            String tempTrack = preferences.getStringOr("temptrack", "");
            String permanenFollow = preferences.getStringOr("permanenfollow", "");
            String msgToken = preferences.getStringOr("msgtoken", "");
            // pendingTag keeps the message token read on this call, even when it is empty.
            pendingTag = msgToken;
            Boolean hidePrice = preferences.isTrueDefault("showpriceonpublic");
            // An unset fleet id defaults to "0". Anything of one character or less is replaced by
            // the device id, so "0" becomes the device id.
            if (fleetId == null || fleetId.length() <= 1) fleetId = deviceId;
            new StringBuilder().append("FLEET:").append(fleetId);
            if (msgToken == null) msgToken = "-";
            Boolean cloudLocation = preferences.isTrueDefault("cloudlocation");
            if (permanenFollow.length() <= 5) {
                String randomStr = AppUtils2.randomString(15);
                permanenFollow = randomStr;
            }


            Boolean justFollowMe = preferences.hasTrueValue("justfollowme");
            if (!taxiMode) {
                justFollowMe = true;
            }
            Log.e("FIREBASE", "INITIALIZE DONE " + onlinestate);
            // Outside a running shift, or when offline, the state is always NOTONSHIFT
            String stateToSend = planType;
            if (onlinestate.equals("0"))
                stateToSend = "NOTONSHIFT";
            if (!preferences.hasTrueValue("shiftrun"))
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
            jsonParams.put("msgid", AppUtils2.getUserId(this, preferences));
            jsonParams.put("phone", phone);
            jsonParams.put("cmid", msgToken);
            jsonParams.put("hasid", AppUtils2.getUserId(this, preferences));

            jsonParams.put("pricetag", buildTariffJson());
            jsonParams.put("name", taxiCoInfo);
            jsonParams.put("taximode", taxiMode);
            jsonParams.put("carmode", preferences.getStringOr("carsize", "-"));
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
                jsonParams.put("shifton", preferences.hasTrueValue("shiftrun"));
                jsonParams.put("shifttime", TariffUtils.getShiftTime(preferences, this));

                jsonParams.put("breaksec", ShiftStore.getBreakSeconds(preferences));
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
        final String activeDriver = preferences.getStringOr("taxidriver", "admin");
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
     * The drive is paused (togglePause) unless both isSoundOn and isTollRoad are set. The split
     * dialog is shown in every case.
     */
    public void showSplitPaymentDialog() {
        Log.e("TAXI", "SPLITPAYMENT");
        if (!isSoundOn || !isTollRoad) {
            togglePause();

        }

        SplitPriceDialog resultPayments = new SplitPriceDialog();
        resultPayments.show(getSupportFragmentManager(), "split_price_dialog");

    }

    @Override
    public void onShiftRefresh() {
        try {
            UserDatabase userDb = new UserDatabase(this);
            String sellMode = preferences.getStringValue("taxidriver", false);
            String driverName = userDb.getDisplayName(sellMode);
            TextView userField = (TextView) findViewById(R.id.current_user);
            if (preferences.hasTrueValue("shiftrun")) {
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
     * contract choice first when start_with_contract is set. A running meter goes to payment or
     * stops; a paused one (isTollRoad) is resumed and a waiting one (isSoundOn) leaves waiting.
     * Without a shift, the shift prompt is shown.
     */
    public void routeToStartScreen() {
        if (taxiMode && !preferences.hasTrueValue("defaulchoosed")) {
            DefaultTariffDialog.show(this);
        } else if (taxiMode && AppUtils2.isMockLocationEnabled(getApplicationContext())) {
            showMockLocationWarning();
        } else if (taxiMode && !AppUtils2.isNetworkTimeEnabled(getApplicationContext())) {
            showNetworkTimeWarning();
        } else if (preferences.hasTrueValue("shiftrun")) {
            if (!running) {
                if (preferences.hasTrueValue("start_with_contract")) {
                    chooseNextScreen();
                } else {
                    startDriving();
                }
            } else if (isVibrate) {
                if (preferences.isTrueDefault("showpaymenu")) showSplitPaymentDialog();
                else toggleDrive(true, false);
            } else if (running && !isSoundOn && !isTollRoad) {
                if (preferences.isTrueDefault("showpaymenu")) showSplitPaymentDialog();
                else toggleDrive(true, false);

            } else if (running && isTollRoad) togglePause();
            else if (isSoundOn) {
                sendWaiting();
            }
        } else {
            showShiftRequiredDialog();
        }
    }

    /**
     * The key and value are not used; any change just refreshes the taxi info.
     */
    @Override
    public void onDone(String key, String value) {
        new StringBuilder().append("Call update 8 ").append(key);
        updateNavigationMenu();

    }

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

    /** The opened drawer checks in (refreshDisplay) and shows the groups for the current mode. */
    private void refreshDrawerState() {
        refreshDisplay();
        updateNavigationMenu();
    }

    public void refreshDisplay() {
        Log.e("POST", "UPDATE TO SERVER!");
        // Settings closes through this call: no fragment counts as open, and the chosen driver shows.
        onUserChanged();
        try {
            final RestPostTask rpt = new RestPostTask(this, subscribed, AppUtils2.buildRequestData(getApplicationContext()),
                    this, false, "", "LOGIN");
            rpt.execute("");
            // driveCount is read from preferences right after the post starts, not from the post's
            // result.
            driveCount = preferences.getIntPref("drivecount");
        } catch (Exception ex) {
            Log.e("POST", ex.toString());
        }
        // The layout is chosen at start, so a mode changed in the drawer or in settings restarts
        // the screen, as onSettingsChanged does.
        if (preferences.hasTrueValue("taximode") != taxiMode) {
            restartApp();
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
                updateBottomNav(FareMode.NORMAL);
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

	/**
	 * A receipt goes into its trip's row once the meter has stopped: while it runs, the receipt
	 * is a split part and the stored id still names the previous trip.
	 */
	public void finishTrip(long tripId) {
		if (!running) {
			persistReceipt(tripId);
		}
	}

	public void persistReceipt(long tripId) {

		try {
			Gson gson = new Gson();
			String jsonString = gson.toJson(currentTrip);
			// The trip is serialized, read back and serialized again, so the stored JSON holds
			// only what Gson can rebuild as a TaxiReceipt.
			TaxiReceipt rec  =  gson.fromJson(jsonString, TaxiReceipt.class);
			String jsonstring2 = gson.toJson(rec);
			TripDatabase database2 = TripDatabase.getInstance(this);
			database2.updateReceipt(tripId, jsonstring2, String.valueOf(currentTrip.totalPriceIncludeAll));
			DebugPrefs myl = new DebugPrefs(this.getApplicationContext());
			myl.saveReceipt(currentTrip);
		} catch (Exception e) {
			Log.e("RECEIPE",e.toString());
		}


	}

    public void refreshExtraFees() {
		double minPrice = 0.0;
		try {
			minPrice = preferences.getDoubleOr("minfare",0.00);
			// In airport mode the airport minimum replaces the normal minimum fare. If reading
			// fails, minPrice keeps whatever was read before the failure, starting at 0.0.
			if (airportMode) {
				minPrice = preferences.getDoubleOr("airportmin",0.00);
			}
		}catch (Exception e) {}

		preferences.getDoubleOr("soldidiscount",0.00);
		// The four extra-fee slots are refreshed in order 1 to 4, each with its enabled flag
		// passed negated.
		fareCalculator2.updateExtraFeeInfo(loadEntryText(1), !this.e1Enabled, this.extraFeeList, preferences, minPrice);
		fareCalculator2.updateExtraFeeInfo(loadEntryText(2), !this.e2Enabled, this.extraFeeList, preferences, minPrice);
		fareCalculator2.updateExtraFeeInfo(loadEntryText(3), !this.e3Enabled, this.extraFeeList, preferences, minPrice);
		fareCalculator2.updateExtraFeeInfo(loadEntryText(4), !this.e4Enabled, this.extraFeeList, preferences, minPrice);

    }

	public void showTariffDialog() {
        DefaultTariffDialog.show(this);
    }

	@Override
	public void updateGpsTracking() {
		try {
			// Location updates run only with GPS on and OBD off. Otherwise any registered listener
			// is removed.
			if (preferences.isGpsAlwaysOn() && !preferences.isOdb()) {
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				gpsListener = new GpsLocationListener();
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				String bestProvider = locationManager.getBestProvider(criteria, false);
				// Either fine or coarse permission is enough to continue. With neither, nothing is
				// registered and the request is made only if it hasn't been asked before.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Ask for location permission only once
					if (!preferences.getBooleanRaw("bglocqdone")) {
						PermissionHelper.requestBackgroundLocation(false, this);
					}
					return;
				}
				locationManager.getLastKnownLocation(bestProvider);
				// Updates arrive at most every 5000 ms and only after 5.5 m of movement, always
				// from the GPS provider whatever the best provider is.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5.5F, gpsListener);
			} else {
				GpsLocationListener listener = gpsListener;
				if (listener != null) {
					LocationManager manager = locationManager;
					if (manager != null) {
						manager.removeUpdates(listener);
					}
				}
				locationManager = null;
			}
		} catch (Exception e) {
			Log.e("TaxiMetter", "ActiveGPS error " + e.toString());
		}
	}

	public void togglePause() {
		// Pause and resume do nothing unless a ride is running. isTollRoad is the paused flag
		// here.
		if (!running) {
			return;
		}
		Button pauseButton = (Button) findViewById(R.id.bigpause);
		if (!isTollRoad) {
			isTollRoad = true;
			TextView taxiState = (TextView) findViewById(R.id.taxistate);
			if (preferences.hasTrueValue("taximode")) {
				taxiState.setText(R.string.taxi_on_hold);
			}
			updateBottomNav(FareMode.WAITING);
			setNormalPowerMode();
			Intent pause = new Intent();
			// The broadcast goes to the OBD or GPS service, matching whichever source the ride
			// uses. The "state" extra carries the command.
			if (preferences.isOdb()) pause.setAction("com.syrazo.taximetter.obdservice.quarotec");
			else
			pause.setAction("com.syrazo.taximetter.gpsservice.quarotec");
			pause.putExtra("state", "pause");
			LocalBroadcastManager.getInstance(this).sendBroadcast(pause);
		} else {
			isTollRoad = false;
			updateBottomNav(FareMode.RUNNING);
			TextView taxiState = (TextView) findViewById(R.id.taxistate);
			if (preferences.hasTrueValue("taximode")) {
				taxiState.setText(R.string.taxi_on_reserver);
			}
			keepScreenOn();
			Intent resume = new Intent();
			if (preferences.isOdb()) resume.setAction("com.syrazo.taximetter.obdservice.quarotec");
			else
			resume.setAction("com.syrazo.taximetter.gpsservice.quarotec");
			resume.putExtra("state", "resume");
			LocalBroadcastManager.getInstance(this).sendBroadcast(resume);
		}
	}

	@Override
	public void showHistory() {
		detailViewOpen = false;
		// The main view is reset before the history fragment is pushed, so it opens over a clean
		// screen.
		removeRouteOverlays();
		pushFragment(fragmentForTag("HISTORY"), true, "HISTORY");
	}

	public void sendWaiting() {
        // The waiting state is sent if either a ride is running or it is paused. It returns only
        // when both are false.
        if (!running && !isTollRoad) {
            return;
        }
		Intent visible = new Intent();
		if (preferences.isOdb()) visible.setAction("com.syrazo.taximetter.obdservice.quarotec");
		else
		visible.setAction("com.syrazo.taximetter.gpsservice.quarotec");
		visible.putExtra("state", "waiting");
		LocalBroadcastManager.getInstance(this).sendBroadcast(visible);
		fareCalculator2.setTaxiState(getString(R.string.taxi_on_waiting));
		// With a fixed price the tariff header is hidden while waiting.
		if (fixedPrice)	{
            findViewById(R.id.tarifheadertext).setVisibility(View.GONE);
		}
	}

	public void updateBottomNav(FareMode state) {
        // The bottom bar is only relabelled in taxi mode.
        if (!taxiMode) return;
		if (state == FareMode.NORMAL) {
            BottomNavigationView navigation = findViewById(R.id.BottomnavigationView);
            if (navigation != null) {
				final Menu menu1 = navigation.getMenu();
				menu1.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_start));
				menu1.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_route_black));
				tintMenuIcon(this, menu1.findItem(R.id.navigation_start), R.color.White);
				menu1.findItem(R.id.navigation_payment).setTitle(getString(R.string.payment));
			}
		} else if (state == FareMode.WAITING) {
			BottomNavigationView navigation = findViewById(R.id.BottomnavigationView);
            if (navigation != null)  {
				final Menu menu2 = navigation.getMenu();
				menu2.findItem(R.id.navigation_start).setTitle(getString(R.string.cont));
				menu2.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_route_black));
				tintMenuIcon(this, menu2.findItem(R.id.navigation_start), R.color.Yellow);
			}
        // dialogShown is set on WAITING even when the navigation view is missing.
        dialogShown = true;
		} else if (state == FareMode.RUNNING) {
		BottomNavigationView navigation = findViewById(R.id.BottomnavigationView);
		if (navigation != null) {
			final Menu menu3 = navigation.getMenu();
			menu3.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_stop));
			menu3.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_stop));
			tintMenuIcon(this, menu3.findItem(R.id.navigation_start), R.color.LRed);
		}

	}
    }

	@Override
	public void onLoggedIn() {
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle(getString(R.string.login_ok))
				.setMessage(getString(R.string.welcome))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(android.R.drawable.ic_dialog_info).show();
	}

    public void toggleNbMode() {
        String pressed = "NB PRESS:" +priceMode;
		Log.e("cannotdo", "ChangeNB" );

        // Changing price mode is refused during a ride.
        if (running) {
            AppUtils.showToast(getResources().getString(R.string.cannotdo),this);
            return;
        } else {
			resetExtraFees();
            // Mode 10 and 20 swap. Any other stored value becomes 10.
            if (priceMode == 10) {
                preferences.setIntPref("taxipricemode",20);
            } else if(priceMode == 20) {
				preferences.setIntPref("taxipricemode",10);
			} else {
				preferences.setIntPref("taxipricemode",10);
            }
                // Mode 20 reads the alternate rate table and every other mode the normal one. The
                // first entry becomes the active rate.
                priceMode = preferences.getIntPref("taxipricemode");
                if (priceMode == 20) {
                    tariffs = preferences.getNightTariffs();
                    activeRate = tariffs[0];
                } else {
                    tariffs = preferences.getTariffs();
                    activeRate = tariffs[0];
                }

                fareCalculator2.refreshPriceMode();
        }
        String rate = "ACTIVERATE " + activeRate;
	}

	/**
	 *
	 * @param type  DISTANCE, TIME, TIMEANDDISTANCE or another drive mode
	 * @param onChange
	 * @param index
	 * @param useFare
	 * @param enable
	 */

	public void changeTaxiDriveMode(EventType type,boolean onChange,int index,boolean useFare, boolean enable) {
        String called = "ChangeTaxiDriveMode called" + type + "ActiveRate:"+activeRate;
        // Custom fees are cleared and persisted as off on every call, including while a ride is
        // running.
        Boolean off = Boolean.FALSE;
        customFeesOnUse = off;
		preferences.setBooleanAsString("customfeesonuse", off);
        String ret = "2:" +customFeesOnUse;
		 // onChange skips the rate lookup and defaults below and hands everything to
		 // applyFareSettings.
		 if (onChange) {
				 applyFareSettings(type,useFare,enable);
		} else if (!running) {
			 resetExtraFees();
			 Log.e("EXTARS","RESET");
			 tariffs = preferences.getTariffs();
			 nightTariffs = preferences.getNightTariffs();
			 int id = 0;
			 if (priceMode == 20) id = 1;
			 if (index == 0) {
				 // BASE TARIFF
				 if (id == 0) {
					 activeRate = tariffs[0];
				 } else {
					 activeRate = nightTariffs[0];
				 }

			 } else {
				 // Index 0 and index 1 both select the first rate, and index n selects element
				 // n-1, so index 3 gives element 2. An index past the end of the rate array throws
				 // here.
				 int index2 = index-1;
				 if (id == 0) {
					 activeRate = tariffs[index2];
				 } else {
					 activeRate = nightTariffs[index2];
				 }
			 }
			 String save = "save FARE to settings " + activeRate;
			 String set = "SET ACTIVERATE:" + activeRate;
			 // Every custom-fee key is reset to its default first, so each mode below only sets
			 // the keys it differs on. TIME leaves distancefeeenabled at the true set here.
			 preferences.setDoublePref("activerate",activeRate);
			 preferences.setBooleanAsString("timebased",false);
			 preferences.setBooleanAsString("timeanddistance",false);
			 preferences.setBooleanAsString("nostartfee",false);
			 preferences.setDoublePref("customstartfee",0.00);
			 preferences.setDoublePref("customfistancefee",0.00);
			 preferences.setBooleanAsString("customdfeeenabed",false);
			 preferences.setBooleanAsString("customstarfeeenabled",false);
			 preferences.setBooleanAsString("distancefeeenabled",true);
			 preferences.setBooleanAsString("customtimefee",false);
			 preferences.setDoublePref("customtimefeevalue",0.00);
			 if (type == EventType.DISTANCE) {
			     preferences.setBooleanAsString("timebased",false);
			     preferences.setBooleanAsString("timeanddistance",false);
			     preferences.setBooleanAsString("nostartfee",false);
			     preferences.setDoublePref("customstartfee",0.00);
			     preferences.setBooleanAsString("distancefeeenabled",true);
			 } else if (type == EventType.TIME) {
			     preferences.setBooleanAsString("timebased",true);
			     preferences.setBooleanAsString("timeanddistance",false);
			     preferences.setBooleanAsString("nostartfee",false);
			     preferences.setDoublePref("customstartfee",0.00);
			 } else if (type == EventType.TIMEANDDISTANCE) {
				 preferences.setBooleanAsString("timebased",false);
				 preferences.setBooleanAsString("timeanddistance",true);
				 preferences.setBooleanAsString("nostartfee",false);
				 preferences.setDoublePref("customstartfee",0.00);
				 preferences.setBooleanAsString("distancefeeenabled",true);
			 } else {
				 // Modes other than the three above get the reset defaults first and are then
				 // adjusted by applyFareSettings.
				 applyFareSettings(type,useFare,enable);
			 }
		 }
         String test = "reload from ACTIVITY 1 " + activeRate;
        // This runs even when the ride is running and onChange is false, so the GUI is redrawn
        // with the unchanged rate. The flag passed is true only for price mode 20.
        fareCalculator2.updateGui(preferences, !(priceMode != 20),activeRate);

	}

	public void startObdDrive() {
        // The start buttons are hidden before the OBD check, so they stay hidden even when OBD is
        // off.
        final AppCompatButton testButton = (AppCompatButton)findViewById(R.id.startPrivateDrive);
        final AppCompatButton startWorkButton = (AppCompatButton) findViewById(R.id.startWorkDrive);
        final AppCompatButton bigStopButton3 = (AppCompatButton)findViewById(R.id.bigStopButton);
        if (testButton != null) {
            testButton.setVisibility(View.GONE);
        }
        if (startWorkButton != null) {
            startWorkButton.setVisibility(View.GONE);
		}


		if (!preferences.isOdb())
			{
				Log.e("START", "NOOBD ENABLED!");
				return;
		}
		try {
                if (obdClient == null) {
                    obdClient = null;
                    obdClient = new BluetoothService(QuarotecMainActivity.this);
                }
                if (obdClient.getAdapter() == null) {
                    AppUtils.showToast("Bluetooth is not available on this device", QuarotecMainActivity.this);
                    stopRide(true);
                } else if (obdClient != null) {
				// A disabled adapter only triggers the enable request (request code 3030). No ride
				// is started on this path.
				if (!obdClient.getAdapter().isEnabled()) {
					Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					try {
						QuarotecMainActivity.this.startActivityForResult(enableBt, 3030);
					} catch (Exception e) {
						AppUtils.showToast("Unable to open Bluetooth settings!", QuarotecMainActivity.this);
					}
				} else {
					// Auto-connect needs a saved device name that is non-empty, doesn't contain
					// the "not set" text and has no "-". Any other value falls through to the
					// chooser dialog.
					if (preferences.hasTrueValue("autoconnect") && !preferences.getBtName().isEmpty() && !preferences.getBtName().contains(QuarotecMainActivity.this.getString(R.string.not_set))
							&& !preferences.getBtName().contains("-")) {
						StringPairHelper.handleFirst("TaxiMetter", "we have LIFT on! device:" + preferences.getBtName());
						QuarotecMainActivity.this.refreshStatusIcon();
						TextView pollstate = (TextView) findViewById(R.id.pollstate);
						pollstate.setVisibility(View.VISIBLE);
						pollstate.setText(QuarotecMainActivity.this.getString(R.string.waiting_obd));
						ProgressBar pbar = (ProgressBar) findViewById(R.id.progressBarWait);
						pbar.setVisibility(View.VISIBLE);
						startObdService(preferences.getBtName());
						obdConnecting = true;
					} else {
						// We need to show choose dialog
						StringPairHelper.handleFirst("TaxiMetter", "BTH device is not saved!");
						final Dialog dialog = new Dialog(QuarotecMainActivity.this, R.style.TaxiDialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.pairedbthdevs);
						dialog.setCancelable(true);
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0, int keyCode,
												 KeyEvent event) {
								// Back cancels the chooser and stops the ride rather than only
								// closing the dialog.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									StringPairHelper.handleFirst("TaxiMetter", "Cancel bthselect");
									if (dialog.isShowing()) {
										dialog.cancel();
									}
									QuarotecMainActivity.this.stopRide(true);
									return true;
								}
								return false;
							}
						});
						final Spinner btspin = (Spinner) dialog.findViewById(R.id.btdeviceSpinner);
						List<String> bthdevs = new ArrayList<String>();
						ArrayList<BluetoothDevice> btHdevies = obdClient.getPairedDevices();
						// When the paired list is null, nothing below runs and the dialog is never
						// shown.
						if (btHdevies != null) {
							Iterator iterator = btHdevies.iterator();
							while (iterator.hasNext()) {
								BluetoothDevice value = (BluetoothDevice) iterator.next();
								StringPairHelper.handleFirst("TaxiMetter", "Loopa BTHD:" + value.getName());
								bthdevs.add(value.getName());
							}
							ArrayAdapter<String> adapter = new ArrayAdapter(QuarotecMainActivity.this, android.R.layout.simple_spinner_item, bthdevs);
							adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
							btspin.setAdapter(adapter);
							Button close = (Button) dialog.findViewById(R.id.BbthDialogClose);
							if (close != null) {
								close.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(android.view.View arg0) {
										QuarotecMainActivity.this.stopRide(true);
										dialog.cancel();
									}
								});
							}
							Button addNew = (Button) dialog.findViewById(R.id.BbthPairNew);
							if (addNew != null) {
								addNew.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(android.view.View arg0) {
										dialog.cancel();
										// Open Settings.
										QuarotecMainActivity.this.stopRide(true);
										// The ride is stopped before Bluetooth settings open with
										// request code 3032, so pairing a new device never leaves
										// a half-started ride.
										try {
											QuarotecMainActivity.this.startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
													3032);
										} catch (Exception e) {
											AppUtils.showToast("Unable to open Bluetooth settings, try open manually", QuarotecMainActivity.this.getApplicationContext());
										}
									}
								});
							}
							Button connect = (Button) dialog.findViewById(R.id.BbthConnect);
							// With no paired devices, a placeholder entry is added and Connect is
							// disabled, so the placeholder can never be used as a device name.
							if (btHdevies.size() <= 0) {
								bthdevs.add("No device");
								if (connect != null) {
									connect.setEnabled(false);
								}
							} else if (connect != null) {
								connect.setEnabled(true);
							}
							if (connect != null) {
								connect.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(android.view.View v) {
										StringPairHelper.handleFirst("TaxiMetter", "Try connect BTH device:" + btspin.getSelectedItem().toString());
										dialog.cancel();
                                        testButton.setVisibility(View.GONE);
                                        startWorkButton.setVisibility(View.GONE);
                                        if (!QuarotecMainActivity.this.taxiMode) {
											bigStopButton3.setVisibility(View.VISIBLE);
                                        }
                                        android.widget.TextView pollstate = (android.widget.TextView) QuarotecMainActivity.this.findViewById(R.id.pollstate);
										pollstate.setVisibility(android.view.View.VISIBLE);
										pollstate.setText(QuarotecMainActivity.this.getString(R.string.starting));
										// The ride is marked running before the service starts, so
										// pause and waiting broadcasts are accepted while it
										// connects.
										QuarotecMainActivity.this.running = true;
										android.widget.ProgressBar pbar2 = (android.widget.ProgressBar) QuarotecMainActivity.this.findViewById(R.id.progressBarWait);
										pbar2.setVisibility(android.view.View.VISIBLE);
										// This client, built on the application context, replaces
										// the one used to list devices. The MAC is looked up from
										// the chosen name and saved with it.
										obdClient = new BluetoothService(QuarotecMainActivity.this.getApplication().getApplicationContext());
										String mac = obdClient.findAddressByName(btspin.getSelectedItem().toString());
										QuarotecMainActivity.this.saveObdDevice(btspin.getSelectedItem().toString(), mac);
										QuarotecMainActivity.this.startObdService(btspin.getSelectedItem().toString());
										QuarotecMainActivity.this.obdConnecting = true;
									}
								});
							}
							dialog.show();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception in this setup turns OBD off in the saved settings, so later starts
			// return early until it is enabled again.
			AppUtils.showToast("Sorry you device seems not support Bluetooth!", QuarotecMainActivity.this);
			stopRide(true);
			refreshStatusIcon();
			preferences.setOdb(false);

		}
	}

	@Override
	public void openExtras() {
		// All fragments are popped first, so the extras screen always sits directly on the main
		// view.
		popAllFragments();
		pushFragment(fragmentForTag("EXTRASET"), true, "EXTRASET");
	}

    /**
     * The done flag is saved right after show(), not in the button handlers. So dismissing the
     * dialog without choosing still counts as answered, and no consent is set in that case.
     */
    public void showEuConsentDialog() {
        //if query is done, do not show it again anymore
        if (preferences.hasTrueValue("eu_consent_query_done")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialog2);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.custom_alert, null);

        TextView textViewInfo = alertLayout.findViewById(R.id.textmsg);
        TextView title = alertLayout.findViewById(R.id.exemptionSubHeading4);
        title.setText(getString(R.string.consent_header));
        textViewInfo.setText(getString(R.string.consent_description));
        final CheckBox skipCheckBox = alertLayout.findViewById(R.id.skip);
        skipCheckBox.setVisibility(View.GONE);
        ImageView img = alertLayout.findViewById(R.id.imageViewSmiley);
        img.setVisibility(View.GONE);
        ImageView imgq = alertLayout.findViewById(R.id.imageViewSad);
        imgq.setVisibility(View.GONE);
        builder.setCustomTitle(alertLayout).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Analytics storage and ad storage are always set together, both denied here and
                // both granted below.
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                preferences.setBooleanAsString("eu_consents_allow_analytics", false);
                analytics.setConsent(consents);
            }
        }).setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                preferences.setBooleanAsString("eu_consents_allow_analytics", false);
                analytics.setConsent(consents);
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();

        // Make sure this will not show up again
        preferences.setBooleanAsString("eu_consent_query_done", true);
    }

    /**
     * The action is chosen by isOdb(), so the stop goes to either the OBD service action or the
     * GPS one, never both. The stop travels as the JSON text in "appendpoint".
     */
    @Override
    public void onStopSent(JSONObject object) {
        Intent intent = new Intent();
        if (preferences.isOdb()) {
            intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }
        intent.putExtra("appendpoint", object.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        StringPairHelper.handleFirst("StopQuery", "SEND BROADCAST DONE");
    }

    /**
     * All steps share one try block. If an earlier clear() throws, the later ones are skipped and
     * only a log line remains.
     */
    public void signOutAll() {
        try {
            if (apiClientA != null)
                apiClientA.clear();

            if (apiClientB != null)
                apiClientB.clear();

            if (firebaseAuth != null)
                firebaseAuth.signOut();
        } catch (java.lang.Exception e) {
            Log.e("FLEET", e.toString());
        }
    }

    @Override
    public void setLoading(final boolean loading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.VISIBLE);
                } else {
                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs only with unlimited access, either the static flag or the "unlimit" preference. The
     * call itself goes through firebaseAuth, so nothing is sent while that is null.
     */
    public void signInAnonymously() {
        Log.e("FLEET", "TRY LOGIN");
        if (subscribed || preferences.hasTrueValue("unlimit")) {
            try {
                auth = FirebaseAuth.getInstance();
                String packageName = getApplicationContext().getPackageName();
                if (firebaseAuth != null)
                    firebaseAuth.signInAnonymously()
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign in success, send the last known location
                                        Log.e("FLEET", "signInAnonymously:success");
                                        firebaseAuth.getCurrentUser();
                                        // lastLocation is null until a first fix arrives and is
                                        // passed on as is.
                                        sendLocationToFirebase(lastLocation);
                                        sendLocationToFirebase2(lastLocation);
                                    } else {
                                        Log.e("FLEET", "signInAnonymously:failure", task.getException());
                                    }
                                }
                            });
            } catch (java.lang.Exception e) {
                Log.e("FLEET", e.toString());
            }
        }
    }

    /**
     * Clears the previous markers first, so only the newest point is shown.
     */
    public void appendPointIcon(GeoPoint point, String name, boolean isTarget) {
        StringPairHelper.handleFirst("TaxiMetter", "APPEND POINT ICON");
        if (pointsOverlay != null) {
            pointsOverlay.getItems().clear();
        }
        Drawable icon = null;
        if (isTarget) {
            icon = ContextCompat.getDrawable(this, R.drawable.goald);
        } else {
            icon = ContextCompat.getDrawable(this, R.drawable.marker_via);
        }
        Marker marker = new Marker(mapView);
        // Anchoring at (0.5, 1.0) puts the bottom centre of the icon on the point, so the pin tip
        // marks the location.
        marker.setAnchor(0.5f, 1.0f);
        marker.setTitle(name);
        marker.setPosition(point);
        marker.setIcon(icon);
        pointsOverlay = new FolderOverlay();
        // osmdroid draws overlays in list order. Index 1 keeps this overlay above the first
        // overlay and below later ones. The list must already hold at least one overlay, or add(1,
        // ...) throws IndexOutOfBoundsException.
        mapView.getOverlays().add(1, pointsOverlay);
        if (pointsOverlay != null)
            pointsOverlay.add(marker);
        if (pointsOverlay != null)
            mapView.getOverlays().add(1, pointsOverlay);
        mapView.invalidate();
    }

    public void setTaxiStateText(String text) {
        // If the current layout has no taxistate view, the resulting exception is only logged.
        try {
            ((TextView) findViewById(R.id.taxistate)).setText(text);
        } catch (java.lang.Exception e) {
            Log.e("QuaneTro", e.toString());
        }
    }

    public void showToastMessage(String msg) {
        // Show at most one alert toast every 30 seconds
        if (System.currentTimeMillis() - lastPingTime < 30000) return;
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.alert_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        TextView text = (TextView) layout.findViewById(R.id.txtvw);
        text.setText(msg);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        lastPingTime = System.currentTimeMillis();
    }

    /**
     * Manual fare correction is offered only while a ride is running. The buttons send "addvalue"
     * or "removevalue" with the amount typed in.
     */
    public void showCorrectionDialog() {
        if (!running) return;
        final Dialog dialog = new Dialog(this, R.style.TaxiDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.correction);
        dialog.setCancelable(true);
        Button addvalue = (Button) dialog.findViewById(R.id.addvalue);
        addvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (preferences.isOdb()) {
                    intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                } else {
                    intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                }
                EditText value = (EditText) dialog.findViewById(R.id.value);
                intent.putExtra("state", "addvalue");
                new StringBuilder().append("VALUE:").append(value.getText().toString());
                // An empty field or a lone "." would make Double.valueOf throw, so those inputs
                // send zero instead.
                if (!value.getText().toString().equals("") && value.getText().length() > 0 && !value.getText().toString().equals(".")) {
                    intent.putExtra("value", Double.valueOf(value.getText().toString()));
                } else {
                    intent.putExtra("value", Double.valueOf("0.0").toString());
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                dialog.cancel();
            }
        });
        Button minusvalue = (Button) dialog.findViewById(R.id.decreasevalue);
        minusvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (preferences.isOdb()) {
                    intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                } else {
                    intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                }
                intent.putExtra("state", "removevalue");
                EditText value = (EditText) dialog.findViewById(R.id.value);
                new StringBuilder().append("VALUE:").append(value.getText().toString());
                if (!value.getText().toString().equals("") && value.getText().length() > 0 && !value.getText().toString().equals(".")) {
                    intent.putExtra("value", Double.valueOf(value.getText().toString()));
                } else {
                    intent.putExtra("value", Double.valueOf("0.0").toString());
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                dialog.cancel();
            }
        });
        Button close = (Button) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onSaveOdometer(int odoKm) {
        Intent intent = new Intent();
        if (preferences.isOdb()) {
            intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }
        intent.putExtra("state", "curodo");
        intent.putExtra("CURODO", odoKm);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void startShift() {
        // A second start while a shift is running is refused with a toast, so the running shift's
        // times are kept.
        if (preferences.hasTrueValue("shiftrun")) {
            AppUtils.showToast(getString(R.string.shiftrunning), this);
        } else {
            // All shift times and breaks are wiped before the dialog opens, so nothing from the
            // previous shift carries over into the new one.
            preferences.saveString("shiftstart", "");
            preferences.saveString("shiftend", "");
            preferences.saveString("shift_breaks", "");
            preferences.saveString("shift_break_start", "");
            preferences.saveString("shift_break_end", "");
            preferences.saveString("shiftbreak_startdate", "");
            preferences.setLongPref("shiftseconds", 0L);

            ShiftDialog shifts = new ShiftDialog(this, this);
            shifts.showStartShiftDialog(preferences);
            // Anonymous sign-in is tried only when "onlinestate" is "1".
            if (preferences.getStringOr("onlinestate", "0").equals("1")) {
                signInAnonymously();
            }
        }
    }

    /**
     * The notice is skipped once the user has ticked its checkbox ("checked" is saved, otherwise
     * "NOT"). getLaunchIntentForPackage returns null when the package is not installed. The
     * exception that follows is caught, and in that case the receipt is not posted, because
     * posting comes after the launch.
     */
    public void openIzettlePayment(final double paidCash) {
        try {
            if (preferences.getStringValue("skipIzetleWaring", false).contentEquals("checked")) {
                startActivity(getPackageManager().getLaunchIntentForPackage(
                        "com.izettle.android"));
                // The paid amount is narrowed to float for postReceipt.
                postReceipt("IZETLE-UNKNOW", lastReceiptId, (float) paidCash);
                finishTrip(tripDbId);
            } else {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
                LayoutInflater layout = LayoutInflater.from(this);
                @SuppressLint("InflateParams") final View alertLayout = layout.inflate(R.layout.checkbox, null);
                TextView textViewInfo = alertLayout.findViewById(R.id.textmsg);
                textViewInfo.setText(getString(R.string.izetle_desc));
                textViewInfo.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.black));
                final CheckBox skipCheckBox = alertLayout.findViewById(R.id.skip);
                builder.setView(alertLayout);
                builder.setTitle(getString(R.string.note))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    String checkBoxResult = "NOT";
                                    if (skipCheckBox.isChecked())
                                        checkBoxResult = "checked";
                                    preferences.saveString("skipIzetleWaring", checkBoxResult);
                                    startActivity(getPackageManager().getLaunchIntentForPackage(
                                            "com.izettle.android"));
                                    postReceipt("IZETLE-UNKNOW", lastReceiptId, (float) paidCash);
                                    finishTrip(tripDbId);
                                    receiptDialog.cancel();
                                } catch (java.lang.Exception e) {
                                    AppUtils.showToast("Sorry, unable to open payment GUI!",
                                            getApplicationContext());
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } catch (java.lang.Exception e) {
            Log.e("Izettle", e.toString());
        }
    }

    public void showInfoDialog(String title, String msgs) {
        AppUtils.showErrorDialog(title, msgs, getString(R.string.back), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("Main onActivityResult:").append(requestCode).append(":").append(resultCode);
        if (requestCode == 23984 && requestCode == 0) {
            if (resultCode == RESULT_OK) {
                AppUtils.showToast("JEE QRCODE RESULT " + data.getStringExtra("SCAN_RESULT"), this);
            }
            if (resultCode == RESULT_CANCELED) {
                AppUtils.showToast("QR result chanceled", this);
            }
        }
        // The result is forwarded to the fragment by tag. If that fragment is gone, the null
        // dereference is caught and logged.
        if (requestCode == 100) {
            try {
                Fragment f = getSupportFragmentManager().findFragmentByTag("NAVIGATE");
                f.onActivityResult(requestCode, resultCode, data);
            } catch (java.lang.Exception e) {
                Log.e("onActivityResult", e.toString());
            }
        }
        if (requestCode == 83377) {
            checkPermissions();
        }
        // ACCESS_BACKGROUND_LOCATION exists only from API 29. On older versions this result is
        // ignored.
        if (requestCode == 2384) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // continue if API level >= 29

                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.checkLocationPermission(this);
                } else {
                    // The startup step is marked done before checkPermissions() runs again.
                    AppState.getInstance().setState(AppState.StartupStep.BGLOCATION_DONE);
                    checkPermissions();
                }
            }
        }
        // The battery step counts as done whatever resultCode is.
        if (requestCode == 10202) {
            AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
            checkPermissions();
        }
        if (requestCode == 8000) {
            try {
                Fragment f = getSupportFragmentManager().findFragmentByTag("SETTINGS");
                f.onActivityResult(requestCode, resultCode, data);
            } catch (java.lang.Exception e) {
                Log.e("onActivityResult", e.toString());
            }
        }
        try {
            // The socket comes from the printer picker. Any failure while connecting or printing
            // clears the static socket.
            if (requestCode == 5300) {
                bluetoothSocket = PrinterList.getBluetoothSocket();
                if (bluetoothSocket != null) {
                    dataManager = new ReceiptPrinter(getBaseContext(), bluetoothSocket);
                    dataManager.print(currentReceipt);
                }
            }
        } catch (java.lang.Exception e) {
            AppUtils.showToast("Printer is not ready or is not supported", this);
            bluetoothSocket = null;
        }
        // Codes 4001, 4002 and 4003 all go to the same payment handler. A null Intent, which a
        // cancelled activity may return, is ignored.
        if (requestCode == 4001) {
            if (data != null) {
                handlePaymentResult(data.getExtras());
            }
        }
        if (requestCode == 4002) {
            if (data != null) {
                handlePaymentResult(data.getExtras());
            }
        }
        if (requestCode == 4003) {
            if (data != null) {
                handlePaymentResult(data.getExtras());
            }
        }
        if (requestCode == 9998) {
            new StringBuilder().append("CALL FROM SECOND! ").append(resultCode);
            // From the second screen, result 2 stops the ride and 3 starts it again. Other results
            // do nothing.
            if (resultCode == 2) {
                stopRide(true);
            } else if (resultCode == 3) {
                startProcedure2(true, true);
            }
        }
        if (requestCode == 9999) {
            updateNavigationMenu();
        }
        if (requestCode == 3030 || requestCode == 3032) {
            // Setup counts as complete only with RESULT_OK.
            if (resultCode == RESULT_OK) {
                startObdDrive();
            }
        }
        if (requestCode == 3033) {
            StringPairHelper.handleFirst("TaxiMEtter", "GPS IS NOW ENABLED");
            // GPS is treated as ready whatever resultCode is.
            updateGpsTracking();
        }
        if (requestCode == 3040) {
            StringPairHelper.handleFirst("TaxiMEtter", "HISTORY SEND:" + resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout == null)
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (fragmentOpen && !navigating) {
                fragmentOpen = false;
                navigating = false;
                setNavigationVisible(true);
                popAllFragments();
            } else if (navigating) {
                // Leaving navigation turns map auto-follow back on.
                autoFollow = true;
                reinitLocationOverlay();
                AppUtils.showToast(getString(R.string.locatemeon), this);
                setNavigationVisible(true);
                invalidateOptionsMenu();
                clearOverlays();
                navigating = false;
                try {
                    // The driveData panel is hidden in taxi mode and shown otherwise.
                    if (!taxiMode) {
                        LinearLayout dd = ((LinearLayout) findViewById(R.id.driveData));
                        dd.setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout dd = ((LinearLayout) findViewById(R.id.driveData));
                        dd.setVisibility(View.GONE);
                    }
                } catch (java.lang.Exception e) {
                    Log.e("driveData", e.toString());
                }
                invalidateOptionsMenu();
                super.onBackPressed();
            } else if (routeMode) {
                toggleDriveData();
                RouteRenderer.clearRoutes(mapView, pointsOverlay, routeLines);
                autoFollow = true;
                reinitLocationOverlay();
                AppUtils.showToast(getString(R.string.locatemeon), this);
                setNavigationVisible(true);
                invalidateOptionsMenu();
                routeMode = false;
            } else {
                super.onBackPressed();
            }
            popAllFragments();
        } catch (java.lang.Exception e) {
            Log.e("FRAGMNET", e.toString());
        }
        // A separate try block, so the driver label is refreshed even when the back handling above
        // fails.
        try {
            String driver = new UserDatabase(this).getDisplayName(preferences.getStringValue("taxidriver", false));
            TextView tvi = ((TextView) findViewById(R.id.current_user));
            // While a shift runs, the label is prefixed with the on-shift text.
            if (preferences.hasTrueValue("shiftrun")) {
                tvi.setText(getString(R.string.onshift) + " " + driver);
            } else {
                tvi.setText(driver);
            }
        } catch (java.lang.Exception e) {
            Log.e("FRAGMNET", "2:" + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are opened before super.onCreate because the theme choice below reads them.
        // The static field is replaced on every onCreate, so other classes reading it see the
        // latest activity's instance.
        preferences = new Settings2(this.getBaseContext(), "SyrazoQuarotec");
        final String p = this.getApplicationContext().getPackageName();

        active = preferences.hasTrueValue("daynight");
        nightMode = active;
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

            receiptFab = findViewById(R.id.receipe);

            receiptFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReceipt(false, false);
                }
            });
        } catch (Exception e) {
            reportError("receipeShow", e.toString());
        }


        // receiptFab is hidden in both modes at this point.
        if (preferences.hasTrueValue("taximode")) {
            if (receiptFab != null)
                receiptFab.hide();

        } else {
            if (receiptFab != null)
                receiptFab.hide();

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
                                onLocationUpdate(lastLocation, true);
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

            if (receiptFab != null)
                receiptFab.hide();


        } catch (Exception ex) {
            reportError(ex.toString(), "SETVISIBIITY");
        }


        // The layout may not contain a drawer. In that case the toggle is never attached and
        // setupDrawer sets up the action bar and the menu without it.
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
            setupDrawer();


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
                                            new Intent(Intent.ACTION_VIEW,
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
        if ((preferences.isOdb()) && isTorqueServiceRunning(this)) {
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
        EventLogger.logEvent(this, "main_screen_opened");
        EventLogger.logEvent(this, p);


    }

    // The tilt icon follows the stored "maptilt" setting, which the tilt item keeps up to date.
    private void initMenuState() {
        isLoaded = preferences.isTrueDefault("maptilt");
    }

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
        if (preferences.isOdb()) {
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
                String taxiKey = preferences.getStringOr("taxikey", "");
                String taxiUid = preferences.getStringOr("taxiuid", "");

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
                // In taxi mode the checks run in this order: a mock location app leads to
                // showMockLocationWarning, then network time being off leads to
                // showNetworkTimeWarning. After those, a running shift opens openNavigate and
                // anything else asks for a shift (showShiftRequiredDialog). Outside taxi mode openNavigate is
                // always used.
                if (taxiMode && AppUtils2.isMockLocationEnabled(getApplicationContext())) {
                    showMockLocationWarning();
                } else if (taxiMode && !AppUtils2.isNetworkTimeEnabled(getApplicationContext())) {
                    showNetworkTimeWarning();
                } else if (taxiMode && preferences.hasTrueValue("shiftrun")) {
                    openNavigate();
                } else if (!taxiMode) {
                    openNavigate();
                } else {
                    showShiftRequiredDialog();
                }
                break;
            case R.id.nav_taximode:
                // When "taximeterdisabled" is true, taxi mode cannot be entered from here at all.
                if (!preferences.hasTrueValue("taximeterdisabled")) {
                    if (!running) {
                        if (!taxiMode) {
                            // Work-drive is turned off before taxi mode is set, so the two modes
                            // are never both active.
                            preferences.setWorkDrive(false);
                            preferences.setBooleanAsString("taximode", true);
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
                if (preferences.hasTrueValue("shiftrun")) {
                    if (!running) {
                        new ShiftDialog(this, this).showEndShiftDialog(preferences);
                    } else {
                        Log.e("cannotdo", "cannotdo 3");
                        AppUtils.showToast(getString(R.string.cannotdo), this);
                    }
                } else {
                    AppUtils.showToast(getString(R.string.noshift), this);
                }
                break;
            case R.id.nav_start_break:
                if (preferences.hasTrueValue("shiftrun")) {
                    Date currentDatetime = new Date();
                    DateFormat df = new SimpleDateFormat("HH:mm");
                    // Both formats use the device's default locale and time zone.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentTime = df.format(currentDatetime);
                    String currentDate = formatter.format(currentDatetime);
                    if (!preferences.hasTrueValue("shiftbreak")) {
                        preferences.setBooleanAsString("shiftbreak", true);
                        // Breaks are appended into one text. Once earlier breaks exist, the new
                        // entry starts with ", " as a separator. For example, a break at 12:30
                        // after an earlier one stores ", <shiftpause text> 12:30 - ", and the end
                        // time is added later.
                        if (preferences.getStringOr("shift_breaks", "").length() > 1) {
                            preferences.saveString("shift_break_start", ", " + getString(R.string.shiftpause) + " " + currentTime + " - ");
                            preferences.saveString("shiftbreak_startdate", currentDate);
                        } else {
                            preferences.saveString("shift_break_start", getString(R.string.shiftpause) + " " + currentTime + " - ");
                            preferences.saveString("shiftbreak_startdate", currentDate);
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
                if (!preferences.hasTrueValue("shiftrun")) {
                    new ShiftDialog(this, this).showStartShiftDialog(preferences);
                    // This is called as soon as showStartShiftDialog returns, whatever the user
                    // then chooses in the dialog.
                    if (preferences.getStringOr("onlinestate", "0").equals("1")) {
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
                        preferences.setWorkDrive(false);
                        preferences.setBooleanAsString("taximode", false);
                        preferences.setBooleanAsString("timebased", false);
                        preferences.setBooleanAsString("timeanddistance", false);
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
                    if (!fragmentOpen) {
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
                    mFirebaseAnalytics.logEvent("open_skuview", null);
                    Analytics.getInstance().logEvent("open_skuview");
                }
                break;


            case R.id.nav_showwidget:
                // This item toggles the overlay service. On start it also opens a map app, Waze if
                // "usewaze" is set and otherwise Google Maps.
                if (!isHeadDisplayRunning(this)) {

                    startService(new Intent(getBaseContext(), HeadDisplayService.class));

                    if (!preferences.hasTrueValue("usewaze")) {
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
                    preferences.setBooleanAsString("maptilt", false);
                } else {
                    isLoaded = true;
                    preferences.setBooleanAsString("maptilt", true);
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

                    if (preferences.getStringOr("onlinestate", "0").equals("1")) {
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
                if (!preferences.hasTrueValue("taximode")) {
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
            if (obdClient != null) {
                obdClient.disconnect();
            }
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
        fareCalculator2.sendActiveFareBroadcast();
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
            if (preferences.hasTrueValue("taximode")) {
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
                    moveToLastLocation(true);

                } else if (locationAccepted) {
                    setNavigationVisible(true);
                    moveToLastLocation(true);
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
                    moveToLastLocation(true);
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
                preferences.setBooleanPref("bglocqdone", true);
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_GRANTED);
                final Boolean bgLocationAccepted = perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (bgLocationAccepted) {
                    setNavigationVisible(true);
                    moveToLastLocation(true);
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
            updateShiftButton();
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
            e1Enabled = preferences.getBooleanFromStore("E1FeeMode");
            e2Enabled = preferences.getBooleanFromStore("E2FeeMode");
            e3Enabled = preferences.getBooleanFromStore("E3FeeMode");
            e4Enabled = preferences.getBooleanFromStore("E4FeeMode");
            e5Enabled = preferences.getBooleanFromStore("E5FeeMode");
            e6Enabled = preferences.getBooleanFromStore("E6FeeMode");
            e7Enabled = preferences.getBooleanFromStore("E7FeeMode");
            e8Enabled = preferences.getBooleanFromStore("E8FeeMode");
            airportMode = preferences.getBooleanFromStore("AirportMode");
            isSoundOn = preferences.getBooleanFromStore("WaitingMode");
            extraFeeList = preferences.getStringList("extrafee");
            transponderMode = preferences.hasTrueValue("transpondermode");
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
                getSupportActionBar().setTitle(preferences.getStringOr("headername", getString(R.string.quanetro)));
            } catch (Exception ex) {

            }
            try {
                // Waiting pricing is reapplied when a ride is running with waiting on, or whenever
                // isTollRoad is set.
                if ((running && isSoundOn) || isTollRoad) {
                    updateBottomNav(FareMode.WAITING);
                }
            } catch (Exception e) {
                Log.e("STATE", e.toString());
            }
            // Tracking is started only while the stored online state is "1". The taxi plan state
            // is read only in transponder mode and otherwise stays as it is.
            if (preferences.getStringOr("onlinestate", "0").equals("1")) {
                startTrackerIfNeeded();
                if (taxiMode) {
                    if (preferences.hasTrueValue("transpondermode")) {
                        planType = preferences.getStringOr("taxidstate", "FREE");
                    }

                }

            }
            try {
                // A break dialog still on screen is closed once the store says the shift break is
                // over.
                if (!preferences.getBooleanFromStore("shiftbreak")) {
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
        if (isFusedGpsRunning(this)) {
            Log.e("TaxiMetter", "onResume GET");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startProcedure2(false, true);
            final Intent intent = new Intent();
            if (preferences.isOdb()) {
                resumeOnObd(true);
                intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
            } else {
                resumeOnObd(false);
                intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
            }
            intent.putExtra("state", "resumedata");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (!isFusedGpsRunning(this) && !isTrackingServiceRunning(this)) {
            StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "return stop state");
            stopRide(false);
        }
        try {
            final IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            // setupActivity may have registered it already; LocalBroadcastManager would keep both.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(frontReceiver);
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
            if (preferences.hasTrueValue("autoconnect")) {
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
            if (preferences.hasTrueValue("newmessage")) {
                final String message = preferences.getStringOr("smsmessage", "-");
                showMessageDialog(getString(R.string.message), message, false);
            }
        } catch (Exception ex) {

        }
        // Messages open when the launch intent asks for them or when a new-ride or normal-message
        // flag is stored. A normal message opens INBOX, and anything else opens PENDING.
        try {
            final String startView = getIntent().getStringExtra("START_VIEW");
            final boolean newRide = preferences.hasTrueValue("newridemessage");
            final boolean normalMsg = preferences.hasTrueValue("normalmsg");
            final String rideID = preferences.getStringOr("latestride", "");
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
                preferences.setBooleanAsString("newridemessage", false);
                preferences.setBooleanAsString("normalmsg", false);
            }
        } catch (Exception ex) {
            Log.e("START_VIEW", "ERROR:" + ex.toString());
        }
        // The billing connection is started again on every resume.
        activityHelper.startConnection();
        refreshStatusIcon();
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
            minFee = preferences.getDoubleOr("minfare", 0);
            if (airportMode) {
                minFee = preferences.getDoubleOr("airportmin", 0);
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
        preferences.setBthSaved(show_name);
        preferences.setOdb(true);
        onSettingsChanged();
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
                if (preferences.getBooleanFromStore("unlimit")) {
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
            if (!preferences.hasTrueValue("usewaze")) {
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

    public void openSettings() {
        // The back stack is cleared first, so settings sits alone on it.
        popAllFragments();
        pushFragment(fragmentForTag("SETTINGS"), true, "SETTINGS");
    }

    public void toggleAirportMode() {
        // The service is told to toggle airport mode before the local flag changes. The OBD or GPS
        // action is chosen the same way as in onResume.
        final Intent intent = new Intent();
        if (preferences.isOdb()) {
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
            minFee = preferences.getDoubleOr("minfare", 0);
            if (airportMode) {
                minFee = preferences.getDoubleOr("airportmin", 0);
            }
        } catch (Exception ex) {
            Log.e("EXTRAS", ex.toString());
        }
        new StringBuilder().append("ACTIVE MINFEE:").append(minFee);
        // The boolean passed is the airport state before the toggle. Leaving airport mode passes
        // true with the normal minimum, and entering it passes false with the airport minimum.
        if (airportMode) {
            final double minFee3 = preferences.getDoubleOr("minfare", 0);
            fareCalculator2.updateExtraFeeInfo(
                    getString(R.string.airport),
                    true,
                    extraFeeList,
                    preferences,
                    minFee3
            );
            airportMode = false;

        } else {
            airportMode = true;
            final double minFee3 = preferences.getDoubleOr("airportmin", 0);
            fareCalculator2.updateExtraFeeInfo(
                    getString(R.string.airport),
                    false,
                    extraFeeList,
                    preferences,
                    minFee3
            );
        }
        // The active fare is broadcast only after the fee info has been updated.
        fareCalculator2.sendActiveFareBroadcast();
    }

    public void checkTaxiLock() {
        // Only the package com.syrazo.trippi.quarotec ends with taxi mode disabled, and the other
        // listed packages keep it. The result is stored even when false, and the country code is
        // refreshed only while the lock is set.
        if (preferences.hasTrueValue("taximeterlock")) {
            final String packName = getPackageName();
            boolean disable = packName.contentEquals("com.syrazo.trippi.quarotec");
            if (packName.contentEquals("com.syrazo.trippilite"))
                disable = false;
            if (packName.contentEquals("com.ewooks.quanetro"))
                disable = false;
            if (packName.contentEquals("com.syrazo.trippipro"))
                disable = false;
            preferences.setBooleanAsString("taximeterdisabled", disable);
            if (disable)
                disableTaxiMode();
            countryCode = AppUtils2.getCountryCode(this);
            new StringBuilder().append("DISABLE TAXI result:").append(disable);
        }
    }

    /**
     * Leaves taxi mode on a build where the taxi meter is locked: the settings the drawer's
     * normal-mode item writes, and a restart when the screen is in taxi mode now, as the layout is
     * chosen at start.
     */
    private void disableTaxiMode() {
        preferences.setWorkDrive(false);
        preferences.setBooleanAsString("taximode", false);
        preferences.setBooleanAsString("timebased", false);
        preferences.setBooleanAsString("timeanddistance", false);
        if (taxiMode) {
            restartApp();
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

    /**
     * Refuses to start while a drive is already running; returns before any state or view is
     * touched.
     */
    public void startDrive()
    {
        if(running)
        {
            Log.e("cannotdo","cannotdo 7");
            AppUtils.showToast(getString(com.syrazo.trippi.quarotec.R.string.cannotdo),this);
            return;
        }

        // zeroRun, the NORMAL fare mode, the zero fixed price and the cleared info texts are
        // applied before the saveInProgress check, so they take effect even when the start is
        // refused below.
        this.zeroRun = true;
        AppCompatButton workButton =  (AppCompatButton) findViewById( com.syrazo.trippi.quarotec.R.id.bigStopButton);
        AppCompatButton workButton22 = (AppCompatButton) findViewById( com.syrazo.trippi.quarotec.R.id.startWorkDrive);
        AppCompatButton startButton22 = (AppCompatButton) findViewById( com.syrazo.trippi.quarotec.R.id.startPrivateDrive);
        AppCompatButton startButton2 =  (AppCompatButton) findViewById( com.syrazo.trippi.quarotec.R.id.bigStartButton);

        updateBottomNav(FareMode.NORMAL);
        this.fixedPriceValue = 0;
        ((TextView) findViewById(com.syrazo.trippi.quarotec.R.id.exrainfo)).setText("");
        ((TextView) findViewById(com.syrazo.trippi.quarotec.R.id.daynight)).setText(getString(com.syrazo.trippi.quarotec.R.string.zerofee));
        TextView tfh = findViewById(com.syrazo.trippi.quarotec.R.id.tarifheadertext);
        tfh.setVisibility(View.GONE);


        new StringBuilder().append("SET FIXED:").append(fixedPriceValue);
        // While a save is in progress the start is refused: the work-drive flag, fixed and the
        // buttons are left as they were.
        if(saveInProgress)
        {
            StringPairHelper.handleFirst("STOP","PREVENT START");
            AppUtils.showToast(getString(com.syrazo.trippi.quarotec.R.string.save_in_progress),this);
        }
        else
        {
            preferences.setWorkDrive(false);
            // fixed is set before toggleDrive, so it stays true even if toggleDrive throws.
            fixed = true;
            // A null button from findViewById or a failure in toggleDrive is caught here and only
            // reported; nothing is rethrown, and buttons hidden before the failure stay hidden.
            try {
                toggleDrive(true, true);
                workButton22.setVisibility(View.GONE);
                startButton22.setVisibility(View.GONE);
                startButton2.setVisibility(View.GONE);
                // In taxi mode the stop button is not shown here.
                if(!taxiMode) workButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                reportError(e.toString(), "DRIVEBUTTONS");
            }
        }
    }

    protected void showOdometer() {

        StringPairHelper.handleFirst("TaxiMetter","SHOW ODO");
        // Nothing is shown in transponder mode combined with taxi mode.
        if(transponderMode && taxiMode)
        {
           return;
        }
        try {
            // The odometer appears only when the "odoenable" preference is true. Any exception,
            // including from preferences, is only printed.
            if(preferences.getBooleanFromStore("odoenable"))
            {
                StringPairHelper.handleFirst("TaxiMetter","SHOW ODO 2");
                // The fragment is created once and reused by later calls.
                if(currentFragment2 == null)
                {
                    currentFragment2 = new OdometerFragment();
                }
                replaceFragment(currentFragment2,true,"ODO");
                fragmentOpen = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose2() {
        // Goto settings here
        popAllFragments();
        Fragment settingsFragment = fragmentForTag("SETTINGS");
        pushFragment(settingsFragment,true,"SETTINGS");
    }

    public void showBreakDialog(long elapsedTime) {
        // Shown only when "shiftbreak" is true. Each call builds a new dialog and replaces the
        // breakDialog reference.
        if (preferences.hasTrueValue("shiftbreak")) {
            breakDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            breakDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            breakDialog.setContentView(com.syrazo.trippi.quarotec.R.layout.splash_break);
            // Not cancelable, so back or an outside tap cannot close it; endBreak through the
            // button is the only way out.
            breakDialog.setCancelable(false);

            Button sAlarmOff = breakDialog.findViewById(com.syrazo.trippi.quarotec.R.id.endbreakbutton);
            sAlarmOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endBreak();

                }
            });
            // The countdown starts before the dialog is shown.
            startBreakTimer(elapsedTime);
            breakDialog.show();
        }
    }

    public void showMessageDialog(String title, String text, boolean newRide) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        // There are four variants: newRide selects whether a ride-request button is added, and a
        // missing overlay permission adds a button that opens the overlay settings.
        if (!newRide) {
            if(!(Settings.canDrawOverlays(this))) {
                // Only this variant renders the text as HTML; the other three show it as plain
                // text.
                alertDialogBuilder.setTitle(title)
                        .setMessage(Html.fromHtml(text))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "newmessage" is cleared only through the OK button. Other
                                // buttons leave it set.
                                QuarotecMainActivity.preferences.setBooleanAsString("newmessage", false);
                            }
                        })

                        .setNeutralButton(getString(com.syrazo.trippi.quarotec.R.string.allowoverlay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The permission is checked again on click because it may have
                                // been granted since the dialog opened.
                                if(!(Settings.canDrawOverlays(getApplicationContext()))) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                                }
                            }

                        })

                        .setIcon(android.R.drawable.ic_dialog_email)
                        .show();
            }
            else {
                alertDialogBuilder.setTitle(title)
                        .setMessage(text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QuarotecMainActivity.preferences.setBooleanAsString("newmessage", false);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_email)
                        .show();
            }
        } else {
            if(!(Settings.canDrawOverlays(this))) {
                alertDialogBuilder.setTitle(title)
                        .setMessage(text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QuarotecMainActivity.preferences.setBooleanAsString("newmessage", false);
                            }
                        })

                        .setNeutralButton(getString(com.syrazo.trippi.quarotec.R.string.allowoverlay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(!(Settings.canDrawOverlays(getApplicationContext()))) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                                }
                            }

                        })


                        .setNegativeButton(getString(com.syrazo.trippi.quarotec.R.string.ride_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The pending ride list opens only when messagesEnabled; otherwise
                                // only a toast is shown.
                                if(messagesEnabled)
                                {
                                    RideListFragment rlf = new RideListFragment();
                                    Bundle args = new Bundle();
                                    args.putString("status","PENDING");
                                    rlf.setArguments(args);
                                    pushFragment(rlf,true,"MESSAGES");
                                    fragmentOpen = false;
                                }
                                else {
                                    AppUtils.showToast("Toiminto ei ole salittu, tässä tilassa", getApplicationContext());
                                }
                            }

                        })

                        .setIcon(android.R.drawable.ic_dialog_email)
                        .show();
            }
            else {
                alertDialogBuilder.setTitle(title)
                        .setMessage(text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QuarotecMainActivity.preferences.setBooleanAsString("newmessage", false);
                            }
                        })

                        .setNeutralButton(getString(com.syrazo.trippi.quarotec.R.string.ride_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(messagesEnabled) {
                                    RideListFragment rlf = new RideListFragment();
                                    Bundle args = new Bundle();
                                    args.putString("status", "PENDING");
                                    rlf.setArguments(args);
                                    pushFragment(rlf, true, "MESSAGES");
                                    fragmentOpen = false;
                                }
                                else {
                                    AppUtils.showToast("Toiminto ei ole salittu, tässä tilassa",getApplicationContext());
                                }
                            }

                        })

                        .setIcon(android.R.drawable.ic_dialog_email)
                        .show();
            }
        }
    }

    @Override
    public void restartApp()
    {
           // "hidesplash" is stored before finish so the relaunched instance skips the splash. The
           // second write below repeats the same value.
           preferences.setBooleanAsString("hidesplash",true);
          Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        // CLEAR_TOP reuses the existing task instead of stacking a second copy of the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        preferences.setBooleanAsString("hidesplash",true);
        hideSplash = true;
        // finish runs before the relaunch. If startActivity fails, the user is asked to restart
        // manually.
        finish();
        try {
            this.startActivity(intent);
        } catch (Exception e) {
            AppUtils.showToast("Unalbe to restart! Restart app manually!", this);
        }

    }

    public void showSumUpDialog(String title, String code) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        alertDialogBuilder.setTitle(title)
                .setMessage(code)
                .setNeutralButton( com.syrazo.trippi.quarotec.R.string.installsumup,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store app URI is tried first. If no app can handle it, the web store
                        // page is opened.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.kaching.merchant")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.kaching.merchant")));
                        }
                    }
                })
                .setPositiveButton( com.syrazo.trippi.quarotec.R.string.readmore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sumup.com/?a_aid=YOUR_AFFILIATE_ID"));
                        startActivity(intent);
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * The split dialog's "stop here": a running drive is stopped with toggleDrive(true, false) and
     * nothing is done otherwise.
     */
    @Override
    public void onStopRequested() {
        if(running)
        {
            toggleDrive(true,false);
        }
    }

    /* REQUEST PERMISSIONS */

    @SuppressLint("NewApi")
    public void requestPermissionsIfNeeded(boolean android10) {

        AppState.StartupStep state = AppState.getInstance().getState();
        Log.e("PERMISSION","CHECK PERMISSION CALED:"+android10);
        try{
            // Nothing is requested until the terms are accepted. A missing "showterms" value
            // counts as not yet accepted, and a failed read also aborts.
            if (preferences.getBooleanDefaultTrue("showterms")) {
                Log.e("PERMISSION","WAIT FIRST USER ACCEPTE TERMS!");
                return;
            }
        }
        catch (Exception e)
        {
            Log.e("PERMISSION",e.toString());
            return;
        }
        new StringBuilder().append("CHECK START:").append(state);
        List<String> permissions = new ArrayList<>();
        String message = getString(com.syrazo.trippi.quarotec.R.string.app_name)  + "permissions:";
        // Storage permissions are requested only below API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            Log.e("PERMISSION","QUERY ALSO FILE PERMSISSION!");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                message += "\nStorage access to read map tiles.";
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                message += "\nStorage access to store map tiles.";
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH);
            message += "\nBluetooth access";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            message += "\nBluetooth admin access";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_SETTINGS);
            message += "\nWrite settings access";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WAKE_LOCK);
            message += "\nWake LOCK";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
            message += "\nInternet access";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            message += "\nNetwork state access";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
            message += "\nReceive boot complete access";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            message += "\nAudio access";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
            message += "\nWifi state access";
        }
        // Both branches request the location group, fine and coarse location. Only the false
        // branch adds background location.
        if (android10) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission_group.LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission_group.LOCATION);
                message += "\nLocation access";
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                message += "\nLocation to show user location.";
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission_group.LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission_group.LOCATION);
                message += "\nLocation access";
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                message += "\nLocation to show user location.";
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                message += "\nLocation to show user location.";
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        // When every permission is already granted, no request is made; 124 is the request code
        // for this batch.
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
        }

    }

    @Override
    public void startNavigation(boolean external, String location, boolean hasFixedPrice, double fixedPrice) {
        // This local value shadows the unlimited field and is read fresh from preferences on every
        // call.
        boolean unlimited = preferences.getBooleanFromStore("unlimit");
        driveCount = preferences.getIntPref("drivecount");
        // Without a subscription, with no drives left (driveCount zero or negative) and without
        // the "unlimit" preference, only the store dialog is shown and no navigation or drive
        // starts.
        if (!subscribed && driveCount <= 0 && !unlimited) {
            activityHelper.showStoreDialog();
        } else {
            // A "NONAV" marker in location means a fixed price without navigation. location is
            // dereferenced only when hasFixedPrice is true, so it must be non-null in that case.
            if (hasFixedPrice && !location.contains("NONAV")) {
                // The price is stored before showFixedMode, so fixed mode starts with the new
                // value.
                this.fixedPriceValue = fixedPrice;

                if (!external) {
                    showFixedMode();
                    setNavigationVisible(true);
                    // Every navigation path clears "showheadwidget".
                    preferences.setBooleanAsString("showheadwidget", false);
                } else {
                    boolean waze = preferences.hasTrueValue("usewaze");
                    showFixedMode();
                    StringPairHelper.handleFirst("TaxiMetter", "Call LocateMe StartNavigate");
                    setNavigationVisible(true);

                    if (!waze) {
                        Uri gmmIntentUri = Uri.parse("google.navigation:" + location);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Restricting the intent to the maps package makes a missing app throw
                        // here instead of opening a chooser. Any exception is shown to the user
                        // and reported.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        try {

                            startActivity(mapIntent);
                        } catch (Exception e) {
                            AppUtils.showToast("Unable to open Google MAP!?", this);
                            reportError(e.toString(), "GOOGLE");

                        }
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?" + location));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            startActivity(intent);
                        }
                    }
                    preferences.setBooleanAsString("showheadwidget", false);
                    // The head display service is started only when it is not already running, so
                    // repeated navigations do not start it twice.
                    if (!isHeadDisplayRunning(this))
                        startService(new Intent(getBaseContext(), HeadDisplayService.class));
                }

            } else {
                if (hasFixedPrice && location.contains("NONAV")) {
                    new StringBuilder().append("MAIN APP SET price and start ").append(fixedPrice);
                    fixedPriceValue = fixedPrice;
                    showFixedMode();
                    setNavigationVisible(true);
                    preferences.setBooleanAsString("showheadwidget", false);
                } else {
                    // Without a fixed price, the drive is toggled with both flags false before
                    // navigation is shown and refreshed. A "NONAV" marker is not checked on this
                    // path.
                    if (!hasFixedPrice) {
                        if (!external) {
                            isConnectedGps = true;
                            toggleDrive(false, false);
                            StringPairHelper.handleFirst("TaxiMetter", "Call LocateMe StartNavigate");
                            setNavigationVisible(true);
                            reinitLocationOverlay();
                            preferences.setBooleanAsString("showheadwidget", false);
                        } else {

                            boolean waze = preferences.hasTrueValue("usewaze");
                            toggleDrive(false, false);
                            StringPairHelper.handleFirst("TaxiMetter", "Call LocateMe StartNavigate");
                            setNavigationVisible(true);
                            reinitLocationOverlay();
                            if (!waze) {
                                Uri gmmIntentUri = Uri.parse("google.navigation:" + location);
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                try {

                                    startActivity(mapIntent);
                                } catch (Exception e) {
                                    AppUtils.showToast("Unable to open Google MAP!?", this);
                                    reportError(e.toString(), "GOOGLE");
                                }
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?" + location));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                    startActivity(intent);
                                }
                            }
                            preferences.setBooleanAsString("showheadwidget", false);
                            if (!isHeadDisplayRunning(this))
                                startService(new Intent(getBaseContext(), HeadDisplayService.class));
                        }
                    }
                }
            }
        }
    }

    public void showSumUpResult(String title, String text, boolean success) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(com.syrazo.trippi.quarotec.R.layout.sumup_alert, null);


        TextView msg = dialogLayout.findViewById(com.syrazo.trippi.quarotec.R.id.textmsg);
        TextView conametxt = dialogLayout.findViewById(com.syrazo.trippi.quarotec.R.id.coname);
        // "-" is shown when "taxicoinfo" is not set.
        conametxt.setText(preferences.getStringOr("taxicoinfo","-"));
        ImageView smileyImage = dialogLayout.findViewById(com.syrazo.trippi.quarotec.R.id.imageViewSmiley);
        ImageView sadImage = dialogLayout.findViewById(com.syrazo.trippi.quarotec.R.id.imageViewSad);

        if (!success) {
            smileyImage.setVisibility(View.VISIBLE);
            sadImage.setVisibility(View.GONE);
        } else {
            smileyImage.setVisibility(View.GONE);
            sadImage.setVisibility(View.VISIBLE);
        }
        msg.setText(text);

        // The whole layout is passed as the custom title, and the dialog carries no message or
        // buttons of its own.
        alertDialogBuilder.setCustomTitle(dialogLayout).show();
    }

  /**
   * Warns only in taxi mode, and only when mock locations are enabled. The cancel button just
   * dismisses the dialog.
   */
  public void showMockLocationWarning() {
    if (taxiMode) {
      boolean mockedLocation = AppUtils2.isMockLocationEnabled(this);
      if (mockedLocation) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.moclocationapp))
                .setMessage(getString(R.string.disable_moclocation))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
      }
    }
  }

  /**
   * Clears the in-memory fee flags and writes each one to preferences, so a later read of
   * "E1FeeMode" through "AirportMode" also sees false.
   */
  public void resetExtraFees() {
    extraFeeList = new ArrayList<String>();
    preferences.setStringList("extrafee", extraFeeList);
    e1Enabled = false;
    e2Enabled = false;
    e3Enabled = false;
    e4Enabled = false;
    e5Enabled = false;
    e6Enabled = false;
    e7Enabled = false;
    e8Enabled = false;
    airportMode = false;
    preferences.setBooleanAsString("E1FeeMode", e1Enabled);
    preferences.setBooleanAsString("E2FeeMode", e2Enabled);
    preferences.setBooleanAsString("E3FeeMode", e3Enabled);
    preferences.setBooleanAsString("E4FeeMode", e4Enabled);
    preferences.setBooleanAsString("E5FeeMode", e5Enabled);
    preferences.setBooleanAsString("E6FeeMode", e6Enabled);
    preferences.setBooleanAsString("E7FeeMode", e7Enabled);
    preferences.setBooleanAsString("E8FeeMode", e8Enabled);
    preferences.setBooleanAsString("AirportMode", airportMode);
    // The info view may be missing from the current layout, so a failure to clear it is ignored.
    try {
      ((TextView) findViewById(R.id.exrainfo)).setText("");
    } catch (Exception e) {

    }
  }

  /**
   * Closing the split dialog lets a running drive go on: a paused drive (isTollRoad) is resumed,
   * or else a waiting one (isSoundOn) leaves waiting.
   */
  @Override
  public void onDialogClosed() {
    if (running) {
      if (isTollRoad) {
        togglePause();
      } else {
        if (isSoundOn) {
          sendWaiting();
        }
      }
    }
  }

  /**
   * Shown only in taxi mode, only with the "finland" preference on, and only when automatic
   * network time is off.
   */
  public void showNetworkTimeWarning() {
    if (taxiMode) {
      boolean autoTimeSet = AppUtils2.isNetworkTimeEnabled(this);
      if (!autoTimeSet && preferences.hasTrueValue("finland")) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.moclocationapp))
                .setMessage(getString(R.string.netowrktimenotenabled))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
      }
    }
  }

  // Drive dependant start / stop
  public void toggleDrive(boolean connect, boolean zerorun) {
    new StringBuilder().append("START ACTION CALLED:").append(zerorun);
    zeroRun = zerorun;
    try {
      // A blocked device gets the violation note and returns before any button or service state
      // changes.
      if (preferences.hasTrueValue("deviceisblocked")) {
        showNote(getString(R.string.violation), getColor(R.color.display_red));
        return;
      }
      long checkedTime = System.currentTimeMillis();
      // lastCheckedTime starts at 0, so the first call always passes the check below.
      long elapsedMs = checkedTime - lastCheckedTime;
      Log.e("FIREBASE", "UPDATELOC " + elapsedMs);
      // 300000 ms is 5 minutes. The "coinfoneeded" note is shown at most once per 5 minutes of
      // calls.
      if (elapsedMs >= 300000.0F) {
        lastCheckedTime = checkedTime; // reset timer immediately
        if (preferences.hasTrueValue("coinfoneeded")) {
          showNote(getString(R.string.violation2), getColor(R.color.display_red));
        }
      }

    } catch (Exception e) {
      Log.e("ALERT", e.toString());
    }
    AppCompatButton stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
    AppCompatButton button = (AppCompatButton) findViewById(R.id.startWorkDrive);
    AppCompatButton privateButton = (AppCompatButton) findViewById(R.id.startPrivateDrive);
    if (privateButton != null) {
      privateButton.setVisibility(View.GONE);
    }
    if (button != null) {
      button.setVisibility(View.GONE);
    }
    // Every toggle clears the toll-road flag and the map overlay items. Because of this,
    // onDialogClosed resumes only if isTollRoad is set again after the toggle.
    isTollRoad = false;
    if (overlayItems != null) {
      overlayItems.getItems().clear();
    }
    if (!running) {
      privateButton.setVisibility(View.GONE);
      button.setVisibility(View.GONE);
      if (!taxiMode) {
        stopButton.setVisibility(View.VISIBLE);
      }
      TextView poll = (TextView) findViewById(R.id.pollstate);
      poll.setVisibility(View.VISIBLE);
      ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarWait);
      bar.setVisibility(View.VISIBLE);
      poll.setText(getString(R.string.starting));
      // running is set before the start procedure, so a second call during startup takes the stop
      // branch.
      running = true;
      // Without OBD, the start procedure runs only when the GPS provider is on. Otherwise only
      // the GPS check is shown. The OBD path skips the GPS check and also starts the OBD drive.
      if (!preferences.isOdb()) {
        boolean valid = isGpsProviderEnabled();
        if (!valid) {
          checkGpsEnabled();
        } else {
          running = true;
          ensureGpsEnabled(true);
          startProcedure2(true, connect);
        }
      } else {
        startProcedure2(true, connect);
        startObdDrive();
      }
      if (taxiMode) {
        updateBottomNav(FareMode.RUNNING);
      }
    } else {
      StringPairHelper.handleFirst("TaxiMetter", "START STOPPING");
      if (taxiMode) {
        updateBottomNav(FareMode.NORMAL);
      }
      showWaitScreen();
    }
  }

  /**
   * The driver name comes from the stored "taxidriver" id and gets the on-shift prefix while
   * "shiftrun" is true. Any failure leaves the label unchanged.
   */
  public void onUserChanged() {
    fragmentOpen = false;
    updateTaxiLayout();
    refreshStatusIcon();
    try {
      String userName = new UserDatabase(this).getDisplayName(preferences.getStringValue("taxidriver", false));
      TextView currentUser = (TextView) findViewById(R.id.current_user);
      if (preferences.hasTrueValue("shiftrun")) {
        currentUser.setText(getString(R.string.onshift) + " " + userName);
      } else {
        currentUser.setText(userName);
      }
    } catch (Exception e) {

    }
  }

  @Override
  public void calendarGUI(boolean value) {
  }

  @Override
  public void onStatusChanged(String status) {
  }

  public void showStatusText(String text) {
  }

  @Override
  public void setMapTheme(String theme) {
  }

  @Override
  public void onStatusReported(String type) {
  }

  public void onPointSelected(GeoPoint point) {
  }

  @Override
  public boolean onZoom(ZoomEvent event) {
    return false;
  }

  @Override
  public void run(AccountManagerFuture<Bundle> future) {
  }

  // Starts the GPS service with the current drive settings
  private class GpsCheckTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... sUrl) {
      // Extras are read from the activity fields when the task runs, not when it is created.
      Intent pollGps = new Intent(getBaseContext(), FusedGPSService.class);
      pollGps.putExtra("BTHADP", preferences.getBtName());
      pollGps.putExtra("BTHADDR", preferences.getBthAddress());
      pollGps.putExtra("MULTI", preferences.getDistanceCalObd());
      pollGps.putExtra("MPGEN", preferences.isMpgMode());
      pollGps.putExtra("INTEMP", preferences.getBooleanPref("INTEMPDisp"));
      pollGps.putExtra("LEGACY", preferences.isMpgLegacy());
      pollGps.putExtra("LITRE", preferences.getEngineLitre());
      pollGps.putExtra("UPDATECYCLE", preferences.getUpdateCycle());
      // FASTER and AUTOSTART are always false from this path, while ZERORUN follows the last
      // toggleDrive call.
      pollGps.putExtra("FASTER", false);
      pollGps.putExtra("FUEL", preferences.getFuelType());
      pollGps.putExtra("AUTORUN", preferences.getBooleanFromStore("autoconnect"));
      pollGps.putExtra("AIRPORTMODE", airportMode);
      pollGps.putExtra("E1", e1Enabled);
      pollGps.putExtra("E2", e2Enabled);
      pollGps.putExtra("E3", e3Enabled);
      pollGps.putExtra("E4", e4Enabled);
      pollGps.putExtra("E5", e5Enabled);
      pollGps.putExtra("E6", e6Enabled);
      pollGps.putExtra("E7", e7Enabled);
      pollGps.putExtra("E8", e8Enabled);
      pollGps.putExtra("ACTIVERATE", activeRateNum);
      pollGps.putExtra("FIXED", fixedPrice);
      pollGps.putExtra("FIXEDPRICE", fixedPriceValue);
      pollGps.putExtra("AUTOSTART", false);
      pollGps.putExtra("ZERORUN", zeroRun);
      try {
        // An already running service is left alone and keeps the extras it was started with, so
        // changed fee flags do not reach it from here.
        if (!isFusedGpsRunning(getApplicationContext())) { // Starts service at Main activity
          ContextCompat.startForegroundService(getBaseContext(), pollGps);
        }
      } catch (Exception e) {
        Log.e("TaxiMetterGPS", e.toString());
        AppUtils.showToast(getString(R.string.temporaryerror), getApplicationContext());
      }
      // The Boolean result is always null.
      return null;
    }
  }

    // Stops the GPS service off the UI thread
  /**
   * Stops FusedGPSService from a background thread. Stopping a service that is not running has no
   * effect.
   */
  private class StopGpsServiceTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... sUrl) {
      Intent stopGps = new Intent(getBaseContext(), FusedGPSService.class);
      getBaseContext().stopService(stopGps);   //stops service
      return null;
    }
  }
}
