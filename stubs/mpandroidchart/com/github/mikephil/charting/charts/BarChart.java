// A stand-in for MPAndroidChart, which no registry serves: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Locale;

/** One bar per entry, scaled to the largest, labels under them; drag scrolls, a tap selects a bar. */
public class BarChart extends View {
    /**
     * The description, legend and both Y axes only hold what is set on them. onDraw never reads
     * them, so disabling them changes nothing, unlike MPAndroidChart, which draws them.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnChartValueSelectedListener listener;
    private String noDataText = "No chart data available.";
    private boolean highlightPerDrag = true;
    private boolean drawGridBackground = true;
    private BarData data;
    private float minRange = 1f;
    private float maxRange = Float.MAX_VALUE;
    private float lowestX;
    private float downX;
    private float lastX;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Ignores its argument, unlike the library, which turns the drawing of markers for highlighted
     * values on or off.
     */
    public void setDrawMarkers(boolean enabled) {
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setVisibleXRangeMinimum(float range) {
        minRange = range;
        notifyDataSetChanged();
    }

    public void setVisibleXRangeMaximum(float range) {
        maxRange = range;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        lowestX = Math.max(0f, Math.min(lowestX, slots() - range()));
        invalidate();
    }

    private int slots() {
        float xMax = -1;
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) xMax = Math.max(xMax, set.getXMax());
        }
        return (int) xMax + 1;
    }

    private float range() {
        return Math.min(maxRange, Math.max(minRange, slots()));
    }

    private float slotWidth() {
        return getWidth() / range();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        int slots = slots();
        paint.setTextAlign(Paint.Align.CENTER);
        if (slots == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(12 * dp);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float slot = slotWidth();
        float labelSize = 10 * dp;
        boolean labelsTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float top = data.getValueTextSize() * dp * 1.3f + (labelsTop ? labelSize * 1.6f : 0);
        float bottom = getHeight() - (labelsTop ? 0 : labelSize * 1.6f);
        float yMax = 0;
        for (BarDataSet set : data.getDataSets()) yMax = Math.max(yMax, set.getYMax());
        if (yMax <= 0) yMax = 1;
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(0, top, getWidth(), bottom, paint);
        }
        float half = data.getBarWidth() * slot / 2;
        paint.setTextSize(data.getValueTextSize() * dp);
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                float cx = (e.getX() - lowestX + 0.5f) * slot;
                float barTop = bottom - (bottom - top) * Math.max(0f, e.getY()) / yMax;
                paint.setColor(set.getColor());
                canvas.drawRect(cx - half, barTop, cx + half, bottom, paint);
                paint.setColor(data.getValueTextColor());
                String value = String.format(Locale.getDefault(), "%.2f", e.getY());
                float halfText = paint.measureText(value) / 2;
                canvas.drawText(value, Math.max(halfText, Math.min(getWidth() - halfText, cx)), barTop - 3 * dp, paint);
            }
        }
        if (!xAxis.isEnabled()) return;
        int step = (int) Math.max(Math.ceil(xAxis.getGranularity()), Math.ceil(slots / (float) Math.max(1, xAxis.getLabelCount())));
        paint.setTextSize(labelSize);
        for (int i = 0; i < slots; i += Math.max(1, step)) {
            float cx = (i - lowestX + 0.5f) * slot;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(cx, top, cx, bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            String label = xAxis.getValueFormatter() == null ? String.valueOf(i) : xAxis.getValueFormatter().getFormattedValue(i, xAxis);
            canvas.drawText(label, cx, labelsTop ? labelSize * 1.2f : getHeight() - labelSize * 0.4f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Handles only a horizontal drag and a tap; there is no pinch or double-tap zoom, which
        // the library's touch handling gives by default.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                lowestX += (lastX - ev.getX()) / slotWidth();
                lastX = ev.getX();
                notifyDataSetChanged();
                if (highlightPerDrag) select(ev.getX());
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(ev.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) select(ev.getX());
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void select(float px) {
        if (listener == null || data == null) return;
        float x = (float) Math.floor(lowestX + px / slotWidth());
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                if (e.getX() == x) {
                    listener.onValueSelected(e, new Highlight(x));
                    return;
                }
            }
        }
        listener.onNothingSelected();
    }
}
