package app.worktime;

import com.google.gson.Gson;

import app.prefs.Settings2;

import syrazo.worktime.models.Statics;

/**
 * Keeps the running shift's statistics as Statics JSON under the "shiftstatic" setting, where the
 * end-of-shift record and the shift dialog read them.
 */
public class ShiftStore {

    private static final String KEY = "shiftstatic";

    /**
     * Starts the statistics of a new shift from zero.
     */
    public static void saveShift(Settings2 settings) {
        save(new Statics(0f, 0f, 0f, 0, 0, 0, 0, 0L), settings);
    }

    /**
     * Stores the shift's total break time.
     */
    public static void saveShiftSeconds(long seconds, Settings2 settings) {
        Statics statics = load(settings);
        statics.setBreksec(seconds);
        save(statics, settings);
    }

    public static long getBreakSeconds(Settings2 settings) {
        return load(settings).getBreksec();
    }

    /**
     * Adds a paid ride to the shift; card is false for cash.
     */
    public static void addToShift(float amount, Settings2 settings, boolean card) {
        Statics statics = load(settings);
        statics.add(amount, card);
        save(statics, settings);
    }

    /**
     * Takes a deleted payment back off the shift; card is false for cash.
     */
    public static void removeFromShift(float amount, Settings2 settings, boolean card) {
        Statics statics = load(settings);
        statics.remove(amount, card);
        save(statics, settings);
    }

    // No statistics stored yet reads as an all-zero shift.
    private static Statics load(Settings2 settings) {
        String json = settings.getStringOr(KEY, "");
        if (json.length() <= 0) {
            return new Statics(0f, 0f, 0f, 0, 0, 0, 0, 0L);
        }
        return new Gson().fromJson(json, Statics.class);
    }

    private static void save(Statics statics, Settings2 settings) {
        settings.saveString(KEY, new Gson().toJson(statics));
    }
}
