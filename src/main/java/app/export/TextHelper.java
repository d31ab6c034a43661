package app.export;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text clean-up for stop entries.
 */
public class TextHelper {

    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{1,2})(?::\\d{1,2})?");

    /**
     * A time of day as "HH:mm": "9:5" gives "09:05" and "14:30:15" gives "14:30". Text that is no
     * time of day throws IllegalArgumentException.
     */
    public static String normalizeTime(String time) {
        Matcher matcher = TIME.matcher(time.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a time: " + time);
        }
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        if (hour > 23 || minute > 59) {
            throw new IllegalArgumentException("Not a time: " + time);
        }
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }
}
