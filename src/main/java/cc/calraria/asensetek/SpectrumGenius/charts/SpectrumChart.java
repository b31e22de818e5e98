/*
 * Renders a spectrum as a bitmap. mDataCache holds interleaved pairs: the even entries are printed
 * as x-axis values and the odd entries are plotted as heights expected in 0 to 1. draw runs the
 * grid, filled curve, frame and labels in that order, and only when at least two values are
 * cached; otherwise it returns a fully transparent bitmap. canvasPointForDataPoint treats x as a
 * position in the cache and spreads it over 90% of the plot width after a textSize offset;
 * drawAxis uses the same 90% and offset so the frame matches. The curve's fill is colored by the
 * supplied spectrum bitmap.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpectrumChart extends TwoDimentionalChart
{
    public int gridColor = Color.WHITE;
    public String xAxisLabel;
    public String yAxisLabel;
    public float textSize;

    private Bitmap mSpectrumBitmap;

    public SpectrumChart(int width, int height, TwoDimentionalChartDataSource source, Bitmap spectrumBitmap)
    {
        super(width, height, source);

        textColor = Color.WHITE;
        textSize = 30.f;
        xAxisLabel = "";
        yAxisLabel = "";
        mSpectrumBitmap = spectrumBitmap;
        mCanvasOrigin = new PointF(60.0, 60.0);
    }

    @Override
    public Bitmap draw()
    {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);

        if (mDataCache.size() > 1)
        {
            // draw grid
            drawGrid(canvas);
            // Draw spectrum curve
            drawSpectrum(canvas);
            // draw axis
            drawAxis(canvas);
            // draw axis labels
            drawAxisLabel(canvas);
        }

        return result;
    }

    @Override
    protected double getCanvasHeight()
    {
        // The bottom margin is 26/336 of the height in integer arithmetic; e.g. a 336 px tall
        // bitmap gives 336 - 60 - 26 = 250 px of plot.
        return height - mCanvasOrigin.y - (height * 26/336);
    }

    @Override
    protected double getCanvasWidth()
    {
        // The right margin is 2/320 of the width, truncated: a width of 640 gives 4 px and a 576
        // px plot.
        return width - mCanvasOrigin.x - (width * 2/320);
    }

    @Override
    protected PointF canvasPointForDataPoint(PointF dataValue)
    {
        // Example with a 640x336 bitmap and 800 cached values: x 400 maps to 576*400/800*0.9 + 60
        // + 30 = 349.2, and y 0.5 maps to 250*0.5 + 60 = 185. A y of 1.0 is the top of the plot.
        double canvasX = getCanvasWidth() * dataValue.x / mDataCache.size() * 0.9 + mCanvasOrigin.x + textSize;
        double canvasY = getCanvasHeight() * (1.0 - dataValue.y) + mCanvasOrigin.y;
        return new PointF((float)canvasX, (float)canvasY);
    }

    @Override
    protected void drawAxis(Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(gridColor);
        paint.setStrokeWidth(2.f);

        Rect rect = getCanvasRectangle();
        rect.left += textSize;
        // Since left has already moved by textSize, adding textSize back recovers the original
        // width; the frame keeps 90% of it from the shifted left edge.
        rect.right = (int)((rect.right - rect.left + textSize) * 0.9) + rect.left;
        canvas.drawRect(rect, paint);
    }

    @Override
    protected void drawGrid(Canvas canvas)
    {
        Path linePath = new Path();
        // Draw vertical grid lines every 80 data values
        for (int i = 0, length = mDataCache.size() - 80; i < length; i+=80)
        {
            PointF start = canvasPointForDataPoint(new PointF(i + 1, 0));
            PointF end = canvasPointForDataPoint(new PointF(i + 1, 1));
            linePath.moveTo((float)start.x, (float)start.y);
            linePath.lineTo((float)end.x, (float)end.y);
        }

        // Draw horizontal grid line for given value from 0.0 to 1.0
        for (int i = 0; i <= 10; i++)
        {
            PointF start = canvasPointForDataPoint(new PointF(0, 0.1f * i));
            PointF end = canvasPointForDataPoint(new PointF(mDataCache.size() - 1, 0.1f * i));
            linePath.moveTo((float)start.x, (float)start.y);
            linePath.lineTo((float)end.x, (float)end.y);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.f);
        paint.setColor(Color.parseColor("#FFAAAAAA"));
        // Dashes of 2 px with 2 px gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{2, 2, 2, 2}, 0));
        canvas.drawPath(linePath, paint);
    }


    private void drawSpectrum(Canvas canvas)
    {
        // Canvas points of the first and last data values
        PointF leftBorderPoint = canvasPointForDataPointAtIndex(1);
        PointF rightBorderPoint = canvasPointForDataPointAtIndex(mDataCache.size() - 1);

        Path spectrumCurvePath = new Path();
        // Walks the odd cache entries, then drops to the 0 line at the right and left ends and
        // closes, giving a region bounded by the curve and the baseline.
        spectrumCurvePath.moveTo((float)leftBorderPoint.x, (float)leftBorderPoint.y);

        for (int i = 1; i < mDataCache.size(); i+=2)
        {
            PointF point = canvasPointForDataPointAtIndex(i);
            spectrumCurvePath.lineTo((float)point.x, (float)point.y);
        }

        // Complete the irregular region by adding start-/end-/bottom-borders
        PointF bottomPoint = canvasPointForDataPoint(new PointF(mDataCache.size() - 1, 0.0));
        spectrumCurvePath.lineTo((float)rightBorderPoint.x, (float)bottomPoint.y);
        spectrumCurvePath.lineTo((float)leftBorderPoint.x, (float)bottomPoint.y);
        spectrumCurvePath.close();

        // Draw spectrum curve to a bitmap which will be filled by the spectrum bitmap using PorterDuff.Mode.SRC_IN
        Bitmap layer3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c3 = new Canvas(layer3);
        c3.drawARGB(0,0,0,0);
        Paint paint = new Paint();

        paint.setColor(Color.parseColor("#FF424242"));
        c3.drawPath(spectrumCurvePath, paint);

        // The grey fill only supplies coverage: SRC_IN keeps the spectrum bitmap's pixels where
        // the layer is painted and clears the rest. A separate layer is used because on the main
        // canvas SRC_IN would also let the bitmap through wherever grid lines were already drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c3.drawBitmap(mSpectrumBitmap, null, getCanvasRectangle() , paint);

        Paint paint1 = new Paint();
        canvas.drawBitmap(layer3, null, new RectF(0, 0, canvas.getWidth(),canvas.getHeight()), paint1);

        // recycle bitmap to avoid memory leak
        layer3.recycle();
    }

    private void drawAxisLabel(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(30.f);
        // draw labels on x-axis
        paint.setTextAlign(Paint.Align.CENTER);
        // Labels every 80th even entry without decimals, at the x of the height that follows it.
        // Unlike the grid loop, this one runs to the end, so 400 values give five labels against
        // four grid lines.
        for (int i = 0, length = mDataCache.size(); i < length; i+=80)
        {
            double value = mDataCache.get(i);
            PointF point = canvasPointForDataPointAtIndex(i+1);
            canvas.drawText(String.format("%.0f", value), (float)point.x, (float)(mCanvasOrigin.y + getCanvasHeight() + paint.getTextSize() + 5), paint);
        }

        // draw labels on y-axis
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 10; i++)
        {
            double value = i * 0.1;
            PointF point = canvasPointForDataPoint(new PointF(0.0, value));
            // Right-aligned at two thirds of textSize past mCanvasOrigin.x, i.e. inside the
            // textSize gap left of the shifted plot edge.
            canvas.drawText(String.format("%.1f", value), (float)mCanvasOrigin.x + paint.getTextSize() * 2 / 3, (float)point.y + paint.getTextSize() / 2 - 10, paint);
        }

        // draw x-axis label
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(xAxisLabel, (float)(mCanvasOrigin.x + getCanvasWidth() / 2), (float)(mCanvasOrigin.y + getCanvasHeight() + paint.getTextSize() * 2 + 5), paint);

        // draw y-axis label
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        // Rotates by -90 degrees about the text anchor so the label reads bottom to top, centered
        // on the plot's middle height. save/restore keeps the rotation from affecting later
        // drawing.
        canvas.rotate(-90, paint.getTextSize(), (float)((mCanvasOrigin.y + getCanvasHeight()/2)));
        canvas.drawText(yAxisLabel, paint.getTextSize(), (float)((mCanvasOrigin.y + getCanvasHeight()/2)), paint);
        canvas.restore();
    }
}
