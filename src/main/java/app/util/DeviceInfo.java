/*
 * Builds device descriptions and a persistent per-install device id. The constructor stores the
 * Context in a static field shared by all instances, so an instance must exist before getDeviceId
 * is called, since getDeviceId reads and writes preferences through that Context. The id is cached
 * statically after its first read, generated when the stored value is "0", and prefixed for the
 * pro package.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.prefs.Settings2;

import java.util.Random;
import java.util.UUID;

public class DeviceInfo {
    private static Context appContext = null;
    private static String deviceId;

    public DeviceInfo(Context context) {
        appContext = context;
    }

    /**
     * Uppercases the first letter at the start and after each whitespace; non-letters leave the
     * flag set, so "1st x" becomes "1St X".
     */
    private static String toTitleCase(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char [] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }


    /**
     * A null id, or that one fixed id, is replaced by "ra" plus a random UUID; the Random fallback
     * runs only if UUID generation failed.
     */
    private static String readAndroidId()
    {
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(id == null || "9774d56d682e549c".equals(id)){
            try{
                id =  "ra" + UUID.randomUUID().toString();
            }catch (Exception ex){
            }
            if (id == null) {
                id = String.valueOf(new Random().nextLong());
            }
        }
        return id;
    }

    public static String getSdkInfo()
    {
        final String release = Build.VERSION.RELEASE;
        final int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release +")";
    }

    public static String getSdkVersion()
    {
        final int sdkVersion = Build.VERSION.SDK_INT;
        return String.valueOf(sdkVersion);
    }

    public static String getDeviceModel()
    {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Case-sensitive prefix test; when the model already starts with the manufacturer only the
        // model is title-cased, otherwise only the manufacturer is.
        if (model.startsWith(manufacturer)) {
            return toTitleCase(model);
        } else {
            return toTitleCase(manufacturer) + " " + model;
        }
    }

    public static String getDeviceId() {

        final Settings2 prefs = new Settings2(appContext, "SyrazoQuarotec");

        if (deviceId == null) {
            String read = prefs.getStringValue("DeviceID", true);
            deviceId = read;
        }

        // A stored "0" means no id yet, so a new one is generated and saved; later calls reuse the
        // cached static value without reading preferences again.
        if (deviceId.equals("0")) {
            String id = readAndroidId();
            deviceId = id;

            if (deviceId != null) {
                prefs.saveString("DeviceID", deviceId);
            }
        }
        // Seperate pro from free versions
        String pn = "default";
        if (appContext != null) {
            pn = appContext.getPackageName();
        }
        if (pn.contentEquals("com.syrazo.trippipro")) {
            return "pro_" + deviceId;
        }
        return deviceId;
    }
}
