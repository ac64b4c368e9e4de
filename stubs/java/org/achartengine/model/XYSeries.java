// Stand-in for AChartEngine, which no registry serves here: one series of (x, y) points, as
// made by CategorySeries.toXYSeries() and read by the chart view.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String title;
    private final List<Double> xs = new ArrayList<Double>();
    private final List<Double> ys = new ArrayList<Double>();

    XYSeries(String title) {
        this.title = title;
    }

    void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public int getItemCount() {
        return xs.size();
    }

    public double getX(int index) {
        return xs.get(index);
    }

    public double getY(int index) {
        return ys.get(index);
    }
}
