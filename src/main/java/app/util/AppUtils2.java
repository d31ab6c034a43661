package app.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.prefs.Settings2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: rounding, ids, OBD reply parsing, device and licence checks. The instance form
 * answers whether this device is connected to a fleet cloud.
 */
public class AppUtils2 {

    // findIndex answers this when no entry has the id
    private static final int NOT_FOUND = 999999;

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Seeded from the clock so that ids of an earlier run are not reused at once, and kept far
    // below the fixed ids (1948321929...) of the foreground notifications.
    private static final AtomicInteger NOTIFICATION_ID =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) % 1000000L) + 1);

    private final Context context;

    public AppUtils2(Context context) {
        this.context = context;
    }

    /**
     * True when the device is connected to a fleet: the fleet id is at least 2 characters. An
     * unset or cleared id reads as "0". Drive, work and receipt uploads all go to that fleet.
     */
    public boolean isSyncEnabled() {
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        return settings.getStringOr("fleetid", "0").length() > 1;
    }

    /**
     * Gives DeviceInfo the application context, so the device id can be read from anywhere
     * afterwards, also where no activity is at hand.
     */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        new DeviceInfo(app != null ? app : context);
    }

    /**
     * Reads the licence state that RestPostTask stores in the key-value store. Valid only with
     * "unlimit" set, a licence name of more than 3 characters, and, when "expired" marks a
     * licence with limited days, a day count that has not gone below 0.
     */
    public static boolean isLicenseValid(Settings2 settings) {
        if (!settings.hasTrueValue("unlimit")) {
            return false;
        }
        // getStringValue gives "-" for a missing licence
        if (settings.getStringValue("licence", false).length() <= 3) {
            return false;
        }
        if (settings.hasTrueValue("expired") && settings.getIntPref("daystoexpire") < 0) {
            return false;
        }
        return true;
    }

    // ---- Rounding and conversions ----

    /**
     * Half-up rounding to the given number of decimals, so 2.345 with 2 places gives 2.35.
     * NaN and infinite values come back unchanged.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The meter drops in whole steps of interval: the value is cut down to the last step it has
     * reached, then rounded to cents. Example: 0.35 with interval 0.10 gives 0.30. The small
     * tolerance keeps float intervals (0.1f) from losing a step that was reached exactly.
     */
    public static double roundToInterval(double value, double interval) {
        double steps = Math.floor(value / interval + 1e-6);
        return round(steps * interval, 2);
    }

    // Metres per second to kilometres per hour
    public static double convertSpeed(double metresPerSecond) {
        return metresPerSecond * 3.6;
    }

    public static double kmhToMph(double kmh) {
        return kmh / 1.609344;
    }

    public static double toKelvin(double celsius) {
        return celsius + 273.15;
    }

    /**
     * Goes through the float's decimal text, so 0.43f gives 0.43 and not 0.4300000071525574.
     */
    public static double floatToDouble(float value) {
        return Double.valueOf(String.valueOf(value));
    }

    // ---- Text ----

    /**
     * Seconds as minutes and seconds, "mm:ss"; the minutes are not capped at 60, so 3725 s gives
     * "62:05".
     */
    public static String formatMinutes(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The symbol of an ISO currency code in the device locale ("EUR" gives "€"). The currency
     * setting is free text, so anything that is not a known code is returned as typed.
     */
    public static String currencySymbol(String currency) {
        try {
            return Currency.getInstance(currency.trim().toUpperCase(Locale.ROOT)).getSymbol();
        } catch (Exception e) {
            return currency;
        }
    }

    /**
     * Shows the active rate with the currency symbol per distance unit, as the tariff header
     * does: "0.43€/km", or "/M" without metric units.
     */
    public static void showRate(TextView view, double rate) {
        Settings2 settings = new Settings2(view.getContext(), "SyrazoQuarotec");
        String unit = settings.isMetric() ? "/km" : "/M";
        view.setText(rate + currencySymbol(settings.getStringOr("taxicurrency", "EUR")) + unit);
    }

    /**
     * A null line becomes the text "null", which callers test for. With stripDigits, digits such
     * as a postcode are removed ("00100 Helsinki" gives "Helsinki"). Runs of spaces become one.
     */
    public static String cleanAddress(String line, boolean stripDigits) {
        String text = String.valueOf(line);
        if (stripDigits) {
            text = text.replaceAll("\\d", "");
        }
        return text.replaceAll("\\s+", " ").trim();
    }

    public static boolean isPresent(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * True when the text parses as a JSON object or a JSON array.
     */
    public static boolean isValidJson(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm". Text that does not parse is logged and leaves the calendar at the
     * current time.
     */
    public static Calendar parseDate(String text) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text));
        } catch (ParseException e) {
            Log.e("AppUtils2", "parseDate:" + e.toString());
        }
        return calendar;
    }

    // ---- JSON arrays of entries with an "id" ----

    /**
     * Index of the first entry whose "id" equals id, or NOT_FOUND.
     */
    public static int findIndex(JSONArray entries, String id) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && id.equals(entry.optString("id"))) {
                return i;
            }
        }
        return NOT_FOUND;
    }

    /**
     * A new array with every entry but the one at index; the given array is left as it is.
     */
    public static JSONArray removeEntry(int index, JSONArray entries) {
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            if (i != index) {
                remaining.put(entries.opt(i));
            }
        }
        return remaining;
    }

    // ---- OBD (ELM327) replies ----

    /**
     * Drops the whitespace, line ends and '>' prompt of an adapter reply: "41 0C 1A F8\r\r"
     * gives "410C1AF8".
     */
    public static String stripResponse(String reply) {
        return reply.replaceAll("[\\s>]", "");
    }

    /**
     * Cleans the reply and drops everything up to and including the mode 01 answer byte "41",
     * so an echoed command goes too: "410D3C" gives "0D3C" (the PID and its data).
     */
    public static String stripHeader(String reply) {
        String clean = stripResponse(reply);
        int start = clean.indexOf("41");
        if (start < 0) {
            return clean;
        }
        return clean.substring(start + 2);
    }

    /**
     * The last data byte (two hex characters): "410C1AF8" gives "F8".
     */
    public static String lowByte(String reply) {
        String clean = stripResponse(reply);
        return clean.substring(clean.length() - 2);
    }

    /**
     * The byte before the last one: "410C1AF8" gives "1A".
     */
    public static String highByte(String reply) {
        String clean = stripResponse(reply);
        return clean.substring(clean.length() - 4, clean.length() - 2);
    }

    /**
     * The rest of the reply line after the first marker, without spaces: "410B32\r" with "0B"
     * gives "32". Empty when the marker is missing.
     */
    public static String extractAfter(String reply, String marker) {
        int at = reply.indexOf(marker);
        if (at < 0) {
            return "";
        }
        String rest = reply.substring(at + marker.length());
        return rest.split("[\\r\\n]", -1)[0].replace(" ", "");
    }

    /**
     * Hex pairs to characters: "574155" gives "WAU". Whitespace is skipped and an odd last digit
     * is ignored.
     */
    public static String hexToAscii(String hex) {
        String clean = hex.replaceAll("\\s", "");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < clean.length(); i += 2) {
            text.append((char) Integer.parseInt(clean.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    // ---- Ids, passwords and hashes ----

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Letters and digits from SecureRandom.
     */
    public static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return text.toString();
    }

    /**
     * A new 6-digit code (pairing and panic passwords), kept as typed text with leading zeros.
     */
    public static String generatePassword() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }

    /**
     * SHA-256 of the UTF-8 text as lowercase hex. Stored lock passwords are compared with the hash
     * of what is typed, both made here.
     */
    public static String hashPassword(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }

    public static int nextNotificationId() {
        return NOTIFICATION_ID.getAndIncrement();
    }

    /**
     * An id made only from the hardware's build properties, so it stays the same across
     * reinstalls and resets, unlike the stored device id. Devices of the same model
     * share it, so it is sent beside the device id, not in its place.
     */
    public static String getPermanentId() {
        String hardware = Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/" + Build.HARDWARE
                + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(hardware.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The message-center user id ("taxiuid") once the device is registered there; before that the
     * device id. Names this driver in the Firebase driver stores and the fleet messages.
     */
    public static String getUserId(Context context, Settings2 settings) {
        String uid = settings.getStringOr("taxiuid", "");
        if (uid.length() > 0) {
            return uid;
        }
        new DeviceInfo(context);
        return DeviceInfo.getDeviceId();
    }

    /**
     * The id the licence server gave this device ("deviceuid", shown as PIN1); before the first
     * answer the device id.
     */
    public static String getDeviceCode(Context context, Settings2 settings) {
        String code = settings.getStringOr("deviceuid", "");
        if (code.length() > 0) {
            return code;
        }
        new DeviceInfo(context);
        return DeviceInfo.getDeviceId();
    }

    /**
     * Base64 SHA-1 of the app's signing certificate, the payload RestPostTask sends hashed. Each
     * known package reads its own info; any other package reads the main package's. With
     * several signatures the last one wins, and a failure gives "".
     */
    public static String buildRequestData(Context context) {
        String packageName = context.getPackageName();
        if (!packageName.contentEquals("com.syrazo.trippilite")
                && !packageName.contentEquals("com.syrazo.trippipro")
                && !packageName.contentEquals("com.ewooks.quanetro")) {
            packageName = "com.syrazo.trippi.quarotec";
        }
        String signature = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature sig : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(sig.toByteArray());
                signature = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return signature;
    }

    // ---- Device state ----

    /**
     * The SIM's country, else the network's (both lowercase, "fi"), else the locale's
     * (uppercase, "FI").
     */
    public static String getCountryCode(Context context) {
        String code = "";
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            code = telephony.getSimCountryIso();
            if (code == null || code.isEmpty()) {
                code = telephony.getNetworkCountryIso();
            }
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        return code;
    }

    /**
     * The cab edition is the com.syrazo.trippilite package.
     */
    public static boolean isCabApp(Context context) {
        return context.getPackageName().contentEquals("com.syrazo.trippilite");
    }

    /**
     * With the server's taximeter lock set, the full package has no taxi views (the same rule as
     * the settings' lite lock); the other packages keep them.
     */
    public static boolean isTaxiViewHidden(Settings2 settings, Context context) {
        return settings.hasTrueValue("taximeterlock")
                && context.getPackageName().contentEquals("com.syrazo.trippi.quarotec");
    }

    /**
     * True when another installed app that asks for ACCESS_MOCK_LOCATION is allowed the mock
     * location app-op, i.e. is chosen as the mock location app in the developer options.
     */
    public static boolean isMockLocationEnabled(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions == null || info.applicationInfo == null
                    || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (String permission : info.requestedPermissions) {
                if (!Manifest.permission.ACCESS_MOCK_LOCATION.equals(permission)) {
                    continue;
                }
                try {
                    int mode;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                                info.applicationInfo.uid, info.packageName);
                    } else {
                        mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                                info.applicationInfo.uid, info.packageName);
                    }
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        return true;
                    }
                } catch (SecurityException e) {
                    Log.e("AppUtils2", "mock check " + info.packageName + ":" + e.toString());
                }
            }
        }
        return false;
    }

    /**
     * The system's "use network-provided time" setting. A missing value reads as on, which is the
     * Android default.
     */
    public static boolean isNetworkTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /**
     * A drawable resource as a bitmap; drawables that are not bitmaps (vectors) are drawn at their
     * intrinsic size.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
