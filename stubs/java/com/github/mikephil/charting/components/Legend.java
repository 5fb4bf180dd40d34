package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for the chart library, which no registry here serves: the colour of the legend text
 * that LineChart draws under the plot, one label per data set.
 */
public class Legend {

    private int textColor = Color.BLACK;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
