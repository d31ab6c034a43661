// Stand-in for MPAndroidChart's PieData (MPAndroidChart is not served): the data set of a pie.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }

    public PieDataSet getDataSet() {
        return mDataSets.get(0);
    }
}
