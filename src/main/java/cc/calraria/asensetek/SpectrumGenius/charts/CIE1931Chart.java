/*
 * Places data points for this CIE chart through a fixed linear mapping into fractions of the
 * bitmap's width and height.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;

public class CIE1931Chart extends CIEChart {

    public CIE1931Chart(int width, int height, ChartDataSource chartDataSource, Bitmap asenseGenius, int scale) {
        super(width, height, chartDataSource, asenseGenius, scale);
    }

    /**
     * Pixel = (origin + value × dimension) × size, with a negative y dimension so larger values go
     * up. With the flag clear on a 1000×1000 bitmap, (0.3, 0.3) maps to (424.5, 625.5); drawEmail
     * only moves origin.y to 0.97.
     */
    @Override
    protected PointF canvasPointForDataPoint(PointF dataPoint) {
        PointF origin;
        PointF dimension;
        if (drawEmail) {
            origin = new PointF(0.135f, 0.97f);
            dimension = new PointF(0.965f, -0.965f);
        } else {
            origin = new PointF(0.135f, 0.915f);
            dimension = new PointF(0.965f, -0.965f);
        }
        return new PointF((origin.x + dataPoint.x * dimension.x) * width, (origin.y + dataPoint.y * dimension.y) * height);
    }
}
