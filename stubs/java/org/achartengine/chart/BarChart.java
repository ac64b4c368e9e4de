// Stand-in for AChartEngine, which no registry serves here: only the bar chart type that
// ChartFactory.getBarChartView takes. The drawing itself is in org.achartengine.GraphicalView.
package org.achartengine.chart;

public class BarChart {

    /** DEFAULT puts the series of one x side by side; STACKED draws them over each other. */
    public enum Type {
        DEFAULT,
        STACKED
    }

    private BarChart() {
    }
}
