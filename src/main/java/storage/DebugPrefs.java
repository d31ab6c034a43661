package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import app.fare.TaxiReceipt;

/**
 * Saved state of a running trip: the "temp_" values and the current receipt, kept in their own
 * SharedPreferences file so an unfinished trip can be resumed after a restart.
 */
public class DebugPrefs {

    private static final String FILE_NAME = "SyrazoQuarotecTrip";
    // Key of the current receipt, stored as Gson JSON
    private static final String RECEIPT_KEY = "temp_receipt";

    private final SharedPreferences prefs;

    public DebugPrefs(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    // String value; "" when absent
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // Doubles are stored as text; absent or unparsable gives 0.0
    public double getDouble(String key) {
        String s = prefs.getString(key, "");
        if (s.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            Log.e("DebugPrefs", "getDouble FAIL:" + e.toString());
            return 0.0;
        }
    }

    public void putDouble(String key, double value) {
        prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    // Absent key reads as 0
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // Absent key reads as 0
    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // Absent key reads as false
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // Stores the receipt of the running trip as JSON, replacing the previous one
    public void saveReceipt(TaxiReceipt receipt) {
        prefs.edit().putString(RECEIPT_KEY, new Gson().toJson(receipt)).apply();
    }

    // The stored receipt, or null when none is saved
    public TaxiReceipt loadReceipt() {
        String json = prefs.getString(RECEIPT_KEY, "");
        if (json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, TaxiReceipt.class);
    }
}
