/*
 * A background service that, when the autoconnect setting is on and taxi mode is off, watches for
 * signs that the user is driving and then starts tracking. onStartCommand clears notifications,
 * posts a foreground notification and calls startAutoConnect. After a licence check,
 * startAutoConnect starts low-power location updates, Bluetooth discovery in OBD mode, and
 * activity recognition: transition updates on Android R and later, periodic updates on older
 * versions. A speed above 15 km/h, a Bluetooth device matching the stored name or address, or a
 * confident in-vehicle or bicycle reading each send the start broadcast, and some of these paths
 * also call startAutoService. receiverRegistrar exists only if onCreate ran registerReceivers, and
 * onDestroy undoes the receivers, recognition and location updates.
 */
package syrazo.taximetter.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import app.util.StringPairHelper;
import app.util.AppUtils2;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.receivers.QuarotecBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.prefs.ReceiverRegistry;
import app.prefs.Settings2;

/**
 * Used to monitor bluetooth and activity
 */
public class BTPollServiceQuarotec extends Service {

    private final int constantId = 1002203823;
    /**
     * Static, so a timer left by an earlier instance of this service is cancelled by the next
     * startAutoConnect and by onDestroy.
     */
    private static Timer pollTimer;
    /**
     * PendingIntent that delivers recognition results to ActivityRegonizeService. onDestroy passes
     * it to both removal calls, so it must be the intent the active request was made with.
     */
    private PendingIntent activityIntent;
    private ReceiverRegistry receiverRegistrar;
    private BroadcastReceiver activityReceiver;
    /**
     * Set in onDestroy so that a late registerReceivers call registers nothing.
     */
    private boolean destroyed = false;
    /**
     * Guards startRecognition so periodic updates are requested once; startActivityFallback clears
     * it before each call.
     */
    private boolean recognitionStarted = false;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private QuarotecBroadcast quarotecReceiver;
    public Settings2 settings;
    /**
     * Milliseconds between location updates, so 10 seconds.
     */
    public int locationInterval = 10 * 1000;
    /**
     * Milliseconds between periodic activity updates on the pre-R fallback path.
     */
    public int recognitionInterval = 5000;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Last speed seen, in whole km/h.
     */
    public int speed;
    /**
     * Cleared when the licence check fails; the location callbacks then show the expiry text
     * instead of starting a trip.
     */
    boolean speedAllowed = true;
    /**
     * Compared with a strict greater-than, so with 90 a confidence of 91 acts and 90 does not.
     */
    public int confidenceThreshold;
    public int confidenceLimit = 90;
    public boolean checkObd = true;
    /**
     * Read in onCreate; when true, triggerTaxiStart does nothing, so speed alone never starts a
     * trip.
     */
    public boolean taxiMode = false;
    private ActivityRecognitionClient activityClient;

    public BTPollServiceQuarotec() {
        confidenceThreshold = 90;
    }

