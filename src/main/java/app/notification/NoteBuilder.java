package app.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.util.AppUtils2;

/**
 * Builds a short-lived notification: a title, an icon, a text and an accent colour (the style),
 * removed again once its duration has passed. It posts on the "19483219292" channel the main
 * screen creates at start.
 */
public class NoteBuilder {

    private static final String CHANNEL_ID = "19483219292";

    private final Context context;
    private String title = "";
    private String text = "";
    private int icon;
    private int style;
    private long duration;

    private NoteBuilder(Context context) {
        this.context = context;
    }

    public static NoteBuilder create(Context context) {
        return new NoteBuilder(context);
    }

    public NoteBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public NoteBuilder setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public NoteBuilder setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * The accent colour of the note, as a colour value.
     */
    public NoteBuilder setStyle(int style) {
        this.style = style;
        return this;
    }

    /**
     * Milliseconds the note stays before it is removed; 0 keeps it until dismissed.
     */
    public NoteBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Posts the note. Without the notification permission nothing is shown.
     */
    public void show() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(style)
                .setColorized(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (duration > 0) {
            builder.setTimeoutAfter(duration);
        }
        try {
            NotificationManagerCompat.from(context).notify(AppUtils2.nextNotificationId(), builder.build());
        } catch (SecurityException e) {
            // Notifications are not allowed for the app.
        }
    }
}
