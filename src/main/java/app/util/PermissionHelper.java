/*
 * Drives the startup permission prompts: battery-optimization exemption, foreground and background
 * location, and storage. Progress is kept as a StartupStep in the AppState singleton. Each method
 * either shows a prompt or system request, or records a finished step and calls the activity's
 * checkPermissions to move on. Results from system requests and settings screens reach the
 * activity later under the request codes set here, so a step often stays open until then.
 * Settings2 under one preference name stores the showterms, skipBattery and bglocqdone flags
 * across launches. AppState.sessionFlag keeps a second battery dialog from opening over the first.
 */
package app.util;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrazo.trippi.quarotec.R;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.AppState;
import app.prefs.Settings2;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * This is a permission-group name, not a permission, and it is sent in the same request array
     * as the individual location permissions.
     */
    private static final String ACCESS_FINE_LOCATION_GROUP = "android.permission-group.LOCATION";
    // Last dialog whose positive button was pressed in the background location query
    public static DialogInterface pendingDialog;
    /**
     * Shows the battery dialog only when the app is not exempt, no battery dialog is already open,
     * and showterms is false. When the app is exempt, or while showterms is still true, it marks
     * BATTERY_QUERY_DONE and continues the chain instead. While sessionFlag is true the call does
     * nothing at all, not even a state change.
     */
    public static void showBatteryOptimizationDialog(QuarotecMainActivity mActi) {
        Context b = mActi.getBaseContext();
        Settings2 s2 = new Settings2(mActi.getApplicationContext(),
                "SyrazoQuarotec");

        if(!AppUtils.isIgnoringBatteryOptimizations(b)) {
            if (!AppState.sessionFlag) {
                String devcn = DeviceInfo.getDeviceModel();
                boolean evenWell = false;
                // Case-insensitive substring match of the device model against a fixed
                // manufacturer name; the preinstalled-app check runs only on a match.
                boolean isnokia = devcn.toLowerCase().indexOf(
                        "nokia".toLowerCase()) > -1 ? true : false;
                if (isnokia) {
                    evenWell = AppUtils.isEvenwellInstalled(b);
                }
                // This power-saving check sets evenWell whatever the model is, which selects the
                // same message text.
                if (AppUtils.isSonyStaminaMode(b)) {
                    evenWell = true;
                }
                // Defaults to true when the key is absent, so a fresh install skips the dialog and
                // takes the else branch below.
                boolean mShowterms = s2.getBooleanDefaultTrue("showterms");
                if (!mShowterms) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActi, R.style.MyMaterialAlertDialog);
                    LayoutInflater inflater = mActi.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.custom_alert, null);

                    TextView customMessageTextView = dialogView.findViewById(R.id.textmsg);
                    TextView customMSG = dialogView.findViewById(R.id.exemptionSubHeading4);
                    customMSG.setText(b.getString(R.string.batteryopti));

                    ImageView imageViewSmiley = (ImageView) dialogView.findViewById(R.id.imageViewSmiley);
                    ImageView imageViewSad = (ImageView) dialogView.findViewById(R.id.imageViewSad);
                    imageViewSmiley.setVisibility(View.GONE);
                    imageViewSad.setVisibility(View.GONE);

                    if (evenWell) {
                        // The device model is placed into the format string, so the message names
                        // the user's own device.
                        String strfi = String.format(b.getResources().getString(R.string.batteryopti_desc_preinsalled), devcn);
                        customMessageTextView.setText(strfi);
                    } else {
                        customMessageTextView.setText(b.getString(R.string.batteryopti_desc));
                    }
                    customMessageTextView.setTextColor(ContextCompat.getColor(b, R.color.black));
                    // Both the positive and negative handlers read this checkbox and save it under
                    // skipBattery as "checked" or "NOT". queryBatteryOptimization later skips the
                    // dialog only for the exact value "checked".
                    final CheckBox checkboxCustom = (CheckBox) dialogView.findViewById(R.id.skip);
                    builder.setCustomTitle(dialogView);
                    Log.e("PERMISSION", "CREATE BATTERY BOX!");
                    // The neutral button opens an external help page and clears sessionFlag but
                    // sets no startup step, so the battery query stays open and can be shown
                    // again.
                    builder.setNeutralButton(b.getString(R.string.readmore), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String url = "https://dontkillmyapp.com/?app=" + b.getString(R.string.app_name);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mActi.startActivity(i);
                            AppState.sessionFlag = false;

                        }
                    }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Accepting does not finish the step here.
                        // requestIgnoreBatteryOptimization finishes it only if the settings screen
                        // cannot be started; otherwise that screen's result returns to the
                        // activity under request code 10202.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String rememberChoice = checkboxCustom.isChecked() ? "checked" : "NOT";
                            s2.saveString("skipBattery", rememberChoice);
                            requestIgnoreBatteryOptimization(mActi);
                            AppState.sessionFlag = false;
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // Declining counts as done, so the chain goes on through checkPermissions.
                        public void onClick(DialogInterface dialog, int which) {
                            String rememberChoice = checkboxCustom.isChecked() ? "checked" : "NOT";
                            s2.saveString("skipBattery", rememberChoice);
                            AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
                            mActi.checkPermissions();
                            AppState.sessionFlag = false;
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
                    // show() returns without waiting for a button, so the flag is raised while the
                    // dialog is on screen, and each button handler lowers it again.
                    AppState.sessionFlag = true;
                }else {
                    AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
                    mActi.checkPermissions();
                }
            }
        }else {
            AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
            mActi.checkPermissions();
        }
    }

    /**
     * Requests fine and coarse location, plus the group name, only when fine, coarse and
     * background location are all denied. If any one of the three is granted, it marks
     * BGLOCATION_DONE and continues without asking for the others. Background location is never
     * part of this request.
     */
    public static void checkLocationPermission(QuarotecMainActivity mActi) {
        int PERMISSION_ACCESS_FINE_LOCATION = 20304;
        boolean pdonow = false;
        Log.e("PERMISSION", "checkNormalLocationPermission");
        Context b = mActi.getBaseContext();
        if (ContextCompat.checkSelfPermission(b, ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(b, ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(b, ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            List<String> reqs = new ArrayList();
            Log.d("PERMISSION", b.getString(R.string.app_name) +
                    "permissions:");

            reqs.add(ACCESS_FINE_LOCATION_GROUP);
            reqs.add(ACCESS_FINE_LOCATION);
            reqs.add(ACCESS_COARSE_LOCATION);

            if (!reqs.isEmpty()) {
                Log.e("PERMISSION", "checkNormalLocationPermission 2");
                // Request code 20304 identifies this request when its result reaches the
                // activity's permission callback.
                ActivityCompat.requestPermissions(mActi, reqs.toArray(new
                        String[reqs.size()]), PERMISSION_ACCESS_FINE_LOCATION);
            }else {
                Log.e("PERMISSION", "CALL CHECK PERMSSION ELSE");
                mActi.requestPermissionsIfNeeded(pdonow);
            }
        }else {
            AppState.getInstance().setState(AppState.StartupStep.BGLOCATION_DONE);
            mActi.checkPermissions();

        }
        Log.e("PERMISSION", "checkNormalLocationPermission end");
    }

    /**
     * Opens the system prompt that asks to exempt this package from battery optimization; the
     * package: URI points the prompt at this app.
     */
    public static void requestIgnoreBatteryOptimization(QuarotecMainActivity mActi) {
        Context b = mActi.getBaseContext();
        try {
            Intent intent = new Intent(
                    ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + b.getPackageName()));
            mActi.startActivityForResult(intent, 10202);

        } catch (Exception error) {
            error.toString();

            // If starting the settings screen throws, the user is told and the step is marked
            // done, so startup does not stall on a query that cannot be answered.
            AppUtils.showToast("Unable to access settings, please try manually!",
                    b);
            AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
            mActi.checkPermissions();

        }
    }

    /**
     * Entry point for the background-location prompt. When showterms is still true and the state
     * is READY, it does nothing. Otherwise the path depends on the API level and on which location
     * permissions are already held.
     */
    public static void queryBackgroundLocationPermission(QuarotecMainActivity mActi) {
        final int PERMISSION_ACCESS_BACKGROUND_LOCATION = 124;
        Log.e("PERMISSION", "queryBackgroundLocPermission start");
        AppState.StartupStep backgroundLocDone = AppState.getInstance().getState();
        final Settings2 localSettings = new Settings2(mActi.getApplicationContext(),
                "SyrazoQuarotec");
         boolean mShowterms = localSettings.getBooleanDefaultTrue("showterms");
        if (mShowterms && backgroundLocDone == AppState.StartupStep.READY) {
        } else {
            // Up to API 28 there is no separate background-location permission, so the plain
            // location request is enough.
            if (Build.VERSION.SDK_INT <= 28) {
                Log.e("PERMISSION", "ASK LOCATION NORMAL SDK <= 28");
                PermissionHelper.checkLocationPermission(mActi);
            } else if (ContextCompat.checkSelfPermission(mActi, ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mActi, ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mActi, ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION", "AKS BACGROUND LOCATION ELSE");
                    if (ContextCompat.checkSelfPermission(mActi, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("PERMISSION", "ASK BG PERMISSION NOW" + backgroundLocDone);
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(mActi, R.style.MyMaterialAlertDialog);
                        LayoutInflater inflater2 = mActi.getLayoutInflater();
                        View dialogView2 = inflater2.inflate(R.layout.custom_alert, null);
                        TextView customMessage = dialogView2.findViewById(R.id.textmsg);
                        TextView cusomMessage2 = dialogView2.findViewById(R.id.exemptionSubHeading4);
                        ImageView imageViewSmiley2 = (ImageView) dialogView2.findViewById(R.id.imageViewSmiley);
                        ImageView imageViewSad2 = (ImageView) dialogView2.findViewById(R.id.imageViewSad);
                        imageViewSmiley2.setVisibility(View.GONE);
                        imageViewSad2.setVisibility(View.GONE);
                        cusomMessage2.setText(mActi.getString(R.string.locationbg));
                        customMessage.setText(mActi.getString(R.string.enable_bacgroundlocation));
                        CheckBox cb = (CheckBox) dialogView2.findViewById(R.id.skip);
                        cb.setVisibility(View.GONE);
                        builder1.setCustomTitle(dialogView2);

                        builder1.setCancelable(false)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        pendingDialog = dialog;
                                        // From API 30 the runtime dialog no longer offers
                                        // background location, so the user is sent to the app's
                                        // details page. The result returns under request code
                                        // 2384, and WAITING_LOCATION_RESULT records that the app
                                        // is waiting for it.
                                        if (Build.VERSION.SDK_INT >= 30) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", mActi.getPackageName(), null);
                                            intent.setData(uri);
                                            mActi.startActivityForResult(intent, 2384);
                                            AppState.getInstance().setState(AppState.StartupStep.WAITING_LOCATION_RESULT);
                                            dialog.dismiss();
                                        } else {
                                            // On API 29, fine, coarse and background location can
                                            // be requested together in one runtime request under
                                            // code 124. bglocqdone is stored before the request so
                                            // that requestBackgroundLocation does not reopen this
                                            // dialog.
                                            List<String> reqs = new ArrayList();
                                            Log.d("PERMISSION", mActi.getString(R.string.app_name) + "permissions:");
                                            dialog.dismiss();
                                            reqs.add(ACCESS_FINE_LOCATION_GROUP);
                                            reqs.add(ACCESS_FINE_LOCATION);
                                            reqs.add(ACCESS_COARSE_LOCATION);
                                            reqs.add(ACCESS_BACKGROUND_LOCATION);

                                            if (!reqs.isEmpty()) {
                                                String[] asd = reqs.toArray(new
                                                        String[reqs.size()]);
                                                localSettings.setBooleanPref("bglocqdone", true);

                                                if (Build.VERSION.SDK_INT >= 29) {
                                                    ActivityCompat.requestPermissions(mActi, asd, PERMISSION_ACCESS_BACKGROUND_LOCATION);
                                                } else {
                                                    Log.e("PERMSSION", "CHECK PERMISSION from QB");
                                                    mActi.requestPermissionsIfNeeded(true);
                                                }
                                            }
                                        }
                                    }
                                })

                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    // Declining stores bglocqdone and BGLOCATION_DONE, then falls
                                    // back to the foreground-only request. This branch runs only
                                    // from API 29, so checkLocationPermission is always called
                                    // here, and because all three permissions were denied it asks
                                    // for fine and coarse location.
                                    public void onClick(DialogInterface dialog, int id) {
                                        PowerManager mgr = (PowerManager) mActi.getSystemService(Context.POWER_SERVICE);
                                        Log.e("PERMISSION", "NO BG LOC!");
                                        localSettings.setBooleanPref("bglocqdone", true);
                                        dialog.dismiss();
                                        AppState.getInstance().setState(AppState.StartupStep.BGLOCATION_DONE);
                                        if (Build.VERSION.SDK_INT < 28) {
                                        } else {
                                            PermissionHelper.checkLocationPermission(mActi);
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    } else {
                        Log.e("PERMISSION", "QUERY PERMISSION! ELSE " + AppState.sessionCount);
                        AppState.sessionCount = AppState.sessionCount + 1;
                        if (AppState.sessionCount == 3) {
                            AppState.getInstance().setState(AppState.StartupStep.READY);
                        }
                        if (AppState.sessionCount <= 3) {
                            Log.e("PERMISSION", "CHECK PERMISSON CALL" + AppState.sessionCount);
                            mActi.requestPermissionsIfNeeded(false);
                        } else {
                            AppState.getInstance().setState(AppState.StartupStep.READY);
                        }
                    }

                }else {
                // Reached from API 29 when at least one location permission is held.
                // WAITING_LOCATION_RESULT is set first, but checkLocationPermission then finds the
                // grant, overwrites the state with BGLOCATION_DONE and calls checkPermissions.
                Log.e("PERMISSION", "AKS BACKGROUND ALREADY SET LEAST SOME PERMISSION");
                AppState.getInstance().setState(AppState.StartupStep.WAITING_LOCATION_RESULT);
                PermissionHelper.checkLocationPermission(mActi);
            }

        }
    }


    /**
     * Runs the battery query unless the current step is exactly BATTERY_QUERY_DONE. The test is
     * equality, so any other step lets the query run again.
     */
    public static void queryBatteryOptimization(QuarotecMainActivity mActi){

        Settings2 s2 = new Settings2(mActi.getApplicationContext(),
                "SyrazoQuarotec");
        AppState.StartupStep batteryQueryDone = AppState.getInstance().getState();
        Log.d("PERMISSION", "Batteryquery: "+batteryQueryDone);
        if(batteryQueryDone == AppState.StartupStep.BATTERY_QUERY_DONE){
            Log.d("PERMISSION", "Batteryquery IS ALREADY DONE: "+batteryQueryDone);
            return;
        }
        String skipBatteryChecked = s2.getStringValue("skipBattery",
                false);
        // A stored "checked" means the skip box was ticked earlier, so the step is marked done
        // without showing a dialog.
        if(!skipBatteryChecked.contentEquals("checked")) {
            PermissionHelper.showBatteryOptimizationDialog(mActi);
        }else {
            AppState.getInstance().setState(AppState.StartupStep.BATTERY_QUERY_DONE);
            mActi.checkPermissions();
        }
    }


    /**
     * Storage permission is requested only below API 30, under code 40232. From API 30 on, and
     * whenever it is already granted, the step is marked FILEPERMSSION_DONE and the chain
     * continues.
     */
    public static void queryFilePermission(QuarotecMainActivity mActi) {
        final int PERMISSIONS_STORAGE_ANDROID10 = 40232;
        final Context b = mActi.getBaseContext();
        if (Build.VERSION.SDK_INT < 30){
            Log.e("PERMISSION", "QUERY ALSO FILE PERMSISSION! 2");
            if (ContextCompat.checkSelfPermission(b, WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActi, new String[]
                        {WRITE_EXTERNAL_STORAGE}, PERMISSIONS_STORAGE_ANDROID10);
            }else{
                AppState.getInstance().setState(AppState.StartupStep.FILEPERMSSION_DONE);
                mActi.checkPermissions();
            }
        }else{
            AppState.getInstance().setState(AppState.StartupStep.FILEPERMSSION_DONE);
            mActi.checkPermissions();
        }
    }

    /**
     * Returns at once while the state is START or showterms is still true. Until bglocqdone has
     * been stored, it shows the background-location prompt. After that it calls
     * requestPermissionsIfNeeded with true while background location is missing, and with false
     * once it is granted.
     */
    public static void requestBackgroundLocation(boolean checkRequested, QuarotecMainActivity mActi) {
        boolean pdonow = true;
        Settings2 localSettings = new Settings2(mActi.getApplicationContext(),
                "SyrazoQuarotec");
        AppState.StartupStep backgroundLocDone = AppState.getInstance().getState();
        Log.d("PERMISSION", "requestBackgroundLocation:" + backgroundLocDone);
        if (backgroundLocDone == AppState.StartupStep.START){
            return;
        }
        boolean mShowterms = localSettings.getBooleanDefaultTrue("showterms");
        if (mShowterms) {
            return;
        }
        boolean bglocQueryDone = localSettings.getBooleanRaw("bglocqdone");
        if (bglocQueryDone == false) {
            PermissionHelper.queryBackgroundLocationPermission(mActi);
        } else {
            if (ContextCompat.checkSelfPermission(mActi, ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                pdonow = false;
            }
            mActi.requestPermissionsIfNeeded(pdonow);

        }
    }
}
