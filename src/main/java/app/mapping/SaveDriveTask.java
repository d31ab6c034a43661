/*
 * Finishes a recorded drive: works out odometer readings, stores the trip in the local database,
 * updates running totals and the remaining drive count, and, when sync is on, builds a JSON
 * payload for upload. Input comes from three strings in params, the "temp_" values in DebugPrefs
 * and persistent Settings2 flags. doInBackground runs these steps in that order, records the trip
 * id as "tempdbid", starts TaxiDataTask in taxi mode and clears "nokfinalize". onPostExecute then
 * sends a local "stop" broadcast and passes "ok" or "err" to the listener.
 */
package app.mapping;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.quarotec.sync.DriveUploadTask;
import app.quarotec.sync.TaxiDataTask;
import app.export.ExportPlaceholders;
import app.prefs.FuelType;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import storage.DebugPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.util.IOUtils;
import org.json.JSONObject;

public class SaveDriveTask extends AsyncTask<String, Void, String> {

    private final double consumption;
    String label = "";
    private final Context context;
    public OnSaveListener listener;
    private boolean useGpsOdo;
    private String driveId;
    /**
     * Set in doInBackground just before the AUTOSTART setting is cleared, so saveDrive can still
     * tag the work id with "[AUTO]".
     */
    private boolean autoStart;
    /**
     * Sent as "ver" in the upload payload.
     */
    private final String version = "1.0";

    /**
     * @param con  Context
     * @param cons value rounded to the end odometer reading when gps is set
     * @param gps  take the end odometer reading from cons
     */
    public SaveDriveTask(Context con, double cons, boolean gps, OnSaveListener listener, String driveId) {
        this.context = con;
        this.consumption = cons;
        this.useGpsOdo = gps;
        this.listener = listener;
        this.driveId = driveId;
    }

