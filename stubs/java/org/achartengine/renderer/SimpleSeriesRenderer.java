// Stand-in for AChartEngine, which no registry serves here: how one series is drawn, which is
// only its colour (blue unless set).
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
