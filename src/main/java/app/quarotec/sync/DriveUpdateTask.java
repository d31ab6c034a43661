/*
 * Sends one drive record to a fleet server as a JSON POST from a background thread. doInBackground
 * reads the fleet id and key from preferences and stops with "NOK" when no fleet id is stored.
 * Otherwise it stamps the fleet id onto the drive, drops its "id" key, attaches the route as
 * gzip-then-Base64 text and calls postDrive. postDrive queues a Volley request and, off the main
 * thread, blocks on a latch until a listener fires, so onPostExecute receives the server reply or
 * "{}".
 */
package app.quarotec.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import app.prefs.RequestQueueHolder;
import app.util.StringPairHelper;
import app.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.util.IOUtils;
import org.json.JSONObject;

import app.prefs.Settings2;
import app.prefs.TripDatabase;

// This code runs in background thread and sends JSON contained in DRIVE pararameter      

public class DriveUpdateTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final JSONObject drive;
    private final String tag;
    private final String driveId;
    /**
     * "0" marks a device with no fleet configured; doInBackground returns "NOK" before anything is
     * sent while it keeps this value.
     */
    private String fleetId="0";
    /**
     * Sent as-is as the Authorization header by postDrive.
     */
    private String fleetKey="";
    private TripDatabase store;
    private String route;

    public DriveUpdateTask(Context mContext, JSONObject mDrive, String mTag,
                             String mDriveId, String fullRoute) {
        context=mContext;
        tag=mTag;
        drive=mDrive;
        driveId=mDriveId;
        route=fullRoute;

    }

   // Some trivial compressing
    private static String compress(String str) throws IOException {
        // The string's bytes in the platform default charset are gzipped, then Base64 encoded with
        // DEFAULT flags, which inserts line breaks into the result.
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        // Closing writes the gzip trailer, so the byte array must be read only after this line or
        // the data would be truncated.
        IOUtils.closeQuietly(gzip);
        String data = Base64.encodeToString(obj.toByteArray(),Base64.DEFAULT);
        Log.d("TRIPPI GZIP","COMPRESSED:"+data);
        return data;
    }

    // Just for debug purpose
    private void logJson(JSONObject jsonObject){
        Log.d("TRIPPI DRIVE","JSON:"+jsonObject.toString());
    }


    @Override
    protected String doInBackground(String... params) {
        Log.d("TRIPPI DRIVE", "START DB" + " ID:" + driveId);

       Settings2 pref = new Settings2(this.context, "SyrazoQuarotec");
       store = TripDatabase.getInstance(this.context);

        new DeviceInfo(context);

       DeviceInfo.getDeviceId();
       fleetId = pref.getStringOr("fleetid", "0");
       fleetKey = pref.getStringOr("fleetkey", "");

        if (fleetId.equals("0")) {
            return "NOK";
        }

        JSONObject newDriver = new JSONObject();

            try {
                // The caller's JSONObject is changed in place, so it keeps the added fleetid and
                // loses its id after the task runs; errors here are ignored.
                this.drive.put("fleetid", fleetId);
                this.drive.remove("id");


            } catch (Exception j) {

                }

        try {
            // An empty route adds no fullRoute key; if compression fails the error is logged and
            // the drive is still sent without it.
            if (this.route.length()>0)
            this.drive.put("fullRoute", this.compress(this.route));
        }catch (Exception e) {
            Log.e("DRIVEUPDATE",e.toString());
        }

        Log.d("TRIPPI DRIVE", "POST:"+this.drive.toString());

        // "drives/update" is appended with no separator, so a stored URL must end with a slash.
        String url2 =pref.getStringOr("fleeturl","https://lisenssit.vendor.example");

        Log.d("TRIPPI DRIVE","POST:"+url2+"drives/update");
        JSONObject resp = this.postDrive(url2+"drives/update",this.drive);

        return resp.toString();
    }


    @Override
    protected void onPostExecute(String accessToken) {
        StringPairHelper.handleFirst("DRIVEUPDATE",accessToken);

    }



    public JSONObject postDrive(String URL, JSONObject jsonObject) {

        RequestQueue requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
        // A one-element array lets the anonymous listener replace the result; it starts as an
        // empty object, so a failed or missing response yields "{}".
        final JSONObject[] myResp = {new JSONObject()};
        final CountDownLatch done = new CountDownLatch(1);

        JsonObjectRequest ok = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    myResp[0] = jsonObject;
                    Log.d("TRIPPI DRIVE","RESULT:"+jsonObject.toString());
                    // A result of 202 only triggers an extra log of the reply; any other value is
                    // handled the same way.
                    if (jsonObject.getInt("result")==202) {
                        logJson(jsonObject);
                    }
                    jsonObject.getInt("result");


                } catch (Exception e) {
                    Log.d("TRIPPI DRIVE","ERROR:"+e.toString());
                } finally {
                    // Counting down in finally releases the waiting thread even when reading
                    // "result" throws.
                    done.countDown();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("DRIVEUPDATE","GENERR:"+volleyError.toString());
                // The error path must also count down, or the background thread would wait forever
                // on a failed request.
                done.countDown();

            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", fleetKey);
                return params;
            }

        };

        requestQueue.add(ok);
        // Waiting is skipped on the main thread, where Volley delivers responses by default,
        // because blocking there would stop the callback from ever running; that caller gets the
        // empty object at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                done.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and whatever myResp holds at that moment is
                // returned.
                Thread.currentThread().interrupt();
            }
        }

        return myResp[0];
    }

}
