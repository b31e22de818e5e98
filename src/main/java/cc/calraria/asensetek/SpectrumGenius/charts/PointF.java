package cc.calraria.asensetek.SpectrumGenius.charts;

/**
 * A point in chart or canvas coordinates. The values are doubles, so callers can pass chart data
 * directly and cast to float only when they draw.
 */
public class PointF {
    /**
     * The fields are public and mutable, so whoever receives a point can change it.
     */
    public double x;
    public double y;

    public PointF(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
