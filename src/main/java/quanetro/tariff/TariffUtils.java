package quanetro.tariff;

import android.content.Context;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;
import app.util.DateUtil;

import syrazo.taximetter.QuarotecMainActivity;

/**
 * Tariff helpers for the main screen: the extra fee line with the minimum fare, and the length of
 * the running shift.
 */
public class TariffUtils {

    /**
     * Rewrites the extra fee line from the active extra fees, followed by the minimum fare when it
     * is above zero, in the same form as TariffDisplay.updateExtraFeeInfo writes it.
     */
    public static void updateMinimumFare(Settings2 settings, QuarotecMainActivity activity, double minFee) {
        String line = "";
        if (activity.extraFeeList != null) {
            for (String item : activity.extraFeeList) {
                line = line.length() > 0 ? line + " " + item : item;
            }
        }
        if (minFee > 0.0) {
            line = line + " " + activity.getString(R.string.minfeeheader) + " " + minFee;
        }
        TextView view = activity.findViewById(R.id.exrainfo);
        if (view != null) {
            view.setText(line.trim());
        }
    }

    /**
     * Seconds from the start of the running shift ("shiftstart") until now, or 0 when no shift runs
     * or its start can't be read.
     */
    public static long getShiftTime(Settings2 settings, Context context) {
        if (!settings.hasTrueValue("shiftrun")) {
            return 0L;
        }
        try {
            long seconds = DateUtil.secondsBetween(settings.getStringValue("shiftstart", false),
                    DateUtil.getCurrentDateTime(context));
            return Math.max(seconds, 0L);
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }
}
