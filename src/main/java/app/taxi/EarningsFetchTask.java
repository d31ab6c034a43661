/*
 * Loads the current driver's earnings from the fleet server and passes them to a listener.
 * doInBackground reads the stored API key and driver uid from settings, sends a GET with driver_id
 * as a query parameter, and returns either the response body or the text of any exception.
 * onPostExecute then runs on the UI thread and parses that string as JSON. Only when status is
 * "success" and data.request is a non-empty object does it map that object to RideInfo with Gson
 * and hand it to the listener. Any other outcome ends without a callback, so callers get no
 * failure signal.
 */
package app.taxi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.fare.RideInfo;
import app.net.url.FormParams;
import app.net.url.UrlUtils;
import app.prefs.Settings2;

public class EarningsFetchTask extends AsyncTask<String, Void, String> {


    /**
     * Called at most once per task run, and only after a successful reply with a non-empty request
     * object.
     */
    public interface EarningsListener {
        void onEarningsLoaded(RideInfo earnings);

    }

    /**
     * Public and read only in onPostExecute, so it can be swapped or set to null before the task
     * finishes; null skips the callback.
     */
    public EarningsListener listener;
    private final Context context;

    public EarningsFetchTask(Context context, EarningsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... items) {

        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        String taxikey = settings.getStringValue("taxikey", false);
        String taxiuid = settings.getStringValue("taxiuid", false);

        FormParams params = new FormParams();
        try {
            // An exception from add is ignored and the request is still sent.
            params.add("driver_id", taxiuid);
        } catch (Exception noe) {
        }
        // A new client is built for each run and closed in the finally block, together with the
        // response.
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();

        HttpContext localcontext = new BasicHttpContext();
        // Produces the GET URL with params appended as the query string.
        String query = UrlUtils.withQueryString(true, "https://taxiapp.fleetserver.example/api/driver/earn/format/json", params);

        HttpGet httpost = new HttpGet(query);
        CloseableHttpResponse response = null;
        String responseString = "";
        try {
            httpost.setHeader("X-API-KEY", taxikey);

            response = httpclient.execute(httpost, localcontext);
            HttpEntity resEntity = response.getEntity();
            responseString = EntityUtils.toString(resEntity);
        } catch (Exception e) {
            // On failure the exception text becomes the result. onPostExecute cannot parse it as a
            // JSON object, so reply stays null and the listener is not called.
            responseString = e.toString();
            Log.e("TAXIREG", e.toString());
        } finally {
            // response is still null when execute threw before returning, so only a response that
            // was actually received is closed.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ioe) {
                    Log.e("TAXIREG", ioe.toString());
                }
            }
            try {
                httpclient.close();
            } catch (IOException ioe) {
                Log.e("TAXIREG", ioe.toString());
            }
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {

        JSONObject reply = null;

        try {
            // Any non-JSON text, including an empty body, leaves reply null and skips every later
            // step.
            reply = new JSONObject(result);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        try {
            if (reply != null) {
                if (reply.has("status")) {
                    // The comparison ignores case, so "SUCCESS" also passes; any other status
                    // value is dropped silently.
                    if (reply.getString("status").equalsIgnoreCase("success")) {

                        // getJSONObject throws if data or request is missing or is not an object,
                        // and that is caught below. An empty request object {} has length 0, so no
                        // callback is made.
                        if (reply.getJSONObject("data").getJSONObject("request").length() != 0) {
                            Gson gson = new Gson();

                            RideInfo rideInfo = null;
                            // Gson fills RideInfo fields by matching the request object's keys to
                            // field names.
                            rideInfo = gson.fromJson(reply.getJSONObject("data").getJSONObject("request").toString(), RideInfo.class);

                            if (this.listener != null) {
                                this.listener.onEarningsLoaded(rideInfo);
                            }
                        }
                    }
                }
            }
        } catch (JSONException jsone) {
            // Reached when status is not a string or data/request are missing, again without
            // notifying the listener.
            jsone.printStackTrace();
        }

    }

}
