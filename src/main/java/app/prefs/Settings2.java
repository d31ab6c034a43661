/*
 * Gives typed getters and setters over app settings, each opening the private preferences file or
 * calling KeyValueStore.getInstance again on every call. Preference setters write with apply,
 * except setLongPref, which uses commit. Doubles are kept in preferences as text and read back
 * rounded to three decimals. The key-value store holds only strings, so its int, float and boolean
 * readers parse text and fall back on null, empty or "NaN" values. Day and night tariffs are float
 * preferences keyed by a prefix plus an index from 0 to 3.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import app.storage.KeyValueStore;
import app.util.AppUtils2;
import app.util.StringPairHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Settings live in two places: the "SyrazoQuarotec" SharedPreferences file and KeyValueStore. A
 * value written through one store's setter is only visible through getters for that same store.
 */
public class Settings2 {

    /**
     * Reassigned from KeyValueStore.getInstance at the start of every store method, so it holds
     * whatever the latest call returned.
     */
    private KeyValueStore store;
    private final Context context;
    /**
     * Cleared by setBooleanAndClear; no method here adds to it.
     */
    private final ArrayList<Object> deviceState = new ArrayList<Object>();


    /**
     * The name argument is not kept; every read and write goes through context.
     */
    public Settings2(Context context, String name) {
        this.context = context;
    }

    // Get Raw long value from shared prefs
    public long getLongPref(String key) {
        SharedPreferences prefs = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return prefs.getLong(key, 0);
    }

