/*
 * Stand-in for the SumUp merchant SDK's checkout (not served): starts the SumUp app's payment
 * screen with the payment's fields, as the app's own direct "sumupmerchant://pay/1.0" link does;
 * the result comes back to the calling activity under the request code.
 */
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public class SumUpAPI {

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Uri.Builder uri = Uri.parse("sumupmerchant://pay/1.0").buildUpon()
                .appendQueryParameter("affiliate-key", payment.affiliateKey)
                .appendQueryParameter("total", payment.total.toPlainString())
                .appendQueryParameter("currency", payment.currency.name())
                .appendQueryParameter("title", payment.title)
                .appendQueryParameter("foreign-tx-id", payment.foreignTransactionId);
        for (Map.Entry<String, String> info : payment.additionalInfo.entrySet()) {
            uri.appendQueryParameter(info.getKey(), info.getValue());
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri.build()), requestCode);
    }
}
