// Stand-in for MPAndroidChart's Highlight (MPAndroidChart is not served): the value of a chart
// that is shown as selected.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float mX;

    public Highlight(float x) {
        mX = x;
    }

    /** The x value of the entry; for a pie, the index of its slice. */
    public float getX() {
        return mX;
    }
}
