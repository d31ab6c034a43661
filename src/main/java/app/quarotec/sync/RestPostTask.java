/*
 * Registers the device with a subscription backend and applies the server's reply to local
 * settings. doInBackground gathers device, licence, fleet, permission and app details into one
 * JSON object, and postJson queues it as a Volley POST whose Authorization header and data field
 * both carry the MD5 hex of the payload. When the reply's result is 200, handleResponse writes
 * licence state, limits, feature flags, route preferences and fleet details into the
 * SyrazoQuarotec settings store, and may start map data reloads or post notifications.
 * onPostExecute calls the listener with the task's tag once the request is queued, which can be
 * before the reply is processed.
 */
package app.quarotec.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.prefs.RequestQueueHolder;
import app.mapping.AnimalFetchTask;
import app.mapping.CameraLoadTask;
import app.prefs.Settings2;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import storage.DebugPrefs;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.syrazo.trippi.quarotec.R;

import com.android.volley.toolbox.JsonObjectRequest;

import users.UserDatabase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestPostTask extends AsyncTask<String, Void, String> {

    /**
     * Called from onPostExecute; result is the literal DONE POST and carId receives the tag given
     * to the constructor.
     */
    public interface PostListener {
        void onDone(String result, String carId);
    }

    private final Context context;
    private final Boolean subscribe;
    public RequestQueue requestQueue;
    public PostListener listener;
    private String fleetId;
    /**
     * When false, doInBackground ignores the constructor's fleetId and sends the one stored under
     * fleetid; when true it sends the constructor's value.
     */
    private boolean useStoredId;
    /**
     * Never sent itself: only its MD5 hex goes out, both as the data field and as the
     * Authorization header.
     */
    private final String payload;
    private String tag = "";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the update and duplicate-use notifications are
     * each shown at most once per this interval.
     */
    private final float alertInterval = 24f * 60f * 60f * 1000f;
    /**
     * Reloaded from settings before each comparison, so no value carries over between checks.
     */
    private long lastAlertTime = 0;


        // Alustetaan Constructor
    public RestPostTask(Context context, Boolean subscribe, String payload, PostListener listener, boolean useStoredId, String fleetId, String tag) {
        this.context = context;
        this.subscribe = subscribe;
        this.payload = payload;
        this.listener = listener;
        this.useStoredId = useStoredId;
        this.fleetId = fleetId;
        // postJson fetches its own queue from the same holder rather than using this field.
        requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
        this.tag = tag;
        new StringBuilder().append("RestPOST init! ").append(payload);
    }

        // Parsitaan vastaus
    private void handleResponse(JSONObject jsonObject) {
            try {

                new StringBuilder().append("JSON RESSULT:").append(jsonObject.toString());
                // Only code 200 applies the full update; code 2004 takes the branch at the end,
                // and any other code changes nothing.
                if (jsonObject.getInt("code") == 200) {

                    // All five of these reads must succeed: a missing key throws before any
                    // setting is written, and the outer catch only logs it.
                    String unlimit = jsonObject.getString("unlimited");
                    String forcetupdate = jsonObject.getString("forced");
                    String drivecount = jsonObject.getString("drives");
                    // Each write below takes effect per key, so a failure in a later section
                    // leaves the keys written before it already changed.
                    Settings2 settings = new Settings2(context, "SyrazoQuarotec");
                    String licence = jsonObject.getString("license");
                    String scrver = jsonObject.getString("scver");
                    new StringBuilder().append("set lisence ").append(unlimit).append(" ").append(licence);
                    // The licence is accepted only when unlimited contains true and the licence
                    // text is longer than three characters; otherwise the unlimited flag is
                    // cleared and the stored licence emptied.
                    if (unlimit.contains("true") && licence.length() > 3) {
                        new StringBuilder().append("set lisence true ").append(licence);
                        settings.setBooleanAsString("unlimit", true);
                        settings.saveString("licence", licence);
                        try {
                            String expired = jsonObject.getString("expire");
                            if (expired.contains("true")) {
                                settings.setBooleanAsString("expired", true);
                                // A non-numeric expire_days throws into the catch below after
                                // expired has already been saved as true, leaving daystoexpire
                                // unchanged.
                                int days = Integer.valueOf(jsonObject.getString("expire_days"));
                                settings.setIntPref("daystoexpire", days);
                                // Negative days revoke the licence: expire_days -3 stores
                                // daystoexpire -3 and unlimit false, while 0 keeps unlimit true.
                                if (days <= -1) {
                                    settings.setBooleanAsString("unlimit",false);
                                }

                            } else {
                                settings.setBooleanAsString("expired", false);
                                settings.setIntPref("daystoexpire", 0);
                            }
                        } catch (Exception ex) {
                            Log.e("POST", "JSON RESSULT:" + ex.toString());
                        }
                    } else {
                        settings.setBooleanAsString("unlimit", false);
                        settings.saveString("licence","");
                    }


                    // Pakotettu drivecount
                    try {
                        // Kuski määrän pakko suoritus
                        if (forcetupdate.contains("true")) {
                            // The drive count is overwritten only when forced contains true; a
                            // non-numeric drives value is skipped silently.
                            try {
                                Integer drives = Integer.valueOf(drivecount);
                                settings.setIntPref("drivecount", drives);
                            } catch (Exception ignored) {
                            }
                        }

                        // KML päivitys
                        if (scrver.length() > 0) {
                            // Reloads map data only when the server version is numerically higher:
                            // server 1.2 over stored 1.1 starts both loaders and then stores 1.2.
                            // If the stored scver cannot be parsed, the exception is logged and no
                            // reload runs.
                            try {
                                Double v = Double.valueOf(scrver);
                                StringPairHelper.handleFirst( "FORCEUPDATEKML", "KML-VERSION:" + v);
                                if(v > Double.valueOf(settings.getStringValue("scver", true)) )
                                {
                                    new CameraLoadTask(null, context,false,true, null,false,false).execute("");
                                    new AnimalFetchTask(null, context,false,true, null,false,false).execute();
                                    // Saved after both tasks are started, so the same version does
                                    // not trigger the reloads again on the next reply.
                                    settings.saveString("scver", scrver);
                                }
                            } catch (Exception ex) {
                                Log.e("FORCEUPDATEKML", ex.toString());
                            }
                        }


                        // Set preffered provider
                        try {
                            // pre must parse as an integer; a missing or non-numeric value is
                            // logged and the previous prefroute kept.
                            String t = jsonObject.getString("pre");
                            Log.e("POST", "SET NEW PROVIDE " + t);
                            int i_pro = Integer.parseInt(t);
                            settings.setIntPref("prefroute", i_pro);
                            new StringBuilder().append("TEST:").append(settings.getIntPref("prefroute"));
                        } catch (Exception ex) {
                            Log.e("POST", ex.toString());
                        }

                        // Pakot käytä tiettyä reitinhakerouottia
                        try {
                            // Parsed the same way as pre and stored under preffixroute.
                            String t = jsonObject.getString("fixroute");
                            Log.e("POST", "SET NEW PROVIDE " + t);
                            int i_pro = Integer.parseInt(t);
                            settings.setIntPref("preffixroute", i_pro);
                            new StringBuilder().append("TEST:").append(settings.getIntPref("preffixroute"));
                        } catch (Exception ex) {
                            Log.e("POST", ex.toString());
                        }

                        try {
                            String apikey = jsonObject.getString("rqcode");
                            // Stored as received; a missing rqcode leaves the old value in place.
                            settings.saveString("mapquestkey", apikey);
                        } catch (Exception ex) {
                            Log.e("POST", ex.toString());
                        }

                        // Päivityksen info
                        // Versio alert
                        try {
                            int newver = Integer.parseInt(jsonObject.getString("version"));
                            // versionCode of the installed package; the notification is considered
                            // only when the server's version number is higher.
                            int oldver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                            if (newver > oldver) {
                                long now = System.currentTimeMillis();
                                lastAlertTime = settings.getLongPref("versioalert");
                                long detlta = now - lastAlertTime;
                                new StringBuilder().append("detltta:").append(detlta);
                                // With the last alert stored 90,000,000 ms ago the delta exceeds
                                // 86,400,000 and the notification shows; at 3,600,000 ms it is
                                // suppressed. The time is saved before showing, so the next reply
                                // within a day stays quiet either way.
                                if (detlta >= alertInterval) {
                                    settings.setLongPref("versioalert", now);
                                    // Näytä alert
                                    showUpdateNotification();
                                }
                            }
                        } catch (Exception ignored) {
                        }


                        // Ensubs
                        try {
                            // ensubs is stored as received, here and in the 2004 branch.
                            String ensubs = jsonObject.getString("ensubs");
                            settings.saveString("ensubs", ensubs);
                        } catch (Exception ignored) {
                        }

                        // Device ID
                        try {
                            String id = jsonObject.getString("id");
                            // The server-assigned id saved here is sent back as dbid by
                            // doInBackground in later requests.
                            settings.saveString("deviceuid", id);
                        } catch (Exception ignored) {
                        }




                        try {
                            String reg = jsonObject.getString("register");
                            settings.saveString("register", reg);
                        } catch (Exception ignored) {
                        }

                        // Pakotatko cloud username hallinta
                        try {
                            String clouduser = jsonObject.getString("cloud");
                            if (clouduser.contains("true")) {
                                settings.setBooleanAsString("cloud", false);
                            } else {
                                settings.setBooleanAsString("cloud", false);
                            }
                        } catch (Exception ignored) {

                        }

                        // Käytä viestintä keskusta?
                        try {
                            String msgenabled = jsonObject.getString("msgcenter");
                            settings.setBooleanAsString("taximsgcenter", msgenabled.contains("true"));
                            // The server's msgcenter value is written first, then forced to true
                            // for cab builds.
                            if(AppUtils2.isCabApp(context))
                            {
                                settings.setBooleanAsString("taximsgcenter", true);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            String b = jsonObject.getString("fiskudis");
                            settings.setBooleanAsString("fiskudis",b.contains("true"));
                        } catch (Exception ignored) {
                        }


                        // Override useragent
                        try {
                            String ua = jsonObject.getString("useragent");
                            // Cab builds get cab appended to the server's user agent; an empty or
                            // missing value restores the package-name default.
                            if(ua.length() > 0) {
                                if (AppUtils2.isCabApp(context)) {
                                    settings.saveString("useragent", ua + "cab");
                                } else {
                                    settings.saveString("useragent", ua);
                                }
                            }else
                            {
                                settings.saveString("useragent", "com.syrazo.trippi.quarotec");
                            }
                        } catch (Exception ignored) {
                            settings.saveString("useragent", "com.syrazo.trippi.quarotec");
                        }


                        // Duplikoitunut käyttö
                        try {
                            String duplicate = jsonObject.getString("dublicated");
                            if (duplicate.contains("true")) {
                                long now = System.currentTimeMillis();
                                lastAlertTime = settings.getLongPref("dublealert");
                                long detlta = now - lastAlertTime;
                                // Uses the same one-day throttle as the version alert, with its
                                // own timestamp under dublealert.
                                if (detlta >= alertInterval) {
                                    settings.setLongPref("dublealert", now);
                                    AppUtils.showNotification(context, context.getString(R.string.dublicatewarning));

                                }
                            }

                        } catch (Exception ignored) {
                        }

                        // Onko paikka estetty
                        try {
                            // This and the following flags share one pattern: stored true when the
                            // text contains true, false otherwise, and left unchanged when the key
                            // is missing.
                            String isblocked = jsonObject.getString("blocked");
                            if (isblocked.contains("true")) {
                                settings.setBooleanAsString("deviceisblocked", true);
                            } else {
                                settings.setBooleanAsString("deviceisblocked", false);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            String eup = jsonObject.getString("missingcomppany");
                            if (eup.contains("true")) {
                                settings.setBooleanAsString("coinfoneeded", true);
                            } else {
                                settings.setBooleanAsString("coinfoneeded", false);
                            }
                        } catch (Exception ignored) {
                        }
                        // Pakotatko disabloimaan edit?
                        try {
                            String disabledit = jsonObject.getString("disableedit");
                            if (disabledit.contains("true")) {
                                settings.setBooleanAsString("preventEdit", true);
                            } else {
                                settings.setBooleanAsString("preventEdit", false);
                            }
                        } catch (Exception ignored) {
                        }
                        // Max users
                        try {
                            // getInt also accepts a numeric string; a missing key prints the stack
                            // trace and keeps the stored sersubsuser value.
                            int maxusers = jsonObject.getInt("maxusers");
                            settings.setIntPref("sersubsuser", maxusers);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String disabledit = jsonObject.getString("integrate");
                            if (disabledit.contains("true")) {
                                settings.setBooleanAsString("integrate", true);
                            } else {
                                settings.setBooleanAsString("integrate", false);

                            }
                        } catch (Exception ignored) {
                        }

                        // Verifioitu ?
                        try {
                            String verified = jsonObject.getString("verified");
                            if (verified.contains("true")) {
                                settings.setBooleanAsString("verified", true);
                            } else {
                                settings.setBooleanAsString("verified", false);

                            }
                        } catch (Exception ignored) {
                        }

                        // Show price on public
                        try {
                            String verified = jsonObject.getString("hideprice");
                            if (verified.contains("true")) {
                                settings.setBooleanAsString("showpriceonpublic", true);

                            } else {
                                settings.setBooleanAsString("showpriceonpublic", false);

                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            String verified = jsonObject.getString("transponder");
                            new StringBuilder().append("MODE:").append(verified);
                            if (verified.contains("true")) {
                                settings.setBooleanAsString("transpondershow", true);
                            } else {
                                settings.setBooleanAsString("transpondershow", false);

                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            String loctime = jsonObject.getString("loctime");
                            // loctime, locdist and locinterval are each parsed as integers and
                            // stored only if parsing succeeds; locinterval is stored under
                            // locainterval.
                            int t = Integer.valueOf(loctime);
                            settings.setIntPref("loctime", t);
                        } catch (Exception ignored) {
                        }

                        try {
                            String loctime = jsonObject.getString("locdist");
                            int t = Integer.valueOf(loctime);
                            settings.setIntPref("locdist", t);
                        } catch (Exception ignored) {
                        }


                        try {
                            String loctime = jsonObject.getString("locinterval");
                            int t = Integer.valueOf(loctime);
                            settings.setIntPref("locainterval", t);
                        } catch (Exception ignored) {
                        }


                        try {

                            // A false value also clears the local user database, so every reply
                            // carrying it discards stored users.
                            String clouduser2 = jsonObject.getString("clouduseradmin");
                            if (clouduser2.contains("true")) {
                                settings.setBooleanAsString("clouduseradmin", true);
                            } else {
                                settings.setBooleanAsString("clouduseradmin", false);
                                UserDatabase d = new UserDatabase(context);
                                d.clear();
                            }

                        } catch (Exception ignored) {
                        }

                        try {
                            String bill = jsonObject.getString("bill");
                            if (bill.contains("true")) {
                                settings.setBooleanAsString("bill", true);
                            } else {
                                settings.setBooleanAsString("bill", false);
                            }
                        } catch (Exception ignored) {
                        }

                        // Taksi mittari lukosslla
                        try {
                            String lockemode = jsonObject.getString("tlock");
                            if (lockemode.contains("true")) {
                                settings.setBooleanAsString("taximeterlock", true);
                            } else {
                                // Turning the lock off also resets the disabled flag, while
                                // turning it on leaves that flag as it was.
                                settings.setBooleanAsString("taximeterlock", false);
                                settings.setBooleanAsString("taximeterdisabled", false);
                            }
                        } catch (Exception e) {
                            e.toString();
                        }

                        try {
                            String disablecheck = jsonObject.getString("onlycontract");
                            String country = AppUtils2.getCountryCode(context);
                            settings.setBooleanAsString("forcedisablemettered", disablecheck.contains("true"));
                        } catch (Exception ignored) {
                        }


                        try {
                            String contractmode = jsonObject.getString("forcejoin");
                            new StringBuilder().append("STATE:").append(contractmode);
                            // Forced join rewrites the fleet id, backend URL and key that
                            // LocationPostTask reads; if one of the three keys is missing, the
                            // writes before it stay and the rest are skipped.
                            if (contractmode.contains("true")) {
                                settings.saveString("fleetid", jsonObject.getString("fleetid"));
                                settings.saveString("fleeturl", jsonObject.getString("backend"));
                                settings.saveString("fleetkey", jsonObject.getString("appkey"));
                                new StringBuilder().append("ADD FLEET:").append(jsonObject.getString("fleetid"));
                            }

                        } catch (Exception e) {
                            Log.e("FORCEJOIN", e.toString());
                        }

                    } catch (Exception ex) {
                        Log.e("POST", ex.toString());
                    }
                } else {
                    // Code 2004 only updates the drive count and ensubs; a missing count throws to
                    // the outer catch before drivecount is written.
                    if (jsonObject.getInt("code") == 2004) {
                        StringPairHelper.handleFirst("POST", "2004");
                        Settings2 preferences = new Settings2(context, "SyrazoQuarotec");
                        int newCount = jsonObject.getInt("count");
                        StringPairHelper.handleFirst("POST", "Count:" + newCount);
                        preferences.setIntPref("drivecount", newCount);
                        try {
                            String ensubs = jsonObject.getString("ensubs");
                            preferences.saveString("ensubs", ensubs);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("POST", ex.toString());
            }

    }



    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, two digits per byte, or
     * empty text if MD5 is unavailable.
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving ff instead
                // of a sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits: byte 0x0A gives a, which becomes 0a, keeping the result 32
                // characters long.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected String doInBackground(String... params) {
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        Boolean warn = subscribe;
        // Reports the count handleResponse last stored, from drives on a forced update or from
        // count on code 2004.
        int driver_amount = settings.getIntPref("drivecount");
        Double totalKM = 0.0;
        Boolean isODBEnable = settings.isOdb();
        try {
            // totaldriven is stored as text; if it is missing or non-numeric the total stays 0.0.
            totalKM = Double.valueOf(settings.getStringValue("totaldriven", true));
        } catch (Exception ignored) {
        }
        // Laite id
        new DeviceInfo(context);
        String DeviceID = DeviceInfo.getDeviceId();
        String permID = AppUtils2.getPermanentId();
        // The pairing id falls back to the device id when none is stored.
        String pair = settings.getStringOr("pairing", DeviceInfo.getDeviceId());
        // Paketti nimi
        String packagename = context.getPackageName();
        new StringBuilder().append("PACKAGENAME ").append(packagename);

        String fleetId = "";
        // This local shadows the field: the stored id is sent when useStoredId is false, otherwise
        // the constructor's value.
        if(!useStoredId)
        {
             fleetId = settings.getStringOr("fleetid","");
            new StringBuilder().append("FROM SETTING ID:").append(fleetId);
        }else
        {
             fleetId = this.fleetId;
        }
        new StringBuilder().append("ID:").append(fleetId);

        // Jaetut käyttäjät
        int users = settings.getIntOr("subsuser", 3);


        JSONObject subscriptionObj = new JSONObject();

        // A failing put inside this block skips the remaining fields in it, but the separate
        // blocks after it still run.
        try {
            subscriptionObj.put("deviceId", DeviceID);
            subscriptionObj.put("subscribe", warn);
            subscriptionObj.put("drivers", driver_amount);
            subscriptionObj.put("totalkm", totalKM);
            // Only the MD5 of the payload is sent, matching the Authorization header added in
            // postJson.
            subscriptionObj.put("data", md5(payload));
            subscriptionObj.put("permid", permID);
            subscriptionObj.put("pair", pair);
            subscriptionObj.put("package", packagename);
            subscriptionObj.put("fleetid", fleetId);
            subscriptionObj.put("users", users);

            try {
                subscriptionObj.put("dbid", settings.getStringValue("deviceuid", false));
            } catch (Exception ignored) {
                ignored.toString();
            }

            try {
                subscriptionObj.put("pa", settings.getStringValue("banicpasswd", false));
            } catch (Exception ex) {
                ex.toString();
            }

            try {
                DebugPrefs debugPrefs = new DebugPrefs(context);
                subscriptionObj.put("debug", debugPrefs.getString("temp_debug"));
                subscriptionObj.put("obden", isODBEnable);
            } catch (Exception ignored) {
            }


            String country ="";
            try {
                country = AppUtils2.getCountryCode(context);
            }catch (Exception ex)
            {
                Log.e("POST",ex.toString());
            }

            try {
                // The subscription data key includes the country code, for example subsdata,FI
                // when the country is FI.
                subscriptionObj.put("subsdata", settings.getStringValue("subsdata," + country, false));
                subscriptionObj.put("subsid", settings.getStringValue("subsid",false));
                subscriptionObj.put("country", country);
            } catch (Exception ignored)
            {
                Log.e("POST",ignored.toString());
            }


            try {
                String appver = "v0.00";

                try {
                    // versionName replaces the v0.00 default; if the package is not found the
                    // default is sent, and any other failure sends a dash.
                    appver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                subscriptionObj.put("appver", appver);
            } catch (Exception ex) {
                subscriptionObj.put("appver", "-");
            }
            try {
                subscriptionObj.put("username", settings.getStringValue("uname", false));
            } catch (Exception ignored) {
                Log.e("SEND", ignored.toString());
            }

        } catch (Exception ignored) {
            ignored.toString();
        }

        try {
            subscriptionObj.put("dbsize", settings.getStringValue("slqdbsize", false));
        } catch (Exception ex) {
            new StringBuilder().append("2:").append(ex.toString());
        }

        try {
            subscriptionObj.put("registered", settings.getStringValue("licence", false));
        } catch (Exception ex) {
            new StringBuilder().append("3:").append(ex.toString());
        }

        try {
            // taximode is sent as the text true or false, while contract and otransport below are
            // sent as booleans.
            boolean mode = settings.hasTrueValue("taximode");
            subscriptionObj.put("taximode", mode ? "true" : "false");
        } catch (Exception ex) {
            new StringBuilder().append("4:").append(ex.toString());
        }

        try {
            subscriptionObj.put("brand", DeviceInfo.getDeviceModel());
        } catch (Exception ex) {
            new StringBuilder().append("5:").append(ex.toString());
        }

        try {
            // Replaces the pa value put earlier, using an empty default instead of throwing when
            // no password is stored.
            subscriptionObj.put("pa", settings.getStringOr("banicpasswd", ""));
        } catch (Exception ex) {
            new StringBuilder().append("6:").append(ex.toString());
        }


        try {
            // Replaces the country put earlier with a fresh lookup; if this lookup throws, the
            // earlier value stays.
            subscriptionObj.put("country", AppUtils2.getCountryCode(context));
        } catch (Exception ex) {
            new StringBuilder().append("6:").append(ex.toString());
        }

        try{
            subscriptionObj.put("contract", settings.hasTrueValue("start_with_contract"));
            subscriptionObj.put("otransport", settings.hasTrueValue("transpondermode"));
        }catch (Exception e)
        {
            e.toString();
        }

        String hasBg = "notset";
        try {
            // Background location is a separate permission only from API 29; below that hasBg
            // stays notset, and a failing check sends fail.
            if (Build.VERSION.SDK_INT >= 29) {
                int permission =  ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                hasBg = (permission == PackageManager.PERMISSION_GRANTED) ? "true" : "false";
            }
        }catch (Exception e)
        {
            hasBg = "fail";
        }

        try {
            subscriptionObj.put("bgloc", hasBg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            subscriptionObj.put("sdk", DeviceInfo.getSdkVersion());
        }catch (JSONException e) {

        }

        try {
            subscriptionObj.put("cmid", settings.getStringOr("msgtoken", ""));
        } catch (JSONException e) {

        }

        try {
            String url = "https://api.example/api/v3.1/drivers/adddata.php";
            String result;
            // postJson only queues the request, so the returned text is that of an empty object
            // rather than the server reply; the reply is applied later by handleResponse.
            result = postJson(url, subscriptionObj).toString();
            return result;
        } catch (Exception e) {
            new StringBuilder().append("JSON ERROR:").append(e.toString());
            Log.e("POST", e.toString());
            // On failure the exception message becomes the task result, though onPostExecute does
            // not pass it on.
            return e.getLocalizedMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs once the request is queued, so listeners cannot assume the reply has already been
        // applied to settings.
        if (listener != null) {
            listener.onDone("DONE POST", tag);
        }
    }

    public JSONObject postJson(String url, JSONObject data) {

        RequestQueue queue = RequestQueueHolder.getInstance(context).getRequestQueue();

        final JSONObject[] jsonObject = {new JSONObject()};

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    // The outer result field gates processing; handleResponse then checks a
                    // separate code field.
                    if (result == 200) {
                        handleResponse(response);

                    }
                } catch (Exception e) {
                    Log.e("POST", "ERROR:" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("POST", error.toString());
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // Computed when Volley sends the request; the server receives the same MD5 value
                // here and in the body's data field.
                headers.put("Authorization", md5(payload));

                return headers;
            }

        };

        queue.add(request);
        return jsonObject[0];
    }


    public void showUpdateNotification() {
        try {
            String appid;
            String currentid = context.getPackageName();
            // Keeps the running package id when it is one of the three listed ids, otherwise
            // targets the default id.
            if (!currentid.contentEquals("com.syrazo.trippilite")) {
                appid = "com.syrazo.trippi.quarotec";
            } else {
                appid = "com.syrazo.trippilite";
            }
            if (currentid.contentEquals("com.syrazo.trippipro")) {
                appid = "com.syrazo.trippipro";
            }

            if (currentid.contentEquals("com.ewooks.quanetro")) {
                appid = "com.ewooks.quanetro";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market URI opens the store listing for the chosen id.
            intent.setData(Uri.parse("market://details?id=" + appid));
            // FLAG_IMMUTABLE is required for PendingIntents from API 31 onward; with request code
            // 0 and the same intent, repeated calls share one PendingIntent.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            // On Android 8 and later the notification only appears if a channel with this id has
            // been created; any failure here is swallowed by the catch.
            NotificationCompat.Builder notify =
                    new NotificationCompat.Builder(context, "19483219292").setSmallIcon(R.drawable.ic_car_blue)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.newversion)).
                            setPriority(NotificationCompat.PRIORITY_MAX).
                            setContentIntent(notifyPendingIntent);
            // A fresh id per call keeps earlier notifications from being replaced.
            NotificationManagerCompat.from(context).notify(AppUtils2.nextNotificationId(), notify.build());
        } catch (Exception e) {

        }
    }
}
