/*
 * Runs one metered trip against a Bluetooth OBD adapter on its own thread. The constructor opens
 * the socket, builds a FareCalculator from settings and starts a one-second TickTask. run() then
 * initialises the adapter once and polls speed, RPM and engine sensors. handleResponses turns
 * replies into shared state: speed becomes distance for the meter and a local fare, other replies
 * feed fuel, temperature, odometer and VIN values. Progress is broadcast locally and mirrored into
 * DebugPrefs so a restarted trip can resume. Closing looks up the end address; saveTrip stores the
 * receipt and hands the drive to SaveDriveTask, whose onSaved callback may restart the poll
 * service.
 */
package syrazo.taximetter.odb;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.export.ExportPlaceholders;
import app.fare.FareSettings;
import app.fare.FeeEntry;
import app.fare.TaxiReceipt;
import app.geo.NominatimClient;
import app.mapping.SaveDriveTask;
import app.prefs.FuelType;
import app.prefs.Settings2;
import storage.DebugPrefs;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.FareCalculator;
import app.util.GeoLookupTask;
import app.util.NotificationHelper;
import app.util.StringPairHelper;

import com.syrazo.trippi.quarotec.R;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.SoundPlayer;
import syrazo.taximetter.services.BTPollServiceQuarotec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * Implements the geocoding callbacks (onResult, onPartialResult, onSimpleResult) and the save
 * callback onSaved, so lookup and save tasks write straight back into this object's address fields
 * and trip state.
 */
public class ObdTaxiThread extends Thread implements GeoLookupTask.GeoCallback, SaveDriveTask.OnSaveListener {

    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Generated once in the constructor and passed to SaveDriveTask, so the saved drive carries
     * the same key for the whole session.
     */
    String sessionKey = "";
    public final Context context;

    private final Timer tickTimer;

    /**
     * Set only when connect() succeeds; it stays null after a failed connect, which is why
     * stopConnection and closeConnection check it first.
     */
    private BtConnection.BtSocket socket;
    private final BluetoothDevice btDevice;
    private final BluetoothAdapter btAdapter;
    public BtConnection connectThread;
    /**
     * Plays the click after a successful adapter init and the stop sound from stopConnection and
     * the stop timer; callers recreate it when it is null.
     */
    public SoundPlayer tripService;
    /**
     * Set by applyPreferences when taxipricemode is 20 and passed on to FareCalculator.
     */
    boolean nightRate = false;
    /**
     * Holds the first raw frames plus the first reply of each sensor type; saveTrip writes it out
     * as temp_debug.
     */
    private String debugLog = "";
    private boolean debugFull = false;
    private boolean rpmSeen = false;
    private boolean speedSeen = false;
    private boolean mafSeen = false;
    private boolean intakeSeen = false;
    private boolean mapSeen = false;
    private int frameCount = 0;
    protected boolean unusedL;
    private final TaxiReceipt tripRecord;
    public boolean stageTimeMode = true;
    /**
     * Last road name passed to onSimpleResult; a repeat of the same road is not appended to
     * midAddress again.
     */
    public String lastRoad = "";
    private double baseFare = 0;
    private String userAgent = "com.syrazo.trippi.quarotec";
    /**
     * While true the meter is told it is stopped on every tick, and distance no longer adds to the
     * local tripFare. It is set manually through toggleWaiting or setWaiting, or automatically by
     * low speed when autoWait is on.
     */
    private boolean waiting = false;
    /**
     * True only when low speed started the wait; the manual setters clear it, so the UI can tell
     * automatic from manual waiting through the speedwaiting extra.
     */
    private boolean speedWaiting = false;
    private boolean timeBased = false;
    private boolean timeAndDistance = false;

    private final int protocolId = 1002203823;

    private final boolean noTripFlag;
    private final boolean payOnline = false;
    private final boolean flagC;

    private boolean odoResolve = false;

    static String nominatimUrl = "https://nominatim.meterco.example/";

    public double odoBaseKm;

    public double odoTripKm;

    private final double zeroA = 0.00;
    private final double zeroB = 0.0;

    /**
     * Read by the command loop, runCommand's wait and the timer thread, hence volatile.
     * stopConnection sets it, after which neither loop starts another pass.
     */
    public volatile boolean stopped = false;
    /**
     * Becomes true only after the adapter answers the echo-off command with OK and the setup
     * commands have run; saveTrip sets it false again. The tick clock and fare updates depend on
     * it.
     */
    public volatile boolean running = false;
    public boolean flagJ = false;
    private final boolean flagK = false;

    /**
     * While true, speed replies add no distance, the clock stops and sendFareUpdate returns
     * without sending.
     */
    public boolean paused = false;
    private boolean rpmEnabled;
    private boolean secondPidEnabled;
    private boolean flagP;
    /**
     * Set together with stopped when the connection ends; while it is true the command loop skips
     * its sleep and reaches the stopped check straight away.
     */
    private boolean loopPaused;
    public double dropFactor = 0.1;

    /**
     * True only while the latest speed reply is above zero. Outside taxi mode the clock counts
     * only while it holds; together with rpmValid it decides when the stop timer runs.
     */
    private boolean speedValid;
    /**
     * Cleared by an RPM reply of zero or a NONE reply and set by any non-zero RPM; when both this
     * and speedValid are false the stop timer counts.
     */
    private boolean rpmValid;
    private boolean flagT;
    private final boolean flagU = false;
    /**
     * Set by run()'s generic catch; a later run() call then only publishes an error code.
     */
    private boolean failed;
    /**
     * True after a 4131 reply without NODATA and false after one with it; passed to SaveDriveTask
     * with the odometer total.
     */
    private boolean distanceValid;
    /**
     * Read from the taximode setting. It enables the start fee, minimum fare, automatic waiting
     * and receipt saving.
     */
    private boolean taxiMode;
    private boolean autoWait;
    /**
     * Amounts of the eight optional fees. applyPreferences or toggleExtraCharge fill them, and
     * saveTrip prints each enabled one after its label on the receipt.
     */
    private BigDecimal slot1Amount = new BigDecimal(0.0);
    private BigDecimal slot2Amount = new BigDecimal(0.0);
    private BigDecimal slot3Amount = new BigDecimal(0.0);
    private BigDecimal slot4Amount = new BigDecimal(0.0);
    private BigDecimal slot5Amount = new BigDecimal(0.0);
    private BigDecimal slot6Amount = new BigDecimal(0.0);
    private BigDecimal slot7Amount = new BigDecimal(0.0);
    private BigDecimal slot8Amount = new BigDecimal(0.0);
    /**
     * Price per distance unit, read from the activerate setting and reloaded by reloadRate; each
     * distance step is multiplied by it for the local fare and passed to the meter.
     */
    private double activeRate = 0.10;

    /**
     * Previous odometer reading in the units of the 4131 reply; it starts at 0, so the first
     * reading is normally rejected as a jump larger than 10.
     */
    private double odoPrev = 0.0;

    private double odoKm = 0.0;

    /**
     * Sum of accepted odometer increments; odoTotal plus odoBase is published as curodo each tick
     * and given to SaveDriveTask.
     */
    private double odoTotal = 0.0;

    /**
     * Added to every non-zero speed reading; a reading of 0 stays 0 so a standing car never shows
     * calibration speed.
     */
    public int speedCal = 0;

    private InputStream btIn = null;
    private OutputStream btOut = null;
    private final ArrayList<ObdCommand> commandBuffer = null;
    private int loopDelay = 1000;

    private HashMap<String, String> responseMap = null;
    /**
     * The same map is handed to every ObdCommand through setValues, so all commands share it.
     */
    private HashMap<String, Object> extrasMap = null;
    private final double unitFactor = 1.0;
    private double rateFactor = 1.10;
    /**
     * Holds only the latest step computed by estimateDistance, not a running sum.
     */
    private double fullDistance = 0;
    private double fuelFactor = 1.6;
    /**
     * Odometer offset set through setOdometer; added to odoTotal when publishing and saving, and
     * to the rounded trip distance in syncOdometer.
     */
    private int odoBase = 0;

    /**
     * -9999 until a 4110 reply or calcFuelRate supplies a value; publishMpg divides by it.
     */
    private double mafValue = -9999;
    private double speedKmh = 0;

    /**
     * Seconds of engine silence before the stop state is broadcast. The stoptimer setting supplies
     * it, and 0 turns the stop timer off through taxiModeFlag.
     */
    private int stopTimeout = 10;

    /**
     * Seconds of silence before the tick task cancels itself and stops OBDService; always
     * stopTimeout plus 2.
     */
    private int maxStopTicks = 12;

    /**
     * True when the stop timer is off, either because stoptimer is 0 or because taxi mode is on.
     */
    private boolean taxiModeFlag = false;
    private int intakeTemp = 0;
    private int mapKpa = 0;
    private int rpm = 0;
    /**
     * Counts empty or NONE replies; runCommand stops the connection once it reaches 25.
     */
    private int noResultCount = 0;
    /**
     * Set true in the constructor before the Bluetooth connect, so even connect errors are
     * broadcast; the publish helpers send only while it is true.
     */
    private boolean serviceBound = false;
    private FuelType fuelType = FuelType.BENSINE;
    private double dispRate = 0;
    /**
     * Trip clock split into seconds, minutes and hours for display; totalSeconds keeps the plain
     * count sent as totalminutes.
     */
    private int seconds = 0;
    private int minutes = 0;
    private int hours = 0;
    private int totalSeconds = 0;

    /**
     * Consecutive seconds with neither valid speed nor RPM; reset to 0 whenever the clock counts a
     * second.
     */
    private int stopTimerTicks = 0;
    /**
     * Distance in the chosen unit after any km-to-miles conversion; a positive value makes
     * stopTimer look up the end address.
     */
    private double tripKm = 0;
    private double tripDistance = 0;
    /**
     * Local running fare kept beside the meter. It is broadcast once at the second tick and
     * adjusted by the fare helpers; later displays and receipts use the meter's total instead.
     */
    private double tripFare = 0;
    private boolean fareReset = false;

    public String protocolMode = "AT1";
    private boolean fullOdoFlag = false;
    /**
     * Buffer of positive consumption values; every third value triggers an average, then the
     * buffer is cleared.
     */
    private final List<Double> mpgSamples = new ArrayList<>();
    private boolean reverseViaGoogle = false;
    private String startAddress = "";
    private String endAddress = "";
    /**
     * Grows through appendStageInfo, appendAddress and the geocoding callbacks; it is placed
     * between the start and end address in the trip description.
     */
    private String midAddress = "";
    private int mpgCount = 0;
    private double mpgSum = 0;
    private NotificationHelper notification;
    private PendingIntent notifyIntent;
    public boolean pendingSplit = false;
    /**
     * Set once saveTrip has launched SaveDriveTask; closeConnection and the geocoding error path
     * check it so the drive is saved only once.
     */
    private boolean saved = false;
    private String startTime;
    private String startDate;
    /**
     * Latest position from setLocation; when null, fetchAddress falls back to the most accurate
     * last known fix.
     */
    private Location lastLocation;
    private String dispTime;
    private String dispDistance;
    private String dispFare;
    private String mpgText;
    SaveListener listener;
    private int geocodeCount = 0;
    private SaveDriveTask sendData;
    private boolean metricUnits = true;
    /**
     * onSaveReady is called from onSaved once SaveDriveTask reports back.
     */
    public interface SaveListener {
        void onSaveReady();
    }
    public int tripMode = 0;
    private final boolean fixedEnabled = false;
    private final String extraInfo = "";
    private final String customerName = "";
    private final String paymentDesc = "";
    private final String placeholder1 = "";
    private final String placeholder2 = "";
    private final String placeholder3 = "";
    private final String placeholder4 = "";
    public int tripSeq = 0;
    int sessionSeq = 0;
    /**
     * Ensures the reset, defaults and echo-off commands go out only once per thread.
     */
    private boolean initSent = false;
    private final ObdCommand resetCmd = null;
    private final ObdCommand echoCmd = null;
    private final ObdCommand linefeedCmd = null;
    private final ObdCommand spacesCmd = null;
    private final ObdCommand protocolCmd = null;
    private final ObdCommand vinCmd = null;

    private double waitingPrice = 0;
    private double timePrice = 0;
    /**
     * Speed in the display unit at or below which automatic waiting starts; read from
     * lowspeedlimit.
     */
    private double lowSpeedLimit = 0;
    /**
     * Added to or removed from the local fare and set as the meter's first extra fee by
     * toggleAirport.
     */
    private double airportFee = 0.0;
    public double tripFare2;
    private boolean airportMode;
    /**
     * Whether each optional fee applies. The flags start from the constructor arguments, are
     * cleared by fixed pricing, flipped by toggleExtraCharge and copied to the receipt.
     */
    private boolean feeSlot1Enabled = false;
    private boolean feeSlot2Enabled = false;
    private boolean feeSlot3Enabled = false;
    private boolean feeSlot4Enabled = false;
    private boolean feeSlot5Enabled = false;
    private boolean feeSlot6Enabled = false;
    private boolean feeSlot7Enabled = false;
    private boolean feeSlot8Enabled = false;
    public int speedSlot = 0;
    /**
     * Last wait count read from the meter during waiting; broadcast as waitingtime each tick.
     */
    private int waitingSeconds = 0;
    private boolean customDistanceFee = false;
    private boolean customTimeFee = false;
    private double customTimeFeeValue = 0;
    /**
     * Picks one of four receipt distance buckets in recordDistance and is passed to the meter;
     * values other than 1 to 4 fall back to bucket 1.
     */
    private int activeRateNum = 1;

    private boolean fixedPrice = false;
    private double fixedPriceValue = 0;

    /**
     * Fee names taken from the stored FareSettings JSON by loadExtraCharge; printed before the
     * amounts on the receipt.
     */
    private String slot1Label = "";
    private String slot2Label = "";
    private String slot3Label = "";
    private String slot4Label = "";
    private String slot5Label = "";
    private String slot6Label = "";
    private String slot7Label = "";
    private String slot8Label = "";

