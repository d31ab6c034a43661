/*
 * Runs a foreground taxi and trip meter service that turns location fixes and a one-second clock
 * into a running fare, a receipt and a saved trip. A start command reads options from the intent
 * extras or from stored settings. initSettings and initTripState then build the receipt, the route
 * tracker and the FareCalculator, start the clock and request location updates. Accepted fixes
 * pass through LocationTracker into accumulateDistance, while ClockTask advances time, waiting and
 * auto-stop and broadcasts the display. Commands from the UI arrive as local broadcasts on
 * tripReceiver. Stopping cancels the clock, looks up the end address, and saveTrip writes the
 * receipt and the temp_* keys before SaveDriveTask reports to onSaved; ClockTask and the location
 * callback both lock on the service because they share the fare and clock fields.
 */
package syrazo.taximetter.gps;

import app.fare.FareSettings;
import app.fare.FeeEntry;
import app.fare.TaxiReceipt;

import app.mapping.SaveDriveTask;

import app.prefs.FuelType;
import app.prefs.HeadOverlayView;
import app.prefs.Settings2;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.FareCalculator;
import app.util.GeoLookupTask;
import app.util.NotificationHelper;
import app.util.StringPairHelper;

import storage.DebugPrefs;

import route.tracking.RouteTracker;

import broadcast.BroadcastHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.SoundPlayer;
import syrazo.taximetter.services.BTPollServiceQuarotec;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own GeoLookupTask callback, receiving address results in onResult, onPartialResult
 * and onSimpleResult, and as the SaveDriveTask listener, receiving onSaved once an upload
 * finishes.
 */
