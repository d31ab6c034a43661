/*
 * Sends recorded trips to a cloud service. Callers add each trip as a string map through
 * queueTrip, then syncAll walks the queued list and passes eligible trips to uploadTrip.
 * uploadTrip turns one map into a JSON payload that mixes trip values with user, vehicle, token,
 * fuel-type and unit settings from the "SyrazoQuarotec" store. It hands that payload to
 * DriveUploadTask together with the trip's numeric id and its duid. A failing step in a trip is
 * logged, and the trip is either skipped or sent without that field.
 */
package app.prefs;

import android.content.Context;
import android.util.Log;

import app.quarotec.sync.DriveUploadTask;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.util.IOUtils;
import org.json.JSONObject;

public class TripSyncer {

    private final Context context;
    private final Settings2 prefs;
    /**
     * Trips waiting for syncAll, kept in the order they were queued.
     */
    private ArrayList<HashMap<String, String>> pendingTrips = new ArrayList<HashMap<String, String>>();

    public TripSyncer(Context c) {
        this.context = c;
        prefs = new app.prefs.Settings2(context, "SyrazoQuarotec");
    }

    private void uploadTrip(HashMap<String, String> data) {

        DeviceInfo di = new DeviceInfo(context);
        String deviceName = di.getDeviceId();

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("ver", "1.0");
            postObj.put("userId", prefs.getStringValue("uid", false));
            postObj.put("deviceId", deviceName);
            // A stored vehicle id of "-" means none is set, so the device id is sent as the
            // vehicle instead.
            if (prefs.getStringValue("vechileid", false).contentEquals("-")) {
                postObj.put("vechile", deviceName);

            } else {
                postObj.put("vechile", prefs.getStringValue("vechileid", false));
            }

            StringPairHelper.handleFirst("SYNC", "DATE:" + data.get("startdate"));
            // The trip's start date fills both the date and startTime fields.
            postObj.put("date", data.get("startdate"));
            postObj.put("startTime", data.get("startdate"));
            postObj.put("endTime", data.get("enddate"));
            postObj.put("endAddress", data.get("endaddr"));
            postObj.put("startAddress", data.get("startaddr"));
            // If the route is missing or compression fails, fullRoute is left out and the upload
            // carries on.
            try {
                String compressedRoute = data.get("route");
                compressedRoute = compressRoute(compressedRoute);
                postObj.put("fullRoute", compressedRoute);
            } catch (Exception e) {
            }

            String data2 = data.get("timeinsec");
            int durationSec = 0;

            // A missing or non-numeric timeinsec leaves the duration at 0.
            try {
                durationSec = Integer.valueOf(data2);
            } catch (Exception e) {
                Log.e("STACK", e.toString());
            }

            // whole minutes only
            double durationMin = 0;
            if (durationSec > 0) {
                // The integer division truncates before the result is widened: 150 seconds gives
                // 2, which is sent as 2.0.
                durationMin = durationSec / 60;
            }
            postObj.put("time", durationMin);

            String work = data.get("workdrive");
            try {


                // "NO" sends type p. "YES", any other value, and null (its NullPointerException is
                // caught) all send w.
                if (work.compareTo("YES") == 0) {
                    postObj.put("type", "w");
                } else if (work.compareTo("NO") == 0) {
                    postObj.put("type", "p");
                } else {
                    postObj.put("type", "w");
                }
            } catch (Exception ex) {
                postObj.put("type", "w");
            }

            postObj.put("describ", data.get("title"));
            Double distance = 0.0;
            postObj.put("startOdo", data.get("startingodo"));
            postObj.put("endOdo", data.get("endingodo"));
            postObj.put("startGps", data.get("startgps"));
            postObj.put("endGps", data.get("endgps"));
            Double theMPG = 0.0;
            try {
                // Distance text such as "12,5km" becomes "12.5", and any text containing "-" is
                // sent as "0.0".
                String addr = data.get("distance");
                addr = addr.replaceAll("km", "");
                addr = addr.replaceAll("M", "");
                addr = addr.replaceAll(",", ".");
                if (addr.contains("-") == true) {
                    addr = "0.0";
                }
                postObj.put("distance", addr);
                distance = Double.valueOf(addr);
                // dist10 is the distance divided by 100, so multiplying it by the per-100 average
                // gives the fuel used on the trip. For example, an average of 6.0 over 12.5 gives
                // 0.75, formatted as "0.8". The format uses the default locale, which may write a
                // comma.
                Double dist10 = (double) distance / 100.0;
                addr = data.get("avgmpg");
                addr = addr.replaceAll(",", ".");
                if (addr.contains("-") == true) {
                    addr = "0.0";
                }
                theMPG = Double.valueOf(addr); // value is k/100km
                theMPG = theMPG * dist10;
                String mpgText = String.format("%.1f", theMPG);
                // A NaN product, for example from an average string of "NaN", is sent as an empty
                // mpg.
                postObj.put("mpg", !mpgText.contentEquals("NaN") ? mpgText : "");
            } catch (Exception ex) {
                // If parsing fails here, mpg is left out and theMPG stays 0.0.
                Log.e("MPG", "CLOUD SYNC:" + ex.toString());
            }

            try {
                StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO");
                double result = 0.0;
                try {
                    StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO " + theMPG);
                    if (prefs.getFuelType() == FuelType.BENSINE.ordinal()) {
                        StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO BESINE");

                        // The two steps reduce to theMPG * 6760 / 282.481053. A theMPG of 0.75
                        // gives about 17.95, or about 19.75 with the 7440 factor. A theMPG of 0.0
                        // makes the divisor infinite and the result 0.0, because double division
                        // does not throw.
                        double currentValue = 282.481053 / theMPG;
                        result = 6760 / currentValue;

                    } else {
                        StringPairHelper.handleFirst("SYNC", "TRY RESOLVE DIESEL");

                        double currentValue = 282.481053 / theMPG;
                        result = 7440 / currentValue;


                    }


                    StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO CALC");
                } catch (Exception e) {
                    Log.e("SYNC", "CO2 ERR:" + e.toString());
                    result = 0.0;
                }

                // NaN or infinity, from a NaN or infinite theMPG, is sent as 0.0.
                boolean isN = Double.isNaN(result) || Double.isInfinite(result);
                if (isN == true) {
                    result = 0.0;
                    postObj.put("co", result);

                } else {
                    postObj.put("co", result);
                }

                StringPairHelper.handleFirst("SYNC", "TRY RESOLVE CO DONE");

                postObj.put("price", data.get("fare"));


                StringPairHelper.handleFirst("DRIVEPOST", "18");

                if (prefs.isMetric() == true) {
                    postObj.put("metric", true);
                } else {
                    postObj.put("metric", false);
                }

                postObj.put("token", prefs.getStringValue("token", false));
                if (prefs.isOdb() == false) {
                    postObj.put("obdMode", false);
                } else {
                    postObj.put("obdMode", true);
                }

                String duid = data.get("duid");
                // A duid shorter than 4 characters is replaced by a newly generated id. A null duid
                // throws, and the upload is skipped.
                if (duid.length() < 4) {
                    duid = AppUtils2.generateId();
                }

                postObj.put("driver", data.get("driver"));
                // A missing or non-numeric id makes Integer.valueOf throw, so the trip is logged
                // and not uploaded.
                DriveUploadTask uTask = new DriveUploadTask(context, postObj, Integer.valueOf(data.get("id")), duid);

                uTask.execute();
            } catch (Exception ee) {
                Log.e("DRIVEPOST", "SAVE DATA ERR:" + ee.toString());
            }


        } catch (Exception ex) {
            Log.e("DRIVEPOST", "SAVE DATA ERR:" + ex.toString());
        }

    }

    /**
     * Gzips the string's bytes, taken in the platform default charset, and returns them as Base64.
     * Closing the gzip stream before reading the buffer writes the gzip trailer. DEFAULT mode
     * breaks the output into lines, and trim removes only the outer whitespace, so inner line
     * breaks remain. A null route throws NullPointerException, which uploadTrip catches.
     */
    private String compressRoute(String data) throws IOException {

        OutputStream out = new ByteArrayOutputStream();
        OutputStream gzout = new GZIPOutputStream(out);

        // write the (String) data to gzip output stream
        gzout.write(data.getBytes());
        IOUtils.closeQuietly(gzout);

        // convert to String via Base64
        byte[] bytesOut = ((ByteArrayOutputStream) out).toByteArray();
        return android.util.Base64.encodeToString(bytesOut, android.util.Base64.DEFAULT).trim();
    }

    /**
     * The list keeps the caller's map object itself, so changes the caller makes later show up at
     * sync time.
     */
    public void queueTrip(HashMap<String, String> trip) {
        if (pendingTrips == null) {
            pendingTrips = new ArrayList<HashMap<String, String>>();
        }
        if (pendingTrips != null) {
            pendingTrips.add(trip);
        }
    }

    public void syncAll(boolean forcedSync) {
        new StringBuilder().append("START LIST SIZE:").append(pendingTrips.size());
        if (pendingTrips.size() > 0) {
            for (HashMap<String, String> data : pendingTrips) {
                String msg = data.get("duid");
                try {
                    // trips with a long duid are only sent when forced
                    if (!(data.get("duid").length() > 4) || forcedSync) {
                        uploadTrip(data);

                    } else {
                        new StringBuilder().append("NOT SYNC!: forced:").append(forcedSync);
                    }
                } catch (Exception ex) {
                    Log.e("DRIVEPOST", ex.toString());
                }
            }
        }
    }
}
