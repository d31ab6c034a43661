package quanetro.tariff;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;
import app.util.AppUtils2;

import syrazo.taximetter.QuarotecMainActivity;

/**
 * Asks the taxi driver once which of the tariffs 1 to 4 the meter starts with. The choice is made
 * the active tariff and "defaulchoosed" is stored, so the question is not asked again.
 */
public class DefaultTariffDialog {

    public static void show(final QuarotecMainActivity activity) {
        final Settings2 settings = QuarotecMainActivity.preferences;
        // Price mode 20 is night, where the night tariff list applies.
        final boolean night = settings.getIntPref("taxipricemode") == 20;
        double[] rates = night ? settings.getNightTariffs() : settings.getTariffs();
        String currency = AppUtils2.currencySymbol(settings.getStringOr("taxicurrency", "EUR"));
        String unit = settings.isMetric() ? "/km" : "/M";
        int[] labels = {R.string.tarif_1, R.string.tarif_2, R.string.tarif_3, R.string.tarif_4};
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = activity.getString(labels[i]) + "  " + rates[i] + currency + unit;
        }
        new AlertDialog.Builder(activity)
                .setTitle(night ? R.string.night_long : R.string.day_long)
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tariff orders are 1 to 4.
                        activity.fareCalculator2.changeTariff(true, which + 1, false, activity.priceMode);
                        settings.setBooleanAsString("defaulchoosed", true);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
