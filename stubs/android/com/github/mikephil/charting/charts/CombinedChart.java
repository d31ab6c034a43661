// Stand-in for MPAndroidChart's CombinedChart (MPAndroidChart is not served): bars and lines over
// one x axis with a y axis on either side, drawn plainly on the canvas. When the scale minima show
// only part of the data, a drag moves over the rest.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends Chart<CombinedData> {

    /** Which kind of data is drawn first (underneath). */
    public enum DrawOrder {
        BAR, LINE
    }

    private static final int MAX_X_LABELS = 1000;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private DrawOrder[] mDrawOrder = { DrawOrder.BAR, DrawOrder.LINE };
    private boolean mDrawGridBackground = false;
    private boolean mDrawBarShadow = false;
    // this chart highlights no bars, so the setting is only kept
    private boolean mHighlightFullBarEnabled = false;
    // how many times the ranges are magnified: 2 shows half of a range
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    // where the shown part starts, as a share of the whole range
    private float mOffsetX = 0f;
    private float mOffsetY = 0f;
    private float mLastTouchX;
    private float mLastTouchY;

    // set for each drawing: the plot area and the shown ranges
    private final RectF mContent = new RectF();
    private float mViewXMin;
    private float mViewXSpan = 1f;
    private final float[] mLeftRange = new float[2];
    private final float[] mRightRange = new float[2];

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CombinedChart(Context context) {
        this(context, null);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAxisTextPaint.setColor(Color.DKGRAY);
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStrokeWidth(dp(0.75f));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** A grey fill behind the plot area. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** A light column behind each bar over the whole height. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
        invalidate();
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    public void setDrawOrder(DrawOrder[] order) {
        mDrawOrder = order;
        invalidate();
    }

    /** Magnifies the x and y ranges at least this much; the rest is reached by dragging. */
    public void setScaleMinima(float scaleX, float scaleY) {
        mScaleX = Math.max(1f, scaleX);
        mScaleY = Math.max(1f, scaleY);
        mOffsetX = Math.min(mOffsetX, 1f - 1f / mScaleX);
        mOffsetY = Math.min(mOffsetY, 1f - 1f / mScaleY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawNoData(canvas)) {
            return;
        }
        float textSize = dp(10f);
        mAxisTextPaint.setTextSize(textSize);

        // the whole ranges
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            for (Entry entry : set.getValues()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
            }
        }
        if (mXAxis.isAxisMinCustom()) {
            xMin = mXAxis.getAxisMinimum();
        }
        if (mXAxis.isAxisMaxCustom()) {
            xMax = mXAxis.getAxisMaximum();
        }
        if (xMin == Float.MAX_VALUE) {
            xMin = 0f;
        }
        if (!(xMax > xMin)) {
            xMax = xMin + 1f;
        }
        yRange(mAxisLeft, mLeftRange);
        yRange(mAxisRight, mRightRange);

        // the plot area: the legend below, the axis labels around it
        RectF area = contentArea();
        area.bottom -= textSize * 2f;
        XAxis.XAxisPosition position = mXAxis.getPosition();
        boolean xTop = mXAxis.isEnabled() && position != XAxis.XAxisPosition.BOTTOM;
        boolean xBottom = mXAxis.isEnabled() && position != XAxis.XAxisPosition.TOP;
        float[] leftValues = yLabelValues(mAxisLeft, mLeftRange);
        float[] rightValues = yLabelValues(mAxisRight, mRightRange);
        mContent.set(area.left + labelWidth(mAxisLeft, leftValues), area.top + (xTop ? textSize * 1.5f : 0f),
                area.right - labelWidth(mAxisRight, rightValues), area.bottom - (xBottom ? textSize * 1.5f : 0f));
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        mViewXSpan = (xMax - xMin) / mScaleX;
        mViewXMin = xMin + mOffsetX * (xMax - xMin);

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, mLeftRange, leftValues, mContent.left, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, mRightRange, rightValues, mContent.right, Paint.Align.LEFT);
        drawXAxis(canvas, xMin, xMax, xTop, xBottom);

        canvas.save();
        canvas.clipRect(mContent);
        for (DrawOrder order : mDrawOrder) {
            if (order == DrawOrder.BAR && mData.getBarData() != null) {
                drawBars(canvas, mData.getBarData());
            } else if (order == DrawOrder.LINE && mData.getLineData() != null) {
                drawLines(canvas, mData.getLineData());
            }
        }
        canvas.restore();
        // The chart's Description is never drawn here. MPAndroidChart draws its text in the
        // bottom-right corner whenever the description is enabled, as it is by default.
        drawLegend(canvas, area.left, area.bottom + textSize * 1.5f);
    }

    /** The y range of the data sets on axis (all sets when none is on it), with 10% room on top. */
    private void yRange(YAxis axis, float[] range) {
        List<DataSet<? extends Entry>> sets = new ArrayList<>();
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getAxisDependency() == axis.getAxisDependency()) {
                sets.add(set);
            }
        }
        if (sets.isEmpty()) {
            sets = mData.getDataSets();
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : sets) {
            for (Entry entry : set.getValues()) {
                min = Math.min(min, entry.getY());
                max = Math.max(max, entry.getY());
            }
        }
        if (min == Float.MAX_VALUE) {
            min = 0f;
            max = 0f;
        }
        if (axis.isAxisMinCustom()) {
            min = axis.getAxisMinimum();
        }
        if (axis.isAxisMaxCustom()) {
            max = axis.getAxisMaximum();
        } else {
            // By default MPAndroidChart also keeps 10% room below the data (the axis's space
            // bottom), so its y ranges start lower than this stub's, which pads only the top.
            max += (max - min) * 0.1f;
        }
        if (!(max > min)) {
            max = min + 1f;
        }
        range[0] = min;
        range[1] = max;
    }

    /** The y values labelled on axis: labelCount steps over the shown part of range. */
    private float[] yLabelValues(YAxis axis, float[] range) {
        if (!axis.isEnabled()) {
            return new float[0];
        }
        int count = Math.max(2, axis.getLabelCount());
        float span = (range[1] - range[0]) / mScaleY;
        float start = range[0] + mOffsetY * (range[1] - range[0]);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = start + span * i / (count - 1);
        }
        return values;
    }

    private float labelWidth(YAxis axis, float[] values) {
        if (values.length == 0) {
            return 0f;
        }
        float width = 0f;
        for (float value : values) {
            width = Math.max(width, mAxisTextPaint.measureText(axisLabel(axis, value)));
        }
        return width + dp(6f);
    }

    private String axisLabel(AxisBase axis, float value) {
        ValueFormatter formatter = axis.getValueFormatter() != null ? axis.getValueFormatter() : defaultFormatter();
        return formatter.getAxisLabel(value, axis);
    }

    private float toPixelX(float x) {
        return mContent.left + (x - mViewXMin) / mViewXSpan * mContent.width();
    }

    private float toPixelY(float y, YAxis.AxisDependency dependency) {
        float[] range = dependency == YAxis.AxisDependency.RIGHT ? mRightRange : mLeftRange;
        float span = (range[1] - range[0]) / mScaleY;
        float start = range[0] + mOffsetY * (range[1] - range[0]);
        return mContent.bottom - (y - start) / span * mContent.height();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float[] values, float lineX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        canvas.drawLine(lineX, mContent.top, lineX, mContent.bottom, mGridPaint);
        mAxisTextPaint.setTextAlign(align);
        float textX = align == Paint.Align.RIGHT ? lineX - dp(3f) : lineX + dp(3f);
        for (float value : values) {
            float y = toPixelY(value, axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(mContent.left, y, mContent.right, y, mGridPaint);
            }
            canvas.drawText(axisLabel(axis, value), textX, y + mAxisTextPaint.getTextSize() / 3f, mAxisTextPaint);
        }
    }

    /**
     * Labels every interval along the x axis: about labelCount of them, never closer than the
     * granularity. Centred labels stand halfway to the next one and keep the text of their start.
     */
    private void drawXAxis(Canvas canvas, float xMin, float xMax, boolean top, boolean bottom) {
        if (top) {
            canvas.drawLine(mContent.left, mContent.top, mContent.right, mContent.top, mGridPaint);
        }
        if (bottom) {
            canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mGridPaint);
        }
        float interval = roundToTwoDigits((xMax - xMin) / Math.max(1, mXAxis.getLabelCount()));
        if (mXAxis.isGranularityEnabled() && interval < mXAxis.getGranularity()) {
            interval = mXAxis.getGranularity();
        }
        if (!(interval > 0f)) {
            return;
        }
        mAxisTextPaint.setTextAlign(Paint.Align.CENTER);
        float textSize = mAxisTextPaint.getTextSize();
        float first = (float) Math.ceil(xMin / interval) * interval;
        for (int i = 0; i < MAX_X_LABELS; i++) {
            float value = first + i * interval;
            if (value > xMax) {
                break;
            }
            float labelX = mXAxis.isCenterAxisLabelsEnabled() ? value + interval / 2f : value;
            float gridPixel = toPixelX(value);
            if (mXAxis.isDrawGridLinesEnabled() && gridPixel >= mContent.left && gridPixel <= mContent.right) {
                canvas.drawLine(gridPixel, mContent.top, gridPixel, mContent.bottom, mGridPaint);
            }
            float labelPixel = toPixelX(labelX);
            if (labelX > xMax || labelPixel < mContent.left || labelPixel > mContent.right) {
                continue;
            }
            String label = axisLabel(mXAxis, value);
            if (top) {
                canvas.drawText(label, labelPixel, mContent.top - textSize / 2f, mAxisTextPaint);
            }
            if (bottom) {
                canvas.drawText(label, labelPixel, mContent.bottom + textSize * 1.2f, mAxisTextPaint);
            }
        }
    }

    private static float roundToTwoDigits(float value) {
        if (!(value > 0f)) {
            return 0f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(value)) - 1);
        return (float) (Math.round(value / magnitude) * magnitude);
    }

    /** The entries shown while an x animation runs. */
    private int shownCount(int size) {
        return (int) Math.ceil(size * mPhaseX);
    }

    private void drawBars(Canvas canvas, BarData data) {
        float halfWidth = data.getBarWidth() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            List<BarEntry> entries = set.getValues();
            float base = toPixelY(0f, set.getAxisDependency());
            for (int i = 0; i < shownCount(entries.size()); i++) {
                BarEntry entry = entries.get(i);
                float left = toPixelX(entry.getX() - halfWidth);
                float right = toPixelX(entry.getX() + halfWidth);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, right, mContent.bottom, mPaint);
                }
                float top = toPixelY(entry.getY() * mPhaseY, set.getAxisDependency());
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), mPaint);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, entry.getY(), (left + right) / 2f, Math.min(top, base) - dp(4f));
                }
            }
        }
    }

    private void drawLines(Canvas canvas, LineData data) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getValues();
            int count = shownCount(entries.size());
            if (count == 0) {
                continue;
            }
            PointF[] points = new PointF[count];
            for (int i = 0; i < count; i++) {
                Entry entry = entries.get(i);
                points[i] = new PointF(toPixelX(entry.getX()), toPixelY(entry.getY() * mPhaseY, set.getAxisDependency()));
            }
            Path path = new Path();
            path.moveTo(points[0].x, points[0].y);
            for (int i = 1; i < count; i++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // control points follow the direction from the point before to the point after
                    PointF before = points[Math.max(i - 2, 0)];
                    PointF from = points[i - 1];
                    PointF to = points[i];
                    PointF after = points[Math.min(i + 1, count - 1)];
                    path.cubicTo(from.x + (to.x - before.x) * 0.2f, from.y + (to.y - before.y) * 0.2f,
                            to.x - (after.x - from.x) * 0.2f, to.y - (after.y - from.y) * 0.2f, to.x, to.y);
                } else {
                    path.lineTo(points[i].x, points[i].y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getCircleColor());
            float radius = dp(set.getCircleRadius());
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(points[i].x, points[i].y, radius, mPaint);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, entries.get(i).getY(), points[i].x, points[i].y - radius - dp(4f));
                }
            }
        }
    }

    private void drawValue(Canvas canvas, DataSet<?> set, float value, float x, float y) {
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        canvas.drawText(formatterOf(set).getFormattedValue(value), x, y, mValuePaint);
    }

    /** A coloured square and the label of each data set, in a row. */
    private void drawLegend(Canvas canvas, float x, float baseline) {
        float size = dp(8f);
        mAxisTextPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.FILL);
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) {
                continue;
            }
            mPaint.setColor(set.getColor(0));
            canvas.drawRect(x, baseline - size, x + size, baseline, mPaint);
            x += size + dp(4f);
            canvas.drawText(set.getLabel(), x, baseline, mAxisTextPaint);
            x += mAxisTextPaint.measureText(set.getLabel()) + dp(12f);
        }
    }

    /** A drag moves over the data while the scale minima show only part of it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In this stub, touch only drags, and only while a scale minimum is above 1.
        // MPAndroidChart also zooms by pinch and double tap and highlights the tapped value; this
        // stub does none of these.
        if (mScaleX <= 1f && mScaleY <= 1f || mContent.width() <= 0 || mContent.height() <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mLastTouchX;
                float dy = event.getY() - mLastTouchY;
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                mOffsetX = clamp(mOffsetX - dx / mContent.width() / mScaleX, 1f - 1f / mScaleX);
                mOffsetY = clamp(mOffsetY + dy / mContent.height() / mScaleY, 1f - 1f / mScaleY);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private static float clamp(float value, float max) {
        return Math.max(0f, Math.min(max, value));
    }
}
