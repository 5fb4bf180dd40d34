package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for the chart library, which no registry here serves: the x axis settings, its label
 * colour and its position; LineChart draws the labels below the plot.
 */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int textColor = Color.BLACK;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