    /**
     * Builds the upload payload from settings and temp values and hands it, with the database trip
     * id and drive id, to DriveUploadTask. An exception not caught by an inner block ends the
     * method with only a log entry, so nothing is uploaded. co is the params[1]/params[2] ratio
     * computed in doInBackground.
     */
    private void saveDrive(final Settings2 settings, final DebugPrefs temp_settings, String startOdo, String endOdo, double co, long tripId) {
        new DeviceInfo(context);
        String deviceId = DeviceInfo.getDeviceId();
        JSONObject jsonobject = new JSONObject();
        try {
            // Versio
            jsonobject.put("ver", version);
            //kuka
            jsonobject.put("userId", settings.getStringValue("uid", false));
            //Yksilöivä ID

            jsonobject.put("deviceId", deviceId);
            //Vechile used || Auto
            if (settings.getStringValue("vechileid", false).contentEquals("-"))
                jsonobject.put("vechile", deviceId);
            else {
                jsonobject.put("vechile", settings.getStringValue("vechileid", false));
            }

            // Ends as "", "TAXI", "[AUTO] " or "[AUTO] TAXI", the same rule doInBackground uses
            // for the stored trip.
            String wt = "";
            try {
                if (settings.hasTrueValue("taximode")) {
                    wt = "TAXI";
                }
            } catch (Exception e) {
                Log.e("SAVE", e.toString());
            }
            try {
                // The autoStart field is needed because doInBackground normally clears AUTOSTART
                // before this runs.
                if (autoStart || settings.hasTrueValue("AUTOSTART")) {
                    wt = "[AUTO] " + wt;
                    settings.setBooleanAsString("AUTOSTART", false);
                }
            } catch (Exception e) {

            }

            jsonobject.put("workid", wt);

            //Draivin alkupäivä
            jsonobject.put("date", temp_settings.getString("temp_start_date"));
            //Draivin alkuaika
            jsonobject.put("startTime", temp_settings.getString("temp_start_date"));
            //Draivin loppuaika
            jsonobject.put("endTime", temp_settings.getString("temp_end_date"));

            // SANITOINTI
            String tempName = temp_settings.getString("temp_stop_addr");
            // Addresses and the description are HTML-escaped only in this payload; saveTrip
            // receives the raw text.
            tempName = TextUtils.htmlEncode(tempName);
            String tempNameStart = temp_settings.getString("temp_start_addr");
            tempNameStart = TextUtils.htmlEncode(tempNameStart);
            jsonobject.put("startAddress", tempNameStart);

            jsonobject.put("endAddress", tempName);


            try {
                String route = temp_settings.getString("temp_route");
                route = gzipBase64(route);
                jsonobject.put("fullRoute", route);
            } catch (Exception e) {
                // A compression failure cancels this AsyncTask. The payload is still posted
                // without fullRoute, but AsyncTask then calls onCancelled instead of
                // onPostExecute, so no broadcast or onSaved follows.
                this.cancel(true);
            }

            int totalsec = temp_settings.getInt("temp_totalsec");
            double mins = 0;
            if (totalsec > 0) {
                // Integer division happens before widening and drops partial minutes: 150 seconds
                // gives 2.0, not 2.5. Zero or negative totals stay 0.
                mins = totalsec / 60;
            }

            //Kuluneet minuutit (numeroina)
            jsonobject.put("time", mins);


            //Private/ WOK
            if (settings.isWorkDrive()) {
                jsonobject.put("type", "w"); // <--- Work drive
            } else {
                jsonobject.put("type", "p"); // <--- Private drive
            }

            try {
            // Checked after the work/private choice so taxi mode overrides it with "w".
            if(settings.hasTrueValue("taximode")) {
                jsonobject.put("type", "w");
            }
    } catch(Exception e){
        Log.e("SAVE", e.toString());
    }

        StringPairHelper.handleFirst("SYNC", "Before:" + temp_settings.getString("temp_desc"));
            String description = temp_settings.getString("temp_desc");
            description = TextUtils.htmlEncode(description);
            StringPairHelper.handleFirst("SYNC", "After encode:" + description);
            //Kuvaus
            jsonobject.put("describ", description);
            //Matkamittarin alkulukema
            jsonobject.put("startOdo", startOdo);
            //Matkamitarin loppulukema
            jsonobject.put("endOdo", endOdo);

            //Aloitus koordinaatit
            jsonobject.put("startGps", temp_settings.getString("temp_start_gps"));
            //Lopetus koordinaatit
            jsonobject.put("endGps", temp_settings.getString("temp_end_gps"));
            //Kulutus
            if (Double.isNaN(co) || Double.isInfinite(co)) {
                // JSONObject.put rejects NaN and infinite doubles, which would abort the whole
                // payload, so such ratios are sent as 0.
                jsonobject.put("mpg", 0);
            } else {
                jsonobject.put("mpg", roundTwoDecimals(co));
            }

            /*
             * CO2 Emission
             */
            StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO");
            // Stays 0.0 if the settings lookup throws. The result works out as factor × co /
            // 282.481053: with co 20 and the 6760 factor, 282.481053/20 ≈ 14.124 and 6760/14.124 ≈
            // 478.6. A co of 0 gives an infinite divisor and so 0; a NaN co gives NaN, which is
            // sent as 0.0 below.
            double CO2 = 0.0;
            try {
                double TEMP_MPGRA = co;
                double NEDC_FUEL;
                StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO " + co);
                double M_GALLONLITRE = 282.481053;
                // Only BENSINE uses 6760; every other fuel type takes the 7440 factor.
                if (settings.getFuelType() == FuelType.BENSINE.ordinal()) {
                    StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO BESINE");
                    double LPK_NEDC = M_GALLONLITRE / TEMP_MPGRA;
                    // CO2g 6760g ===> CO2kg 6,76
                    NEDC_FUEL = 6760;
                    CO2 = NEDC_FUEL / LPK_NEDC;
                } else {
                    StringPairHelper.handleFirst("SYNC", "TRY RESOLVE DIESEL");
                    double LPK_NEDC = M_GALLONLITRE / TEMP_MPGRA;
                    // CO2g 7440g ===> CO2kg 7,44
                    NEDC_FUEL = 7440;
                    CO2 = NEDC_FUEL / LPK_NEDC;
                }
                StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO CALC");
            } catch (Exception e) {
                Log.e("SYNC", "CO2 ERR:" + e.toString());
            }
            if (Double.isNaN(CO2) || Double.isInfinite(CO2)) {
                jsonobject.put("co", 0.0);
            } else {
                jsonobject.put("co", CO2);
            }


            //CO2 emission

            StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO DONE");

            StringPairHelper.handleFirst("SYNC", "TEMPFARE:" + temp_settings.getString("temp_dispfare"));
            try{
                // "NaN" and empty fares are sent as "0". Otherwise commas become dots, so "12,50"
                // is sent as "12.50"; a null fare throws and is caught as "0".
                if (temp_settings.getString("temp_dispfare").contentEquals("NaN") || temp_settings.getString("temp_dispfare").contentEquals("")) {
                    jsonobject.put("price", "0");
                }  else {
                    jsonobject.put("price", temp_settings.getString("temp_dispfare").replaceAll(",", "."));
                }
            } catch (Exception e) {
                Log.e("SYNC", "ERR:" + e.toString());
                jsonobject.put("price", "0");
            }

            //Tupla -> numero
            jsonobject.put("distance", roundTwoDecimals(temp_settings.getDouble("temp_distance_num")));
            // metric and obdMode are sent as plain booleans read from settings.
            if (settings.isMetric()) {
                jsonobject.put("metric", true);
            } else {
                jsonobject.put("metric", false);
            }

            //Tunniste
            jsonobject.put("token", settings.getStringValue("token", false));

            //OBD
            if (settings.isOdb()) {
                jsonobject.put("obdMode", true);
            } else {
                jsonobject.put("obdMode", false);
            }

            try {
                //Enteroidään stage compressina
                String stage = temp_settings.getString("temp_stage");
                // Follows the fullRoute rule: a failure drops stages and cancels the task.
                stage = gzipBase64(stage);
                jsonobject.put("stages", stage);
            } catch (Exception e) {
                this.cancel(true);
            }
            try {
                // Unlike route and stages, a failure here only omits otherjson and does not
                // cancel.
                String json = gzipBase64(temp_settings.getString("temp_stopjson"));
                jsonobject.put("otherjson", json);
            } catch (Exception e) {

            }

            String driver = "";
            try {
                driver = settings.getStringValue("taxidriver", false);
            } catch (Exception e) {

            }
            jsonobject.put("driver", driver);

            jsonobject.put("duid", driveId);

            //Post
            new DriveUploadTask(context, jsonobject, tripId, driveId).execute();

        } catch (Exception e) {
            Log.e("DRIVEPOST", "SAVE DATA ERR:" + e.toString());
        }


    }


