// Stand-in for MPAndroidChart's YAxis (MPAndroidChart is not served): a vertical axis on the left
// or right side of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The axis a data set's values are drawn against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
