/*
 * Posts one drive's JSON to the fleet server's drives/create endpoint and, when the server accepts
 * it, stores the duid the server issued and marks the drive as in the cloud. doInBackground reads
 * the fleet settings, opens the database, adds duid and fleetid to the caller's JSON object and
 * queues a Volley POST through postJson. The reply arrives later on the listener, which calls
 * saveDuid only for a result of 202. database must already be assigned by doInBackground for that
 * call to work.
 */
package app.quarotec.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.prefs.TripDatabase;

import app.util.DeviceInfo;
import app.util.StringPairHelper;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveUploadTask extends AsyncTask<String, Void, String> {
    private final Context context;
    /**
     * Row id of the drive in TripDatabase; saveDuid uses it as the key for both database updates.
     */
    private final long driveId;
    private final JSONObject driveJson;
    /**
     * Sent to the server in the body under "duid"; it is not changed after the server answers,
     * only the database row is.
     */
    private String duid;
    /**
     * Assigned in doInBackground before the request is queued, which is what lets saveDuid use it
     * from the response listener; saveDuid closes it after its updates.
     */
    private TripDatabase database;


    private String fleetId = "0";
    /**
     * Read in doInBackground and sent unchanged by getHeaders as the Authorization value; it is an
     * empty string when the setting is absent.
     */
    private String fleetKey = "0";


    public DriveUploadTask(Context context, JSONObject driveJson,long id,String duid) {
        this.context = context;
        this.driveId =  id;
        this.driveJson = driveJson;
        this.duid = duid;

    }

    private void saveDuid(JSONObject json) {

        new StringBuilder().append("JSON:").append(json.toString());
        new StringBuilder().append("START SAVE TO UPDATE:").append(driveId);
        try {
            String messgae = "";
            messgae = json.getString("message");

            // contentEquals needs an exact, case-sensitive match, and any other message leaves the
            // drive untouched; a missing message or duid key ends in the catch below.
            if (messgae.contentEquals("DriveAdded")) {
                database.updateDuid(driveId,json.getString("duid"));
                database.setInCloud(driveId,true);
                database.close();
                StringPairHelper.handleFirst("DRIVEPOST","START SAVE DONE");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(String... voids) {



        new StringBuilder().append("START DB ID:").append(driveId);
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");

        database = TripDatabase.getInstance(context);

        new DeviceInfo(context);

        DeviceInfo.getDeviceId();

        fleetId = settings.getStringOr("fleetid","0");
        fleetKey = settings.getStringOr("fleetkey","");


        // A fleet id of "0", which is also the default when no fleetid setting exists, makes the
        // task return "NOK" without sending anything.
        if (fleetId.equals("0")) {
            return "NOK";
        }

        try {
            // put writes into the caller's JSONObject, so the added duid and fleetid keys stay on
            // that object after the task.
            driveJson.put("duid",duid);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        new JSONObject();
        try {
            driveJson.put("fleetid",fleetId);
        } catch (Exception e) {
        }

        JSONObject body = driveJson;
        new StringBuilder().append("POST:").append(body.toString());
        // The endpoint is appended with no separator, so the stored base URL must end with a
        // slash.
        String server_url = settings.getStringOr("fleeturl", "https://fleet-server.example/");

        JSONObject response = postJson(server_url + "drives/create", body);
        // postJson returns before the server answers, and its result object is never filled by the
        // listeners, so this returns "{}"; the reply is handled only in onResponse.
        return response.toString();
    }

    @Override
    protected void onPostExecute(String jsonResult) {

        new StringBuilder().append("RESULT:").append(jsonResult);

    }


    public JSONObject postJson(String url, JSONObject jsonData) {

        final JSONObject result = new JSONObject();

        RequestQueue TripPostManager = RequestQueueHolder.getInstance(context.getApplicationContext()).getRequestQueue();
        JsonObjectRequest auditReportRequest = new JsonObjectRequest(Request.Method.POST, url, jsonData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    new StringBuilder().append("RESULT:").append(response.toString());

                    // Only a result of 202 leads to saveDuid; a reply without an integer "result"
                    // key throws and is logged under DRIVEPOST.
                    if (response.getInt("result") == 202) {
                        saveDuid(response);
                    }


                    response.getInt("result");
                } catch (Exception e) {
                    Log.e("DRIVEPOST", "ERROR:" + e.toString(), e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DRIVEPOST", "ERROR VOLLE:" + error.toString());
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap<String, String> apiHeader = new HashMap<String, String>();
                apiHeader.put("Content-Type", "application/json");
                new StringBuilder().append("TOKEN:").append(fleetKey);
                // The fleet key is the whole header value, sent with no scheme prefix.
                apiHeader.put("Authorization", fleetKey);
                return apiHeader;
            }
        };

        // Queuing is asynchronous: the listeners run after the request completes, not before
        // postJson returns.
        TripPostManager.add(auditReportRequest);


        return result;
    }

}
