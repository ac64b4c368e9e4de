// Stand-in for AChartEngine, which no registry serves here: the settings of one bar chart.
// The chart view draws with the series colours, axis range, bar width, margins and their
// colour, axes, text labels and chart values. Grid, numeric label counts, zoom, pan, click and
// legend settings are only kept. Sizes are in pixels; an axis bound left unset (NaN) is taken
// from the data.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();

    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private float barWidth = 0;
    private boolean displayChartValues = false;
    private float chartValuesTextSize = 10;
    private float labelsTextSize = 10;
    private int axesColor = Color.LTGRAY;
    private boolean showAxes = true;
    private int marginsColor = Color.TRANSPARENT;
    /** Top, left, bottom, right, in pixels. */
    private int[] margins = new int[] { 20, 30, 10, 20 };

    private boolean showGrid = false;
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean zoomButtonsVisible = false;
    private boolean clickEnabled = false;
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private boolean showLegend = true;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /** Bar width in pixels; 0 or less lets the chart choose one from the x spacing. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        if (margins == null || margins.length != 4) {
            throw new IllegalArgumentException("Margins need four values: top, left, bottom, right.");
        }
        this.margins = margins.clone();
    }

    public int[] getMargins() {
        return margins.clone();
    }

    /** Puts a text label under the x axis at x; a later label at the same x replaces it. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return Collections.unmodifiableMap(xTextLabels);
    }

    /** Puts a text label left of the y axis at y; a later label at the same y replaces it. */
    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public Map<Double, String> getYTextLabels() {
        return Collections.unmodifiableMap(yTextLabels);
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }
}
