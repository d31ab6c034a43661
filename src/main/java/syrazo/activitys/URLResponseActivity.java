/*
 * Handles the return from a card-payment app. onCreate reads the transaction code, foreign
 * transaction id, merchant code and status from the intent's URI, shows a success or failure view,
 * and stamps the stored pending receipt with those ids and the status. A persisted counter of
 * consecutive failures goes up on failure and back to zero on success or duplicate; when it
 * reaches three, a help dialog appears. When the status is success, fetchReceipt asks the remote
 * receipts endpoint for the charge. postReceipt is reached from that request's callbacks and error
 * paths, or at once when no merchant id is stored. It optionally syncs the receipt with the
 * charged amount and then queues the general transaction post.
 */
package syrazo.activitys;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.fare.TaxiReceipt;
import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.quarotec.sync.TransactionPostTask;
import app.quarotec.sync.TransactionPostTask2;
import app.util.AppUtils2;
import app.worktime.ShiftStore;

import storage.DebugPrefs;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.syrazo.trippi.quarotec.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class URLResponseActivity extends AppCompatActivity {
    /**
     * Preference store opened in onCreate; postReceipt uses it for the shift totals.
     */
    private Settings2 settings;
    /**
     * Gson form of the receipt, built in postReceipt's sync step; it stays empty when that step is
     * skipped or fails before serializing, and TransactionPostTask receives it as it is.
     */
    public String receiptJson="";
    /**
     * Receipt number taken from the debug prefs key "tempreceipe" and written into the receipt as
     * its number.
     */
    public String tempReceipt="";
    /**
     * Set in onCreate to one of "success", "failed", "Duplicate" or "OtherError".
     */
    public String resultStatus="";
    public String txCode="";
    String foreigntxid="";
    private String merchantCode;
    private FirebaseAnalytics analytics;
    /**
     * Pending receipt loaded in onCreate; if loading throws it stays null, and postReceipt's sync
     * step then fails inside its own try and is skipped.
     */
    private TaxiReceipt receipt;


    /**
     * Sends the text as the "log" parameter of a "receipe" analytics event; any exception is
     * swallowed so logging cannot interrupt the payment flow.
     */
    private void logEvent(String txt)
    {
        try {

            Bundle bundleTB = new Bundle();
            bundleTB.putString("log", txt);
            analytics.logEvent("receipe", bundleTB);

        }catch(Exception xe) {

        }
    }

    /**
     * Queues an asynchronous GET through the shared Volley queue, keyed by the merchant id stored
     * in settings rather than the URI's merchant code. Outcomes: a transaction_data.status of
     * "SUCCESSFUL" posts with its payment_type; any other status posts nothing; a parse failure
     * posts "ERROR-1"; a network error posts "CONNECT-ERROR"; no stored id posts "NOID" at once;
     * an exception while building the request posts "ERROR-2".
     */
    private void fetchReceipt(Settings2 settings, String aTxcode) {
        try {

            String merchant_code = settings.getStringOr("merchantid", "");
            if (merchant_code.length() > 0) {
                // The transaction code is URI-encoded because it forms a path segment; the
                // merchant id is appended as it is.
                String URL_RECEIPE ="https://receipts-ng.sumup.com/v0.1/receipts/"+Uri.encode(aTxcode)+"?mid="+merchant_code;
                Log.e("SumUP",URL_RECEIPE);
                // Method 0 is GET in Volley's Request.Method constants, and the null body means no
                // payload.
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                        0, URL_RECEIPE, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String susseccCharge = response.toString();
                            if (response.getJSONObject("transaction_data").getString("status").equals("SUCCESSFUL")) {
                                susseccCharge = response.getJSONObject("transaction_data").toString();
                                float sussecAMT = Float.valueOf(response.getJSONObject("transaction_data").getString("amount"));
                                String pagType = response.getJSONObject("transaction_data").getString("payment_type");
                                // The whole response is passed so postReceipt can take the charged
                                // amount from transaction_data.
                                postReceipt(pagType, response, aTxcode, merchant_code);
                            }
                        } catch(Exception xs) {
                            Log.e("RECEIPE", xs.toString());
                            // An empty JSON object makes postReceipt fall back to the receipt's
                            // locally stored total.
                            postReceipt("ERROR-1", new JSONObject(), aTxcode, merchant_code);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                                Log.e("RECEIPE", error.toString());
                                postReceipt("CONNECT-ERROR", new JSONObject(), aTxcode, merchant_code);

                    }
                });

                RequestQueueHolder.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
                RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue();

            } else {
                // With no merchant id the lookup is skipped entirely.
                postReceipt("NOID", new JSONObject(), aTxcode, merchant_code);

            }
        } catch(Exception xs) {
            Log.e("RECEIPE",xs.toString());
            // Re-read because the merchant code from the try block is out of scope here.
            String merchant_code = settings.getStringOr("merchantid", "");
            postReceipt("ERROR-2", new JSONObject(), aTxcode, merchant_code);
        }

    }

    /**
     * Runs two independent steps, each in its own try, so a failed sync never blocks the second
     * post. The amount comes from transaction_data.amount when present, otherwise from the stored
     * total; e.g. a local 12.40 with a remote "12.50" records 12.5 as the rounded total and adds
     * 12.5 to the shift.
     */
    private void postReceipt(String paymentType, JSONObject response, String aTxcode, String merchant_code) {
        Log.d("RECEIPE", "POST:" + paymentType);

        try {
            AppUtils2 appu=new AppUtils2(getApplicationContext());
            if (appu.isSyncEnabled()) {
                float nAmount=(float) receipt.getTotalPrice();
                if (response!=null && response.has("transaction_data")) {
                    nAmount = Float.valueOf(response.getJSONObject("transaction_data").getString("amount"));
                }
                receipt.setTotalPriceRounded( nAmount);

                receiptJson = new Gson().toJson(receipt);
                // Rejects serializations of up to three characters, such as "{}".
                if (receiptJson.length()>3) {
                    JSONObject receiptSUMUP = new JSONObject(receiptJson);
                    receiptSUMUP.put("type", paymentType );
                    receiptSUMUP.put("sumup_txid", aTxcode);
                    receiptSUMUP.put("merchant_code", merchant_code);
                    receiptSUMUP.put("sumupaction", "true");
                    // Only the exact type "CASH" is booked with false; every other type, including
                    // error markers like "NOID", is booked with true.
                    if (paymentType.equals("CASH")) {
                        ShiftStore.addToShift(nAmount,settings,false);

                    } else {
                        ShiftStore.addToShift(nAmount,settings,true);
                    }
                    TransactionPostTask2 ptask = new TransactionPostTask2(getApplicationContext(), receiptSUMUP, 0L);
                    ptask.execute();
                }
            }

        } catch(Exception xs) {
            Log.e("RECEIPE",xs.toString());
        }
        // Runs whether or not sync ran, so receiptJson may still be empty here.
        try {
            new TransactionPostTask(getBaseContext(), receiptJson, tempReceipt, resultStatus, merchant_code, false,paymentType).execute();
        } catch (Exception ex) {
            logEvent("Post Error:" + ex.toString());
        }

    }


    /**
     * Reuses the checkbox layout with the checkbox hidden, so it shows only a message; OK just
     * dismisses it.
     */
    public void showSumupDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.checkbox, null);
        TextView txtmsg = (TextView) layout.findViewById(R.id.textmsg);
        txtmsg.setText(getString(R.string.sumupfix));
        txtmsg.setTextColor(ContextCompat.getColor( getBaseContext(),R.color.black));
        CheckBox skipNext = (CheckBox) layout.findViewById(R.id.skip);
        skipNext.setVisibility(View.GONE);

        builder.setView(layout);
        builder.setTitle(getString(R.string.payment_problems)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Order matters here: the status must be resolved before the receipt is stamped with it, and
     * the receipt must be loaded before fetchReceipt so that postReceipt has it. The fail counter
     * is saved last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_response);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("startapp", "TAXI");
        analytics.setCurrentScreen(this, "ReceipeResponse", null);
        Uri myUri = getIntent().getData();
        ImageView smiley = (ImageView) findViewById(R.id.smiley);
        ImageView sad = (ImageView) findViewById(R.id.sad);
        TextView logotxt= (TextView) findViewById(R.id.coname);
        TextView paycode= (TextView) findViewById(R.id.paymentcode);

        settings= new Settings2(getBaseContext(),"SyrazoQuarotec");
        logotxt.setText(settings.getStringOr("taxicoinfo", "-"));

        DebugPrefs debugPrefs = new DebugPrefs(getApplicationContext());
        tempReceipt = debugPrefs.getString("tempreceipe");
        Settings2 settings2= new Settings2(getBaseContext(),"SyrazoQuarotec");
        // Same store name as settings, so this counter persists across returns.
        int failcount=settings2.getIntPref("txfailcount");


        Log.d("UTL",myUri.toString());
         txCode = "";
        try {
             // getQueryParameter returns null when the parameter is absent; txCode and foreigntxid
             // then stay null, unlike merchantCode below.
             txCode = myUri.getQueryParameter("smp-tx-code");
        } catch(Exception dc) {

        }
        Log.d("RECEIPE","TXTCODE:"+txCode);

        foreigntxid = "";
        try {
            foreigntxid = myUri.getQueryParameter("foreign-tx-id");
        } catch(Exception dcx) {

        }
        Log.d("RECEIPE", "foreigntxid:" + foreigntxid);

        merchantCode="";
        try {
            merchantCode = myUri.getQueryParameter("merchant_code");
        } catch(Exception dcx) {

        }
        if (merchantCode==null) {
            merchantCode="";
        }
        Log.d("RECEIPE","merchant_code:"+merchantCode);


        // Substring tests on the whole URI, in this order: a success status wins over a Duplicate
        // message, and a URI matching none of them counts as "OtherError" and as a failure.
        if ( myUri.toString().contains("smp-status=success")) {
            ((TextView) findViewById(R.id.result)).setText(getString(R.string.paymentok));
            ((TextView) findViewById(R.id.paymentcode)).setText(txCode);
            smiley.setVisibility(View.VISIBLE);
            sad.setVisibility(View.GONE);
            resultStatus="success";
            failcount=0;
        } else if (myUri.toString().contains("smp-status=failed")) {
            ((TextView) findViewById(R.id.result)).setText(getString(R.string.paymentnok));
            smiley.setVisibility(View.GONE);
            sad.setVisibility(View.VISIBLE);
            resultStatus = "failed";
            failcount++;
        } else if (myUri.toString().contains("smp-message=Duplicate")) {
            ((TextView) findViewById(R.id.result)).setText(getString(R.string.paymentdublicate));
            smiley.setVisibility(View.VISIBLE);
            sad.setVisibility(View.GONE);
            resultStatus = "Duplicate";
            failcount=0;
        }else {
            ((TextView) findViewById(R.id.result)).setText(getString(R.string.paymentnok));
            smiley.setVisibility(View.GONE);
            sad.setVisibility(View.VISIBLE);
            resultStatus="OtherError";
            failcount++;
        }

        try {
             receipt = debugPrefs.loadReceipt();
            Gson gson = new Gson();
            receipt.setReceiptNo(tempReceipt);
            receipt.setPaymentStatus(resultStatus);

            receipt.currency=settings.getStringOr("taxicurrency","");
            // Company info from settings is used only when the receipt's own company is empty.
            if (receipt.company.length()<=0) {
                receipt.company = settings.getStringOr("taxicoinfo", "-");
            }
            // The URI's merchant code wins; the stored merchant id fills in only when the URI
            // lacks it.
            if (merchantCode.length() <= 0) {
                merchantCode = settings.getStringOr("merchantid", "");
            }
            receipt.setPaymentIds(txCode,foreigntxid, merchantCode);

        } catch (Exception e) {
            Log.e("RECEIPE",e.toString());

        }
        // E.g. a stored count of 2 plus another failure gives 3, so the dialog shows and the count
        // restarts at 0; three more failures are needed to show it again.
        if (failcount>=3) {   // Kolme peräkkäistä fail
            showSumupDialog();
            failcount=0;
        }


        if (resultStatus=="success") {
            fetchReceipt(settings, txCode);
        }


        // Saved last so that the next return sees this visit's outcome.
        settings2.setIntPref("txfailcount",failcount);

    }
}