    /**
     * Android R and later path: builds the transition list, makes sure the shared activity
     * receiver is registered, then asks the recognition client to send transitions to
     * ActivityRegonizeService.
     */
    private void registerTransitions() {
        final List<ActivityTransition> transitions = new ArrayList<>();
        // add car
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        // add car exit
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        // add running
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // add walking
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // add still
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // Leaving STILL is watched as well as entering it, so the start of movement is reported.
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        // The receiver object is built once and reused, so the isRegistered check below sees an
        // earlier registration.
        createActivityReceiver();

        // Failures here are only logged, so the transition request below is still made even if the
        // receiver could not be registered.
        try {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("syrazo.taximetter.services.ACTIVITY_RECOGNITION_DATA");
            if (activityReceiver != null && !receiverRegistrar.isRegistered(activityReceiver))
                receiverRegistrar.register(activityReceiver, broadcastFilter);
        } catch (Exception ignored) {
            Log.e("POLL", ignored.toString());
        }

        Intent intent = new Intent(this, ActivityRegonizeService.class);
        // FLAG_MUTABLE lets the system add the result extras when it fires the intent. Request
        // code 39392 keeps it apart from the fallback path's intent, which uses code 0.
        activityIntent = PendingIntent.getService(this, 39392, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        // Register for Transitions Updates.
        Task<Void> task = ActivityRecognition.getClient(this)
                .requestActivityTransitionUpdates(request, activityIntent);

        // Both listeners only log; the service does not depend on whether registration succeeded.
        task.addOnSuccessListener(command -> {
            // Handle success
            Log.e("POLL", "REG OK");
        });

        task.addOnFailureListener(e -> {
            // Handle error
            Log.e("POLL", "FAILL REG:" + e.toString());
        });

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("POLL", "BTPollServiceQuarotec NEW Created");

        // Every Settings2 in this service opens the same "SyrazoQuarotec" store, so values written
        // elsewhere are seen here.
        settings = new Settings2(this, "SyrazoQuarotec");
        checkObd = settings.isTrueDefault("checkobd");
        taxiMode = settings.hasTrueValue("taximode");
        // NOT TAXI MODE
        if (settings.hasTrueValue("autoconnect") && !taxiMode) {
            Log.e("POLL", "on CREATE CALL STUFFS");
            registerReceivers();
            // The client and callback built here are reused by startLocationUpdates, which only
            // builds a callback when none exists.
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    for (Location location : locationResult.getLocations()) {
                        // getSpeed is in metres per second, and * 3600 / 1000 converts it to km/h.
                        // For example, 5 m/s gives 18, which starts a trip; 4.2 m/s gives 15.12,
                        // which truncates to 15 and does not.
                        speed = (int) (location.getSpeed() * 3600 / 1000);
                        if (speed > 15 && speedAllowed) {
                            showStatusNotification(getString(R.string.byspeedstart));
                            triggerTaxiStart();
                        } else if (!speedAllowed) {
                            showStatusNotification(getString(R.string.tobeexpire));
                        }
                    }
                }
            };
        }
    }

    /**
     * The early return keeps one receiver instance, so the isRegistered checks in both recognition
     * paths see the same object.
     */
    private void createActivityReceiver() {
        if (activityReceiver != null) return;
        activityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the "Activity" string and "Confidence" int extras. The checks run in
                // order, and the first match above the threshold returns. For example, "In
                // Vehicle" at 95 starts the tracking service and broadcasts start. "In Vehicle" at
                // 80, or any other activity, falls through to the default "find OBD" status text.
                if (intent.getStringExtra("Activity").equals("In Vehicle")) {
                    if (intent.getExtras().getInt("Confidence") > confidenceThreshold) {
                        showStatusNotification(getString(R.string.action_in_car) + " " + intent.getExtras().getInt("Confidence")+"%");
                        startAutoService();
                        // in car
                        Intent startShiftIntent = new Intent();
                        startShiftIntent.setAction("syrazo.taximetter.TaxiBroadcast.Quarotec.start");
                        sendBroadcast(startShiftIntent);
                        return;
                    }
                }
                // A bicycle reading broadcasts start but does not call startAutoService itself.
                if (intent.getStringExtra("Activity").equals("On Bicycle")) {
                    if (intent.getExtras().getInt("Confidence") > confidenceThreshold) {
                        showStatusNotification(getString(R.string.action_bicycle) + " " + intent.getExtras().getInt("Confidence")+"%");
                        Intent startShiftIntent = new Intent();
                        startShiftIntent.setAction("syrazo.taximetter.TaxiBroadcast.Quarotec.start");
                        sendBroadcast(startShiftIntent);
                        return;
                    }
                }
                if (intent.getStringExtra("Activity").equals("On Foot")) {
                    if (intent.getExtras().getInt("Confidence") > confidenceThreshold) {
                        showStatusNotification(getString(R.string.action_on_foot) + " " + intent.getExtras().getInt("Confidence")+"%");
                        // On foot, the tracking service for the current mode is told to tear down
                        // through a local broadcast.
                        sendStateBroadcast("state", "teardown");
                        return;
                    }
                }

                // Running only updates the status text; it neither starts nor stops anything.
                if (intent.getStringExtra("Activity").equals("Running")) {
                    if (intent.getExtras().getInt("Confidence") > confidenceThreshold) {
                        showStatusNotification(getString(R.string.action_running) + " " + intent.getExtras().getInt("Confidence")+"%");
                        return;
                    }
                }
                showStatusNotification(getString(R.string.statusBarTextFindOBD));
            }
        };
    }

    /**
     * Matches running services by class name; on Android 8 and later getRunningServices lists only
     * the caller's own services, which include this class.
     */
    private boolean isActivityServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ActivityRegonizeService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure while querying counts as "not running", which lets discovery restart and
     * startAutoConnect go ahead.
     */
    private boolean isObdServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (OBDService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception tr) {
            Log.e("POLL", tr.toString());
            return false;
        }

    }

    /**
     * Returns true if either OBDService or FusedGPSService is running, so startAutoService starts
     * neither while one of them is active.
     */
    private boolean isTrackingServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (OBDService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }

                if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }

            }
        } catch (Exception tr) {
            Log.e("POLL", tr.toString());
        }
        return false;
    }

    private void registerReceivers() {
        Log.e("POLL", "Register receivers");
        if (destroyed) {
            Log.e("POLL", "KILL_PROCESS Register receivers");
            return;
        }
        // A new registrar is made on each call, so isRegistered only knows about receivers
        // registered through this instance.
        receiverRegistrar = new ReceiverRegistry(this);
        // Listens for the start and startPoll actions, including the start broadcasts this service
        // sends itself.
        quarotecReceiver = new QuarotecBroadcast();
        IntentFilter broadcastFilter = new IntentFilter("syrazo.taximetter.TaxiBroadcast.Quarotec.start");
        broadcastFilter.addAction("syrazo.taximetter.TaxiBroadcast.Quarotec.startPoll");
        if (!receiverRegistrar.isRegistered(quarotecReceiver))
            receiverRegistrar.register(quarotecReceiver, broadcastFilter);

        // The Bluetooth discovery receiver is only registered in OBD mode. Discovery itself starts
        // in startAutoConnect, behind the licence check.
        if (settings.isOdb()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            try {
                if (!receiverRegistrar.isRegistered(bluetoothReceiver)) {
                    receiverRegistrar.register(bluetoothReceiver, filter);
                }
            } catch (Exception ignored) {
                Log.e("POLL", ignored.toString());
            }
        }
    }

    /**
     * The action depends on the mode, so only the OBD or the GPS service hears the state. The
     * local broadcast stays inside the app process.
     */
    private void sendStateBroadcast(String key, String data) {
        Intent intent = new Intent();
        if (settings.isOdb()) {
            intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }

        intent.putExtra(key, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Prevent the system from
    // killing the main service

    private void startForegroundNotification() {
        // The notification id here is the one showStatusNotification uses, so later status texts
        // replace this notification instead of adding new ones.
        final Notification notification = new NotificationCompat.Builder(this, "19483219291").setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(getString(R.string.statusBarAutoTitleText))
                .setContentText(getString(R.string.statusBarTextFindOBD))
                .setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse)))
                .build();
        startForeground(1948321929, notification);
    }

    /**
     * Outside taxi mode, starts the tracking service if needed and then broadcasts start.
     */
    private void triggerTaxiStart() {
        if (taxiMode) {
            return;
        }
        startAutoService();
        Intent intent = new Intent();
        intent.setAction("syrazo.taximetter.TaxiBroadcast.Quarotec.start");
        sendBroadcast(intent);
    }

    private void startAutoService() {
        // Reads a fresh Settings2 so that mode or autoconnect changes made since onCreate are
        // used.
        Settings2 settings = new Settings2(this, "SyrazoQuarotec");

        try {
            // The first branch starts OBDService in OBD mode, the second starts FusedGPSService in
            // GPS mode, and the third only logs because a tracking service is already running. The
            // AUTOSTART extra marks the start as automatic.
            if (!isTrackingServiceRunning(this) && settings.hasTrueValue("autoconnect") && settings.isOdb()) {
                Intent startIntent = new Intent(this, OBDService.class);
                startIntent.putExtra("AUTOSTART", true);
                ContextCompat.startForegroundService(this, startIntent);
            } else if (!isTrackingServiceRunning(this) && settings.hasTrueValue("autoconnect") && !settings.isOdb()) {
                Intent startIntent = new Intent(this, FusedGPSService.class);
                startIntent.putExtra("AUTOSTART", true);
                ContextCompat.startForegroundService(this, startIntent);
            } else if (settings.hasTrueValue("autoconnect")) {
                StringPairHelper.handleFirst("TaxiBroadcast", "TaxiBroadcast do nothing");
            }

        } catch (Exception e) {
            Log.e("TaxiBroadcast", e.toString());
        }
    }

    /**
     * Pre-R path: periodic activity updates through ActivityRecognitionClient instead of
     * transition updates.
     */
    private void startActivityFallback() {
        // From Android Q, activity recognition is a runtime permission; without it the method
        // returns and no updates are requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                Log.e("POLL", "NO ACITIVIY REGONIZE");
                return;
            }
        }
        if (activityClient == null) {
            activityClient = new ActivityRecognitionClient(this);
        }
        createActivityReceiver();
        try {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("syrazo.taximetter.services.ACTIVITY_RECOGNITION_DATA");
            if (activityReceiver != null && !receiverRegistrar.isRegistered(activityReceiver))
                receiverRegistrar.register(activityReceiver, broadcastFilter);

            // activityIntent is only built when ActivityRegonizeService is not already running.
            // Its request code is 0, unlike the transition path.
            if (!isActivityServiceRunning(this)) {
                Intent intent = new Intent(this, ActivityRegonizeService.class);
                activityIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

        } catch (Exception ignored) {
            Log.e("POLL", ignored.toString());
        }
        // Resetting the flag makes startRecognition request updates again on every call of this
        // method.
        recognitionStarted = false;
        startRecognition();

    }

    /**
     * Keeps any callback built in onCreate; otherwise it builds an identical one here.
     */
    private void startLocationUpdates() {
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    for (Location location : locationResult.getLocations()) {
                        speed = (int) (location.getSpeed() * 3600 / 1000);
                        if (speed > 15 && speedAllowed) {
                            showStatusNotification(getString(R.string.byspeedstart));
                            triggerTaxiStart();
                        } else if (!speedAllowed) {
                            showStatusNotification(getString(R.string.tobeexpire));
                        }
                    }
                }
            };
        }
        // PRIORITY_NO_POWER makes this request take no fixes of its own. It only receives
        // locations that other clients cause, at most every 5 seconds and nominally every 10.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(locationInterval);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        if (locationClient == null) locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopLocationUpdates() {
        if (locationClient != null) {
            if (locationCallback != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles discovery results. It also restarts discovery when a scan finishes, so scanning
     * repeats while the licence is valid and OBDService is not running.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When discovery finds a device
            Log.e("POLL", "Intent value:" + intent.getAction());
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    // Get the Bluetooth device from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Settings2 settings2 = new Settings2(context, "SyrazoQuarotec");

                    // If autoconnect was switched off, the service stops itself, but this result
                    // is still compared below.
                    try {
                        if (!settings2.hasTrueValue("autoconnect")) {
                            stopForeground(true);
                            stopSelf();
                        }
                    } catch (Exception ex) {
                        Log.e("POLL", ex.toString());
                    }

                    String name = device.getName();
                    String address = device.getAddress();

                    // A device may report no name or address; empty strings let the equals
                    // comparisons below run.
                    if (address == null) {
                        address = "";
                    }
                    if (name == null) {
                        name = "";
                    }

                    CharSequence contentText2 = "COMPARE:" + name + " to:" + settings2.getBtName();
                    Log.e("POLL", contentText2.toString());

                    // A device counts as a match if either the stored name or the stored address
                    // matches. A match broadcasts start, tells the front screen through the
                    // "obdpoll" extra, and updates the status text.
                    if (name.equals(settings2.getBtName()) || address.equals(settings2.getBthAddress())) {

                        Intent broadcast = new Intent();
                        broadcast.setAction("syrazo.taximetter.TaxiBroadcast.Quarotec.start");
                        sendBroadcast(broadcast);
                        // All cases
                        Intent foregroundIntent = new Intent();
                        final String PACKAGE_NAME = "com.syrazo.taximetter.quarotec.front";
                        foregroundIntent.setAction(PACKAGE_NAME);
                        foregroundIntent.putExtra("obdpoll", "Found " + settings2.getBtName());
                        sendBroadcast(foregroundIntent);
                        showStatusNotification(getString(R.string.obd_found) + " " + settings2.getBtName());
                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())
                        && AppUtils2.isLicenseValid(new Settings2(context, "SyrazoQuarotec"))
                        && !isObdServiceRunning(context)) {
                    // The next search starts, until an OBD drive has the adapter.
                    bluetoothAdapter.startDiscovery();
                }
            } catch (Exception ex) {
                Log.e("POLL", "ERROR in receiver:" + ex.toString());
            }

        }
    };

    /**
     * Gated on the autoconnect store value. It picks the OBD or GPS branch and then reposts the
     * foreground notification in every case past the gate.
     */
    private void startAutoConnect() {
        if (!settings.getBooleanFromStore("autoconnect")) {
            Log.e("POLL", "AUTOCONNECT NOT ENABLED!");
            return;
        }
        try {
            if (pollTimer != null) pollTimer.cancel();
            pollTimer = new Timer();
            // With an invalid licence, no detection is started; speed-based starts are disabled,
            // the expiry text is shown and the service stops itself.
            if (AppUtils2.isLicenseValid(settings)) {
                if (settings.isOdb()) {
                    // In OBD mode, detection starts only when settings do not report a running
                    // session and OBDService is not running, so an active drive is not disturbed.
                    if (!settings.isRunning() && !isObdServiceRunning(getBaseContext())) {
                        startLocationUpdates();
                        // Searches for the stored adapter; bluetoothReceiver hears what it finds.
                        bluetoothAdapter.startDiscovery();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            registerTransitions();
                        } else {
                            startActivityFallback();
                        }
                    }
                } else {
                    startLocationUpdates();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        registerTransitions();
                    } else {
                        startActivityFallback();
                    }

                }
            } else {
                speedAllowed = false;
                showStatusNotification(getString(R.string.tobeexpire));
                stopSelf();
            }
        } catch (Exception ignored) {
            Log.e("POLL", ignored.toString());
        }
        startForegroundNotification();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // cancelAll clears every notification of this app, and the foreground notification is
        // posted again straight after.
        cancelNotifications();
        startForegroundNotification();
        startAutoConnect();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so that no receiver registration runs once teardown has begun.
        destroyed = true;
        Log.e("POLL", "DESTROY SERVICE!!");
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (receiverRegistrar != null)
            receiverRegistrar.unregisterAll();

        // Both removals run because activityIntent may come from either the transition path or the
        // periodic path.
        if (activityIntent != null) {
            try {
                ActivityRecognition.getClient(this).removeActivityTransitionUpdates(activityIntent);
                ActivityRecognition.getClient(this).removeActivityUpdates(activityIntent);
            } catch (Exception ex) {
                Log.e("POLL", ex.toString());
            }
        }

        stopLocationUpdates();
        stopForeground(true);
        stopSelf();
    }

    private void cancelNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {
            Log.e("POLL", "NOTI:" + ex.toString());
        }

    }

    /**
     * Reuses the foreground notification id to update its text. Tapping the notification opens
     * QuarotecMainActivity. Failures are ignored.
     */
    private void showStatusNotification(String contentText) {
        try {
            // Tapping the notification opens the main screen; request code 1 keeps this intent
            // apart from other activity PendingIntents.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    1, new Intent(this, QuarotecMainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, "19483219291").setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.statusBarAutoTitleText))
                    .setContentText(contentText)
                    .setOnlyAlertOnce(true).setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse)))
                    .setPriority(NotificationCompat.PRIORITY_MAX).build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1948321929, notification);
        } catch (Exception ignored) {

        }
    }

    /**
     * activityClient is created only in startActivityFallback, so this call needs that method to
     * have run first.
     */
    public void startRecognition() {
        Log.e("POLL", "START REGONIZATION PROCESS");
        if (!recognitionStarted) {
            recognitionStarted = true;
            activityClient.requestActivityUpdates(recognitionInterval, activityIntent);
        }
    }

}
