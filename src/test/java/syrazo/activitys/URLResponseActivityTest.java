/*
 * Replays a payment app's return to URLResponseActivity through a callback URI with
 * smp-status=success and smp-tx-code=TX42. It checks that the screen shows the paymentok text and
 * the code, then posts a transaction for that code to receipe.php. The setup stores what the
 * activity reads first: the server's receipt for TX42, the merchant and fleet settings, and the
 * finished ride and its receipt number in DebugPrefs.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fare.TaxiReceipt;
import app.prefs.Settings2;
import storage.DebugPrefs;
import stubserver.StubServer;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class URLResponseActivityTest {

    @Test
    public void successfulCardPaymentIsPostedWithItsReceipt() throws Exception {
        StubServer server = StubServer.start();
        // SumUp's receipt of the payment, as its receipt service answers it.
        server.files.put("/v0.1/receipts/TX42", ("{\"transaction_data\":{\"status\":\"SUCCESSFUL\","
                + "\"amount\":\"12.50\",\"payment_type\":\"ECOM\"}}").getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // merchantid MC12345 is the value expected back as merchant_code in the posted JSON.
        settings.saveString("merchantid", "MC12345");
        settings.saveString("fleetid", "F1");
        settings.saveString("fleeturl", server.baseUrl() + "/fleet/F1/");
        // The finished ride's receipt and number, as the receipt dialog leaves them.
        DebugPrefs store = new DebugPrefs(app);
        TaxiReceipt ride = new TaxiReceipt();
        // The ride total is stored as the rounded price 12.5, matching the receipt amount 12.50.
        ride.setTotalPriceRounded(12.5);
        store.saveReceipt(ride);
        store.putString("tempreceipe", "N1000");

        Intent callback = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mycallbackscheme://result?smp-status=success&smp-tx-code=TX42"));
        URLResponseActivity activity = Robolectric.buildActivity(URLResponseActivity.class, callback).setup().get();

        // Both views are checked right after setup, with no wait, since they come from the URI's
        // status and code.
        assertEquals(activity.getString(R.string.paymentok), ((TextView) activity.findViewById(R.id.result)).getText().toString());
        assertEquals("TX42", ((TextView) activity.findViewById(R.id.paymentcode)).getText().toString());
        // Waits until any POST reaches this path, then parses only the first body.
        Net.until(() -> server.posts.containsKey("/api/v3.1/drivers/receipe.php"));
        List<String> posted = server.posts.get("/api/v3.1/drivers/receipe.php");
        JSONObject transaction = new JSONObject(posted.get(0));
        assertEquals("ECOM", transaction.getString("type"));
        assertEquals("MC12345", transaction.getString("merchant_code"));
        // TX42 is only required somewhere in the serialized JSON, not under a named field.
        assertTrue(transaction.toString().contains("TX42"));
    }
}
