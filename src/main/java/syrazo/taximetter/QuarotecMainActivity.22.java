package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.database.LocalDatabase;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.users.UserDatabase;
import app.quarotec.sync.RestPostTask;
import app.taxi.EarningsFetchTask;
import app.worktime.WorkTimeDialogs;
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
import quanetro.tariff.state.FareMode;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.BluetoothHeadsetUtils;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.FolderOverlay;

/**
 * Main screen of the meter. It starts and stops drives, hands the current fee and rate settings to
 * FusedGPSService, and receives the callbacks of the fragments, dialogs and tasks it implements.
 */
public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener, MapListener, SettingsFragment.SettingsListener,
        AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener, AddStopDescFragment.StopListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener
        , PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener,
        AccountManagerCallback<Bundle>, LoginTask.LoginListener,EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener, ShiftDialog.ShiftListener,
        WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback
{
  public static boolean activityActive;
  private PowerManager.WakeLock wakeLock;
  public boolean airportMode, zeroRun;
  private FirebaseAnalytics analytics;
  public NotificationManager notificationManager;
  private Menu menu;
  private FirebaseAuth.a_2 authStateListener;
  private FirebaseAuth firebaseAuth;
  public long lastEventTime;
  public long lastUpdateTime;

  private LocalDatabase database;
  public int counter = 0;
  private boolean busy = false;
  public static Settings2 preferences;
  private long elapsedTime;
  private boolean isSearching = false;

  private String pendingTag;
  private boolean fragmentOpen;
  String planType = "FREE";
  private long lastCheckedTime;
  private final float minAccuracy;
  public boolean running;
  private FolderOverlay overlayItems;
  public boolean e1Enabled, e2Enabled, e3Enabled, e4Enabled, e5Enabled, e6Enabled, e7Enabled, e8Enabled, taxiMode, isTollRoad;
  public boolean isSoundOn;
  public ArrayList<String> extraFeeList;
  public double[] coordinates2;
  public int activeRate2;
  public boolean active = false;
  public String driverName = "";
  public boolean fixedPrice = false;
  public double fixedPriceValue = 0.0;

  private Fragment currentFragment;

  private final Thread monitorThread;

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
   * A closed dialog ends a drive only while one is running. Toll-road drives are saved, and other
   * drives are dropped unsaved only when isSoundOn is set.
   */
  @Override
  public void onDialogClosed() {
    if (running) {
      if (isTollRoad) {
        stopWithSave();
      } else {
        if (isSoundOn) {
          stopWithoutSave();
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
      boolean autoTimeSet = AppUtils2.isAutoTimeEnabled(this);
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
    // onDialogClosed saves only if isTollRoad is set again after the toggle.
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
      // Without OBD, the start procedure runs only after checkTaxiOnline passes. Otherwise only
      // the GPS check is shown. The OBD path skips the online check and also opens a drive
      // session.
      if (!preferences.isOdb()) {
        boolean valid = checkTaxiOnline();
        if (!valid) {
          checkGpsEnabled();
        } else {
          running = true;
          ensureGpsEnabled(true);
          startProcedure2(true, connect);
        }
      } else {
        startProcedure2(true, connect);
        startDriveSession();
      }
      if (taxiMode) {
        applyFareMode(FareMode.RUNNING);
      }
    } else {
      StringPairHelper.handleFirst("TaxiMetter", "START STOPPING");
      if (taxiMode) {
        applyFareMode(FareMode.NORMAL);
      }
      showWaitScreen();
    }
  }

  /**
   * The driver name comes from the stored "taxidriver" id and gets the on-shift prefix while
   * "shiftrun" is true. Any failure leaves the label unchanged.
   */
  @Override
  public void onUserChanged() {
    fragmentOpen = false;
    refreshViews();
    refreshStatus();
    try {
      String userName = new UserDatabase(this).getUserName(preferences.getStoredString("taxidriver", false));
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
  public void onMessage(String message) {
  }

  @Override
  public void onFailure(String error) {
  }

  @Override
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
      pollGps.putExtra("INTEMP", preferences.getBooleanPref("TEMPINDisp"));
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
      pollGps.putExtra("ACTIVERATE", activeRate2);
      pollGps.putExtra("FIXED", fixedPrice);
      pollGps.putExtra("FIXEDPRICE", fixedPriceValue);
      pollGps.putExtra("AUTOSTART", false);
      pollGps.putExtra("ZERORUN", zeroRun);
      try {
        // An already running service is left alone and keeps the extras it was started with, so
        // changed fee flags do not reach it from here.
        if (!isGpsServiceRunning(getApplicationContext())) { // Starts service at Main activity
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

  private final List<Double> altitudes;

  private final List<Double> rateHistory;

  public class BluetoothHeadsetCallback extends BluetoothHeadsetUtils {
    public BluetoothHeadsetCallback(Context context) {
      super(context);
    }

    @Override
    public void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset headset) {

    }

    @Override
    public void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset headset) {
      StringPairHelper.handleFirst("SCO", "HEADESET CONNECTED SCO");
    }

    @Override
    public void onScoDisconnected(BluetoothDevice device, BluetoothHeadset headset) {

    }

    @Override
    public void onScoConnected(BluetoothDevice device, BluetoothHeadset headset) {
      StringPairHelper.handleFirst("SCO", "CONNECTED SCO");
    }
  }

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

  class MessageReceiver extends BroadcastReceiver {
    SoundPlayer pp;

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getData() != null) {
        String username = intent.getData().toString();
      }
      // No extras means no alert is played.
      Bundle dataBundle = intent.getExtras(); // This can return null if no data is attached.
      if (dataBundle != null) {
        new StringBuilder().append("Message: ").append(dataBundle.getString("message"));
        new StringBuilder().append("Entering? ").append(dataBundle.getBoolean("entering"));

        // One SoundPlayer is created on the first message and reused for every later message to
        // this receiver.
        if (pp == null) {
          pp = new SoundPlayer(context);
        }
        if (pp != null) {
          pp.playAlert();
        }
      }
    }
  }
}
