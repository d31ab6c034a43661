/*
 * Runs one taxi-meter trip as a started foreground service. onStartCommand takes options from
 * intent extras or stored settings; initSession builds the TaxiReceipt and reads tariffs;
 * startTrip then starts a one-second TickTask, creates the FareCalculator, restores or resets the
 * temp_* trip state in DebugPrefs and subscribes to fused fixes. Each accepted fix passes through
 * isValidLocation and processSpeed into updateDistance and the meter, while commandReceiver
 * applies pause, split, fee and stop commands to the same fields. shutdown leads through stopClock
 * to an address lookup or a five-second timer, then to saveData, which starts SaveDriveTask once;
 * onSaved then stops the service.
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
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import route.tracking.RouteTracker;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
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
 * Foreground service that runs one taxi-meter trip. It takes fused location fixes and feeds
 * distance and time to a FareCalculator. It obeys commands from local broadcasts with action
 * com.syrazo.taximetter.gpsservice.quarotec and reports to the UI with action
 * com.syrazo.taximetter.quarotec.front.
 */
public class FusedGPSService extends Service implements GeoLookupTask.GeoCallback, SaveDriveTask.OnSaveListener {
    private static final Class[] startForegroundSignature = {int.class, Notification.class};
    private static final Class[] stopForegroundSignature = {boolean.class};
    private final int maxStopSeconds = 10;
    private boolean addressRequested = false;
    private boolean airportMode = false;
    private double airportFee = 0;
    public double dropValue = 0.1;
    private double fuelFactor = 1.0;
    /**
     * Last fix accepted by the location pipeline. isValidLocation measures the next fix's jump
     * against it, and the pause and resume commands look up an address at its coordinates when it
     * is not null.
     */
    public Location lastLocation;
    private double litre = 1.6;
    public double litresUsed = 0;
    public SoundPlayer soundPlayer;
    private String lastRoad = "";
    public String lastStageRoad = "";
    public double litrePerKm = 1.48;
    private int odometer = 0;
    /**
     * Compared in checkOwnLocation with Location.getSpeed(), which is in metres per second, so 25
     * means 25 m/s (90 km/h). Faster fixes skip the stage-address lookup.
     */
    public int ownLocationMaxSpeed = 25;
    public boolean gpsFault = false;
    public boolean unusedFlag1 = false;
    public boolean unusedFlag2 = false;
    private final String unusedText1 = "";
    private final String unusedText2 = "";
    private final String unusedText3 = "";
    private final String unusedText4 = "";
    public String unusedText5 = "";
    public double unusedValue1 = 0;
    public double unusedValue2 = 0;
    private double waitingPrice = 0;
    /**
     * Per-distance-unit price loaded from "activerate" by loadActiveRate. It feeds the meter on
     * every fix and the local totalFare on the imperial branch of updateDistance.
     */
    private double activeRate = 0;
    private NotificationHelper notifier;
    private RouteTracker stageAddresses;
    private TaxiReceipt fareRecord;
    private double startFee = 0;
    private double timePrice = 0;
    /**
     * Local running total changed by the distance updates and by the airport, addvalue,
     * removevalue, split and spitbyvalue commands. The fare that is displayed, persisted and saved
     * comes from meter.getRoundedTotal or meter.finishFare instead; this value is only broadcast
     * by TickTask at its second tick.
     */
    private double totalFare = 0;
    public long elapsedMillis = 0;
    public long lastAutoStart = 0;
    private final boolean defaultEnabled = true;
    /**
     * Tariff number from "activeratenum". applyRate uses it to pick the T1 to T4 distance bucket
     * on the receipt, and any value outside 1 to 4 falls back to T1.
     */
    private int activeRateNum = 1;
    private FareCalculator meter;
    private Timer clockTimer;
    /**
     * distanceTotal is zeroed in startTrip or restored from temp_distance, and TickTask tests it
     * for auto-waiting. distanceKm mirrors meter.getDistance() after each counted fix, and
     * stopClock checks it to decide whether the trip counts as real.
     */
    private double distanceTotal, distanceKm, distanceMiles;
    private double reserveValue = 0;
    private HeadOverlayView headWidget;
    private int hours;
    private boolean autoConnect = false;
    private boolean mpgEnabled;
    private int minutes;
    /**
     * Incremented once per tick together with seconds, so it counts elapsed seconds rather than
     * minutes. It is persisted as temp_totalsec and shown by broadcastDisplay as the time tariff
     * duration.
     */
    private int totalMinutes;
    /**
     * Kept in 0 to 59 by the modulo step in TickTask; minutes and hours carry the overflow.
     */
    private int seconds;
    private LocationRequest locationRequest;
    private FuelType fuelType = FuelType.BENSINE;
    private Settings2 settings;
    private PendingIntent activityIntent;
    private final int notificationId = 1002203823;
    private final Object[] startForegroundArgs = new Object[2];
    private final Object[] stopForegroundArgs = new Object[1];
    private boolean paused = false;
    /**
     * Handles local broadcasts with action com.syrazo.taximetter.gpsservice.quarotec. Each intent
     * must carry extras, because b is dereferenced before any key check. "appendpoint" adds a stop
     * and "removepoint" names one to remove. A "state" value selects exactly one command by exact
     * string match, and an unknown state is ignored.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            inIntent.getAction();
            Bundle b = inIntent.getExtras();
            StringPairHelper.handleFirst("GPS-SERVICE-BROADCAST", "RECEIVER ");
            StringPairHelper.handleFirst("StopQuery", "BROADCASR REVEICED 1 " + b.toString());
            // The appendpoint value is a JSON object whose time, desc and addr fields are read. If
            // parsing or RouteTracker.addStop throws, jObj is reset to null so the stop text below
            // is not appended for a stop that was never added.
            if (b.containsKey("appendpoint")) {
                JSONObject jObj = null;
                try {
                    String jsonStr = b.getString("appendpoint");
                    StringPairHelper.handleFirst("StopQuery", "BROADCASR REVEICED 2" + jsonStr);
                    jObj = new JSONObject(jsonStr);
                    stageAddresses.addStop(jObj);
                } catch (Exception e) {
                    Log.e("StopQuery", e.toString());
                    jObj = null;
                }
                // the stop text is only appended when the stop was added
                if (jObj != null) {
                    try {
                        if (stageAddresses.isEnabled()) {
                            // With stage times enabled, time "14:05", desc "Stop" and addr "Main
                            // St" append " (14:05) Stop Main St". The result is written to
                            // temp_midle_addr so restoreState can bring it back after a restart.
                            middleAddress = middleAddress + " (" + jObj.getString("time") + ") " + jObj.getString("desc") + " " + jObj.getString("addr");
                        } else {
                            middleAddress = middleAddress + jObj.getString("desc") + " " + jObj.getString("addr");
                        }
                        tripStore.putString("temp_midle_addr", middleAddress);
                    } catch (Exception e) {

                    }
                }
            } else {
                if (b.containsKey("removepoint")) {
                    StringPairHelper.handleFirst("StopQuery", "REMOVE FROM JSON " + b.getString("removepoint"));
                    stageAddresses.setStopName(b.getString("removepoint"));
                }

            }
            // Each branch re-reads the "state" string. A broadcast with neither appendpoint,
            // removepoint nor state does nothing.
            if (b.containsKey("state")) {
                boolean failed = false;
                // Pausing sets running false and paused true; with both set, TickTask stops
                // counting and sendData(false) publishes nothing. The meter is held, and when a
                // fix exists a lookup at the last position is requested with the resume flag
                // false.
                if (b.getString("state").compareTo("pause") == 0) {
                    running = false;
                    paused = true;
                    if (meter != null) {
                        meter.setHeld(paused);
                    }
                    if (lastLocation != null) {
                        requestGeocode(lastLocation.getLatitude(), lastLocation.getLongitude(), false, true, false);
                    }
                    StringPairHelper.handleFirst("TaxiMetterGPS", "PAUSE SERVICE");
                } else if (b.getString("state").compareTo("spitbyvalue") == 0) {
                    double valueUsed = b.getDouble("value");
                    try {
                        String paymentDesc = b.getString("paymentdesc");
                        fareRecord.paymentDesc = paymentDesc;
                    } catch (Exception e) {

                    }
                    // The local total is reduced before the try block, so it stays reduced even
                    // when a later step throws and splitdone is not sent.
                    totalFare = totalFare - valueUsed;
                    try {
                        meter.addDiscount(valueUsed);
                        Log.e("RECEIPE", "SPLIT REQUEST");
                        Date date = new Date();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        startDate = sdf2.format(date);
                        fareRecord.setAirportMode(airportMode);
                        fareRecord.setEndDate(sdf2.format(date));
                        fareRecord.setStartAddress(startAddress);
                        fareRecord.setEndAddress(endAddress);
                        fareRecord.setTotalPriceRounded(valueUsed);
                        if (taxiMode) {
                            tripStore.saveReceipt(fareRecord);
                        }
                    } catch (Exception e) {
                        Log.e("RECEIPE", e.toString());
                        failed = true;
                    }
                    if (!failed) {
                        sendMessage("splitdone", "ok");
                        sendData(true);
                    }

                } else if (b.getString("state").compareTo("split") == 0) {
                    try {
                        Log.e("RECEIPE", "SPLIT REQUEST");
                        Date date = new Date();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        startDate = sdf2.format(date);
                        fareRecord.setAirportMode(airportMode);
                        fareRecord.setEndDate(sdf2.format(date));
                        fareRecord.setStartAddress(startAddress);
                        fareRecord.setEndAddress(endAddress);
                        fareRecord.setTotalPriceRounded(meter.getRoundedTotal());
                        if (taxiMode) {
                            tripStore.saveReceipt(fareRecord);
                        }
                        meter.finish();
                    } catch (Exception e) {
                        Log.e("RECEIPE", e.toString());
                        failed = true;
                    }
                    if (!failed) {
                        totalFare = 0;
                        sendMessage("splitdone", "ok");
                        sendData(true);
                    }
                } else if (b.getString("state").compareTo("addvalue") == 0) {
                    double valueUsed = b.getDouble("value");

                    totalFare = totalFare + valueUsed;
                    if (totalFare <= 0) {
                        totalFare = 0;
                    }
                    if (meter != null) {
                        meter.addExtraFeeTwo(valueUsed);
                    }
                    FeeEntry feeEntry = new FeeEntry("+", b.getDouble("value"));
                    fareRecord.addCorrection(feeEntry);
                    sendData(true);

                } else if (b.getString("state").compareTo("removevalue") == 0) {
                    double valueUsed = b.getDouble("value");
                    totalFare = totalFare - valueUsed;
                    if (totalFare <= 0) {
                        totalFare = 0;
                    }
                    if (meter != null) {
                        meter.addDiscount(valueUsed);
                    }
                    FeeEntry feeEntry = new FeeEntry("-", b.getDouble("value"));
                    fareRecord.addCorrection(feeEntry);
                    sendData(true);

                } else if (b.getString("state").compareTo("shomehead") == 0) {
                    if (!headWidgetShown) {
                        headWidgetShown = true;
                        showHeadWidget();
                    } else {
                        hideHeadWidget();
                        headWidgetShown = false;
                    }
                } else if (b.getString("state").compareTo("waiting") == 0) {
                    if (waiting) {
                        waiting = false;
                        speedWaiting = false;
                        sendData(false);
                    } else {
                        waiting = true;
                        speedWaiting = false;
                        sendData(false);
                    }
                } else if (b.getString("state").compareTo("airport") == 0) {
                    if (airportMode) {
                        airportMode = false;
                        totalFare = totalFare - airportFee;
                        if (meter != null) {
                            meter.setExtraFeeOne(0);
                        }
                        sendData(true);
                    } else {
                        totalFare = totalFare + airportFee;
                        if (meter != null) {
                            meter.setExtraFeeOne(airportFee);
                        }
                        airportMode = true;
                        sendData(true);
                    }
                } else if (b.getString("state").compareTo("E1") == 0) {
                    if (fee1Enabled) {
                        if (meter != null) {
                            meter.extraOne = 0;
                            fee1Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraOne = loadPaymentFee(1).doubleValue();

                        }
                        fee1Enabled = true;
                    }
                    fareRecord.e1Mode = fee1Enabled;
                    fee1Value = meter.extraOne;
                } else if (b.getString("state").compareTo("E2") == 0) {
                    if (fee2Enabled) {
                        if (meter != null) {
                            meter.extraTwo = 0;
                            fee2Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraTwo = loadPaymentFee(2).doubleValue();
                            fee2Enabled = true;
                        }
                    }
                    fareRecord.e2Mode = fee2Enabled;
                    fee2Value = meter.extraTwo;
                } else if (b.getString("state").compareTo("E3") == 0) {
                    if (fee3Enabled) {
                        if (meter != null) {
                            meter.extraThree = 0;
                            fee3Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraThree = loadPaymentFee(3).doubleValue();
                            fee3Enabled = true;
                        }
                    }
                    fareRecord.e3Mode = fee3Enabled;
                    fee3Value = meter.extraThree;
                } else if (b.getString("state").compareTo("E4") == 0) {
                    if (fee4Enabled) {
                        if (meter != null) {
                            meter.extraFour = 0;
                            fee4Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraFour = loadPaymentFee(4).doubleValue();
                            fee4Enabled = true;
                        }
                    }
                    fareRecord.e4Mode = fee4Enabled;
                    fee4Value = meter.extraFour;
                } else if (b.getString("state").compareTo("E5") == 0) {
                    if (fee5Enabled) {
                        if (meter != null) {
                            meter.extraFive = 0;
                            fee5Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraFive = loadPaymentFee(5).doubleValue();
                            fee5Enabled = true;
                        }
                    }
                    fareRecord.e5Mode = fee5Enabled;
                } else if (b.getString("state").compareTo("E6") == 0) {
                    if (fee6Enabled) {
                        if (meter != null) {
                            meter.extraSix = 0;
                            fee6Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraSix = loadPaymentFee(6).doubleValue();
                            fee6Enabled = true;
                        }
                    }
                    fareRecord.e6Mode = fee6Enabled;
                } else if (b.getString("state").compareTo("E7") == 0) {
                    if (fee7Enabled) {
                        if (meter != null) {
                            meter.extraSeven = 0;
                            fee7Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraSeven = loadPaymentFee(7).doubleValue();
                            fee7Enabled = true;
                        }
                    }
                    fareRecord.e7Mode = fee7Enabled;
                } else if (b.getString("state").compareTo("E8") == 0) {
                    if (fee8Enabled) {
                        if (meter != null) {
                            meter.extraEight = 0;
                            fee8Enabled = false;
                        }
                    } else {
                        if (meter != null) {
                            meter.extraEight = loadPaymentFee(8).doubleValue();
                            fee8Enabled = true;
                        }
                    }
                    fareRecord.e8Mode = fee8Enabled;
                } else if (b.getString("state").compareTo("resume") == 0) {
                    running = true;
                    waiting = false;
                    speedWaiting = false;
                    paused = false;
                    if (meter != null) {
                        meter.setHeld(paused);
                    }
                    if (lastLocation != null) {
                        requestGeocode(lastLocation.getLatitude(), lastLocation.getLongitude(), false, true, true);
                    }
                    StringPairHelper.handleFirst("TaxiMetterGPS", "RESUME SERVIC");
                } else if (b.getString("state").compareTo("stop") == 0) {
                    running = false;
                    StringPairHelper.handleFirst("TaxiMetterGPS", "STOPPING SERVICE");
                } else if (b.getString("state").compareTo("teardown") == 0) {
                    shutdown();
                } else if (b.getString("state").compareTo("powerfail") == 0) {
                    startAddress = "AUTOSAVE " + startAddress;
                    if (running) {
                        settings.setBooleanAsString("nokfinalize", true);
                    }
                    saveData();
                } else if (b.getString("state").compareTo("curodo") == 0) {
                    int tempOd = b.getInt("CURODO");
                    StringPairHelper.handleFirst("Odometer", "MESSAGE:" + tempOd);
                    settings.setIntPref("currentodometer", tempOd);
                    odometer = tempOd;
                } else if (b.getString("state").compareTo("activefare") == 0) {
                    StringPairHelper.handleFirst("GPS_SERVICE", "SET NEWRATE");
                    loadActiveRate();
                } else if (b.getString("state").compareTo("resumedata") == 0) {
                    sendData(true);
                }

            }
        }
    };
    /**
     * Created in startTrip or lazily in saveData. An AsyncTask can be executed only once, so
     * saveData checks its status and saveCalled before calling execute.
     */
    private SaveDriveTask saveTask;
    /**
     * Five-second fallback scheduled by stopClock so the trip is saved even if no address result
     * arrives. saveData cancels it on every call.
     */
    private Timer stopTimer;
    private boolean waiting = false;
    private boolean speedWaiting = false;
    /**
     * Holds the temp_* keys that let restoreState continue an unfinished trip, and stores the
     * receipts in taxi mode.
     */
    private DebugPrefs tripStore;
    /**
     * Initial values come from the E1 to E8 start extras. initSession clears them all for a fixed
     * price, and the E commands toggle them.
     */
    private boolean fee1Enabled = false;
    private boolean fee2Enabled = false;
    private boolean fee3Enabled = false;
    private boolean fee4Enabled = false;
    private boolean fee5Enabled = false;
    private boolean fee6Enabled = false;
    private boolean fee7Enabled = false;
    private boolean fee8Enabled = false;

