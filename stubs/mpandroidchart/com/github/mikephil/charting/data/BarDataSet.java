// A stand-in for MPAndroidChart, which no registry serves: only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> values;
    private int color = Color.GRAY;
    private float yMax;
    private float xMax;

    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Starts from 0 and -1, so all-negative y values give yMax 0; the library starts from
        // -Float.MAX_VALUE.
        yMax = 0;
        xMax = -1;
        for (BarEntry e : values) {
            yMax = Math.max(yMax, e.getY());
            xMax = Math.max(xMax, e.getX());
        }
    }

    public List<BarEntry> getValues() {
        return values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public float getYMax() {
        return yMax;
    }

    public float getXMax() {
        return xMax;
    }
}