    @Deprecated
    public int getIntDeprecated(String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec",
                Context.MODE_PRIVATE);
        // Reads the preferences file, not the key-value store that setIntPref writes, so ints
        // saved through setIntPref are not seen here.
        return prefs.getInt(key, value);
    }

    @Deprecated
    public String getStringDeprecated(String key, String fallback) {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec",
                Context.MODE_PRIVATE);
        // Reads the preferences file only; strings saved with saveString live in the key-value
        // store and are not returned here.
        return prefs.getString(key, fallback);
    }

    // Set Raw long Value to shared prefs
    public void setLongPref(String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // commit writes synchronously, unlike the apply calls in the other setters, so the value
        // is on disk when this returns.
        editor.commit();
    }

    // Double stored as a string, rounded to three decimals; 0.0 on failure
    public double getDoublePref(String key) {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        double d = 0.0;
        try{
            // setDoublePref stores text, so it is parsed back, with a missing key parsing as
            // "0.0". Rounding goes through a US-locale pattern so the separator is always "."
            // before the reparse, e.g. 12.34567 formats to "12.346" and returns 12.346. A
            // non-numeric string or a key saved with another type ends in the catch and returns
            // 0.0.
            d = Double.valueOf(prefs.getString(key, String.valueOf(0.00)));
            DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            d = Double.valueOf(df.format(d));

        } catch (Exception e) {
        }
        new StringBuilder().append("GET SETINGS RETURN:").append(d);
        return d;
    }

    // Double stored as a string, rounded to three decimals; fallback when missing or on failure
    public double getDoubleOr(String key, double fallback) {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        double d = fallback;
        try{
            // Unlike getDoublePref, a missing key and any parse failure both yield fallback, e.g.
            // an absent key with fallback 2.5 returns 2.5.
            d = Double.valueOf(prefs.getString(key, String.valueOf(fallback)));
            DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            d = Double.valueOf(df.format(d));

        } catch (Exception e) {
        }
        new StringBuilder().append("GETDEF:").append(d);
        return d;
    }

    // Set double Value to shared prefs as a string
    public void setDoublePref(String key, double value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // Saved in String.valueOf form, e.g. 1.5 as "1.5", which getDoublePref and getDoubleOr
        // parse back.
        editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    // Saves in the key-value store
    public void saveString(String key, String val) {
        // Writes to the key-value store, so getStringValue, getStringOr and the store-based int
        // and boolean readers see the value, while the preference getters do not.
        store = KeyValueStore.getInstance(context);
        store.put(key, val);

    }
    // Set int Value in the key-value store
    public void setIntPref(String key, int value) {

        String val = "";
        // Stored as decimal text, e.g. 42 as "42", for getIntPref and getIntOr to parse.
        val = String.valueOf(value);

        store = KeyValueStore.getInstance(context);
        store.put(key, val);

    }

    // Get int Value from the key-value store
    public int getIntPref(String key) {

        store = KeyValueStore.getInstance(context);
        String s = store.get(key);
        int out = 0;
        // Null, empty and "NaN" skip parsing and give 0; text such as "4.5" fails integer parsing,
        // is logged, and also gives 0.
        if (s!= null && !s.isEmpty() && !s.equals("NaN")) {
            try {
                int k = Integer.valueOf(s);
                out = k;
            } catch (Exception e)
            {
                Log.e("TaxiMetter", "GetInt FAIL:"+ e.toString());
            }
        }
        //s could be null

        return out;

    }

    // Get int Value from the key-value store with fallback
    public int getIntOr(String key, int fallback) {

        store = KeyValueStore.getInstance(context);
        String s = store.get(key);
        int out = fallback;
        // Same checks as getIntPref, but every rejected or unparsable value yields fallback, e.g.
        // missing with fallback 7 returns 7.
        if (s!= null && !s.isEmpty() && !s.equals("NaN")) {
            try {
                out = Integer.valueOf(s);
            } catch (Exception e)
            {
                Log.e("TaxiMetter", "GetInt FAIL:"+ e.toString());
            }
        }

        return out;

    }

    // Get Raw boolean From Store
    public boolean getBooleanFromStore(String key) {
        // A missing key comes back as "-", which contains no "true" and so reads false; the test
        // is a substring match, so any stored text containing "true" counts.
        String trueFalseString = getStringValue(key, false);
        if (trueFalseString.contains("true"))
        {
            StringPairHelper.handleFirst("MIGRA", "set BOOLEAN for KEY "+ key+ ": true");
            return true;
        } else {
            StringPairHelper.handleFirst("MIGRA", "set BOOLEAN for KEY "+key+":false");
            return false;
        }
    }

    // Set Raw boolean Value in Store
    public void setBooleanAsString(String key, boolean value) {

        // Saves the text "true" or "false" in the key-value store, where getBooleanFromStore and
        // hasTrueValue read it; getBooleanPref does not.
        StringPairHelper.handleFirst("MIGRA", "set BOOLEAN for KEY "+key+":"+value);
        if (value) {
            saveString(key, "true");

        } else {
            saveString(key, "false");

        }
    }
    // Raw boolean
    public boolean getBooleanPref(String key) {
        // Preferences only, false when missing; values saved with setBooleanAsString are not
        // visible here.
        return context.getSharedPreferences("SyrazoQuarotec",
                Context.MODE_PRIVATE).getBoolean(key, false);
    }

    // Set Raw boolean Value to shared prefs
    public void setBooleanPref(String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    // Get Raw boolean Value from shared prefs
    public boolean getBooleanRaw(String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    // True if the stored string contains "true"
    public boolean hasTrueValue(String key)
    {
        // Same substring test as getBooleanFromStore without its log calls; a missing key gives
        // "-" and so false.
        String s = getStringValue(key, false);
        String test = "true";
        if (s.contains(test))
        {
            return true;
        }else
            return false;
    }


    public int getStopTimer()
    {
        // The default 10 applies only when the value is missing, empty or "NaN"; stored text that
        // does not parse gives 0, e.g. missing gives 10, "abc" gives 0, "15" gives 15.
        int ret = 10;
        store = KeyValueStore.getInstance(context);
        String k = store.get("stoptimer");
       if (k!= null && !k.isEmpty() && !k.equals("NaN")) {
            int e = 0;
            if (k.equals("NaN")) {
                e = 0;
            } else
                try {
                    e = Integer.valueOf(k);

                } catch (Exception eee) {
                    Log.e("TaxiMetter", "getStopTime FAIL:" + eee.toString());
                    e = 0;
                }


            ret = e;


    }
        return ret;

    }
    //String With Fallback Value
    public String getStringValue(String key, boolean bReturnBoolean)
    {
        store = KeyValueStore.getInstance(context);
        String k = store.get(key);

        // Never returns null or empty: a missing or empty value gives "0" when bReturnBoolean is
        // true and "-" otherwise, which the boolean and float readers depend on.
        String ret = "-";

        if (k!= null && !k.isEmpty()) {
            new StringBuilder().append("STRING FOUND for KEY ").append(key).append(":").append(k);
            ret = k;

        } else {
            if (bReturnBoolean)
            {
                ret = "0";
            }else
            ret = "-"; //default
        }
        return ret;
    }

    //String With Fallback Value
    public String getStringOr(String key, String fallback)
    {
        store = KeyValueStore.getInstance(context);
        String k = store.get(key);
        // Returns the stored text unless it is null or empty; getBthAddress passes "" so an
        // unsaved address reads as empty.
        String ret = fallback;

        if (k!= null && !k.isEmpty()) {
            StringPairHelper.handleFirst("SETTINGS", "STRING FOUND for KEY "+key+":"+k);
            ret = k;

        }
        return ret;
    }

    /**
     * The fallback parameter is not used: a missing or empty value always returns the text "true",
     * which makes isTrueDefault true for absent keys.
     */
    public String getStringOrTrue(String key, boolean fallback)
    {
        store = KeyValueStore.getInstance(context);
        String k = store.get(key);
        String ret = "true";

        if (k!= null && !k.isEmpty()) {
            StringPairHelper.handleFirst("SETTINGS", "STRING FOUND for KEY "+key+":"+k);
            ret = k;

        }
        return ret;
    }


    public void setBooleanAndClear(String key, boolean value) {
        // Empties deviceState before saving the flag to preferences with apply.
        deviceState.clear();
        SharedPreferences pref = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public double[] getTariffs() {
        SharedPreferences prefs = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);

        // These starting values are all overwritten in the loop below.
        double[] prices = {Double.valueOf(String.valueOf(0.43f)), Double.valueOf(String.valueOf(0.5f)),
                Double.valueOf(String.valueOf(0.64f)), Double.valueOf(String.valueOf(0.46f))};

        for (int i = 0; i < prices.length; i++) {
            // Reads "tariff0" to "tariff3", each defaulting to 0.43. The float goes through
            // String.valueOf before becoming a double so 0.43f yields 0.43 rather than
            // 0.43000000715255737, then is rounded to two places via AppUtils2.round.
            prices[i] = AppUtils2.round(Double.valueOf(String.valueOf(prefs.getFloat("tariff" + String.valueOf(i), 0.43f))), 2);
        }
        return prices;
    }

    public double[] getNightTariffs() {
        SharedPreferences prefs = context.getSharedPreferences(
                "SyrazoQuarotec", Context.MODE_PRIVATE);

        // This array only sets the result length of four; every missing "nighttariff" index reads
        // 1.4, not its own entry here.
        float[] defaultPrices = {1.4f, 1.5f, 1.6f, 1.8f};
        double[] prices = new double[defaultPrices.length];

        for (int i = 0; i < prices.length; i++) {
            new StringBuilder().append("loop:").append(i).append(":").append(Double.valueOf(String.valueOf(defaultPrices[i])));
            prices[i] = AppUtils2.round(Double.valueOf(String.valueOf(prefs.getFloat("nighttariff" + String.valueOf(i), 1.4f))), 2);
        }
        return prices;
    }

    public boolean isTrueDefault(String key)
    {
        String test = "true";
        // Absent or empty keys read as "true", so the result defaults to true; otherwise any
        // stored text containing "true" counts.
        String val = getStringOrTrue(key,true);
        return val.contains(test);
    }

    public float getDistanceCal() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        float diff = 0.001f;
        // A missing key reads as 0.001.
        return prefs.getFloat("distance_cal", diff);

    }

    public boolean isGpsAlwaysOn() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("gpsalwayson", true);
    }

    public void setGpsAlwaysOn(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("gpsalwayson", value);
        editor.apply();
    }

    public boolean isBthSaved() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("bthsaved", false);
    }

    public void setBthSaved(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);

        Editor editor = pref.edit();
        editor.putBoolean("bthsaved", value);
        editor.apply();
    }

    public boolean isFirstTime() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);

        // True until setFirstTime(false) is saved.
        return prefs.getBoolean("firsttime", true);
    }

    public void setFuelType(FuelType value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);

        Editor editor = pref.edit();
        // Saves the enum ordinal, which getFuelType returns as an int defaulting to BENSINE's
        // ordinal.
        editor.putInt("fueltype", value.ordinal());
        editor.apply();
    }

    public int getAcSensitivity() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);

        // The key text "acsensititivy" must match setAcSensitivity's exactly; a missing key reads
        // 90.
        return prefs.getInt("acsensititivy", 90);
    }

    public void setAcSensitivity(int value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("acsensititivy", value);
        editor.apply();
    }

    public int getUpdateCycle() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        // A missing key reads 2000.
        return prefs.getInt("updatecycle", 2000);
    }

    public void setUpdateCycle(int value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("updatecycle", value);
        editor.apply();
    }

    public void setFirstTime(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("firsttime", value);
        editor.apply();
    }

    public float getEngineLitre() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);

        return prefs.getFloat("engine_litre", 1.6f);
    }

    public void setEngineLitre(float value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putFloat("engine_litre", value);
        editor.apply();
    }

    public void setWarnSend(int value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("warnsend", value);
        editor.apply();
    }

    public int getWarnSend() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        // A missing key reads 4.
        return prefs.getInt("warnsend", 4);
    }


        // Get float value; "activerate" keys are read from the key-value store
        public float getFloatPref(String key) {
            // Keys containing "activerate" are read as text from the key-value store; all others
            // are float preferences. For store keys a missing value comes back as "0" and returns
            // 0.0, "NaN" returns Float.NaN, and text that fails to parse is logged and returns
            // 0.0.
            if (key.contains("activerate")) {
                String s = getStringValue(key, true);
                if (s!= null) {
                    try {
                        if (!s.isEmpty()) {
                            StringPairHelper.handleFirst("SETTINGS", "STRING FOUND for KEY "+key+":"+key);
                            if (!s.equals("NaN")) {
                                float k = Float.valueOf(s);
                                return k;
                            }else
                                return Float.valueOf(s);
                        }}catch (Exception e)
                    {
                        Log.e("FLOAT ERR", e.toString());
                        return 0.0f;
                    }
                }
                }else {
            SharedPreferences prefs = context.getSharedPreferences(
                    "SyrazoQuarotec", Context.MODE_PRIVATE);

            float diff = 0.1f;
            // Absent keys read 0.1; a key saved with a non-float type makes SharedPreferences
            // throw ClassCastException.
            return prefs.getFloat(key, diff);
               }
            return 0.0f;
        }
        public void setDistanceCal(float value) {
            SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
            Editor editor = pref.edit();
            editor.putFloat("distance_cal", value);
            editor.apply();
        }
    public float getDistanceCalObd() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        float diff = 1.28f;
        // A missing key reads 1.28.
        return prefs.getFloat("distance_calobd", diff);

    }

    public void setDistanceCalObd(float value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putFloat("distance_calobd", value);
        editor.apply();
    }