    /**
     * Copied from the meter or from loadPaymentFee so saveData can write receipt lines such as
     * "Luggage 2.5".
     */
    private double fee1Value = 0;
    private double fee2Value = 0;
    private double fee3Value = 0;
    private double fee4Value = 0;
    private double fee5Value = 0;
    private double fee6Value = 0;
    private final double fixedFeeUnused = 0;
    private final double extraFeeUnused = 0;
    private double fee8Value = 0;
    private boolean moving;
    private double currentSpeed;
    /**
     * Read from "taximode" in startTrip. It enables the start fee, the minimum fare, receipt
     * storage and auto-waiting, and it disables the speed-based auto-stop in TickTask.
     */
    private boolean taxiMode = false;
    private String middleAddress = "";
    private String startAddress = "", endAddress = "";
    private String sessionId;
    private boolean autoWaitMode = false;
    private boolean running;
    private boolean showHeadWidget = false;
    private int updateCycle = 200;
    private boolean fasterMode = false;
    private double multiplier = 1.0;
    private String displayTime, displayDistance;
    private boolean timeBased = false;
    private boolean autoStopEnabled = false;
    private boolean autoStopActive = false;
    private int stopTimeout = 120;
    /**
     * Set only by shutdown. onSaved stops the service only when it is set, and onDestroy skips the
     * own-location step when it is set.
     */
    private boolean stopRequested = false;
    private int stopCounter = 0;
    /**
     * Once true, saveData returns at once. It is set when SaveDriveTask is started and again in
     * onSaved, which keeps the address callbacks, the fallback timer and powerfail from saving a
     * trip twice.
     */
    private boolean saveCalled = false;
    public int saveRound = 0;
    private boolean timeAndDistance = false;
    private String displayFareText = "0.00";
    private String displayDistanceText = "0.0";
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Fix handed to the meter on the previous counted update. On the first counted fix it is null,
     * so the segment length is 0.
     */
    private Location previousLocation;
    private final double unusedLimit = 0;
    private boolean tempDisplay;
    private String startDate;

