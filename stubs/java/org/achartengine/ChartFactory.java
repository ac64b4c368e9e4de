// Stand-in for AChartEngine, which no registry serves here: makes the bar chart view. Like the
// library, it refuses a dataset and renderer whose series counts differ.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        if (dataset == null || renderer == null) {
            throw new IllegalArgumentException("The dataset and the renderer must not be null.");
        }
        if (dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("The dataset has " + dataset.getSeriesCount()
                    + " series but the renderer has " + renderer.getSeriesRendererCount()
                    + " series renderers.");
        }
        return new GraphicalView(context, dataset, renderer, type);
    }
}
