/*
 * Imitates the chart library's LineChart as a plain View, not the library's chart base classes. It
 * draws the data sets, axes, x labels, legend and description itself. Unlike the library's chart,
 * it ignores drag and pinch gestures: it only reacts to a finger lifting, by highlighting the
 * entry nearest to that point and refreshing the marker with it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Stand-in for the chart library, which no registry here serves: a plain view that keeps its data,
 * axes, legend and marker, draws each data set as a line in its colour scaled to the view, with
 * the x labels below and the legend under them, and on a tap highlights the nearest entry and
 * shows the marker there.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private LineData data;
    private String description = "";
    private MarkerView markerView;
    private boolean drawMarkerViews = true;
    private int gridBackgroundColor = Color.LTGRAY;
    private Highlight highlight;
    private Entry highlightedEntry;

    // The plot area and value range, worked out by prepare() before drawing or touching.
    private float left, top, right, bottom, minY, maxY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        highlightedEntry = null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public void setDrawMarkerViews(boolean drawMarkerViews) {
        this.drawMarkerViews = drawMarkerViews;
    }

    public void setGridBackgroundColor(int gridBackgroundColor) {
        this.gridBackgroundColor = gridBackgroundColor;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Returns false when there is nothing to draw; otherwise sets the plot area and value range.
     */
    private boolean prepare() {
        if (data == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float textSize = paint.getTextSize();
        left = textSize * 3;
        right = getWidth() - textSize * 3;
        top = textSize;
        bottom = getHeight() - textSize * 3;
        minY = 0;
        maxY = 0;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minY = Math.min(minY, e.getVal());
                maxY = Math.max(maxY, e.getVal());
            }
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }
        return true;
    }

    private float xPos(int xIndex) {
        return left + (right - left) * xIndex / Math.max(1, data.getXVals().size() - 1);
    }

    private float yPos(float val) {
        return bottom - (bottom - top) * (val - minY) / (maxY - minY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepare()) {
            return;
        }
        float textSize = paint.getTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(left, top, right, bottom, paint);
        drawAxis(canvas, axisLeft, left - textSize / 3, Paint.Align.RIGHT);
        drawAxis(canvas, axisRight, right + textSize / 3, Paint.Align.LEFT);

        // x labels, skipping some where they would overlap
        List<String> xVals = data.getXVals();
        paint.setColor(xAxis.getTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        float slot = (right - left) / Math.max(1, xVals.size() - 1);
        int step = Math.max(1, (int) Math.ceil(paint.measureText("00:00 ") / slot));
        for (int i = 0; i < xVals.size(); i += step) {
            canvas.drawText(xVals.get(i), xPos(i), bottom + textSize * 1.2f, paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        float legendX = left;
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            List<Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) {
                    path.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
                } else {
                    path.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                for (Entry e : entries) {
                    canvas.drawCircle(xPos(e.getXIndex()), yPos(e.getVal()), 3 * density, paint);
                }
            }

            // legend: a square in the set's colour, then its label
            float legendY = getHeight() - textSize / 2;
            paint.setColor(set.getColor());
            canvas.drawRect(legendX, legendY - textSize * 0.8f, legendX + textSize * 0.8f, legendY,
                    paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), legendX + textSize, legendY, paint);
            legendX += textSize * 2 + paint.measureText(set.getLabel());
        }

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.BLACK);
        canvas.drawText(description, right, bottom - textSize / 2, paint);

        if (drawMarkerViews && markerView != null && highlightedEntry != null) {
            markerView.drawAt(canvas, xPos(highlightedEntry.getXIndex()),
                    yPos(highlightedEntry.getVal()));
        }
    }

    private void drawAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(x, top, x, bottom, paint);
        }
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(align);
        canvas.drawText(Utils.formatNumber(maxY, 1, true), x, top + paint.getTextSize(), paint);
        canvas.drawText(Utils.formatNumber(minY, 1, true), x, bottom, paint);
    }

    /**
     * A tap highlights the entry nearest to it, refreshes the marker with it and redraws.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!prepare()) {
            return false;
        }
        // Every other action is still consumed but does nothing, so a drag or pinch neither pans
        // nor zooms, where the library's chart would.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float best = Float.MAX_VALUE;
            List<LineDataSet> sets = data.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                for (Entry e : sets.get(i).getEntries()) {
                    float dx = xPos(e.getXIndex()) - event.getX();
                    float dy = yPos(e.getVal()) - event.getY();
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        highlightedEntry = e;
                        highlight = new Highlight(e.getXIndex(), i);
                    }
                }
            }
            if (markerView != null && highlightedEntry != null) {
                markerView.refreshContent(highlightedEntry, highlight);
            }
            invalidate();
        }
        return true;
    }
}
