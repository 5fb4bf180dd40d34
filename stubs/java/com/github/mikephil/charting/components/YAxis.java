package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for the chart library, which no registry here serves: the settings of a y axis, whether
 * it is shown, whether its line is drawn, and its label colour.
 */
public class YAxis {

    private boolean enabled = true;
    private boolean drawAxisLine = true;
    private int textColor = Color.BLACK;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
