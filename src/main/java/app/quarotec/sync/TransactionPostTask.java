/*
 * Adds fleet, driver, vehicle and merchant data to a transaction JSON and posts it to a receipt
 * endpoint. The constructor computes a Base64 SHA-1 of the app's signing certificate, and
 * postReceipt sends the MD5 hex of that text as the Authorization header. doInBackground reads
 * preferences, looks up the driver number and ssn in UserDatabase, posts, then optionally stores
 * the transaction in TripDatabase. When the server answers with result 200, the response listener
 * deletes the stored row by transaction id. The task returns {"Result": transaction}, "NOK" for a
 * body of three characters or fewer, or an exception message.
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

import users.UserDatabase;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.prefs.TripDatabase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Class TransactionPostTask
//
// Sends transaction JSON to handling server

public class TransactionPostTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private String body,signatureHash,type;
    private String transactionId;
    private String fleetId="0";
    private String vatId="";
    /**
     * When true, doInBackground stores the enriched transaction in TripDatabase after posting.
     */
    private Boolean save;
    private String merchantCode;

    public TransactionPostTask(Context mContext,
                               String mBody,
                               String msg,
                               String Id,
                               String merchantcode,
                               boolean shouldSave,
                               String mType) {
        // These placeholders are overwritten below by the constructor arguments, so the final type
        // and merchantCode always come from the caller.
        this.type=" ";
        this.merchantCode="";
        this.context = mContext;
        this.body=mBody;
        // Must run after context is assigned, because computeSignatureHash reads the package
        // manager from it.
        this.signatureHash=this.computeSignatureHash();
        this.transactionId=msg;
        this.save=shouldSave;
        type=mType;
        this.merchantCode=merchantcode;
    }

    //  Base64 SHA1 of the app's signing certificate
    private String computeSignatureHash(){
        // Stays empty on any failure, in which case the Authorization header becomes the MD5 of
        // the empty string.
        String signatureSha="";
        try {
            PackageManager manager = context.getPackageManager();
            String pkgName = context.getPackageName();
            PackageInfo info;

            // Three known package names are looked up under their own name; any other package
            // reads the signatures of one fixed default package instead of its own.
            if (pkgName.contentEquals("com.syrazo.trippilite")) {
                info = manager.getPackageInfo("com.syrazo.trippilite", PackageManager.GET_SIGNATURES);
            } else
            if (pkgName.contentEquals("com.syrazo.trippipro")) {
                info = manager.getPackageInfo("com.syrazo.trippipro", PackageManager.GET_SIGNATURES);
            } else
            if (pkgName.contentEquals("com.ewooks.quanetro")) {
                info = manager.getPackageInfo("com.ewooks.quanetro", PackageManager.GET_SIGNATURES);
            } else
            {
                info = manager.getPackageInfo("com.syrazo.trippi.quarotec", PackageManager.GET_SIGNATURES);
            }
            // With several signatures, each is hashed but only the last one's hash is kept.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                // DEFAULT Base64 ends the text with a newline, and that newline is part of what
                // md5 later hashes.
                final String signatureB64 = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                signatureSha=signatureB64;

            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return signatureSha;
    }

    /**
     * Returns 32 lowercase hex digits of the MD5 of the text's default-charset bytes, or "" if MD5
     * is unavailable.
     */
    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(text.getBytes());
            byte[] md5 = md.digest();

            StringBuffer result = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into "ff" instead of
                // "ffffffff"; the loop below pads 0x0a to "0a".
                String h = Integer.toHexString(0xFF & md5[i]);
                while (h.length() < 2)
                    h = "0" + h;
                result.append(h);
            }
            return result.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    protected String doInBackground(String... params) {
        // Parse settings

        Settings2 pref;
        try {
            pref = new Settings2(this.context, "SyrazoQuarotec");
            fleetId = pref.getStringOr("fleetid", "0");
            vatId = pref.getStringOr("vatid", "");
            Log.e("TransactionPost", pref.getStringOr("taxidriver", "admin"));
            Log.e("TransactionPost", "--------");
            Log.e("TransactionPost", "transaction:" + this.transactionId);
            Log.e("TransactionPost", "--------");
            String driverId="";

            // Bodies of three characters or fewer are treated as no transaction; longer text must
            // parse as a JSON object or the outer catch returns the parse error message.
            if (this.body.length()>3) {
                Log.e("TransactionPost", "JSON");
                JSONObject data = new JSONObject();
                JSONObject transaction = new JSONObject(this.body);

                try {
                    transaction.put("fleetid", fleetId);
                } catch (Exception e) {

                }
                try {
                    UserDatabase db = new UserDatabase(this.context);
                    // If "driverId" is missing or the lookup fails, the error is logged and
                    // driverId stays "" in drivernum.
                    driverId = db.getDriverNumber(transaction.get("driverId").toString());
                    Log.e("TransactionPost", "DRIVER ID:" + driverId+" "+transaction.get("driverId").toString());
                } catch (Exception e2) {

                    Log.e("TransactionPost", e2.toString());
                }

                UserDatabase db = new UserDatabase(this.context);
                try {
                    Log.d("TRIPPI TRANSACTION", "DIVERID lookup");
                    // A missing "driverId" throws JSONException here, which is printed and leaves
                    // ssn unset; other exceptions reach the outer catch.
                    String ssn=db.getSsn(transaction.get("driverId").toString());
                    transaction.put("ssn",ssn);
                    Log.d("TRIPPI TRANSACTION", "identid set");
                } catch (JSONException e2) {
                    e2.printStackTrace();

                }

                try {
                    transaction.put("vechileid", pref.getStringOr("vechileid", "-"));
                } catch (Exception e2) {
                    transaction.put("vechileid", "-");
                }

                try {
                    transaction.put("vatid", this.vatId);
                    transaction.put("drivernum", driverId);
                    transaction.put("merchant_code", this.merchantCode);
                } catch (Exception e2) {
                    Log.e("TransactionPost", "e2:" + e2.toString());
                }

                // data holds a reference to transaction, so the "type" added on the next line also
                // appears in the returned string.
                data.put("Result", transaction);
                transaction.put("type",this.type);
                Log.d("TRANSACTION:", "type:" + this.type);
                // postReceipt returns before the server answers and its result is not used;
                // success handling happens in its listener.
                JSONObject myResp = this.postReceipt("https://app.fleetservice.example/api/v3.1/drivers/receipe.php", transaction);


                try {
                    TripDatabase t = TripDatabase.getInstance(this.context);
                    // Storing runs after the request is queued, and any storage error is ignored.
                    if (this.save) t.insertTransaction(transaction, this.transactionId, false);



                } catch (Exception e) {

                }

                Log.e("TransactionPost", "transaction:" + this.transactionId);

                return data.toString();
            } else {
                // No transaction given
                Log.e("TransactionPost", "NOK");
                return "NOK";
            }
        }

        catch (Exception j){
                    Log.e("TransactionPost","JSON ERROR:"+j.toString());
            String s=j.toString();
            // An exception during preparation or posting returns its message as the task result
            // instead of the JSON wrapper.
            return j.getLocalizedMessage();

            }

    }


    public JSONObject postReceipt(String URL, JSONObject jsonObject) {

        RequestQueue requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
        // Returned without waiting for the request, so callers always get an empty object.
        JSONObject myResp = new JSONObject();

        JsonObjectRequest ok = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d("TransactionPost", jsonObject.toString());
                    // Result 200: remove the stored transaction
                    if (jsonObject.getInt("result")==200) {
                        // Deletion is keyed on the task's transactionId; the stored row stays when
                        // the result differs from 200 or the request fails.
                        TripDatabase store = TripDatabase.getInstance(TransactionPostTask.this.context);
                        store.deleteTransaction(TransactionPostTask.this.transactionId);

                    }

                } catch (Exception e) {
                    Log.e("TransactionPost", "ERROR:" + e.toString());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                    Log.e("TransactionPost",volleyError.toString());
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // The header carries the MD5 of the certificate hash text, computed again each
                // time the request reads its headers.
                params.put("Authorization", md5(signatureHash));
                return params;
            }

        };

        requestQueue.add(ok);

        return myResp;
    }


}
