/*
 * A foreground service that counts down a shift break and records the break when it ends.
 * onStartCommand runs a CountDownTimer that sends the remaining milliseconds each second as a
 * local broadcast on one reused intent. When the timer finishes, the service stops itself.
 * onDestroy then cancels the timer, calls saveBreakDetail and broadcasts that the countdown is no
 * longer running. saveBreakDetail clears the break flag, appends the break start and end times to
 * the stored list, and adds the break's length in seconds to the stored shift total through
 * Settings2 and ShiftStore.
 */
package syrazo.taximetter.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.util.DateUtil;
import app.worktime.ShiftStore;

import syrazo.taximetter.QuarotecMainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.prefs.Settings2;

public class ShiftBreakTimer extends Service {
    private final int hours = 0;
    private final int minutes = 0;
    private final int seconds = 0;
    /**
     * Used as the request code of the notification's PendingIntent.
     */
    private final int requestCode = 0;
    /**
     * One intent object carries every break broadcast; each send overwrites its extras, so
     * receivers read the latest countdown and flags.
     */
    Intent breakIntent = new Intent("com.syrazo.trippi.quarotec.breaktimer");
    CountDownTimer breakTimer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        showBreakNotification();
    }

    /**
     * Ends the break in the shared "SyrazoQuarotec" settings and adds its length to the shift
     * total.
     */
    private void saveBreakDetail() {
        Log.e("ShifbreakTime","SAVE BREAK DETAIL IN SERVICE");
        Date date = new Date();

        String dateString = "";
        String startDate = "";
        // HH:mm is the text form kept for display; the full timestamp below is used to count
        // seconds.
        DateFormat formatStart = new SimpleDateFormat("HH:mm");
        dateString = formatStart.format(date);
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dtStart = formatter2.format(date);

        Settings2 settings2 = new Settings2(getApplicationContext(), "SyrazoQuarotec");
        settings2.setBooleanAsString("shiftbreak", false);
        settings2.saveString("shift_break_end", dateString);
        String bB = settings2.getStringOr("shift_break_start", "");
        String bE = dateString;
        String breaks = settings2.getStringOr("shift_breaks", "");
        // Start and end are appended with no separator. For example, "09:15" and "09:45" add
        // "09:1509:45" to the stored list.
        breaks = breaks + bB + bE;
        settings2.saveString("shift_breaks", breaks);

        // Save break to shiftStore
        try {

            startDate = settings2.getStringValue("shiftbreak_startdate", false);
            // Counts the seconds from the stored break start date to now and adds them to
            // shiftseconds. For example, a 30 minute break adds 1800, so 10000 becomes 11800; the
            // total is then saved through ShiftStore.
            Long diffSeconds = DateUtil.secondsBetween(startDate, dtStart);
            long fullSeconds = settings2.getLongPref("shiftseconds");
            fullSeconds = fullSeconds + diffSeconds;
            settings2.setLongPref("shiftseconds", fullSeconds);
            ShiftStore.saveShiftSeconds(fullSeconds, settings2);
            // Reset break text values.
            settings2.saveString("shift_break_start", "");
            settings2.saveString("shift_break_end", "");
            settings2.saveString("shiftbreak_startdate", "");
        } catch (Exception e) {
            return;
        }

    }

    private void showBreakNotification() {
        Intent notificationIntent = new Intent(this, QuarotecMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        final Notification notification = new NotificationCompat.Builder(this, "19483219291").setSmallIcon(R.drawable.ic_stat_name)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.shiftpause))
                .setContentText(getString(R.string.break_on))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // Shares the foreground notification id used by the poll service, so the break notice
        // takes that notification's place.
        startForeground(1948321929, notification);
    }

    @Override
    public void onDestroy() {
        breakTimer.cancel();
        Log.e("ShifbreakTime","Timer cancelled");
        saveBreakDetail();
        // Tells listeners the countdown stopped, whether it ran out or the service was stopped
        // early.
        breakIntent.putExtra("countdownTimerRunning", false);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(breakIntent);
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        intent.getStringExtra("inputExtra");

        // Without an "ms" extra, the break lasts 3600000 ms, one hour.
        Long totalTime = intent.getLongExtra("ms", 3600000);

        // Ticks every second. A 600000 ms break therefore sends about 600 local broadcasts with
        // the remaining milliseconds.
        breakTimer = new CountDownTimer(totalTime, 1000) {

            public void onTick(long millisUntilFinished) {
                breakIntent.putExtra("countdown", millisUntilFinished);
                breakIntent.putExtra("countdownTimerRunning", true);
                breakIntent.putExtra("countdownTimerFinished", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(breakIntent);
            }

            public void onFinish() {
                Log.e("ShifbreakTime", "Timer finished");
                breakIntent.putExtra("countdownTimerFinished", true);
                // The finished flag goes out as a normal system broadcast, not through
                // LocalBroadcastManager like the ticks.
                sendBroadcast(breakIntent);
                stopForeground(true);
                stopSelf();

            }
        }.start();

        // START_NOT_STICKY: if the system kills the service, it is not recreated, so the countdown
        // does not resume.
        return START_NOT_STICKY;
    }
}
