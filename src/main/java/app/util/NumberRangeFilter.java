package app.util;

import android.text.InputFilter;
import android.text.Spanned;

/** InputFilter that ensures that text input to an EditText is a number between
 *  two set values, inclusive.  The bounds may be given in either order.
 */
public class NumberRangeFilter implements InputFilter {
    private int min;
    private int max;

    /** Creates the filter with a maximum and a minimum value.
     *    @param min The lowest acceptable value, inclusive.
     *    @param max The highest acceptable value, inclusive.
     */
    public NumberRangeFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source,
                               int start,
                               int end,
                               Spanned dest,
                               int dstart,
                               int dend) {
        // The candidate is dest with the range dstart..dend replaced by source. For example,
        // dest "5" plus a typed "0" is checked as 50. Rejected input is replaced by an empty
        // string, which drops the keystroke.
        try {
            // Return null if the current entry is valid, "" if it isn't.
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int current = Integer.parseInt(candidate);
            if (inRange(min, max, current)) {
                return null;
            } else {
                return "";
            }
        } catch (NumberFormatException e) {
            // If what's in the dest is not parsable, something's wrong.
            return "";
        }
    }

    private boolean inRange(int min, int max, int current) {
        // The bounds may come in either order. With min == max, only that exact value passes.
        return max > min ? current >= min && current <= max : current >= max && current <= min;
    }
}