    /**
     * Connects and configures everything before the thread is started. A failed connect broadcasts
     * obderror, marks the thread stopped and asks OBDService to stop, but construction still
     * completes with null streams. A non-numeric stoptimer setting or a fuelType index outside
     * FuelType's range throws out of the constructor.
     */
    public ObdTaxiThread(final BluetoothDevice mmDevice, BluetoothAdapter btAdapter, Messenger messenger, float rateFactor,
                         boolean rpmEnabled, boolean secondPid, boolean flagP, float fuelFactor, int loopDelay, boolean flagT, int fuelType, Context context,
                         boolean airportMode, boolean fixedFee, double fixedFeeValue, ObdTaxiThread.SaveListener listener,
                         boolean slot1, boolean slot2, boolean slot3, boolean slot4, boolean slot5,
                         boolean slot6, boolean slot7, boolean slot8, boolean distanceFee, boolean timeFee) {

        StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "Initalize TxtBthConnectThread class");
        this.feeSlot1Enabled = slot1;
        this.feeSlot2Enabled = slot2;
        this.feeSlot3Enabled = slot3;
        this.feeSlot4Enabled = slot4;
        this.feeSlot5Enabled = slot5;
        this.feeSlot6Enabled = slot6;
        this.feeSlot7Enabled = slot7;
        this.feeSlot8Enabled = slot8;
        this.fullOdoFlag = timeFee;
        this.listener = listener;

        this.fixedPrice = fixedFee;
        this.fixedPriceValue = fixedFeeValue;

        // Must be true before the connect attempt below, otherwise publishState would drop the
        // error broadcasts in its catch block.
        this.serviceBound = true;
        this.context = context;

        tripService = new SoundPlayer(context);
        responseMap = new HashMap<String, String>();
        extrasMap = new HashMap<String, Object>();

        this.btAdapter = btAdapter;
        this.btDevice = mmDevice;

        this.rateFactor = rateFactor;
        this.rpmEnabled = rpmEnabled;
        this.flagP = flagP;
        this.secondPidEnabled = secondPid;
        this.fuelFactor = fuelFactor;
        this.loopDelay = 1000;
        this.noTripFlag = false;
        this.flagT = flagT;
        this.flagC = false;
        // The int is an ordinal into FuelType.values(); for example 0 selects the first constant.
        this.fuelType = FuelType.values()[fuelType];


        // The tick task starts at once, before applyPreferences has built the meter, so every
        // meter use inside TickTask checks for null.
        tickTimer = new Timer();
        tickTimer.schedule(new TickTask(), 0, 1000);
        this.dispRate = 0;
        this.seconds = 0;
        this.minutes = 0;
        this.hours = 0;
        this.mpgCount = 0;
        this.mpgSum = 0;

        connectThread = new BtConnection(mmDevice, true, btAdapter, null);
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            // Opens the RFCOMM socket through BtConnection; both streams are taken only if it
            // succeeds.
            socket = connectThread.connect();
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (Exception e) {
            Log.e("BLUETOOTH-CONN", e.toString());
            publishState("obderror", "");
            stopConnection(false);
            publishState("state", "stop");
            Intent intent = new Intent(this.context, OBDService.class);
            this.context.stopService(intent);
        }
        // Both streams stay null after a failed connect; runCommand then hands null streams to the
        // commands.
        btIn = tmpIn;
        btOut = tmpOut;

        try {
            ExportPlaceholders.notifyReady(context);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        final Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        userAgent = settings.getStringOr("useragent", "com.syrazo.trippi.quarotec");
        reverseViaGoogle = settings.hasTrueValue("reverseviagoogle");
        activeRate = settings.getDoublePref("activerate");
        metricUnits = settings.isMetric();
        // With stoptimer set to 10, the stop state is broadcast after 10 silent seconds and the
        // service is stopped after 12.
        maxStopTicks = Integer.valueOf(settings.getStringValue("stoptimer", true)) + 2;

        stopTimeout = Integer.valueOf(settings.getStringValue("stoptimer", true));
        stageTimeMode = settings.hasTrueValue("stagetime");
        protocolMode = settings.getStringValue("speedmode", false);
        taxiMode = settings.hasTrueValue("taximode");
        autoWait = settings.hasTrueValue("autowaitmode");

        // Automatic waiting only applies in taxi mode, whatever the stored autowaitmode value.
        if (!taxiMode) {
            autoWait = false;
        }

        lowSpeedLimit = settings.getDoublePref("lowspeedlimit");
        this.airportMode = airportMode;
        airportFee = settings.getDoublePref("taxiairport");

        // A stored "-" means no choice was made and is treated like the default AT1 timing.
        if ("-".equals(protocolMode)) {
            protocolMode = "AT1";
        }
        speedCal = settings.getIntPref("speedcal");
        if (settings.getBooleanFromStore("odoenable")) {
            odoResolve = settings.getBooleanFromStore("resolveodo");
        } else odoResolve = false;
        // A stop timer of 0 means never stop on silence; taxi mode also disables it below.
        if (stopTimeout == 0) {
            taxiModeFlag = true;
        }
        taxiModeFlag = taxiModeFlag || settings.hasTrueValue("taximode");

        distanceValid = false;

        tripRecord = new TaxiReceipt();
        // The receipt is created here, before applyPreferences, because applyPreferences fills its
        // driver data, dates and fee flags.
        tripRecord.zeroFee = timeFee;
        sessionKey = AppUtils2.generateId();

        applyPreferences();
        // Looks up the start address now; with network this runs asynchronously and the result
        // arrives in onResult.
        fetchAddress(false, true);

    }

    /**
     * Shows the searching-for-adapter notification; stopConnection and closeConnection call it
     * when the obdpoll setting is on.
     */
    private void showNotification() {
        StringPairHelper.handleThird("NOTIFICATION", "PLACE NOTIFICATION");
        notification = new NotificationHelper(context);
        notification.createChannel();

        notification.showNotification(context.getString(R.string.statusBarTitleText), context.getString(R.string.statusBarTextFindOBD), true);
    }

    /**
     * Each pass either initialises the adapter once or, after init has set running, polls sensors
     * unless paused, then sleeps loopDelay milliseconds. If the echo-off reply holds no OK,
     * running stays false and initSent true, so later passes only sleep until stopped is set.
     */
    private void runCommandLoop() throws IOException, InterruptedException {
        Log.e("BTHSTART", "START DEVICE");
        while (!stopped && !failed) {
            new StringBuilder().append("while RUN ").append(running).append(":").append(paused);
            if (paused) {
                new StringBuilder().append("WE ARE PAUSED").append(tripFare).append(":").append(tripKm);
            }

            if (!running && !initSent) {
                // The reset and defaults replies are discarded; only the echo-off reply is passed
                // on, because its OK triggers the rest of the setup in handleResponses.
                runCommand(new ObdCommand("ATZ", "RESET", "string", "string")).replace(" ", "");
                runCommand(new ObdCommand("ATD", "defaults", "string", "string")).replace(" ", "");
                String[] results = {runCommand(new ObdCommand("ATE0", "echo off", "string", "string")).replace(" ", "")};
                handleResponses(results);
                initSent = true;
            } else if (running && !paused) {

                Log.e("TAXI", "START GET RESULTS! IS PAUSES? " + paused);

                // The six PID requests polled while a trip runs; each reply is recognised later by
                // its 41-prefixed echo, such as 410D for speed.
                final ObdCommand consVerify = new ObdCommand("010D", "string", "string", "string");
                final ObdCommand pushVerify = new ObdCommand("010C", "string", "string", "string");
                final ObdCommand sensorVerify = new ObdCommand("0105", "string", "string", "string");
                final ObdCommand correccionVerify = new ObdCommand("0110", "string", "string", "string");
                final ObdCommand bufferVerify = new ObdCommand("010F", "string", "string", "string");
                final ObdCommand credenciaVerify = new ObdCommand("010B", "string", "string", "string");

                // Speed and RPM are requested on every pass; everything else depends on time or
                // settings.
                String rV = runCommand(consVerify).replace(" ", "");
                String pushReq = runCommand(pushVerify).replace(" ", "");
                long tT = System.currentTimeMillis();
                String sensorRes = "";
                String corRes = "";
                String fRes = "";
                String spRes = "";
                // Polls the 0105 temperature at most once every 6000 ms. lastPollTime starts at 0,
                // so the first pass polls; a pass 4000 ms after the last poll gives 0.67 and skips
                // it.
                if ((tT - this.lastPollTime) / 6000.0 >= 1) {
                    sensorRes = runCommand(sensorVerify).replace(" ", "");
                    this.lastPollTime = tT;
                }
                // With rpmEnabled, flagP chooses between a direct 0110 reading and the 010F plus
                // 010B pair that calcFuelRate combines.
                if (this.rpmEnabled && !this.flagP) {
                    fRes = runCommand(correccionVerify).replace(" ", "");
                } else if (this.rpmEnabled && this.flagP) {
                    spRes = runCommand(bufferVerify).replace(" ", "");
                    corRes = runCommand(credenciaVerify).replace(" ", "");
                }
                // When secondPidEnabled is on, 010F is requested here as well, replacing any
                // earlier spRes from the flagP branch.
                if (secondPidEnabled) {
                    spRes = runCommand(bufferVerify).replace(" ", "");
                }
                // The order matters: handleResponses processes speed before RPM and the sensors,
                // and empty strings for unpolled slots match no branch.
                String[] resultList = {rV, pushReq, sensorRes, fRes, spRes, corRes};
                // Because the RPM check comes second, a good RPM reply sets the count back to 0
                // even when the speed reply was NONE.
                if (rV.contains("NONE")) {
                    this.speedValid = false;
                    noResultCount++;
                } else {
                    noResultCount = 0;
                }
                if (resultList[1].contains("NONE")) {
                    this.rpmValid = false;
                    noResultCount++;
                } else {
                    noResultCount = 0;
                }
                // A malformed reply makes Integer.decode throw in some branches; catching here
                // keeps the loop running for the next pass.
                try {
                    handleResponses(resultList);
                } catch (Exception ex) {
                    Log.e("BLUETOOTH-SERVICE", "result ex:" + ex.toString());
                }
            }
            // When loopPaused is set the loop does not sleep, so it reaches the stopped check
            // immediately.
            if (!loopPaused)
                Thread.sleep(loopDelay);
        }
    }

