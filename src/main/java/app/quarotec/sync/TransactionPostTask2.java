/*
 * Turns one finished transaction JSON into the fleet portal's transaction record and posts it,
 * authenticated with the stored fleet key. doInBackground runs on the worker thread and reads the
 * fleet settings. It looks up the driver's ssn and driver number in UserDatabase, copies selected
 * transaction fields under the server's key names and adds a gzip+Base64 copy of the whole
 * transaction. It then passes the result to postTransaction, which only enqueues a Volley request.
 * A later reply with result 202 goes to handleResponse, which signals StringPairHelper when the
 * message is transactionAdded.
 */
package app.quarotec.sync;

import android.content.Context;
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
import app.prefs.TripDatabase;
import app.util.DeviceInfo;
import app.util.StringPairHelper;
import users.UserDatabase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.apache.poi.util.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  sending transactions
 */

public class TransactionPostTask2 extends AsyncTask<String, Void, String> {

    private String fleetid="0";
    private String fleetkey ="";
    private final long time;
    private final Context context;
    private TripDatabase store;
    private final JSONObject transaction;
    private String vatId = "";

    public TransactionPostTask2(Context ctx, JSONObject transaction2, long t) {
        context = ctx;
        time = t;
        transaction=transaction2;
    }
    /**
     * Tool for compressing: gzips the string and Base64-encodes the result.
     */
    @SneakyThrows
    private static String gzipBase64(String data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream zos = new GZIPOutputStream(bos);
        zos.write(data.getBytes());
        // Closing the gzip stream writes its trailer, so bytes are read from bos only after this;
        // @SneakyThrows lets an IOException from write escape unchecked.
        IOUtils.closeQuietly(zos);
        byte[] zipBytes = bos.toByteArray();
        // DEFAULT flags wrap the Base64 text into lines ending in newlines, so the json field
        // carries embedded line breaks.
        return Base64.encodeToString(zipBytes, Base64.DEFAULT);
    }

    /**
     * Handles an accepted (202) server response.
     */
    private void handleResponse(JSONObject rspDataStr){
        StringBuilder s = new StringBuilder();
        s.append("JSON:").append(rspDataStr.toString());
        try {
            String msg = rspDataStr.getString("message");
            // Only the exact message transactionAdded signals completion; a reply without a
            // message field throws JSONException, which is printed.
            if(msg.contentEquals("transactionAdded")) {
                StringPairHelper.handleFirst("RECEIPE","START SAVE DONE");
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
        vatId = settings.getStringOr("vatid","");
        String phone = settings.getStringOr("smsphone","");
        String merchantId = settings.getStringOr("merchantid","");
        String ssn="";

        UserDatabase u = new UserDatabase(context);
        try {

            StringBuilder s = new StringBuilder();
            s.append("FIND FOR:").append(transaction.get("driverId").toString());
            // A transaction without driverId throws before the lookup, leaving ssn empty, and the
            // post still continues.
            ssn = u.getSsn(transaction.get("driverId").toString());

            s = new StringBuilder();
            s.append("FOUND:").append(ssn);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // fleetid defaults to "0" when none is stored, so an unconfigured device returns NOK
        // before any request is built; the ssn lookup above still runs first.
        if(fleetid.equals("0")){

            return "NOK";
        }
        JSONObject dataJson= new JSONObject();

        String drivernum = "";
        // Any failure here, including a missing driverId, leaves drivernum empty.
        try {
            UserDatabase userDb = new UserDatabase(context);
            drivernum = userDb.getDriverNumber(transaction.get("driverId").toString());
        }
        catch (Exception e) {}
        try {
            // opt returns null for absent keys, and org.json's put with a null value removes the
            // mapping, so missing transaction fields are simply left out. Several fields are
            // renamed, for example TotalPrice to totalprice and line5 to tax.
            dataJson.put("receipe_no", transaction.opt("receipe_no"));
            dataJson.put("deviceid", transaction.opt("deviceId"));
            dataJson.put("driverId", transaction.opt("driverId"));
            dataJson.put("ssn", ssn);
            dataJson.put("totalprice", transaction.opt("TotalPrice"));
            dataJson.put("date", transaction.opt("end_date"));
            dataJson.put("payment_state", transaction.opt("payment_status"));
            dataJson.put("comppany", transaction.opt("comppany"));
            dataJson.put("tax", transaction.opt("line5"));
            dataJson.put("vat", transaction.opt("vat"));
            dataJson.put("vatfromprice", transaction.opt("vatfromprice"));
            dataJson.put("json", gzipBase64(transaction.toString()));
            dataJson.put("vatid", vatId);
            dataJson.put("drivernum", drivernum);
            dataJson.put("phone", phone);
            try {
                // type has its own try block so that its absence does not skip the fleetid put
                // that follows.
                dataJson.put("type", transaction.get("type"));
            }
            catch(Exception e) { /* ignore */}
            dataJson.put("fleetid", fleetid);
        } catch (Exception e) {
            Log.e("TransactionPost", e.toString());
        }
        try {
            // A merchant_code on the transaction wins; when get throws because it is absent, the
            // stored merchantid setting is used, which may be empty.
            dataJson.put("merchant_code", transaction.get("merchant_code"));
        }
        catch(Exception e) {
            try {
                dataJson.put("merchant_code", merchantId);
            }
            catch(Exception e2) {
                /* ignore */
            }
        }
        StringBuilder str2 = new StringBuilder();
        str2.append("POST:").append(transaction.toString());
        StringBuilder str1 = new StringBuilder();
        str1.append("POST:").append(dataJson.toString());
        // The stored base is joined directly to the path, so it must end with a slash: a base
        // ending in /portal/ gives /portal/transactions/create.
        String fleeturl = settings.getStringOr("fleeturl","https://portal.fleetsync.example/");
        StringBuilder str = new StringBuilder();
        str.append(fleeturl).append(" POST TRANSACTION:").append(dataJson.toString());
        // The value returned is the empty object postTransaction creates, not the server's reply.
        JSONObject totalResp = postTransaction(fleeturl+"transactions/create",  dataJson);

        return totalResp.toString();
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /**
     * Send transaction
     */
    public JSONObject postTransaction(String reqUrl, final JSONObject data) {

        RequestQueue queue = RequestQueueHolder.getInstance(context).getRequestQueue();
        JSONObject json = new JSONObject();
        JsonObjectRequest json_request = new JsonObjectRequest(Request.Method.POST,
                reqUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject rsp) {
                        try {
                            StringBuilder s2 = new StringBuilder();
                            s2.append("RESULT:").append(rsp.toString());
                            StringBuilder l = new StringBuilder();
                            l.append("RESULT:").append(rsp.toString());

                            // Only result 202 counts as accepted; other codes are ignored, and a
                            // body without result is swallowed by the catch below.
                            if(rsp.getInt("result") == 202) {
                                handleResponse(rsp);
                            }
                            rsp.getInt("result");
                        } catch (Exception ex) {
                            StringBuilder s = new StringBuilder();
                            s.append("TransactionPost ERROR:").append(ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("RECEIPE","VolleyError:"+error.toString());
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
                // Authorization carries the raw fleetkey read in doInBackground, so this header
                // depends on that having run; an unset key sends an empty value.
                params.put("Authorization",fleetkey);

                return params;
            }

        };
        queue.add(json_request);

        return json;
    }
}
