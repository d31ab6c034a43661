/*
 * Decides at each app launch whether to ask for a store rating, keeping its state under three keys
 * in the "SyrazoQuarotec" settings: a launch count, the time of the first counted launch and a
 * stop flag. appLaunched updates the count and time, then calls showRateDialog once both limits
 * are met. The dialog's buttons write back to the same keys, so the next launch acts on the user's
 * answer.
 */
package app.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;

/**
 * Asks the user to rate the app in the store once it has been opened often enough over a few
 * days. "Later" starts the count again, "No thanks" and rating stop the question for good.
 */
public class AppRater {

    /**
     * Both limits must be met: at least three days since the first counted launch and at least
     * seven launches.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Counts this launch and shows the question when both limits are reached.
     */
    public static void appLaunched(Activity activity) {
        Settings2 settings = new Settings2(activity.getApplicationContext(), "SyrazoQuarotec");
        // Once the user has rated or declined, nothing is counted or shown again.
        if (settings.getBooleanRaw("raterdontshow")) {
            return;
        }
        // The count includes this launch, so the seventh launch is the first that can reach the
        // limit.
        int launches = settings.getIntOr("raterlaunches", 0) + 1;
        settings.setIntPref("raterlaunches", launches);
        long firstLaunch = settings.getLongPref("raterfirstlaunch");
        // A stored time of zero or less counts as no first launch yet, so the clock starts now.
        if (firstLaunch <= 0) {
            firstLaunch = System.currentTimeMillis();
            settings.setLongPref("raterfirstlaunch", firstLaunch);
        }
        // The 24L makes the product a long: three days is 259,200,000 ms, added to the first
        // launch time.
        long dueTime = firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
        // Closing the dialog without a button changes no key, so it comes back on every later
        // launch.
        if (launches >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= dueTime) {
            showRateDialog(activity, settings);
        }
    }

    private static void showRateDialog(final Activity activity, final Settings2 settings) {
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setBooleanPref("raterdontshow", true);
                        try {
                            // Opens the store app's page for this package; if no app handles
                            // market: links, startActivity throws and the web page opens instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts both limits again: seven more launches and three more days from
                        // now.
                        settings.setIntPref("raterlaunches", 0);
                        settings.setLongPref("raterfirstlaunch", System.currentTimeMillis());
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setBooleanPref("raterdontshow", true);
                    }
                })
                .show();
    }
}
