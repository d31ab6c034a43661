package app.util;

import android.content.Context;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text of shifts, work records and trips. Dates are stored and shown as
 * "yyyy-MM-dd" and date-times as "yyyy-MM-dd HH:mm", the form SQLite's date functions read, so the
 * date fields of the work dialogs can be written to the database as they are.
 */
public class DateUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String STAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // Longest first, so a date-time is not read as its date alone. Both the stored form and the
    // "dd.MM.yyyy" form of the date pickers are accepted, with or without a time.
    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"
    };

    /**
     * Reads a date or date-time in any accepted form. Without withTime the time of day is cleared,
     * so the calendar stands at midnight of that day. Text in no accepted form throws
     * IllegalArgumentException.
     */
    public static Calendar parseDate(String text, boolean withTime) {
        if (text == null) {
            throw new IllegalArgumentException("No date");
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole text must be used, otherwise "2024-03-05 10:30" would match "yyyy-MM-dd".
            if (date != null && position.getIndex() == value.length()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                if (!withTime) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                return calendar;
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + text);
    }

    /**
     * The day of the calendar as "yyyy-MM-dd".
     */
    public static String formatDate(Calendar calendar) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
    }

    /**
     * Any accepted date text as "yyyy-MM-dd" with month and day padded: "2024-3-5" and "5.3.2024"
     * both give "2024-03-05". A time in the text is dropped.
     */
    public static String normalizeDate(String text) {
        return formatDate(parseDate(text, false));
    }

    /**
     * The time of a date-time text as "HH:mm", e.g. "2024-03-05 08:07:30" gives "08:07".
     */
    public static String formatTime(String dateTime) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(parseDate(dateTime, true).getTime());
    }

    /**
     * A zero-based Calendar month as the two-digit month number: 0 (January) gives "01".
     */
    public static String formatMonth(int calendarMonth) {
        return String.format(Locale.US, "%02d", calendarMonth + 1);
    }

    /**
     * A zero-based Calendar month as its number 1 to 12.
     */
    public static int toMonthNumber(int calendarMonth) {
        return calendarMonth + 1;
    }

    /**
     * The stand-alone name of month 1 to 12 in the given locale, e.g. 3 gives "March" in English.
     */
    public static String getMonthName(int month, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);
        // Day first, so that a short month does not roll over into the next one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG_STANDALONE, locale);
    }

    /**
     * Seconds from start to end; negative when end comes first. Either text in no accepted form
     * throws IllegalArgumentException.
     */
    public static long secondsBetween(String start, String end) {
        long from = parseDate(start, true).getTimeInMillis();
        long to = parseDate(end, true).getTimeInMillis();
        return (to - from) / 1000;
    }

    /**
     * Throws IllegalArgumentException when the end of a period comes before its start.
     */
    public static void checkDuration(long seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("End before start: " + seconds + " s");
        }
    }

    /**
     * Seconds as fractional hours: 5400 gives 1.5.
     */
    public static float toHours(long seconds) {
        return seconds / 3600f;
    }

    /**
     * Now as the stored date-time "yyyy-MM-dd HH:mm:ss". The stored form does not follow the
     * device locale, so it always reads back through parseDate.
     */
    public static String getCurrentDateTime(Context context) {
        return new SimpleDateFormat(STAMP_PATTERN, Locale.US).format(new Date());
    }

    /**
     * Now in the device's own date and time format, for display.
     */
    public static String getCurrentDateText(Context context) {
        return displayText(new Date(), context);
    }

    /**
     * A date-time text in the device's own date and time format, for display.
     */
    public static String formatDisplayDate(String dateTime, Context context) {
        return displayText(parseDate(dateTime, true).getTime(), context);
    }

    private static String displayText(Date date, Context context) {
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
}
