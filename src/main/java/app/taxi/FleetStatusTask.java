/*
 * Reports a driver status to the fleet server through a Volley GET. doInBackground gathers the
 * fleet id, driver name and key from settings and the status from the payload given to the
 * constructor. It builds a URL from the endpoint and the URL-encoded query values, then only
 * enqueues the request on the shared queue. The reply reaches the caller through the listener from
 * Volley's response callback, not through the AsyncTask result or onPostExecute. Errors from
 * Volley or from building the request produce no callback.
 */
package app.taxi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.util.DeviceInfo;

public class FleetStatusTask extends AsyncTask<String, Void, JSONObject> {

    JSONObject response;
    private final Context context;
    /**
     * Expected to carry a "status" string; without it the status sent is the empty string.
     */
    private JSONObject statusPayload;
    private String endpoint;
    String fleetId;
    String driver;

    /**
     * Invoked from the Volley response callback with the server's JSON object.
     */
    public ResultListener listener;

    public interface ResultListener {
        void onResult(JSONObject result);
    }

    public FleetStatusTask(Context context, ResultListener listener, JSONObject statusPayload, String endpoint) {
        this.context = context;
        this.listener = listener;
        this.statusPayload = statusPayload;
        this.endpoint = endpoint;
    }

    @Override
    protected JSONObject doInBackground(String... noitems) {

        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        String taxikey = settings.getStringValue("taxikey", false);
        this.fleetId = settings.getStringOr("fleetid", "0");
        this.driver = settings.getStringValue("taxidriver", false);
        String device = DeviceInfo.getDeviceId();
        // Fall back to the device id when no fleet id is stored
        if (this.fleetId == null || this.fleetId.length() <= 1) {
            // The length check covers the "0" fallback and any other one-character value. "0" is
            // replaced by the device id, while "12" is kept.
            this.fleetId = device;
        }
        String status = "";
        try {
            // A missing or non-string status throws here, is printed, and leaves status as "".
            status = this.statusPayload.getString("status");
        } catch (JSONException e) {                    e.printStackTrace();
        }
        String taxiuid = settings.getStringValue("taxiuid", false);

        try {
            Context context = this.context.getApplicationContext();
            RequestQueue requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
            // For example, endpoint "/status" with fleetId "F 1" yields
            // ".../status/?fleetid=F+1&status=...", because URLEncoder turns spaces into "+".
            // String.valueOf turns a null driver into the text "null" before encoding.
            String url = "https://app.fleetserver.example" + endpoint+"/?fleetid=" + URLEncoder.encode(String.valueOf(this.fleetId), "UTF-8") + "&status=" + URLEncoder.encode(String.valueOf(status), "UTF-8") + "&driver=" + URLEncoder.encode(String.valueOf(driver), "UTF-8");

            JsonObjectRequest jsonArrayRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers responses on the main thread by default, so the
                            // listener runs there rather than on the AsyncTask worker.
                            if (listener != null) {
                                listener.onResult(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                        // Network and HTTP errors are ignored here, so the listener is not called
                        // for them.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            // add only enqueues; doInBackground returns before the server replies.
            requestQueue.add(jsonArrayRequest);
        } catch (Exception e) {
            // Catches the encoding exception from URLEncoder and queue lookup failures; in those
            // cases nothing is sent.
            Log.e("TAXIREG", e.toString());
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

    }
}
