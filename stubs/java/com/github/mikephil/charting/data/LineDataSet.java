package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for the chart library, which no registry here serves: a labelled list of entries drawn
 * as one line, with its line, circle and value text colours.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private boolean drawCircles = true;
    private int circleColor;
    private int color;
    private int valueTextColor;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }
}
