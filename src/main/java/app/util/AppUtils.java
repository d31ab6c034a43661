/*
 * Groups independent static helpers: an error dialog with a toast fallback, package-install and
 * power-mode probes, network and service checks, notifications, receipt naming and PNG saving, and
 * folder size. Many helpers catch their own exceptions and fall back to a default result, a toast
 * or silence rather than throwing. The only shared state touched is AppState.debugFlag, which the
 * error dialog's button clears.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.syrazo.trippi.quarotec.R;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.AppState;
import syrazo.taximetter.services.BTPollServiceQuarotec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Util functions for the app.
 */

public class AppUtils {



    /**
     * The inflated layout becomes the dialog's custom title, carrying the header and message, with
     * both image views hidden. Any exception while building or showing it, such as a view id
     * absent from the layout, falls back to a toast of header plus message.
     */
    public static void showErrorDialog(String errorstr, String header, String buttontxt, QuarotecMainActivity context) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyMaterialAlertDialog2);
            LayoutInflater inflater = context.getLayoutInflater();

            View content = inflater.inflate(R.layout.custom_alert_error,null);
            TextView title = content.findViewById(R.id.textmsg);
            TextView subheading = content.findViewById(R.id.exemptionSubHeading4);
            subheading.setText(header);
            title.setText(errorstr);
            ImageView img1 = content.findViewById(R.id.imageViewSmiley);
            ImageView img2 =  content.findViewById(R.id.imageViewSad);
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);

            alertDialogBuilder
                    .setCustomTitle(content);

            AlertDialog alertDialog = null;

            alertDialogBuilder.setNegativeButton(buttontxt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only pressing this button resets AppState.debugFlag; closing the dialog any
                    // other way leaves the flag unchanged.
                    AppState.debugFlag = false;
                }
            });


            alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } catch (Exception e) {
            showToast(header + " " + errorstr, context);
        }
    }


    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, so reaching the next
     * line means the package is installed.
     */
    public static boolean isIzettleInstalled(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager()
                    .getApplicationInfo("com.izettle.android", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Reports true if either package is present; the second probe can only turn the result to
     * true, never back to false.
     */
    public static boolean isEvenwellInstalled(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager()
                    .getApplicationInfo("com.evenwell.emm", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        try {
            context.getPackageManager()
                    .getApplicationInfo("com.evenwell.powersaving.g3", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the result of the first check
        }

        return installed;
    }

    public static boolean isSonyStaminaMode(Context context) {
        boolean ison = false;

        // Exact, case-sensitive match on the manufacturer string; on other devices the setting is
        // never read and the result is false. A setting above 0 counts as on, and a missing
        // setting reads as 0.
        if (Build.MANUFACTURER.equals("sony")) {
            int stamina = Settings.Secure.getInt(context.getContentResolver(), "somc.stamina_mode", 0);

            if (stamina > 0) {
                ison = true;
            } else {
                ison = false;
            }
        }
        return ison;
    }

    public static boolean isKaChingInstalled(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager()
                    .getApplicationInfo("com.kaching.merchant", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Keeps null as null instead of unboxing it; non-null values can lose precision when narrowed
     * to float.
     */
    public static Float toFloat(Double d) {
        return d == null ? null : d.floatValue();
    }

    /**
     * Produces "<trip>-<app name>-<timestamp>.<format>" with a timestamp to the second in the
     * default time zone, so two calls within one second give the same name.
     */
    public static String buildReceiptName(String tripName, String format, Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String date = sdf.format(new Date());
        return tripName + "-" + context.getString(R.string.app_name) + "-" + date + "." + format;
    }

    public static int getColorCompat(@ColorRes int color, Context context) {
        return ContextCompat.getColor(context, color);
    }

    /**
     * Recurses into subfolders and sums file lengths. An exception in one folder, for example from
     * listFiles returning null, stops counting that folder and returns its partial sum, while
     * sibling folders are still counted.
     */
    public static long folderSize(File directory) {
        long length = 0;
        try {
            if (directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                    length += folderSize(file);
                }
            } else
                length += directory.length();
        } catch (Exception e) {

        }
        return length;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String name = context.getApplicationContext().getPackageName();
        boolean isIgnoring = pwrm.isIgnoringBatteryOptimizations(name);

        new StringBuilder().append("Battery optimization get info:").append(isIgnoring);

        return isIgnoring;
    }

    /**
     * A null active network means no connection, giving false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected;
    }

    /**
     * Matches BTPollServiceQuarotec by class name. On any exception it reports true, so an unknown
     * state is treated as running.
     */
    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole running-service list, so the match is not cut
            // short by a smaller cap.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BTPollServiceQuarotec.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Shows a notification with the given message.
     */
    public static void showNotification(Context context, String msg) {
        new StringBuilder().append("SET NOTE! ").append(msg);
        // BigTextStyle lets a long message expand instead of being cut to one line. Any failure
        // while building or posting is swallowed, so a notification that cannot be shown fails
        // silently.
        try {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "19483219292")
                            .setSmallIcon(2131230970)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // notificationId is a unique int for each notification that you must define
            notificationManager.notify(AppUtils2.nextNotificationId(), builder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Writes the bitmap as filename.png under "<app name>/Receipt/". On Android 10 (Q) and later
     * the folder is in the app-specific external files directory, and before that it is in the
     * shared external storage root. An existing file with that name is deleted and replaced.
     * Returns the file, or null after deleting any partial output when writing fails.
     */
    public static File saveReceipt(Bitmap bitmap, String filename, Context context) {

        File fpath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fpath = new File(context.getExternalFilesDir(null) + "/" + context.getString(R.string.app_name) + "/Receipt/");
            if (!fpath.exists()) {
                fpath.mkdirs();
            }
        } else {
            fpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/Receipt/");
            if (!fpath.exists()) {
                fpath.mkdirs();
            }
        }

        // A single-level mkdir is a last try when mkdirs left the folder missing; if it also
        // fails, opening the stream below throws and the method returns null.
        if (!fpath.exists())
            fpath.mkdir();

        File file = new File(fpath, filename + ".png");

        if (file.exists()) {
            file.delete();
            file = new File(fpath, filename + ".png");
        }
        try (OutputStream fOutputStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                    fOutputStream);
            fOutputStream.flush();

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
        return null;
    }

    /**
     * Shows a long toast centred on screen; any failure is only logged.
     */
    public static void showToast(final String msg, Context context) {
        try {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        catch (Exception e) {
            Log.e("TaxiMetter", e.toString());
        }
    }
}
