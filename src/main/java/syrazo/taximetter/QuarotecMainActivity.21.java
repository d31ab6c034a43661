package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.util.AppUtils;
import app.util.StringPairHelper;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import app.prefs.KmlLoadedListener;

import app.fragments.PointListFragment;
import app.fragments.TrafficQueryFragment;
import app.fragments.NavigationFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.AddStopDescFragment;
import app.fragments.AboutFragment;
import app.fragments.LoginFragment;
import app.fragments.OdometerFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.ExtraTaxesFragment;
import fragments.ReceiptFragment;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.worktime.WorkTimeDialogs;
import app.taxi.EarningsFetchTask;
import taxi.account.LoginTask;
import taxi.account.StatusTask;
import app.quarotec.sync.RestPostTask;
import ridedetail.RideListFragment;
import tariff.Tariff.FareMode;

@SuppressLint("SetTextI18n")
public class QuarotecMainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        ExtraTaxesFragment.SellFragmentListener, MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener, FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener,
        NavigationFragment.NavigationListener, PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener,  OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ReceiptFragment.ReceiptListener, ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {



    /**
     * Request code sent with the overlay-permission settings screen.
     */
    private static final int REQUEST_CODE_OVERLAY = 8000;
    /**
     * Shared static preferences, also used from dialog callbacks through the class name.
     */
    public static Settings2 preferences;
    public boolean tracking = false;
    public static boolean subscribed;
    public Boolean customFeesOnUse = false;
    public Boolean transponderMode = false;




    public  boolean fixed = false;
    public  double fixedPriceValue = 0;

    /**
     * Compared with zero in startNavigation; at zero or below, a drive needs a subscription or
     * "unlimit".
     */
    public static int driveCount;



    FloatingActionButton fab;
    FloatingActionButton secondaryFab;
    private ArrayList<OverlayItem> overlayItems;
    private FolderOverlay folderOverlay;

    public BillingManager activityHelper;



    public Fragment currentFragment2;


    public Fragment settingsFragment;
    private final Thread workerThread;
    public boolean isTollRoad;
    private boolean autoFollow;
    private boolean isConnectedGps;

    public boolean unlimited;
    public boolean running;
    private boolean saveInProgress;


    public boolean zeroRun;



    public boolean taxiMode;
    public boolean messagesEnabled;
    public boolean hideSplash;



    private ActivityResultLauncher<Intent> activityLauncher;

    public String lastReceiptId;
    private Dialog breakDialog;

    private boolean fragmentOpen;
    public long elapsedTime2;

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

        setFareMode(FareMode.NORMAL);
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
            StringPairHelper.log("STOP","PREVENT START");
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

        StringPairHelper.log("TaxiMetter","SHOW ODO");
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
                StringPairHelper.log("TaxiMetter","SHOW ODO 2");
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
            startBreakCountdown(elapsedTime);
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
     * Called on resume. A running drive is re-applied with toggleDrive(true, false) and nothing is
     * done otherwise.
     */
    @Override
    public void onResumeCheck() {
        if(running)
        {
            toggleDrive(true,false);
        }
    }



    /* REQUEST PERMISSIONS */

    @SuppressLint("NewApi")
    public void requestPermissionsIfNeeded(boolean android10) {

        AppState.State state = AppState.getInstance().getState();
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
                    StringPairHelper.log("TaxiMetter", "Call LocateMe StartNavigate");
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
                            StringPairHelper.log("TaxiMetter", "Call LocateMe StartNavigate");
                            setNavigationVisible(true);
                            refreshNavigation();
                            preferences.setBooleanAsString("showheadwidget", false);
                        } else {

                            boolean waze = preferences.hasTrueValue("usewaze");
                            toggleDrive(false, false);
                            StringPairHelper.log("TaxiMetter", "Call LocateMe StartNavigate");
                            setNavigationVisible(true);
                            refreshNavigation();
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
}