public boolean getBooleanDefaultTrue(String key) {
    SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
    // Like getBooleanPref but a missing key reads true.
    return prefs.getBoolean(key, true);
}

    public void setMpgWarn(boolean mpgwarn) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("mpgwarn", mpgwarn);
        editor.apply();
    }

    public boolean isMpgWarn() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("mpgwarn", false);
    }

    public boolean isMetric() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        // Metric is on until setMetric(false) is saved.
        return prefs.getBoolean("metric", true);
    }

    public void setMetric(boolean mpgwarn) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("metric", mpgwarn);
        editor.apply();
    }

    public int getFuelType() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        // Returns the raw ordinal, so compare it with FuelType ordinals, e.g. DIESEL is 1.
        return prefs.getInt("fueltype", FuelType.BENSINE.ordinal());
    }

    public boolean isOdb() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("odb", false);
    }

    public void setOdb(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("odb", value);
        editor.apply();
    }

    public boolean isMpgLegacy() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        // The key text "mgplegacy" is shared with setMpgLegacy; both must change together.
        return prefs.getBoolean("mgplegacy", false);
    }

    public void setMpgLegacy(boolean mpgLegacy) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("mgplegacy", mpgLegacy);
        editor.apply();
    }

    public boolean isMpgMode() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("mpgmode", false);
    }

    public void setMpgMode(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("mpgmode", value);
        editor.apply();
    }

    public boolean isRunning() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("running", false);
    }

    public void setRunning(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("running", value);
        editor.apply();
    }

    public void setBtDevice(String btnane, String btadd)
    {
        // Both values go to the key-value store; getBtName reads "btname" back with "-" when
        // absent. An empty address (the name alone saved) keeps the stored one.
        saveString("btname", btnane);
        if (!btadd.isEmpty())
            saveString("bthadd", btadd);
    }

    public String getBtName()
    {
        return getStringValue("btname", false);

    }

    public String getBthAddress() {
        // Reads "bthadd" from the key-value store, where setBtDevice writes it; absent gives "".
        return getStringOr("bthadd", "");
    }

    public void setTariff(float value, int key) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // The key is "tariff" plus the index, e.g. index 2 writes "tariff2"; getTariffs reads
        // indices 0 to 3 only.
        String mtariff = "tariff" + key;
        new StringBuilder().append("key:").append(mtariff).append("val:").append(value);

        editor.putFloat(mtariff, value);
        editor.apply();

    }
    public void setNightTariff(float value, int key) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // Written as "nighttariff" plus the index; getNightTariffs reads indices 0 to 3 only.
        String mtariff = "nighttariff" + key;
        new StringBuilder().append("key:").append(mtariff).append("val:").append(value);

        editor.putFloat(mtariff, value);
        editor.apply();

    }

    public void setGameMode(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("gamemode", value);
        editor.apply();
    }

    public boolean isWorkDrive() {
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        return prefs.getBoolean("workdrive", false);
    }

    public void setWorkDrive(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("workdrive", value);
        editor.apply();
    }

    public void setStringList(String key, ArrayList<String> values){
        if (values == null)
            return;
        SharedPreferences pref = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // Copied into a set, so duplicates collapse and order is lost; a null list returns early
        // and leaves the stored value unchanged.
        Set<String> set = new HashSet<String>();
        set.addAll(values);
        editor.putStringSet(key, set);
        editor.apply();
    }

    public ArrayList<String> getStringList(String key){
        SharedPreferences prefs = context.getSharedPreferences("SyrazoQuarotec", Context.MODE_PRIVATE);
        ArrayList<String> aList = new ArrayList<>();
        // A missing key yields an empty list; element order follows set iteration, not the order
        // saved.
        Set<String> set = prefs.getStringSet(key, null);
        if(set != null){
            aList.addAll(set);
        }
        return aList;
    }

}
