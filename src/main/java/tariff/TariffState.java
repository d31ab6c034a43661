package tariff;

import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import java.util.ArrayList;

import app.prefs.Settings2;

import quanetro.tariff.TariffUtils;

import syrazo.taximetter.QuarotecMainActivity;

/**
 * The meter's fee state kept in the settings, where onResume reads it back: the E1 to E8 fee
 * flags, airport and waiting mode, and the extra fee list.
 */
public class TariffState {

    private static final String[] FEE_KEYS = {
            "E1FeeMode", "E2FeeMode", "E3FeeMode", "E4FeeMode",
            "E5FeeMode", "E6FeeMode", "E7FeeMode", "E8FeeMode"
    };

    /**
     * Stores every fee flag as off and an empty extra fee list, and empties the extra fee line.
     */
    public static void clear(Settings2 settings, QuarotecMainActivity activity) {
        for (String key : FEE_KEYS) {
            settings.setBooleanAsString(key, false);
        }
        settings.setBooleanAsString("AirportMode", false);
        settings.setBooleanAsString("WaitingMode", false);
        settings.setStringList("extrafee", new ArrayList<String>());
        TextView view = activity.findViewById(R.id.exrainfo);
        if (view != null) {
            view.setText("");
        }
    }

    /**
     * Stores the activity's current fee flags and extra fee list, then shows them with the minimum
     * fare on the extra fee line.
     */
    public static void store(Settings2 settings, QuarotecMainActivity activity, double minFee) {
        boolean[] flags = {
                activity.e1Enabled, activity.e2Enabled, activity.e3Enabled, activity.e4Enabled,
                activity.e5Enabled, activity.e6Enabled, activity.e7Enabled, activity.e8Enabled
        };
        for (int i = 0; i < FEE_KEYS.length; i++) {
            settings.setBooleanAsString(FEE_KEYS[i], flags[i]);
        }
        settings.setBooleanAsString("AirportMode", activity.airportMode);
        settings.setBooleanAsString("WaitingMode", activity.isSoundOn);
        settings.setStringList("extrafee", activity.extraFeeList);
        TariffUtils.updateMinimumFare(settings, activity, minFee);
    }
}
