/*
 * Posts one status notification on a silent channel with no badge; tapping it opens the main
 * activity. createChannel must run before the other methods: it registers the channel and is the
 * only place that sets notificationManager. Until it has run, showNotification builds the
 * notification but posts nothing, and cancelNotification depends on it as well.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.syrazo.trippi.quarotec.R;

import syrazo.taximetter.QuarotecMainActivity;

public class NotificationHelper{
    private Context context;
    private final int notificationId = 1002203823;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    public NotificationHelper(Context con){
        this.context = con;

    }

    public void createChannel() {
        String channelName = context.getString(R.string.ajokkinotifys);
        // This channel id string must match the one given to the builder in showNotification, or
        // the notification is posted to a channel that was never registered.
        NotificationChannel channel = new NotificationChannel("19483219291", channelName
                , NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setVibrationPattern(null);
        notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public void showNotification(String title, String text, boolean vibrate) {
        Intent intent = new Intent(context, QuarotecMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Recent Android versions require FLAG_IMMUTABLE on a PendingIntent. With NEW_TASK and
        // CLEAR_TASK on the intent, a tap replaces the existing task with a fresh main activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = new NotificationCompat.Builder(context, "19483219291")
                .setSmallIcon(2131231214)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.gpsisonuse)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // setOnlyAlertOnce stops updates from alerting again. When vibrate is false, the
        // one-element pattern {0} means no vibration for this notification.
        if(vibrate == false){
            notificationBuilder.setVibrate(new long[]{0});
        }
        if(notificationManager!=null){
            // Id 0 is used on every call, so each call replaces the previous notification instead
            // of adding another.
            notificationManager.notify(0,
                    notificationBuilder.build());
        }
    }

    public void cancelNotification() {
        notificationManager.cancelAll();
    }

}
