/*
 * Runs a foreground service that connects to an OBD adapter over BluetoothService, records the GPS
 * route, and takes commands and sends updates by local broadcast. onCreate builds the route and
 * stop recorders. Each onStartCommand reloads its configuration from intent extras, or from
 * Settings2 when there are none, and creates and connects the connection once. It then registers
 * commandReceiver and starts GPS. Each GPS fix goes through GpsListener, which adds distance,
 * forwards the location, samples the route, persists the route and broadcasts it. It may also ask
 * for a reverse geocode whose onSimpleResult sets the stage fields that the next route sample
 * consumes. onDestroy tears everything down in reverse.
 */
package syrazo.taximetter.odb;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.util.GeoLookupTask;
import app.util.StringPairHelper;

import syrazo.taximetter.QuarotecMainActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.export.RouteRecorder;
import app.export.StopRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

import app.prefs.Settings2;
import app.prefs.FuelType;
import app.prefs.HeadOverlayView;

import storage.DebugPrefs;

/**
 * Foreground service that drives the OBD connection and records the GPS route, stages and stops.
 * Commands arrive by local broadcast on "com.syrazo.taximetter.obdservice.quarotec", and updates go
 * out on "com.syrazo.taximetter.quarotec.front".
 */
public class OBDService extends Service implements GeoLookupTask.GeoCallback, ObdTaxiThread.SaveListener {
	private static final String TAG = "TaxiOBDService";
	/**
	 * Matches startForeground(int, Notification); onCreate uses it to look up mSetForeground by
	 * reflection.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
	    int.class, Notification.class};
	/**
	 * Matches stopForeground(boolean); onCreate uses it to look up mStopForeground.
	 */
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};


	/**
	 * Null when onCreate's reflective lookup throws NoSuchMethodException.
	 */
	private Method mSetForeground;


	private Method mStopForeground;

	/**
	 * Sized to the two parameters of mSetForegroundSignature.
	 */
	private final Object[] mStartForegroundArgs;

	private final Object[] mStopForegroundArgs;

	private final int serviceId;

	/**
	 * Lets showForegroundNotification post the notification only once per instance; onSaveReady
	 * also calls stopSelf only when it is set.
	 */
	private boolean foregroundShown=false;
	/**
	 * Holds the on/off state that the "shomehead" command toggles.
	 */
	private boolean headWidgetShown=false;
	

	private boolean mpgEnabled;

	private boolean tempIndicator;


	private boolean legacyMode;
	
	private StopRecorder stageRecorder;

	private LocationManager locationManager;
	
	private GpsListener gpsListener;

	private Location lastLocation;
	
	private Settings2 settings;

	public DebugPrefs storage;

	public String lastStage;
	
	/**
	 * Created on the first fix and appended on every fix, so each broadcast polyline covers the
	 * whole run since this instance started.
	 */
	private ArrayList<GeoPoint> routePoints;
	
	private RouteRecorder routeRecorder;
	
	/**
	 * Both distances are set back to zero at the end of connectObd; distance is in kilometres or
	 * miles depending on Settings2.isMetric.
	 */
	private double savedDistance=0.0;
	
	private double distance=0.0;
	
	/**
	 * Null until the first fix with speed, so that fix adds no distance.
	 */
	private Location previousLocation;
	
	/**
	 * Starting at 0 makes the first moving fix pass the interval check and write a record at once.
	 */
	private long lastIntervalTime=0;
	
	/**
	 * Minutes between route records; GpsListener recomputes it from speed on each moving fix.
	 */
	private float intervalMinutes=1;
	
	private HeadOverlayView headWidget;
	
	private long lastOwnLocationTime=0l;

	/**
	 * 300000 ms, so a logged-in session resets lastOwnLocationTime at most once every five
	 * minutes.
	 */
	private float ownLocationInterval=1000*300;
	
	
	public long refreshDelay=0;
	
	public float densityFactor=1.48f;

	private float priceFactor=1.0f;

	private float litreRate=1.6f;

	private float multiplier=1.0f;
	
	private BluetoothDevice btDevice=null;

	private BluetoothService obdConnection=null;
	
	private boolean autoRun=false;
	
	private boolean paused=false;
	
	public boolean active=false;

	public boolean zeroRunFlag=false;

	/**
	 * The defaults below are overwritten in onStartCommand, from the extras or from Settings2.
	 */
	private int updateCycle=2000;

	private boolean fasterUpdates;

	private FuelType fuelType=FuelType.BENSINE;

	public int fuelLevel;

	public boolean serviceReady;

	/**
	 * currentStage keeps the full road text; currentRoad keeps only its first word, which is what
	 * onSimpleResult compares.
	 */
	private String currentStage;

	private String currentRoad;

	/**
	 * 30000 ms is the minimum gap between reverse-geocode requests.
	 */
	public long stageCheckInterval;

	public long lastStageTime;

	/**
	 * Set when a geocode starts a new stage, and cleared after one route record carries it or when
	 * a geocode returns no addresses.
	 */
	public boolean stageReady;

	public String stageStartTime;

	public String stageEndTime;

	/**
	 * Compared with Location.getSpeed(), which Android reports in metres per second.
	 */
	public int maxStageSpeed;

	public boolean saveStages;

	public boolean stageTimeEnabled;

	public boolean airportMode;

	private boolean rateE1;
	private boolean rateE2;
	private boolean rateE3;
	private boolean rateE4;
	private boolean rateE5;
	private boolean rateE6;
	private boolean rateE7;
	private boolean rateE8;

	private boolean customDistanceFee;

	private boolean autoStart;

	private boolean zeroRun;

	private boolean pendingRestart;

	private float lastSpeed;

	private boolean fixedFare;

	private double fixedPrice;

	private boolean showHeadWidget;

	private final int checkDelay;
	
	/**
	 * Android creates the service through this no-argument constructor, so every default is set
	 * here and not passed in.
	 */
	public OBDService() {
		serviceId=1002203823;
		mStartForegroundArgs=new Object[2];
		mStopForegroundArgs=new Object[1];
	    this.lastStage="";
		fuelLevel=0;
		serviceReady=false;
		currentStage="";
		currentRoad="";
		stageCheckInterval=1000*30;
		lastStageTime=0;
		stageReady=false;
		stageStartTime="";
		stageEndTime="";
		maxStageSpeed=25;
		saveStages=false;
		stageTimeEnabled=true;
		airportMode=false;
		rateE1=false;
		rateE2=false;
		rateE3=false;
		rateE4=false;
		rateE5=false;
		rateE6=false;
		rateE7=false;
		rateE8=false;
		customDistanceFee=false;
		autoStart=false;
		zeroRun=false;
		pendingRestart=false;
		lastSpeed=0;
		fixedFare=false;
		fixedPrice=0;
		showHeadWidget=false;
		checkDelay=10000;
		
	}

	/**
	 * Runs on every startService call, and again with a null intent when the system restarts the
	 * service because START_STICKY is returned. It therefore reloads every setting each time but
	 * creates the connection only once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		StringPairHelper.handleFirst( "TaxiMetterOBD", "onStartCommand OBDservice");
		Bundle extras=null;
		// Goes to the foreground before any slower setup; the foregroundShown guard stops repeated
		// starts from reposting the notification.
		showForegroundNotification();
		storage= new DebugPrefs(getApplicationContext());

			try {
			// The intent is null on a sticky restart, which sends control to the settings-only
			// branch below.
			if (intent!=null)
			{
				extras=intent.getExtras();
			}
			} catch (Exception e) {
				Log.e(TAG, "Weird intent null:"+e.toString());
			}
			settings=new Settings2(getApplicationContext(),"SyrazoQuarotec");
			saveStages=settings.hasTrueValue("savestages");

			stageTimeEnabled=settings.isTrueDefault("stagetime");

			showHeadWidget=settings.isTrueDefault("showheadwidget");

			customDistanceFee=settings.hasTrueValue("customdfeeenabed");

			try {
				String btdevice="";
				btdevice=settings.getBtName();
				if (extras!=null)
				{
					// A BTHADP name from the caller replaces and saves the stored device name, but
					// only when both are non-null and they differ.
					String btadp_s=(String)extras.get("BTHADP");
					if (btdevice!=null && btadp_s!=null)
					{
						if (!btadp_s.equals(btdevice))
						{
							settings.setBtDevice(btadp_s, "");
							settings.setBthSaved(true);
							btdevice=btadp_s;

						}
					}
					StringPairHelper.handleFirst( TAG, "getting Extras");
					// Bundle getters return false or 0 for a missing key, so a caller that leaves
					// a key out turns that feature off or sets that value to zero.
					mpgEnabled=extras.getBoolean("MPGEN");
					tempIndicator=extras.getBoolean("INTEMP");
					legacyMode=extras.getBoolean("LEGACY");
					airportMode=extras.getBoolean("AIRPORTMODE");
					rateE1=extras.getBoolean("E1");
					rateE2=extras.getBoolean("E2");
					rateE3=extras.getBoolean("E3");
					rateE4=extras.getBoolean("E4");
					rateE5=extras.getBoolean("E5");
					rateE6=extras.getBoolean("E6");
					rateE7=extras.getBoolean("E7");
					rateE8=extras.getBoolean("E8");
					autoStart=extras.getBoolean("AUTOSTART");
					zeroRun=extras.getBoolean("ZERORUN");
					settings.setBooleanAsString("AUTOSTART", autoStart);
					fixedFare=extras.getBoolean("FIXED");
					fixedPrice=extras.getDouble("FIXEDPRICE");
					StringPairHelper.handleFirst( TAG, "getting Extras 2 mpgen:"+mpgEnabled+" legacy:"+legacyMode);
					litreRate=extras.getFloat("LITRE");
					updateCycle=extras.getInt("UPDATECYCLE");
					fasterUpdates=extras.getBoolean("FASTER");
					StringPairHelper.handleFirst( TAG, "getting Extras 3");
					int fuel_ord=extras.getInt("FUEL");
					// A missing FUEL key gives ordinal 0, the first FuelType; an out-of-range
					// ordinal throws and the outer catch stops the service.
					fuelType=FuelType.values()[fuel_ord];
					multiplier=extras.getFloat("MULTI");
					autoRun=extras.getBoolean("AUTORUN");
					StringPairHelper.handleFirst( TAG, "getting Extras 4");

				}else
				{
					// priceFactor is only reloaded on this path; with extras it keeps its previous
					// value, 1.0 by default.
					mpgEnabled=settings.isMpgMode();
					legacyMode=settings.isMpgLegacy();
					StringPairHelper.handleThird( TAG, "MPG:"+mpgEnabled+" legacy:"+legacyMode);
					tempIndicator=settings.getBooleanPref("INTEMPDisp");
					litreRate=settings.getEngineLitre();
					updateCycle=settings.getUpdateCycle();
					fasterUpdates=false;
					int fuel_ord=settings.getFuelType();
					fuelType=FuelType.values()[fuel_ord];
					autoRun=settings.getBooleanFromStore("autoconnect");
					priceFactor=settings.getDistanceCalObd();
				}

				// A connection that already runs is kept: disconnecting it would save the trip
				// and stop this service.
				if (obdConnection==null)
				{
					obdConnection=new BluetoothService(getBaseContext());
					btDevice=obdConnection.findDevice(btdevice,settings.getBthAddress());
					// autoRun is always reread from the store here, so the AUTORUN extra is
					// replaced once a connection is created.
					autoRun=settings.getBooleanFromStore("autoconnect");
					StringPairHelper.handleFirst( TAG,"extras:"+btdevice+":auto:"+autoRun);
					connectObd();
				}
				IntentFilter filter = new IntentFilter ("com.syrazo.taximetter.obdservice.quarotec");
				try {
					// Unregistering before registering keeps one registration of the receiver
					// across repeated starts.
					LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
					LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,filter);
				} catch (Exception e) {
					try {
						this.stopSelf();
					} catch (Exception e2) {
						Log.e("ErrorOBD", e2.toString());
					}
				}
				Intent i=new Intent(getBaseContext(),QuarotecMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent.getActivity(getBaseContext(), 10, i, PendingIntent.FLAG_IMMUTABLE);
				// headWidgetShown is set before the overlay is built, and a failure to build it is
				// ignored, so the flag can be true without an overlay.
				if (showHeadWidget)
				{
					this.headWidgetShown=true;
					try {
						if(this.headWidget==null)
						{
							this.headWidget= new HeadOverlayView(this);
						}

					} catch (Exception e) {
					}
				}

				// GPS starts last, after the connection and receiver exist, because GpsListener
				// forwards every fix to obdConnection.
				startGpsUpdates();

			} catch (Exception e) {
				// Any exception during setup, including a bad fuel ordinal, ends the service.
				stopSelf();
			}


		return START_STICKY;
	}
	
	
	/**
	 * Removes the overlay and drops the reference so that startHeadWidget builds a new one next
	 * time.
	 */
	public void stopHeadWidget()
	{
		if (this.headWidget!=null)
		{
			this.headWidget.removeOverlay();
			this.headWidget=null;
		}

	}

	/**
	 * Builds the overlay only when none exists, so repeated calls do not stack overlays;
	 * construction errors are ignored.
	 */
	public void startHeadWidget()
	{
		try {
			if(this.headWidget==null)
			{
				this.headWidget= new HeadOverlayView(this);
			}
			
		} catch (Exception e) {
		}

	}
		
	/**
	 * Adds the straight-line distance from the previous fix, in kilometres, to distance. For
	 * example, fixes 500 m apart add 0.5, or 0.5 / 1.61 ≈ 0.31 when the unit is not metric.
	 * Settings2 is rebuilt on each call, so a unit change applies from the next fix on.
	 */
	private void updateDistance(Location currentLocation)
	{
		double distance_tick = 0;
		if (this.previousLocation != null) {
			StringPairHelper.handleFirst( "GPS-SERVICE","Calc dist");
			distance_tick=(currentLocation.distanceTo(this.previousLocation) / 1000.0f);
			StringPairHelper.handleFirst( "GPS-SERVICE","CalcDist:"+distance_tick);
		}
		this.previousLocation = currentLocation;
		settings=new Settings2(getApplicationContext(),"SyrazoQuarotec");
		if (!settings.isMetric()) {
			// kilometres to miles
			if (distance_tick > 0) {
				distance_tick = distance_tick / 1.61;
			}
			this.distance += distance_tick;
		} else {
			this.distance += distance_tick;
			settings.getDoublePref("activerate");
		}
	}

	/**
	 * Makes one check, 10 seconds after onCreate, on the Handler of the thread that created the
	 * service; it does not repeat.
	 */
	private void scheduleDelayedCheck()
	{
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	if(obdConnection!=null)
                	{
                		obdConnection.isConnected();
                	}
                }
        }, 10000);
	}
	
	/**
	 * Handles commands sent on the service action. Stop points are added or removed first; then,
	 * independently, a "state" value is matched exactly against each command name, and any value
	 * not listed is ignored.
	 */
	private BroadcastReceiver commandReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			Bundle extras=intent.getExtras();
			StringPairHelper.handleFirst("ACTIVE-RATE", "RECEIVER");
			if (extras!=null)
			{
					if (extras.containsKey("appendpoint"))
					{
						try {
							JSONObject jobj;

								// A parse failure is logged and skips the add, the save and the
								// send for this point.
								String appendPoint=extras.getString("appendpoint");
								StringPairHelper.handleFirst("StopQuery", "BROADCASR REVEICED 2"+appendPoint);
								jobj=new JSONObject(appendPoint);
								stageRecorder.add(jobj);
								// Saving the stop list after each change lets connectObd restore
								// it when the nokfinalize flag is set.
								storage.putString("temp_stopjson", stageRecorder.getRecords().toString());
								obdConnection.sendJson(jobj);

						} catch (Exception e) {
							Log.e("StopQuery", e.toString());
						}

					}
					else if (extras.containsKey("removepoint"))
					{
						StringPairHelper.handleFirst("StopQuery", "REMOVE FROM JSON "+extras.getString("removepoint"));
						stageRecorder.removeRecordsById(extras.getString("removepoint"));
						storage.putString("temp_stopjson", stageRecorder.getRecords().toString());
					}
					if (extras.containsKey("state"))
					{
						// The "pause" and "resume" handlers are paired: each sets paused and the
						// connection's active flag to the opposite values from the other.
						if (extras.getString("state").compareTo("pause")==0)
						{
							paused=false;
							obdConnection.setActive(true);
							StringPairHelper.handleFirst("TAXI-PAUSE","RECEIVER PAUSE" );
						}else if (extras.getString("state").compareTo("shomehead")==0)
						{
							// Each "shomehead" command flips the overlay on or off.
							if (!headWidgetShown)
							{
								headWidgetShown=true;
                                startHeadWidget();
								
							}else
							{
								stopHeadWidget();
								headWidgetShown=false;
							}
						}
						else if (extras.getString("state").compareTo("split")==0)	{
							obdConnection.stopCounting();
						}

						else if (extras.getString("state").compareTo("spitbyvalue")==0)	{
							double parameter=extras.getDouble("value");
							String desc="";
							try {
								// Bundle.getString returns null rather than throwing for a missing
								// key, so desc can be null here.
								desc=extras.getString("paymentdesc");
							} catch (Exception e) {
							}

							obdConnection.recordPoint(parameter,desc);

						}else if (extras.getString("state").compareTo("addvalue")==0)	{
							double parameter=extras.getDouble("value");
							obdConnection.setSpeed(parameter);

						}
						else if (extras.getString("state").compareTo("removevalue")==0)	{
							double parameter=extras.getDouble("value");
							obdConnection.setDistance(parameter);
						}
						else if (extras.getString("state").compareTo("waiting")==0)	{

							obdConnection.startCounting();

						}
						else if (extras.getString("state").compareTo("airport")==0)	{

							obdConnection.pause();

						}
						else if (extras.getString("state").compareTo("E1")==0)	{
							obdConnection.setStatus("E1");
						}
						else if (extras.getString("state").compareTo("E2")==0)	{
							obdConnection.setStatus("E2");
						}
						else if (extras.getString("state").compareTo("E3")==0)	{
							obdConnection.setStatus("E3");
						}
						else if (extras.getString("state").compareTo("E4")==0)	{
							obdConnection.setStatus("E4");
						}
						else if (extras.getString("state").compareTo("E5")==0)	{
							obdConnection.setStatus("E5");
						}
						else if (extras.getString("state").compareTo("E6")==0)	{
							obdConnection.setStatus("E6");
						}
						else if (extras.getString("state").compareTo("E7")==0)	{
							obdConnection.setStatus("E7");
						}
						else if (extras.getString("state").compareTo("E8")==0)	{
							obdConnection.setStatus("E8");
						}

						else if (extras.getString("state").compareTo("resume")==0)	{

							paused=true;
							obdConnection.setRecording(false);
							obdConnection.setActive(false);
							StringPairHelper.handleFirst("TAXI-PAUSE","RECEIVER RESUME" );
						}

						else if (extras.getString("state").compareTo("stop")==0)	{

							// paused is cleared before the disconnect, so the state is already
							// reset by the time the service stops.
							paused=false;
							obdConnection.disconnect();

						}
						else if (extras.getString("state").compareTo("resumedata")==0)	{

							obdConnection.reset();

						}

						else if (extras.getString("state").compareTo("curodo")==0)	{
							// A missing CURODO key gives 0.
							int odo=extras.getInt("CURODO");
							StringPairHelper.handleFirst("Odometer","MESSAGE:"+odo);
							obdConnection.setMode(odo);
						}
						else if (extras.getString("state").compareTo("activefare")==0)	{
							StringPairHelper.handleFirst("ACTIVE-RATE","SET NEWRATE");
							obdConnection.stopTrip();
						}

					}

			}

		}
	};
	
	/**
	 * Starts an asynchronous reverse geocode with this service as callback, so the result arrives
	 * in onSimpleResult. Any failure is swallowed so that it cannot stop the GPS handler that
	 * calls this method.
	 */
	private void requestGeocode(double lat,double lon)
	{
		try {

			GeoLookupTask geoTask = new GeoLookupTask(getApplicationContext(),false,false);
			geoTask.callback=this;
			Double[] geoParams =new Double[5];
			geoParams[0]= lat;
			geoParams[1]= lon;
			geoParams[2]=2.0;
			geoParams[3]=0.0;
			geoParams[4]=0.0;
			geoTask.execute(geoParams);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Left empty; stage detection is driven only by onSimpleResult.
	 */
	@Override
	public void onResult(List<Address> addresses, boolean preview, String original) {
	}

	@Override
	public void onPartialResult(List<Address> addresses, boolean preview, String original) {
		
	}

	/**
	 * Called through ObdTaxiThread.SaveListener, which connectObd registers by passing this. It
	 * removes the notification and ends the service, but only if the notification was shown.
	 */
	@Override
	public void onSaveReady() {
		try {
			stopForeground(true);
			if (foregroundShown)
			{
				stopSelf();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Starts a new stage when the first word of the road differs from currentRoad and the HH:mm
	 * time differs from stageStartTime. For example, "Main Street 12" after "Oak Road" at 10:15
	 * gives stage "Main Street 12", road "Main" and start "10:15". With stage time disabled
	 * stageStartTime stays "", so only the road is compared.
	 */
	@Override
	public void onSimpleResult(List<Address> addresses, String road) {
		Date date=new Date();
		SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm");
		String addedTime=dateFormat.format(date);
		
		if (addresses.isEmpty())
			stageReady=false;
		else
		{
			if (road!=null && road.length()>0)
			{
				// The tag is sent whenever the full road text changes, even when the first word
				// and so the stage stay the same.
				if (!lastStage.equals(road))
				{
					this.obdConnection.setTag(road);
				}
				lastStage=road;
				String[] roadname=road.split(" ");
				if (!roadname[0].contentEquals(currentRoad)&& !addedTime.contentEquals(stageStartTime))
				{

					currentStage=road;
					if (stageTimeEnabled)
					{
						stageStartTime=addedTime;
					}else
					{
						stageStartTime="";
					}
					currentRoad=roadname[0];
					stageReady=true;


				}
			}


		}
	}
	
	/**
	 * Runs before the first onStartCommand, so both recorders exist before connectObd restores
	 * saved records into them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		showForegroundNotification();
		try {
			mSetForeground = getClass().getMethod("startForeground",
			        mSetForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
			        mStopForegroundSignature);
				} catch (NoSuchMethodException e) {
					mSetForeground = mStopForeground = null;
				}

		
		routeRecorder=null;
		routeRecorder=new RouteRecorder(this);
		stageRecorder=new StopRecorder(this);

		StringPairHelper.handleFirst("TaxiMetterOBD", "OBDService Created");
		// Scheduled from onCreate, so it runs only once for each service instance.
		scheduleDelayedCheck();
	}
	
	
	
	/**
	 * Tears down in order: overlay, GPS listener, OBD connection, a "stop" broadcast to the front
	 * end, then the command receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("TaxiMetterOBD", "DESTROY SERVICE");
		if(this.headWidget!=null)
		{
			this.headWidget.removeOverlay();
			this.headWidget=null;
		}
		this.updateOwnLocation();
		paused=false;

		try {
			StringPairHelper.handleFirst(TAG, "Remove this listener");
			// The LocationManager is fetched again because the field may be null; a null
			// gpsListener or a failure is caught and logged.
			locationManager=(LocationManager) this.getSystemService(LOCATION_SERVICE);
			locationManager.removeUpdates(gpsListener);
			locationManager=null;
		} catch (Exception e) {
			Log.e(TAG, "Listener NULL");
		}


		if (obdConnection!=null)
		{
			StringPairHelper.handleFirst(TAG, "STOP");
			try {

				obdConnection.disconnect();
				obdConnection=null;
			} catch (Exception e) {
				Log.e(TAG, "OBD SERVICE SEND FAIL 2!");
				Log.e(TAG, e.toString());
			}
			// The "stop" broadcast is only sent when a connection existed at destroy time.
			try {
				Intent i=new Intent();
				i.setAction("com.syrazo.taximetter.quarotec.front");
				i.putExtra("state", "stop");
				LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			} catch (Exception e) {
			}
			routeRecorder=null;
			System.gc();
		}
		stopForeground(true);
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
		} catch (Exception e) {
			Log.e(TAG,"Err: "+e.toString());
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Passes the whole configuration to the connection in one call, with this as both the
	 * location-related argument and the save listener. A failure marks the meter as not running
	 * and broadcasts "stop". Afterwards the records saved by a previous run are restored or
	 * cleared, and the distance counters are zeroed.
	 */
	private void connectObd()
	{
		StringPairHelper.handleFirst(TAG, "initAll");
		StringPairHelper.handleFirst(TAG, "start BTH connect");
	    try {
	    	obdConnection.connect(btDevice,null, priceFactor, mpgEnabled,tempIndicator, legacyMode, litreRate, updateCycle,fasterUpdates,fuelType.ordinal(),this,airportMode,fixedFare,fixedPrice,this,rateE1,rateE2,rateE3,rateE4,rateE5,rateE6,rateE7,rateE8,customDistanceFee,zeroRun);
			settings.setRunning(true);
			
		} catch (Exception e) {
	    	Log.e(TAG, e.toString());
			Log.e(TAG, "OBD SERVICE SEND FAIL!");
			settings.setRunning(false);
			Intent i=new Intent();
			i.setAction("com.syrazo.taximetter.quarotec.front");
			i.putExtra("state", "stop");
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
		
		// With nokfinalize set, the route, stage addresses and stops are restored in that order,
		// and a missing or invalid JSON string skips the remaining parts. Otherwise only
		// temp_route is cleared; the saved stage and stop strings are left in place.
		if(settings.getBooleanFromStore("nokfinalize"))
		{
			try {
				JSONArray routejson;

				routejson = new JSONArray(storage.getString("temp_route"));
				routeRecorder.setRecords(routejson);
				 JSONArray stagejson = new JSONArray(storage.getString("temp_stage"));
				 routeRecorder.setAddresses(stagejson);
				 JSONArray stopjson = new JSONArray(storage.getString("temp_stopjson"));
				 stageRecorder.setRecords(stopjson);
				StringPairHelper.handleFirst("RESUME", routejson.toString());
			} catch (Exception e) {
				Log.e("TaxiMetter", "Fail resume route json");
			}
		}else{
			storage.putString("temp_route","");
		}
		savedDistance=0;
		distance=0;

	}
	/**
	 * Resets lastOwnLocationTime at most once every ownLocationInterval, and only while "logedin"
	 * is true. On the first call lastOwnLocationTime is 0, so the delta is the current epoch time
	 * and always passes.
	 */
	private void updateOwnLocation()
	{
		try {
			if(settings.getBooleanFromStore("logedin"))
			{
				long now = System.currentTimeMillis();
				long delta=now - this.lastOwnLocationTime;
				if (delta >= this.ownLocationInterval) {
					StringPairHelper.handleFirst("OWNLOC","update own location "+delta +">="+this.ownLocationInterval);
					this.lastOwnLocationTime = now;
				}
			}
		} catch (Exception e) {
		}		
	}


	/**
	 * Handles each GPS fix: forwards it to the connection, updates distance and fare, checks
	 * own-location timing and stage geocoding, samples the route, persists it, and broadcasts the
	 * route, position and bearing. Every step has its own try block, so one failing step does not
	 * skip the others.
	 */
	private class GpsListener implements LocationListener
	{
		 
        @Override
        public void onLocationChanged(final Location loc)
        {
        	StringPairHelper.handleFirst("GEO","Location:"+ loc.getLongitude()+":"+loc.getLatitude());
            lastLocation=loc;
            if (obdConnection!=null)
			{
				obdConnection.updateLocation(loc);
			}

			// Fixes without speed neither add distance nor move previousLocation, so the next
			// speed-bearing fix measures from the last one that had speed.
			if (loc.hasSpeed()) {
				updateDistance(loc);
				if (obdConnection!=null)
				{
					// The fare receives the running total, not the increment from this fix.
					obdConnection.setFare(distance);
				}
			}

			try {
				boolean loged=settings.getBooleanFromStore("logedin");
				if(loged)
				{
					long now = System.currentTimeMillis();
					long delta=now - lastOwnLocationTime;
					StringPairHelper.handleFirst("OWNLOC","Delta:"+delta);
					if (delta >= ownLocationInterval) {
						StringPairHelper.handleFirst("OWNLOC","update own location "+delta +">="+ownLocationInterval);
						lastOwnLocationTime = now;
					}
				}
			} catch (Exception e) {
				Log.e("OBDService", e.toString());
			}
			try {

				StringPairHelper.handleFirst("GeoHelper", "OBD STAGE ADD");
				if (routePoints == null)
				{
					routePoints=new ArrayList<GeoPoint>();
				}
				routePoints.add(new GeoPoint(loc.getLatitude(), loc.getLongitude()));

				try {
					long now = System.currentTimeMillis();
					long delta=now - lastStageTime;
					StringPairHelper.handleFirst("GeoHelper", "Delta:"+delta);
					// A geocode is requested at most every 30 s, only when stages are saved and
					// speed is at most 25 m/s. lastStageTime only advances when a request is made,
					// so a fast-moving car is retried on the next fix.
					if ((delta >= stageCheckInterval)&&saveStages) {
						StringPairHelper.handleFirst("GeoHelper", "update own location "+delta +">="+stageCheckInterval);

						if (loc.getSpeed()<=maxStageSpeed)
						{
							lastStageTime=now;
							requestGeocode(loc.getLatitude(),loc.getLongitude());
						}
					}
				} catch (Exception e) {
					Log.e("OBDService", e.toString());
				}
				try {
					long now = System.currentTimeMillis();
					double delta_minutes=(now - lastIntervalTime)/60000.0;
					// A record is only written while moving, but the timer advances even when
					// stationary. The stageReady flag is consumed by the first record after a new
					// stage.
					if (delta_minutes >= intervalMinutes) {
						StringPairHelper.handleFirst("INTERVAL", "PUSH REDCORD");
						if (loc.getSpeed()>0.0f)
						{
							routeRecorder.addRecord(loc, loc.getSpeed(),currentStage,stageStartTime,stageReady);
							stageReady=false;
						}
						lastIntervalTime = now;
					}

					if (loc.getSpeed()>0.0f)
					{
						StringPairHelper.handleFirst("INTERVAL", "OLD INTERVAL:"+intervalMinutes+"Speed:"+loc.getSpeed());
						// Sets the interval to 10 / speed minutes, with speed in m/s: 10 m/s gives
						// 1 minute, 5 m/s gives 2 minutes and 20 m/s gives 0.5 minutes. The new
						// value only takes effect at the next check.
						intervalMinutes=20/(2*loc.getSpeed());
						StringPairHelper.handleFirst("INTERVAL", "NEW INTERVAL:"+intervalMinutes);
					}
				} catch (Exception e) {
					Log.e("OBDService", e.toString());
				}
				try {
					// Saving on every fix lets a later connectObd restore the route and stages
					// when nokfinalize is set.
					storage.putString("temp_route", routeRecorder.getRecords().toString());
					storage.putString("temp_stage",routeRecorder.getAddresses().toString());
					storage.putString("temp_end_gps", ""+ loc.getLatitude()+","+loc.getLongitude());
				} catch (Exception e) {
					Log.e("OBDService", e.toString());
				}
				Intent out = new Intent();
				out.setAction("com.syrazo.taximetter.quarotec.front");
				// The whole route is encoded again at precision 5 on every fix.
				out.putExtra("route", PolylineEncoder.encode(routePoints, 5));
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(out);

				Intent location = new Intent();
				location.setAction("com.syrazo.taximetter.quarotec.front");
				location.putExtra("carlocation", loc);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(location);
			} catch (Exception e) {
				Log.e("GEO", "Err:", e);
			}

            try {
    			StringPairHelper.handleFirst("TaxiMetterGPS", "TRY GET PEARING");
    			// Only fixes that report a bearing produce a heading broadcast.
    			if (loc.hasBearing())
				{
					float degree=loc.getBearing();
    				StringPairHelper.handleFirst("TaxiMetterGPS", "IN:"+degree);
                    Intent out2 = new Intent();                 
    				out2.setAction("com.syrazo.taximetter.quarotec.front");
                    out2.putExtra("headig", Float.toString(degree));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(out2);
				}
			} catch (Exception e) {
				Log.e("OBDService", e.toString());
			}

        }
 
        @Override
        public void onProviderDisabled(String provider)
        {
        }
 
        @Override
        public void onProviderEnabled(String provider)
        {
        }
 
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

	
	/**
	 * Listens only when GPS or network location is enabled, and then subscribes to the GPS
	 * provider alone, at intervals of at least 2000 ms and 10 m. If neither provider is enabled no
	 * listener is added, and only a later onStartCommand tries again. A missing permission throws,
	 * and the exception is caught and logged.
	 */
	private void startGpsUpdates(){
		StringPairHelper.handleFirst("GEO", "ActiveGPS");
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, false);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)||locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			StringPairHelper.handleFirst("GEO", "ActiveGPS 1");
			try{
				if (gpsListener==null)
				{
					gpsListener=new GpsListener();
				}
				locationManager.getLastKnownLocation(provider);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, gpsListener);
				StringPairHelper.handleFirst("GEO", "ActiveGPS 3");
			}catch (Exception e)
			{
				Log.e("GEO","ActiveGPS error");
			}
		}
		
	}
	
	
	
	/**
	 * Posts the ongoing notification once; tapping it opens QuarotecMainActivity in a new, cleared
	 * task. foregroundShown is set only after startForeground returns, so a failure leaves it
	 * false and a later call tries again.
	 */
	private void showForegroundNotification()
	{
		if (!foregroundShown)
		{
			Intent i=new Intent(this,QuarotecMainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi= PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            startForeground(1948321931,new NotificationCompat.Builder(this, "19483219291")
	        		.setSmallIcon(R.drawable.ic_taxi)
	        		.setContentTitle(getString(R.string.statusBarTitleText))
	        		.setContentText(getString(R.string.statusBarTextFindOBD))
					.setOnlyAlertOnce(true)
	        		.setContentIntent(pi)
	        		.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse)))
					.setPriority(Notification.PRIORITY_MAX)
					.build());
			foregroundShown=true;
		}

	}
}
