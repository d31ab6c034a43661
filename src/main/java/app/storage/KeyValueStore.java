package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings2's second store: string values kept in their own SharedPreferences file, separate from
 * the "SyrazoQuarotec" file.
 */
public class KeyValueStore {

    private static final String FILE_NAME = "SyrazoQuarotecStore";

    private final SharedPreferences prefs;

    private KeyValueStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    // Android keeps one SharedPreferences object per file, so every instance sees the same values
    public static KeyValueStore getInstance(Context context) {
        return new KeyValueStore(context);
    }

    // Stores the value under key; written synchronously so the next get sees it
    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    // The stored value, or null when the key is absent
    public String get(String key) {
        return prefs.getString(key, null);
    }
}
