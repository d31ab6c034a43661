package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DateUtil;
import app.util.PermissionHelper;
import app.util.StringPairHelper;
import app.fare.RideInfo;
import app.fare.TaxiReceipt;
import app.prefs.EventLogger;
import app.prefs.HudTextStyler;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.taxi.EarningsFetchTask;
import app.worktime.ShiftStore;
import app.worktime.WorkTimeDialogs;
import app.mapping.PoiRequestTask;
import app.quarotec.sync.RestPostTask;
import app.quarotec.sync.TransactionPostTask;
import app.quarotec.sync.TransactionPostTask2;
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
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import tariff.meter.FareMode;
import syrazo.taximetter.services.TrackerService;
import syrazo.worktime.models.Statics;
import java.util.ArrayList;
import java.util.List;

import shifts.ShiftRecord;
import users.UserDatabase;
import debug.DebugPrefs;
import analytics.Analytics;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;

// Main activity of the taxi meter: map, driving controls and the screens shown as fragments.
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener,
        MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener, FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener, PointListFragment.PointListListener
        , KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener,StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener , ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {


    FloatingActionButton fab;
    public MapView mapView;
    private FolderOverlay folderOverlay;
    public Location lastLocation;
    public boolean running;
    public boolean taxiMode;
    public double activeRate;
    private final List<Double> rateHistory;
    public boolean isLocationOn;
    public boolean hideSplash;
    public static boolean subscribed;
    public static Settings2 settings;
    private PowerManager.WakeLock wakeLock;
    public Fragment currentFragment2;
    private boolean fragmentOpen;
    public TaxiReceipt currentTrip;
    public boolean fixedPrice = false;
    public double fixedPriceValue = 0;
    private final long creationTime;
    private long lastFixTime;
    private final float minAccuracy;
    private final float maxAccuracy;
    private long lastCoinCheckTime;
    private final Thread workerThread;
    private final Thread monitorThread;
    FloatingActionButton floatingButton;
    private final double homeLatitude;
    private boolean saveInProgress;
    private boolean navigating;
    private double currentFee;
    RideInfo fareCalculator;
    private boolean autoFollow;
    private long lastPingTime;
    private Dialog breakDialog;




    private void showFixedMode(){

        AppCompatButton delBtn = findViewById(R.id.bigStopButton);
        AppCompatButton btnWorkDrive = findViewById(R.id.startWorkDrive);
        AppCompatButton btnPrivDrive = findViewById(R.id.startPrivateDrive);
        AppCompatButton startBtn = findViewById(R.id.bigStartButton);

        setFareMode(FareMode.NORMAL);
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
            settings.setWorkDrive(false);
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
     * does; otherwise it shows the main screen.
     */
    public void chooseNextScreen()
    {
        if(taxiMode && AppUtils2.isLocationMocked(QuarotecMainActivity.this.getApplicationContext()))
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
                if(taxiMode && settings.hasTrueValue("shiftrun"))
                {
                    openNavigate();
                }
                else if(taxiMode)
                {

                    showMainScreen();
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
        settings.setBooleanPref("showterms",false);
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
            String userName = db.getDriverName(settings.getStringValue("taxidriver",false));
            TextView uDisp = (TextView) findViewById(R.id.current_user);
            if (!settings.hasTrueValue("shiftrun"))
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
        // The flag is cleared before logout, so the automatic logout happens once per flagged
        // shift end.
        if(settings.getBooleanFromStore("shiftlogin"))
        {
            settings.setBooleanAsString("shiftlogin",false);
            AppUtils.showToast(getString(R.string.logged_out), QuarotecMainActivity.this);
            logout();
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
            if(isBatteryOptimized(this.getApplication()))
            {
                setBackgroundTracking(false);
            }
            else
            {
                setBackgroundTracking(true);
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
        if(!settings.getBooleanFromStore("spcshow"))
        {
            showSpcPrompt(false);
        }
    }
    @Override
    public void onEndShift()
    {

        Fragment newFragment = null;
        WorkTimeDialogs dialogs = new WorkTimeDialogs(this,newFragment,true, this);

        Settings2 settings2 = new Settings2(this, "SyrazoQuarotec");

        int startKM = 0;
        int endKM = 0;

        String startTime = DateUtil.formatTime( settings2.getStringValue("shiftstart", false));
        String endTime = DateUtil.formatTime( settings2.getStringValue("shiftend", false));


        String userName = settings2.getStringOr("taxidriver","admin");

        java.util.Calendar startShiftCal = DateUtil.parseCalendar( settings2.getStringValue("shiftstart", false),false);
        int startShiftYear = startShiftCal.get(java.util.Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. Month 2 becomes "03", and day 5 becomes "05"
        // after the %02d padding.
        int startShiftMonth = startShiftCal.get(java.util.Calendar.MONTH)+1;
        int startShiftDay = startShiftCal.get(java.util.Calendar.DAY_OF_MONTH);

        String startShiftDate = DateUtil.toDisplayDate(startShiftYear+"-"+String.format("%02d",startShiftMonth)+"-"+String.format("%02d",startShiftDay));
        String startTimeStamp = startShiftDate+" "+startTime;

        java.util.Calendar endShiftCal = DateUtil.parseCalendar( settings2.getStringValue("shiftend", false),false);


        int endShiftYear = endShiftCal.get(java.util.Calendar.YEAR);
        // Here the month stays zero-based (January is 0) and goes to DateUtil.monthName, so the
        // end date string is built differently from the start date.
        int endShiftMonth = endShiftCal.get(java.util.Calendar.MONTH);
        String endShiftMonthString = DateUtil.monthName(endShiftMonth);

        int endShiftDay = endShiftCal.get(java.util.Calendar.DAY_OF_MONTH);

        String endShiftDate = DateUtil.toDisplayDate(endShiftYear+"-"+endShiftMonthString+"-"+endShiftDay);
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
            hours = DateUtil.toHours(DateUtil.durationBetween(startTimeStamp, endTimeStamp));
        }
        catch (Exception e)
        {

        }

        String breaks=settings2.getStringOr("shift_breaks","");

        // The start timestamp fills three of the time fields of the record.
        ShiftRecord pass = new ShiftRecord(0, "",startTimeStamp, startTimeStamp ,startTimeStamp,endTimeStamp,breaks, "",0.0f,hours, "", userName,startKM,endKM,"none", AppUtils2.getDeviceId(),json);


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
        refreshDriveState();
        popAllFragments();
        updateDriveViews();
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
            notificationManager.notify(AppUtils2.getNotificationId(), builder.build());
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
                this.setFareMode(FareMode.NORMAL);
            }
        }
        else
        {
            settings.setWorkDrive(false);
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
            this.setFareMode(FareMode.RUNNING);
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
            if(settings.getBooleanPref("MPGDisp"))
            {
                HudTextStyler.setHighlighted(mpgDisp);
                mpgDisp.setText(getString(R.string.mpg_disp_default));

            }
            else
            {
                HudTextStyler.setNormal(mpgDisp);
                mpgDisp.setText(getString(R.string.mpg_disp_default));
            }

            if(settings.getBooleanPref("TEMPDisp"))
            {
                StringPairHelper.handleFirst("TaxiMEtter","SET TEMP DISPLAYS ON");
                HudTextStyler.setHighlighted(tempDisp);
                tempDisp.setText(getString(R.string.temp_disp_default));
            }
            else
            {
                HudTextStyler.setNormal(tempDisp);
                tempDisp.setText(getString(R.string.temp_disp_default));
            }

            if(settings.getBooleanPref("INTEMPDisp"))
            {
                HudTextStyler.setHighlighted(inTempDisp);
                if(inTempDisp != null)
                { inTempDisp.setText(getString(R.string.temp_disp_default));}

            }
            else
            {
                HudTextStyler.setNormal(inTempDisp);
                if(inTempDisp != null)
                { inTempDisp.setText(getString(R.string.temp_disp_default));}
            }

            if(settings.getBooleanPref("RPMDisp"))
            {
                HudTextStyler.setHighlighted(rpmDisp);
                if(rpmDisp != null)
                {rpmDisp.setText(getString(R.string.four_zero));}

            }
            else
            {
                HudTextStyler.setNormal(rpmDisp);
                if(rpmDisp != null)
                {rpmDisp.setText(getString(R.string.four_zero));}
            }

            settings.getBooleanPref("ECODisp");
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
            task.execute(settings.getStringValue("uname",false), cmd,String.valueOf( lastLocation.getLatitude() ),String.valueOf( lastLocation.getLongitude()),typeDescription,"-",typeNumber);
        } catch(Exception e) { AppUtils.showToast("Error! when trying to send POI!", QuarotecMainActivity.this); }
    }

    public void postReceipt(String ampm, String payment, float tip)
    {
        String userCountry = "";
        try
        {
            userCountry = AppUtils2.getUserCountry(QuarotecMainActivity.this);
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
            Log.e("RECEIPE",jsonReceipt);
            // Reload a copy of the current trip and fill in the latest data
            TaxiReceipt reload = gson.fromJson(jsonReceipt,TaxiReceipt.class);
            reload.setReceiptNo(receiptId);
            reload.setPaymentStatus(ampm);
            reload.currency = settings.getStringOr("taxicurrency","");

            // A null company throws here. The catch then leaves jsonReceipt empty, which skips the
            // cloud post below but still passes the empty string to TransactionPostTask.
            if(reload.company.length() <= 0)
            {
                reload.company = settings.getStringOr("taxicoinfo","-");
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
            cloudEnabled = helper.isReceiptEnabled();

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
                            ShiftStore.addToShift(tip, settings,false);
                        } else {
                            ShiftStore.addToShift(tip, settings,true);
                        }
                    }
                    if(ampm.equals("deleted")) {
                        if (payment.equals("CASH")) {
                            ShiftStore.removeFromShift(tip, settings,false);
                        } else {
                            ShiftStore.removeFromShift(tip, settings,true);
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

}
