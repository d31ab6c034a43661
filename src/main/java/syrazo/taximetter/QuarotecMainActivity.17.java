package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import db.LocalDatabase;
import app.taxi.EarningsFetchTask;
import app.export.FirebaseDriverStore;
import app.fare.TaxiReceipt;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.DatePickers;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import fragments.SellFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import printer.escpos.ReceiptPrinter;
import route.RouteRenderer;
import app.quarotec.sync.RestPostTask;
import user.UserDatabase;
import app.util.AppUtils;
import app.util.PermissionHelper;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;
import syrazo.taximetter.services.TrackerService;
import syrazo.thermalprinter.PrinterList;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Main screen: hosts the map, drawer, fragments and dialogs. It implements the callback interfaces
 * of those fragments, dialogs, tasks and the tracker service, so they all report back here. It
 * sends commands to the tracking service as local broadcasts.
 */
public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener, MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener, FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener, PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener, StatusTask.StatusListener, SellFragment.SellFragmentListener, ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {
    private boolean fragmentOpen;
    public boolean running, taxiMode, routeMode;
    int zoomLevel = 15;
    public TaxiReceipt currentReceipt;
    public String driverNote = "";
    public String lastReceiptId;
    public MapView mapView;
    public boolean isStop = false;
    private boolean isStart = false;
    public static boolean unlimitedAccess = false;
    private FirebaseDriverStore apiClientA;
    private FolderOverlay pointsOverlay;
    private Dialog receiptDialog;
    private LocalDatabase database;
    public static Button izetleButton;
    private ArrayList<OverlayItem> overlayItems;
    private Menu optionsMenu;
    /**
     * Static and shared with other classes. Methods here use it without a null check, so it must
     * be assigned before any of them run.
     */
    public static Settings2 preferences;
    private ReceiptPrinter dataManager;
    String planType = "FREE";
    private boolean navigating;
    private DrawerLayout drawerLayout;
    private FirebaseAnalytics analytics;
    public long elapsedTime2;
    private FirebaseDriverStore apiClientB;
    public final int fareMode;
    /**
     * Static, so it outlives this activity instance. It is set when the printer picker returns
     * (request 5300) and reset to null when printing from it throws.
     */
    private static BluetoothSocket bluetoothSocket;
    String lastTag;
    private FirebaseAuth auth;
    private FirebaseAuth firebaseAuth;
    private boolean autoFollow;
    public Location lastLocation;

    private final Thread workerThread;
    public NotificationManager notificationManager;

    private final BroadcastReceiver bluetoothReceiver;
    private final java.util.List<Polyline> routeLines;
    public int pendingCurodo;
    private final double homeLatitude, homeLongitude;
    public double[] coordinates;
    private double lastDistance2;
    /**
     * Time in milliseconds of the last toast shown by showToastMessage. It starts at 0, so the
     * first message is always shown.
     */
    private long lastPingTime;

    /**
     * The done flag is saved right after show(), not in the button handlers. So dismissing the
     * dialog without choosing still counts as answered, and no consent is set in that case.
     */
    public void showEuConsentDialog() {
        //if query is done, do not show it again anymore
        if (preferences.hasTrueValue("eu_consent_query_done")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialog2);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.custom_alert, null);

        TextView textViewInfo = alertLayout.findViewById(R.id.textmsg);
        TextView title = alertLayout.findViewById(R.id.exemptionSubHeading4);
        title.setText(getString(R.string.consent_header));
        textViewInfo.setText(getString(R.string.consent_description));
        final CheckBox skipCheckBox = alertLayout.findViewById(R.id.skip);
        skipCheckBox.setVisibility(View.GONE);
        ImageView img = alertLayout.findViewById(R.id.imageViewSmiley);
        img.setVisibility(View.GONE);
        ImageView imgq = alertLayout.findViewById(R.id.imageViewSad);
        imgq.setVisibility(View.GONE);
        builder.setCustomTitle(alertLayout).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Analytics storage and ad storage are always set together, both denied here and
                // both granted below.
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                preferences.setBooleanAsString("eu_consents_allow_analytics", false);
                analytics.setConsent(consents);
            }
        }).setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                preferences.setBooleanAsString("eu_consents_allow_analytics", false);
                analytics.setConsent(consents);
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();

        // Make sure this will not show up again
        preferences.setBooleanAsString("eu_consent_query_done", true);
    }

    /**
     * The action is chosen by isOdb(), so the stop goes to either the OBD service action or the
     * GPS one, never both. The stop travels as the JSON text in "appendpoint".
     */
    @Override
    public void onStopSent(JSONObject object) {
        Intent intent = new Intent();
        if (preferences.isOdb()) {
            intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }
        intent.putExtra("appendpoint", object.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        StringPairHelper.handleFirst("StopQuery", "SEND BROADCAST DONE");
    }

    /**
     * All steps share one try block. If an earlier clear() throws, the later ones are skipped and
     * only a log line remains.
     */
    public void signOutAll() {
        try {
            if (apiClientA != null)
                apiClientA.clear();

            if (apiClientB != null)
                apiClientB.clear();

            if (firebaseAuth != null)
                firebaseAuth.n();
        } catch (java.lang.Exception e) {
            Log.e("FLEET", e.toString());
        }
    }

    @Override
    public void setLoading(final boolean loading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.VISIBLE);
                } else {
                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs only with unlimited access, either the static flag or the "unlimit" preference. The
     * call itself goes through firebaseAuth, so nothing is sent while that is null.
     */
    public void signInAnonymously() {
        Log.e("FLEET", "TRY LOGIN");
        if (unlimitedAccess || preferences.hasTrueValue("unlimit")) {
            try {
                auth = FirebaseAuth.getInstance();
                String packageName = getApplicationContext().getPackageName();
                if (firebaseAuth != null)
                    firebaseAuth.l()
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign in success, send the last known location
                                        Log.e("FLEET", "signInAnonymously:success");
                                        firebaseAuth.e();
                                        // lastLocation is null until a first fix arrives and is
                                        // passed on as is.
                                        sendLocationToFirebase(lastLocation);
                                        sendLocationToFirebase2(lastLocation);
                                    } else {
                                        Log.e("FLEET", "signInAnonymously:failure", task.getException());
                                    }
                                }
                            });
            } catch (java.lang.Exception e) {
                Log.e("FLEET", e.toString());
            }
        }
    }

    /**
     * Clears the previous markers first, so only the newest point is shown.
     */
    public void appendPointIcon(GeoPoint point, String name, boolean isTarget) {
        StringPairHelper.handleFirst("TaxiMetter", "APPEND POINT ICON");
        if (pointsOverlay != null) {
            pointsOverlay.getItems().clear();
        }
        Drawable icon = null;
        if (isTarget) {
            icon = ContextCompat.getDrawable(this, R.drawable.goald);
        } else {
            icon = ContextCompat.getDrawable(this, R.drawable.marker_via);
        }
        Marker marker = new Marker(mapView);
        // Anchoring at (0.5, 1.0) puts the bottom centre of the icon on the point, so the pin tip
        // marks the location.
        marker.setAnchor(0.5f, 1.0f);
        marker.setTitle(name);
        marker.setPosition(point);
        marker.setIcon(icon);
        pointsOverlay = new FolderOverlay();
        // osmdroid draws overlays in list order. Index 1 keeps this overlay above the first
        // overlay and below later ones. The list must already hold at least one overlay, or add(1,
        // ...) throws IndexOutOfBoundsException.
        mapView.getOverlays().add(1, pointsOverlay);
        if (pointsOverlay != null)
            pointsOverlay.add(marker);
        if (pointsOverlay != null)
            mapView.getOverlays().add(1, pointsOverlay);
        mapView.invalidate();
    }

    public void setTaxiStateText(String text) {
        // If the current layout has no taxistate view, the resulting exception is only logged.
        try {
            ((TextView) findViewById(R.id.taxistate)).setText(text);
        } catch (java.lang.Exception e) {
            Log.e("QuaneTro", e.toString());
        }
    }

    public void showToastMessage(String msg) {
        // Show at most one alert toast every 30 seconds
        if (System.currentTimeMillis() - lastPingTime < 30000) return;
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.alert_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        TextView text = (TextView) layout.findViewById(R.id.txtvw);
        text.setText(msg);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        lastPingTime = System.currentTimeMillis();
    }

    /**
     * Manual fare correction is offered only while a ride is running. The buttons send "addvalue"
     * or "removevalue" with the amount typed in.
     */
    public void showCorrectionDialog() {
        if (!running) return;
        final Dialog dialog = new Dialog(this, R.style.TaxiDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.correction);
        dialog.setCancelable(true);
        Button addvalue = (Button) dialog.findViewById(R.id.addvalue);
        addvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (preferences.isOdb()) {
                    intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                } else {
                    intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                }
                EditText value = (EditText) dialog.findViewById(R.id.value);
                intent.putExtra("state", "addvalue");
                new StringBuilder().append("VALUE:").append(value.getText().toString());
                // An empty field or a lone "." would make Double.valueOf throw, so those inputs
                // send zero instead.
                if (!value.getText().toString().equals("") && value.getText().length() > 0 && !value.getText().toString().equals(".")) {
                    intent.putExtra("value", Double.valueOf(value.getText().toString()));
                } else {
                    intent.putExtra("value", Double.valueOf("0.0").toString());
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                dialog.cancel();
            }
        });
        Button minusvalue = (Button) dialog.findViewById(R.id.decreasevalue);
        minusvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (preferences.isOdb()) {
                    intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                } else {
                    intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                }
                intent.putExtra("state", "removevalue");
                EditText value = (EditText) dialog.findViewById(R.id.value);
                new StringBuilder().append("VALUE:").append(value.getText().toString());
                if (!value.getText().toString().equals("") && value.getText().length() > 0 && !value.getText().toString().equals(".")) {
                    intent.putExtra("value", Double.valueOf(value.getText().toString()));
                } else {
                    intent.putExtra("value", Double.valueOf("0.0").toString());
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                dialog.cancel();
            }
        });
        Button close = (Button) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onSaveOdometer(int odoKm) {
        Intent intent = new Intent();
        if (preferences.isOdb()) {
            intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }
        intent.putExtra("state", "curodo");
        intent.putExtra("CURODO", odoKm);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void startShift() {
        // A second start while a shift is running is refused with a toast, so the running shift's
        // times are kept.
        if (preferences.hasTrueValue("shiftrun")) {
            AppUtils.showToast(getString(R.string.shiftrunning), this);
        } else {
            // All shift times and breaks are wiped before the dialog opens, so nothing from the
            // previous shift carries over into the new one.
            preferences.saveString("shiftstart", "");
            preferences.saveString("shiftend", "");
            preferences.saveString("shift_breaks", "");
            preferences.saveString("shift_break_start", "");
            preferences.saveString("shift_break_end", "");
            preferences.saveString("shiftbreak_startdate", "");
            preferences.setLongPref("shiftseconds", 0L);

            ShiftDialog shifts = new ShiftDialog(this, this);
            shifts.showStartShiftDialog(preferences);
            // Anonymous sign-in is tried only when "onlinestate" is "1".
            if (preferences.getStringOr("onlinestate", "0").equals("1")) {
                signInAnonymously();
            }
        }
    }

    /**
     * The notice is skipped once the user has ticked its checkbox ("checked" is saved, otherwise
     * "NOT"). getLaunchIntentForPackage returns null when the package is not installed. The
     * exception that follows is caught, and in that case the receipt is not posted, because
     * posting comes after the launch.
     */
    public void openIzettlePayment(final double paidCash) {
        try {
            if (preferences.getStringValue("skipIzetleWaring", false).contentEquals("checked")) {
                startActivity(getPackageManager().getLaunchIntentForPackage(
                        "com.izettle.android"));
                // The paid amount is narrowed to float for postReceipt.
                postReceipt("IZETLE-UNKNOW", lastReceiptId, (float) paidCash);
                updateElapsedTime(elapsedTime2);
            } else {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
                LayoutInflater layout = LayoutInflater.from(this);
                @SuppressLint("InflateParams") final View alertLayout = layout.inflate(R.layout.checkbox, null);
                TextView textViewInfo = alertLayout.findViewById(R.id.textmsg);
                textViewInfo.setText(getString(R.string.izetle_desc));
                textViewInfo.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.black));
                final CheckBox skipCheckBox = alertLayout.findViewById(R.id.skip);
                builder.setView(alertLayout);
                builder.setTitle(getString(R.string.note))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    String checkBoxResult = "NOT";
                                    if (skipCheckBox.isChecked())
                                        checkBoxResult = "checked";
                                    preferences.saveString("skipIzetleWaring", checkBoxResult);
                                    startActivity(getPackageManager().getLaunchIntentForPackage(
                                            "com.izettle.android"));
                                    postReceipt("IZETLE-UNKNOW", lastReceiptId, (float) paidCash);
                                    updateElapsedTime(elapsedTime2);
                                    receiptDialog.cancel();
                                } catch (java.lang.Exception e) {
                                    AppUtils.showToast("Sorry, unable to open payment GUI!",
                                            getApplicationContext());
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } catch (java.lang.Exception e) {
            Log.e("Izettle", e.toString());
        }
    }

    public void showInfoDialog(String title, String msgs) {
        AppUtils.showErrorDialog(title, msgs, getString(R.string.back), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("Main onActivityResult:").append(requestCode).append(":").append(resultCode);
        if (requestCode == 23984 && requestCode == 0) {
            if (resultCode == -1) {
                AppUtils.showToast("JEE QRCODE RESULT " + data.getStringExtra("SCAN_RESULT"), this);
            }
            if (resultCode == 0) {
                AppUtils.showToast("QR result chanceled", this);
            }
        }
        // The result is forwarded to the fragment by tag. If that fragment is gone, the null
        // dereference is caught and logged.
        if (requestCode == 100) {
            try {
                Fragment f = getSupportFragmentManager().findFragmentByTag("NAVIGATE");
                f.onActivityResult(requestCode, resultCode, data);
            } catch (java.lang.Exception e) {
                Log.e("onActivityResult", e.toString());
            }
        }
        if (requestCode == 83377) {
            checkPermissions();
        }
        // ACCESS_BACKGROUND_LOCATION exists only from API 29. On older versions this result is
        // ignored.
        if (requestCode == 2384) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // continue if API level >= 29

                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.checkLocationPermission(this);
                } else {
                    // The startup step is marked done before checkPermissions() runs again.
                    AppState.getInstance().setState(AppState.StartupStep.BGLOCATION_DONE);
                    checkPermissions();
                }
            }
        }
        // The battery step counts as done whatever resultCode is.
        if (requestCode == 10202) {
            AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
            checkPermissions();
        }
        if (requestCode == 8000) {
            try {
                Fragment f = getSupportFragmentManager().findFragmentByTag("SETTINGS");
                f.onActivityResult(requestCode, resultCode, data);
            } catch (java.lang.Exception e) {
                Log.e("onActivityResult", e.toString());
            }
        }
        try {
            // The socket comes from the printer picker. Any failure while connecting or printing
            // clears the static socket.
            if (requestCode == 5300) {
                bluetoothSocket = PrinterList.getBluetoothSocket();
                if (bluetoothSocket != null) {
                    dataManager = new ReceiptPrinter(getBaseContext(), bluetoothSocket);
                    dataManager.print(currentReceipt);
                }
            }
        } catch (java.lang.Exception e) {
            AppUtils.showToast("Printer is not ready or is not supported", this);
            bluetoothSocket = null;
        }
        // Codes 4001, 4002 and 4003 all go to the same payment handler. A null Intent, which a
        // cancelled activity may return, is ignored.
        if (requestCode == 4001) {
            if (data != null) {
                handlePaymentResult(data.getExtras());
            }
        }
        if (requestCode == 4002) {
            if (data != null) {
                handlePaymentResult(data.getExtras());
            }
        }
        if (requestCode == 4003) {
            if (data != null) {
                handlePaymentResult(data.getExtras());
            }
        }
        if (requestCode == 9998) {
            new StringBuilder().append("CALL FROM SECOND! ").append(resultCode);
            // From the second screen, result 2 stops the ride and 3 starts it again. Other results
            // do nothing.
            if (resultCode == 2) {
                stopRide(true);
            } else if (resultCode == 3) {
                startProcedure2(true, true);
            }
        }
        if (requestCode == 9999) {
            onRequestDone();
        }
        if (requestCode == 3030 || requestCode == 3032) {
            // Setup counts as complete only with RESULT_OK.
            if (resultCode == RESULT_OK) {
                onSetupCompleted();
            }
        }
        if (requestCode == 3033) {
            StringPairHelper.handleFirst("TaxiMEtter", "GPS IS NOW ENABLED");
            // GPS is treated as ready whatever resultCode is.
            onGpsReady();
        }
        if (requestCode == 3040) {
            StringPairHelper.handleFirst("TaxiMEtter", "HISTORY SEND:" + resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout == null)
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (fragmentOpen && !navigating) {
                fragmentOpen = false;
                navigating = false;
                setNavigationVisible(true);
                popAllFragments();
            } else if (navigating) {
                // Leaving navigation turns map auto-follow back on.
                autoFollow = true;
                reinitLocationOverlay();
                AppUtils.showToast(getString(R.string.locatemeon), this);
                setNavigationVisible(true);
                invalidateOptionsMenu();
                clearOverlays();
                navigating = false;
                try {
                    // The driveData panel is hidden in taxi mode and shown otherwise.
                    if (!taxiMode) {
                        LinearLayout dd = ((LinearLayout) findViewById(R.id.driveData));
                        dd.setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout dd = ((LinearLayout) findViewById(R.id.driveData));
                        dd.setVisibility(View.GONE);
                    }
                } catch (java.lang.Exception e) {
                    Log.e("driveData", e.toString());
                }
                invalidateOptionsMenu();
                super.onBackPressed();
            } else if (routeMode) {
                toggleDriveData();
                RouteRenderer.clear(mapView, pointsOverlay, routeLines);
                autoFollow = true;
                reinitLocationOverlay();
                AppUtils.showToast(getString(R.string.locatemeon), this);
                setNavigationVisible(true);
                invalidateOptionsMenu();
                routeMode = false;
            } else {
                super.onBackPressed();
            }
            popAllFragments();
        } catch (java.lang.Exception e) {
            Log.e("FRAGMNET", e.toString());
        }
        // A separate try block, so the driver label is refreshed even when the back handling above
        // fails.
        try {
            String driver = new UserDatabase(this).getUserName(preferences.getStringValue("taxidriver", false));
            TextView tvi = ((TextView) findViewById(R.id.current_user));
            // While a shift runs, the label is prefixed with the on-shift text.
            if (preferences.hasTrueValue("shiftrun")) {
                tvi.setText(getString(R.string.onshift) + " " + driver);
            } else {
                tvi.setText(driver);
            }
        } catch (java.lang.Exception e) {
            Log.e("FRAGMNET", "2:" + e.toString());
        }
    }


}
