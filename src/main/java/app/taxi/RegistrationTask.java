/*
 * Sends a JSON payload by POST to a fleet-server endpoint and reports successful replies to a
 * callback. The constructor computes a Base64 SHA-1 of the app's signing certificate once. Each
 * request's Authorization header is the hex MD5 of that string, built in getHeaders when Volley
 * sends. doInBackground forms the URL and calls postJson, which only enqueues the request and
 * returns at once. The listener fires from Volley's response callback, and only when the reply's
 * "result" field equals 200. The string returned by doInBackground is not used by onPostExecute.
 */
package app.taxi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;

public class RegistrationTask extends AsyncTask<String, Void, String> {

    private final Context context;
    /**
     * Filled in the constructor so it is ready before any request builds headers; it is "" if the
     * certificate lookup failed.
     */
    private String appSignature;
    private JSONObject payload;
    private String endpoint;
    private String apiKey;

    public ResponseCallback listener;

    /**
     * status is "" when the reply has no readable "status" field.
     */
    public interface ResponseCallback {
        void onResponse(JSONObject result, String status);
    }


    public RegistrationTask(Context context, ResponseCallback listener, JSONObject payload, String endpoint, String apiKey) {
        this.context = context;
        this.listener = listener;
        this.payload = payload;
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        // Runs on the constructing thread and queries the package manager there, before any
        // request is queued.
        this.appSignature = this.computeAppSignature();
    }

    // Base64 SHA1 of the app's signing certificate, used to build the Authorization header
    private String computeAppSignature() {
        PackageInfo packageInfo;
        String packageName = "";
        String hash = "";
        try {
            packageName = this.context.getPackageName();
            // The three listed package names look up their own package; any other running package
            // name falls back to the fourth name. If that package is not installed,
            // NameNotFoundException leaves hash as "".
            if (packageName.contentEquals("com.syrazo.trippilite")) {
                packageInfo = this.context.getPackageManager().getPackageInfo("com.syrazo.trippilite", PackageManager.GET_SIGNATURES);
            } else if (packageName.contentEquals("com.syrazo.trippipro")) {
                packageInfo = this.context.getPackageManager().getPackageInfo("com.syrazo.trippipro", PackageManager.GET_SIGNATURES);
            } else if (packageName.contentEquals("com.ewooks.quanetro")) {
                packageInfo = this.context.getPackageManager().getPackageInfo("com.ewooks.quanetro", PackageManager.GET_SIGNATURES);
            } else {
                packageInfo = this.context.getPackageManager().getPackageInfo("com.syrazo.trippi.quarotec", PackageManager.GET_SIGNATURES);
            }

            // Each pass overwrites hash, so with several signatures only the last one's digest is
            // kept.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which appends a line break. A 20-byte SHA-1 gives 28
                // characters plus that newline, and the newline becomes part of what md5Hex later
                // hashes.
                hash = new String(Base64.encode(md.digest(), 0));
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        // Returns "" on any failure, so the header then becomes the MD5 of the empty string.
        return hash;

    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, two
     * per digest byte; it returns "" only if MD5 is unavailable.
     */
    private static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");

            md.update(message.getBytes());
            byte[] digest = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF maps a signed byte to 0..255, so byte -1 gives "ff" rather
                // than "ffffffff"; a value like 0x0A gives "a" and is padded to "0a" below.
                String s = Integer.toHexString(0xFF & digest[i]);
                while (s.length() < 2) s = "0" + s;
                hexString.append(s);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    protected String doInBackground(String... noitems) {

        Settings2 settings = new Settings2(this.context, "SyrazoQuarotec");
        String taxikey = settings.getStringValue("taxikey", false);
        String taxiuid = settings.getStringValue("taxiuid", false);

        JSONObject json = null;
        try {

            json = new JSONObject();
            // The endpoint is appended after a slash, so "register" gives ".../register" and
            // "/register" would give a double slash.
            String url = "https://app.fleetserver.example/" + this.endpoint;
            // Only queues the POST; the server reply, if any, reaches the listener later.
            this.postJson(url, this.payload);

        } catch (Exception e) {
            Log.e("TAXIREG", "JSON ERROR:" + e.toString());
            e.toString();
            // On an exception the localized message is returned in place of JSON.
            return e.getLocalizedMessage();
        }
        // json is the empty object created above, so a normal run returns "{}".
        return json.toString();
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /**
     * Queues an asynchronous POST of jsonObject to url and returns creds, an empty object, without
     * waiting for the reply.
     */
    public JSONObject postJson(String url, JSONObject jsonObject){
        Context context = this.context.getApplicationContext();
        RequestQueue requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
        JSONObject creds = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getInt throws if "result" is missing or not numeric, which is logged
                            // below. Only an exact 200 triggers the callback.
                            if (response.getInt("result") == 200) {
                                String status = "";
                                try {
                                    // A missing status is swallowed and the callback still runs
                                    // with "".
                                    status = response.getString("status");
                                } catch (Exception deserr) {
                                    deserr.toString();
                                }

                                if (listener != null) {
                                    listener.onResponse(response, status);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TAXIREG", "ERROR:" + e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley errors are only logged, and the listener is not called.
                Log.e("TAXIREG", error.toString());

            }

        }) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/json");

                params.put("Authorization", RegistrationTask.md5Hex(appSignature));

                return params;
            }
        };
        // Uses the shared queue fetched with the application context; the request runs on Volley's
        // threads.
        requestQueue.add(jsonObjectRequest);

        // Always the empty object created above, never the server reply.
        return creds;
    }

}
