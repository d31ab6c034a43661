// Stand-in for the app's Google Play Billing helper (the billing library and the Play store can't
// be had here): the store offers no products and the user owns no purchase, so every query answers
// unpaid. The answer is written where the app reads it: QuarotecMainActivity.subscribed and the
// "subs" setting.
package syrazo.taximetter;

import android.app.Activity;

import app.prefs.Settings2;

public class BillingManager {

    private final Activity activity;
    private final Settings2 settings;
    private boolean connected;

    public BillingManager(Activity activity) {
        this.activity = activity;
        this.settings = new Settings2(activity.getApplicationContext(), "SyrazoQuarotec");
    }

    /** Connects to the store and refreshes the subscription state from the owned purchases. */
    public void startConnection() {
        connected = true;
        refreshPurchases();
    }

    public void endConnection() {
        connected = false;
    }

    /** A drive start checks the subscription again while connected. */
    public void onDriveButtonClicked() {
        if (connected) {
            refreshPurchases();
        }
    }

    /**
     * Shows the subscription dialog that the main screen built. The store offers no products
     * here, so none are filled in.
     */
    public void showStoreDialog() {
        if (QuarotecMainActivity.infoDialog != null && !activity.isFinishing()) {
            QuarotecMainActivity.infoDialog.show();
        }
    }

    /** No purchase is owned, so the subscription is off. */
    private void refreshPurchases() {
        QuarotecMainActivity.subscribed = false;
        settings.setBooleanAsString("subs", false);
    }
}
