/*
 * Renders a horizontal bar chart of the cached data values into a new black ARGB bitmap, with one
 * colored bar per row labeled R1, R2 and so on. draw() runs four passes in a fixed order: a dashed
 * grid, the bars, per-row percentage labels, and an Ra/Re summary in the top-right corner, so
 * later passes paint over earlier ones. Every pass places its geometry through
 * canvasPointForDataPoint, which turns an (index, value) pair into pixels; a value of 1 lands on
 * the grid line labeled 100. Each call builds a fresh bitmap from the inherited data cache and the
 * public style fields.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Typeface;

public class HistogramChart extends Chart {
    /**
     * Indexed by row number, so the cache must hold no more than 15 values or drawDataBar reads
     * past the end of this array.
     */
    public int[] barColors = { //15 colors respectively for R1~R15
            Color.argb(0xFF, 195, 157, 141),
            Color.argb(0xFF, 191, 127, 77),
            Color.argb(0xFF, 167, 160, 70),
            Color.argb(0xFF, 52, 123, 123),

            Color.argb(0xFF, 50, 140, 176),
            Color.argb(0xFF, 64, 174, 172),
            Color.argb(0xFF, 133, 140, 189),
            Color.argb(0xFF, 172, 147, 191),

            Color.argb(0xFF, 217, 43, 40),
            Color.argb(0xFF, 221, 218, 80),
            Color.argb(0xFF, 56, 121, 67),
            Color.argb(0xFF, 44, 50, 91),

            Color.argb(0xFF, 241, 230, 241),
            Color.argb(0xFF, 52, 100, 57),
            Color.argb(0xFF, 234, 184, 146),
    };

    public int textColor = Color.WHITE;
    public int raColor = Color.YELLOW;
    private final String raStringFormat = "Ra = %d";
    private final String reStringFormat = "Re = %d";
    public int labelTextSize = 30;

    /**
     * Bars are drawn as thick stroked lines, so this sets each bar's vertical thickness in pixels.
     */
    public float dataBarWidth = 30;

    public HistogramChart(int width, int height, ChartDataSource dataSource) {
        super(width, height, dataSource);
        // The origin offsets the plot from the left and top edges, and getCanvasWidth and
        // getCanvasHeight subtract it, so moving it also shrinks or grows the drawable area.
        mCanvasOrigin = new PointF(100, 50);
    }

    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        drawGrid(canvas);
        drawDataBar(canvas);
        drawLabels(canvas);
        drawRaLabels(canvas);

        return bitmap;
    }

    /**
     * Usable plot width is the bitmap width minus the left origin offset and a 15-pixel right
     * margin; the height below keeps a 5-pixel bottom margin.
     */
    protected double getCanvasWidth() {
        return (width - mCanvasOrigin.x - 15);
    }
    protected double getCanvasHeight() {
        return (height - mCanvasOrigin.y - 5);
    }

    // bars run horizontally: the data value maps to x, the bar index maps to y
    private PointF canvasPointForDataPoint(PointF dataPoint) {
        // A value of 1 reaches 80% of the canvas width past a 60-pixel indent; e.g. width 800 and
        // origin.x 100 give a canvas width of 685, so value 0.5 maps to 685 * 0.5 * 0.8 + 160 =
        // 434.
        double x = (getCanvasWidth() - 0) * (dataPoint.y ) * 0.8 + mCanvasOrigin.x + 60;
        // Rows are spaced by the canvas height divided by the row count, scaled by 0.8, below a
        // top offset of origin.y / 1.5 plus 60; e.g. height 600, origin.y 50 and 15 rows put index
        // 2 at 545 / 15 * 2 * 0.8 + 33.3 + 60, about 151.5.
        double y = (getCanvasHeight() / mDataCache.size()) * (dataPoint.x ) * 0.8 + (mCanvasOrigin.y / 1.5) + 60;

        return new PointF(x, y);
    }

    private void drawGrid(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(labelTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Path path = new Path();

        // Each row gets a guide line from value 0 to value 1, and its R label is drawn 35 pixels
        // left of the row start, lowered by a third of the text size to sit level with the line.
        for (int i = 0; i< mDataCache.size(); i++) {
            PointF pointLeft = canvasPointForDataPoint(new PointF(i, 0));
            PointF pointRight = canvasPointForDataPoint(new PointF(i, 1));
            path.moveTo((float) pointLeft.x, (float) pointLeft.y);
            path.lineTo((float) pointRight.x, (float) pointRight.y);
            canvas.drawText(String.format("R%d", i + 1), (float) (pointLeft.x - 35), (float) (pointLeft.y + labelTextSize / 3), paint);
        }

        // Eleven column lines at values 0, 0.1, ... 1.0 run from the first row to the last, each
        // labeled 0 to 100 just below the last row.
        for (int i = 0; i < 11; i++) {
            PointF pointLeft = canvasPointForDataPoint(new PointF(0, 0.1 * i));
            PointF pointRight = canvasPointForDataPoint(new PointF(mDataCache.size() - 1, 0.1 * i));
            path.moveTo((float) pointLeft.x, (float) pointLeft.y);
            path.lineTo((float) pointRight.x, (float) pointRight.y);
            canvas.drawText(String.format("%d", i * 10), (float) pointRight.x, (float) (pointRight.y + labelTextSize / 2 + 30), paint);
        }
        // The style switches to stroke only after all the labels are drawn, so the text above used
        // the paint's default fill; the lines from both loops go out in this single dashed draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#FFDDDDDD"));
        PathEffect pe = new DashPathEffect(new float[]{2, 2, 2, 2}, 0);
        paint.setPathEffect(pe);
        canvas.drawPath(path, paint);
    }

    private void drawDataBar(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dataBarWidth);
        Path path = new Path();
        for (int i = 0; i < mDataCache.size(); ++i) {
            paint.setColor(barColors[i]);
            // Negative values get no bar, but their row still keeps its grid line and percentage
            // label.
            if (mDataCache.get(i) < 0) {
                continue;
            }
            // A bar is a line from value 0 to the row's value; e.g. 0.5 ends 40% of the canvas
            // width to the right of the zero line.
            PointF pointLeft = canvasPointForDataPoint(new PointF(i, 0));
            PointF pointRight = canvasPointForDataPoint(new PointF(i, mDataCache.get(i)));
            path.moveTo((float) pointLeft.x, (float) pointLeft.y);
            path.lineTo((float) pointRight.x, (float) pointRight.y);
            canvas.drawPath(path, paint);
            // The path is reset after each draw so the next bar, in its own color, does not
            // repaint the segments already drawn.
            path.reset();
        }
    }

    private void drawLabels(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(labelTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < mDataCache.size(); ++i) {
            PointF pointLeft = canvasPointForDataPoint(new PointF(i, 1));
            // The value is shown as a rounded percent, e.g. 0.876 becomes 88, placed 30 pixels
            // right of the value-1 grid position on the row's line.
            Long pct = Math.round(mDataCache.get(i) * 100);
            canvas.drawText(String.format("%d", pct), (float) (pointLeft.x + 30), (float) (pointLeft.y + labelTextSize / 3), paint);
        }
    }

    private void drawRaLabels(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(raColor);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(labelTextSize);
        float ra = 0;
        float re = 0;
        // Re accumulates the sum of all values; Ra is taken from the running sum when the eighth
        // value is added, so it is the mean of the first eight values and stays 0 when fewer than
        // eight exist.
        for (int i = 0; i < mDataCache.size(); ++i) {
            re += mDataCache.get(i);
            if (i == 7) {
                ra = re / 8;
            }
        }
        String raString = String.format(raStringFormat, Math.round(ra * 100));
        // The x position assumes each character takes a full labelTextSize; e.g. "Ra = 85" has 7
        // characters, so at size 30 the centered text sits at width - 210.
        Point position = new Point(width - raString.length() * labelTextSize, labelTextSize - 5);
        canvas.drawText(raString, position.x, position.y, paint);
        // Re divides the sum by 15, so it equals the mean of the values only when the cache holds
        // exactly 15 of them.
        String reString = String.format(reStringFormat, Math.round(re / 15 * 100));
        position = new Point(width - reString.length() * labelTextSize, labelTextSize + 35);
        canvas.drawText(reString, position.x, position.y, paint);
    }
}
