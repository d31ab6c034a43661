// Stand-in for MPAndroidChart's PieDataSet (MPAndroidChart is not served): the slices of a pie.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    private float mSliceSpace = 0f;
    private float mSelectionShift = 18f;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    /** The gap between two slices, in dp. */
    public void setSliceSpace(float spaceDp) {
        mSliceSpace = spaceDp;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /** How far a highlighted slice moves out, in dp. */
    public void setSelectionShift(float shiftDp) {
        mSelectionShift = shiftDp;
    }

    public float getSelectionShift() {
        return mSelectionShift;
    }
}