    /**
     * Starts the trip state and builds the FareCalculator from settings. The order matters:
     * initTripState either clears or restores persisted values, fixed pricing then switches off
     * every surcharge, the start fee is chosen with later rules overriding earlier ones, and
     * finally the meter is created and given the same extra fees.
     */
    private void applyPreferences() {

        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        final Date now = new Date();
        // Formatted with the default locale; startTime is shown in stage descriptions and
        // startDate goes on the receipt.
        startTime = timeFormat.format(now);
        startDate = dateFormat.format(now);

        // Uses startTime and startDate set just above when it clears stored values for a new trip.
        initTripState();

        tripDistance = 0;
        tripFare = 0;
        dispTime = "00:00:00";
        fareReset = false;
        // Tells the UI the meter is running and marks the running flag in settings before any fare
        // is computed.
        publishState("state", "isrunning");
        final Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        settings.setRunning(true);

        boolean customFareOne = settings.hasTrueValue("customstarfeeenabled");

        // The float casts round the stored prices to single precision before they reach the meter.
        this.waitingPrice = (float) settings.getDoublePref("taxiwaitingprice");
        this.timePrice = (float) settings.getDoublePref("taxitimeprice");

        if (nightRate) {
            this.timePrice = (float) settings.getDoublePref("taxitimepricenight");
        }

        timeBased = settings.hasTrueValue("timebased");

        timeAndDistance = settings.hasTrueValue("timeanddistance");

        customDistanceFee = settings.hasTrueValue("customdfeeenabed");
        customTimeFee = settings.hasTrueValue("customtimefee");
        double cFeeTemp = settings.getDoubleOr("customtimefeevalue", 0.00);
        customTimeFeeValue = cFeeTemp;
        // A custom time fee replaces the regular time price for the whole trip.
        if (customTimeFee) {
            timePrice = cFeeTemp;
        }
        new DeviceInfo(this.context);
        String deviceId = DeviceInfo.getDeviceId();

        this.tripRecord.setDriverInfo(
                deviceId,
                settings.getStringOr("taxidriver", "0000"),
                settings.getStringOr("taxiid", "0000"),
                settings.getStringOr("taxicoinfo", "")
        );
        this.tripRecord.setStartDate(startDate);
        // Receipt number is "N" followed by the current time in milliseconds, for example
        // N1700000000000.
        this.tripRecord.setReceiptNo("N" + System.currentTimeMillis());

        this.activeRateNum = settings.getIntPref("activeratenum");

        // A fixed price overrides every other charge: airport mode, time pricing, all eight fees
        // and both custom fees are switched off before they reach the receipt or the meter.
        if (this.fixedPrice) {
            this.airportMode = false;
            this.timeBased = false;
            this.timeAndDistance = false;
            this.feeSlot1Enabled = false;
            this.feeSlot2Enabled = false;
            this.feeSlot3Enabled = false;
            this.feeSlot4Enabled = false;
            this.feeSlot5Enabled = false;
            this.feeSlot6Enabled = false;
            this.feeSlot7Enabled = false;
            this.feeSlot8Enabled = false;
            this.customDistanceFee = false;
            this.customTimeFee = false;
            customFareOne = false;
        }

        this.tripRecord.setAirportMode(airportMode);
        this.tripRecord.setMinuteMode(timeBased);
        this.tripRecord.e1Mode = feeSlot1Enabled;
        this.tripRecord.e2Mode = feeSlot2Enabled;
        this.tripRecord.e3Mode = feeSlot3Enabled;
        this.tripRecord.e4Mode = feeSlot4Enabled;
        this.tripRecord.e5Mode = feeSlot5Enabled;
        this.tripRecord.e6Mode = feeSlot6Enabled;
        this.tripRecord.e7Mode = feeSlot7Enabled;
        this.tripRecord.e8Mode = feeSlot8Enabled;

        // With combined time and distance pricing the receipt is also marked as minute-based.
        if (timeAndDistance) {
            this.tripRecord.setMinuteMode(timeAndDistance);
        }
        float airportfee = 0.00f;
        if (airportMode) {
            airportfee = (float) settings.getDoublePref("taxiairport");
        }

        // Each disabled slot contributes a zero BigDecimal; enabled slots load their amount and
        // also keep it in the slotNAmount field for the receipt.
        BigDecimal extraOne = new BigDecimal(0.0);
        if (feeSlot1Enabled) {
            extraOne = this.loadExtraCharge(1, settings);
            this.slot1Amount = extraOne;
        }
        BigDecimal extraTwo = new BigDecimal(0.0);
        if (feeSlot2Enabled) {
            extraTwo = this.loadExtraCharge(2, settings);
            this.slot2Amount = extraTwo;
        }
        BigDecimal extraThree = new BigDecimal(0.0);
        if (feeSlot3Enabled) {
            extraThree = this.loadExtraCharge(3, settings);
            this.slot3Amount = extraThree;
        }
        BigDecimal extraFour = new BigDecimal(0.0);
        if (feeSlot4Enabled) {
            extraFour = this.loadExtraCharge(4, settings);
            this.slot4Amount = extraFour;
        }
        BigDecimal extraFive = new BigDecimal(0.0);
        if (feeSlot5Enabled) {
            extraFive = this.loadExtraCharge(5, settings);
            this.slot5Amount = extraFive;
        }
        BigDecimal extraSix = new BigDecimal(0.0);
        if (feeSlot6Enabled) {
            extraSix = this.loadExtraCharge(6, settings);
            this.slot6Amount = extraSix;
        }
        BigDecimal extraSeven = new BigDecimal(0.0);
        if (feeSlot7Enabled) {
            extraSeven = this.loadExtraCharge(7, settings);
            this.slot7Amount = extraSeven;
        }
        BigDecimal extraEight = new BigDecimal(0.0);
        if (feeSlot8Enabled) {
            extraEight = this.loadExtraCharge(8, settings);
            this.slot8Amount = extraEight;
        }
        double minFareVal = 0.00;

        try {
            // Outside taxi mode there is no minimum fare; in airport mode airportmin replaces
            // minfare.
            if (!taxiMode) {
                minFareVal = 0.00;
            } else {
                minFareVal = settings.getDoubleOr("minfare", 0.00);
                if (airportMode) {
                    minFareVal = settings.getDoubleOr("airportmin", 0.00);
                }
            }

        } catch (Exception se) {
            se.toString();
        }

        double customDistanceFeeVal = 0.00;
        if (customDistanceFee) {
            customDistanceFeeVal = settings.getDoubleOr("customfistancefee", 0.00);
        }

        // Start fee rules apply in order and the last match wins: night or day base, then a custom
        // start fee, then a fixed price, then nostartfee. With both fixedPrice and nostartfee set,
        // baseFare ends up as customstartfee.
        if (settings.hasTrueValue("taximode")) {
            int taxiPrice = settings.getIntPref("taxipricemode");

            if (taxiPrice == 20) {
                this.baseFare = settings.getDoublePref("taxibasenightprice");
                nightRate = true;
            } else {
                this.baseFare = settings.getDoublePref("taxibaseprice");
                nightRate = false;
            }
            if (customFareOne) {
                this.baseFare = settings.getDoubleOr("customstartfee", 0.00);
            }
            if (fixedPrice) {
                new StringBuilder().append("FIXEDPRICE:").append(fixedPriceValue);
                this.baseFare = fixedPriceValue;
            }
            if (settings.hasTrueValue("nostartfee")) {
                this.baseFare = settings.getDoubleOr("customstartfee", 0.00);
            }
            Log.e("EXTRAS", "SET STARVAL:" + this.baseFare);
            this.tripRecord.setStartFee(this.baseFare);
            this.tripRecord.setFixedPrice(fixedPrice);
            // The start fee opens the local fare, and its rounded value is stored so the UI can
            // show it before any distance.
            tripFare = tripFare + this.baseFare;
            dispFare = String.valueOf(AppUtils2.round(tripFare, 2));
            DebugPrefs plcDebug = new DebugPrefs(context);
            plcDebug.putString("temp_dispfare", dispFare);
        }
        double soliDiscount = settings.getDoubleOr("soldidiscount", 0.00);
        int pMaxWaitMinutes = settings.getIntOr("maxwaitingminutes", 1440);

        // The meter receives the same start fee, extras and flags as the receipt, plus the minimum
        // fare, custom fees, discount and waiting limit; maxwaitingminutes defaults to 1440.
        meter = new FareCalculator(this.baseFare, settings.getDoubleOr("dropval", 0.1),
                settings.isMetric(), timeAndDistance, airportfee, fixedPrice, context,
                extraOne.floatValue(), extraTwo.floatValue(),
                extraThree.floatValue(), extraFour.floatValue(), extraFive.floatValue(),
                extraSix.floatValue(), extraSeven.floatValue(), extraEight.floatValue(),
                minFareVal, customDistanceFee, customDistanceFeeVal, nightRate, taxiMode, customTimeFee, customTimeFeeValue, airportMode, soliDiscount, pMaxWaitMinutes);

        // Time and waiting prices must be set before the first tick calls meter.tick().
        meter.initTimeFee(timePrice, waitingPrice, settings.getDoubleOr("dropval", 0.1));

        // In airport mode the airport fee becomes the meter's first extra fee; toggleAirport
        // changes it later.
        if (airportMode && meter != null) {
            meter.setExtraFeeOne(settings.getDoublePref("taxiairport"));
        }
        if (meter != null) {
            meter.extraOne = extraOne.floatValue();
            meter.extraTwo = extraTwo.floatValue();
            meter.extraThree = extraThree.floatValue();
            meter.extraFour = extraFour.floatValue();
            meter.extraFive = extraFive.floatValue();
            meter.extraSix = extraSix.floatValue();
            meter.extraSeven = extraSeven.floatValue();
            meter.extraEight = extraEight.floatValue();
        }
    }

