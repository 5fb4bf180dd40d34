package com.github.mikephil.charting.listener;

/**
 * Stand-in for the chart library, which no registry here serves: holds only the gesture type that
 * OnChartGestureListener names. The app refers to no gesture by name, so it lists none.
 */
public abstract class ChartTouchListener {

    public enum ChartGesture {
    }
}
