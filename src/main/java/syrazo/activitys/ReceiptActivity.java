/*
 * Fetches a card-payment receipt from a remote receipts service, fills a receipt screen with it,
 * and lets the user share that screen as an image. onCreate binds the views, applies the receipt
 * font, shows a progress indicator and calls fetchReceipt with the merchant id and receipt code
 * from the launching intent. The Volley response listener hides the progress, fills the views and
 * stores the receipt number in receiptNo. The share button renders the receipt layout to a bitmap
 * with captureView, saves it under receiptNo through AppUtils.saveReceipt, and offers it to other
 * apps through a FileProvider content URI. receiptNo is the one field written by the response and
 * read by the share action, so sharing before the response arrives uses its initial value.
 */
package syrazo.activitys;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.bumptech.glide.Glide;
import com.syrazo.trippi.quarotec.R;

import app.prefs.RequestQueueHolder;
import app.util.AppUtils;
import app.util.ProgressHelper;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptActivity extends AppCompatActivity {

    /**
     * Filled by the response listener in fetchReceipt. onCreate binds every one of them before the
     * request is queued, so the listener never sees them unset.
     */
    private TextView receiptInfo, receiptDetails, footerText, customizeText, paymentType, cardType, last4Digits, totalText, receiptHeader;

    private ImageView logoImageView;
    /**
     * Shown at the end of onCreate and hidden by whichever listener runs, the response or the
     * error one.
     */
    ProgressHelper progressHelper;

    /**
     * Draws the view into a new ARGB_8888 bitmap at the view's current size, so the view must
     * already be laid out. A width or height of zero makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap captureView( View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        Drawable bgDrawable =v.getBackground();
        // Painting the background, or plain white when there is none, before the view keeps the
        // image opaque where the view itself draws nothing.
        if (bgDrawable!=null)
            bgDrawable.draw(c);
        else
            c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }
    /**
     * Used as the base name of the saved image. It starts as "receipt" and is replaced by the
     * receipt_no field once a response has been parsed.
     */
    public String receiptNo="receipt";
    /**
     * Builds a GET URL with the receipt id as the last path segment and the merchant id as the mid
     * query parameter, then queues it on the shared queue. Volley delivers both callbacks on the
     * main thread, so they can touch the views directly. A null argument becomes the text "null"
     * in the URL through string concatenation.
     */
    private void fetchReceipt(String mId, String recipeId) {
        try {
            String URL = "https://receipts-ng.sumup.com/v0.1/receipts/"+ recipeId + "?mid=" +mId;
            JsonObjectRequest jsonArrayRequest = new JsonObjectRequest
                    (Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Hidden before any parsing, so the indicator goes away even when
                                // a missing field throws below.
                                progressHelper.hide();
                                // Extract transaction and merchant data
                                JSONObject transactionData = response.getJSONObject("transaction_data");
                                // getJSONObject and getString throw JSONException when a key is
                                // missing. The catch below then shows the failure toast, and views
                                // filled before the throw keep their new text.
                                JSONObject merchantData = response.getJSONObject("merchant_data");

                                // Extract products
                                JSONArray products = transactionData.getJSONArray("products");

                                // Extract other fields as needed
                                String timestamp = transactionData.getString("timestamp");
                                String transactionCode = transactionData.getString("transaction_code");
                                String transactionId = transactionData.getString("transaction_id");

// Define a date format pattern with timezone
                                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                                // The display format uses the device's default zone. Together with
                                // the UTC parse below, 10:15:00 UTC is shown as 12:15:00 on a
                                // device at UTC+2.
                                dateFormat.setTimeZone(TimeZone.getDefault());

// The transaction's own time, an ISO 8601 stamp in UTC
                                DateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                // parse(String) reads from the start and does not need to consume
                                // the whole text. Fractional seconds or a zone suffix after the
                                // seconds field are therefore ignored rather than rejected.
                                stampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date currentDate = stampFormat.parse(timestamp);

// Format the date using the specified format and timezone
                                String currentDateString = dateFormat.format(currentDate);


                                // Display receipt information
                                String receiptInfoText = getString(R.string.receipe_number) + " " + transactionData.getString("receipt_no") + "\n" + transactionCode + "\n" + currentDateString;
                                // Three lines: the localized label with the receipt number, the
                                // transaction code, and the local date and time.
                                receiptInfo.setText(receiptInfoText);

                                // Extract payment type and card information
                                receiptNo = transactionData.getString("receipt_no");
                                String paymentTypeText = transactionData.getString("payment_type");
                                String currency = transactionData.getString("currency");
                                // Display receipt details

                                StringBuilder receiptDetailsText = new StringBuilder();
                                // BigDecimal keeps the sum exact: prices "2.10" and "3.25" add to
                                // 5.35 with no binary rounding. A non-numeric price throws
                                // NumberFormatException, which the catch below handles.
                                BigDecimal total = BigDecimal.ZERO;
                                for (int i = 0; i < products.length(); i++) {
                                    JSONObject product = products.getJSONObject(i);
                                    // Removes every "TAXI:" in the name, then puts each
                                    // comma-separated piece on its own trimmed line. For example,
                                    // "TAXI:Fare, Night surcharge" becomes "Fare" and "Night
                                    // surcharge".
                                    String[] parts = product.getString("name").replace("TAXI:","").split(",");
                                    for (String part : parts) {
                                        receiptDetailsText.append(part.trim()).append("\n");
                                    }
                                    String price = product.getString("price");
                                    total = total.add(new BigDecimal(price));
                                    // Rewritten on each pass, so after the loop it shows the full
                                    // sum. toPlainString avoids exponent notation. With an empty
                                    // products array the total view keeps its layout text.
                                    totalText.setText(getString(R.string.total) + " "+total.toPlainString()+ " " + currency);
                                }
                                receiptDetails.setText(receiptDetailsText.toString());

                                // Display payment information
                                if (paymentTypeText.equals("CASH")) {
                                    paymentType.setText(getString(R.string.payment_type) + ": " + paymentTypeText);
                                } else {
                                    paymentType.setText(getString(R.string.payment_type) + ": "  + paymentTypeText);
                                    // card_application_data is read from the top level of the
                                    // response and card from transaction_data. Both are optional,
                                    // and an empty object stands in for a missing card so the
                                    // optString calls below still work.
                                    JSONObject cardApplicationData = response.optJSONObject("card_application_data");
                                    JSONObject card = transactionData.optJSONObject("card");
                                    if (card == null) {
                                        card = new JSONObject();
                                    }
                                    // The card's type is the default. A non-empty application name
                                    // replaces it, and a non-empty aid is appended on a second
                                    // line.
                                    String cardTypeText = card.optString("type", "");
                                    if (cardApplicationData != null) {
                                        String name = cardApplicationData.optString("name", "");
                                        if (name.length() > 0) {
                                            cardTypeText = name;
                                        }
                                        String aid = cardApplicationData.optString("aid", "");
                                        if (aid.length()>0) {
                                            cardTypeText +="\n"+aid;
                                        }
                                    }
                                    paymentType.setText(getString(R.string.payment_type) + ": "  + paymentTypeText);
                                    String last4 = card.optString("last_4_digits", "");
                                    cardType.setText(cardTypeText);
                                    // An absent last_4_digits field gives optString's empty
                                    // default, so the view shows just "***".
                                    last4Digits.setText("***" + last4);
                                }

                                // Display merchant receipt customization if available
                                JSONObject merchantReceiptCustomization = merchantData.optJSONObject("receipt_customization");
                                if (merchantReceiptCustomization != null) {
                                    // optString returns an empty string when footer_text is
                                    // absent, and the isEmpty check then leaves the view's
                                    // existing text in place.
                                    String footerTextValue = merchantReceiptCustomization.optString("footer_text");
                                    if (!footerTextValue.isEmpty()){
                                    customizeText.setText(footerTextValue);}
                                }

                                // Display logo if available
                                if(merchantData.has("receipt_customization")) {
                                    JSONObject receiptCustomization = merchantReceiptCustomization;
                                    // The logo is shown only when printable_logo exists and its
                                    // href is non-empty. Every other path hides the view, so no
                                    // empty placeholder takes up space.
                                    if (receiptCustomization.has("printable_logo")) {
                                        JSONObject printableLogo = receiptCustomization.getJSONObject("printable_logo");
                                        String logoUrl = printableLogo.getString("href");

                                        // Load the logo image with Glide
                                        if (!logoUrl.isEmpty()) {
                                            logoImageView.setVisibility(View.VISIBLE);
                                            // Glide loads asynchronously into the view. Passing
                                            // the application context ties the load to the
                                            // application's lifecycle rather than to this
                                            // activity's.
                                            Glide.with(getApplicationContext())
                                                    .load(logoUrl)
                                                    .into(logoImageView);

                                        } else {
                                            // Handle the case where the printable_logo field is empty.
                                            logoImageView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Handle the case where the printable_logo field is not present.
                                        logoImageView.setVisibility(View.GONE);
                                    }
                                }else {
                                    // Handle the case where the receipt_customization field is not present.
                                    logoImageView.setVisibility(View.GONE);
                                }

                                // Display merchant data in the footer
                                String merchantProfileDetails = merchantData.getJSONObject("merchant_profile").getString("business_name") + "\n" +
                                        getString(R.string.customer_number) + merchantData.getJSONObject("merchant_profile").getJSONObject("address").getString("landline") +
                                        "\n" + merchantData.getJSONObject("merchant_profile").getString("vat_id") + "\n" +
                                        merchantData.getJSONObject("merchant_profile").getString("merchant_code");
                                // business_name, address.landline, vat_id and merchant_code are
                                // all required here. A missing one throws after the views above
                                // are already filled.
                                footerText.setText(merchantProfileDetails);
                            } catch (JSONException | NumberFormatException | ParseException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),getString(R.string.nosumupreceipt),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                           // Network failures and HTTP error statuses hide the progress and show
                           // the same toast as a parse failure.
                           error.printStackTrace();
                           progressHelper.hide();
                           Toast.makeText(getApplicationContext(),getString(R.string.nosumupreceipt),Toast.LENGTH_SHORT).show();
                        }
                    });
            // The surrounding catch covers building and queueing the request only. Failures inside
            // the callbacks are handled in the listeners themselves.
            RequestQueueHolder.getInstance(this).addToRequestQueue(jsonArrayRequest);
        }catch (Exception e){
           e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view is bound and styled before fetchReceipt runs at the end of this method,
        // because the response listener writes to them.
        setContentView(R.layout.activity_receipt);

        // Initialize UI elements
        logoImageView = findViewById(R.id.logoImageView);
        receiptInfo = findViewById(R.id.receiptInfoTextView);
        receiptDetails = findViewById(R.id.receiptDetailsTextView);
        footerText = findViewById(R.id.footerTextView);
        customizeText = findViewById(R.id.customizeTextView);
        paymentType = findViewById(R.id.paymentTypeTextView);
        cardType = findViewById(R.id.cardTypeTextView);
        last4Digits = findViewById(R.id.last4DigitsTextView);
        totalText = findViewById(R.id.totalTextView);
        receiptHeader = findViewById(R.id.receiptHeader);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.rfont);

        // Apply the receipt font to the text views
        receiptInfo.setTypeface(typeface);
        receiptDetails.setTypeface(typeface);
        footerText.setTypeface(typeface);
        customizeText.setTypeface(typeface);
        paymentType.setTypeface(typeface);
        cardType.setTypeface(typeface);
        last4Digits.setTypeface(typeface);
        totalText.setTypeface(typeface);
        receiptHeader.setTypeface(typeface);

        // Load receipt data based on the intent data
        String merchantId = getIntent().getStringExtra("merchantId");
        String receiptCode = getIntent().getStringExtra("receiptCode");


        Button sv = findViewById(R.id.send);
        sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout gets a white background only while it is captured, then gets its
                // normal background back before the chooser opens.
                LinearLayout mainScreen = (LinearLayout) findViewById(R.id.receiptlayout);
                mainScreen.setBackground(getDrawable(R.drawable.white_box));
                Bitmap bitmap = captureView(mainScreen);
                // An empty receipt number is replaced by the localized receipt title so that the
                // saved file still gets a name.
                if (receiptNo!=null && receiptNo.length()<=0){
                    receiptNo = getString(R.string.taxireceipe);
                }
               File file =  AppUtils.saveReceipt(bitmap,receiptNo,getApplicationContext());
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                mainScreen.setBackground(getDrawable(R.drawable.receipe_bg));
                try{
                    Uri uri= null;
                    // Lets the app that receives the intent read the content URI.
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority must match the provider declared by the app. getUriForFile
                        // throws IllegalArgumentException for a file outside the provider's
                        // configured paths, and the catch below turns that into a toast.
                        uri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.syrazo.trippi.quarotec.provider", file);
                        Log.e("FILEURL",uri.toString());
                    // Grants read and write on the URI to every package with an activity matching
                    // an image ACTION_SEND, so whichever target the chooser picks can open it.
                    List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    share.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.taxireceipe));
                    share.putExtra(Intent.EXTRA_STREAM, uri);

                    //Expand menu
                    startActivity(Intent.createChooser(share,getString(R.string.sendxls)));} catch (Exception e) {
                    // Any failure while building or launching the share intent ends in this toast.
                    AppUtils.showToast("Oops! unable to do this request!", getApplicationContext());
                }
            }
        });

        // Shown just before the request is queued. It stays visible until one of the two listeners
        // hides it.
        progressHelper = new ProgressHelper();
        progressHelper.show(this);
                 fetchReceipt(merchantId, receiptCode);
    }
}
