/*
 * Posts one work record to the fleet portal's works endpoint, authenticated with the stored fleet
 * key. doInBackground reads fleetid and fleetkey and stops with NOK when no fleet is configured.
 * Otherwise it tags the record with fleetid, drops its local id and hands it to postWork, which
 * enqueues a Volley request. A reply with result 202 goes to handleResponse, which signals
 * StringPairHelper when the message is DriveAdded; errors are logged under WORKPOST.
 */
package app.quarotec.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPostTask extends AsyncTask<String, Void, String> {

    private String fleetid="0";
    private String fleetkey ="";
    private final long time;
    private final Context context;
    private TripDatabase store;
    /**
     * The caller's object itself, not a copy, which doInBackground edits in place.
     */
    private final JSONObject work;

    public WorkPostTask(Context ctx, JSONObject transaction2, long t) {
        context = ctx;
        time = t;
        work=transaction2;
    }

    /**
     * Handles an accepted (202) server response.
     */
    private void handleResponse(JSONObject rspDataStr){
        StringBuilder s = new StringBuilder();
        s.append("JSON:").append(rspDataStr.toString());
        try {
            String msg = rspDataStr.getString("message");
            // Only the exact message DriveAdded signals completion; a reply lacking message throws
            // JSONException, which is printed.
            if(msg.contentEquals("DriveAdded")) {
                StringPairHelper.handleFirst("WORKPOST","START SAVE DONE");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        store=TripDatabase.getInstance(context);
        new DeviceInfo(context);
        DeviceInfo.getDeviceId();
        fleetid=settings.getStringOr("fleetid","0");
        fleetkey=settings.getStringOr("fleetkey","");

        // fleetid is "0" when none is stored, so nothing is sent and NOK is returned.
        if(fleetid.equals("0")){
            return "NOK";
        }
        JSONObject dataJson= new JSONObject();

        try {

            // Mutates the caller's JSON: fleetid is added and the device-local id removed, so that
            // id is not sent to the server.
            work.put("fleetid", fleetid);
            work.remove("id"); //remove local id

        } catch (Exception e) {
        }

        StringBuilder str1 = new StringBuilder();
        str1.append("POST:").append(work.toString());

        // The stored base must end with a slash, since works/create is appended directly to it.
        JSONObject totalResp = postWork(settings.getStringOr("fleeturl","https://portal.fleetsync.example/")+"works/create",  work);

        return totalResp.toString();
    }

    @Override
    protected void onPostExecute(String result) {

    }

    /**
     * Post work
     */
    public JSONObject postWork(String reqUrl, final JSONObject data) {

        RequestQueue queue = RequestQueueHolder.getInstance(context.getApplicationContext()).getRequestQueue();
        JSONObject json = new JSONObject();
        JsonObjectRequest json_request = new JsonObjectRequest(Request.Method.POST,
                reqUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject rsp) {
                        try {
                            StringBuilder s2 = new StringBuilder();
                            s2.append("RESULT:").append(rsp.toString());

                            // Only result 202 is treated as accepted; a body without result throws
                            // and is logged below under WORKPOST.
                            if(rsp.getInt("result") == 202) {
                                handleResponse(rsp);
                            }

                            int rspCode = rsp.getInt("result");

                        } catch (Exception ex) {
                            StringBuilder s = new StringBuilder();
                            s.append("ERROR:").append(ex.toString());
                            Log.e("WORKPOST", s.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("WORKPOST", error.toString());
            }
        }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                HashMap params = new HashMap();
                params.put("Content-Type", "application/json");

                StringBuilder s = new StringBuilder();
                s.append("TOKEN:").append(fleetkey);
                // The raw fleetkey is sent; it is set in doInBackground before postWork runs.
                params.put("Authorization",fleetkey);
                return params;
            }

        };
        queue.add(json_request);

        return json;
    }
}
