/*
 * Collects cumulative taxi meter totals from stored preferences, plus device and fleet
 * identifiers, into one JSON object and posts it to a fixed endpoint through the shared Volley
 * queue. The constructor computes the signing-certificate digest once. postJson later sends the
 * MD5 hex of that digest as the Authorization header. doInBackground builds the payload on the
 * AsyncTask worker thread and hands it to postJson, which only enqueues the request. The reply is
 * handled in the Volley listener, which on result 200 passes a fixed pair to
 * StringPairHelper.handleFirst.
 */
package app.quarotec.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TaxiDataTask extends AsyncTask<String, Void, String> {

    private final Context context;
    /**
     * Base64 SHA1 of the signing certificate, or empty if it could not be read; fixed at
     * construction and hashed again for each request header.
     */
    private final String signature;

    public TaxiDataTask(Context ctx) {
        context = ctx;
        signature = readAppSignature();
    }
    /**
     * Reads the SHA1 of the app's signing certificate, Base64-encoded.
     */
    private String readAppSignature() {
        // Stays empty when the lookup or digest fails, because every exception is caught and only
        // logged, so the caller still receives a string.
        String signature = "";
        Signature[] sigs;
        try {
            String pkgName = context.getPackageName();
            PackageInfo info;
            // The three recognised package names are queried as themselves; any other running
            // package name falls back to querying the fixed default package instead of its own.
            if(pkgName.contentEquals("com.syrazo.trippilite")) {
                info = context.getPackageManager().getPackageInfo("com.syrazo.trippilite",
                        PackageManager.GET_SIGNATURES);
            }
            else if(pkgName.contentEquals("com.syrazo.trippipro")) {
                info = context.getPackageManager().getPackageInfo("com.syrazo.trippipro",
                        PackageManager.GET_SIGNATURES);
            }
            else if(pkgName.contentEquals("com.ewooks.quanetro")) {
                info = context.getPackageManager().getPackageInfo("com.ewooks.quanetro",
                        PackageManager.GET_SIGNATURES);
            }
            else{
                info = context.getPackageManager().getPackageInfo("com.syrazo.trippi.quarotec",
                        PackageManager.GET_SIGNATURES);
            }
            sigs = info.signatures;

            // Each signature overwrites the previous result, so with several signers only the last
            // certificate's digest is kept. Flag 0 is Base64.DEFAULT, which wraps output, so the
            // 28-character encoding of the 20-byte SHA1 ends with a newline that becomes part of
            // the hashed header input.
            for ( Signature sig : sigs ) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(sig.toByteArray());
                signature=new String(Base64.encode(md.digest(), 0));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found",e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm",e.toString());
        } catch (Exception e) {
            Log.e("exception",e.toString());
        }

        return signature;
    }

    private void logResponse(JSONObject rsp){
        StringBuilder s = new StringBuilder();
        s.append("JSON:").append(rsp.toString());
    }
    /**
     * MD5 of the given string as lowercase hex.
     */
    private static String md5Hex (String message) {
        // Digests the string's bytes in the platform default charset and renders each of the 16
        // digest bytes as two hex digits, giving 32 characters.
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash =  md.digest();
            StringBuffer hex =  new StringBuffer();
            for (int i =  0; i <  hash.length; i++) {
                // Masking with 0xFF first maps a negative byte into 0..255: byte -1 gives "ff"
                // rather than a sign-extended "ffffffff", and byte 0x0A gives "a", which the next
                // line pads to "0a".
                String hx =  Integer.toHexString(0xFF & hash[i]);
                if(hx.length() == 1){hx =  "0" + hx;}
                hex.append(hx);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    @Override
    protected String doInBackground(String... params) {

        Settings2 settings = new Settings2(context, "SyrazoQuarotec");

        // Falls back to 0.0 when the stored value is missing or not numeric, since any parse
        // exception is swallowed.
        Double currentTotaldriven=0.0;
        try {
            currentTotaldriven=Double.valueOf(settings.getStringValue("totaldriven", true));
        }
        catch(Exception e){

        }
        new DeviceInfo(context);
        String deviceID = DeviceInfo.getDeviceId();

        String packageName=context.getPackageName();
        String fleetid=settings.getStringOr("fleetid","");

        JSONObject data = new JSONObject();
        String url="https://api.fleetsync.example/api/v3.1/drivers/taxidata.php";
        // All these puts share one try block, so a failure on any key skips every later key in it
        // while the request is still sent; powererror is always 0.
        try {
            data.put("deviceId", deviceID);
            data.put("totalkm", settings.getDoublePref("ALLKM"));
            data.put("reserved", settings.getIntPref("TOTALRES"));
            data.put("reserverdkm", settings.getDoublePref("TOTALRESKM"));
            data.put("totalextrafee", settings.getDoublePref("EXFEETOT"));
            data.put("totalfee",  settings.getDoublePref("TOTAL_FEES"));
            data.put("powererror", 0);
            data.put("permid",AppUtils2.getPermanentId());
            data.put("package",packageName);
            data.put("fleetid",fleetid);
            data.put("comppany",settings.getStringOr("taxicoinfo",""));
        }
        catch (Exception e) {
                /* ignore */
        }
        try {
            data.put("brand", DeviceInfo.getDeviceModel());
        }
        catch (Exception e) {
            /* ignore */
        }

        // postJson only enqueues the request; what it returns is the object it creates locally,
        // not the server's reply.
        JSONObject totalResp = postJson(url,  data);

        return totalResp.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Expects the string from doInBackground to parse as JSON with an integer result field; a
        // parse failure or a missing field is caught and logged under POSTTAXI.
        try {
            JSONObject json = new JSONObject(result);
            int rspCode = json.getInt("result");
            if(rspCode == 200) {
                logResponse(json);
            }
        } catch (Exception e) {
            Log.e("POSTTAXI","ERROR:"+e.toString());
        }
    }

    /**
     * Post to url
     */
    public JSONObject postJson(String reqUrl, final JSONObject data) {

        RequestQueue queue = RequestQueueHolder.getInstance(context.getApplicationContext()).getRequestQueue();
        JSONObject json = new JSONObject();
        final String signature2=signature;
        JsonObjectRequest json_request = new JsonObjectRequest(Request.Method.POST,
                reqUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject rsp) {
                        try {

                            // Only a body whose result field equals 200 triggers the notification;
                            // a body without that field throws inside this try and is dropped.
                            if(rsp.getInt("result") == 200) {
                                StringPairHelper.handleFirst("POST", "200ok");
                                logResponse(rsp);
                            }

                        } catch (Exception ex) {
                            StringBuilder s = new StringBuilder();
                            s.append("ERROR:").append(ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }
        ) {
            @Override
            public Map getHeaders() {
                HashMap params = new HashMap();
                params.put("Content-Type", "application/json");
                String a = md5Hex(signature2);
                params.put("Authorization", a);

                return params;
            }
        };
        queue.add(json_request);

        return json;
    }
}
