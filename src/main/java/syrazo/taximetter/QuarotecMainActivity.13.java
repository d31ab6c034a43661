package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import app.alerts.CameraAlertListener;
import app.taxi.EarningsFetchTask;
import app.export.FirebaseDriverStore;
import app.fare.FareSettings;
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
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import partner.PartnerInfo;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.quarotec.sync.RestPostTask;
import quanetro.tariff.TariffDisplay;
import tariff.TariffState;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

/**
 * Main screen. It receives callbacks from its fragments, background tasks, dialogs and the tracker
 * service.
 */
public class QuarotecMainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DatePickers.DriveEventListener, MapListener,
        SettingsFragment.SettingsListener,
        AboutFragment.CloseListener,
        TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener,
        LoginFragment.LoginListener,
        NavigationFragment.NavigationListener,
        PointListFragment.PointListListener,
        KmlReadyListener,
        KmlLoadedListener,
        OdometerFragment.OdometerListener,
        RestPostTask.PostListener,
        AccountManagerCallback<Bundle>,LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener,
        ExtraTaxesFragment.SellFragmentListener, ShiftDialog.ShiftListener,
        WorkTimeDialogs.RefreshListener,
        SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {

    /**
     * Static, so it outlives this activity instance and is shared with any other instance in the
     * process.
     */
    public static Settings2 settings;
    public static boolean subscribed;
    private PowerManager.WakeLock fullWakeLock;
    private boolean fragmentOpen;
    FloatingActionButton driveFab;
    FloatingActionButton appendPointButton;
    FloatingActionButton floatingButton;
    FloatingActionButton fab2;

    public boolean cloudEnabled;

    public MapView mapView;
    private FolderOverlay overlayItems;
    public NotificationManager notificationManager;

    public Location lastLocation;

    private CameraAlertListener dbHelper;

    private FirebaseAuth firebaseAuth;

    MyLocationNewOverlay myLocationOverlay;

    private FirebaseDriverStore apiClientA;
    private FirebaseDriverStore apiClientB;

    public TariffDisplay fareCalculator2;

    public Fragment currentFragment2;

    public int counter = 0;

    /**
     * Besides the map zoom, this also holds the break length in minutes chosen in onBreakToggled.
     */
    int zoomLevel = 15;

    String planType = "FREE";

    public String driverNote = "";
    public String driverName = "";

    public double fixedPriceValue = 0.0;

    private final Thread workerThread;
    private boolean isLoaded;
    public final int initialMode;

    private boolean autoFollow;
    private boolean drawing;
    private boolean isConnectedGps;

    public boolean running;
    private boolean navigating;
    public boolean airportMode;
    public boolean taxiMode;
    public int priceMode;
    public ArrayList<String> extraFeeList;
    private double currentAmount;
    public double[] coordinates;
    public double[] coordinates2;
    public double activeRate;
    private final List<Double> valueHistory;
    public boolean checkBox;

    public String lastReceiptId;

    // Stops the GPS service off the UI thread
    private class StopGpsServiceTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            Intent intent = new Intent(getBaseContext(), FusedGPSService.class);
            getBaseContext().stopService(intent);
            return null;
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
        settings.setBooleanAsString("showheadwidget",false);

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
        TariffState.clear(settings,this);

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
            fab2.hide();
        } catch (Exception e) {
            reportError(e.toString(),"fab");
        }

        if (settings.hasTrueValue("taximode")) {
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

        if (settings.hasTrueValue("taximode")) {

            if (settings.hasTrueValue("transpondermode")) {

                mtext.setVisibility(View.VISIBLE);

                planType = settings.getStringOr("taxidstate", "FREE");

            } else  {
                mtext.setVisibility(View.VISIBLE);
                mtext.setText(R.string.taxi_free);
                planType = "FREE";
                settings.saveString("taxidstate", "FREE");

            }

            try {

                airportMode = false;//init airport mode false every new ride.

                try {
                    fareCalculator2.setModes(false, false, false, priceMode, activeRate);
                } catch (Exception e) {

                }

                // Falls back to 0 when "minfare" is unset. airportMode was cleared just above, so
                // this is the plain minfare here.
                double airPortValue = 0;
                try {
                    airPortValue = settings.getDoubleOr("minfare", 0);

                    if (airportMode) {

                        double airportMin = settings.getDoubleOr("airportmin", 0.0);
                        airPortValue = airportMin;
                    }
                } catch (Exception e) {

                }

                String receiptId =  getString(R.string.airport);

                fareCalculator2.setupExtras(receiptId, true, extraFeeList, settings, airPortValue);
                // priceMode 20 is treated as night mode, as in nightMode further down.
                fareCalculator2.showTariff(priceMode == 20, airPortValue, activeRate);
            } catch (Exception e) {

            }
        }  else {

            if (mtext != null) {
                mtext.setVisibility(View.GONE);
            }

            sendLocationPost();
        }



        //zoom back

        centerMap(lastLocation, true);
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
                settings.saveString("temptrack", driverName);
            } catch (Exception e) {

            }
        }
        StringPairHelper.handleFirst("TaxiMetter", "STOP Pressed");
        // The running flag is cleared and persisted only here. Checks of running above this line
        // still see the ride as active.
        running = false;
        settings.setRunning(running);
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
        if (!settings.isOdb()) {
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



        settings.saveBoolean("nokfinalize", false);

        updateTaxiLayout();

        boolean nightMode = false;

        if (priceMode == 20) { nightMode = true;}

        double airPortValue = 0;
        try {

            airPortValue = settings.getDoubleOr("minfare", 0);

            if (airportMode) {

                double airportMin = settings.getDoubleOr("airportmin", 0.0);
                airPortValue = airportMin;
            }
        } catch (Exception e) {

        }


        fareCalculator2.showTariff(nightMode, airPortValue, activeRate);
        TariffState.store(settings,this, airPortValue);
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
        String myValue = settings.getStringOr(id1,"");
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

        restoreMainView();

        popAllFragments();


        refreshDriveState();

        toggleFragmentView(false);



    }


    /**
     * Picks the night set (coordinates2, night prices) when priceMode is 20 and the day set
     * otherwise. Both arrays need at least four entries. The T values are strings formatted with
     * the default locale, so 1.5 becomes "1.50", or "1,50" where the comma is the decimal mark.
     * Prices go in as numbers, and currency defaults to "EUR".
     */
    public String buildTariffJson () {

        String timeNight1 = String.format("%.2f",coordinates2[0]);
        String timeNight2 = String.format("%.2f",coordinates2[1]);
        String timeNight3 = String.format("%.2f",coordinates2[2]);
        String timeNight4 = String.format("%.2f",coordinates2[3]);


        String timeDay1 = String.format("%.2f",coordinates[0]);
        String timeDay2 = String.format("%.2f",coordinates[1]);
        String timeDay3 = String.format("%.2f",coordinates[2]);
        String timeDay4 = String.format("%.2f",coordinates[3]);

        String currency = "EUR";

        currency = settings.getStringOr("taxicurrency","EUR");

        double basePriceDay = settings.getDoublePref("taxibaseprice");
        double basePriceNight = settings.getDoublePref("taxibasenightprice");
        double wait = settings.getDoublePref("taxiwaitingprice");
        double airportPrice = settings.getDoublePref("taxiairport");

        double min = settings.getDoublePref("minfare");

        double amountDayPerMinute = settings.getDoublePref("taxitimeprice");
        double amountNightPerMinute = settings.getDoublePref("taxitimepricenight");

        double airportMin = settings.getDoublePref("airportmin");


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
                startShiftBreak(waitInMilliSeconds);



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
            if (subscribed || settings.hasTrueValue("unlimit")) subscriber = true;

            if (subscriber == false) {
                Log.e("TRACKINFIREBASE", "NO SUBS");
                return;
            }

            Log.e("TRACKINFIREBASE","SUBS");


            // Anonymous sign-in is tried only when there is no FirebaseAuth and online state is
            // "1". A failure is only logged, and the method carries on.
            if ((firebaseAuth == null ) && (   settings.getStringOr("onlinestate","0").equals("1") )) {
                Log.e("TRACKINFIREBASE","AUTH NULL");
                   try {
                       signInAnonymously();
                   } catch(Exception e) {
                       Log.e("TRACKINFIREBASE",e.toString());

                   }


            };

            // The driver store is created once, on first use, and then reused on later calls.
            if ((taxiMode == true) && (apiClientA == null)) {

                apiClientA = new FirebaseDriverStore(AppUtils2.getDriverPath(this, settings), "online_drivers");


            }


            if (apiClientA != null) {

                new DeviceInfo(this);
                DeviceInfo.refresh();

                settings.getBooleanOr("taxiuid", false);
                String smsPhone = settings.getStringOr("smsphone", "");
                String onlineState = settings.getStringOr("onlinestate", "0");
                settings.getBooleanOr("taxicoinfo", false);
                Map<String,String> partnerInfo = PartnerInfo.values;

                    String tempId = settings.getStringOr("temptrack", "");
                    String permanentLoc = settings.getStringOr("permanenfollow", "");

                    Boolean interval = settings.hasTrueValue("justfollowme");

                    if (taxiMode == false) {
                        interval = true;
                    }
                    String tariffString = buildTariffJson();


                    String fleetId = settings.getStringOr("fleetid","");
                    AppUtils2.getDeviceId(this);

                Log.e("TRACKINFIREBASE","MSG CENTR:"+settings.getStringOr("onlinestate","0"));
                Log.e("TRACKINFIREBASE","STATUS:"+planType + " Follow:"+interval);
                 // The stored location is cleared unless all three hold: online state is "1",
                 // planType is "FREE" and "justfollowme" is off.
                 if (!settings.getStringOr("onlinestate", "0").equals("1") || !"FREE".equals(planType) || interval == true) {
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


}