    /**
     * Stops the one-second clock. A trip with distance then looks up its end address, which in
     * turn saves the trip, so closeConnection's own save is skipped once saved is set.
     */
    private void stopTimer() {
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer.purge();
        }
        if (tripKm > 0) {
            fetchAddress(true, false);
        }
    }

    /**
     * Replaces notification 1948321931 with a tap target of the main activity; FLAG_IMMUTABLE is
     * required for PendingIntents on current Android. Any failure is swallowed so a notification
     * problem never interrupts the trip.
     */
    private void updateNotification(String message) {
        try {
            Intent notificationIntent = new Intent(context, QuarotecMainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "19483219291");
            builder.setSmallIcon(R.drawable.ic_stat_notify);
            builder.setContentTitle(context.getString(R.string.statusBarTitleText));
            builder.setContentText(message);
            builder.setOnlyAlertOnce(true);
            builder.setContentIntent(intent);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(1948321931, notification);
        } catch (Exception e) {
        }
    }


    /**
     * The rounded total always takes tripKm, while the step itself goes into the bucket for the
     * active rate; a rate number of 7 falls back to bucket 1.
     */
    private void recordDistance(double distance) {
        this.tripRecord.setTotalDistanceRounded(tripKm);
        if (this.activeRateNum == 1) {
            this.tripRecord.addT1TotalDistance(distance);
        } else {

            if (this.activeRateNum == 2) {
                this.tripRecord.addT2TotalDistance(distance);
            } else if (this.activeRateNum == 3) {
                this.tripRecord.addT3TotalDistance(distance);
            } else if (this.activeRateNum == 4) {
                this.tripRecord.addT4TotalDistance(distance);
            } else {
                this.tripRecord.addT1TotalDistance(distance);
            }
        }
    }

    /**
     * Zero means no previous sample; setPaused resets it, so the first speed reply after a pause
     * change adds no distance.
     */
    private long lastDistanceTime;
    private long deltaTime;

    /**
     * Integrates speed over the time since the previous call. At 60 km/h and a 1000 ms gap the
     * step is 60 × 1000 / 3 600 000 = 0.0167 km. Returns 0 while paused or on the first call.
     */
    private double estimateDistance(int speed) {
        new StringBuilder().append("calcDisance I ").append(paused);
        if (paused) return 0;
        Long currentTime = System.currentTimeMillis();

        deltaTime = currentTime - lastDistanceTime;
        lastDistanceTime = currentTime;
        new StringBuilder().append("Delta time: ").append(deltaTime).append("ms=").append(currentTime).append("-").append(this.lastDistanceTime);

        // With lastDistanceTime at 0, deltaTime equals the current time, so the very first sample
        // is skipped instead of adding decades of distance.
        if (deltaTime == currentTime) return 0;

        // Gaps above 4000 ms are only logged; the long interval still counts fully into the step.
        if (deltaTime > 4000) {
            Log.e("OBD", "Dis delta >4000:" + deltaTime);
        }

        double diff = (double) speed * ((double) deltaTime / (double) 3600000);
        new StringBuilder().append("KM:").append(diff);
        if (paused != true) {
            this.fullDistance = diff;
        }
        StringPairHelper.handleFirst("DISTANCE", "Delta distance in km:" + diff);
        StringPairHelper.handleFirst("DISTANCE", "FULL distance in m:" + this.fullDistance);
        return this.fullDistance;

    }

    private long lastPollTime;

    // Speed-density estimate of the mass air flow from RPM, manifold pressure and intake temperature.
    private void calcFuelRate() {
        double volumetricEff = 0.85;
        double airMolarMass = 28.97;
        double gasConstant = 8.314;

        // Stores the result in mafValue, the same field a direct 4110 reply fills, so publishMpg
        // uses whichever source updated it last.
        mafValue = rpm * (mapKpa / AppUtils2.toKelvin(intakeTemp)) / 120.0 * volumetricEff * this.fuelFactor
                * airMolarMass / gasConstant;
        publishMpg();
    }

    /**
     * Consumption is zero when the formula gives infinity or NaN, for example at zero speed, or
     * when the last speed was not valid. Diesel uses the same formula halved; any other fuel type
     * always reports 0.
     */
    private void publishMpg() {
        if (fuelType.equals(FuelType.BENSINE)) {
            double value = 235.2 / (speedKmh * 41177.346 * 0.621371 / (mafValue * 3600d));

            if (Double.isInfinite(value) || Double.isNaN(value) || !speedValid) {
                publishDouble("obdMPG", 0);
            } else
                publishDouble("obdMPG", value);
        } else if (fuelType.equals(FuelType.DIESEL)) {
            double value = 235.2 / (speedKmh * 41177.346 * 0.621371 / (mafValue * 3600d));
            double halfValue = value / 2.0;

            if (Double.isInfinite(value) || Double.isNaN(value) || !speedValid) {
                publishDouble("obdMPG", 0);
            } else
                publishDouble("obdMPG", halfValue);
        } else {
            publishDouble("obdMPG", 0);
        }
    }

    /**
     * Keeps a running mean of the three-sample averages coming from publishDouble; only positive
     * means are stored as temp_mpgra. For 6.0 then 8.0 the stored mean becomes 7.0.
     */
    private void updateAverageMpg(double value) {
        StringPairHelper.handleFirst("MGP", "START");
        mpgCount++;
        mpgSum += value;
        if (mpgCount > 0 && mpgSum > 0) {
            double average = mpgSum / ((double) mpgCount);
            StringPairHelper.handleFirst("MGP", "CAL" + average);
            DebugPrefs plcDebug = new DebugPrefs(context);
            if (average > 0) plcDebug.putDouble("temp_mpgra", average);
            StringPairHelper.handleFirst("MPG", "AVG MPG:" + average);
            try {
                ExportPlaceholders.notifyExport("MPG:" + average, context);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * True only when an active network exists and is both available and connected; fetchAddress
     * uses it to choose between lookups and placeholder names.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    private FareCalculator meter;

    /**
     * Adds one step to trip distance, the receipt buckets and the meter, and outside waiting, time
     * or fixed pricing also to the local fare. In miles mode the km step is divided by 1.61 first,
     * so 1.61 km counts as 1 mile.
     */
    private void addDistance(double distance) {
        new StringBuilder().append("distance ").append(paused).append(":").append(tripFare);
        if (paused) return;
        new Settings2(context, "SyrazoQuarotec");
        if (metricUnits) {
            tripDistance = tripDistance + distance;
            dispDistance = String.format("%.1f", tripDistance);
            StringPairHelper.handleFirst("OBD-DISTANCE", "disp:" + dispDistance);

            tripKm = tripKm + distance;
            recordDistance(distance);
            if (meter != null) {
                meter.addDistance(distance, this.activeRate, waiting, timeBased, true, activeRateNum);
            }
            // At a rate of 2.0 a 0.5 km step adds 1.0 to tripFare.
            if (!waiting && !timeBased && !fixedPrice && !paused) {
                new StringBuilder().append("RATE:").append(this.activeRate);
                double rateVal = this.activeRate;
                rateVal = rateVal * distance;
                tripFare = tripFare + rateVal;
                // The local fare starts again from 0 once it reaches 99999.
                if (tripFare >= 99999) {
                    tripFare = 0;
                }
            }

            // The displayed fare comes from the meter's rounded total, not from tripFare.
            dispFare = String.valueOf((meter.getRoundedTotal()));
            Log.e("STROKE", "GET FARE:" + dispFare);
        } else {

            double kmTOM = distance / 1.61;
            new StringBuilder().append("OBDSERVICE M distance:").append(kmTOM);
            tripDistance = tripDistance + kmTOM;
            dispDistance = String.format("%.1f", tripDistance);
            tripKm = tripKm + kmTOM;
            recordDistance(kmTOM);

            if (meter != null) {
                meter.addDistance(kmTOM, this.activeRate, waiting, timeBased, false, activeRateNum);
            }
            if (!waiting && !timeBased && !fixedPrice && !paused) {
                double rateVal = this.activeRate;
                rateVal = rateVal * kmTOM;
                tripFare = tripFare + rateVal;
                if (tripFare >= 99999) {
                    tripFare = 0;
                }
            }
            dispFare = String.valueOf((meter.getRoundedTotal()));
        }

        // Mirrored into DebugPrefs so a resumed trip and the UI see the latest fare and distance
        // text.
        DebugPrefs plcDebug = new DebugPrefs(context);
        if (meter != null) {
            plcDebug.putString("temp_dispfare", String.valueOf((meter.getRoundedTotal())));
        }
        plcDebug.putString("temp_disp_distance", dispDistance);

    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // Throwing through the type variable lets runCommand rethrow InterruptedException without
        // a throws clause; runCommandLoop declares that exception, so run() still catches it.
        throw (T) e;
    }

    /**
     * start selects the start address, end marks the final lookup that must end in saveTrip.
     * Without network both get the placeholder trip name, and an end lookup saves at once. With
     * network the lookup is handed to geocodeLocation with the best known coordinates.
     */
    private void fetchAddress(boolean end, boolean start) {
        StringPairHelper.handleFirst("OBDGEO", "START GET GEO!");
        if (!isNetworkAvailable()) {
            StringPairHelper.handleFirst("OBDGEO", "NO INTERNET");
            if (start) {
                startAddress = context.getString(R.string.name_of_trip);
                // Clearing start here keeps the start GPS position below from being written when
                // no lookup happened.
                start = false;
            } else {
                endAddress = context.getString(R.string.name_of_trip);
                String fullAddress = startAddress + midAddress + " , " + endAddress;
                Log.e("OBDGEO", "FULL ADDRESS FOR END:" + fullAddress);
                DebugPrefs plcDebug = new DebugPrefs(context);
                plcDebug.putString("temp_desc", fullAddress);
                StringPairHelper.handleFirst("CALLSAVE", "call 2");
                saveTrip();
            }
        } else {
            StringPairHelper.handleFirst("OBDGEO", "CALL ASSYNC GEOCODER!");
            StringPairHelper.handleFirst("OBDGEO", "START GET ");
            // Picks the fix with the smallest accuracy radius across all enabled providers;
            // providers with no last known location are skipped.
            if (lastLocation == null) {
                StringPairHelper.handleFirst("OBDGEO", "LOCATION NULL, TRY CREATE");
                try {
                    LocationManager mLocationManager = (LocationManager) this.context.getApplicationContext()
                            .getSystemService(Context.LOCATION_SERVICE);
                    List<String> providers = mLocationManager.getProviders(true);
                    Location bestLocation = null;
                    for (String provider : providers) {
                        Location l = mLocationManager.getLastKnownLocation(provider);
                        if (l == null) {
                            continue;
                        }
                        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                            bestLocation = l;
                        }
                    }
                    lastLocation = bestLocation;
                } catch (Exception e7) {
                    Log.e("Provider7", e7.toString());
                }
            }

            StringPairHelper.handleFirst("OBDGEO", "Try address get");
            try {
                // When no location exists at all this throws NullPointerException; for an end
                // lookup the catch still saves the trip.
                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();
                StringPairHelper.handleFirst("OBDGEO", "START GET " + lat + ":" + lon);
                if (start) {
                    geocodeLocation(true, end, lat, lon, this.reverseViaGoogle);
                    this.tripRecord.depLocGpsX = String.valueOf(lat);
                    this.tripRecord.depLocGpsY = String.valueOf(lon);
                } else {

                    geocodeLocation(false, end, lat, lon, this.reverseViaGoogle);
                    this.tripRecord.arrLocGpsX = String.valueOf(lat);
                    this.tripRecord.arrLocGpsY = String.valueOf(lon);
                }
            } catch (final NullPointerException e) {
                Log.e("OBDGEO", "START GET 1 " + e.toString());
                if (end) {
                    StringPairHelper.handleFirst("CALLSAVE", "call 3");
                    saveTrip();
                }
            } catch (Exception ee3) {
                Log.e("OBDGEO", "START GET 2 " + ee3.toString());
            }
        }
        // Persists all three address parts on every call so the UI and a resumed trip see the
        // latest values.
        DebugPrefs plcDebug = new DebugPrefs(context);
        plcDebug.putString("temp_start_addr", startAddress);
        plcDebug.putString("temp_stop_addr", endAddress);
        plcDebug.putString("temp_midle_addr", midAddress);
        if (start && lastLocation != null) {
            plcDebug.putString("temp_start_gps", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        }
    }

    /**
     * Accepts a new odometer reading only when it grew by more than 0 and at most 10. With odoPrev
     * 1200 and a reading of 1203 the total grows by 3; a first reading of 15000 against 0 is
     * rejected, but odoPrev still moves to it so the next reading compares correctly.
     */
    private void updateOdometerDistance(float pDistance) {
        new StringBuilder().append("distanceOdo ").append(paused);
        if (paused) return;
        float f = pDistance;
        try {
            double value = (double) (f - odoPrev);

            double odoDiff = value;
            if (odoDiff > 10 || odoDiff <= 0) {
                odoDiff = 0;
            }
            StringPairHelper.handleFirst("CAL-DISTANCE", f + "-" + odoPrev + "=" + odoDiff);
            // A reading equal to or lower than the previous one adds nothing, yet still becomes
            // the new odoPrev below.
            if (f > odoPrev && odoDiff > 0) {
                StringPairHelper.handleFirst("CAL-DISTANCE", "YES BIGGER!");
                if (metricUnits) {
                    StringPairHelper.handleFirst("CAL-DISTANCE", "METRIC");
                    this.odoKm = this.odoKm + odoDiff;
                    this.odoPrev = f;
                    this.odoTotal = this.odoTotal + odoDiff;
                } else {
                    this.odoKm = this.odoKm + (double) (f / 1.61f);
                    this.odoPrev = f;
                    this.odoTotal = this.odoTotal + odoDiff;
                }
                StringPairHelper.handleFirst("CAL-DISTANCE", "RESULT " + odoTotal);
            } else {
                Log.e("CAL-DISTANCE", "dist zero " + odoDiff + " L:" + this.odoKm);
            }
            this.odoPrev = f;
        } catch (Exception e) {
            StringPairHelper.handleFirst("CAL-DISTANCE", e.toString());
        }

    }

    /**
     * Combines the two bytes as high × 256 + low; high 0x01 and low 0x2C give 256 + 44 = 300.
     */
    private float parseDistanceResponse(final String cmdResult) {

        int ccc1 = 0;
        int ccc2 = 0;
        int sum = 0;
        StringPairHelper.handleFirst("OBD-DISTANCE", "DISTANCE-GET String:" + cmdResult);
        String by1 = AppUtils2.highByte(cmdResult);
        StringPairHelper.handleFirst("OBD-DISTANCE", "DISTANCE-GET by1:" + by1);
        String by2 = AppUtils2.lowByte(cmdResult);
        StringPairHelper.handleFirst("OBD-DISTANCE", "DISTANCE-GET String by2:" + by2);
        ccc1 = Integer.decode("0x" + by1);
        ccc1 = (ccc1 * 256);
        ccc2 = Integer.decode("0x" + by2);
        sum = ccc1 + ccc2;
        return (float) sum;
    }

    /**
     * Finalises the trip. Meter totals go into DebugPrefs and the receipt, the receipt is stored
     * only in taxi mode, and SaveDriveTask receives odometer and fuel data. Then the connection is
     * stopped, the notification cancelled and the final fare broadcast. A failure while filling
     * the receipt is logged and the drive is still handed to SaveDriveTask.
     */
    private void saveTrip() {

        String odoBaseText = String.valueOf(odoBase);
        String mpgSumText = String.valueOf(mpgSum);
        String mpgCountText = String.valueOf(mpgCount);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        final Date now = new Date();

        final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DebugPrefs plcDebug = new DebugPrefs(context);
        plcDebug.putBoolean("temp_taxiairport", airportMode);
        plcDebug.putString("temp_end_date", dateFormat2.format(now));
        plcDebug.putString("temp_stoptime", dateFormat.format(now));
        plcDebug.putString("temp_start_addr", startAddress);
        plcDebug.putString("temp_debug", debugLog);
        try {
            Log.e("RECEIPE", "SAVE OBJECT!");
            // finishFare closes the meter's calculation; the result becomes the displayed,
            // broadcast and stored fare.
            final double finalFare = meter.finishFare();
            updateTariffDisplay();
            dispFare = String.valueOf(finalFare);
            plcDebug.putString("temp_dispfare", dispFare);
            broadcastDouble("obdfare", finalFare);
            plcDebug.putDouble("temp_fare", finalFare);
            this.tripRecord.paymentDesc = paymentDesc;
            this.tripRecord.setDriveMinutes(meter.getTimeCount());
            this.tripRecord.setTotalWaitingMinutes(meter.getWaitCount());
            this.tripRecord.setTotalDistanceRounded(meter.getDistance());
            try {
                final Settings2 settings = new Settings2(context, "SyrazoQuarotec");
                final double total_distance_price = meter.getDistanceFare();
                final double total_time_price = meter.getTimeFee();
                this.tripRecord.setTotalDistancePriceAndTime(total_distance_price, total_time_price);
                double soliDiscount = settings.getDoubleOr("soldidiscount", 0.00);
                this.tripRecord.distanceDiscount = soliDiscount;
            } catch (Exception e4) {
            }
            try {
                this.tripRecord.setAirportMode(airportMode);
                this.tripRecord.e1Mode = feeSlot1Enabled;
                this.tripRecord.e2Mode = feeSlot2Enabled;
                this.tripRecord.e3Mode = feeSlot3Enabled;
                this.tripRecord.e4Mode = feeSlot4Enabled;
                this.tripRecord.e5Mode = feeSlot5Enabled;
                this.tripRecord.e6Mode = feeSlot6Enabled;
                this.tripRecord.e7Mode = feeSlot7Enabled;
                this.tripRecord.e8Mode = feeSlot8Enabled;

                // Each enabled fee is printed as its label and amount, for example "Luggage 2.50".
                if (feeSlot1Enabled) {
                    this.tripRecord.extra1 = slot1Label + " " + slot1Amount;
                }
                if (feeSlot2Enabled) {
                    this.tripRecord.extra2 = slot2Label + " " + slot2Amount;
                }
                if (feeSlot3Enabled) {
                    this.tripRecord.extra3 = slot3Label + " " + slot3Amount;
                }
                if (feeSlot4Enabled) {
                    this.tripRecord.extra4 = slot4Label + " " + slot4Amount;
                }
                if (feeSlot5Enabled) {
                    this.tripRecord.extra5 = slot5Label + " " + slot5Amount;
                }
                if (feeSlot6Enabled) {
                    this.tripRecord.extra6 = slot6Label + " " + slot6Amount;
                }
                if (feeSlot7Enabled) {
                    this.tripRecord.extra7 = slot7Label + " " + slot7Amount;
                }
                if (feeSlot8Enabled) {
                    this.tripRecord.extra8 = slot8Label + " " + slot8Amount;
                }
                this.tripRecord.setEndDate(dateFormat2.format(now));
                this.tripRecord.setStartAddress(startAddress);
                this.tripRecord.setEndAddress(endAddress);
                this.tripRecord.setTotalPriceRounded(finalFare);
                if (taxiMode) {
                    plcDebug.saveReceipt(this.tripRecord);
                }
            } catch (Exception e) {
                Log.e("RECEIPE", e.toString());
            }

        } catch (Exception ex) {
            Log.e("RECEIPE", ex.toString());
        }
        // The odometer value passed on is the accepted increments plus the user-set base.
        sendData = new SaveDriveTask(this.context, this.odoTotal + this.odoBase, this.distanceValid, this, sessionKey);
        // A newly built AsyncTask is PENDING, so this branch runs on every call; it also ends the
        // command loop and closes the socket through stopConnection.
        if (sendData.getStatus() != AsyncTask.Status.RUNNING) {
            StringPairHelper.handleFirst("Odometer", "START SAVE DATA");
            sendData.execute(odoBaseText, mpgSumText, mpgCountText);
            saved = true;

            running = false;
            loopPaused = true;
            stopConnection(true);
        }
        if (notification != null) {
            notification.cancelNotification();
        }
        try {
            publishDouble("obdfare", (meter.getRoundedTotal()));
        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
        }
    }

    /**
     * Fees are stored as JSON under E1 to E8; a value shorter than 10 characters, including an
     * empty one, counts as no fee and returns zero. A longer value is parsed with Gson, its name
     * becomes the slot label and customStartFee the amount.
     */
    private BigDecimal loadExtraCharge(int feeNumber, Settings2 settings) {
        String settingsFee = settings.getStringOr("E" + feeNumber, "");
        if (settingsFee.length() >= 10) {
            final Gson gson = new Gson();
            final FareSettings fFeeSettings = gson.fromJson(settingsFee, FareSettings.class);

            if (feeNumber == 1) {
                this.slot1Label = fFeeSettings.name;
            } else if (feeNumber == 2) {
                this.slot2Label = fFeeSettings.name;
            } else if (feeNumber == 3) {
                this.slot3Label = fFeeSettings.name;
            } else if (feeNumber == 4) {
                this.slot4Label = fFeeSettings.name;
            } else if (feeNumber == 5) {
                this.slot5Label = fFeeSettings.name;
            } else if (feeNumber == 6) {
                this.slot6Label = fFeeSettings.name;
            } else if (feeNumber == 7) {
                this.slot7Label = fFeeSettings.name;
            } else if (feeNumber == 8) {
                this.slot8Label = fFeeSettings.name;
            }

            return fFeeSettings.customStartFee;
        } else {
            return new BigDecimal(0.0);
        }
    }

    /**
     * Start lookups go to an asynchronous GeoLookupTask whose answer arrives in onResult. End
     * lookups run synchronously through a fallback chain, build the trip description, and always
     * end in saveTrip. Any exception, including an empty result list, writes the placeholder
     * description and saves if nothing was saved yet.
     */
    private void geocodeLocation(boolean start, boolean newRoad, double lat, double lon, boolean useGoogle) {
        StringPairHelper.handleFirst("OBDGEO", "GetLocation Address " + geocodeCount);
        geocodeCount++;
        try {
            final GeoLookupTask geoTask = new GeoLookupTask(context, false, false);
            geoTask.callback = this;

            if (start) {
                StringPairHelper.handleFirst("OBDGEO", "Query start addr");
                geoTask.execute(lat, lon, 1.0, 1.0, 1.0);
            } else {
                StringPairHelper.handleFirst("OBDGEO", "Query end addr");
                List<Address> results = new ArrayList<Address>();
                // Without the Google preference the chain tries Nominatim at nominatimUrl, then
                // the platform Geocoder, then Nominatim with its default base URL, each only while
                // the list is still empty.
                if (!useGoogle) {
                    try {

                        StringPairHelper.handleFirst("OBDGEO", "TRY METERCO SERVER");
                        NominatimClient client2 = new NominatimClient(this.context, userAgent);
                        client2.setBaseUrl(nominatimUrl);
                        results = client2.reverseLookup(lat, lon, 1);
                    } catch (Exception ex2) {
                        Log.e("OBDGEO", "OSM METERCO FAIL!", ex2);
                    }
                    try {
                        if (results.isEmpty() && useGoogle) {
                            NominatimClient client3 = new NominatimClient(this.context, userAgent);
                            results = client3.reverseLookup(lat, lon, 1);
                        }

                    } catch (Exception ex3) {
                        Log.e("OBDGEO", "OSM FAIL!:" + ex3.toString());
                    }
                    try {
                        if (results.isEmpty()) {
                            final Geocoder geocoderBg = new Geocoder(context.getApplicationContext(), Locale.getDefault());
                            results = geocoderBg.getFromLocation(lat, lon, 1);
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        if (results.isEmpty()) {
                            NominatimClient client1 = new NominatimClient(this.context, userAgent);
                            results = client1.reverseLookup(lat, lon, 1);
                        }
                    } catch (Exception ex1) {
                        Log.e("OBDGEO", "OSM FAIL!:" + ex1.toString());
                    }
                } else {
                    // With the preference set, only the platform Geocoder is asked.
                    try {
                        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        results = geocoder.getFromLocation(lat, lon, 1);
                    } catch (Exception e) {
                        Log.e("GoeHelper", e.toString());
                    }
                }

                if (results.isEmpty() && start) {
                    startAddress = context.getString(R.string.name_of_trip);
                }

                // An end address already set by onResult is kept; only an empty one is built from
                // the lookup.
                if (endAddress == null || endAddress.length() <= 0) {

                    Log.e("OBDGEO", "GET NEW ADDRESS");
                    // An empty result list throws here, which lands in the outer catch with its
                    // placeholder description and save.
                    String parsedNumber = results.get(0).getAddressLine(0);
                    String parsedStreet = results.get(0).getAddressLine(2);
                    String parsedCity = results.get(0).getAddressLine(3);
                    parsedNumber = AppUtils2.cleanAddress(parsedNumber, false);
                    parsedStreet = AppUtils2.cleanAddress(parsedStreet, true);
                    parsedCity = AppUtils2.cleanAddress(parsedCity, true);

                    // A part is used only when it sorts before the text "null" in compareTo order;
                    // otherwise the placeholder trip name opens the end address.
                    if (parsedNumber.compareTo("null") < 0 && parsedStreet.compareTo("null") < 0) {
                        endAddress = parsedNumber;
                    } else {
                        endAddress = context.getString(R.string.name_of_trip);
                    }
                    if (parsedStreet.compareTo("null") < 0) {
                        endAddress = endAddress + " " + parsedStreet;
                    }
                    Log.e("OBDGEO", "ADDRESS FOR END:" + endAddress);
                    String endTime = "";
                    try {
                        final SimpleDateFormat dateFormat3 = new SimpleDateFormat("HH:mm");
                        final Date now = new Date();
                        endTime = dateFormat3.format(now);
                    } catch (Exception e) {
                    }
                    String fullAddress = "";
                    // With stage times on, both ends carry a time, for example "(08:15)Start ...
                    // (08:40)End".
                    if (stageTimeMode) {
                        fullAddress = "(" + startTime + ")" + startAddress + midAddress + "  " + "(" + endTime + ")" + endAddress;
                    } else {
                        fullAddress = startAddress + midAddress + "  " + endAddress;
                    }
                    Log.e("OBDGEO", "FULL ADDRESS FOR END:" + fullAddress);
                    DebugPrefs plcDebug = new DebugPrefs(context);
                    plcDebug.putString("temp_desc", fullAddress);
                }
                saveTrip();
            }
        } catch (Exception ex) {
            Log.e("OBDGEO", "SAVE SAFE:" + ex.toString());
            ex.printStackTrace();
            DebugPrefs plcDebug = new DebugPrefs(context);
            plcDebug.putString("temp_desc", context.getString(R.string.name_of_trip));
            if (!saved) {
                StringPairHelper.handleFirst("CALLSAVE", "call 4");
                saveTrip();
            }
        }
    }

    /**
     * Strips the response, combines high × 256 + low and divides by 100: 0x01 and 0x90 give 400 /
     * 100 = 4.0. The value is also stored in mafValue for publishMpg.
     */
    private String parseMafResponse(String cmdResult) {
        int ccc1 = 0;
        int ccc2 = 0;

        double sum = 0;

        cmdResult = AppUtils2.stripResponse(cmdResult);
        String by1 = AppUtils2.highByte(cmdResult);
        String by2 = AppUtils2.lowByte(cmdResult);

        ccc1 = Integer.decode("0x" + by1);
        ccc1 = (ccc1 * 256);
        ccc2 = Integer.decode("0x" + by2);

        sum = ccc1 + ccc2;
        sum = sum / 100;
        mafValue = sum;
        return Double.toString(sum);
    }

    /**
     * Combines high × 256 + low and divides by 4, truncating: 0x1A and 0xF8 give 6904 / 4 = 1726.
     */
    private int parseRpmResponse(String cmdResult) {

        int ccc1 = 0;
        int ccc2 = 0;
        int sum = 0;
        new StringBuilder().append("RPM RAW:").append(cmdResult);
        cmdResult = AppUtils2.stripResponse(cmdResult);
        new StringBuilder().append("RPM after:").append(cmdResult);
        String by1 = AppUtils2.highByte(cmdResult);
        String by2 = AppUtils2.lowByte(cmdResult);
        ccc1 = Integer.decode("0x" + by1);
        ccc1 = (ccc1 * 256);
        ccc2 = Integer.decode("0x" + by2);
        sum = ccc1 + ccc2;
        sum = (int) ((float) sum / 4.0f);
        return sum;
    }

    /**
     * Starts an asynchronous GeoLookupTask whose result comes back through the callbacks below;
     * failures are ignored.
     */
    private void reverseGeocode(double lat, double lon, boolean start, boolean saveDrive, boolean isEnd) {
        try {
            final GeoLookupTask geoTask = new GeoLookupTask(context, saveDrive, isEnd);
            geoTask.callback = this;
            geoTask.execute(lat, lon, 2.0, 0.0, 0.0);
        } catch (Exception ex) {

        }
    }

    /**
     * Dispatches each reply by the first pattern it contains, in the order of the if chain. Error
     * and OK checks run for every reply, the others are exclusive. Several branches use
     * Integer.decode without a catch, so a malformed reply throws to the caller.
     */
    private void handleResponses(String[] results) {
        new StringBuilder().append("OBD HANDLE RESULT:").append(paused);

        int cc = 0;

        for (String tempStr : results) {
            StringPairHelper.handleFirst("BLUETOOTH-HANDLE", "HANDLE:" + tempStr + ":" + cc);
            cc++;
            try {
                // The first two frames each replace the log, frames three to five are appended,
                // and after five frames capture stops.
                if (!debugFull) {
                    if (frameCount <= 1) {
                        debugLog = "FIRST:" + tempStr;
                    } else {
                        debugLog = debugLog + " Raw:" + tempStr;
                    }
                    frameCount++;
                    if (frameCount == 5) {
                        debugFull = true;
                    }
                }
            } catch (Exception ex) {
            }
            // An ERR reply ends the session only during setup, while UNABLETOCONNECT ends it at
            // any time.
            if ((tempStr != null && tempStr.contains("ERR") && !running) || (tempStr != null && tempStr.contains("UNABLETOCONNECT"))) {
                publishState("obderror", tempStr);
                stopConnection(false);
                publishState("state", "stop");
                Intent intent = new Intent(this.context, OBDService.class);
                this.context.stopService(intent);
            }
            // OK before running finishes the setup: linefeeds and spaces off, adaptive timing
            // chosen from protocolMode, automatic protocol, headers off. Then the VIN and fuel
            // replies are read.
            if (tempStr != null && tempStr.contains("OK") && !running) {
                debugLog = debugLog + " OK RESPONSE" + "+" + tempStr;

                try {
                    ExportPlaceholders.notifyExport("OBD OK " + results[0], context);
                } catch (Exception ex) {
                }

                StringPairHelper.handleFirst("BLUETOOTH-CMD", "START INITI:" + this.protocolMode);

                final ObdCommand cmd2200 = new ObdCommand("ATL0", "linefeed disable", "string", "string");
                final ObdCommand cmd2206 = new ObdCommand("ATS0", "linefeed disable", "string", "string");
                final ObdCommand cmd5 = new ObdCommand("ATH0", "spaces disable", "string", "string");
                final ObdCommand cmdProto = new ObdCommand("ATSP0", "set auto protocol", "string", "string");
                try {
                    runCommand(cmd2200).replace(" ", "");
                    runCommand(cmd2206).replace(" ", "");
                    // AT0 and AT2 pick those timings; any other value, including AT1, sends ATAT1.
                    if (this.protocolMode.equals("AT0")) {
                        runCommand(new ObdCommand("ATAT0", "adpative timming: 0", "string", "string")).replace(" ", "");
                    } else if (this.protocolMode.equals("AT2")) {
                        runCommand(new ObdCommand("ATAT2", "adpative timming: 2", "string", "string")).replace(" ", "");
                    } else {
                        runCommand(new ObdCommand("ATAT1", "adpative timming: 1", "string", "string")).replace(" ", "");
                    }
                    runCommand(cmdProto).replace(" ", "");
                } catch (Exception ex) {
                    StringPairHelper.handleFirst("BLUETOOTH-CMD", ex.toString());
                }
                runCommand(cmd5).replace(" ", "");

                // Set before the VIN and fuel replies are handled recursively, so an OK inside
                // them cannot restart this setup.
                running = true;
                final ObdCommand cmdV = new ObdCommand("0902", "get VIN", "string", "string");
                String vinn = runCommand(cmdV).replace(" ", "");

                final ObdCommand fuelT1 = new ObdCommand("0151", "get FUEL", "string", "string");
                String fuelTP = runCommand(fuelT1).replace(" ", "");

                String[] temp = {vinn, fuelTP};

                handleResponses(temp);

                try {
                    ExportPlaceholders.notifyExport("OBD START", context);
                } catch (Exception ex) {
                }

                StringPairHelper.handleFirst("START", "SEND RUNNING FROM OBD SERVICE!");
                final Settings2 settings2 = new Settings2(context, "SyrazoQuarotec");
                settings2.setRunning(true);

                publishState("state", "running");

                try {
                    if (tripService == null) {
                        this.tripService = new SoundPlayer(this.context);
                    }
                    tripService.playClick();
                } catch (final Exception e1) {
                }

            } else if (tempStr != null && tempStr.contains("ate0")) {
                publishState("state", "obdfail");

            } else if (tempStr != null && tempStr.contains("410D")) {
                new StringBuilder().append("obd handle speed").append(paused);
                int c = 0;
                String rTemp = AppUtils2.stripHeader(tempStr);
                new StringBuilder().append("SPEED:").append(rTemp);
                try {
                    if (speedSeen != true) {
                        debugLog = debugLog + " Speed:" + rTemp;
                        speedSeen = true;
                    }
                } catch (Exception ex) {
                }
                try {
                    ExportPlaceholders.notifyExport("SPEED RESULT:" + rTemp, context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                rTemp = AppUtils2.lowByte(rTemp);
                try {
                    ExportPlaceholders.notifyExport("SPEED RESULT TWOLAST:" + rTemp, context);
                } catch (Exception ex) {
                }
                try {
                    c = Integer.parseInt(rTemp, 16);
                    try {
                        if (c > 0) c = c + speedCal;
                    } catch (Exception ex) {
                        Log.e("BLUETOOTH-HANDLE", ex.toString());
                    }
                    speedKmh = c;
                    try {
                        ExportPlaceholders.notifyExport("SPEED:" + c, context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    speedValid = speedKmh > 0;

                    if (taxiMode && !paused) {
                        double speedTmp = c;
                        if (!metricUnits) {
                            speedTmp = speedTmp * 0.621371192;
                        }
                        // A fixed price turns automatic waiting off for the rest of the trip, not
                        // only for this reply.
                        if (fixedPrice) {
                            this.autoWait = false;
                        }
                        // At or below the limit the wait starts automatically; above it, an
                        // automatic wait ends and a manual one ends as well when autoWait is on.
                        if (speedTmp <= this.lowSpeedLimit && this.autoWait) {
                            waiting = true;
                            speedWaiting = true;
                        } else {
                            if (this.autoWait) {
                                waiting = false;
                                speedWaiting = false;
                            }
                        }
                    }
                    new StringBuilder().append("Speed is in dec2:").append(c);
                    publishInt("obdspeed", c);
                    if (!paused) {
                        double distance = estimateDistance(c);
                        addDistance(distance);
                    }
                } catch (Exception ex) {

                }
            } else if (tempStr != null && tempStr.contains("410C")) {
                StringPairHelper.handleFirst("BLUETOOTH-HANDLE", "Yes we have RPM:" + tempStr);
                try {
                    if (rpmSeen != true) {
                        debugLog = debugLog + " RPM:" + tempStr;
                        rpmSeen = true;
                    }
                } catch (Exception ex) {
                }
                if (tempStr.length() > 0) {
                    rpm = parseRpmResponse(tempStr);
                    publishInt("obdRPM", rpm);
                    StringPairHelper.handleFirst("BLUETOOTH-HANDLE", "RPM:" + rpm);
                    this.rpmValid = true;
                    if (rpm == 0) {
                        StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "WE NOT HAVE RPM!!!");
                        this.rpmValid = false;
                        publishState("zero", "ok");
                    }
                    rpm = 0;
                }
            } else if (tempStr != null && tempStr.contains("4105")) {
                StringPairHelper.handleFirst("BLUETOOTH-HANDLE", "Yes we have TEMP raw:" + tempStr);
                String temperatureStr = "";
                temperatureStr = AppUtils2.stripHeader(tempStr);
                String by2 = "";
                by2 = AppUtils2.lowByte(temperatureStr);
                int ccc2 = Integer.decode("0x" + by2);
                ccc2 = ccc2 - 40;
                StringPairHelper.handleFirst("BLUETOOTH-HANDLE", "TEMP:" + ccc2);
                publishInt("obdTEMP", ccc2);
            } else if (tempStr != null && tempStr.contains("4110")) {
                StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "MASS AIR FLOW:" + tempStr);
                StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "MASS AIR FLOW RAW:" + mafValue);
                try {
                    if (mafSeen != true) {
                        debugLog = debugLog + " MAF:" + tempStr;
                        mafSeen = true;
                    }
                } catch (Exception ex) {
                }
                parseMafResponse(tempStr);
                publishMpg();
            } else if (tempStr != null && tempStr.contains("410F")) {
                try {
                    if (intakeSeen != true) {
                        debugLog = debugLog + " INTAKE:" + tempStr;
                        intakeSeen = true;
                    }
                } catch (Exception ex) {
                }
                tempStr = AppUtils2.stripHeader(tempStr);
                String iTmp = AppUtils2.extractAfter(tempStr, "0F");
                iTmp = "0x" + iTmp;
                intakeTemp = Integer.decode(iTmp) - 40;
            } else if (tempStr != null && tempStr.contains("410B")) {
                StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "Yes we have Intake Presure");
                String iTmp = AppUtils2.extractAfter(tempStr, "0B");
                iTmp = "0x" + iTmp;
                mapKpa = Integer.decode(iTmp);
                calcFuelRate();
                try {
                    if (mapSeen != true) {
                        debugLog = debugLog + " MAP:" + tempStr;
                        mapSeen = true;
                    }
                } catch (Exception ex) {
                }
            } else if (tempStr != null && tempStr.contains("4131")) {
                StringPairHelper.handleFirst("OBD-DISTANCE", "YES WE GOT IT! " + tempStr);
                StringPairHelper.handleFirst("OBD-DISTANCE", "DISTANCE:" + AppUtils2.extractAfter(tempStr, "31"));
                if (tempStr.contains("NODATA")) {
                    this.distanceValid = false;
                } else {
                    this.distanceValid = true;
                    float distanceF = parseDistanceResponse(tempStr);
                    updateOdometerDistance(distanceF);
                }
            } else if (tempStr != null && tempStr.contains("4902")) {
                StringPairHelper.handleFirst("BLUETOOTH-VIN", "YES WE GOT IT! ");
                try {
                    String by22 = "";
                    String retVal = "";
                    if (tempStr.contains(":")) {
                        retVal = tempStr.replaceAll(".:", "");
                        by22 = retVal.substring(9);
                    } else {
                        retVal = tempStr.replaceAll("49020.", "");
                        by22 = retVal;
                    }
                    retVal = AppUtils2.hexToAscii(by22);
                    retVal = retVal.replaceAll("[\0-\u001f]", "");
                    Settings2 s = new Settings2(context, "SyrazoQuarotec");
                    s.saveString("vin", retVal);
                    StringPairHelper.handleFirst("BLUETOOTH-VIN", retVal);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * On Android 8 and later, getRunningServices lists only the caller's own services. That is
     * enough here because BTPollServiceQuarotec belongs to this app.
     */
    private boolean isPollServiceRunning(Context context) {
        String simpleServiceName = BTPollServiceQuarotec.class.getName();
        ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : actvityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (simpleServiceName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the notification text from distance, unit, optional consumption and trip time, for
     * example "12.4km 7.5L 00:23:10"; consumption shows only with rpmEnabled and a value present.
     */
    private void updateNotificationText() {
        StringPairHelper.handleThird("NOTIFICATION", "Set notification text!");
        try {
            notifyIntent = PendingIntent.getActivity(this.context, 10,
                    new Intent(this.context, QuarotecMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
            new Settings2(context, "SyrazoQuarotec");
            String titleNote = "";
            if (metricUnits) {
                if (rpmEnabled && mpgText != null) {
                    titleNote = dispDistance + "km" + " " + mpgText + " " + dispTime;
                } else {
                    titleNote = dispDistance + "km" + " " + dispTime;
                }
            } else {
                if (rpmEnabled && mpgText != null) {
                    titleNote = dispDistance + "M" + " " + mpgText + " " + dispTime;
                } else {
                    titleNote = dispDistance + "M" + " " + dispTime;
                }
            }
            updateNotification(titleNote);
        } catch (Exception ex) {
            Log.e("TaxiOBDService", ex.toString());
        }
    }

    /**
     * The nokfinalize flag marks a trip in progress. When it is not set, all stored trip values
     * are cleared and the flag is set. When it is set, distance, fare, clock and addresses are
     * read back so the trip continues after a restart.
     */
    private void initTripState() {
        final Settings2 settings2 = new Settings2(context, "SyrazoQuarotec");
        DebugPrefs plcDebug = new DebugPrefs(context);

        if (settings2.getBooleanFromStore("nokfinalize") != true) {
            plcDebug.putString("temp_starttime", startTime);
            plcDebug.putString("temp_start_date", startDate);
            plcDebug.putString("temp_end_date", "");
            plcDebug.putDouble("temp_distance_num", 0);
            plcDebug.putInt("temp_totalsec", 0);
            plcDebug.putDouble("temp_mpgra", 0);
            plcDebug.putString("temp_disp_distance", "");
            plcDebug.putString("temp_disptime", "");
            plcDebug.putString("temp_dispfare", "");
            plcDebug.putString("temp_desc", "");
            plcDebug.putString("temp_start_addr", "");
            plcDebug.putString("temp_stop_addr", "");

            plcDebug.putString("temp_start_gps", "");
            plcDebug.putString("temp_end_gps", "");
            plcDebug.putString("temp_route", "");
            plcDebug.putString("temp_midle_addr", "");
            settings2.setBooleanAsString("nokfinalize", true);
        } else {
            StringPairHelper.handleFirst("TaxiMetter", "RESUME AFTER CRASH");
            this.tripDistance = plcDebug.getDouble("temp_distance");
            this.tripKm = plcDebug.getDouble("temp_distance_num");
            this.tripFare = plcDebug.getDouble("temp_fare");
            this.seconds = plcDebug.getInt("temp_sec");
            this.minutes = plcDebug.getInt("temp_min");
            this.hours = plcDebug.getInt("temp_hour");
            this.totalSeconds = plcDebug.getInt("temp_totalsec");
            this.startTime = plcDebug.getString("temp_starttime");

            this.startDate = plcDebug.getString("temp_start_date");
            this.startAddress = plcDebug.getString("temp_start_addr");
            this.midAddress = plcDebug.getString("temp_midle_addr");
            this.dispTime = plcDebug.getString("temp_disptime");
            this.dispDistance = plcDebug.getString("temp_disp_distance");
        }
    }


    /**
     * Runs the command on its own thread with the shared streams, waiting in 300 ms steps until it
     * finishes or stopped is set. An empty response becomes NONE and counts toward the 25-strike
     * limit that stops the session; any real response resets the count.
     */
    private String runCommand(final ObdCommand cmd) {

        StringPairHelper.handleFirst("BLUETOOTH-LOOP", "runCommand:" + cmd.getCommand() + " State:" + cmd.getState() + " ID:" + cmd.getId());
        cmd.setInputStream(this.btIn);
        cmd.setOutputStream(this.btOut);
        cmd.setValues(this.extrasMap);
        cmd.setCallbackThread(this);
        cmd.start();

        // If stopped is set while the command still runs, the wait ends and whatever response
        // exists so far is read.
        while (!stopped) {
            try {
                cmd.join(300);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
            if (cmd.isAlive()) {
                continue;
            } else {
                break;
            }
        }
        final String result = cmd.getResponse();
        new StringBuilder().append("runCommand2:").append(cmd.getCommand()).append(" RES:").append(result);
        if (result.length() <= 0) {
            StringPairHelper.handleFirst("BLUETOOTH-LOOP", "NO RESULT! " + noResultCount);
            noResultCount++;
            // After 25 consecutive empty replies, for example an adapter that stopped answering,
            // the connection and OBDService are stopped.
            if (noResultCount >= 25) {
                StringPairHelper.handleFirst("BLUETOOTH", "NO RESULT COUNT:" + noResultCount);
                try {
                    StringPairHelper.handleFirst("BLUETOOTH", "SEND STOP SERVICE 2");
                    stopConnection(false);
                    publishState("state", "stop");
                    Intent intent = new Intent(this.context, OBDService.class);
                    this.context.stopService(intent);
                } catch (Exception e) {
                    StringPairHelper.handleFirst("BLUETOOTH", "NO REASON TO RUN!");
                }
            }
            return "NONE";
        }

        noResultCount = 0;
        return result;
    }

    /**
     * Sends distance and fare from the meter and mirrors them into DebugPrefs and the receipt. It
     * returns early while paused, or while not running unless forceNotify is set, so splitWithFare
     * can still push the new total.
     */
    private void sendFareUpdate(boolean forceNotify) {
        DebugPrefs plcDebug = new DebugPrefs(context);
        if ((running != true && forceNotify != true) || paused) {
            return;
        }
        plcDebug.putDouble("temp_distance", meter.getDistance());
        broadcastDouble("obddistance", meter.getDistance());
        plcDebug.putDouble("temp_distance_num", meter.getDistance());
        double dblFare = meter.getRoundedTotal();
        new StringBuilder().append("GET FARE SEND DATA ").append(dblFare);
        broadcastDouble("obdfare", dblFare);
        plcDebug.putDouble("temp_fare", dblFare);
        this.tripRecord.setTotalPriceRounded(dblFare);
        updateTariffDisplay();
    }


    /**
     * Positive consumption values are averaged in groups of three before display: 6.0, 7.5 and 9.0
     * give 7.5, shown as "7.5L". Every value, averaged or not, is still broadcast when
     * serviceBound is set.
     */
    private void publishDouble(String cmd, double val) {
        if (cmd.compareTo("obdMPG") == 0) {
            double mpgdisp = 0;
            if (val > 0) {
                mpgSamples.add(val);
                StringPairHelper.handleFirst("MPG", "ADDED TO ARRAY" + val);
                if (mpgSamples.size() == 3) {
                    for (Double d : mpgSamples)
                        mpgdisp += d;
                    mpgSamples.clear();
                    mpgdisp = mpgdisp / 3;
                    StringPairHelper.handleFirst("MPG", "CALC VALUE:" + mpgdisp);
                    mpgText = String.format("%.1f", mpgdisp) + "L";
                    updateAverageMpg(mpgdisp);
                }


            }
        }
        if (serviceBound) {
            broadcastDouble(cmd, val);
        }
    }

    private void publishInt(String cmd, int val) {
        if (serviceBound) {
            broadcastInt(cmd, val);
        }
    }

    /**
     * Sends a state string to the UI; when unbound the message is dropped and only the stop case
     * is logged.
     */
    private void publishState(String cmd, String val) {
        if (serviceBound) {
            StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "SEND STRING:" + val);
            broadcastString(cmd, val);
        } else if (stopped) {
            StringPairHelper.handleFirst("GPS-SERVICE", "sendMessage STOP");
        }
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered in this app process get the values.
     */
    private void broadcastDouble(String cmd, double val) {
        Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.quarotec.front");
        intent.putExtra(cmd, val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastInt(String cmd, int val) {
        final Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.quarotec.front");
        intent.putExtra(cmd, val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastString(String cmd, String val) {
        Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.quarotec.front");
        intent.putExtra(cmd, val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Picks up a rate change made while driving; later distance steps use the new rate and bucket.
     */
    public void reloadRate() {
        final Settings2 settings2 = new Settings2(context, "SyrazoQuarotec");
        activeRate = settings2.getDoublePref("activerate");
        this.activeRateNum = settings2.getIntPref("activeratenum");
        new StringBuilder().append("SET NEWRATE: ").append(activeRate).append(" ").append(activeRateNum);
    }

    /**
     * Flips airport mode and moves the airport fee in or out of the local fare and the meter. The
     * local fare never drops below 0, so removing a 10.00 fee from a 6.00 fare leaves 0.
     */
    public void toggleAirport() {
        new StringBuilder().append("AIRPORT MODE:").append(airportMode);
        if (airportMode) {
            airportMode = false;
            tripFare = tripFare - airportFee;
            if (tripFare <= 0) {
                tripFare = 0;
            }
            if (meter != null) {
                meter.setExtraFeeOne(0.0);
            }
            broadcastTime();
        } else {

            tripFare = tripFare + airportFee;
            airportMode = true;
            if (meter != null) {
                meter.setExtraFeeOne(airportFee);
            }
            broadcastTime();
        }
    }

    /**
     * Flips one fee slot, E1 to E8, loading its amount from settings when switching on and zeroing
     * the meter field when switching off. The receipt flag and slot amount follow the meter; an
     * unknown name changes nothing.
     */
    public void toggleExtraCharge(String feeName) {
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");

        switch (feeName) {
            case "E1":
                if (feeSlot1Enabled) {
                    if (meter != null) {
                        meter.extraOne = 0.0;
                        feeSlot1Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraOne = loadExtraCharge(1, settings).floatValue();
                        feeSlot1Enabled = true;
                    }
                }
                this.tripRecord.e1Mode = feeSlot1Enabled;
                slot1Amount = new BigDecimal(meter.extraOne);
                break;
            case "E2":
                if (feeSlot2Enabled) {
                    if (meter != null) {
                        meter.extraTwo = 0.0;
                        feeSlot2Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraTwo = loadExtraCharge(2, settings).floatValue();
                        feeSlot2Enabled = true;
                    }
                }
                this.tripRecord.e2Mode = feeSlot2Enabled;
                slot2Amount = new BigDecimal(meter.extraTwo);
                break;
            case "E3":
                if (feeSlot3Enabled) {
                    if (meter != null) {
                        meter.extraThree = 0.0;
                        feeSlot3Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraThree = loadExtraCharge(3, settings).floatValue();
                        feeSlot3Enabled = true;
                    }
                }
                this.tripRecord.e3Mode = feeSlot3Enabled;
                slot3Amount = new BigDecimal(meter.extraThree);
                break;
            case "E4":
                if (feeSlot4Enabled) {
                    if (meter != null) {
                        meter.extraFour = 0.0;
                        feeSlot4Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraFour = loadExtraCharge(4, settings).floatValue();
                        feeSlot4Enabled = true;
                    }
                }
                this.tripRecord.e4Mode = feeSlot4Enabled;
                slot4Amount = new BigDecimal(meter.extraFour);
                break;
            case "E5":
                if (feeSlot5Enabled) {
                    if (meter != null) {
                        meter.extraFive = 0.0;
                        feeSlot5Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraFive = loadExtraCharge(5, settings).floatValue();
                        feeSlot5Enabled = true;
                    }
                }
                this.tripRecord.e5Mode = feeSlot5Enabled;
                slot5Amount = new BigDecimal(meter.extraFive);
                break;
            case "E6":
                if (feeSlot6Enabled) {
                    if (meter != null) {
                        meter.extraSix = 0.0;
                        feeSlot6Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraSix = loadExtraCharge(6, settings).floatValue();
                        feeSlot6Enabled = true;
                    }
                }
                this.tripRecord.e6Mode = feeSlot6Enabled;
                slot6Amount = new BigDecimal(meter.extraSix);
                break;
            case "E7":
                if (feeSlot7Enabled) {
                    if (meter != null) {
                        meter.extraSeven = 0.0;
                        feeSlot7Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraSeven = loadExtraCharge(7, settings).floatValue();
                        feeSlot7Enabled = true;
                    }
                }
                this.tripRecord.e7Mode = feeSlot7Enabled;
                slot7Amount = new BigDecimal(meter.extraSeven);
                break;
            case "E8":
                if (feeSlot8Enabled) {
                    if (meter != null) {
                        meter.extraEight = 0.0;
                        feeSlot8Enabled = false;
                    }
                } else {
                    if (meter != null) {
                        meter.extraEight = loadExtraCharge(8, settings).floatValue();
                        feeSlot8Enabled = true;
                    }
                }
                this.tripRecord.e8Mode = feeSlot8Enabled;
                slot8Amount = new BigDecimal(meter.extraEight);
                break;
        }
    }

    public void setLocation(Location location) {
        try {
            this.lastLocation = location;
        } catch (Exception e) {
        }
    }

    /**
     * Expects time, desc and addr in the JSON; if a key is missing getString throws before the
     * assignment, so nothing is appended.
     */
    public void appendStageInfo(JSONObject data) {
        try {
            if (this.stageTimeMode) {
                midAddress = midAddress + " (" + data.getString("time") + ") " + data.getString("desc") + " " + data.getString("addr");
            } else {
                midAddress = midAddress + data.getString("desc") + " " + data.getString("addr");
            }
            DebugPrefs plcDebug = new DebugPrefs(context);
            plcDebug.putString("temp_midle_addr", midAddress);
        } catch (Exception e) {
        }
    }

    /**
     * Besides the flag, it resets the distance timer so the next speed reply adds nothing, clears
     * automatic waiting, holds the meter, and starts a lookup of the current position to note the
     * break in the description.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        this.lastDistanceTime = 0;
        this.speedWaiting = false;
        if (meter != null)
            meter.setHeld(paused);
        if (lastLocation != null)
            reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude(), false, true, false);
        StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "SET TO PAUSE:" + android.os.Process.myTid());
    }

    /**
     * Appends the address with the current time, for example " (14:05)Main Street".
     */
    public void appendAddress(String addStr) {
        StringPairHelper.handleFirst("GeoHelper", "Set ADDR:" + addStr);
        Date date = new Date();
        String prefix = new SimpleDateFormat("HH:mm").format(date);
        this.midAddress = this.midAddress + " (" + prefix + ")" + addStr;
    }

    /**
     * A manual toggle always clears speedWaiting, so an automatic wait becomes a manual one or
     * ends.
     */
    public void toggleWaiting() {
        if (this.waiting) {
            this.waiting = false;
            this.speedWaiting = false;
        } else {
            this.waiting = true;
            this.speedWaiting = false;
        }
    }

    public void setWaiting(boolean toggle) {
        this.waiting = toggle;
        this.speedWaiting = false;
    }

    /**
     * Closes the current segment as its own receipt with the meter's current total, then calls
     * meter.finish(). Only on success is the local fare reset and splitdone broadcast; the time
     * broadcast always follows. startDate is set to now for the next segment.
     */
    public void splitTrip() {
        DebugPrefs plcDebug = new DebugPrefs(context);
        boolean error = false;
        try {
            Log.e("RECEIPE", "SPLIT REQUEST");
            final Date now = new Date();
            final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            this.startDate = dateFormat2.format(now);

            this.tripRecord.setAirportMode(this.airportMode);

            this.tripRecord.setEndDate(dateFormat2.format(now));

            this.tripRecord.e1Mode = feeSlot1Enabled;
            this.tripRecord.e2Mode = feeSlot2Enabled;
            this.tripRecord.e3Mode = feeSlot3Enabled;
            this.tripRecord.e4Mode = feeSlot4Enabled;
            this.tripRecord.e5Mode = feeSlot5Enabled;
            this.tripRecord.e6Mode = feeSlot6Enabled;
            this.tripRecord.e7Mode = feeSlot7Enabled;
            this.tripRecord.e8Mode = feeSlot8Enabled;

            this.tripRecord.setStartAddress(startAddress);
            this.tripRecord.setEndAddress(endAddress);
            this.tripRecord.setTotalPriceRounded(meter.getRoundedTotal());
            if (taxiMode) {
                plcDebug.saveReceipt(this.tripRecord);
            }

            meter.finish();

        } catch (Exception e) {
            error = true;
            Log.e("RECEIPE", e.toString());
        }
        if (!error) {
            tripFare = 0;
            publishState("splitdone", "ok");

        }
        broadcastTime();

    }

    /**
     * Adds a manual correction to the local fare, the meter and the receipt log; a negative amount
     * that would push the fare below 0 stops at 0.
     */
    public void addFare(double amount) {
        tripFare = tripFare + amount;
        if (tripFare <= 0) {
            tripFare = 0;
        }
        if (meter != null) {
            meter.addExtraFeeTwo(amount);
        }
        FeeEntry correctonEntry = new FeeEntry("+", amount);
        this.tripRecord.addCorrection(correctonEntry);

        broadcastTime();
    }

    /**
     * Plays the stop sound, marks the thread stopped and closes the socket. Thread.interrupted()
     * clears the calling thread's interrupt flag before the close. When polling is on, the
     * searching notification is shown again.
     */
    public void stopConnection(boolean point) {
        try {
            if (tripService == null) {
                this.tripService = new SoundPlayer(this.context);
            }
            tripService.playStop();
        } catch (final Exception e) {
        }
        StringPairHelper.handleFirst("STOP", "cancel");
        try {
            Thread.interrupted();
            this.stopped = true;
            this.loopPaused = true;
            if (socket != null) {
                socket.close();
            }
        } catch (final IOException e) {
            StringPairHelper.handleFirst("STOP", "DISCONNECT ERROR!");
            publishState("ERROR", "Bluetooth connection error CODE:00005");
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (final IOException closeException) {
            Log.e("STOP", "close() of connect socket failed", closeException);
        }

        final Settings2 settings2 = new Settings2(this.context, "SyrazoQuarotec");
        settings2.setRunning(false);
        if (settings2.hasTrueValue("obdpoll")) {
            showNotification();
        }
    }

    /**
     * Notes a break (stopStart false) or a continuation (true) in the description with the current
     * time; the road name is added when one was found, and a non-empty list without one adds
     * nothing.
     */
    @Override
    public void onPartialResult(List<Address> addressList, boolean stopStart, String roadName) {
        final Date now = new Date();
        final SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
        String clockTime = dateFormat2.format(now);
        DebugPrefs plcDebug = new DebugPrefs(context);
        if (addressList.isEmpty()) {
            if (stopStart != true) {
                midAddress = midAddress + " (" + clockTime + ") " + context.getString(R.string.tripbreak);
            } else {
                midAddress = midAddress + " (" + clockTime + ") " + context.getString(R.string.tripcontinue);
            }
            plcDebug.putString("temp_midle_addr", midAddress);
        } else if (roadName != null && roadName.length() > 0) {
            if (stopStart != true) {
                midAddress = midAddress + " (" + clockTime + ") " + context.getString(R.string.tripbreak) + " " + roadName;
            } else {
                midAddress = midAddress + " (" + clockTime + ") " + context.getString(R.string.tripcontinue) + " " + roadName;
            }
            plcDebug.putString("temp_midle_addr", midAddress);
        }
    }

    /**
     * Accepts an outside distance only when the local distance is ahead of it by 0.20 to 2. Local
     * 10.5 with 10.0 from outside gives 0.5 and adopts 10.0; a difference of 3 keeps 10.5. The
     * odometer shown is odoBase plus the rounded distance.
     */
    public void syncOdometer(double syncDistance) {
        try {
            double disO = syncDistance;
            double diff = 0;
            StringPairHelper.handleFirst("DISTANCE-CHECK", "dis" + disO + ":" + tripDistance);
            diff = tripDistance - disO;
            if (diff >= 0.20 && diff <= 2) {
                StringPairHelper.handleFirst("DISTANCE-CHECK", "SYNC DISTANCE");
                tripDistance = disO;
            }
            long ox = Math.round(tripDistance);
            publishState("odot", String.valueOf(odoBase + ox));
        } catch (Exception ee) {
        }
    }

    /**
     * An empty list gives the start the placeholder name. A list with a road name sets the start
     * address only when stopStart is true. A non-empty list without a road name counts as the end
     * lookup only when stopStart is false: endAddress takes roadName and the trip is saved.
     */
    @Override
    public void onResult(List<Address> addressList, boolean stopStart, String roadName) {
        StringPairHelper.handleFirst("OBDGEO", "GeocoderReady");
        if (addressList.isEmpty()) {
            StringPairHelper.handleFirst("OBDGEO", "GeocoderReady empty");
            if (stopStart) {
                startAddress = context.getString(R.string.name_of_trip);
            }
        } else if (roadName != null && roadName.length() > 0) {
            StringPairHelper.handleFirst("OBDGEO", "GeocoderReady FOUND");
            if (stopStart) {
                startAddress = roadName;
                StringPairHelper.handleFirst("OBDGEO", "START ADDRESS:" + startAddress);
                String fullAddress = startAddress;
                DebugPrefs plcDebug = new DebugPrefs(context);
                plcDebug.putString("temp_desc", fullAddress);

            }
        } else if (!stopStart) {
            Log.e("OBDGEO", "GET NEW ENDING ADDRESS");
            endAddress = roadName;

            Log.e("OBDGEO", "ADDRESS FOR END:" + endAddress);
            String endTime = "";
            try {
                final SimpleDateFormat dateFormat3 = new SimpleDateFormat("HH:mm");
                final Date now = new Date();
                endTime = dateFormat3.format(now);
            } catch (Exception ei) {

            }
            // This end description always includes start and end times and uses " , " as
            // separator, whatever stageTimeMode says.
            String fullAddress = "(" + startTime + ")" + startAddress + midAddress + " , " + "(" + endTime + ")" + endAddress;
            Log.e("GEO", "FULL ADDRESS FOR END:" + fullAddress);
            DebugPrefs plcDebug = new DebugPrefs(context);
            plcDebug.putString("temp_desc", fullAddress);

            StringPairHelper.handleFirst("CALLSAVE", "call 5");
            saveTrip();
        }
        StringPairHelper.handleFirst("OBDGEO", "ADDRESS FIND DONE");
    }

    /**
     * After the drive is saved, the poll service is started again if autoconnect is on, OBD is in
     * use and the service is not already running; a running one searches again, behind the licence.
     */
    @Override
    public void onSaved(String s) {
        // The listener comes from the constructor and may be null.
        if (listener != null) {
            listener.onSaveReady();
        }
        publishState("state", "saveready");
        try {
            final Settings2 settings2 = new Settings2(this.context, "SyrazoQuarotec");
            boolean pollOn = settings2.getBooleanFromStore("autoconnect");
            if (pollOn && !isPollServiceRunning(this.context)) {
                if (settings2.hasTrueValue("autoconnect") && settings2.isOdb()) {
                    Intent intent = new Intent(this.context, BTPollServiceQuarotec.class);
                    ContextCompat.startForegroundService(context, intent);
                }
            } else if (pollOn && settings2.isOdb() && AppUtils2.isLicenseValid(settings2)) {
                // The running poll searches for the car's adapter again now that this drive is over.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        } catch (Exception poll) {
            Log.e("POLL", poll.toString());
        }
    }

    /**
     * Stops the clock first, which for a trip with distance already leads to the end lookup and a
     * save. The streams and socket are then closed and errors ignored. Only if nothing was saved
     * yet does it call saveTrip itself.
     */
    public void closeConnection() {
        StringPairHelper.handleFirst("Odometer", "close");
        stopTimer();
        this.loopPaused = true;
        try {
            StringPairHelper.handleFirst("Odometer", "close try");
            if (btIn != null) {
                btIn.close();
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (btIn != null) {
                btIn.close();
                btIn = null;
            }
            if (btOut != null) {
                btOut.close();
                btOut = null;
            }

        } catch (Exception e) {
        }
        final Settings2 settings2 = new Settings2(this.context, "SyrazoQuarotec");
        if (settings2.hasTrueValue("obdpoll") == true) {
            showNotification();
        }
        if (saved != true) {
            StringPairHelper.handleFirst("CALLSAVE", "call 1");
            saveTrip();
        }
    }

    /**
     * Appends the road to the description only when it differs from the last one seen, with the
     * time when stage times are on; ignored while paused.
     */
    @Override
    public void onSimpleResult(List<Address> addressList, String roadName) {
        if (paused) return;
        final Date now = new Date();
        final SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
        final String stageTime = dateFormat2.format(now);
        if (!addressList.isEmpty() && roadName != null && roadName.length() > 0) {
            if (!lastRoad.equals(roadName)) {
                new StringBuilder().append("SAVE STAGE ROAD:").append(roadName);

                if (stageTimeMode) {
                    midAddress = midAddress + " (" + stageTime + ")" + roadName;
                } else {
                    midAddress = midAddress + " " + roadName;
                }
            } else {
                new StringBuilder().append("NO ADD STAGE:").append(roadName);
            }
            lastRoad = roadName;
        }
    }

    /**
     * Subtracts a manual discount from the local fare, the meter and the receipt log; the local
     * fare stops at 0, so 8.00 off a 5.00 fare leaves 0.
     */
    public void subtractFare(double amount) {
        tripFare = tripFare - amount;
        if (tripFare <= 0) {
            tripFare = 0;
        }
        if (meter != null) {
            meter.addDiscount(amount);
        }
        FeeEntry correctonEntry = new FeeEntry("-", amount);
        this.tripRecord.addCorrection(correctonEntry);

        broadcastTime();
    }

    /**
     * Stores the odometer in settings and as odoBase, so later published odometer values start
     * from it.
     */
    public void setOdometer(int parseInt) {
        try {
            ExportPlaceholders.notifyExport("Set ODO:" + parseInt, context);
        } catch (Exception ex) {
        }
        final Settings2 settings2 = new Settings2(context, "SyrazoQuarotec");
        settings2.setIntPref("currentodometer", parseInt);
        odoBase = parseInt;
        try {
            ExportPlaceholders.notifyExport("Seted VAL:" + odoBase, context);
        } catch (Exception ex) {
        }
    }

    /**
     * Splits off a paid part: the discount is taken from the running fare and the meter, and a
     * receipt for that amount with the payment description is stored in taxi mode. On success the
     * remaining fare is sent with forceNotify so the UI updates even if the trip is not running.
     */
    public void splitWithFare(double discount, String description) {

        boolean error = false;
        DebugPrefs plcDebug = new DebugPrefs(context);
        tripFare = tripFare - discount;
        meter.addDiscount(discount);
        try {
            Log.e("RECEIPE", "SPLIT REQUEST");
            final Date now = new Date();
            final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            this.startDate = dateFormat2.format(now);

            this.tripRecord.setAirportMode(this.airportMode);

            this.tripRecord.setEndDate(dateFormat2.format(now));

            this.tripRecord.e1Mode = feeSlot1Enabled;
            this.tripRecord.e2Mode = feeSlot2Enabled;
            this.tripRecord.e3Mode = feeSlot3Enabled;
            this.tripRecord.e4Mode = feeSlot4Enabled;
            this.tripRecord.e5Mode = feeSlot5Enabled;
            this.tripRecord.e6Mode = feeSlot6Enabled;
            this.tripRecord.e7Mode = feeSlot7Enabled;
            this.tripRecord.e8Mode = feeSlot8Enabled;

            this.tripRecord.setStartAddress(startAddress);
            this.tripRecord.setEndAddress(endAddress);
            // The receipt total is the split-off amount itself, not the remaining trip total.
            this.tripRecord.setTotalPriceRounded(discount);
            try {
                this.tripRecord.paymentDesc = description;
            } catch (Exception ey) {
            }
            if (taxiMode) {
                plcDebug.saveReceipt(this.tripRecord);
            }

        } catch (Exception e) {
            error = true;
            Log.e("RECEIPE", e.toString());
        }
        new StringBuilder().append("SPLIT IS DONE:").append(error);
        if (!error) {
            publishState("splitdone", "ok");
            sendFareUpdate(true);
            broadcastTime();

        }
    }

    /**
     * Used to check that setup finished; if not, the UI gets UNABLETOCONNECT and the service is
     * stopped.
     */
    public boolean checkConnected() {
        if (!running) {
            publishState("obderror", "UNABLETOCONNECT");
            stopConnection(false);
            Intent intent = new Intent(this.context, OBDService.class);
            this.context.stopService(intent);
        }
        return running;
    }

    /**
     * Sends the current clock, distance and fare and refreshes the notification; it is called
     * after any manual fare change. Exceptions are swallowed, for example when the meter is not
     * built yet.
     */
    public void broadcastTime() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.syrazo.taximetter.quarotec.front");
            intent.putExtra("time", String.format("%02d:%02d:%02d", hours, minutes, seconds));
            dispTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            intent.putExtra("totalminutes", totalSeconds);
            DebugPrefs plcDebug = new DebugPrefs(context);
            plcDebug.putInt("temp_totalsec", totalSeconds);
            plcDebug.putString("temp_disptime", dispTime);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            updateNotificationText();
            publishDouble("obddistance", meter.getDistance());
            publishDouble("obdfare", (meter.getRoundedTotal()));

        } catch (Exception ex) {
        }
    }

    /**
     * Runs the command loop unless an earlier run failed. IO errors and interrupts only publish
     * states, while any other exception marks the thread failed, clears the running flag in
     * settings and stops OBDService.
     */
    @Override
    public void run() {
        if (failed) {
            publishState("ERROR", "Bluetooth connection error CODE:00001");
            return;
        }
        try {
            if (!loopPaused || !running) {
                runCommandLoop();
            }
        } catch (IOException e) {
            publishState("state", "obdfail");
            StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "IO Error:" + e.toString());
            publishState("ERROR", "Bluetooth connection error CODE:00002");
        } catch (InterruptedException e) {
            Log.e("BLUETOOTH-SERVICE", "BTH THREAD INTERRUPTED!");
            Thread.currentThread().interrupt();
            publishState("state", "stop");
        } catch (Exception e) {
            publishState("ERROR", "Bluetooth connection error CODE:00004");
            Log.e("BLUETOOTH-SERVICE", "Error:" + e.toString());
            try {
                ExportPlaceholders.notifyExport("Err 00004 " + e.toString(), context);
            } catch (Exception ex) {
            }
            failed = true;
            publishState("state", "bthfail");
            new Settings2(context, "SyrazoQuarotec").setRunning(false);
            Intent intent = new Intent(context, OBDService.class);
            context.stopService(intent);
        }
    }

    /**
     * Runs every second on the Timer thread, sharing fields with the command thread. While the
     * trip counts time it advances the clock, drives time or waiting charges and broadcasts state.
     * When neither speed nor RPM is valid, it runs the stop timer instead.
     */
    private class TickTask extends TimerTask {
        @Override
        public void run() {
            // Outside taxi mode time counts only while the car moves; in taxi mode it counts
            // whenever the trip runs.
            Boolean check = true;
            if (taxiMode == false) {
                if (speedValid == false) check = false;
            }
            if (running && check && !paused) {
                stopTimerTicks = 0;
                seconds++;
                totalSeconds++;
                // At the second counted second the opening fare is broadcast once, with the
                // airport fee added in airport mode.
                if (totalSeconds == 2) {
                    try {
                        if (airportMode) {
                            broadcastDouble("obdfare", AppUtils2.round(tripFare, 2) + airportFee);
                        } else {
                            broadcastDouble("obdfare", AppUtils2.round(tripFare, 2));
                        }
                    } catch (Exception e) {

                    }
                }
                if (meter != null) {
                    meter.setStopped(waiting);
                }
                // From 59, seconds becomes 60, so minutes gains one and seconds wraps to 0.
                if (seconds % 60 == 0) {
                    minutes++;

                }
                seconds = seconds % 60;

                if (minutes == 60) {

                    hours++;
                    minutes = 0;
                }
                DebugPrefs plcDebug = new DebugPrefs(context);

                // In waiting or time pricing the meter charges per tick; fare updates are only
                // sent from second 5 of each minute on.
                if (waiting || timeBased || timeAndDistance) {

                    if (meter != null) {
                        meter.tick();
                    } else {
                        Log.e("STROKE", "MDATA NULL!?");
                    }
                    if (seconds >= 5) {
                        sendFareUpdate(false);
                    }
                    if (waiting && meter != null) {
                        tripRecord.setTotalWaitingMinutes(meter.getWaitCount());
                        waitingSeconds = meter.getWaitCount();
                    }
                    if (timeBased || timeAndDistance) {
                        if (!waiting && meter != null) {
                            tripRecord.setDriveMinutes(meter.getTimeCount());
                            new StringBuilder().append("SECOND: ").append(totalSeconds).append(" S:").append(meter.getTimeCount());
                        }
                    }
                }


                // The hour counter starts again from 0 when it reaches 99.
                if (hours == 99) {
                    hours = 0;
                }
                StringPairHelper.handleFirst("BLUETOOTH-SERVICE", String.format("%02d:%02d:%02d", hours, minutes, seconds));
                Intent intent = new Intent();
                intent.setAction("com.syrazo.taximetter.quarotec.front");
                intent.putExtra("time", String.format("%02d:%02d:%02d", hours, minutes, seconds));
                dispTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                intent.putExtra("totalminutes", totalSeconds);
                intent.putExtra("waiting", waiting);
                intent.putExtra("speedwaiting", speedWaiting);
                intent.putExtra("waitingtime", waitingSeconds);
                plcDebug.putInt("temp_totalsec", totalSeconds);
                plcDebug.putString("temp_disptime", dispTime);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                updateNotificationText();
                // In pure distance pricing the fare is sent every second with forceNotify set.
                if (!waiting && !timeBased && !timeAndDistance) {
                    sendFareUpdate(true);
                }
                double odoSend = odoTotal + odoBase;
                publishDouble("curodo", odoSend);
            } else if (!speedValid && !rpmValid) {
                if (running) {
                    if (taxiModeFlag != true) {
                        new StringBuilder().append("STOP TIMER STARTED:").append(stopTimerTicks);
                        new Settings2(context, "SyrazoQuarotec");

                        stopTimerTicks++;
                        new StringBuilder().append("STOP TIMER:").append(stopTimerTicks).append(":").append(maxStopTicks);
                        if (stopTimerTicks >= 5) {
                            tripService.playStop();
                        }
                        if (stopTimerTicks >= stopTimeout) {
                            publishState("state", "stop");
                        }
                        if (stopTimerTicks >= maxStopTicks) {
                            cancel();
                            try {
                                Intent intent = new Intent(context, OBDService.class);
                                context.stopService(intent);
                            } catch (Exception ex) {
                                Log.e("STOP-TIMER", ex.toString());
                            }
                        }
                    }
                }
            }

            // During a wait the meter total is broadcast on every tick, even when the clock is not
            // counting.
            if (waiting) {
                try {
                    broadcastDouble("obdfare", (meter.getRoundedTotal()));
                } catch (Exception e) {
                    Log.e("RECEIPE", e.toString());
                }
            }

        }
    }

    /**
     * Sends three tariff lines: distance with its fee, trip time from totalSeconds with the time
     * fee, and waiting minutes from the receipt with the waiting fee, each with the configured
     * currency symbol.
     */
    public void updateTariffDisplay() {
        final Settings2 settings2 = new Settings2(context, "SyrazoQuarotec");
        double tripDistance = meter.getDistance();
        int tripWaitingMinutes = tripRecord.getTotalWaitingMinutes();
        int tripDrivingMinutes = meter.getTimeCount();
        double tripTimeFee = meter.getTimeFee();
        double tripDistanceFee = meter.getDistanceFare();
        double tripWaitingFee = meter.getWaitFee();
        this.tripRecord.customTimeFeeEnabled = customTimeFee;
        this.tripRecord.customDistanceFee = customTimeFeeValue;

        Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.quarotec.front");
        String distUnit = "km";
        if (!settings2.isMetric()) {
            distUnit = "M";
        }
        String cur = settings2.getStringOr("taxicurrency", "EUR");
        cur = AppUtils2.currencySymbol(cur);
        intent.putExtra("tarifdisp1", String.format("%.1f", tripDistance) + " " + distUnit + " = " + String.format("%.2f", tripDistanceFee) + cur);
        intent.putExtra("tarifdisp3", AppUtils2.formatMinutes(totalSeconds) + " = " + String.format("%.2f", tripTimeFee) + cur);
        intent.putExtra("tarifdisp2", AppUtils2.formatMinutes(tripWaitingMinutes) + " = " + String.format("%.2f", tripWaitingFee) + cur);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
