package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import app.quarotec.sync.RestPostTask;
import app.debug.DebugPrefs;
import app.fare.TaxiReceipt;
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
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import java.util.List;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import taxi.account.LoginTask;
import taxi.account.StatusTask;

/**
 * Main activity of the meter. It takes status and measurement bundles, turns them into fare,
 * distance, speed and engine readouts, and also serves as the listener for the many dialogs,
 * fragments, tasks and the tracker service it implements.
 */
public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener, MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener, FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener, PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener, ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {
    public static Settings2 settings;
    FloatingActionButton floatingButton;
    public MapView mapView;
    public TaxiReceipt currentTrip;
    private Location lastLocation;
    MyLocationNewOverlay myLocationOverlay;
    public AudioHelper audioHelper;
    public long startTime;
    public long elapsedTime2;
    public int counter = 0;
    public String driverNote = "";
    private final Thread appMonitorThread;
    private boolean isLoaded;
    public long elapsedTime;
    public boolean isTollRoad;
    private boolean autoFollow;
    public boolean stateFlag;
    public boolean running;
    private boolean isWaiting;
    private boolean hasDiscount;
    public boolean isSoundOn;
    public boolean taxiMode;
    private double lastDistance;
    private double currentFee;
    private double lastDistance2;
    public double activeRate;
    private final List<Double> altitudes;
    private final List<Double> rateHistory;
    private final List<Integer> accuracyList;
    private final boolean configFlag;
    private final BroadcastReceiver broadcastReceiver;
    public String infoText;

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


                if (settings.isMetric()) {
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
                    currentFee = currentFee + Double.valueOf(Double.valueOf(doe) * activeRate);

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
                settings.setBooleanAsString("layover", true);
                showReceipt(true, false);
                if(running) {
                    // When both apply, the toll split runs instead of the sound split.
                    if (running && isTollRoad) {
                        handleTollSplit();
                    } else if (running && isSoundOn) {
                        handleSoundSplit();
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

                if (settings.isMetric() && !bundle.getString("speed").contains("0,0") || !bundle.getString("speed").contains("0,00")) {
                    //km
                    double tmpValueKm = Double.valueOf(bundle.getString("speed"));
                    // Multiplying by 3.6 turns m/s into km/h: 10 m/s shows as 36.
                    tmpValueKm = tmpValueKm * 3.6;
                    String speedKm = String.format("%.0f", tmpValueKm);

                    sbtxt.setText(speedKm);

                } else if (!bundle.getString("speed").contains("0,0") || !bundle.getString("speed").contains("0,00")) {
                    double tmpValueM = Double.valueOf(bundle.getString("speed"));
                    tmpValueM = tmpValueM * 1.609;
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
                    if (settings.isMetric()) {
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
                // 9.0 give 8.0L, and that mean is also passed to updateAverage.
                if (altitudes.size() == 3) {
                    for (Double value : altitudes) {
                        ecoValue = ecoValue + value;
                        StringPairHelper.handleFirst("ECO", "loop mpg:" + ecoValue);
                    }
                    altitudes.clear();
                    ecoValue = ecoValue / 3;
                    mpgdisp.setText(String.format("%.1f", ecoValue) + "L");
                    updateAverage(ecoValue);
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
                updateAverage(xRpm);
                rpmText.setText(String.valueOf(xRpm));

            } else if (bundle.containsKey("obdTEMP")) {
                String finalTmpValue = "";
                int xTemp = bundle.getInt("obdTEMP");


                if (settings.isMetric()) {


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
                if (settings.isMetric()) {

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

                if (settings.isMetric()) {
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
                    settings.setDoublePref("lastlat", tmpLoc.getLatitude());
                    settings.setDoublePref("lastlong", tmpLoc.getLongitude());
               }
                updateLocation(tmpLoc, false);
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
     * The map moves only while autoFollow is on. The point is added to the track only after
     * loading has finished.
     */
    private void jumpToPoint(GeoPoint xLoc) {
        String modeJump = "JUMP TO:" + xLoc.toString();
        if (autoFollow) {
            try {
                mapView.getController().animateTo(new GeoPoint(xLoc));
                mapView.invalidate();
                if (isLoaded) {
                    appendTrackPoint(xLoc);
                }
            } catch (Exception xFlat) {
                // An animation or track error is reported and does not reach the caller.
                reportError("UPDATELOCATEION", xFlat.toString());
            }
        }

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
            locationProvider.addLocationSource("network");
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
                showPaymentMessage("SumUp", getString(R.string.paymentok) + " " + message + " " + txCode, false);
                finishReceipt(txCode,"success");
                try {
                    String tmpXMerchant = settings.getStringOr("merchantid", "");
                    TripDatabase xDB = TripDatabase.getInstance(this);
                    // The stored receipt is keyed by elapsedTime2, so that field must still refer
                    // to the trip being paid.
                    xDB.updateReceiptPaymentCodes(elapsedTime2, txCode, tmpXMerchant);
                    String checkDataXData = xDB.getReceipt(elapsedTime2);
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
                showPaymentMessage("SumUp", getString(R.string.paymentnok), true);
                finishReceipt(txCode,"failed");
                break;
            case 9:
                showPaymentMessage("SumUp", getString(R.string.paymentdublicate), true);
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


            for (counter = 0; counter < mapView.getOverlays().size(); counter++) {

                mapView.getOverlays().remove(counter);


                String tmpClass = "LAYERCLASS:" + mapView.getOverlays().get(counter).getClass().toString();
                if (mapView.getOverlays().get(counter).getClass().toString().contains("Polyline")) {
                    StringPairHelper.handleFirst("REMOVEROUTES", "Remove Polyline");
                    mapView.getOverlays().remove(counter);

                }
                if (mapView.getOverlays().get(counter) != null && mapView.getOverlays().get(counter).getClass().toString().contains("MyItemizedOverlay")) {
                    mapView.getOverlays().remove(counter);

                }
            }
        } catch (Exception ex) {
            // Failures are both logged under NAV2 and passed on to reportError.
            Log.e("NAV2", "Erro close nav! " + ex.toString());
            reportError("NAV2", ex.toString());
        }
    }

}