    private String startTime;
    private boolean legacyMode;
    private String fee1Text = "";
    private String fee2Text = "";
    private String fee3Text = "";
    private String fee4Text = "";

    private boolean customDistanceFee = false;
    private boolean customTimeFeeEnabled = false;
    private boolean customStartFeeEnabled = false;
    private double customTimeFee = 0;
    private boolean fixedPrice = false;
    private boolean headWidgetShown = false;
    private boolean foregroundStarted = false;
    private final double speedFactorUnused = 0;
    private final double unusedRate = 0;

    /**
     * Compared in processSpeed with the speed converted to km/h or mph, depending on the metric
     * setting.
     */
    public double lowSpeedLimit = 0;
    private boolean autoStartFlag = false;
    private boolean zeroRun = false;
    /**
     * Time of the last accepted fix. isValidLocation accepts any fix unconditionally once more
     * than 10 s have passed since it, which is how tracking recovers after a run of rejected
     * fixes.
     */
    private long lastLocationTime = 0;
    private boolean badLocation = false;
    private boolean reverseViaGoogle = false;
    private long lastOwnLocationTime = 0;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000), compared with long millisecond
     * differences in logOwnLocation and saveOwnLocationOnDestroy.
     */
    private final double ownLocationInterval = 5 * 60 * 1000;
    private boolean saveOwnLocation = false;
    private final double saveInterval = 60 * 1000;
    private int waitingMinutes = 0;
    private int movingMinutes = 0;

    private long lastOwnLocationSent = 0;
    private long ownLocationMinDelay = 30000; //every 30 sec


    /**
     * Sets the receipt's total distance from the meter, then adds the new segment to the bucket of
     * the active tariff. The metric branch of updateDistance passes a kilometre segment despite
     * the parameter name.
     */
    private void applyRate(double distMiles) {
        if (meter != null) {
            fareRecord.setTotalDistance(meter.getDistance());
        }
        if(activeRateNum==1) {
            fareRecord.addT1TotalDistance(distMiles);
        }else if(activeRateNum==2) {
            fareRecord.addT2TotalDistance(distMiles);
        }else if(activeRateNum==3) {
            fareRecord.addT3TotalDistance(distMiles);
        }else if(activeRateNum==4) {
            fareRecord.addT4TotalDistance(distMiles);
        }else {
            fareRecord.addT1TotalDistance(distMiles);
        }

    }


    /**
     * Broadcasts the raw speed in metres per second as text; failures are only logged.
     * processSpeed broadcasts the same key again for each fix.
     */
    private void sendSpeed(Location m) {
        try {
            sendMessage("speed", Float.toString(m.getSpeed()));
        } catch (Exception e) {
            Log.e("TaxiMetterGPS", e.toString());
        }
    }

    /**
     * Scheduled every 1000 ms by startTrip on the Timer's own background thread. It advances the
     * trip clock, drives the time tariff and auto-stop, and broadcasts the clock each tick.
     */
    private class TickTask extends TimerTask {

        public void run() {
            // Ticks stop only when running is false and paused is true, which is what the pause
            // command produces; a bare "stop" keeps the clock going.
            if (running || !paused) {
                seconds++;
                totalMinutes++;
                // Sent once, on the second tick, so the fare display is filled early. In airport
                // mode "taxiairport" is added, for example 4.5 plus 10 gives 14.5.
                if (totalMinutes == 2) {
                    try {
                        if (airportMode) {
                            BroadcastHelper.sendDouble("obdfare", AppUtils2.round(totalFare, 2) + settings.getDoublePref("taxiairport"), getApplicationContext());
                        } else {
                            BroadcastHelper.sendDouble("obdfare", AppUtils2.round(totalFare, 2), getApplicationContext());
                        }
                    } catch (Exception e) {
                    }
                }
                // seconds is reduced modulo 60, so this check runs once every minute at second 15.
                // On a distance tariff with auto-waiting, a trip whose distanceTotal is not
                // positive switches to waiting.
                if (seconds == 15) {
                    if (distanceTotal <= 0.0) {
                        if (autoWaitMode && !timeBased) {
                            waiting = true;
                        }
                    }
                }
                // Pushes the waiting flag to the meter every tick, whichever path set it: the
                // command, processSpeed or the check above.
                if (meter != null) {
                    meter.setStopped(waiting);
                }
                // Minute rollover: when seconds reaches 60 (after 59 plus one tick), minutes grows
                // and seconds returns to 0 below. Waiting and time-tariff minutes are counted at
                // the same moment.
                if (seconds % 60 == 0) {
                    minutes++;
                    if (waiting || timeBased || timeAndDistance) {
                        waitingMinutes++;
                    }
                    if (timeBased || timeAndDistance) {
                        movingMinutes++;
                    }
                }
                seconds = seconds % 60;
                if (minutes == 60) {
                    hours++;
                    minutes = 0;
                }
                // Wraps hours at 99 so the clock text stays at two digits per field.
                if (hours == 99) {
                    hours = 0;
                }


                // While waiting or on a time tariff, the meter ticks every second. The receipt's
                // waiting or drive minute counts also grow by one per tick, and saveData later
                // replaces both with the meter's own counts.
                if (waiting || timeBased || timeAndDistance) {
                    if (meter != null) {
                        meter.tick();
                    }
                    // Both branches publish only for seconds 5 to 59 of each minute, leaving the
                    // first five seconds after each rollover quiet.
                    if (seconds >= 5) {
                        sendData(false);
                    }
                    if (waiting) {
                        int wmin = fareRecord.getTotalWaitingMinutes();
                        wmin++;
                        fareRecord.setTotalWaitingMinutes(wmin);
                    }
                    if ((timeBased || timeAndDistance) && !waiting) {
                        int tmin = fareRecord.getDriveMinutes();
                        fareRecord.setDriveMinutes(tmin + 1);
                    }
                } else {
                    if (seconds >= 5) {
                        sendData(false);
                    }
                }
                // Converts metres per second to km/h: 2.5 m/s gives 2.5 × 3600 / 1000 = 9 km/h,
                // which counts as slow for auto-stop.
                int speed = (int) (currentSpeed * 60 * 60 / 1000);
                // Re-read every tick so a changed setting applies mid-trip. The stored "stoptimer"
                // value must parse as an integer, since Integer.valueOf throws otherwise.
                stopTimeout = Integer.valueOf(settings.getStringValue("stoptimer", true));
                if (stopTimeout <= 0) {
                    stopCounter = 0;
                    autoStopActive = false;
                } else {
                    // Auto-stop applies only outside taxi mode with "autoconnect" on and a timeout
                    // above 1. stopCounter counts consecutive slow seconds; with stoptimer 120,
                    // two minutes at 10 km/h or less broadcast teardown and call shutdown. Any
                    // faster tick resets the count.
                    if (autoStopEnabled && speed <= 10 && stopTimeout > 1 && !taxiMode) {
                        stopCounter++;
                        autoStopActive = true;
                        if (stopCounter >= stopTimeout) {
                            sendMessage("state", "teardown");
                            shutdown();
                        }
                    } else {
                        StringPairHelper.handleFirst("AUTOSTOP", "RESET");
                        stopCounter = 0;
                        autoStopActive = false;
                    }
                }


                // Sends the HH:MM:SS clock and the waiting and airport flags to the UI, and
                // persists the clock so restoreState can resume it.
                Intent intent = new Intent();
                intent.setAction("com.syrazo.taximetter.quarotec.front");
                intent.putExtra("time", String.format("%02d:%02d:%02d", hours, minutes, seconds));
                displayTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                intent.putExtra("totalminutes", totalMinutes);
                intent.putExtra("waiting", waiting);
                intent.putExtra("speedwaiting", speedWaiting);
                intent.putExtra("airport", airportMode);
                intent.putExtra("waitingtime", waitingMinutes);
                intent.putExtra("gps_faul", false);
                tripStore.putInt("temp_totalsec", totalMinutes);
                tripStore.putString("temp_disptime", displayTime);
                tripStore.putInt("temp_sec", seconds);
                tripStore.putInt("temp_min", minutes);
                tripStore.putInt("temp_hour", hours);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                updateNotification();
            }


        }
    }

    /**
     * Builds text such as "3.20km 00:05:12" ("M" instead of "km" when not metric) from the last
     * distance text and clock, and reposts the ongoing notification with it.
     */
    private void updateNotification() {
        try {
            activityIntent = PendingIntent.getActivity(getApplicationContext(), 10, new Intent(getApplicationContext(), QuarotecMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            String mDistance = displayDistanceText;
            String pre = "M";
            if (settings.isMetric()) {
                pre = "km";
            }
            mDistance = mDistance + pre;
            mDistance = mDistance + " " + displayTime;
            showNotification(mDistance);
        } catch (Exception e) {
            Log.e("TaxiMEtter", "Error:" + e.toString());
        }

    }

    /**
     * Order matters here. The receipt is created with the start flags and the settings are loaded
     * before startTrip reads them. The command receiver is registered only after startTrip has
     * created the meter, so no command arrives while meter is null. If registration throws, the
     * service stops itself.
     */
    private void initSession() {
        fareRecord = new TaxiReceipt();
        fareRecord.setAirportMode(airportMode);
        fareRecord.e1Mode = fee1Enabled;
        fareRecord.e2Mode = fee2Enabled;
        fareRecord.e3Mode = fee3Enabled;
        fareRecord.e4Mode = fee4Enabled;
        fareRecord.e5Mode = fee5Enabled;
        fareRecord.e6Mode = fee6Enabled;
        fareRecord.e7Mode = fee7Enabled;
        fareRecord.e8Mode = fee8Enabled;
        fareRecord.zeroFee = zeroRun;
        settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");

        reverseViaGoogle = settings.hasTrueValue("reverseviagoogle");
        saveOwnLocation = settings.hasTrueValue("savestages");

        boolean stageTimeSet = settings.hasTrueValue("stagetime");
        stageAddresses = new RouteTracker(getApplicationContext(), stageTimeSet, taxiMode, fixedPrice);
        showHeadWidget = settings.isTrueDefault("showheadwidget");
        customDistanceFee = settings.hasTrueValue("customdfeeenabed");
        customTimeFeeEnabled = settings.hasTrueValue("customtimefee");
        customTimeFee = settings.getDoubleOr("customtimefeevalue", 0);
        waitingPrice = settings.getDoublePref("taxiwaitingprice");
        airportFee = settings.getDoublePref("taxiairport");
        timePrice = settings.getDoublePref("taxitimeprice");
        timeBased = settings.hasTrueValue("timebased");
        timeAndDistance = settings.hasTrueValue("timeanddistance");
        customStartFeeEnabled = settings.hasTrueValue("customstarfeeenabled");
        // A fixed price turns off every surcharge and time tariff before the receipt's minute mode
        // and custom fee flags are copied, so the receipt shows only the fixed amount.
        if (fixedPrice) {
            airportMode = false;
            timeBased = false;
            timeAndDistance = false;
            fee1Enabled = false;
            fee2Enabled = false;
            fee3Enabled = false;
            fee4Enabled = false;
            fee5Enabled = false;
            fee6Enabled = false;
            fee7Enabled = false;
            fee8Enabled = false;
            customDistanceFee = false;
            customTimeFeeEnabled = false;
            customStartFeeEnabled = false;
        }
        fareRecord.setMinuteMode(timeBased);
        fareRecord.customDistanceFeeEnabled = customDistanceFee;
        fareRecord.customTimeFeeEnabled = customTimeFeeEnabled;
        fareRecord.customDistanceFee = 0;
        // Minute mode is set a second time so that time-and-distance trips are also marked as
        // minute mode.
        if (timeAndDistance) {
            fareRecord.setMinuteMode(timeAndDistance);
        }
        // A DeviceInfo instance is created with the context before the static getDeviceId() is
        // read. The ID and the stored taxidriver, taxiid and taxicoinfo values (defaults "0000",
        // "0000" and "") go on the receipt.
        new DeviceInfo(getBaseContext());
        String deviceID = DeviceInfo.getDeviceId();


        fareRecord.setDriverInfo(deviceID, settings.getStringOr("taxidriver", "0000"), settings.getStringOr("taxiid", "0000"), settings.getStringOr("taxicoinfo", ""));
        // Both the auto-stop switch and autoConnect come from the "autoconnect" setting.
        autoStopEnabled = settings.hasTrueValue("autoconnect");
        stopTimeout = Integer.valueOf(settings.getStringValue("stoptimer", true));
        autoConnect = settings.getBooleanFromStore("autoconnect");
        startTrip();
        IntentFilter filter = new IntentFilter("com.syrazo.taximetter.gpsservice.quarotec");
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
        } catch (Exception e) {
            try {
                stopSelf();
            } catch (Exception ex) {
                Log.e("ErrorGPS", ex.toString());
            }
        }

        PendingIntent.getActivity(getBaseContext(), 10, new Intent(getBaseContext(), QuarotecMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        lowSpeedLimit = settings.getDoublePref("lowspeedlimit");
    }


    /**
     * Offline path used when there is no network or no fix. The name_of_trip string replaces the
     * address. At the start it only sets startAddress. At the end it builds the description, for
     * example "(09:10) Trip ... (09:45) Trip" with stage times, persists it and saves at once.
     */
    private void saveTripOffline(boolean isEnd, boolean isBeg, boolean forceToGoogle) {
        String desc = "";
        if (isBeg) {
            startAddress = getApplicationContext().getString(R.string.name_of_trip);
        } else {
            endAddress = getApplicationContext().getString(R.string.name_of_trip);
            String time = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date date = new Date();
                time = sdf.format(date);
            } catch (Exception e) {

            }

            if (stageAddresses != null) {
                if (stageAddresses.isEnabled()) {
                    desc = "(" + startTime + ") " + startAddress + middleAddress + " (" + time + ") " + endAddress;
                } else {
                    desc = startAddress + middleAddress + "  " + endAddress;
                }
            }

            Log.e("ADDRESS", "FULL ADDRESS FOR END:" + desc);
            tripStore.putString("temp_desc", desc);
            tripStore.putString("temp_start_addr", startAddress);

            Log.e("SAVEDATA", "DOUBLE SAVE DATA!!!");
            saveData();
        }
        return;
    }

    /**
     * Requires active network info that is both available and connected. Any exception counts as
     * offline, which sends callers down saveTripOffline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm;
        boolean is = false;
        try {
            cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
                is = true;
            }
        } catch (Exception e) {
        }


        return is;
    }

    /**
     * Creates the high-importance channel used by both notification builders: no badge, and
     * private visibility on the lock screen.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "19483219291";
        String channelName = "Quarotec";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setShowBadge(false);
        chan.setImportance(NotificationManager.IMPORTANCE_HIGH);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }



    /**
     * The segment length comes from Location.distanceTo in metres divided by 1000, so 350 m gives
     * 0.35 km. The meter gets both raw fixes and the tariff state and keeps its own distance.
     * Settings are reloaded on every fix, so a unit change applies mid-trip.
     */
    private void updateDistance(Location mlocation) {
        double tempDist = 0;
        if (previousLocation != null) {
            tempDist = mlocation.distanceTo(previousLocation) / 1000;
        }
        meter.addLocationDistance(previousLocation, mlocation, activeRate, waiting, timeBased, activeRateNum);

        previousLocation = mlocation;
        settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
        if (!settings.isMetric()) {
            //Here are km - convert to M
            double distMiles = 0;
            if (tempDist > 0) {
                distMiles = tempDist / 1.61;
            }
            distanceKm = meter.getDistance();
            applyRate(distMiles);
            displayDistanceText = String.format("%.2f", distanceKm);
            distanceMiles = distMiles;
            if (!waiting && !timeBased && !fixedPrice && !paused) {
                // The local total grows only while driving on a distance tariff, e.g. 0.217 mi at
                // activeRate 2.00 adds 0.43. The displayed and saved fare come from meter, not
                // from this sum.
                totalFare += (distMiles * activeRate);
            }
        } else {
            distanceKm = meter.getDistance();
            displayDistanceText = String.format("%.2f", distanceKm);
            applyRate(tempDist);
            if (!waiting && !timeBased && !fixedPrice && !paused) {
                // Metric example: the rate is re-read on each fix, so 0.35 km at 2.40 adds 0.84 to
                // the local total, but only while driving on a distance tariff.
                double activeRateTemp = settings.getDoublePref("activerate");
                totalFare += (tempDist * activeRateTemp);
            }
        }
        // The odometer broadcast adds the rounded trip distance to the last known reading, for
        // example 12345 plus round(3.6) = 12349.
        long displayMpg = Math.round(distanceKm);
        sendMessage("odot", String.valueOf(odometer + displayMpg));

        tripStore.putString("temp_dispfare", displayFareText);
        tripStore.putString("temp_disp_distance", displayDistanceText);


        sendData(false);
    }

    /**
     * Reads the FareSettings JSON stored under "E" plus the number. A stored string shorter than
     * 10 characters counts as no fee and returns 0. Names are kept only for fees 1 to 4, for
     * receipt text, and the fee amount is the object's customStartFee. Malformed JSON throws out
     * to the caller.
     */
    private BigDecimal loadPaymentFee(int number) {
        String storeName = "E" + number;
        String temp = settings.getStringOr(storeName, "");
        BigDecimal fee = new BigDecimal(0.0);
        if (temp.length() >= 10) {
            Gson c = new Gson();
            FareSettings fare = c.fromJson(temp, FareSettings.class);

            if (number == 1) {
                fee1Text = fare.name;
            } else if (number == 2) {
                fee2Text = fare.name;
            } else if (number == 3) {
                fee3Text = fare.name;
            } else if (number == 4) {
                fee4Text = fare.name;
            }
            fee = fare.customStartFee;

        }
        return fee;
    }

    /**
     * Queries every enabled provider's last known fix and keeps the one with the smallest accuracy
     * radius. Providers that throw are skipped, and the result is null when none has a fix.
     */
    private Location getBestLastLocation() {

        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            try {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            } catch (Exception e) {
                Log.e("Provider6", e.toString());
            }
        }

        return bestLocation;
    }

    /**
     * requestLocationAddress passes its start flag as isEnd and its end flag as forceSave. So
     * isEnd true means the trip start: departure coordinates are recorded. Otherwise arrival
     * coordinates are recorded. If the lookup cannot be started, temp_desc falls back to the trip
     * name and, at the end, the trip is saved at once.
     */
    private void requestEndAddress(boolean isEnd, boolean forceSave, double lat, double lon, boolean forceToGoogle, boolean revereStopService) {

        try {
            if (!isEnd) {
                Log.e("TaxiMetterGPSSTOP", "END ADDRESS QUERY!");
            }
            GeoLookupTask task = new GeoLookupTask(getApplicationContext(), false, false);
            task.callback = this;
            if (isEnd) {
                fareRecord.depLocGpsX = String.valueOf(lat);
                fareRecord.depLocGpsY = String.valueOf(lon);
            } else {
                Log.e("TaxiMetterGPSSTOP", "ARRIVAL SET");
                fareRecord.arrLocGpsX = String.valueOf(lat);
                fareRecord.arrLocGpsY = String.valueOf(lon);

            }
            // The last two task arguments are 1.0, 1.0 whenever forceToGoogle is set, 1.0, 0.0 for
            // the start without it, and 0.0, 0.0 for the end without it.
            if (isEnd && forceToGoogle) {
                task.execute(lat, lon, 1d, 1.0, 1.0);
            } else {
                if (!forceToGoogle & isEnd) {
                    task.execute(lat, lon, 1d, 1.0, 0.0);
                } else if (!isEnd && forceToGoogle) {
                    task.execute(lat, lon, 1d, 1.0, 1.0);
                } else {
                    task.execute(lat, lon, 1d, 0.0, 0.0);
                }
            }
        } catch (Exception e) {

            Log.e("GPS-SERVICE", "SAVE SAFE:" + e.toString());
            e.printStackTrace();
            tripStore.putString("temp_desc", getApplicationContext().getString(R.string.name_of_trip));
            if (forceSave) {
                Log.e("SAVEDATA", "DOUBLE SAVE DATA 4!!!");
                saveData();
            }
        }

    }

    /**
     * Throttles stage lookups to one per 30 s while "savestages" is on, the trip is not paused and
     * the fix is no faster than ownLocationMaxSpeed. The timestamp advances only when a lookup is
     * requested, so a fix rejected for speed leaves the next one due.
     */
    public void checkOwnLocation(Location mloc) {
        try {
            long now = System.currentTimeMillis();
            long timeTillLastSave = now - lastOwnLocationSent;
            StringPairHelper.handleFirst("OWNLOC", "Delta:" + timeTillLastSave);
            if (timeTillLastSave >= ownLocationMinDelay) {
                if (saveOwnLocation && !paused) {
                    Log.e("GeoHelper", "update own location " + timeTillLastSave + ">=" + ownLocationMinDelay);
                    Date date = new Date();
                    if (mloc != null) {
                        if (mloc.getSpeed() <= ownLocationMaxSpeed) {
                            lastOwnLocationSent = now;
                            requestGeocode(mloc.getLatitude(), mloc.getLongitude(), false, false, false);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing when the RouteTracker is inactive. Results come back through this service's
     * GeoCallback methods; the task uses 2d where requestEndAddress uses 1d.
     */
    private void requestGeocode(double lat, double lon, boolean isEnd, boolean forceToGoogle, boolean isResume) {
        if (!stageAddresses.isActive()) {
            return;
        }
        try {
            GeoLookupTask task = new GeoLookupTask(getApplicationContext(), forceToGoogle, isResume);
            task.callback = this;
            task.execute(lat, lon, 2d, 0.0, 0.0);
        } catch (Exception e) {
            Log.e("GeoHelper", e.toString());
        }
    }

    /**
     * The clock starts with no delay, before the meter exists, which is why TickTask checks meter
     * for null. Start-fee precedence in taxi mode: base or night base (price mode 20), then the
     * custom start fee if "nostartfee" or the custom option is on, then the fixed price, which
     * wins last. For example, base 3.50 with a fixed price of 25 gives 25.
     */
    private void startTrip() {
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        startTime = sdfHM.format(date);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        startDate = sdf2.format(date);
        fareRecord.setStartDate(startDate);
        fareRecord.setReceiptNo("N" + System.currentTimeMillis());
        clockTimer = new Timer();
        clockTimer.schedule(new TickTask(), 0, 1000);
        distanceTotal = distanceKm = 0.0;
        totalFare = 0.0;
        taxiMode = settings.hasTrueValue("taximode");
        autoWaitMode = settings.hasTrueValue("autowaitmode");
        if (!taxiMode) {
            autoWaitMode = false;
        }
        int priceMode = settings.getIntPref("taxipricemode");

        if(settings.hasTrueValue("taximode")) {
            if (priceMode == 20) {
                startFee = settings.getDoublePref("taxibasenightprice");
            } else {
                startFee = settings.getDoublePref("taxibaseprice");
            }
            if (priceMode == 20) {
                timePrice = settings.getDoublePref("taxitimepricenight");
            }
            if (settings.hasTrueValue("nostartfee")) {
                startFee = new BigDecimal(settings.getDoubleOr("customstartfee", 0)).doubleValue();
            }
            if (customStartFeeEnabled) {
                startFee = new BigDecimal(settings.getDoubleOr("customstartfee", 0)).doubleValue();
            }
            if (fixedPrice) {
                startFee = fixedPriceValue;
            }
            fareRecord.setStartFee(startFee);
            fareRecord.setFixedPrice(fixedPrice);
            totalFare += startFee;
        }

        double airportValue;
        if (airportMode) {
            airportValue = settings.getDoublePref("taxiairport");
        } else {
            airportValue = 0;
        }
        // Each extra fee is loaded only when its flag is on. Otherwise it stays 0, and that 0 is
        // what reaches the meter.
        BigDecimal fee1 = new BigDecimal(0.0);
        if (fee1Enabled) {
            fee1 = loadPaymentFee(1);
            fee1Value = fee1.doubleValue();
        }
        BigDecimal fee2 = new BigDecimal(0.0);
        if (fee2Enabled) {
            fee2 = loadPaymentFee(2);
            fee2Value = fee2.doubleValue();
        }
        BigDecimal fee3 = new BigDecimal(0.0);
        if (fee3Enabled) {
            fee3 = loadPaymentFee(3);
            fee3Value = fee3.doubleValue();
        }
        BigDecimal fee4 = new BigDecimal(0.0);
        if (fee4Enabled) {
            fee4 = loadPaymentFee(4);
            fee4Value = fee4.doubleValue();
        }
        BigDecimal fee5 = new BigDecimal(0.0);
        if (fee5Enabled) {
            fee5 = loadPaymentFee(5);
            fee5Value = fee5.doubleValue();
        }
        BigDecimal fee6 = new BigDecimal(0.0);
        if (fee6Enabled) {
            fee6 = loadPaymentFee(6);
            fee6Value = fee6.doubleValue();
        }
        BigDecimal fee7 = new BigDecimal(0.0);
        if (fee7Enabled) {
            fee7 = loadPaymentFee(7);
            fee5Value = fee5.doubleValue();
        }
        BigDecimal fee8 = new BigDecimal(0.0);
        if (fee8Enabled) {
            fee8 = loadPaymentFee(8);
            fee8Value = fee8.doubleValue();
        }
        // The minimum fare applies only in taxi mode, and "airportmin" replaces "minfare" in
        // airport mode. Both default to 0.
        double minFare = 0;
        try {
            if (taxiMode) {
                minFare = Double.valueOf(settings.getDoubleOr("minfare", 0));
                if (airportMode) {
                    minFare = Double.valueOf(settings.getDoubleOr("airportmin", 0));
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        double discount = 0;
        if (customDistanceFee) {
            discount = settings.getDoubleOr("customfistancefee", 0);
            fareRecord.customDistanceFee = discount;
        }
        Boolean nightRateTime = false;
        if (priceMode == 20) {
            nightRateTime = true;
        }
        double discountRate = settings.getDoubleOr("soldidiscount", 0);
        // The waiting cap defaults to 24 × 60 = 1440 minutes.
        int maxWaitTime = settings.getIntOr("maxwaitingminutes", 24*60);
        meter = new FareCalculator(startFee, settings.getDoubleOr("dropval", 0.1), settings.isMetric(), timeAndDistance, airportValue, fixedPrice, getBaseContext(), fee1.doubleValue(), fee2.doubleValue(), fee3.doubleValue(), fee4.doubleValue(), fee5.doubleValue(), fee6.doubleValue(), fee7.doubleValue(), fee8.doubleValue(), minFare, customDistanceFee, discount, nightRateTime, taxiMode, customTimeFeeEnabled, customTimeFee, airportMode, discountRate, maxWaitTime);
        // The custom time fee replaces the day or night time price before initTimeFee gives the
        // meter its time and waiting prices.
        if (customTimeFeeEnabled) {
            timePrice = customTimeFee;
        }
        meter.initTimeFee(timePrice, waitingPrice, settings.getDoubleOr("dropval", 0.1));
        if (airportMode) {
            if (meter != null) {
                meter.setExtraFeeOne(settings.getDoublePref("taxiairport"));
            }
        }
        if (meter != null) {
            meter.extraOne = fee1.doubleValue();
            meter.extraTwo = fee2.doubleValue();
            meter.extraThree = fee3.doubleValue();
            meter.extraFour = fee4.doubleValue();
            meter.extraFive = fee5.doubleValue();
            meter.extraSix = fee6.doubleValue();
            meter.extraSeven = fee7.doubleValue();
            meter.extraEight = fee8.doubleValue();
        }

        // running is set before restoreState. restoreState may then overwrite the clock, fare,
        // distance and addresses with the values of an unfinished earlier trip, and only then do
        // location updates and the start-address lookup begin.
        running = true;

        seconds = 0;
        minutes = 0;
        hours = 0;
        displayTime = "00:00:00";
        litresUsed = 0;
        tripCount = 0;
        restoreState();
        startLocationUpdatesHelper();
        requestLocationAddress(false, true, reverseViaGoogle, false);
        sendMessage("state", "gpsisrunning");
        // The session ID is shared with SaveDriveTask, which reports back through onSaved.
        sessionId = AppUtils2.generateId();
        saveTask = new SaveDriveTask(getApplicationContext(), 0,false, this,sessionId);
    }

    public int tripCount;
    /**
     * The first fix, or any fix after a gap of more than 10 s, is accepted without a distance
     * check. With fixes about one second apart, the 150 m limit rejects jumps near 150 m/s. Speeds
     * up to 90 m/s (324 km/h) pass, so a fix 20 m on at 8 m/s is accepted and one 200 m on is not.
     * Rejected fixes leave lastLocationTime unchanged.
     */
    private boolean isValidLocation(Location location) {
        if (lastLocation == null || System.currentTimeMillis() - lastLocationTime > 10000) {
            lastLocationTime = System.currentTimeMillis();
            return true;
        }

        float distance = lastLocation.distanceTo(location);
        float speed = location.getSpeed();

        // jumps of 150 m or more and readings without movement are rejected
        if (distance >= 150.0f || speed <= 0.0f) {
            Log.e("MEASURE", "1 FAIL TO MEASURE - Distance: " + distance + " Speed: " + speed);
            return false;
        }

        if (distance <= 150f && speed <= 90.0f) {
            lastLocation = location;
            badLocation = false;
            lastLocationTime = System.currentTimeMillis();
            return true;
        } else {
            Log.e("MEASURE", "FAIL TO MEASURE - Distance: " + distance + " Speed: " + speed);
            badLocation = true;
            return false;
        }
    }

    public int rateMode;

    /**
     * "nokfinalize" marks a trip in progress. When it is false, a fresh trip starts: every temp_*
     * key is cleared and the flag is set. When it is true (set here or by powerfail), the
     * counters, fare, addresses and route of the earlier trip are reloaded from tripStore.
     */
    private void restoreState() {
        if (!settings.getBooleanFromStore("nokfinalize")) {
            StringPairHelper.handleFirst("TaxiMetter", "Normal START");
            SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
            Date date = new Date();
            startTime = sdfHM.format(date);

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            startDate = sdf2.format(date);
            tripStore.putString("temp_starttime", sdfHM.format(date));
            tripStore.putString("temp_start_date", sdf2.format(date));
            tripStore.putString("temp_end_date", "");
            tripStore.putDouble("temp_distance_num", 0.0);
            tripStore.putInt("temp_totalsec", 0);
            tripStore.putDouble("temp_mpgra", 0.0);
            tripStore.putString("temp_disp_distance", "");
            tripStore.putString("temp_disptime", "");
            tripStore.putString("temp_dispfare", "");
            tripStore.putString("temp_desc", "");
            tripStore.putString("temp_start_addr", "");
            tripStore.putString("temp_stop_addr", "");
            tripStore.putString("temp_route", "");
            tripStore.putString("temp_start_gps", "");
            tripStore.putString("temp_end_gps", "");
            settings.setBooleanAsString("nokfinalize", true);
            tripStore.putString("temp_stopjson", "");
            tripStore.putString("temp_midle_addr", "");

        } else {
            distanceTotal = tripStore.getDouble("temp_distance");
            distanceKm = tripStore.getDouble("temp_distance_num");
            totalFare = tripStore.getDouble("temp_fare");
            seconds = tripStore.getInt("temp_sec");
            minutes = tripStore.getInt("temp_min");
            hours = tripStore.getInt("temp_hour");
            totalMinutes = tripStore.getInt("temp_totalsec");
            startTime = tripStore.getString("temp_starttime");
            startDate = tripStore.getString("temp_start_date");
            startAddress = tripStore.getString("temp_start_addr");
            middleAddress = tripStore.getString("temp_midle_addr");
            displayTime = tripStore.getString("temp_disptime");
            displayDistance = tripStore.getString("temp_disp_distance");
            stageAddresses.resumeRoute(tripStore);
        }
    }

    /**
     * Publishes only while running or when showTotal forces it, and while paused only with
     * showTotal. It persists the meter's distance and rounded fare, sends both as OBD broadcasts,
     * updates the receipt total and refreshes the tariff lines.
     */
    private void sendData(boolean showTotal) {
        if (running || showTotal) {
            Bundle data = new Bundle();
            Message msg = Message.obtain();

            double arr[] = {0, 0};
            if (distanceTotal != 0) {
                arr[0] = distanceTotal;
            } else {
                StringPairHelper.handleFirst("GPS-SERVICE", "NODIST");
                arr[0] = 0;
            }
            if (!paused || showTotal) {
                tripStore.putDouble("temp_distance", meter.getDistance());
                BroadcastHelper.sendDouble("obddistance",meter.getDistance(), getApplicationContext());
                tripStore.putDouble("temp_distance_num", meter.getDistance());
                double sendTotalFare = meter.getRoundedTotal();
                BroadcastHelper.sendDouble("obdfare",sendTotalFare, getApplicationContext());
                tripStore.putDouble("temp_fare", sendTotalFare);

                fareRecord.setTotalPriceRounded(sendTotalFare);

                broadcastDisplay();
            }
        } else {
            StringPairHelper.handleFirst("TAXI", "sendData NOT RUN");
        }
    }

    private void sendMessage(String message, String mmessage) {
        StringPairHelper.handleFirst("GPS-SERVICE", "SEND STRING:" + mmessage);

        BroadcastHelper.sendString(message,mmessage, getApplicationContext());

        StringPairHelper.handleFirst("GPS-SERVICE", "sendMessage DONE");

    }

    /**
     * startForeground is called first, because a service started through startForegroundService
     * must call it promptly. Settings, the sound player, the active rate and tripStore are created
     * before any start command uses them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();

        try {
            settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
            soundPlayer = new SoundPlayer(getApplicationContext());
            loadActiveRate();
            tripStore = new DebugPrefs(getApplicationContext());
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }


    /**
     * The order matters: clearing running stops fare publishing, stopRequested lets onSaved stop
     * the service, and stopClock then starts the save.
     */
    private void shutdown() {
        running = false;
        stopRequested = true;
        stopClock();
    }

    /**
     * Cancels the tick and schedules the five-second save fallback. A trip that was auto-started,
     * covered at most 0.1 distance, is online and is not a taxi trip skips the end-address lookup:
     * the service stops at once and the OBD polling service restarts when "autoconnect" is on.
     * Every other trip requests the end address, whose result saves the trip.
     */
    private void stopClock() {
        StringPairHelper.handleFirst("TaxiMetterGPS", "STOP CLOCK");
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer.purge();
        }
        boolean resetTimerOnly = false;
        if (settings.hasTrueValue("AUTOSTART") && tripStore.getDouble("temp_distance_num") <= 0.1) {
            resetTimerOnly = true;
        }
        stopTimer = new Timer();
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveData();
            }
        }, 5000);
        boolean haveConnection = AppUtils.isNetworkConnected(this);
        if (!haveConnection || (distanceKm > 0 || taxiMode || !resetTimerOnly)) {
            requestLocationAddress(true, false, reverseViaGoogle, true);
        } else {
            stopForeground(true);
            if (foregroundStarted) {
                this.stopSelf();
            }
            sendMessage("state", "stop");
            Intent service = new Intent(getApplicationContext(), FusedGPSService.class);
            getApplicationContext().stopService(service);
            if (!AppUtils.isServiceRunning(this)) {
                boolean isAuto = settings.getBooleanFromStore("autoconnect");
                if (isAuto) {
                    Intent OBD = new Intent(getApplicationContext(), BTPollServiceQuarotec.class);
                    ContextCompat.startForegroundService(getApplicationContext(), OBD);
                }
            }
        }
    }
    /**
     * Without a network, or without any last-known fix, the offline path names the address and may
     * save at once. Otherwise the best last-known fix is looked up asynchronously.
     */
    private void requestLocationAddress(boolean isEnd, boolean isBeg, boolean forceToGoogle, boolean wasRunning) {
        if (!isNetworkAvailable()) {
            Log.e("ADDRESS", "no connection!!!");
            saveTripOffline(isEnd, isBeg, forceToGoogle);
            return;
        }

        Location mLoc = getBestLastLocation();
        if (mLoc != null) {
            double lat = mLoc.getLatitude();
            double lon = mLoc.getLongitude();
            // The coordinates are stored under temp_start_gps at the start and temp_end_gps at the
            // end, before the lookup, which may save the trip at once.
            tripStore.putString(isBeg ? "temp_start_gps" : "temp_end_gps", lat + "," + lon);
            requestEndAddress(isBeg, isEnd, lat, lon, forceToGoogle, wasRunning);
            addressRequested = true;
        } else {
            Log.e("GetLocation", "Location is null");
            saveTripOffline(isEnd, isBeg, forceToGoogle);
        }
    }

    private void loadActiveRate() {
        activeRate = settings.getDoublePref("activerate");
        activeRateNum = settings.getIntPref("activeratenum");
    }




    /**
     * Options come from the launching intent's extras, or from stored settings when the system
     * restarts the sticky service with a null intent. The stored fuel type must be a valid
     * FuelType index. "AUTOSTART" is persisted for stopClock. initSession then runs on every start
     * command.
     */
    @Override
    public int onStartCommand(Intent intent, int a, int b) {
        startForegroundNotification();
        Bundle extras = null;
        if (intent != null) {
            try {
                extras = intent.getExtras();
            } catch (Exception e) {
                Log.e("TaxiMetterGPS", "Weird intent null:" + e.toString());
            }
        }
        if (extras != null) {
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras");
            mpgEnabled = extras.getBoolean("MPGEN");
            tempDisplay = extras.getBoolean("INTEMP");
            legacyMode = extras.getBoolean("LEGACY");
            airportMode = extras.getBoolean("AIRPORTMODE");
            fee1Enabled = extras.getBoolean("E1");
            fee2Enabled = extras.getBoolean("E2");
            fee3Enabled = extras.getBoolean("E3");
            fee4Enabled = extras.getBoolean("E4");
            fee5Enabled = extras.getBoolean("E5");
            fee6Enabled = extras.getBoolean("E6");
            fee7Enabled = extras.getBoolean("E7");
            fee8Enabled = extras.getBoolean("E8");
            autoStartFlag = extras.getBoolean("AUTOSTART");
            zeroRun = extras.getBoolean("ZERORUN");
            settings.setBooleanAsString("AUTOSTART", autoStartFlag);
            activeRateNum = settings.getIntPref("activeratenum");
            fixedPrice = extras.getBoolean("FIXED");
            fixedPriceValue = extras.getDouble("FIXEDPRICE");
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras 2 mpgen:" + mpgEnabled + " legacy:" + legacyMode);
            litre = extras.getFloat("LITRE");
            updateCycle = extras.getInt("UPDATECYCLE");
            fasterMode = extras.getBoolean("FASTER");
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras 3");
            int ab = extras.getInt("FUEL");
            fuelType = FuelType.values()[ab];
            multiplier = extras.getFloat("MULTI");
            autoConnect = extras.getBoolean("AUTORUN");
            StringPairHelper.handleFirst("TaxiMetterGPS", "getting Extras 4");
        } else {
            mpgEnabled = settings.isMpgMode();
            legacyMode = settings.isMpgLegacy();
            StringPairHelper.handleThird("TaxiMetterGPS", "MPG:" + mpgEnabled + " legacy:" + legacyMode);
            tempDisplay = settings.getBooleanPref("INTEMPDisp");
            litre = settings.getEngineLitre();
            updateCycle = settings.getUpdateCycle();
            fasterMode = false;
            int ab = settings.getFuelType();
            fuelType = FuelType.values()[ab];
            autoConnect = settings.getBooleanFromStore("autoconnect");
            fuelFactor = settings.getDistanceCalObd();
        }
        initSession();
        if (showHeadWidget) {
            headWidgetShown = true;
            try {
                if (headWidget == null) {
                    headWidget = new HeadOverlayView(this);
                }
            } catch (Exception e) {
                Log.e("HEADVIEW", e.toString());
            }
        }
        if (soundPlayer != null || !taxiMode) {
            soundPlayer.playClick();
        }

        // START_STICKY lets the system recreate the service after it is killed; restoreState then
        // continues the trip if "nokfinalize" is still set.
        return START_STICKY;
    }

    /**
     * The notification ID equals the one given to startForeground, so each call replaces the text
     * of the ongoing notification. Errors are ignored.
     */
    private void showNotification(String description) {
        try {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, new Intent(this, QuarotecMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, "19483219291").setSmallIcon(R.drawable.speedometer2).setContentTitle(getString(R.string.statusBarTitleText)).setContentText(description).setOnlyAlertOnce(true).setContentIntent(contentIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse))).setPriority(Notification.PRIORITY_MAX).build();
            NotificationManager mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // Send the notification.
            final int MOOD_NOTIFICATIONS = 1948321930;
            mNM.notify(MOOD_NOTIFICATIONS, notification);
        } catch (Exception ex) {
        }
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }

    /**
     * High-accuracy fixes every second. With a null looper the callback runs on the calling
     * thread's looper. Per fix the order is: tracker bearing, speed broadcast, own-location
     * bookkeeping, throttled stage lookup, tracker update, then fare distance in processSpeed.
     * Without location permission it only logs, and the meter then counts time alone.
     */
    private void startLocationUpdatesHelper() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000L).setFastestInterval(1000L);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;
                for (Location location : locationResult.getLocations()) {
                    if (location != null ) {
                        if (isValidLocation(location)) {
                            lastLocation = location;
                            if (stageAddresses != null) {
                                stageAddresses.onLocationBearing(location);
                            }

                            sendSpeed(location);
                            logOwnLocation(location);
                            checkOwnLocation(location);
                            if (stageAddresses != null) {
                                stageAddresses.onLocation(location, paused, tripStore);
                            }
                            processSpeed(location);
                        }

                    }
                }
            }
        };

        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException e) {
            StringPairHelper.handleSecond("TaxiMetterGPS", "SecurityException: " + e.getMessage());
        }
    }

    /**
     * For logged-in users it only advances lastOwnLocationTime once per 300000 ms;
     * saveOwnLocationOnDestroy shares that timestamp.
     */
    private void logOwnLocation(Location mloc) {
        try {
            boolean logedin = settings.getBooleanFromStore("logedin");
            if (!logedin) {
                return;
            }
            long now = System.currentTimeMillis();
            long timeTillLastSave = now - lastOwnLocationTime;
            StringPairHelper.handleFirst("OWNLOC", "Delta:" + timeTillLastSave);
            if (timeTillLastSave >= ownLocationInterval) {
                StringPairHelper.handleFirst("OWNLOC", "update own location " + timeTillLastSave + ">=" + ownLocationInterval);
                lastOwnLocationTime = now;
            }
        } catch (Exception e) {
            Log.e("GPSService", e.toString());
        }
    }

    public void showHeadWidget() {
        try {
            if (headWidget == null) {
                headWidget = new HeadOverlayView(this);
            }
        } catch (Exception e) {
            Log.e("HEADVIEW", e.toString());
        }
    }

    /**
     * Clearing the reference makes the next showHeadWidget create a fresh overlay.
     */
    public void hideHeadWidget() {
        if (headWidget != null) {
            headWidget.removeOverlay();
            headWidget = null;
        }
    }

    /**
     * Taken from the FIXEDPRICE extra; in fixed-price mode startTrip uses it as the start fee.
     */
    private double fixedPriceValue = 0;

    /**
     * Converts metres per second: 10 m/s is 36 km/h when metric, or 10 × 3.6 / 1.609 ≈ 22.4 mph
     * otherwise. In taxi mode with auto-waiting, a speed at or below lowSpeedLimit sets waiting. A
     * faster fix clears it only when auto-waiting is on, so manual waiting survives. A fixed price
     * disables auto-waiting for the rest of the trip.
     */
    public void processSpeed(Location location) {
        double speedOriginal = (double) location.getSpeed();
        sendMessage("speed",Double.toString(speedOriginal));
        double speed = (double) location.getSpeed() * 1;
        if (settings.isMetric()) {
            speed = speed * 3.6;
        } else {
            speed = speed * 3.6 / 1.609;
        }
        if (taxiMode) {
            if (fixedPrice) {
                autoWaitMode = false;
            }
            if (speed <= lowSpeedLimit && autoWaitMode) {
                waiting = true;
                speedWaiting = true;
            } else {
                if (autoWaitMode) {
                    waiting = false;
                    speedWaiting = false;
                }
            }
        }
        // Distance is counted only for fixes that report a speed above 0.5 m/s (1.8 km/h), so a
        // standing car adds nothing.
        if (location.hasSpeed()) {
            if (location.getSpeed() > 0.5f) {
                moving = true;
                updateDistance(location);
            } else {
                moving = false;
            }
        } else {
            moving = false;
        }
    }

    /**
     * Appends a timestamped break or continue marker to the stop text. With an empty address list
     * the marker stands alone. With addresses and non-empty text, the text follows the marker.
     * With addresses but no text, nothing is added.
     */
    @Override
    public void onPartialResult(List<Address> addressList, boolean isEnd, String addText) { //Middle addresses
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time = sdf.format(date);
        if (addressList.isEmpty()) {
            if (!isEnd) {
                middleAddress = middleAddress + " (" + time + ") " + getString(R.string.tripbreak);
            } else {
                middleAddress = middleAddress + " (" + time + ") " + getString(R.string.tripcontinue);
            }


            tripStore.putString("temp_midle_addr", middleAddress);

        } else {
            if (addText != null && addText.length() > 0) {
                if (!isEnd) {
                    middleAddress = middleAddress + " (" + time + ") " + getString(R.string.tripbreak) + " " + addText;
                } else {
                    middleAddress = middleAddress + " (" + time + ") " + getString(R.string.tripcontinue) + " " + addText;
                }


                tripStore.putString("temp_midle_addr", middleAddress);
            }
        }
    }

    /**
     * An empty result only clears the tracker's pending flag; the five-second timer from stopClock
     * then saves the trip. A start result sets startAddress. An end result builds the description,
     * for example "(09:10)Main St ...  (09:45)Station Rd", persists it and saves.
     */
    @Override
    public void onResult(List<Address> addressList, boolean isStart, String tempName2) { //tempName2 is address - Start and end
        if (addressList.isEmpty()) {
            if (stageAddresses != null) {
                stageAddresses.setPending(false);
            }
        } else {
            if (tempName2 != null && tempName2.length() > 0) {
                if (isStart) {
                    startAddress = tempName2;
                } else {
                    endAddress = tempName2;
                    tripStore.putString("temp_stop_addr", tempName2);
                    String time = "";
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        Date date = new Date();
                        time = sdf.format(date);
                    } catch (Exception e) {

                    }
                    String desc = "";
                    if (stageAddresses.isEnabled()) {
                        desc = "(" + startTime + ")" + startAddress + middleAddress + "  " + "(" + time + ")" + endAddress;
                    } else {
                        desc = startAddress + middleAddress + "  " + endAddress;
                    }
                    tripStore.putString("temp_desc", desc);
                    tripStore.putString("temp_stop_addr", endAddress);

                    Log.e("ADDRESS", "DOUBLE SAVE DATA 2!!!");
                    saveData();
                }
            }
        }
    }

    /**
     * Runs when SaveDriveTask finishes. The UI is told the save is ready. Only a requested stop
     * goes on to restart OBD polling (when "autoconnect" is on and it is not already running) and
     * stop the service, so a powerfail save leaves the trip service running.
     */
    @Override
    public void onSaved(String message) {
        try {
            sendMessage("state", "saveready");
            saveCalled = true;
            if (stopRequested) {
                if (!AppUtils.isServiceRunning(this)) {
                    boolean isAuto = settings.getBooleanFromStore("autoconnect");
                    if (isAuto) {
                        Intent OBD = new Intent(getApplicationContext(), BTPollServiceQuarotec.class);
                        ContextCompat.startForegroundService(getApplicationContext(), OBD);
                    }
                }
                stopForeground(true);
                if (foregroundStarted) {
                    this.stopSelf();
                }
            }
        } catch (Exception e) {
            Log.e("FATAL", e.toString());
        }
    }

    /**
     * Each call cancels the fallback timer first, so the timer and an address callback cannot both
     * save. The local totalFare hides the field and takes the meter's final fare, or 0 without a
     * meter. The receipt gets the meter's minute counts, fare parts and fee lines, and is stored
     * in taxi mode. Finally SaveDriveTask is started once, and saveCalled turns later calls into
     * no-ops.
     */
    private void saveData() {
        Log.e("TaxiMetterGPSSTOP", "SAVE DATA! ROUND:" + saveRound);
        saveRound++;
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }

        if (saveCalled) {
            return;
        }
        double totalFare = 0;
        if (meter != null) {
            totalFare = meter.finishFare();
            broadcastDisplay();
            BroadcastHelper.sendDouble("obdfare", totalFare, getApplicationContext());
            tripStore.putDouble("temp_fare", totalFare);

            if (fareRecord != null) {
                fareRecord.paymentDesc = "";
                fareRecord.setTotalPriceRounded(totalFare);
                fareRecord.setDriveMinutes(meter.getTimeCount());
                fareRecord.setTotalWaitingMinutes(meter.getWaitCount());
                fareRecord.setTotalDistanceRounded(meter.getDistance());
            }
            try {
                double distanceFareTemp = meter.getDistanceFare();
                double timeFareTemp = meter.getTimeFee();
                if (fareRecord != null) {
                    fareRecord.setTotalDistancePriceAndTime(distanceFareTemp, timeFareTemp);
                }
                if (settings != null) {
                    double soulDiscout = settings.getDoubleOr("soldidiscount", 0);
                    if (fareRecord != null) {
                        fareRecord.distanceDiscount=soulDiscout;
                    }
                }
            } catch (Exception e) {

            }

            if (fareRecord != null) {
                if (fee1Enabled) {
                    fareRecord.extra1 = fee1Text + " " + fee1Value;
                }
                if (fee2Enabled) {
                    fareRecord.extra2 = fee2Text + " " + fee2Value;
                }
                if (fee3Enabled) {
                    fareRecord.extra3 = fee3Text + " " + fee3Value;
                }
                if (fee4Enabled) {
                    fareRecord.extra4 = fee4Text + " " + fee4Value;
                }
                if (fee5Enabled) {
                    fareRecord.extra5 = " " + fee5Value;
                }
                if (fee6Enabled) {
                    fareRecord.extra6 = " 0.0";
                }
                if (fee7Enabled) {
                    fareRecord.extra7 = " 0.0";
                }
                if (fee8Enabled) {
                    fareRecord.extra8 = " " + fee8Value;
                }
            }
        }
        String odometerMessage = "";
        odometerMessage = String.valueOf(odometer);
        Date date = new Date();
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        displayFareText = String.valueOf(totalFare);
        tripStore.putString("temp_dispfare", displayFareText);

        try {
            Log.e("RECEIPE", "SAVE OBJECT!");
            if (fareRecord != null) {
                fareRecord.setAirportMode(airportMode);
                fareRecord.setEndDate(sdf2.format(date));
                fareRecord.setStartAddress(startAddress);
                fareRecord.setEndAddress(endAddress);
            }
            if (taxiMode) {
                tripStore.saveReceipt(fareRecord);
            }
        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
        }

        tripStore.putBoolean("temp_taxiairport", airportMode);
        tripStore.putString("temp_end_date", sdf2.format(date));
        tripStore.putString("temp_stoptime", sdfHM.format(date));
        tripStore.putString("temp_start_addr", startAddress);
        try {
            if (stageAddresses != null) {
                tripStore.putString("temp_stopjson", stageAddresses.getStops());
            } else {
                RouteTracker emptyTracker = new RouteTracker(getApplicationContext(), false, taxiMode, fixedPrice);
                tripStore.putString("temp_stopjson", emptyTracker.getStops());
            }
        } catch (Exception e) {

        }


        try {
            if (saveTask == null) {
                sessionId = AppUtils2.generateId();
                saveTask = new SaveDriveTask(getApplicationContext(), 0,false, this,sessionId);
            }
            // execute may be called only once on an AsyncTask. A running task is left alone; a
            // finished one throws, and the exception is logged below.
            if (saveTask.getStatus() != AsyncTask.Status.RUNNING) {
                saveTask.execute(odometerMessage, "0", "0");
                running = false;
                saveCalled = true;
            }
        } catch (Exception e) {
            Log.e("SAVEDATA", e.toString());
        }
    }

    private void saveOwnLocationOnDestroy() {
        try {
            boolean logedin = settings.getBooleanFromStore("logedin");
            if (logedin) {
                long now = System.currentTimeMillis();
                long timeTillLastSave = now - lastOwnLocationTime;
                if (timeTillLastSave >= ownLocationInterval) {
                    StringPairHelper.handleFirst("OWNLOC", "update own location " + timeTillLastSave + ">=" + ownLocationInterval);
                    lastOwnLocationTime = now;
                }
            }
        } catch (Exception e) {
            Log.e("GPS-SEVICE", "FINAL LOC:" + e.toString());
        }
        Log.e("TaxiMetterGPS", "FINAL LOCATIO DONE");
    }

    /**
     * Ignored while paused. A road name is appended only when it differs from the last one, so
     * "Main St", "Main St", "Park Ave" add " (10:01)Main St" and then " (10:04)Park Ave". Every
     * named result stamps the stage time and marks the tracker pending.
     */
    @Override
    public void onSimpleResult(List<Address> addressList, String tempName2) {
        if (paused) {
            return;
        }
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time = sdf.format(date);
        if (addressList.isEmpty()) {
            if (stageAddresses != null) {
                stageAddresses.setPending(false);
            }
        } else {
            if (tempName2 != null && tempName2.length() > 0) {
                if (stageAddresses != null) {
                    stageAddresses.setLabel(tempName2);
                }
                if (!lastStageRoad.equals(tempName2) ) {
                    if(stageAddresses!=null) {
                        if (stageAddresses.isEnabled()) {
                            middleAddress = middleAddress + " " + "(" + time + ")"  + tempName2;
                        } else {
                            middleAddress = middleAddress + " " + tempName2;
                        }
                    }
                }
                lastStageRoad = tempName2;
                if (stageAddresses.isEnabled()) {
                    stageAddresses.setStage(time);
                } else {
                    stageAddresses.setStage("");
                }
                lastRoad = tempName2;
                stageAddresses.setPending(true);
            }
        }
    }

    /**
     * Sends three tariff lines to the UI, for example "3.2 km = 7.68€". The first is the meter
     * distance with its distance fare. The second is the per-second counter with the meter's time
     * fee. The third is the receipt's waiting count with the wait fee. Both meter and fareRecord
     * must already exist.
     */
    public void broadcastDisplay() {
        double fuelUsagePure = meter.getDistance();
        int dur = fareRecord.getTotalWaitingMinutes();
        int durrationInMin = meter.getTimeCount();
        double distancePrice = meter.getTimeFee();
        double dpvalue = meter.getDistanceFare();
        double durval = meter.getWaitFee();
        Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.quarotec.front");
        String disi = "M";
        if (settings.isMetric()) {
            disi = "km";
        }
        String currency = AppUtils2.currencySymbol(settings.getStringOr("taxicurrency","EUR"));
        String displayText1 = String.format("%.1f", fuelUsagePure) + " " + disi + " = " + String.format("%.2f", dpvalue) + currency;
        String displayText3 = AppUtils2.formatMinutes(totalMinutes) + " = " + String.format("%.2f", distancePrice) + currency;
        String displayText2 = AppUtils2.formatMinutes(dur) + " = " + String.format("%.2f", durval) + currency;
        intent.putExtra("tarifdisp1", displayText1);
        intent.putExtra("tarifdisp3", displayText3);
        intent.putExtra("tarifdisp2", displayText2);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Guarded by foregroundStarted, so repeated start commands do not rebuild the notification.
     * The channel is created before the builder uses it. On failure the flag stays false, so the
     * next call tries again.
     */
    public void startForegroundNotification() {
        if (!foregroundStarted) {
            try {
                Intent mReceivedIntent = new Intent(this, QuarotecMainActivity.class);
                mReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mReceivedIntent, PendingIntent.FLAG_MUTABLE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String channelId = createNotificationChannel(notificationManager);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.speedometer2)
                        .setContentTitle(getString(R.string.statusBarTitleText))
                        .setContentText(getString(R.string.statusBarTextFindOBD))
                        .setOnlyAlertOnce(true)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse)))
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();
                startForeground(1948321930, notification);
                foregroundStarted = true;
            } catch (Exception e) {
                Log.e("TaxiMetterGPS", e.toString());
            }
        }
    }

    /**
     * Removes the overlay, then calls stopClock again, which schedules another save fallback and
     * may request the end address; saveData returns early once saveCalled is set. Location updates
     * and the command receiver are released after that, so no fix or command reaches a destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        Log.e("TaxiMetterGPSSTOP", "DESTROY GPS SERVICE");
        super.onDestroy();
        if (headWidget != null) {
            headWidget.removeOverlay();
            headWidget = null;
        }
        if (!stopRequested) {
            saveOwnLocationOnDestroy();
        }
        running = false;
        stopClock();

        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationClient = null;
            locationCallback = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        } catch (Exception ex) {
            Log.e("TaxiMetterGPS", "Err: " + ex.toString());
        }
        try {
            if (soundPlayer == null) {
                soundPlayer = new SoundPlayer(getApplicationContext());
            }
            if (soundPlayer != null) {
                soundPlayer.playStop();
            }
            soundPlayer = null;
        } catch (Exception e) {

        }
        if (notifier != null) {
            notifier.cancelNotification();
        }
        System.gc();
        Log.e("TaxiMetterGPS", "DESTROY GPS SERVICE DONE");
    }

}
