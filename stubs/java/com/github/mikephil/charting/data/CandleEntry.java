package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library, which no registry here serves: an entry that carries a high
 * value, which is also its plotted value.
 */
public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(int xIndex, float high) {
        super(high, xIndex, null);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
