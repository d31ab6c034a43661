/*
 * Checks that ReceiptActivity, opened with a merchant id and a receipt code, loads a stored card
 * receipt from the StubServer. It then fills its total, detail, card and info views from that JSON
 * and shares an image of it. The receipt is first PUT under /v0.1/receipts/ plus the transaction
 * code. The activity is then built with an intent carrying the same code and the merchant code
 * from the receipt.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

    private static final String RECEIPT = "{\"transaction_data\":{\"timestamp\":\"2026-12-15T10:00:00Z\","
            + "\"transaction_code\":\"TX4GJ7K2\",\"transaction_id\":\"t-1\",\"receipt_no\":\"S20-118\","
            + "\"payment_type\":\"POS\",\"currency\":\"EUR\",\"card\":{\"type\":\"VISA\",\"last_4_digits\":\"4242\"},"
            + "\"products\":[{\"name\":\"TAXI:Distance 12.4 km,Time 18 min\",\"price\":\"32.60\"}]},"
            + "\"merchant_data\":{\"merchant_profile\":{\"business_name\":\"Taxi Oy\",\"vat_id\":\"FI123\","
            + "\"merchant_code\":\"MC7788\",\"address\":{\"landline\":\"0401234567\"}}}}";

    @Test
    public void storedCardReceiptIsShownAndShared() throws Exception {
        StubServer server = StubServer.start();
        // SumUp's side holds the receipt of a card payment under its transaction code
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "/v0.1/receipts/TX4GJ7K2").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(RECEIPT.getBytes(StandardCharsets.UTF_8));
        // A 200 answer here means the receipt is on the server before the activity asks for it.
        assertEquals(200, put.getResponseCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("merchantId", "MC7788").putExtra("receiptCode", "TX4GJ7K2");
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
        TextView total = activity.findViewById(R.id.totalTextView);
        // The total is filled only after the fetch, so the test waits until the price shows before
        // asserting.
        Net.until(() -> total.getText().toString().contains("32.60"));

        // The total reads as the localized label, the price string as given, and the currency,
        // giving "<total> 32.60 EUR".
        assertEquals(activity.getString(R.string.total) + " 32.60 EUR", total.getText().toString());
        assertEquals("Distance 12.4 km\nTime 18 min\n", ((TextView) activity.findViewById(R.id.receiptDetailsTextView)).getText().toString());
        // Only last_4_digits is shown, behind three asterisks.
        assertEquals("***4242", ((TextView) activity.findViewById(R.id.last4DigitsTextView)).getText().toString());
        // The receipt shows when the payment was made, in the device's time zone
        String paid = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.getDefault())
                .format(java.util.Date.from(java.time.Instant.parse("2026-12-15T10:00:00Z")));
        // Only the part after the first line break is compared, which is the code, a newline and
        // the paid time; the split limit of 2 keeps any later breaks in that part.
        assertEquals("TX4GJ7K2\n" + paid, ((TextView) activity.findViewById(R.id.receiptInfoTextView)).getText().toString().split("\n", 2)[1]);

        activity.findViewById(R.id.send).performClick();
        // Send starts a chooser whose EXTRA_INTENT is the ACTION_SEND. Its EXTRA_STREAM URI must
        // contain receipt_no S20-118, which ties the shared image to this receipt.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertTrue(image.toString(), image.toString().contains("S20-118"));
    }
}
