package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library, which no registry here serves: one point of a data set, a value
 * at an x index into the chart's labels, with an optional data object.
 */
public class Entry {

    private final float val;
    private final int xIndex;
    private final Object data;

    public Entry(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
        this.data = data;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public Object getData() {
        return data;
    }
}