public class GPSService extends Service
        implements GeoLookupTask.GeoCallback, SaveDriveTask.OnSaveListener {
    private static final Class[] startForegroundArgs = {int.class, Notification.class};
    private static final Class[] stopForegroundArgs = {boolean.class};
    /**
     * Replaced by a fresh receipt in every initSettings call; the receiver's split, correction and
     * fee commands and saveTrip all write into whichever instance is current.
     */
    private TaxiReceipt receipt;
    private Settings2 settings;
    /**
     * Last fix accepted by isValidLocation; the jump filter measures distance from it, and the
     * pause and resume commands look up the address at this point.
     */
    public Location lastLocation;
    private PendingIntent activityIntent;
    private String startTime;
    private String sessionId;
    private String startDate;
    /**
     * Created in initSettings; its isEnabled result decides whether stop, stage and end
     * descriptions carry "(HH:mm)" timestamps, and requestOwnAddress does nothing while it is
     * disabled.
     */
    private RouteTracker mLocationTracker;
    /**
     * Persistent store for the temp_* keys; restoreOrStartTrip reads them back so an interrupted
     * trip can continue with its clock, fare and addresses.
     */
    private DebugPrefs tripStore;
    private LocationListener ownLocationListener;
    private boolean mpgEn;
    private boolean localTemp;
    private boolean legacyEn;
    /**
     * Set by stopClock to run saveTrip after five seconds; saveTrip cancels and clears it first
     * thing, so a save that starts earlier prevents the timed one from running again.
     */
    private Timer saveTimer;
    private HeadOverlayView headWidget;
    /**
     * Written only by the sixty-second ownLocationListener registered in onCreate, which is
     * separate from the one-second trip listener.
     */
    private Location latestLocation;
    private String displayTime;
    private String displayDistance;
    private LocationListener gpsListener;
    private LocationManager locationManager;
    /**
     * Last point passed to accumulateDistance; while it is null the first fix adds 0 km and only
     * becomes the reference for the next segment.
     */
    private Location previousLocation;
    private NotificationHelper dataStore;
    public SoundPlayer wakeLockHelper;
    /**
     * Prepared at trip start and created lazily in saveTrip if missing; an AsyncTask instance
     * executes only once, so saveTrip checks its status before calling execute.
     */
    private SaveDriveTask uploadTask;
    private Timer tickTimer;
    /**
     * Null until initTripState builds it, so the receiver's branches that use it guard against
     * null.
     */
    private FareCalculator fareCalculator;
    private boolean mForceToGoogle = false;
    /**
     * Becomes true once saveTrip has launched the upload, and onSaved sets it as well; any later
     * saveTrip call then returns before recomputing or saving anything.
     */
    private boolean mSaveProgress = false;
    /**
     * Set only by teardown; onSaved stops the service only when it is true, and onDestroy skips
     * logOwnLocation for such a stop.
     */
    private boolean mStop = false;
    private boolean autoStopEnabled = false;
    private boolean paused = false;
    private final int autoStopSpeedLimit;
    /**
     * Seconds of low speed allowed before auto-stop; ClockTask reloads it from the "stoptimer"
     * setting on every tick, and zero or less disables auto-stop.
     */
    private int stopTimeoutSec;
    /**
     * Counts consecutive slow ticks while auto-stop applies; any tick that fails the auto-stop
     * conditions resets it to zero.
     */
    private int autoStopCounter;
    /**
     * Auto-waiting threshold compared with the speed converted to km/h, or to mph when the
     * settings are not metric.
     */
    public double lowSpeedLimit;
    /**
     * Millisecond timestamp of the last own-location update; a gap of 300000 ms or more lets
     * logOwnLocation and updateOwnLocation refresh it.
     */
    private long lastOwnLocationMs;
    private final double ownLocationInterval;
    private final double locationInterval;
    private double waitingPrice;
    private double timePrice;
    private double airportPrice;
    private double fee1;
    private double fee2;
    private double fee3;
    private double fee4;
    private double fee5;
    private double fee6;
    private final double fee7;
    private double fee8;
    public long timestamp;
    private double totalDistance;
    private double lastDistance;
    /**
     * Assigned the calculator's total distance on each fix; fareText formats it and
     * showStatusNotification appends the km or M unit to that text.
     */
    private double fareTotal;
    /**
     * Money total kept beside the calculator: the base fare, distance times rate and manual
     * corrections are added here, and the correction commands clamp it at zero.
     */
    private double runningFare;
    private final double spareRate;
    private final double spareAmount;
    private String fareText;
    private String fareTextTwoDecimals;
    private final double sparePrice;
    /**
     * Price per distance unit loaded by loadActiveRate; the imperial branch of accumulateDistance
     * multiplies miles by this field.
     */
    private double activeRate;
    /**
     * Tariff index 1 to 4 that picks which receipt distance bucket addRateDistance fills; any
     * other value falls back to bucket one.
     */
    private int activeRateNum;
    public double conversionFactor;
    private double multiplier;
    private double litreRate;
    private double multiValue;
    public long saveTimestamp;
    public int saveRound;
    /**
     * Pause flag set by the "pause" command and cleared by "resume"; it holds the calculator and
     * stops distance fares, own-location updates, stage addresses and non-stop data sends.
     */
    private boolean mWait;
    /**
     * Second counter within the current minute; ClockTask wraps it with modulo 60.
     */
    private int seconds;
    private int minutes;
    /**
     * Incremented on every one-second tick, so it counts elapsed seconds; it is persisted under
     * temp_totalsec.
     */
    private int totalMinutes;
    /**
     * Odometer reading set by the "curodo" command; accumulateDistance broadcasts it plus the
     * rounded trip distance.
     */
    private int odometer;
    private double waitingValue;
    private double baseFare;
    private int hours;
    private final boolean alwaysOn;
    private boolean autoConnect;
    /**
     * Set by initTripState, cleared by pause, stop, teardown and a started upload; sendTripData
     * sends nothing while it is false unless the call is a stop send.
     */
    private boolean tripRunning;
    /**
     * Manual or speed-triggered waiting; it stops distance from adding to runningFare and makes
     * ClockTask tick the calculator and count waiting time.
     */
    private boolean waiting;
    /**
     * True only when handleSpeed's auto-wait logic set waiting, so the UI can tell speed-triggered
     * waiting apart from the manual toggle.
     */
    private boolean speedWaiting;
    private boolean timeBased;
    private boolean timeAndDistance;
    private boolean airportMode;
    private boolean customStarFee;
    private boolean fee1Enabled;
    private boolean fee2Enabled;
    private boolean fee3Enabled;
    private boolean fee4Enabled;
    private boolean fee5Enabled;
    private boolean fee6Enabled;
    private boolean fee7Enabled;
    private boolean fee8Enabled;
    private boolean customDistanceFeeEnabled;
    private boolean customTimeFeeEnabled;
    private double mCustomTimeValue;
    private String mExtra1Label;
    private String mExtra2Label;
    private String mExtra3Label;
    private String mExtra4Label;
    private final String spareLabel1;
    private final String spareLabel2;
    private final String spareLabel3;
    private final String spareLabel4;
    public boolean publicFlag1;
    public boolean publicFlag2;
    private int updateCycle;
    private boolean fasterUpdates;
    private FuelType fuelType;
    private final int codeId;
    private final Object[] notifyArgs;
    private final Object[] foregroundArgs;
    public int stateCounter;
    public boolean stopPending;
    private String startAddress;
    private String endAddress;
    private String midAddress;
    private String lastRoadName;
    public String routeLabel;
    public String lastStageRoad;
    private boolean hasSpeed;
    private double speedKmh;
    private boolean taxiMode;
    private boolean autoWaitMode;
    private boolean showHeadWidget;
    public double extraDistance;
    public int tripCounter;
    public double minDropValue;
    public double extraTime;
    public double taxiTimeValue;
    /**
     * Counts minute rollovers spent waiting or in a time-based mode; sent to the UI as
     * "waitingtime".
     */
    private int waitingMinutes;
    private int waitingTimeMinutes;
    private boolean fixedPrice;
    private double fixedPriceValue;
    private boolean headWidgetOn;
    private boolean foregroundStarted;
    private boolean autoStart;
    private boolean zeroRun;
    private long lastOwnLocationTime;
    /**
     * Minimum gap of 30000 ms between own-address lookups in sendOwnLocation.
     */
    private long ownLocationTimeDelta;
    private boolean mOwnLocationEnabled;
    /**
     * Compared directly with Location.getSpeed, which is in metres per second, so 25 here means 25
     * m/s, which is 90 km/h.
     */
    public int mOwnLocMaxSpeed;
    private boolean addressRequested;
    /**
     * Built in the constructor but registered only in initSettings, so commands are delivered only
     * after a start command has run.
     */
    private final BroadcastReceiver tripReceiver;

    /**
     * Sets every field's default value; the values read from intents and settings replace many of
     * them later, in onStartCommand and initSettings.
     */
    public GPSService() {
        this.autoStopSpeedLimit = 10;
        this.stopTimeoutSec = 120;
        this.autoStopCounter = 0;
        this.lowSpeedLimit = 0.0;
        this.lastOwnLocationMs = 0L;
        this.ownLocationInterval = 300000.0;
        this.locationInterval = 60000.0;
        this.waitingPrice = 0.0;
        this.timePrice = 0.0;
        this.airportPrice = 0.0;
        this.fee1 = 0.0;
        this.fee2 = 0.0;
        this.fee3 = 0.0;
        this.fee4 = 0.0;
        this.fee5 = 0.0;
        this.fee6 = 0.0;
        this.fee7 = 0.0;
        this.fee8 = 0.0;
        this.timestamp = 0L;
        this.totalDistance = 0.0;
        this.lastDistance = 0.0;
        this.fareTotal = 0.0;
        this.runningFare = 0.0;
        this.spareRate = 0.0;
        this.spareAmount = 0.0;
        this.fareText = "0.0";
        this.fareTextTwoDecimals = "0.00";
        this.sparePrice = 0.0;
        this.activeRate = 0.0;
        this.activeRateNum = 1;
        this.conversionFactor = 1.48;
        this.multiplier = 1.0;
        this.litreRate = 1.6;
        this.multiValue = 1.0;
        this.saveTimestamp = 0L;
        this.saveRound = 0;
        this.mWait = false;
        this.seconds = 0;
        this.minutes = 0;
        this.totalMinutes = 0;
        this.odometer = 0;
        this.waitingValue = 0.0;
        this.baseFare = 0.0;
        this.hours = 0;
        this.alwaysOn = true;
        this.autoConnect = false;
        this.tripRunning = false;
        this.waiting = false;
        this.speedWaiting = false;
        this.timeBased = false;
        this.timeAndDistance = false;
        this.airportMode = false;
        this.customStarFee = false;
        this.fee1Enabled = false;
        this.fee2Enabled = false;
        this.fee3Enabled = false;
        this.fee4Enabled = false;
        this.fee5Enabled = false;
        this.fee6Enabled = false;
        this.fee7Enabled = false;
        this.fee8Enabled = false;
        this.customDistanceFeeEnabled = false;
        this.customTimeFeeEnabled = false;
        this.mCustomTimeValue = 0.0;
        this.mExtra1Label = "";
        this.mExtra2Label = "";
        this.mExtra3Label = "";
        this.mExtra4Label = "";
        this.spareLabel1 = "";
        this.spareLabel2 = "";
        this.spareLabel3 = "";
        this.spareLabel4 = "";
        this.publicFlag1 = false;
        this.publicFlag2 = false;
        this.updateCycle = 200;
        this.fasterUpdates = false;
        this.fuelType = FuelType.BENSINE;
        this.codeId = 1002203823;
        this.notifyArgs = new Object[2];
        this.foregroundArgs = new Object[1];
        this.stateCounter = 0;
        this.stopPending = false;
        this.startAddress = "";
        this.endAddress = "";
        this.midAddress = "";
        this.lastRoadName = "";
        this.routeLabel = "";
        this.lastStageRoad = "";
        this.hasSpeed = false;
        this.speedKmh = 0.0;
        this.taxiMode = false;
        this.autoWaitMode = false;
        this.showHeadWidget = false;
        this.extraDistance = 0.0;
        this.tripCounter = 0;
        this.minDropValue = 0.1;
        this.extraTime = 0.0;
        this.taxiTimeValue = 0.0;
        this.waitingMinutes = 0;
        this.waitingTimeMinutes = 0;
        this.fixedPrice = false;
        this.fixedPriceValue = 0.0;
        this.headWidgetOn = false;
        this.foregroundStarted = false;
        this.autoStart = false;
        this.zeroRun = false;
        this.lastOwnLocationTime = 0L;
        this.ownLocationTimeDelta = 30000L;
        this.mOwnLocationEnabled = false;
        this.mOwnLocMaxSpeed = 25;
        this.addressRequested = false;
        // The same intent can carry a stop-list change and a "state" command, because the "state"
        // check is a separate if and not part of the else chain.
        this.tripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getAction();
                Bundle data = intent.getExtras();
                StringPairHelper.handleFirst("GPS-SERVICE-BROADCAST", "RECEIVER ");
                StringPairHelper.handleFirst("StopQuery", "BROADCASR REVEICED 1 " + data.toString());
                // Parses the JSON stop, adds it to the tracker, then appends its text to
                // midAddress; for example, with the tracker enabled, time "10:15", desc "Pickup"
                // and addr "Main St" append " (10:15) Pickup Main St".
                if (data.containsKey("appendpoint")) {
                    JSONObject appended = null;
                    boolean added = false;
                    try {
                        String add_point = data.getString("appendpoint");
                        StringPairHelper.handleFirst("StopQuery", "BROADCASR REVEICED 2" + add_point);
                        appended = new JSONObject(add_point);
                        GPSService.this.mLocationTracker.addStop(appended);
                        added = true;
                    } catch (Exception e) {
                        Log.e("StopQuery", e.toString());
                    }
                    // The description is built only when addStop returned, so appended is known to
                    // be parsed; it is persisted under temp_midle_addr so a restored trip keeps
                    // its stops.
                    if (added) {
                        try {
                            if (GPSService.this.mLocationTracker.isEnabled()) {
                                GPSService.this.midAddress = GPSService.this.midAddress + " (" + appended.getString("time") + ") " + appended.getString("desc") + " " + appended.getString("addr");
                            } else {
                                GPSService.this.midAddress = GPSService.this.midAddress + appended.getString("desc") + " " + appended.getString("addr");
                            }
                            GPSService.this.tripStore.putString("temp_midle_addr", GPSService.this.midAddress);
                        } catch (Exception e2) {
                        }
                    }
                } else if (data.containsKey("removepoint")) {
                    StringPairHelper.handleFirst("StopQuery", "REMOVE FROM JSON " + data.getString("removepoint"));
                    GPSService.this.mLocationTracker.setStopName(data.getString("removepoint"));
                }
                if (data.containsKey("state")) {
                    // Pause clears tripRunning and sets mWait, which the calculator holds on; the
                    // address lookup at the last fix passes false as its final argument, while
                    // resume passes true.
                    if (data.getString("state").compareTo("pause") == 0) {
                        GPSService.this.tripRunning = false;
                        GPSService.this.mWait = true;
                        if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.setHeld(GPSService.this.mWait);
                        }
                        if (GPSService.this.lastLocation != null) {
                            GPSService.this.requestOwnAddress(GPSService.this.lastLocation.getLatitude(), GPSService.this.lastLocation.getLongitude(), false, true, false);
                        }
                        StringPairHelper.handleFirst("TaxiMetterGPS", "PAUSE SERVICE");
                    } else if (data.getString("state").compareTo("spitbyvalue") == 0) {
                        boolean failed = false;
                        double spitValue = data.getDouble("value");
                        // paymentdesc is optional; any failure while reading it leaves the
                        // receipt's previous description in place.
                        try {
                            String p = data.getString("paymentdesc");
                            GPSService.this.receipt.paymentDesc = p;
                        } catch (Exception e3) {
                        }
                        GPSService.this.runningFare -= spitValue;
                        try {
                            GPSService.this.fareCalculator.addDiscount(spitValue);
                            Log.e("RECEIPE", "SPLIT REQUEST");
                            Date endDate = new Date();
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            // startDate moves to the current time, so the remainder of the trip is
                            // dated from the moment of the split.
                            GPSService.this.startDate = format.format(endDate);
                            GPSService.this.receipt.setAirportMode(GPSService.this.airportMode);
                            GPSService.this.receipt.setEndDate(format.format(endDate));
                            GPSService.this.receipt.setStartAddress(GPSService.this.startAddress);
                            GPSService.this.receipt.setEndAddress(GPSService.this.endAddress);
                            GPSService.this.receipt.setTotalPriceRounded(spitValue);
                            if (GPSService.this.taxiMode) {
                                GPSService.this.tripStore.saveReceipt(GPSService.this.receipt);
                            }
                        } catch (Exception ex) {
                            Log.e("RECEIPE", ex.toString());
                            failed = true;
                        }
                        new StringBuilder().append("SPLIT IS DONE:").append(failed);
                        // The done message and the refresh go out only after a successful save;
                        // sendTripData(true) passes its gate even though the trip may be paused.
                        if (!failed) {
                            GPSService.this.broadcastState("splitdone", "ok");
                            GPSService.this.sendTripData(true);
                        }
                    } else if (data.getString("state").compareTo("split") == 0) {
                        boolean failed2 = false;
                        try {
                            Log.e("RECEIPE", "SPLIT REQUEST");
                            Date endDate2 = new Date();
                            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            GPSService.this.startDate = format2.format(endDate2);
                            GPSService.this.receipt.setAirportMode(GPSService.this.airportMode);
                            GPSService.this.receipt.setEndDate(format2.format(endDate2));
                            GPSService.this.receipt.setStartAddress(GPSService.this.startAddress);
                            GPSService.this.receipt.setEndAddress(GPSService.this.endAddress);
                            GPSService.this.receipt.setTotalPriceRounded(GPSService.this.fareCalculator.getRoundedTotal());
                            if (GPSService.this.taxiMode) {
                                GPSService.this.tripStore.saveReceipt(GPSService.this.receipt);
                            }
                            GPSService.this.fareCalculator.finish();
                        } catch (Exception ex2) {
                            Log.e("RECEIPE", ex2.toString());
                            failed2 = true;
                        }
                        new StringBuilder().append("SPLIT IS DONE:").append(failed2);
                        if (!failed2) {
                            GPSService.this.runningFare = 0.0;
                            GPSService.this.broadcastState("splitdone", "ok");
                            GPSService.this.sendTripData(true);
                        }
                    } else if (data.getString("state").compareTo("addvalue") == 0) {
                        double addValue = data.getDouble("value");
                        new StringBuilder().append("ADDVALUE ").append(addValue);
                        GPSService.this.runningFare += addValue;
                        if (GPSService.this.runningFare <= 0.0) {
                            GPSService.this.runningFare = 0.0;
                        }
                        if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.addExtraFeeTwo(addValue);
                        }
                        FeeEntry correction = new FeeEntry("+", data.getDouble("value"));
                        GPSService.this.receipt.addCorrection(correction);
                        GPSService.this.sendTripData(true);
                    } else if (data.getString("state").compareTo("removevalue") == 0) {
                        double remValue = data.getDouble("value");
                        new StringBuilder().append("REMOVEVALUE ").append(remValue);
                        GPSService.this.runningFare -= remValue;
                        if (GPSService.this.runningFare <= 0.0) {
                            GPSService.this.runningFare = 0.0;
                        }
                        if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.addDiscount(remValue);
                        }
                        FeeEntry correction2 = new FeeEntry("-", data.getDouble("value"));
                        GPSService.this.receipt.addCorrection(correction2);
                        GPSService.this.sendTripData(true);
                    } else if (data.getString("state").compareTo("shomehead") == 0) {
                        if (GPSService.this.headWidgetOn) {
                            GPSService.this.hideHeadWidget();
                            GPSService.this.headWidgetOn = false;
                        } else {
                            GPSService.this.headWidgetOn = true;
                            GPSService.this.showHeadWidget();
                        }
                    } else if (data.getString("state").compareTo("waiting") == 0) {
                        if (GPSService.this.waiting) {
                            GPSService.this.waiting = false;
                            GPSService.this.speedWaiting = false;
                            GPSService.this.sendTripData(false);
                        } else {
                            GPSService.this.waiting = true;
                            GPSService.this.speedWaiting = false;
                            GPSService.this.sendTripData(false);
                        }
                    } else if (data.getString("state").compareTo("airport") == 0) {
                        new StringBuilder().append("AIRPORT MODE:").append(GPSService.this.airportMode);
                        if (GPSService.this.airportMode) {
                            GPSService.this.airportMode = false;
                            GPSService.this.runningFare -= GPSService.this.airportPrice;
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.setExtraFeeOne(0.0);
                            }
                            GPSService.this.sendTripData(true);
                        } else {
                            GPSService.this.runningFare += GPSService.this.airportPrice;
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.setExtraFeeOne(GPSService.this.airportPrice);
                            }
                            GPSService.this.airportMode = true;
                            GPSService.this.sendTripData(true);
                        }
                    } else if (data.getString("state").compareTo("E1") == 0) {
                        if (GPSService.this.fee1Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraOne = 0.0;
                                GPSService.this.fee1Enabled = false;
                            }
                        } else {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraOne = GPSService.this.loadFareRate(1).doubleValue();
                            }
                            GPSService.this.fee1Enabled = true;
                        }
                        // For E1 to E4, the local feeN copies the calculator amount that saveTrip
                        // prints as "label amount" on the receipt.
                        GPSService.this.receipt.e1Mode = GPSService.this.fee1Enabled;
                        GPSService.this.fee1 = GPSService.this.fareCalculator.extraOne;
                    } else if (data.getString("state").compareTo("E2") == 0) {
                        if (GPSService.this.fee2Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraTwo = 0.0;
                                GPSService.this.fee2Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraTwo = GPSService.this.loadFareRate(2).doubleValue();
                            GPSService.this.fee2Enabled = true;
                        }
                        GPSService.this.receipt.e2Mode = GPSService.this.fee2Enabled;
                        GPSService.this.fee2 = GPSService.this.fareCalculator.extraTwo;
                    } else if (data.getString("state").compareTo("E3") == 0) {
                        if (GPSService.this.fee3Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraThree = 0.0;
                                GPSService.this.fee3Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraThree = GPSService.this.loadFareRate(3).doubleValue();
                            GPSService.this.fee3Enabled = true;
                        }
                        GPSService.this.receipt.e3Mode = GPSService.this.fee3Enabled;
                        GPSService.this.fee3 = GPSService.this.fareCalculator.extraThree;
                    } else if (data.getString("state").compareTo("E4") == 0) {
                        if (GPSService.this.fee4Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraFour = 0.0;
                                GPSService.this.fee4Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraFour = GPSService.this.loadFareRate(4).doubleValue();
                            GPSService.this.fee4Enabled = true;
                        }
                        GPSService.this.receipt.e4Mode = GPSService.this.fee4Enabled;
                        GPSService.this.fee4 = GPSService.this.fareCalculator.extraFour;
                    } else if (data.getString("state").compareTo("E5") == 0) {
                        if (GPSService.this.fee5Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraFive = 0.0;
                                GPSService.this.fee5Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraFive = GPSService.this.loadFareRate(5).doubleValue();
                            GPSService.this.fee5Enabled = true;
                        }
                        GPSService.this.receipt.e5Mode = GPSService.this.fee5Enabled;
                    } else if (data.getString("state").compareTo("E6") == 0) {
                        if (GPSService.this.fee6Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraSix = 0.0;
                                GPSService.this.fee6Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraSix = GPSService.this.loadFareRate(6).doubleValue();
                            GPSService.this.fee6Enabled = true;
                        }
                        GPSService.this.receipt.e6Mode = GPSService.this.fee6Enabled;
                    } else if (data.getString("state").compareTo("E7") == 0) {
                        if (GPSService.this.fee7Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraSeven = 0.0;
                                GPSService.this.fee7Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraSeven = GPSService.this.loadFareRate(7).doubleValue();
                            GPSService.this.fee7Enabled = true;
                        }
                        GPSService.this.receipt.e7Mode = GPSService.this.fee7Enabled;
                    } else if (data.getString("state").compareTo("E8") == 0) {
                        if (GPSService.this.fee8Enabled) {
                            if (GPSService.this.fareCalculator != null) {
                                GPSService.this.fareCalculator.extraEight = 0.0;
                                GPSService.this.fee8Enabled = false;
                            }
                        } else if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.extraEight = GPSService.this.loadFareRate(8).doubleValue();
                            GPSService.this.fee8Enabled = true;
                        }
                        GPSService.this.receipt.e8Mode = GPSService.this.fee8Enabled;
                    } else if (data.getString("state").compareTo("resume") == 0) {
                        GPSService.this.tripRunning = true;
                        GPSService.this.waiting = false;
                        GPSService.this.speedWaiting = false;
                        GPSService.this.mWait = false;
                        if (GPSService.this.fareCalculator != null) {
                            GPSService.this.fareCalculator.setHeld(GPSService.this.mWait);
                        }
                        if (GPSService.this.lastLocation != null) {
                            GPSService.this.requestOwnAddress(GPSService.this.lastLocation.getLatitude(), GPSService.this.lastLocation.getLongitude(), false, true, true);
                        }
                        StringPairHelper.handleFirst("TaxiMetterGPS", "RESUME SERVIC");
                    } else if (data.getString("state").compareTo("stop") == 0) {
                        GPSService.this.tripRunning = false;
                        StringPairHelper.handleFirst("TaxiMetterGPS", "STOPPING SERVICE");
                    } else if (data.getString("state").compareTo("teardown") == 0) {
                        GPSService.this.teardown();
                    } else if (data.getString("state").compareTo("powerfail") == 0) {
                        GPSService.this.startAddress = "AUTOSAVE " + GPSService.this.startAddress;
                        if (GPSService.this.tripRunning) {
                            GPSService.this.settings.setBooleanAsString("nokfinalize", true);
                        }
                        GPSService.this.saveTrip();
                    } else if (data.getString("state").compareTo("curodo") == 0) {
                        int current_odo = data.getInt("CURODO");
                        StringPairHelper.handleFirst("Odometer", "MESSAGE:" + current_odo);
                        GPSService.this.settings.setIntPref("currentodometer", current_odo);
                        GPSService.this.odometer = current_odo;
                    } else if (data.getString("state").compareTo("activefare") == 0) {
                        StringPairHelper.handleFirst("GPS_SERVICE", "SET NEWRATE");
                        GPSService.this.loadActiveRate();
                    } else if (data.getString("state").compareTo("resumedata") == 0) {
                        GPSService.this.sendTripData(true);
                    }
                }
            }
        };
    }

    /**
     * The receipt's total distance is taken from the calculator, while the new segment goes into
     * the bucket of the active tariff. For example, activeRateNum 3 and 0.2 add 0.2 to T3, and
     * activeRateNum 7 adds it to T1.
     */
    private void addRateDistance(double distance) {
        if (this.fareCalculator != null) {
            this.receipt.setTotalDistance(this.fareCalculator.getDistance());
        }
        if (this.activeRateNum == 1) {
            this.receipt.addT1TotalDistance(distance);
        } else if (this.activeRateNum == 2) {
            this.receipt.addT2TotalDistance(distance);
        } else if (this.activeRateNum == 3) {
            this.receipt.addT3TotalDistance(distance);
        } else if (this.activeRateNum == 4) {
            this.receipt.addT4TotalDistance(distance);
        } else {
            this.receipt.addT1TotalDistance(distance);
        }
    }

    /**
     * Promotes the service to the foreground first, then takes options from the extras or, when
     * the intent or its extras are null, from settings. initSettings then starts a fresh trip on
     * every call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        Bundle extras = null;
        if (intent != null) {
            try {
                extras = intent.getExtras();
            } catch (Exception ee) {
                Log.e("TaxiMetterGPS", "Weird intent null:" + ee.toString());
            }
        }
        if (extras != null) {
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras");
            this.mpgEn = extras.getBoolean("MPGEN");
            this.localTemp = extras.getBoolean("INTEMP");
            this.legacyEn = extras.getBoolean("LEGACY");
            this.airportMode = extras.getBoolean("AIRPORTMODE");
            this.fee1Enabled = extras.getBoolean("E1");
            this.fee2Enabled = extras.getBoolean("E2");
            this.fee3Enabled = extras.getBoolean("E3");
            this.fee4Enabled = extras.getBoolean("E4");
            this.fee5Enabled = extras.getBoolean("E5");
            this.fee6Enabled = extras.getBoolean("E6");
            this.fee7Enabled = extras.getBoolean("E7");
            this.fee8Enabled = extras.getBoolean("E8");
            this.autoStart = extras.getBoolean("AUTOSTART");
            this.zeroRun = extras.getBoolean("ZERORUN");
            // Persisted because stopClock later reads AUTOSTART from settings and not from this
            // field.
            this.settings.setBooleanAsString("AUTOSTART", this.autoStart);
            new StringBuilder().append("AIRPORTMODE:").append(this.airportMode);
            // The tariff index comes from settings even when extras are present.
            this.activeRateNum = this.settings.getIntPref("activeratenum");
            this.fixedPrice = extras.getBoolean("FIXED");
            this.fixedPriceValue = extras.getDouble("FIXEDPRICE");
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras 2 mpgen:" + this.mpgEn + " legacy:" + this.legacyEn);
            this.litreRate = extras.getFloat("LITRE");
            this.updateCycle = extras.getInt("UPDATECYCLE");
            this.fasterUpdates = extras.getBoolean("FASTER");
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras 3");
            // FUEL must be a valid ordinal index into FuelType.values().
            this.fuelType = FuelType.values()[extras.getInt("FUEL")];
            this.multiValue = extras.getFloat("MULTI");
            this.autoConnect = extras.getBoolean("AUTORUN");
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras 4");
        } else {
            // The settings path also loads the distance multiplier, which the extras path leaves
            // at its current value.
            this.mpgEn = this.settings.isMpgMode();
            this.legacyEn = this.settings.isMpgLegacy();
            StringPairHelper.handleThird("TaxiMetterGPS", "MPG:" + this.mpgEn + " legacy:" + this.legacyEn);
            this.localTemp = this.settings.getBooleanPref("INTEMPDisp");
            this.litreRate = this.settings.getEngineLitre();
            this.updateCycle = this.settings.getUpdateCycle();
            this.fasterUpdates = false;
            this.fuelType = FuelType.values()[this.settings.getFuelType()];
            this.autoConnect = this.settings.getBooleanFromStore("autoconnect");
            this.multiplier = this.settings.getDistanceCalObd();
        }
        // Must run after the option fields are set: it builds the receipt from them and starts the
        // trip, clock and location updates.
        initSettings();
        // showHeadWidget is loaded inside initSettings, which is why the overlay is created only
        // after that call.
        if (this.showHeadWidget) {
            this.headWidgetOn = true;
            try {
                if (this.headWidget == null) {
                    this.headWidget = new HeadOverlayView(this);
                }
            } catch (Exception ee2) {
                Log.e("HEADVIEW", ee2.toString());
            }
        }
        if (this.wakeLockHelper != null || !this.taxiMode) {
            this.wakeLockHelper.playClick();
        }
        return 1;
    }

    /**
     * Both values come from settings; the metric branch of accumulateDistance reads "activerate"
     * again on every fix instead of using this field.
     */
    private void loadActiveRate() {
        this.activeRate = this.settings.getDoublePref("activerate");
        new StringBuilder().append("GSP3:").append(this.activeRate);
        this.activeRateNum = this.settings.getIntPref("activeratenum");
        new StringBuilder().append("setActiveRate SET NEWRATE: ").append(this.activeRate).append(" ").append(this.activeRateNum);
    }

    /**
     * Needs API 26 or later; creates a high-importance channel with no badge and private
     * lock-screen visibility, and returns the same channel id that showNotification posts to.
     */
    @RequiresApi(26)
    private String createNotificationChannel(NotificationManager notificationManager) {
        NotificationChannel channel = new NotificationChannel("19483219291", "Quarotec", NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return "19483219291";
    }

    /**
     * The foregroundStarted flag makes the calls from onCreate and onStartCommand promote the
     * service only once; if startForeground throws, the flag stays false and the next call
     * retries.
     */
    public void startForegroundNotification() {
        if (!this.foregroundStarted) {
            try {
                Intent notificationIntent = new Intent(this, QuarotecMainActivity.class);
                notificationIntent.setFlags(268468224);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                String channelId = createNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
                startForeground(1948321930, new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.statusbar).setContentTitle(getString(R.string.statusBarTitleText)).setContentText(getString(R.string.statusBarTextFindOBD)).setOnlyAlertOnce(true).setContentIntent(contentIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse))).setPriority(NotificationCompat.PRIORITY_MAX).build());
                this.foregroundStarted = true;
            } catch (Exception e) {
                Log.e("GPSSERVICE", e.toString());
            }
        }
    }

    /**
     * Reposts under the same notification id as the foreground notification, so the text is
     * updated in place; any failure is ignored.
     */
    private void showNotification(String text) {
        try {
            PendingIntent pi = PendingIntent.getActivity(this, 1, new Intent(this, QuarotecMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, "19483219291").setSmallIcon(R.drawable.statusbar).setContentTitle(getString(R.string.statusBarTitleText)).setContentText(text).setOnlyAlertOnce(true).setContentIntent(pi).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse))).setPriority(NotificationCompat.PRIORITY_MAX).build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1948321930, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Measures the segment in km from the previous fix, feeds the calculator, and adds distance
     * times rate to runningFare unless the trip is waiting, time-based, fixed-price or paused. For
     * example, a metric trip with 0.25 km at rate 2.0 adds 0.50.
     */
    private void accumulateDistance(Location location) {
        StringPairHelper.handleFirst("GPS-SERVICE", "Calc dist start!");
        double distMi = 0.0d;
        double distKm;
        if (this.previousLocation != null) {
            StringPairHelper.handleFirst("GPS-SERVICE", "Calc dist");
            distKm = location.distanceTo(this.previousLocation) / 1000.0d;
            StringPairHelper.handleFirst("GPS-SERVICE", "CalcDist:" + distKm);
        } else {
            distKm = 0.0d;
        }
        // The calculator receives both points and the current waiting and tariff state; it runs
        // before previousLocation is updated, so it sees the same pair of points.
        this.fareCalculator.addLocationDistance(this.previousLocation, location, this.activeRate, this.waiting, this.timeBased, this.activeRateNum);
        new StringBuilder().append("GSP:").append(this.activeRate);
        this.previousLocation = location;
        // Settings are rebuilt on every fix, so a unit change takes effect from the next segment.
        this.settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
        if (!this.settings.isMetric()) {
            if (distKm > 0.0d) {
                // Miles are km divided by 1.61, so 0.322 km gives 0.2 mi, which is charged at
                // activeRate.
                distMi = distKm / 1.61d;
            }
            this.fareTotal = this.fareCalculator.getDistance();
            addRateDistance(distMi);
            this.fareText = String.format("%.2f", this.fareTotal);
            this.lastDistance = distMi;
            if (!this.waiting && !this.timeBased && !this.fixedPrice && !this.mWait) {
                this.runningFare += distMi * this.activeRate;
            }
        } else {
            this.fareTotal = this.fareCalculator.getDistance();
            this.fareText = String.format("%.2f", this.fareTotal);
            addRateDistance(distKm);
            if (!this.waiting && !this.timeBased && !this.fixedPrice && !this.mWait) {
                double rate = this.settings.getDoublePref("activerate");
                new StringBuilder().append("GSP2:").append(rate);
                this.runningFare += distKm * rate;
            }
        }
        // The "odot" value is the odometer plus the distance rounded to whole units; for example,
        // 12000 and 3.6 km send "12004".
        long fareProper = Math.round(this.fareTotal);
        broadcastState("odot", String.valueOf(this.odometer + fareProper));
        this.tripStore.putString("temp_dispfare", this.fareTextTwoDecimals);
        this.tripStore.putString("temp_disp_distance", this.fareText);
        sendTripData(false);
    }

    /**
     * Reads the JSON stored under "E<n>"; values shorter than ten characters count as absent and
     * yield 0. For n from 1 to 4 it also stores the name as the receipt label, and it returns
     * customStartFee as the fee amount.
     */
    private BigDecimal loadFareRate(int fareNum) {
        String fareName = "E" + fareNum;
        String theFare = this.settings.getStringOr(fareName, "");
        if (theFare.length() >= 10) {
            // A malformed JSON string makes Gson throw, and the exception propagates to the
            // caller.
            FareSettings jsondata = new Gson().fromJson(theFare, FareSettings.class);
            if (fareNum == 1) {
                this.mExtra1Label = jsondata.name;
            } else if (fareNum == 2) {
                this.mExtra2Label = jsondata.name;
            } else if (fareNum == 3) {
                this.mExtra3Label = jsondata.name;
            } else if (fareNum == 4) {
                this.mExtra4Label = jsondata.name;
            }
            return jsondata.customStartFee;
        }
        return new BigDecimal(0.0d);
    }

    /**
     * Picks the fix with the smallest accuracy radius among the enabled providers, returns null
     * when none has a fix, and skips providers whose lookup throws.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null) {
                    if (bestLocation == null) {
                        bestLocation = l;
                    } else if (l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
            } catch (Exception ee) {
                Log.e("Provider6", ee.toString());
            }
        }
        return bestLocation;
    }

    /**
     * Used when there is no network or no fix. At the start it only sets a generic start name. At
     * the end it uses the generic name, builds the description from start, stops and end, and
     * saves.
     */
    private void saveWithoutAddress(boolean teardown, boolean isStart, boolean requestAddress) {
        String full_address = "";
        if (isStart) {
            this.startAddress = getApplicationContext().getString(R.string.name_of_trip);
        } else {
            this.endAddress = getApplicationContext().getString(R.string.name_of_trip);
            String stopTime = "";
            try {
                stopTime = new SimpleDateFormat("HH:mm").format(new Date());
            } catch (Exception th) {
            }
            // Without a tracker, full_address stays empty and an empty temp_desc is stored.
            if (this.mLocationTracker != null) {
                if (this.mLocationTracker.isEnabled()) {
                    full_address = "(" + this.startTime + ") " + this.startAddress + this.midAddress + " (" + stopTime + ") " + this.endAddress;
                } else {
                    full_address = this.startAddress + this.midAddress + "  " + this.endAddress;
                }
            }
            Log.e("ADDRESS", "FULL ADDRESS FOR END:" + full_address);
            this.tripStore.putString("temp_desc", full_address);
            this.tripStore.putString("temp_start_addr", this.startAddress);
            Log.e("SAVEDATA", "DOUBLE SAVE DATA!!!");
            saveTrip();
        }
    }

    /**
     * Stores the coordinates as departure or arrival on the receipt, then starts GeoLookupTask;
     * its answer comes back through onResult.
     */
    private void requestAddressLookup(boolean isStart, boolean teardown, double latitude, double longitude, boolean requestAddress, boolean isSecondSave) {
        try {
            new StringBuilder().append("EXUTE ADDRES GET!:").append(isStart).append(" Google:").append(requestAddress).append(" Teardown:").append(isSecondSave);
            if (!isStart) {
                Log.e("TaxiMetterGPSSTOP", "END ADDRESS QUERY!");
            }
            GeoLookupTask geoHelper = new GeoLookupTask(getApplicationContext(), false, false);
            geoHelper.callback = this;
            if (isStart) {
                this.receipt.depLocGpsX = String.valueOf(latitude);
                this.receipt.depLocGpsY = String.valueOf(longitude);
            } else {
                Log.e("TaxiMetterGPSSTOP", "ARRIVAL SET");
                this.receipt.arrLocGpsX = String.valueOf(latitude);
                this.receipt.arrLocGpsY = String.valueOf(longitude);
            }
            // The five-value array differs by case: start or end with requestAddress set send the
            // same values, a start without it changes only the last value, and an end without it
            // changes the last two.
            if (isStart && requestAddress) {
                geoHelper.execute(new Double[]{latitude, longitude, 1.0d, 1.0d, 1.0d});
            } else if (!requestAddress & isStart) {
                geoHelper.execute(new Double[]{latitude, longitude, 1.0d, 1.0d, 0.0d});
            } else if (!isStart && requestAddress) {
                geoHelper.execute(new Double[]{latitude, longitude, 1.0d, 1.0d, 1.0d});
            } else {
                geoHelper.execute(new Double[]{latitude, longitude, 1.0d, 0.0d, 0.0d});
            }
        } catch (Exception ex) {
            Log.e("GPS-SERVICE", "SAVE SAFE:" + ex.toString());
            ex.printStackTrace();
            this.tripStore.putString("temp_desc", getApplicationContext().getString(R.string.name_of_trip));
            if (teardown) {
                Log.e("SAVEDATA", "DOUBLE SAVE DATA 4!!!");
                saveTrip();
            }
        }
    }

    /**
     * True only when an active network is both available and connected; any exception counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        boolean is = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
                is = true;
            }
        } catch (Exception e) {
        }
        return is;
    }

    /**
     * Does nothing while the tracker is disabled; otherwise results come back asynchronously
     * through this service's GeoCallback methods.
     */
    private void requestOwnAddress(double latitude, double longitude, boolean requestAddress, boolean googleReverse, boolean startStop) {
        if (!this.mLocationTracker.isEnabled()) {
            return;
        }
        try {
            GeoLookupTask geoHelper = new GeoLookupTask(getApplicationContext(), googleReverse, startStop);
            geoHelper.callback = this;
            geoHelper.execute(new Double[]{latitude, longitude, 2.0d, 0.0d, 0.0d});
        } catch (Exception e) {
            Log.e("GeoHelper", e.toString());
        }
    }

    /**
     * Order matters here. The receipt is seeded from the intent flags, settings are loaded, a
     * fixed price then clears every surcharge and time mode, and only after that does
     * initTripState build the calculator from the final flags.
     */
    private void initSettings() {
        this.receipt = new TaxiReceipt();
        this.receipt.setAirportMode(this.airportMode);
        this.receipt.e1Mode = this.fee1Enabled;
        this.receipt.e2Mode = this.fee2Enabled;
        this.receipt.e3Mode = this.fee3Enabled;
        this.receipt.e4Mode = this.fee4Enabled;
        this.receipt.e5Mode = this.fee5Enabled;
        this.receipt.e6Mode = this.fee6Enabled;
        this.receipt.e7Mode = this.fee7Enabled;
        this.receipt.e8Mode = this.fee8Enabled;
        this.receipt.zeroFee = this.zeroRun;
        this.settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
        this.mForceToGoogle = this.settings.hasTrueValue("reverseviagoogle");
        new StringBuilder().append("mForceToGoogle:").append(this.mForceToGoogle);
        this.mOwnLocationEnabled = this.settings.hasTrueValue("savestages");
        boolean stageTime = this.settings.hasTrueValue("stagetime");
        this.mLocationTracker = new RouteTracker(getApplicationContext(), stageTime, this.taxiMode, this.fixedPrice);
        this.showHeadWidget = this.settings.isTrueDefault("showheadwidget");
        this.customDistanceFeeEnabled = this.settings.hasTrueValue("customdfeeenabed");
        this.customTimeFeeEnabled = this.settings.hasTrueValue("customtimefee");
        this.mCustomTimeValue = this.settings.getDoubleOr("customtimefeevalue", 0.0d);
        new StringBuilder().append("CUSTOMTIME:").append(this.customTimeFeeEnabled).append(" ").append(this.mCustomTimeValue);
        this.waitingPrice = this.settings.getDoublePref("taxiwaitingprice");
        this.airportPrice = this.settings.getDoublePref("taxiairport");
        this.timePrice = this.settings.getDoublePref("taxitimeprice");
        this.timeBased = this.settings.hasTrueValue("timebased");
        this.timeAndDistance = this.settings.hasTrueValue("timeanddistance");
        this.customStarFee = this.settings.hasTrueValue("customstarfeeenabled");
        if (this.fixedPrice) {
            this.airportMode = false;
            this.timeBased = false;
            this.timeAndDistance = false;
            this.fee1Enabled = false;
            this.fee2Enabled = false;
            this.fee3Enabled = false;
            this.fee4Enabled = false;
            this.fee5Enabled = false;
            this.fee6Enabled = false;
            this.fee7Enabled = false;
            this.fee8Enabled = false;
            this.customDistanceFeeEnabled = false;
            this.customTimeFeeEnabled = false;
            this.customStarFee = false;
        }
        this.receipt.setMinuteMode(this.timeBased);
        this.receipt.customDistanceFeeEnabled = this.customDistanceFeeEnabled;
        this.receipt.customTimeFeeEnabled = this.customTimeFeeEnabled;
        this.receipt.customDistanceFee = 0.0d;
        // Minute mode is switched on when either time-based or time-and-distance is set; the
        // second call can only turn it on, never off.
        if (this.timeAndDistance) {
            this.receipt.setMinuteMode(this.timeAndDistance);
        }
        new DeviceInfo(getBaseContext());
        String deviceId = DeviceInfo.getDeviceId();
        this.receipt.setDriverInfo(deviceId, this.settings.getStringOr("taxidriver", "0000"), this.settings.getStringOr("taxiid", "0000"), this.settings.getStringOr("taxicoinfo", ""));
        this.autoStopEnabled = this.settings.hasTrueValue("autoconnect");
        // "stoptimer" must hold an integer string; Integer.valueOf throws on anything else.
        this.stopTimeoutSec = Integer.valueOf(this.settings.getStringValue("stoptimer", true));
        this.autoConnect = this.settings.getBooleanFromStore("autoconnect");
        initTripState();
        IntentFilter filter = new IntentFilter("com.syrazo.taximetter.gpsservice.quarotec");
        // If the command receiver cannot be registered, the service stops itself, since without it
        // the UI could not pause, split or stop the trip.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(this.tripReceiver, filter);
        } catch (Exception ef) {
            try {
                stopSelf();
            } catch (Exception efe) {
                Log.e("ErrorGPS", efe.toString());
            }
        }
        PendingIntent.getActivity(getBaseContext(), 10, new Intent(getBaseContext(), QuarotecMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        this.lowSpeedLimit = this.settings.getDoublePref("lowspeedlimit");
    }

    /**
     * Takes the final total from finishFare and fills the receipt and temp_* keys from the
     * calculator, saves the receipt in taxi mode, then launches SaveDriveTask with the odometer as
     * its first argument.
     */
    private void saveTrip() {
        new StringBuilder().append("SAVE DATA! ROUND:").append(this.saveRound);
        Log.e("TaxiMetterGPSSTOP", "SAVE DATA! ROUND:" + this.saveRound);
        this.saveRound++;
        // A pending five-second save from stopClock is cancelled first, so an address-driven save
        // and the timed fallback do not both run.
        if (this.saveTimer != null) {
            this.saveTimer.cancel();
            this.saveTimer = null;
        }
        // Once an upload has started, repeat calls only log and return; saveRound still counts
        // them.
        if (this.mSaveProgress) {
            new StringBuilder().append("SAVE IS CALLED ONCE! ").append(this.saveRound);
            return;
        }
        double total2 = 0.0d;
        if (this.fareCalculator != null) {
            total2 = this.fareCalculator.finishFare();
            broadcastTripDisplay();
            BroadcastHelper.sendDouble("obdfare", total2, getApplicationContext());
            this.tripStore.putDouble("temp_fare", total2);
            if (this.receipt != null) {
                this.receipt.paymentDesc = "";
                this.receipt.setTotalPriceRounded(total2);
                this.receipt.setDriveMinutes(this.fareCalculator.getTimeCount());
                this.receipt.setTotalWaitingMinutes(this.fareCalculator.getWaitCount());
                this.receipt.setTotalDistanceRounded(this.fareCalculator.getDistance());
            }
            try {
                double total = this.fareCalculator.getDistanceFare();
                double time = this.fareCalculator.getTimeFee();
                if (this.receipt != null) {
                    this.receipt.setTotalDistancePriceAndTime(total, time);
                }
                if (this.settings != null) {
                    double distDiscount = this.settings.getDoubleOr("soldidiscount", 0.0d);
                    if (this.receipt != null) {
                        this.receipt.distanceDiscount = distDiscount;
                    }
                }
            } catch (Exception e) {
            }
            // Each enabled extra is written as "label amount"; for example, label "Night" and
            // amount 2.5 give "Night 2.5".
            if (this.receipt != null) {
                if (this.fee1Enabled) {
                    this.receipt.extra1 = this.mExtra1Label + " " + this.fee1;
                }
                if (this.fee2Enabled) {
                    this.receipt.extra2 = this.mExtra2Label + " " + this.fee2;
                }
                if (this.fee3Enabled) {
                    this.receipt.extra3 = this.mExtra3Label + " " + this.fee3;
                }
                if (this.fee4Enabled) {
                    this.receipt.extra4 = this.mExtra4Label + " " + this.fee4;
                }
                if (this.fee5Enabled) {
                    this.receipt.extra5 = " " + this.fee5;
                }
                if (this.fee6Enabled) {
                    this.receipt.extra6 = " 0.0";
                }
                if (this.fee7Enabled) {
                    this.receipt.extra7 = " 0.0";
                }
                if (this.fee8Enabled) {
                    this.receipt.extra8 = " " + this.fee8;
                }
            }
        }
        String totalResult = String.valueOf(this.odometer);
        Date date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Without a calculator total2 stays 0, so "0.0" is stored as the displayed fare.
        this.fareTextTwoDecimals = String.valueOf(total2);
        this.tripStore.putString("temp_dispfare", this.fareTextTwoDecimals);
        try {
            Log.e("RECEIPE", "SAVE OBJECT!");
            if (this.receipt != null) {
                this.receipt.setAirportMode(this.airportMode);
                this.receipt.setEndDate(dateFormat.format(date));
                this.receipt.setStartAddress(this.startAddress);
                this.receipt.setEndAddress(this.endAddress);
            }
            if (this.taxiMode) {
                this.tripStore.saveReceipt(this.receipt);
            }
        } catch (Exception ex) {
            Log.e("RECEIPE", ex.toString());
        }
        this.tripStore.putBoolean("temp_taxiairport", this.airportMode);
        this.tripStore.putString("temp_end_date", dateFormat.format(date));
        this.tripStore.putString("temp_stoptime", timeFormat.format(date));
        this.tripStore.putString("temp_start_addr", this.startAddress);
        // The stop list is saved from the live tracker, or from a new tracker when none exists.
        try {
            if (this.mLocationTracker != null) {
                this.tripStore.putString("temp_stopjson", this.mLocationTracker.getStops());
            } else {
                RouteTracker tracker = new RouteTracker(getApplicationContext(), false, this.taxiMode, this.fixedPrice);
                this.tripStore.putString("temp_stopjson", tracker.getStops());
            }
        } catch (Exception ee) {
        }
        try {
            if (this.uploadTask == null) {
                this.sessionId = AppUtils2.generateId();
                this.uploadTask = new SaveDriveTask(getApplicationContext(), 0.0d, false, this, this.sessionId);
            }
            // An AsyncTask can run only once, and a second execute throws and is logged here; when
            // the task runs, tripRunning is cleared and further saves are blocked.
            if (this.uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
                this.uploadTask.execute(new String[]{totalResult, "0", "0"});
                this.tripRunning = false;
                this.mSaveProgress = true;
            }
        } catch (Exception se) {
            Log.e("SAVEDATA", se.toString());
        }
    }

    /**
     * Publishes the calculator's distance and rounded total to broadcasts, the store and the
     * receipt. When the trip is not running the call does nothing unless it is a stop send, and
     * while paused only a stop send publishes.
     */
    private void sendTripData(boolean isStop) {
        if (!this.tripRunning && !isStop) {
            StringPairHelper.handleFirst("TAXI", "sendData NOT RUN");
        } else {
            new Bundle();
            Message.obtain();
            double[] data = {0.0d, 0.0d};
            if (this.totalDistance != 0.0d) {
                data[0] = this.totalDistance;
            } else {
                StringPairHelper.handleFirst("GPS-SERVICE", "NODIST");
                data[0] = 0.0d;
            }
            if (!this.mWait || isStop) {
                this.tripStore.putDouble("temp_distance", this.fareCalculator.getDistance());
                BroadcastHelper.sendDouble("obddistance", this.fareCalculator.getDistance(), getApplicationContext());
                this.tripStore.putDouble("temp_distance_num", this.fareCalculator.getDistance());
                double pureTotal = this.fareCalculator.getRoundedTotal();
                BroadcastHelper.sendDouble("obdfare", pureTotal, getApplicationContext());
                this.tripStore.putDouble("temp_fare", pureTotal);
                this.receipt.setTotalPriceRounded(pureTotal);
                broadcastTripDisplay();
                new StringBuilder().append("PURE ").append(pureTotal);
                new StringBuilder().append("ROUND ").append(AppUtils2.round(this.runningFare, 2));
            }
        }
    }

    /**
     * Starts the clock with no delay at one-second intervals, then computes the base fare and
     * extras, builds the FareCalculator, restores or starts the trip, and begins location and
     * start-address requests.
     */
    private void initTripState() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date d = new Date();
        this.startTime = simpleDateFormat.format(d);
        this.startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
        this.receipt.setStartDate(this.startDate);
        // The receipt number is "N" followed by the current epoch milliseconds, so two trips
        // started in the same millisecond would share a number.
        this.receipt.setReceiptNo("N" + System.currentTimeMillis());
        this.tickTimer = new Timer();
        this.tickTimer.schedule(new ClockTask(), 0L, 1000L);
        this.totalDistance = 0.0d;
        this.fareTotal = 0.0d;
        this.runningFare = 0.0d;
        this.taxiMode = this.settings.hasTrueValue("taximode");
        this.autoWaitMode = this.settings.hasTrueValue("autowaitmode");
        new StringBuilder().append("AUTOWAITING:").append(this.autoWaitMode);
        // Auto-waiting is allowed only in taxi mode.
        if (!this.taxiMode) {
            this.autoWaitMode = false;
        }
        int taxi_mode = this.settings.getIntPref("taxipricemode");
        if (this.settings.hasTrueValue("taximode")) {
            // Each later rule overrides the base fare chosen before it. For example, base 4.0,
            // then customStarFee with customstartfee 3.0, then fixed price 25 ends at 25; price
            // mode 20 selects the night base and night time price.
            if (taxi_mode == 20) {
                this.baseFare = this.settings.getDoublePref("taxibasenightprice");
            } else {
                this.baseFare = this.settings.getDoublePref("taxibaseprice");
            }
            new StringBuilder().append("STARTFEE BASE:").append(this.baseFare);
            if (taxi_mode == 20) {
                this.timePrice = this.settings.getDoublePref("taxitimepricenight");
            }
            if (this.settings.hasTrueValue("nostartfee")) {
                this.baseFare = new BigDecimal(this.settings.getDoubleOr("customstartfee", 0.0d)).doubleValue();
            }
            new StringBuilder().append("STARTFEE 2:").append(this.baseFare);
            if (this.customStarFee) {
                this.baseFare = new BigDecimal(this.settings.getDoubleOr("customstartfee", 0.0d)).doubleValue();
            }
            new StringBuilder().append("STARTFEE 3:").append(this.baseFare);
            if (this.fixedPrice) {
                new StringBuilder().append("FIXEDPRICE:").append(this.fixedPriceValue);
                this.baseFare = this.fixedPriceValue;
            }
            new StringBuilder().append("STARTFEE 4:").append(this.baseFare);
            this.receipt.setStartFee(this.baseFare);
            this.receipt.setFixedPrice(this.fixedPrice);
            // The base fare is the starting value of runningFare, and the receipt records it as
            // the start fee.
            this.runningFare += this.baseFare;
        }
        // The airport price reaches the calculator only when airport mode is on at start; later
        // toggles go through setExtraFeeOne.
        double taxiAirportPrice = this.airportMode ? this.settings.getDoublePref("taxiairport") : 0.0d;
        BigDecimal extra1 = new BigDecimal(0.0d);
        // Only enabled fees are loaded; disabled ones stay at 0 in both the fields and the
        // calculator.
        if (this.fee1Enabled) {
            extra1 = loadFareRate(1);
            new StringBuilder().append("SAVE FEE1").append(extra1);
            this.fee1 = extra1.doubleValue();
        }
        BigDecimal extra2 = new BigDecimal(0.0d);
        if (this.fee2Enabled) {
            extra2 = loadFareRate(2);
            this.fee2 = extra2.doubleValue();
        }
        BigDecimal extra3 = new BigDecimal(0.0d);
        if (this.fee3Enabled) {
            extra3 = loadFareRate(3);
            this.fee3 = extra3.doubleValue();
        }
        BigDecimal extra4 = new BigDecimal(0.0d);
        if (this.fee4Enabled) {
            extra4 = loadFareRate(4);
            this.fee4 = extra4.doubleValue();
        }
        BigDecimal extra5 = new BigDecimal(0.0d);
        if (this.fee5Enabled) {
            extra5 = loadFareRate(5);
            this.fee5 = extra5.doubleValue();
        }
        BigDecimal extra6 = new BigDecimal(0.0d);
        if (this.fee6Enabled) {
            extra6 = loadFareRate(6);
            this.fee6 = extra6.doubleValue();
        }
        BigDecimal extra7 = new BigDecimal(0.0d);
        if (this.fee7Enabled) {
            extra7 = loadFareRate(7);
            this.fee5 = extra5.doubleValue();
        }
        BigDecimal extra8 = new BigDecimal(0.0d);
        if (this.fee8Enabled) {
            extra8 = loadFareRate(8);
            this.fee8 = extra8.doubleValue();
        }
        double minimumFare = 0.0d;
        try {
            // The minimum fare applies only in taxi mode, and airport mode replaces minfare with
            // airportmin.
            if (this.taxiMode) {
                minimumFare = this.settings.getDoubleOr("minfare", 0.0d);
                if (this.airportMode) {
                    minimumFare = this.settings.getDoubleOr("airportmin", 0.0d);
                }
            } else {
                minimumFare = 0.0d;
            }
        } catch (Exception th) {
            th.toString();
        }
        double fareDistance;
        if (this.customDistanceFeeEnabled) {
            fareDistance = this.settings.getDoubleOr("customfistancefee", 0.0d);
            this.receipt.customDistanceFee = fareDistance;
        } else {
            fareDistance = 0.0d;
        }
        // Price mode 20 is the same value that selected the night prices above.
        boolean isQuanetro = taxi_mode == 20;
        this.fareCalculator = new FareCalculator(this.baseFare, this.settings.getDoubleOr("dropval", 0.1d), this.settings.isMetric(), this.timeAndDistance, taxiAirportPrice, this.fixedPrice, getBaseContext(), extra1.doubleValue(), extra2.doubleValue(), extra3.doubleValue(), extra4.doubleValue(), extra5.doubleValue(), extra6.doubleValue(), extra7.doubleValue(), extra8.doubleValue(), minimumFare, this.customDistanceFeeEnabled, fareDistance, isQuanetro, this.taxiMode, this.customTimeFeeEnabled, this.mCustomTimeValue, this.airportMode, this.settings.getDoubleOr("soldidiscount", 0.0d), this.settings.getIntOr("maxwaitingminutes", 1440));
        // A custom time fee replaces timePrice before initTimeFee, so the calculator charges the
        // custom value per time unit.
        if (this.customTimeFeeEnabled) {
            this.timePrice = this.mCustomTimeValue;
        }
        this.fareCalculator.initTimeFee(this.timePrice, this.waitingPrice, this.settings.getDoubleOr("dropval", 0.1d));
        if (this.airportMode && this.fareCalculator != null) {
            this.fareCalculator.setExtraFeeOne(this.settings.getDoublePref("taxiairport"));
        }
        // The calculator's extras are set again after construction, so the stored fields hold
        // exactly the loaded amounts.
        if (this.fareCalculator != null) {
            this.fareCalculator.extraOne = extra1.doubleValue();
            this.fareCalculator.extraTwo = extra2.doubleValue();
            this.fareCalculator.extraThree = extra3.doubleValue();
            this.fareCalculator.extraFour = extra4.doubleValue();
            this.fareCalculator.extraFive = extra5.doubleValue();
            this.fareCalculator.extraSix = extra6.doubleValue();
            this.fareCalculator.extraSeven = extra7.doubleValue();
            this.fareCalculator.extraEight = extra8.doubleValue();
        }
        this.tripRunning = true;
        // The counters are zeroed first so that restoreOrStartTrip can overwrite them when it
        // resumes an unfinished trip.
        this.seconds = 0;
        this.minutes = 0;
        this.hours = 0;
        this.displayTime = "00:00:00";
        this.extraDistance = 0.0d;
        this.tripCounter = 0;
        restoreOrStartTrip();
        startLocationUpdates();
        // Requests the start address: isStart is true and teardown false, so no save happens on
        // this path.
        requestLocationAndSave(false, true, this.mForceToGoogle, false);
        broadcastState("state", "gpsisrunning");
        this.sessionId = AppUtils2.generateId();
        // Prepares a fresh upload task with a new session id for this trip's final save.
        this.uploadTask = new SaveDriveTask(getApplicationContext(), 0.0d, false, this, this.sessionId);
    }

    /**
     * Sends the three tariff lines to the front screen. For example, 3.46 km with a distance fare
     * of 7.2 gives "3.5 km = 7.20" plus the currency symbol; String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public void broadcastTripDisplay() {
        double distanceKM = this.fareCalculator.getDistance();
        int totalWaitTime = this.receipt.getTotalWaitingMinutes();
        this.fareCalculator.getTimeCount();
        double timefare = this.fareCalculator.getTimeFee();
        double distanceFare = this.fareCalculator.getDistanceFare();
        double waitingFare = this.fareCalculator.getWaitFee();
        Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.quarotec.front");
        String disp = this.settings.isMetric() ? "km" : "M";
        String currencyValue = AppUtils2.currencySymbol(this.settings.getStringOr("taxicurrency", "EUR"));
        intent.putExtra("tarifdisp1", String.format("%.1f", distanceKM) + " " + disp + " = " + String.format("%.2f", distanceFare) + currencyValue);
        // The time line formats totalMinutes, which counts ticks, while the waiting line uses the
        // receipt's waiting counter.
        intent.putExtra("tarifdisp3", AppUtils2.formatMinutes(this.totalMinutes) + " = " + String.format("%.2f", timefare) + currencyValue);
        intent.putExtra("tarifdisp2", AppUtils2.formatMinutes(totalWaitTime) + " = " + String.format("%.2f", waitingFare) + currencyValue);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * nokfinalize decides the path. When it is false the temp_* keys are reset and the flag is
     * set, so a restart before finalization resumes. When it is true the fare, clock, addresses
     * and route come back from the store.
     */
    private void restoreOrStartTrip() {
        if (!this.settings.getBooleanFromStore("nokfinalize")) {
            StringPairHelper.handleFirst("TaxiMetter", "Normal START");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date d = new Date();
            this.startTime = simpleDateFormat.format(d);
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            this.startDate = s.format(d);
            this.tripStore.putString("temp_starttime", simpleDateFormat.format(d));
            this.tripStore.putString("temp_start_date", s.format(d));
            this.tripStore.putString("temp_end_date", "");
            this.tripStore.putDouble("temp_distance_num", 0.0d);
            this.tripStore.putInt("temp_totalsec", 0);
            this.tripStore.putDouble("temp_mpgra", 0.0d);
            this.tripStore.putString("temp_disp_distance", "");
            this.tripStore.putString("temp_disptime", "");
            this.tripStore.putString("temp_dispfare", "");
            this.tripStore.putString("temp_desc", "");
            this.tripStore.putString("temp_start_addr", "");
            this.tripStore.putString("temp_stop_addr", "");
            this.tripStore.putString("temp_route", "");
            this.tripStore.putString("temp_start_gps", "");
            this.tripStore.putString("temp_end_gps", "");
            this.settings.setBooleanAsString("nokfinalize", true);
            this.tripStore.putString("temp_stopjson", "");
            this.tripStore.putString("temp_midle_addr", "");
        } else {
            this.totalDistance = this.tripStore.getDouble("temp_distance");
            this.fareTotal = this.tripStore.getDouble("temp_distance_num");
            this.runningFare = this.tripStore.getDouble("temp_fare");
            this.seconds = this.tripStore.getInt("temp_sec");
            this.minutes = this.tripStore.getInt("temp_min");
            this.hours = this.tripStore.getInt("temp_hour");
            // temp_totalsec holds the tick count written by ClockTask, which matches totalMinutes'
            // per-second increments.
            this.totalMinutes = this.tripStore.getInt("temp_totalsec");
            this.startTime = this.tripStore.getString("temp_starttime");
            this.startDate = this.tripStore.getString("temp_start_date");
            this.startAddress = this.tripStore.getString("temp_start_addr");
            this.midAddress = this.tripStore.getString("temp_midle_addr");
            this.displayTime = this.tripStore.getString("temp_disptime");
            this.displayDistance = this.tripStore.getString("temp_disp_distance");
            this.mLocationTracker.resumeRoute(this.tripStore);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and then controlled through local
        // broadcasts.
        return null;
    }

    /**
     * Runs before the first onStartCommand, so settings and tripStore exist when initSettings
     * needs them. It also registers a sixty-second, ten-metre listener that only records
     * latestLocation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        try {
            this.settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
            this.wakeLockHelper = new SoundPlayer(getApplicationContext());
            StringPairHelper.handleFirst("TaxiMetterGPS", "GPSService Created");
            loadActiveRate();
            this.tripStore = new DebugPrefs(getApplicationContext());
        } catch (Exception ee) {
            Log.e("ERROR", ee.toString());
        }
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.ownLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                GPSService.this.latestLocation = location;
            }

            @Override
            public void onProviderDisabled(String str) {
            }

            @Override
            public void onProviderEnabled(String str) {
            }

            @Override
            public void onStatusChanged(String str, int i, Bundle bundle) {
            }
        };
        try {
            this.locationManager.requestLocationUpdates("gps", 60000L, 10.0f, this.ownLocationListener);
            if (isNetworkProviderEnabled()) {
                this.locationManager.requestLocationUpdates("network", 60000L, 10.0f, this.ownLocationListener);
            }
        } catch (SecurityException se) {
            Log.e("GetLocation", "Permission not granted for location updates", se);
        }
    }

    private boolean isNetworkProviderEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Treats a missing location manager as a disabled network provider.
        return locationManager != null && locationManager.isProviderEnabled("network");
    }

    /**
     * The notification text joins the distance and the clock; for example, "3.50km 00:12:05" in
     * metric or "3.50M 00:12:05" otherwise.
     */
    private void showStatusNotification() {
        try {
            this.activityIntent = PendingIntent.getActivity(getApplicationContext(), 10, new Intent(getApplicationContext(), QuarotecMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            if (this.settings.isMetric()) {
                showNotification(this.fareText + "km " + this.displayTime);
            } else {
                showNotification(this.fareText + "M " + this.displayTime);
            }
        } catch (Exception th) {
            Log.e("TaxiMEtter", "Error:" + th.toString());
        }
    }

    /**
     * Falls back to a save without an address when offline or without a fix. Otherwise it stores
     * the coordinates under temp_start_gps or temp_end_gps and geocodes them, and the result
     * drives onResult.
     */
    private void requestLocationAndSave(boolean teardown, boolean isStart, boolean startPos, boolean isSecondSave) {
        if (!isNetworkAvailable()) {
            Log.e("ADDRESS", "no connection!!!");
            saveWithoutAddress(teardown, isStart, startPos);
        } else {
            Location location = getLastKnownLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                this.tripStore.putString(isStart ? "temp_start_gps" : "temp_end_gps", latitude + "," + longitude);
                requestAddressLookup(isStart, teardown, latitude, longitude, startPos, isSecondSave);
                this.addressRequested = true;
            } else {
                Log.e("GetLocation", "Location is null");
                saveWithoutAddress(teardown, isStart, startPos);
            }
        }
    }

    /**
     * Releases the overlay, listeners and receiver. stopClock here still schedules the five-second
     * fallback save and may request an end address.
     */
    @Override
    public void onDestroy() {
        Log.e("TaxiMetterGPSSTOP", "DESTROY GPS SERVICE");
        super.onDestroy();
        if (this.headWidget != null) {
            this.headWidget.removeOverlay();
            this.headWidget = null;
        }
        if (!this.mStop) {
            logOwnLocation();
        }
        this.tripRunning = false;
        // The clock is stopped after tripRunning is cleared, so no further tick can count time.
        stopClock();
        if (this.locationManager != null && this.ownLocationListener != null) {
            this.locationManager.removeUpdates(this.ownLocationListener);
            this.ownLocationListener = null;
        }
        try {
            if (this.locationManager != null && this.gpsListener != null) {
                StringPairHelper.handleFirst("TaxiMetterGPS", "Remove this listener");
                // The location manager is fetched again before removing gpsListener, in case the
                // field was changed by startLocationUpdates.
                this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                this.locationManager.removeUpdates(this.gpsListener);
                this.gpsListener = null;
            }
        } catch (Exception e) {
            Log.e("TaxiMetterGPS", "Listener NULL");
        }
        this.locationManager = null;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.tripReceiver);
        } catch (Exception e2) {
            Log.e("TaxiMetterGPS", "Err: " + e2.toString());
        }
        try {
            if (this.wakeLockHelper == null) {
                this.wakeLockHelper = new SoundPlayer(getApplicationContext());
            }
            if (this.wakeLockHelper != null) {
                this.wakeLockHelper.playStop();
            }
            this.wakeLockHelper = null;
        } catch (Exception exception) {
        }
        if (this.dataStore != null) {
            this.dataStore.cancelNotification();
        }
        System.gc();
        Log.e("TaxiMetterGPS", "DESTROY GPS SERVICE DONE");
    }

    /**
     * Does not save directly: stopClock schedules the save, and mStop makes onSaved stop the
     * service once the upload reports back.
     */
    private void teardown() {
        this.tripRunning = false;
        this.mStop = true;
        stopClock();
    }

    /**
     * When logged in, the timestamp advances only after at least 300000 ms; with lastOwnLocationMs
     * still 0, the first call always passes.
     */
    private void logOwnLocation() {
        try {
            if (this.settings.getBooleanFromStore("logedin")) {
                long currentTime = System.currentTimeMillis();
                long delta = currentTime - this.lastOwnLocationMs;
                new StringBuilder().append("Delta:").append(delta);
                if (delta >= 300000.0d) {
                    StringPairHelper.handleFirst("OWNLOC", "update own location " + delta + ">=" + 300000.0d);
                    this.lastOwnLocationMs = currentTime;
                }
            }
        } catch (Exception e) {
            Log.e("GPS-SEVICE", "FINAL LOC:" + e.toString());
        }
        Log.e("TaxiMetterGPS", "FINAL LOCATIO DONE");
    }

    /**
     * Throttled to one lookup per 30000 ms, and only when stages are enabled, the trip is not
     * paused and speed is at most 25 m/s. The timestamp advances only when a lookup is actually
     * requested.
     */
    public void sendOwnLocation(Location location) {
        try {
            long currentTime = System.currentTimeMillis();
            long delta = currentTime - this.lastOwnLocationTime;
            StringPairHelper.handleFirst("OWNLOC", "Delta:" + delta);
            if (delta >= this.ownLocationTimeDelta && this.mOwnLocationEnabled && !this.mWait) {
                Log.e("GeoHelper", "update own location " + delta + ">=" + this.ownLocationTimeDelta);
                new Date();
                if (location != null && location.getSpeed() <= this.mOwnLocMaxSpeed) {
                    this.lastOwnLocationTime = currentTime;
                    requestOwnAddress(location.getLatitude(), location.getLongitude(), false, false, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requires a provider that matches the criteria; otherwise nothing is registered and no
     * distance accrues. Updates come every second or 10 m, from GPS and also from the network
     * provider when it is enabled.
     */
    private void startLocationUpdates() {
        StringPairHelper.handleFirst("TaxiMetter", "Active Location listener");
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria locCriteria = new Criteria();
        locCriteria.setAccuracy(1);
        if (this.locationManager.getBestProvider(locCriteria, true) == null) {
            Log.e("TaxiGPSService", "No suitable location provider available");
            return;
        }
        StringPairHelper.handleFirst("TaxiGPSService", "ActiveGPS 1");
        try {
            // One listener instance is reused across calls, so removeUpdates in onDestroy detaches
            // every registration at once.
            if (this.gpsListener == null) {
                this.gpsListener = new LocationTracker();
            }
            this.locationManager.requestLocationUpdates("gps", 1000L, 10.0f, this.gpsListener);
            if (isNetworkProviderEnabled()) {
                this.locationManager.requestLocationUpdates("network", 1000L, 10.0f, this.gpsListener);
            }
            StringPairHelper.handleFirst("TaxiGPSService", "ActiveGPS 3");
        } catch (Exception e) {
            Log.e("TaxiGPSService", "ActiveGPS error");
        }
    }

    private void stopClock() {
        StringPairHelper.handleFirst("TaxiMetterGPS", "STOP CLOCK");
        if (this.tickTimer != null) {
            this.tickTimer.cancel();
            this.tickTimer.purge();
        }
        // an autostarted trip that has not moved yet
        boolean keepStatus = this.settings.hasTrueValue("AUTOSTART") && this.tripStore.getDouble("temp_distance_num") <= 0.1d;
        // Fallback save five seconds later in case no address result arrives; saveTrip cancels
        // this timer itself and mSaveProgress blocks a duplicate run.
        this.saveTimer = new Timer();
        this.saveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GPSService.this.saveTrip();
            }
        }, 5000);
        boolean keepAliveEnabled = AppUtils.isNetworkConnected(this);
        // The address lookup and save path is skipped only when there is a network connection,
        // fareTotal is 0 or less, the trip is not in taxi mode, and keepStatus holds. Example: an
        // autostarted private trip with 0.05 km recorded stops without the lookup.
        if ((keepAliveEnabled && (this.fareTotal > 0.0d || this.taxiMode || !keepStatus)) || !keepAliveEnabled) {
            requestLocationAndSave(true, false, this.mForceToGoogle, true);
        } else {
            // Quiet stop: the service leaves the foreground, stops itself, tells the UI, and
            // starts the background poll service when autoconnect is set and it is not already
            // running.
            stopForeground(true);
            if (this.foregroundStarted) {
                stopSelf();
            }
            broadcastState("state", "stop");
            Intent stopper = new Intent(getApplicationContext(), GPSService.class);
            getApplicationContext().stopService(stopper);
            if (!AppUtils.isServiceRunning(this) && this.settings.getBooleanFromStore("autoconnect")) {
                Intent bgService = new Intent(getApplicationContext(), BTPollServiceQuarotec.class);
                ContextCompat.startForegroundService(getApplicationContext(), bgService);
            }
        }
    }

    /**
     * An empty result only clears the tracker's pending flag. A start result sets startAddress and
     * returns. An end result builds the description and saves; with the tracker enabled it looks
     * like "(08:10)Main St (stops)  (08:45)Station Rd".
     */
    @Override
    public void onResult(List<Address> addressList, boolean selectedTab, String address) {
        new StringBuilder().append("GeocoderReady: ").append(address);
        if (addressList.isEmpty()) {
            if (this.mLocationTracker != null) {
                this.mLocationTracker.setPending(false);
            }
        } else if (address != null && address.length() > 0) {
            if (selectedTab) {
                this.startAddress = address;
                new StringBuilder().append("STARTADDR:").append(this.startAddress);
                return;
            }
            this.endAddress = address;
            this.tripStore.putString("temp_stop_addr", address);
            new StringBuilder().append("ADDRESS FOR END:").append(this.endAddress);
            String stopTime = "";
            try {
                stopTime = new SimpleDateFormat("HH:mm").format(new Date());
            } catch (Exception th) {
            }
            String full_address;
            if (this.mLocationTracker.isEnabled()) {
                full_address = "(" + this.startTime + ")" + this.startAddress + this.midAddress + "  (" + stopTime + ")" + this.endAddress;
            } else {
                full_address = this.startAddress + this.midAddress + "  " + this.endAddress;
            }
            this.tripStore.putString("temp_desc", full_address);
            this.tripStore.putString("temp_stop_addr", this.endAddress);
            Log.e("ADDRESS", "DOUBLE SAVE DATA 2!!!");
            saveTrip();
        }
    }

    /**
     * Appends a break or continue entry stamped with the current time, with the address when one
     * was found; the resumed flag picks which string is used, and the text is persisted for
     * restore.
     */
    @Override
    public void onPartialResult(List<Address> list, boolean resumed, String address) {
        Date date = new Date();
        String format = new SimpleDateFormat("HH:mm").format(date);
        if (list.isEmpty()) {
            if (!resumed) {
                this.midAddress += " (" + format + ") " + getString(R.string.tripbreak);
            } else {
                this.midAddress += " (" + format + ") " + getString(R.string.tripcontinue);
            }
            this.tripStore.putString("temp_midle_addr", this.midAddress);
        } else if (address != null && address.length() > 0) {
            if (!resumed) {
                this.midAddress += " (" + format + ") " + getString(R.string.tripbreak) + " " + address;
            } else {
                this.midAddress += " (" + format + ") " + getString(R.string.tripcontinue) + " " + address;
            }
            this.tripStore.putString("temp_midle_addr", this.midAddress);
        }
    }

    /**
     * Tells the UI the save is ready. Only a stop through teardown then restarts background
     * polling when configured, leaves the foreground and stops the service.
     */
    @Override
    public void onSaved(String message) {
        try {
            broadcastState("state", "saveready");
            this.mSaveProgress = true;
            if (this.mStop) {
                if (!AppUtils.isServiceRunning(this) && this.settings.getBooleanFromStore("autoconnect")) {
                    Intent bgService = new Intent(getApplicationContext(), BTPollServiceQuarotec.class);
                    ContextCompat.startForegroundService(getApplicationContext(), bgService);
                }
                stopForeground(true);
                if (this.foregroundStarted) {
                    stopSelf();
                }
            }
        } catch (Exception e) {
            Log.e("FATAL", e.toString());
        }
    }

    /**
     * Stage addresses are ignored while paused. Consecutive repeats are not appended again: the
     * fixes "A St", "A St", "B Ave" add A St once and then B Ave, although the tracker's label and
     * stage are updated every time.
     */
    @Override
    public void onSimpleResult(List<Address> addressList, String address) {
        if (!this.mWait) {
            Date date = new Date();
            String format = new SimpleDateFormat("HH:mm").format(date);
            if (addressList.isEmpty()) {
                if (this.mLocationTracker != null) {
                    this.mLocationTracker.setPending(false);
                }
            } else if (address != null && address.length() > 0) {
                if (this.mLocationTracker != null) {
                    this.mLocationTracker.setLabel(address);
                }
                if (!this.lastStageRoad.equals(address)) {
                    new StringBuilder().append("SAVE STAGE ROAD:").append(address);
                    if (this.mLocationTracker != null) {
                        if (this.mLocationTracker.isEnabled()) {
                            this.midAddress += " (" + format + ")" + address;
                        } else {
                            this.midAddress += " " + address;
                        }
                    }
                } else {
                    new StringBuilder().append("NO ADD STAGE:").append(address);
                }
                this.lastStageRoad = address;
                if (this.mLocationTracker.isEnabled()) {
                    this.mLocationTracker.setStage(format);
                } else {
                    this.mLocationTracker.setStage("");
                }
                this.lastRoadName = address;
                this.mLocationTracker.setPending(true);
            }
        }
    }

    /**
     * Sends a key and value pair through BroadcastHelper; every state and speed update to the UI
     * goes through here.
     */
    private void broadcastState(String stateType, String value) {
        StringPairHelper.handleFirst("GPS-SERVICE", "SEND STRING:" + value);
        BroadcastHelper.sendString(stateType, value, getApplicationContext());
        StringPairHelper.handleFirst("GPS-SERVICE", "sendMessage DONE");
    }

    /**
     * Creates the overlay only if none exists; hideHeadWidget clears the field, so the next show
     * builds a new one.
     */
    public void showHeadWidget() {
        try {
            if (this.headWidget == null) {
                this.headWidget = new HeadOverlayView(this);
            }
        } catch (Exception ee) {
            Log.e("HEADVIEW", ee.toString());
        }
    }

    public void hideHeadWidget() {
        if (this.headWidget != null) {
            this.headWidget.removeOverlay();
            this.headWidget = null;
        }
    }

    /**
     * Listener for the one-second trip updates; it filters fixes, then drives the route tracker,
     * own-location throttling, waiting detection and distance accumulation.
     */
    private final class LocationTracker implements LocationListener {
        /**
         * Set only when a close fix is refused for reporting more than 90 m/s, and cleared on the
         * next accepted close fix.
         */
        private boolean rejected = false;
        /**
         * Updated only on acceptance, so after ten seconds of rejected fixes the next fix is
         * accepted without any check.
         */
        private long lastAcceptedTime = 0L;

        private void sendSpeed(Location location) {
            try {
                GPSService.this.broadcastState("speed", Float.toString(location.getSpeed()));
            } catch (Exception e) {
                Log.e("TaxiMetterGPS", e.toString());
            }
        }

        // rejects jumps within 10 s of the last accepted fix
        private boolean isValidLocation(Location location) {
            // Within ten seconds of the last acceptance, a fix is refused at 150 m or more, at
            // speed 0 (which getSpeed also reports when a fix has no speed), or above 90 m/s. For
            // example, 40 m at 12 m/s passes, while 200 m passes only once ten seconds have gone
            // by.
            if (GPSService.this.lastLocation != null && System.currentTimeMillis() - this.lastAcceptedTime <= 10000L) {
                float distanceTo = GPSService.this.lastLocation.distanceTo(location);
                float speed = location.getSpeed();
                if (!(distanceTo >= 150.0F) && !(speed <= 0.0F)) {
                    if (distanceTo <= 150.0F && speed <= 90.0F) {
                        new StringBuilder().append("LOCATION OK - Distance: ").append(distanceTo).append(" Speed: ").append(speed);
                        GPSService.this.lastLocation = location;
                        this.rejected = false;
                        this.lastAcceptedTime = System.currentTimeMillis();
                        return true;
                    }
                    Log.e("MEASURE", "FAIL TO MEASURE - Distance: " + distanceTo + " Speed: " + speed);
                    this.rejected = true;
                    return false;
                }
                Log.e("MEASURE", "1 FAIL TO MEASURE - Distance: " + distanceTo + " Speed: " + speed);
                return false;
            }
            // Accepts the first fix and any fix arriving more than ten seconds after the last
            // acceptance, whatever its distance.
            this.lastAcceptedTime = System.currentTimeMillis();
            return true;
        }

        /**
         * Same five-minute throttle as logOwnLocation, applied on each accepted fix while logged
         * in.
         */
        private void updateOwnLocation(Location location) {
            try {
                if (GPSService.this.settings.getBooleanFromStore("logedin")) {
                    long currentTime = System.currentTimeMillis();
                    long delta = currentTime - GPSService.this.lastOwnLocationMs;
                    StringPairHelper.handleFirst("OWNLOC", "Delta:" + delta);
                    if (delta >= 300000.0d) {
                        StringPairHelper.handleFirst("OWNLOC", "update own location " + delta + ">=" + 300000.0d);
                        GPSService.this.lastOwnLocationMs = currentTime;
                    }
                }
            } catch (Exception e) {
                Log.e("GPSService", e.toString());
            }
        }

        /**
         * speedKmh stores the raw metres per second. The converted value multiplies by 3.6, or by
         * 3.6/1.609 for mph, so 2 m/s gives 7.2 km/h and sets waiting under a limit of 10 when
         * auto-waiting is on.
         */
        public void handleSpeed(Location location) {
            double speed = location.getSpeed();
            GPSService.this.speedKmh = speed;
            GPSService.this.broadcastState("speed", Double.toString(speed));
            double convertedSpeed = speed * (GPSService.this.settings.isMetric() ? 3.6d : 3.6d / 1.609d);
            if (GPSService.this.taxiMode) {
                // A fixed price switches auto-waiting off for the rest of the session, not just
                // for this fix.
                if (GPSService.this.fixedPrice) {
                    GPSService.this.autoWaitMode = false;
                }
                if (convertedSpeed <= GPSService.this.lowSpeedLimit && GPSService.this.autoWaitMode) {
                    GPSService.this.waiting = true;
                    GPSService.this.speedWaiting = true;
                } else if (GPSService.this.autoWaitMode) {
                    GPSService.this.waiting = false;
                    GPSService.this.speedWaiting = false;
                }
            }
            // Only fixes that report a speed add distance; a fix without speed updates hasSpeed
            // but leaves the fare unchanged.
            if (location.hasSpeed()) {
                GPSService.this.hasSpeed = true;
                GPSService.this.accumulateDistance(location);
            } else {
                GPSService.this.hasSpeed = false;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Locks the service so a fix and a clock tick never change the fare and clock fields
            // at the same time.
            synchronized (GPSService.this) {
                if (isValidLocation(location)) {
                    GPSService.this.lastLocation = location;
                    if (GPSService.this.mLocationTracker != null) {
                        GPSService.this.mLocationTracker.onLocationBearing(location);
                    }
                    sendSpeed(location);
                    updateOwnLocation(location);
                    GPSService.this.sendOwnLocation(location);
                    if (GPSService.this.mLocationTracker != null) {
                        // The route tracker sees the fix and the pause flag before handleSpeed
                        // adds its distance to the fare.
                        GPSService.this.mLocationTracker.onLocation(location, GPSService.this.mWait, GPSService.this.tripStore);
                    }
                    handleSpeed(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String str, int i, Bundle bundle) {
            StringPairHelper.handleFirst("GPS", "status changed to " + str + " [" + i + "]");
        }

        @Override
        public void onProviderDisabled(String str) {
        }

        @Override
        public void onProviderEnabled(String str) {
        }
    }

    /**
     * Runs every second from tickTimer: it advances the clock, drives the calculator in waiting or
     * time modes, handles auto-stop, flags a possible GPS fault and publishes and persists the
     * clock.
     */
    private class ClockTask extends TimerTask {
        @Override
        public void run() {
            synchronized (GPSService.this) {
            // A tick is skipped only when the trip is not running and is paused; after a plain
            // "stop" the clock keeps counting.
            if (GPSService.this.tripRunning || !GPSService.this.mWait) {
                GPSService.this.seconds++;
                GPSService.this.totalMinutes++;
                // On the second tick the fare is sent once, with the airport price added when
                // airport mode is on.
                if (GPSService.this.totalMinutes == 2) {
                    try {
                        if (GPSService.this.airportMode) {
                            BroadcastHelper.sendDouble("obdfare", AppUtils2.round(GPSService.this.runningFare, 2) + GPSService.this.settings.getDoublePref("taxiairport"), GPSService.this.getApplicationContext());
                        } else {
                            BroadcastHelper.sendDouble("obdfare", AppUtils2.round(GPSService.this.runningFare, 2), GPSService.this.getApplicationContext());
                        }
                    } catch (Exception e) {
                    }
                }
                // The seconds counter wraps, so this check happens once a minute: when it reads 15
                // with no distance, auto-waiting on and no time mode, waiting is switched on.
                if (GPSService.this.seconds == 15 && GPSService.this.totalDistance <= 0.0d && GPSService.this.autoWaitMode && !GPSService.this.timeBased) {
                    GPSService.this.waiting = true;
                }
                if (GPSService.this.fareCalculator != null) {
                    GPSService.this.fareCalculator.setStopped(GPSService.this.waiting);
                }
                // When seconds reach 60 a minute is added, and the wrap below returns seconds to
                // 0; waitingMinutes counts minutes spent waiting or in either time mode.
                if (GPSService.this.seconds % 60 == 0) {
                    GPSService.this.minutes++;
                    if (GPSService.this.waiting || GPSService.this.timeBased || GPSService.this.timeAndDistance) {
                        GPSService.this.waitingMinutes++;
                    }
                    if (GPSService.this.timeBased || GPSService.this.timeAndDistance) {
                        GPSService.this.waitingTimeMinutes++;
                    }
                }
                GPSService.this.seconds = GPSService.this.seconds % 60;
                if (GPSService.this.minutes == 60) {
                    GPSService.this.hours++;
                    GPSService.this.minutes = 0;
                }
                // Hours roll back to 0 when they reach 99.
                if (GPSService.this.hours == 99) {
                    GPSService.this.hours = 0;
                }
                // In plain distance mode data is sent only on seconds 5 to 59. In waiting or time
                // modes the calculator ticks every second and the receipt counters also grow by
                // one per tick.
                if (!GPSService.this.waiting && !GPSService.this.timeBased && !GPSService.this.timeAndDistance) {
                    if (GPSService.this.seconds >= 5) {
                        GPSService.this.sendTripData(false);
                    }
                } else {
                    if (GPSService.this.fareCalculator != null) {
                        GPSService.this.fareCalculator.tick();
                    }
                    if (GPSService.this.seconds >= 5) {
                        GPSService.this.sendTripData(false);
                    }
                    if (GPSService.this.waiting) {
                        int waitMinutes = GPSService.this.receipt.getTotalWaitingMinutes();
                        new StringBuilder().append("WAITING:").append(waitMinutes);
                        GPSService.this.receipt.setTotalWaitingMinutes(waitMinutes + 1);
                    }
                    if ((GPSService.this.timeBased || GPSService.this.timeAndDistance) && !GPSService.this.waiting) {
                        int driveMinutes = GPSService.this.receipt.getDriveMinutes();
                        GPSService.this.receipt.setDriveMinutes(driveMinutes + 1);
                    }
                }
                new StringBuilder().append("Speed:").append(GPSService.this.speedKmh).append(" autostop mode:").append(GPSService.this.autoStopEnabled);
                // Converts the m/s value in speedKmh to whole km/h; for example, 2.5 m/s gives 9,
                // which counts as slow for auto-stop.
                int kmh = (int) (GPSService.this.speedKmh * 3600.0d / 1000.0d);
                GPSService.this.stopTimeoutSec = Integer.valueOf(GPSService.this.settings.getStringValue("stoptimer", true));
                if (GPSService.this.stopTimeoutSec <= 0) {
                    GPSService.this.autoStopCounter = 0;
                    GPSService.this.paused = false;
                } else if (GPSService.this.autoStopEnabled && kmh <= 10 && GPSService.this.stopTimeoutSec > 1 && !GPSService.this.taxiMode) {
                    new StringBuilder().append("Auto stop service:").append(GPSService.this.autoStopCounter);
                    GPSService.this.autoStopCounter++;
                    GPSService.this.paused = true;
                    new StringBuilder().append("SETSEC:").append(GPSService.this.autoStopCounter);
                    if (GPSService.this.autoStopCounter >= GPSService.this.stopTimeoutSec) {
                        GPSService.this.broadcastState("state", "teardown");
                        GPSService.this.teardown();
                    }
                } else {
                    StringPairHelper.handleFirst("AUTOSTOP", "RESET");
                    GPSService.this.autoStopCounter = 0;
                    GPSService.this.paused = false;
                }
                boolean auxErrorGPS;
                // Flags a possible GPS fault once 60 ticks have passed without distance while the
                // trip is neither waiting nor paused.
                if (!GPSService.this.waiting && !GPSService.this.mWait && GPSService.this.totalDistance <= 0.0d && GPSService.this.totalMinutes >= 60) {
                    Log.e("GPSERROR", "WE HAVE GPS FAULT?");
                    auxErrorGPS = true;
                } else {
                    auxErrorGPS = false;
                }
                // Each tick persists the clock under the temp_* keys that restoreOrStartTrip reads
                // back, then updates the front screen and the notification.
                Intent intent = new Intent();
                intent.setAction("com.syrazo.taximetter.quarotec.front");
                intent.putExtra("time", String.format("%02d:%02d:%02d", GPSService.this.hours, GPSService.this.minutes, GPSService.this.seconds));
                GPSService.this.displayTime = String.format("%02d:%02d:%02d", GPSService.this.hours, GPSService.this.minutes, GPSService.this.seconds);
                intent.putExtra("totalminutes", GPSService.this.totalMinutes);
                intent.putExtra("waiting", GPSService.this.waiting);
                intent.putExtra("speedwaiting", GPSService.this.speedWaiting);
                intent.putExtra("airport", GPSService.this.airportMode);
                intent.putExtra("waitingtime", GPSService.this.waitingMinutes);
                intent.putExtra("gps_faul", auxErrorGPS);
                GPSService.this.tripStore.putInt("temp_totalsec", GPSService.this.totalMinutes);
                GPSService.this.tripStore.putString("temp_disptime", GPSService.this.displayTime);
                GPSService.this.tripStore.putInt("temp_sec", GPSService.this.seconds);
                GPSService.this.tripStore.putInt("temp_min", GPSService.this.minutes);
                GPSService.this.tripStore.putInt("temp_hour", GPSService.this.hours);
                LocalBroadcastManager.getInstance(GPSService.this.getApplicationContext()).sendBroadcast(intent);
                GPSService.this.showStatusNotification();
            }
            }
        }
    }
}
