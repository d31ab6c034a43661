// Stand-in for MPAndroidChart's IndexAxisValueFormatter (MPAndroidChart is not served): labels the
// axis positions 0, 1, 2 ... with the given texts.
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter extends ValueFormatter {

    private final String[] mValues;

    public IndexAxisValueFormatter(String[] values) {
        mValues = values;
    }

    /** The text at the nearest index; empty outside the texts. */
    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= mValues.length) {
            return "";
        }
        return mValues[index];
    }
}
