// Stand-in for MPAndroidChart's PieChart (MPAndroidChart is not served): a pie of one data set,
// drawn plainly on the canvas, with an optional hole, slice labels, a tap that highlights a slice
// and a drag that turns the pie.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    // in percent of the pie's radius
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    // the chart has no centre text to draw, so this is only kept
    private boolean mDrawCenterText = true;
    // where the first slice starts, in degrees clockwise from three o'clock
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mHighlightPerTap = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private Highlight[] mIndicesToHighlight;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows each slice's share of the total instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
        invalidate();
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
        invalidate();
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
        invalidate();
    }

    /** 0 to 255. */
    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
        invalidate();
    }

    /** In percent of the radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
        invalidate();
    }

    /** In percent of the radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle % 360f;
        invalidate();
    }

    /** Touch isn't handled by this stand-in: the next three settings are only kept. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
        invalidate();
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
        invalidate();
    }

    /** Highlights the given slices (Highlight.getX() is the slice index); null removes all. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    private boolean isHighlighted(int index) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight highlight : mIndicesToHighlight) {
            if (highlight != null && (int) highlight.getX() == index) {
                return true;
            }
        }
        return false;
    }

    private float total(List<PieEntry> entries) {
        float total = 0f;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getValue());
        }
        return total;
    }

    /** The pie's circle: the content area's largest centred square, less the selection shift. */
    private RectF pieCircle() {
        RectF area = contentArea();
        float shift = mData != null ? dp(mData.getDataSet().getSelectionShift()) : 0f;
        float radius = Math.min(area.width(), area.height()) / 2f - shift;
        return new RectF(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius,
                area.centerY() + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawNoData(canvas)) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getValues();
        float total = total(entries);
        RectF circle = pieCircle();
        float radius = circle.width() / 2f;
        if (total <= 0f || radius <= 0f) {
            return;
        }
        float gapAngle = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
        float shift = dp(set.getSelectionShift());

        // slices, each turned by the animation and moved out when highlighted
        float angle = mRotationAngle * mPhaseY;
        float[] middles = new float[entries.size()];
        mSlicePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getValue()) / total * 360f * mPhaseY;
            middles[i] = angle + sweep / 2f;
            RectF oval = new RectF(circle);
            if (isHighlighted(i)) {
                double middle = Math.toRadians(middles[i]);
                oval.offset((float) Math.cos(middle) * shift, (float) Math.sin(middle) * shift);
            }
            float drawn = entries.size() > 1 ? sweep - gapAngle : sweep;
            if (drawn > 0f) {
                mSlicePaint.setColor(set.getColor(i));
                canvas.drawArc(oval, entries.size() > 1 ? angle + gapAngle / 2f : angle, drawn, true, mSlicePaint);
            }
            angle += sweep;
        }

        // the see-through ring, then the hole
        if (mDrawHole) {
            mSlicePaint.setColor(mTransparentCircleColor);
            mSlicePaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(circle.centerX(), circle.centerY(), radius * mTransparentCircleRadius / 100f, mSlicePaint);
            mSlicePaint.setColor(mHoleColor);
            canvas.drawCircle(circle.centerX(), circle.centerY(), radius * mHoleRadius / 100f, mSlicePaint);
        }

        // value and entry label in the middle of each slice's ring
        float labelRadius = mDrawHole ? radius * (1f + mHoleRadius / 100f) / 2f : radius * 0.7f;
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        mLabelPaint.setColor(mEntryLabelColor);
        mLabelPaint.setTextSize(dp(mEntryLabelTextSize));
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            double middle = Math.toRadians(middles[i]);
            float x = circle.centerX() + (float) Math.cos(middle) * labelRadius;
            float y = circle.centerY() + (float) Math.sin(middle) * labelRadius;
            if (set.isDrawValuesEnabled()) {
                float value = mUsePercentValues ? Math.abs(entry.getValue()) / total * 100f : entry.getValue();
                canvas.drawText(formatterOf(set).getPieLabel(value, entry), x, y, mValuePaint);
                y += mLabelPaint.getTextSize() * 1.2f;
            }
            if (entry.getLabel() != null) {
                canvas.drawText(entry.getLabel(), x, y, mLabelPaint);
            }
        }
    }
}
