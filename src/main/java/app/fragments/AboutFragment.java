/*
 * Shows an about and status screen: it inflates the layout, installs its toolbar as the action
 * bar, then fills in version, license, trip totals and a colour-coded list of device and
 * permission checks. setupViews calls updateLicenseInfo before updateStatusInfo because only
 * updateLicenseInfo creates prefs, which the status checks and the reboot button read. The back
 * key and the home/up menu item both lead to dismiss, which removes the fragment and then notifies
 * the attached activity through CloseListener. onAttach must have run before dismiss, since
 * dismiss reads activityRef.
 */
package app.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import syrazo.taximetter.QuarotecMainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends Fragment {

    /**
     * The attaching context cast to CloseListener; dismiss calls it after removing the fragment.
     */
    private CloseListener listener;
    /**
     * Held weakly so the fragment does not keep the activity alive; if the activity is gone,
     * dismiss does nothing at all.
     */
    private WeakReference<AppCompatActivity> activityRef;
    /**
     * Set in onCreateView and cleared in onDestroyView; updateLicenseInfo and updateStatusInfo
     * dereference it, so they may only run while the view exists.
     */
    private View rootView;
    /**
     * Null until updateLicenseInfo creates it, so the reboot click handler and updateStatusInfo
     * depend on that call having happened first.
     */
    private Settings2 prefs;
    private boolean subscribed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not an AppCompatActivity, or not a CloseListener, throws
            // ClassCastException here, and it is rethrown with a message naming the activity.
            activityRef = new WeakReference<>((AppCompatActivity) context);
            listener = new WeakReference<>((CloseListener) context).get();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement SellFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.about, container, false);
        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the destroyed view hierarchy so the fragment does not hold it; the update methods
        // would fail if called after this.
        rootView = null;
    }

    /**
     * The removal is committed as a transaction and the listener is notified right after, only
     * while the activity is still reachable.
     */
    private void dismiss() {
        AppCompatActivity activity = activityRef.get();
        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
            if (listener != null) {
                listener.onQueryFinished();
            }
        }
    }

    public interface CloseListener {

        void onQueryFinished();
    }

    // Check if the device has an active network connection
    private boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // A null capabilities object gives false, as does a network listing none of Wi-Fi,
        // cellular, Ethernet or Bluetooth as its transport.
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * Formats with the default locale, so 12.345 becomes "12.3" or "12,3"; any formatting
     * exception gives "" instead of breaking the whole summary.
     */
    private String formatOneDecimal(double d) {
        try {
            return String.format("%.1f", d);
        } catch (Exception e) {
            return "";
        }
    }

    private void setupViews() {

        // The root view must be focusable and focused, or key events such as back never reach its
        // OnKeyListener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                StringPairHelper.handleThird("TaxiMetter", "keyCode: " + keyCode);
                // Back is consumed on both key down and key up, but dismiss runs only on
                // ACTION_DOWN, so one press dismisses once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    StringPairHelper.handleThird("TaxiMetter", "onKey Back listener is working!!!");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        dismiss();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        Button rebootButton = rootView.findViewById(R.id.rebootapp);
        rebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A restart is refused while the "shiftrun" preference is true; prefs is already
                // set here because setupViews calls updateLicenseInfo before any click can happen.
                if (prefs.hasTrueValue("shiftrun")) {
                    showToast(AboutFragment.this.getString(R.string.shiftrunning));
                } else {
                    ((QuarotecMainActivity) getActivity()).restartApp();
                }

            }
        });

        Button buttonGPS = rootView.findViewById(R.id.gpsset);
        buttonGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result other than 0 (PERMISSION_GRANTED) starts a request for background
                // location, tagged with request code 124 for the result callback.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != 0) {
                    List arrayList = new ArrayList();
                    arrayList.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    requestPermissions((String[]) arrayList.toArray(new String[arrayList.size()]), 124);
                } else {
                    showToast("GPS Background location is already set!");
                }
            }
        });

        TextView openSource = (TextView) rootView.findViewById(R.id.optext);
        openSource.setText(Html.fromHtml(getString(R.string.opensource)));

        TextView textView = (TextView) rootView.findViewById(R.id.aboutTextView);
        textView.setText(Html.fromHtml(getString(org.osmdroid.library.R.string.about)));

        // These defaults are shown if the package lookup throws NameNotFoundException.
        String currentVersion = "v0.00";
        int currentCode = 0;
        try {
            currentVersion = getActivity().getBaseContext().getPackageManager().getPackageInfo(getActivity().getBaseContext().getPackageName(), 0).versionName;
            currentCode = getActivity().getBaseContext().getPackageManager().getPackageInfo(getActivity().getBaseContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView version = (TextView) rootView.findViewById(R.id.version);
        // For example, versionName "1.2" and versionCode 5 are shown as "v1.2 5".
        version.setText("v" + currentVersion + " " + currentCode);
        updateLicenseInfo();
        updateStatusInfo();
    }

    /**
     * Returns true only when a running process has this package's name and foreground importance;
     * a null manager or a null process list gives false.
     */
    private boolean isTrackerRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringPairHelper.handleFirst("FUEL", "OptionItem click" + item.getItemId());
        // Only the home/up item is handled here, by dismissing; every other item goes to the
        // superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        dismiss();
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides five activity menu items while this screen is shown; each findItem must find its
        // item, since a missing one would return null.
        menu.findItem(R.id.action_locateme).setVisible(false);
        menu.findItem(R.id.action_gpsobd).setVisible(false);
        menu.findItem(R.id.action_dasboard).setVisible(false);
        menu.findItem(R.id.action_2d_map).setVisible(false);
        menu.findItem(R.id.action_mapoffon).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Title and up button are reapplied on each resume; setHasOptionsMenu makes the fragment
        // receive onPrepareOptionsMenu and onOptionsItemSelected.
        actionBar.setTitle(getString(R.string.menu_about));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setHasOptionsMenu(true);
    }


    public void updateLicenseInfo() {
        // Opens the "SyrazoQuarotec" preference store that the rest of this class reads, replacing
        // any earlier instance on each call.
        prefs = new Settings2(rootView.getContext(), "SyrazoQuarotec");

        subscribed = prefs.hasTrueValue("subs");
        TextView licenseType = rootView.findViewById(R.id.active_purchase);
        TextView licenseTo = rootView.findViewById(R.id.licensed_to);

        licenseTo.setText(prefs.getStringValue("licence", false));

        // Branch order decides the text: "subs" without "unlimit" shows "Unlimited drives" and
        // replaces the licensee with "subsitem"; "unlimit" shows the license text whether or not
        // "subs" is set; with neither, the drive count is shown.
        if (subscribed && !prefs.hasTrueValue("unlimit")) {
            licenseType.setText("Unlimited drives");
            licenseTo.setText(prefs.getStringValue("subsitem", false));
        } else if (prefs.hasTrueValue("unlimit")) {
            licenseType.setText(getString(R.string.license));

            if (prefs.hasTrueValue("expired")) {
                int days = prefs.getIntPref("daystoexpire");
                // For example, 12 days gives the license, valid and days strings joined by spaces
                // around 12.
                licenseType.setText(getString(R.string.license) + " " + getString(R.string.valid) + " " + days + " " + getString(R.string.days));
            }

        } else {
            String count = "Available drive count:" + prefs.getIntPref("drivecount");
            licenseType.setText(count);
        }

        TextView logedIn = rootView.findViewById(R.id.gpa_code);
        logedIn.setText(prefs.getStringValue("subsid", false));

        new DeviceInfo(rootView.getContext());
        String deviceId = DeviceInfo.getDeviceId();
        TextView deviceIdTextView = rootView.findViewById(R.id.deviceID);
        DeviceInfo.getDeviceId();
        String uid = prefs.getStringValue("deviceuid", false);
        // A stored uid of "-" counts as none; any other value is shown after the device id,
        // separated by a space.
        if (!"-".equals(uid)) {
            deviceIdTextView.setText(deviceId + " " + uid);
        } else {
            deviceIdTextView.setText(deviceId);
        }

        TextView platformTextView = rootView.findViewById(R.id.taxidata);
        // Fallback text if building the summary throws, so the view then shows only two line
        // breaks.
        String taxiStatus = "<br><br>";
        try {
            // Built as HTML with bold labels and br line breaks, which Html.fromHtml turns into
            // styled text below.
            taxiStatus = "<br><br><b>Total distance: </b>" + formatOneDecimal(prefs.getDoublePref("ALLKM")) + "<br><b>Reserved count: </b>" +
                    prefs.getIntPref("TOTALRES") +
                    "<br><b>Reserverd distance: </b>" + formatOneDecimal(prefs.getDoublePref("TOTALRESKM")) + "<br><b>Total extra payments: </b>" +
                    formatOneDecimal(prefs.getDoublePref("EXFEETOT")) + "<br><b>Total payment: </b>" + formatOneDecimal(prefs.getDoublePref("TOTAL_FEES")) +
                    "<br><b>Power errors: </b>" + 0 + "<br><br>" +
                    "<b>Android AUTO</b><br><b>Mileage: </b>" + formatOneDecimal(prefs.getFloatPref("android_auto_mileage")) + "<br><b>CAR: </b>"
                    + formatOneDecimal(prefs.getFloatPref("android_auto_model"));
        } catch (Exception e) {

        }
        platformTextView.setText(Html.fromHtml(taxiStatus));
    }

    public void updateStatusInfo() {
        // Each check adds one line, green (#32CD32) when fine, red when off and black when only
        // informative. Everything sits inside one try, so any failure leaves the status view as it
        // was.
        TextView statusTextView = rootView.findViewById(R.id.servicestatus);

        try {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String currentStatus = "";
        if (gps_enabled) {
            currentStatus = "<span style=\"color:#32CD32\">GPS=" + getString(R.string.actived) + "</span><br>";
        } else {
            currentStatus = "<span style=\"color:red\"><br>GPS=" + getString(R.string.disabled) + "</span><br>";
        }
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            currentStatus += "<span style=\"color:red\"><br>" + getString(R.string.finegps) + "=" + getString(R.string.disabled) + "</span><br>";
        } else {
            currentStatus += "<span style=\"color:#32CD32\">" + getString(R.string.finegps) + "=" + getString(R.string.actived) + "</span><br>";
        }
        String packageName = getContext().getPackageName();
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        int sdkVersion = Build.VERSION.SDK_INT;
        // The wording is inverted: when the app is exempt from battery optimisation, the battery
        // check is reported in green as disabled.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            currentStatus += "<span style=\"color:#32CD32\">" + getString(R.string.batterycheck) + "=" + getString(R.string.disabled) + "</span><br>";
        } else {
            currentStatus += "<span style=\"color:red\">" + this.getString(R.string.batterycheck) + "=" + getString(R.string.actived) + "</span><br>";
        }

        if (pm.isPowerSaveMode()) {
            currentStatus += "<span style=\"color:red\">" + getString(R.string.devicepowersefison) + "</span><br>";
        }

        // API level 29 is where background location became a separate permission, so earlier
        // versions skip this line.
        if (sdkVersion >= 29) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                currentStatus += "<span style=\"color:red\">" + getString(R.string.backgroundlocation) + "=" + getString(R.string.disabled) + "</span><br>";
            } else {
                currentStatus += "<span style=\"color:#32CD32\">" + this.getString(R.string.backgroundlocation) + "=" + getString(R.string.actived) + "</span><br>";
            }

        }

        if (isTrackerRunning(getContext())) {
            currentStatus += "<span style=\"color:#32CD32\">" + getString(R.string.trackerrunning) + "=OK</span><br>";
        } else {
            currentStatus += "<span style=\"color:red\">" + getString(R.string.trackerrunning) + "=NOT RUN</span><br>";
        }

        // Reads prefs, which must already exist from updateLicenseInfo; if it were null, the catch
        // below would swallow the failure and leave the view unchanged.
        if (prefs.hasTrueValue("shiftrun")) {
            currentStatus += "<span style=\"color:#32CD32\">" + getString(R.string.shiftrunningcheck) + "=OK</span><br>";
        } else {
            currentStatus += "<span style=\"color:red\">" + getString(R.string.shiftrunningcheck) + "=" + getString(R.string.disabled) + "</span><br>";
        }

        if (prefs.hasTrueValue("taximsgcenter")) {
            currentStatus += "<span style=\"color:#32CD32\">" + this.getString(R.string.msgcentercheck) + "=OK</span><br>";
        } else {
            currentStatus += "<span style=\"color:red\">" + getString(R.string.msgcentercheck) + "=" + getString(R.string.disabled) + "</span><br>";
        }

        // 0 is PERMISSION_GRANTED, so any other value reports storage as disabled.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            currentStatus = currentStatus + "<span style=\"color:red\"> " + getString(R.string.storage) + "=" + getString(R.string.disabled) + "</span><br>";
        } else {
            currentStatus = currentStatus + "<span style=\"color:#32CD32\">" + getString(R.string.storage) + "=OK</span><br>";
        }

        if (hasNetwork()) {
            currentStatus = currentStatus + "<span style=\"color:#32CD32\">INTERNET=OK</span><br>";
        } else {
            currentStatus = currentStatus + "<span style=\"color:red\">INTERNET=" + getString(R.string.disabled) + "</span><br>";
        }

        if (Settings.canDrawOverlays(getContext())) {
            currentStatus = currentStatus + "<span style=\"color:#32CD32\">DRAW OVER=OK</span><br>";
        } else {
            currentStatus = currentStatus + "<span style=\"color:red\">DRAW OVER= " + getString(R.string.disabled) + "</span><br>";
        }

        // Shown in black either way, as information rather than as a pass or fail.
        if (AppUtils.isServiceRunning(getContext())) {
            currentStatus = currentStatus + "<span style=\"color:black\">Autostart RUNNING</span><br>";
        } else {
            currentStatus = currentStatus + "<span style=\"color:black\">Autostart NOT RUNNING</span><br>";
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // Only the colour differs between the two cases; the text is the same push message string.
        if (notificationManager.areNotificationsEnabled()) {
            currentStatus = currentStatus + "<span style=\"color:#32CD32\">" + getString(R.string.pushmessage) + "</span><br>";
        } else {
            currentStatus = currentStatus + "<span style=\"color:red\">" + getString(R.string.pushmessage) + "</span><br>";
        }
        currentStatus = currentStatus + "<span style=\"color:black\">" + DeviceInfo.getDeviceModel() + "</span><br>";
        currentStatus = currentStatus + "<span style=\"color:black\">" + DeviceInfo.getSdkInfo() + "</span><br>";
        currentStatus = currentStatus + "<span>" + prefs.getStringValue("msgtoken", false) + "</span><br>";
        // A missing "fbid" value shows as "-".
        currentStatus = currentStatus + "<span>" + prefs.getStringOr("fbid", "-") + "</span><br>";
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY requires API 24 or later.
        statusTextView.setText(Html.fromHtml(currentStatus, Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {

        }
    }

    /**
     * Shows a centred long toast; failures such as a missing context when detached are logged
     * instead of thrown.
     */
    protected void showToast(String str) {
        try {
            Toast toast = Toast.makeText(this.getContext(), str, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            Log.e("TaxiMetter", e.toString());
            return;
        }

    }
}
