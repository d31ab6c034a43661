/*
 * Reacts to a proximity alert broadcast by posting a high-importance notification that reopens the
 * app. It then sends an in-app "cameranear" local broadcast. showProximityNotification builds the
 * notification, and on Android O and later it creates the channel first.
 */
package syrazo.taximetter.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.util.StringPairHelper;

import syrazo.taximetter.SoundPlayer;

import app.prefs.Settings2;

public class ProximityBroadcast extends BroadcastReceiver {

    private void showProximityNotification(Context context) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getLaunchIntentForPackage can return null; an empty intent is used instead so that the
        // flags and the PendingIntent can still be built.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent notificationIntent = launchIntent != null ? launchIntent : new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require the mutability flag. Request code 0 means later alerts
        // reuse the same PendingIntent slot.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset its settings, so this runs on
            // every alert without side effects.
            NotificationChannel channel = new NotificationChannel("proximity_alerts", "Proximity alerts", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, "proximity_alerts");
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder
        .setContentText("You are near of driver pickup area.")
        .setContentTitle("Proximity Alert!")
        .setSmallIcon(R.drawable.ic_arrived)
        .setWhen(when)
        .setContentIntent(intent)
        .build();

        // Auto-cancel removes the notification when it is tapped. DEFAULT_ALL asks for the default
        // sound, vibration and lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults=Notification.DEFAULT_ALL;
        // The fixed ID 0 makes each new alert replace the previous one instead of stacking.
        notificationManager.notify(0, notification); //0 = ID of notification
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Settings2 prefs = new Settings2(context,"SyrazoQuarotec");
        prefs.getBooleanFromStore("spcalarm");

        long eventID = intent.getLongExtra("EventIDIntentExtraKey", -1);

        String notification = "Proximity Alert Intent Received, eventID = " + eventID;

        SoundPlayer player2 = new SoundPlayer(context);

        StringPairHelper.handleFirst("PROXIMITY","ALERT!");
        // The notification is posted before in-app listeners get the "cameranear" broadcast.
        showProximityNotification(context);

        Intent guiIntent = new Intent();
        guiIntent.setAction("cameranear");

        LocalBroadcastManager.getInstance(context).sendBroadcast(guiIntent);

        StringPairHelper.handleFirst("PROXIMITY","ENTER");
    }
}
