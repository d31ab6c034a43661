/*
 * Sends a location JSON object to a fleet backend in the background. doInBackground reads the
 * fleet base URL, id and key from the shared settings store, using the device id when no id or key
 * is stored, then postLocation queues a Volley POST to the base URL plus rest/setlocatio. The
 * reply arrives later on Volley's listener, which passes replies whose result is 202 to
 * handleSaveResponse. The string handed to onPostExecute is the text of an empty object, not the
 * server reply.
 */
package app.quarotec.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.util.AppUtils2;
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

public class LocationPostTask extends AsyncTask<String, Void, String> {

        private final Context context;

    private JSONObject locationData;

        /**
         * Set by doInBackground before the request is built and read later by getHeaders as the
         * Authorization header, so it must be filled before postLocation runs.
         */
        private String fleetKey = "";
        private String fleetId = "0";


    // Alustetaan Constructor
    public LocationPostTask(Context context, JSONObject subscriptionObj) {
        this.context = context;
        // Sent unchanged as the POST body; the fleet id and key are not added to it.
        this.locationData = subscriptionObj;
    }


    /**
     * Työskentelee tallennus vastauksen kanssa
     */
    private void handleSaveResponse(JSONObject result) {
        try {
            // Only a reply whose message equals transactionAdded is reported; a missing message
            // key throws JSONException, which is printed and otherwise ignored.
            if (result.getString("message").contentEquals("transactionAdded")) {
                StringPairHelper.handleFirst( "LocationPOST","START SAVE DONE");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

        @Override
        protected String doInBackground(String... params) {
                Settings2 settings = new Settings2(context, "SyrazoQuarotec");
                // Laite id
                new DeviceInfo(context);
                String DeviceID = DeviceInfo.getDeviceId();
                String permID = AppUtils2.getPermanentId();

                String key = settings.getStringValue("taxikey",false);
                String uid = settings.getStringValue("taxiuid",false);
                String smsphone = settings.getStringOr("smsphone","");
                String onlinestate = settings.getStringOr("onlinestate","0");
                String coinfo = settings.getStringValue("taxicoinfo",false);

                String fleetid = settings.getStringOr("fleetid","");
                   // fleetid defaults to 0 here so that both a missing value and a stored 0 take
                   // the device-id fallback below; fleetkey defaults to empty so an unset key is
                   // also replaced by the device id.
                   fleetId = settings.getStringOr("fleetid", "0");
                   fleetKey = settings.getStringOr("fleetkey", "");
                if(fleetKey.length() < 1)
                {
                    fleetKey = DeviceID;
                }
                if(fleetId.equals("0"))
                {
                    fleetId = DeviceID;
                }
                // The base URL is joined directly with the path below, so a stored value must end
                // with a slash, as the default does.
                String fleetUrl = settings.getStringOr("fleeturl","https://fleet.example/");

            String result = "NOK";
            try {
                // postLocation only queues the request and returns at once, so result becomes the
                // empty object's text rather than the server reply; NOK remains only if an
                // exception escapes.
                result = postLocation(fleetUrl + "rest/setlocatio", locationData).toString();
            } catch (Exception ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            new StringBuilder().append("RESPONSE:").append(result);
        }

        public JSONObject postLocation(String url, JSONObject data) {
            try {
                RequestQueue queue = RequestQueueHolder.getInstance(context.getApplicationContext()).getRequestQueue();

                // One-element array whose value is returned below; the listener never writes to
                // it, so callers receive an empty object.
                final JSONObject[] jsonObject = {new JSONObject()};

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            new StringBuilder().append("RESULT:").append(response.toString());
                            int code = response.getInt("result");

                            // Result 202 is treated as the save acknowledgement; other codes are
                            // ignored, and a missing result key lands in the catch below.
                            if (code == 202) {
                                handleSaveResponse(response);
                            }

                            int result = response.getInt("result");
                        } catch (Exception e) {
                            Log.e("LocationPOST", "ERROR:" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("LocationPOST", "VOLER:" + error.toString());
                    }
                }) {

                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        // Evaluated when Volley sends the request, so it carries the fleetKey set
                        // in doInBackground, which is the device id when no key is stored.
                        headers.put("Authorization", fleetKey);

                        return headers;
                    }

                };

                // Adding the request starts it asynchronously; the response callbacks run later,
                // after this method has returned.
                queue.add(request);
                return jsonObject[0];
            } catch (Exception ex) {
            }
            return  new JSONObject();
        }
    }