    /**
     * Gzips the string's bytes in the platform default charset and returns them as Base64;
     * Base64.DEFAULT inserts line breaks into the text. The stream is closed before the bytes are
     * read because GZIPOutputStream writes its trailer on close. A null str throws, and each
     * caller catches it.
     */
    private static String gzipBase64(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream gZipOut = new GZIPOutputStream(out);
        gZipOut.write(str.getBytes());
        IOUtils.closeQuietly(gZipOut);

        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Rounds by formatting to "0.00" and parsing back with the same format, so it also works where
     * the default locale uses a decimal comma: 12.3456 becomes "12.35" and then 12.35. Any failure
     * returns 0.
     */
    private double roundTwoDecimals(double d) {
        double temp = 0d;
        try {
            DecimalFormat numberFormat = new DecimalFormat("0.00");
            temp = numberFormat.parse(numberFormat.format(d)).doubleValue();
        } catch (Exception e) {

        }
        return temp;
    }

    /**
     * Adds numn, the drive distance, to the persistent "totaldriven" string and mirrors the sum in
     * ALLKM. If the stored total cannot be parsed, the sum restarts from 0 and overwrites it with
     * this drive's distance. In taxi mode it also adds the distance to TOTALRESKM, increments
     * TOTALRES, adds the stored airport fee to EXFEETOT when temp_taxiairport is set, and adds the
     * parsed fare to TOTAL_FEES.
     */
    private void updateTotals(Settings2 s, double numn, DebugPrefs temp) {
        double total_distance = 0.0d;
        try {
            total_distance = Double.valueOf(s.getStringValue("totaldriven", true));
            StringPairHelper.handleFirst("TOTALDISTANCE", "DOUBLE:" + total_distance);
        } catch (Exception e) {
            Log.e("Distance", e.toString());
        }
        StringPairHelper.handleFirst("TOTALDISTANCE:", String.valueOf(numn));
        try {

            total_distance += Double.valueOf(numn);
            StringPairHelper.handleFirst("TOTALDISTANCE:", "TOTAL+ " + total_distance);
            s.saveString("totaldriven", String.valueOf(total_distance));
        } catch (Exception e) {
            Log.e("TOTALDISTANCE", e.toString());
        }
        try {


            s.setDoublePref("ALLKM", total_distance);

            if (s.hasTrueValue("taximode")) {
                double reservKilo = s.getDoublePref("TOTALRESKM");
                reservKilo += numn;
                s.setDoublePref("TOTALRESKM", reservKilo);
                int totalRes = s.getIntPref("TOTALRES");
                totalRes++;
                s.setIntPref("TOTALRES", totalRes);

                if (temp.getBoolean("temp_taxiairport")) {
                    double ex_total = s.getDoublePref("EXFEETOT");
                    ex_total = ex_total + (float) s.getDoublePref("taxiairport");
                    s.setDoublePref("EXFEETOT", ex_total);
                    String totalEx = "totalexfee:" + ex_total;
                }

                try {

                    if(!temp.getString("temp_dispfare").contentEquals("NaN") && !temp.getString("temp_dispfare").contentEquals("")) {
                        // A fare such as "8,40" is parsed as 8.40 after the comma swap; NaN and
                        // empty fares are skipped, and other parse failures are only logged.
                        double eu_fee = Double.valueOf((temp.getString("temp_dispfare")).replaceAll(",", "."));
                        double tot_eu = s.getDoublePref("TOTAL_FEES");
                        tot_eu = tot_eu + eu_fee;
                        s.setDoublePref("TOTAL_FEES", tot_eu);
                    }
                }  catch (Exception e){
                    Log.e("EU", e.toString());
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * params[0] is a start odometer override, and params[1] divided by params[2] gives the ratio
     * passed to saveTrip and saveDrive. Each missing or unparsable value stays 0.
     */
    @Override
    protected String doInBackground(String... params) {
        //Parametreista matkamittarin alkuseuranta
        String startOdo = "-", endOdo = "-";
        int setOdo = 0;
        double fare = 0d;
        int mpg = 0;
        try {
            setOdo = Integer.valueOf(params[0]);
        } catch (Exception e) {

        }
        try {
            fare = Double.valueOf(params[1]);
        } catch (Exception e) {

        }
        try {
            mpg = Integer.valueOf(params[2]);
        } catch (Exception e) {

        }

        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        TripDatabase dbhelper = TripDatabase.getInstance(context);
        DebugPrefs temp = new DebugPrefs(context);
        //SAVE DATA
        //Laske odometrin alku- ja loppulukema
        try {
            if (settings.getBooleanFromStore("odoenable")) {
                try {
                    // A start of 0, whether given or defaulted, falls back to the stored current
                    // odometer.
                    if (setOdo == 0) {
                        setOdo = settings.getIntPref("currentodometer");
                    }
                } catch (Exception e) {

                }
                startOdo = String.valueOf(setOdo);
                // In GPS mode the end reading is the rounded constructor value. Otherwise it is
                // the start plus the rounded distance, so start 1000 and distance 12.6 give 1013.
                // Either end becomes the new currentodometer, so the next drive starts there. With
                // odoenable off, both readings stay "-".
                if (this.useGpsOdo) {
                    long endodoInt = Math.round(this.consumption);
                    endOdo = String.valueOf(endodoInt);
                    StringPairHelper.handleFirst("SAVE", "Calc odometer2 end:" + endOdo);
                    settings.setIntPref("currentodometer", (int) Math.round(this.consumption));
                } else {
                    float numn = 0.0f;
                    try {
                        numn = (float) temp.getDouble("temp_distance_num");
                    } catch (Exception e) {

                    }
                    int endodoInt = Math.round(numn) + setOdo;
                    endOdo = String.valueOf(endodoInt);


                    StringPairHelper.handleFirst("SAVE", "Calc odometer end:" + endOdo);
                    settings.setIntPref("currentodometer", endodoInt);
                }
            }


        } catch (Exception e) {
            Log.e("SAVEDATA", "Failed to calc odo:" + e.toString());
        }

        String workDrive = "-";

        long id = 0;
        double miles = 0;


        boolean drivePresent = true;
        // An autostarted drive of 0.1 or less stores no trip, so id and the ratio stay 0; totals
        // and sync below still run.
        if (settings.hasTrueValue("AUTOSTART") && temp.getDouble("temp_distance_num") <= 0.1) {
            drivePresent = false;
        }
        if (drivePresent) {
            try {
                workDrive = settings.isWorkDrive() ? "YES" : "NO";
            } catch (Exception e) {
                Log.e("SAVE", "SAVE DATA ERR:" + e.toString());
            }
            try {
                if (settings.hasTrueValue("taximode")) {
                    workDrive = "YES";
                }
            } catch (Exception e) {
                Log.e("SAVE", e.toString());
            }


            // Uses double division, so 120 over 4 gives 30. A 0 divisor gives NaN for 0/0, which
            // is reset to 0 here, but gives an infinite value for a nonzero numerator, which is
            // kept.
            miles = fare / mpg;
            try {

                if (Double.isNaN(miles)) {
                    miles = 0;
                }
            } catch (Exception e) {
                miles = 0;
            }
            String rakokontrolli = "FIN CAL MGP: " + miles + " TEMP:" + temp.getDouble("temp_mpgra");
            String syncCheck = "TOTALSEC:" + temp.getInt("temp_totalsec");
            StringPairHelper.handleFirst("ASSYNVAL", syncCheck);

            String stopjson;
            // stopjson falls back to "[]", and stage falls back to stopjson, when isPresent
            // rejects the stored value.
            if (AppUtils2.isPresent(temp.getString("temp_stopjson"))) {
                stopjson = temp.getString("temp_stopjson");
            } else stopjson = "[]";
            String stage = stopjson;
            if (AppUtils2.isPresent(temp.getString("temp_stage"))) {
                stage = temp.getString("temp_stage");
            }
            String driver = "";
            try {
                driver = settings.getStringValue("taxidriver", false);
            } catch (Exception e) {
            }

            String wt = "";
            try {
                if (settings.hasTrueValue("taximode")) {
                    wt = "TAXI";
                }
            } catch (Exception e) {
                Log.e("SAVE", e.toString());
            }
            try {
                // autoStart is set before the flag is cleared so saveDrive can still tag the
                // payload.
                if (settings.hasTrueValue("AUTOSTART")) {
                    wt = "[AUTO] " + wt;
                    autoStart = true;
                    settings.setBooleanAsString("AUTOSTART", false);
                }
            } catch (Exception e) {

            }
            // Stores the raw, unescaped temp values; the returned row id feeds tempdbid and the
            // upload.
            id = dbhelper.saveTrip(temp.getString("temp_starttime"), temp.getDouble("temp_distance_num"), temp.getInt("temp_totalsec"), miles, temp.getString("temp_disp_distance"), temp.getString("temp_disptime"), temp.getString("temp_dispfare"), temp.getString("temp_desc"), workDrive, startOdo, endOdo, "0", temp.getString("temp_start_addr"), temp.getString("temp_stop_addr"), temp.getString("temp_route"), temp.getString("temp_start_date"), temp.getString("temp_end_date"), String.valueOf(temp.getInt("temp_totalsec")), temp.getString("temp_start_gps"), temp.getString("temp_end_gps"), stage, stopjson, temp.getString("temp_lastreceipe_obj"), driver, wt, false);
            try {
                ExportPlaceholders.notifyExport("SAVE" + "temp_distance_num", this.context);
            } catch (Exception e) {
                // Returning here skips updateTotals, the drive count, closing the database, sync
                // and clearing nokfinalize.
                return "err";

            }

        } //end drive present
        // Runs for every finished drive, including autostarted ones that stored no trip.
        updateTotals(settings, temp.getDouble("temp_distance_num"), temp);
        // Unless unlimited, a drive with distance, or any drive in taxi mode, uses one count for
        // non-subscribers and never goes below 0: 3 becomes 2, and 0 stays 0. Subscribers keep
        // their count.
        if (!settings.getBooleanFromStore("unlimit")) {
            try {
                if(temp.getDouble("temp_distance_num") > 0.0 || settings.hasTrueValue("taximode")) {
                    int count = settings.getIntPref("drivecount");
                    String res = "REDUCE DRIVE COUNT! " + count;
                    if (!settings.getBooleanFromStore("subs")) {
                        count--;
                    }
                    if (count < 0) {
                        count = 0;
                    }
                    res = "REDUCED COUNT! " + count;
                    settings.setIntPref("drivecount", count);
                }
            } catch (Exception ex) {
                Log.e("SAVE", ex.toString());
            }
        }
        //Close DB
        dbhelper.close();
        AppUtils2 utils = new AppUtils2(context);

        // Saved even when it is 0 because no trip was stored.
        temp.setLong("tempdbid", id);
        if (utils.isSyncEnabled()) {
            saveDrive(settings, temp, startOdo, endOdo, miles, id);
        }
        if (settings.hasTrueValue("taximode")) {
            try {
                // Started only in taxi mode; a failure to start it is ignored.
                new TaxiDataTask(this.context).execute();
            } catch (Exception e) {

            } //Syncaa vain jos taksati
        }

        // Cleared last, and only when the method reaches its end.
        settings.setBooleanAsString("nokfinalize", false);
        return "ok";
    }

    /**
     * Runs on the UI thread with "ok" or "err". The local broadcast goes out before the listener
     * is told, and a null listener is only logged.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            // BROADCAST
            Intent syrazoIntent = new Intent();
            syrazoIntent.setAction("com.syrazo.taximetter.quarotec.front");
            syrazoIntent.putExtra("state", "stop");
            LocalBroadcastManager.getInstance(context).sendBroadcast(syrazoIntent);
        } catch (Exception e) {
            Log.e("ERR ASSYNCSAVE", e.toString());
        }
        if (listener != null) {
            listener.onSaved(result);
        } else {
            Log.e("TaxiMetterGPS", "delegate null?");
        }
    }

    /**
     * Receives doInBackground's result, "ok" or "err".
     */
    public interface OnSaveListener {
        void onSaved(String d);
    }
}
