package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for the chart library, which no registry here serves: the x labels and the data sets
 * of a line chart; an entry's x index points into the labels.
 */
public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
