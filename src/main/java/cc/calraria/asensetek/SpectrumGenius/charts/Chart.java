/*
 * Base for charts that render themselves to a bitmap of fixed width and height. On construction
 * and on each reloadData, it copies every value from its ChartDataSource into mDataCache, which
 * subclasses read in draw(). The canvas helpers measure a plot area from mCanvasOrigin to the
 * right and bottom edges.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import cc.calraria.asensetek.SpectrumGenius.SpectrumGeniusApplication;

import java.util.ArrayList;

public abstract class Chart {


    public int width;
    public int height;
    public int textColor = 0xFFFFFFFF;
    /**
     * Never assigned here; a subclass must set it before getCanvasRectangle, getCanvasWidth or
     * getCanvasHeight is used.
     */
    protected PointF mCanvasOrigin;
    /**
     * Snapshot of the source's values, refreshed only through reloadData.
     */
    protected ArrayList<Double> mDataCache;
    protected ChartDataSource mDataSource;

    public Chart(int width, int height, ChartDataSource dataSource) {
        this.width = width;
        this.height = height;

        this.textColor = Color.BLACK;

        mDataSource = dataSource;


        // Runs before any subclass field initialiser or constructor body, so subclass state is
        // still at its defaults while the source is queried.
        reloadData();
    }

    // ----------------------------------------------------------------------------------------------------------------
    /* Pixel-point conversion */
    // ----------------------------------------------------------------------------------------------------------------

    public static int pixelsFromDp(int dp) {
        Resources r = SpectrumGeniusApplication.getAppContext().getResources();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    // ----------------------------------------------------------------------------------------------------------------
    /* Protected routines */
    // ----------------------------------------------------------------------------------------------------------------

    protected void reloadCache() {
        // A fresh list each time, so any reference to the previous list keeps the old values.
        mDataCache = new ArrayList<Double>();

        int count = mDataSource.numberOfDataPoints(this);

        for (int i = 0; i < count; i++) {
            mDataCache.add(mDataSource.valueAtIndex(this, i));
        }
    }

    protected Rect getCanvasRectangle() {
        return new Rect((int)mCanvasOrigin.x, (int)mCanvasOrigin.y, (int) (mCanvasOrigin.x + getCanvasWidth()), (int)(mCanvasOrigin.y + getCanvasHeight()));
    }

    protected double getCanvasWidth() {
        return width - mCanvasOrigin.x;
    }

    protected double getCanvasHeight() {
        return height - mCanvasOrigin.y;
    }

    // ----------------------------------------------------------------------------------------------------------------
    /* Public routines */
    // ----------------------------------------------------------------------------------------------------------------

    public void reloadData() {
        reloadCache();
    }
    public abstract Bitmap draw();

}
