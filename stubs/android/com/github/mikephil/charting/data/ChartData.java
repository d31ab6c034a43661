// Stand-in for MPAndroidChart's ChartData (MPAndroidChart is not served): the data sets a chart
// shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    protected List<T> mDataSets = new ArrayList<>();

    @SafeVarargs
    public ChartData(T... dataSets) {
        for (T set : dataSets) {
            mDataSets.add(set);
        }
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    /** The largest x of all entries; 0 without entries. */
    public float getXMax() {
        boolean found = false;
        float max = 0f;
        for (T set : mDataSets) {
            for (Entry entry : set.getValues()) {
                if (!found || entry.getX() > max) {
                    max = entry.getX();
                    found = true;
                }
            }
        }
        return max;
    }

    /** Sets the formatter of every data set. */
    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : mDataSets) {
            set.setValueFormatter(formatter);
        }
    }

    /** Sets the value text colour of every data set. */
    public void setValueTextColor(int color) {
        for (T set : mDataSets) {
            set.setValueTextColor(color);
        }
    }

    /** Sets the value text size (dp) of every data set. */
    public void setValueTextSize(float size) {
        for (T set : mDataSets) {
            set.setValueTextSize(size);
        }
    }
}
