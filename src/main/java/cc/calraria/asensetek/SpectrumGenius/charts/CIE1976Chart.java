/*
 * Places data points for this CIE chart through a fixed linear mapping into fractions of the
 * bitmap's width and height.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;

public class CIE1976Chart extends CIEChart {

    public CIE1976Chart(int width, int height, ChartDataSource chartDataSource, Bitmap asenseGenius, int scale) {
        super(width, height, chartDataSource, asenseGenius, scale);
    }

    /**
     * Pixel = (origin + value × dimension) × size, with a negative y dimension so larger values go
     * up. With the flag clear on a 1000×1000 bitmap, (0.2, 0.5) maps to (377, 188.5); drawEmail
     * only moves origin.y to 0.93.
     */
    @Override
    protected PointF canvasPointForDataPoint(PointF dataPoint) {
        PointF origin;
        PointF dimension;
        if (drawEmail) {
            origin = new PointF(0.114f, 0.93f);
            dimension = new PointF(1.315f, -1.313f);
        } else {
            origin = new PointF(0.114f, 0.845f);
            dimension = new PointF(1.315f, -1.313f);
        }
        return new PointF((origin.x + dataPoint.x * dimension.x) * width, (origin.y + dataPoint.y * dimension.y) * height);
    }
}
