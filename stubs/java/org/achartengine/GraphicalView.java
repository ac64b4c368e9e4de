// Stand-in for AChartEngine, which no registry serves here: the View that draws a bar chart.
// Inside the renderer's margins it draws, per series and in the series colour, a bar centred
// on each x from zero to y, then the chart values over the bars, the axes, and the x and y text
// labels. STACKED draws the series of one x over each other, DEFAULT side by side.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {

    private static final int LABEL_COLOR = 0xFF666666;
    private static final float TEXT_GAP = 3;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final BarChart.Type type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * AChartEngine's GraphicalView takes a Context and an AbstractChart, and its chart class does
     * the drawing. This stub takes the dataset, renderer and bar type itself, and does all its
     * drawing in its own onDraw.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            BarChart.Type type) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];
        if (right <= left || bottom <= top) {
            return;
        }
        double[] range = axisRange();
        double xMin = range[0];
        double xMax = range[1];
        double yMin = range[2];
        double yMax = range[3];
        float xScale = (float) ((right - left) / (xMax - xMin));
        float yScale = (float) ((bottom - top) / (yMax - yMin));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), top, paint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, getWidth(), bottom, paint);

        int seriesCount = dataset.getSeriesCount();
        boolean sideBySide = type != BarChart.Type.STACKED && seriesCount > 1;
        float fullWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth() : 0.7f * xScale;
        float barWidth = sideBySide ? fullWidth / seriesCount : fullWidth;
        float base = bottom - (float) ((clamp(0, yMin, yMax) - yMin) * yScale);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(renderer.getSeriesRendererAt(s).getColor());
            float offset = sideBySide ? (s - (seriesCount - 1) / 2f) * barWidth : 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float cx = left + (float) ((series.getX(i) - xMin) * xScale) + offset;
                float y = bottom - (float) ((clamp(series.getY(i), yMin, yMax) - yMin) * yScale);
                canvas.drawRect(cx - barWidth / 2, Math.min(y, base), cx + barWidth / 2, Math.max(y, base), paint);
            }
        }
        canvas.restore();

        if (renderer.isDisplayChartValues()) {
            paint.setTextSize(renderer.getChartValuesTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int s = 0; s < seriesCount; s++) {
                XYSeries series = dataset.getSeriesAt(s);
                paint.setColor(renderer.getSeriesRendererAt(s).getColor());
                float offset = sideBySide ? (s - (seriesCount - 1) / 2f) * barWidth : 0;
                for (int i = 0; i < series.getItemCount(); i++) {
                    double x = series.getX(i);
                    double value = series.getY(i);
                    if (x < xMin || x > xMax || value < yMin || value > yMax) {
                        continue;
                    }
                    float cx = left + (float) ((x - xMin) * xScale) + offset;
                    float y = bottom - (float) ((value - yMin) * yScale);
                    canvas.drawText(format(value), cx, y - TEXT_GAP, paint);
                }
            }
        }

        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        paint.setColor(LABEL_COLOR);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            double x = label.getKey();
            if (x >= xMin && x <= xMax) {
                float cx = left + (float) ((x - xMin) * xScale);
                canvas.drawText(label.getValue(), cx, bottom + TEXT_GAP + renderer.getLabelsTextSize(), paint);
            }
        }
        // Y labels end just left of the axis, but never start left of the view's edge.
        paint.setTextAlign(Paint.Align.LEFT);
        for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
            double y = label.getKey();
            if (y >= yMin && y <= yMax) {
                float cy = bottom - (float) ((y - yMin) * yScale);
                float x = Math.max(0, left - TEXT_GAP - paint.measureText(label.getValue()));
                canvas.drawText(label.getValue(), x, cy + renderer.getLabelsTextSize() / 3, paint);
            }
        }
    }

    /**
     * The renderer's axis bounds; a bound it leaves unset comes from the data (half a step of
     * room around the x values, y from zero or below).
     */
    private double[] axisRange() {
        double dataXMin = Double.MAX_VALUE;
        double dataXMax = -Double.MAX_VALUE;
        double dataYMin = 0;
        double dataYMax = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataXMin = Math.min(dataXMin, series.getX(i));
                dataXMax = Math.max(dataXMax, series.getX(i));
                dataYMin = Math.min(dataYMin, series.getY(i));
                dataYMax = Math.max(dataYMax, series.getY(i));
            }
        }
        if (dataXMin > dataXMax) {
            dataXMin = 0;
            dataXMax = 1;
        }
        double xMin = pick(renderer.getXAxisMin(), dataXMin - 0.5);
        double xMax = pick(renderer.getXAxisMax(), dataXMax + 0.5);
        double yMin = pick(renderer.getYAxisMin(), dataYMin);
        double yMax = pick(renderer.getYAxisMax(), dataYMax);
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        return new double[] { xMin, xMax, yMin, yMax };
    }

    private static double pick(double set, double fromData) {
        return Double.isNaN(set) ? fromData : set;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Whole numbers without ".0", others as Java prints them. */
    private static String format(double value) {
        if (value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
