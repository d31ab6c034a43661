// Stand-in for MPAndroidChart's CombinedData (MPAndroidChart is not served): bars and lines shown
// in one chart.
package com.github.mikephil.charting.data;

public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    private BarData mBarData;
    private LineData mLineData;

    public CombinedData() {
        super();
    }

    /** null leaves the chart without bars. */
    public void setData(BarData data) {
        mBarData = data;
        collectDataSets();
    }

    /** null leaves the chart without lines. */
    public void setData(LineData data) {
        mLineData = data;
        collectDataSets();
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    private void collectDataSets() {
        mDataSets.clear();
        if (mBarData != null) {
            mDataSets.addAll(mBarData.getDataSets());
        }
        if (mLineData != null) {
            mDataSets.addAll(mLineData.getDataSets());
        }
    }
}
