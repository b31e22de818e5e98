/*
 * Renders a comparison plot of two or three spectra into an ARGB bitmap. The shared data cache
 * holds DATA_GROUP_SIZE equal-length groups back to back. Each group is mapped to canvas
 * coordinates by its own point mapper; the mappers share one x scale, but each scales y by its
 * group's own maxY1, maxY2 or maxY3. draw paints the background, dashed grid, curves, frame and
 * labels in that order, so later layers sit on top, and adds an indicator line only on a
 * transparent background. The constructor's mode picks one of three size presets for text, stroke
 * widths, origin and label offsets.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import cc.calraria.asensetek.SpectrumGenius.ComparisonResultActivity;

public class SpectrumComparisonChart extends Chart
{

    public int bgColor = Color.TRANSPARENT;    //Default transparent background
    public int textColor = Color.WHITE; //default text color is white
    public int gridColor = Color.WHITE; //default grid color is white
    public int indicatorLineColor = Color.WHITE; //default indicator line color is white
    public int firstTextColor = Color.WHITE;  //default view figure color is white
    public int secondTextColor = Color.WHITE;  //default view figure color is white
    public int dataGroup;
    /**
     * Sizes below are set per mode by the constructor and scale text, strokes and margins
     * together.
     */
    public int bottom_label_size;
    public int pixel_width;
    public int spectrum_pixel_width;
    public float labelTextSize;

    /**
     * Image clipped to the area under the first curve when drawGraph is true, so it has to be set
     * before draw in that case.
     */
    public Bitmap mSpectrumBitmap;

    public double dataBarWidth=30;		//the width of each data bar,default pixel is 30

    /**
     * Per-group full-scale values: a value equal to the group's max plots at the canvas top. The
     * default of 1 keeps the division in the point mappers defined until real maxima are assigned.
     */
    public double maxY3 = 1;
    public double maxY2 = 1;
    public double maxY1 = 1;

    /**
     * Top value for the grid lines and, when not normalized, for the left tick labels; the grid
     * still places it through maxY1's scale.
     */
    public double maxY;

    /**
     * Counted in plotted points: the line is drawn at data index indicatorLineIndex*2+1.
     */
    public int indicatorLineIndex = 0;

    /**
     * Selects fixed 0.0 to 1.0 left labels instead of labels stepped from maxY; secondyLabel only
     * has effect when this is false.
     */
    public boolean isNormalized = true;
    public String ysecondLabel = "";
    public String yAxisLabel = "";
    public String xAxisLabel = "";
    /**
     * When true the first curve becomes an area filled with mSpectrumBitmap and no third curve is
     * drawn; when false every group is stroked.
     */
    public boolean drawGraph = false;
    public boolean secondyLabel = false;

    /**
     * Pixel nudges scaled with the mode preset: first_offset shifts the left labels, second_offset
     * and second_offset_1 place the right-hand labels and title, third_offset drops the x labels.
     */
    public int first_offset;
    public int second_offset;
    public int second_offset_1;
    public int third_offset;

    /**
     * Modes 1, 2 and 4 roughly halve the sizes each time, e.g. the origin goes 120,30 then 60,15
     * then 30,7. Any other mode sets none of these fields, leaving the int sizes at zero.
     */
    public SpectrumComparisonChart(int width, int height, ChartDataSource dataSource, int mode)
    {
        super(width, height, dataSource);
        switch(mode)
        {
            case 1:
                bottom_label_size = 22;
                labelTextSize = 23;
                pixel_width = 2;
                spectrum_pixel_width = 4;
                mCanvasOrigin = new PointF(120.0, 30.0);
                first_offset = 10;
                second_offset = 36;
                second_offset_1 = 40;
                third_offset = 5;
                break;
            case 2:
                bottom_label_size = 11;
                labelTextSize = 12;
                pixel_width = 1;
                spectrum_pixel_width = 2;
                mCanvasOrigin = new PointF(60.0, 15.0);
                first_offset = 5;
                second_offset = 18;
                second_offset_1 = 20;
                third_offset = 2;
                break;
            case 4:
                bottom_label_size = 5;
                labelTextSize = 6;
                pixel_width = 1;
                spectrum_pixel_width = 2;
                mCanvasOrigin = new PointF(30.0, 7.0);
                first_offset = 2;
                second_offset = 9;
                second_offset_1 = 10;
                third_offset = 1;
                break;
        }
    }

    /**
     * A new bitmap is allocated on each call and handed to the caller. The frame is drawn after
     * the curves so it stays visible over the filled area.
     */
    @Override
    public Bitmap draw()
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(bgColor);
        drawGrid(canvas);
        drawSpectrum(canvas);
        drawAxis(canvas);
        drawAxisLabel(canvas);

        // Opaque renders come out without the indicator line.
        if (bgColor == Color.TRANSPARENT)
            drawIndicatorLine(canvas);

        return bitmap;
    }

    /**
     * Reserves the top origin offset plus a bottom band of height*26/336 in integer math and the
     * bottom label size; e.g. height 672 in mode 1 gives 672 - 30 - (52 + 22) = 568.
     */
    @Override
    protected double getCanvasHeight()
    {
        return height - mCanvasOrigin.y - ((height*26/336) + bottom_label_size);
    }

    /**
     * Right margin is width*2/320 in integer math; e.g. width 640 in mode 1 gives 640 - 120 - 4 =
     * 516. The curves only use 90% of this width.
     */
    @Override
    protected double getCanvasWidth()
    {
        return width - mCanvasOrigin.x - width*2/320;
    }

    /**
     * The first group's values start at cache index 0.
     */
    protected PointF canvasPointForFirstDataPointAtIndex(int index)
    {
        PointF point = new PointF(index, mDataCache.get(index));
        return canvasPointFoFirstDataPoint(point);
    }

    /**
     * The third group starts at 2n, where n = size / DATA_GROUP_SIZE; with 1200 cached values and
     * three groups, index 5 reads entry 805.
     */
    protected PointF canvasPointForThirdDataPointAtIndex(int index)
    {
        PointF point = new PointF(index, mDataCache.get(index+mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE*2));
        return canvasPointForThirdDataPoint(point);
    }

    /**
     * The second group starts at n; with 1200 values and three groups, index 5 reads entry 405.
     */
    protected PointF canvasPointForSecondDataPointAtIndex(int index)
    {
        PointF point = new PointF(index, mDataCache.get(index+mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE));
        return canvasPointForSecondDataPoint(point);
    }

    /**
     * x spans 0 to 90% of the canvas width over n points, with n = size / DATA_GROUP_SIZE in
     * integer math; e.g. width 516, n 400 and index 200 give 516*200/400*0.9 + 120 = 352.2. y puts
     * 0 at the canvas bottom and maxY1 at the top, counting down from origin.y.
     */
    protected PointF canvasPointFoFirstDataPoint(PointF point)
    {
        double x = getCanvasWidth() * point.x / (mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE) * 0.9 + mCanvasOrigin.x ;
        double y = getCanvasHeight() * (1 - point.y / maxY1) + mCanvasOrigin.y ;

        return new PointF(x, y);
    }

    /**
     * Same x mapping as the first group; only y is scaled, by maxY2.
     */
    protected PointF canvasPointForSecondDataPoint(PointF point)
    {
        double x = getCanvasWidth() * point.x / (mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE) * 0.9 + mCanvasOrigin.x ;
        double y = getCanvasHeight() * (1 - point.y / maxY2) + mCanvasOrigin.y ;

        return new PointF(x, y);
    }

    /**
     * Same x mapping as the first group; only y is scaled, by maxY3.
     */
    protected PointF canvasPointForThirdDataPoint(PointF point)
    {
        double x = getCanvasWidth() * point.x / (mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE) * 0.9 + mCanvasOrigin.x ;
        double y = getCanvasHeight() * (1 - point.y / maxY3) + mCanvasOrigin.y ;

        return new PointF(x, y);
    }


    protected void drawAxis(Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.STROKE);
        paint.setColor(gridColor);
        paint.setStrokeWidth(2);

        Rect canvasRect = getCanvasRectangle();

        // Trims the frame to the left 90% so its right edge lines up with the end of the mappers'
        // x range.
        canvasRect.right = (int) ((canvasRect.right - canvasRect.left)*0.9) + canvasRect.left;

        canvas.drawRect(canvasRect, paint);
    }

    protected void drawGrid(Canvas canvas)
    {
        Path path = new Path();

        // One vertical line per 80 points, placed at index+1. The bound stops 80 short of n, so
        // for n = 400 lines fall at 1, 81, 161 and 241, and none at 321.
        int interval = 80;
        int totalDataPoints = mDataCache.size()/ComparisonResultActivity.DATA_GROUP_SIZE-interval;
        for (int index = 0; index < totalDataPoints; index+=interval)
        {
            PointF beginPointF = canvasPointFoFirstDataPoint(new PointF(index + 1, 0));
            PointF endPointF = canvasPointFoFirstDataPoint(new PointF(index + 1, maxY));
            path.moveTo((float) beginPointF.x, (float) beginPointF.y);
            path.lineTo((float) endPointF.x, (float) endPointF.y);
        }
        // Eleven horizontal lines from 0 to maxY in tenths, spanning indices 0 to n-1 and mapped
        // through the first group's maxY1 scale.
        for (int index = 0; index <= 10; index++)
        {
            double stepValue = maxY / 10 * index;
            PointF beginPointF = canvasPointFoFirstDataPoint(new PointF(0, stepValue));
            PointF endPointF = canvasPointFoFirstDataPoint(new PointF(mDataCache.size()/ComparisonResultActivity.DATA_GROUP_SIZE - 1, stepValue));
            path.moveTo((float) beginPointF.x, (float) beginPointF.y);
            path.lineTo((float) endPointF.x, (float) endPointF.y);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(pixel_width);
        paint.setColor(Color.parseColor("#FFAAAAAA"));

        // Fixed 2-on, 2-off dashes give the grid a dotted look in every mode.
        PathEffect effect = new DashPathEffect(new float[] {2, 2, 2, 2}, 0);
        paint.setPathEffect(effect);

        canvas.drawPath(path, paint);

    }

    private void drawSpectrum(Canvas canvas)
    {
        int dataSize = mDataCache.size()/ComparisonResultActivity.DATA_GROUP_SIZE;
        PointF startPointF = canvasPointForFirstDataPointAtIndex(1);
        PointF endPointF = canvasPointForFirstDataPointAtIndex(dataSize-1);

        Path path = new Path();
        path.moveTo((float) startPointF.x, (float) startPointF.y);

        // Each curve samples only odd indices 1, 3, 5 and so on, then is extended to index n-1.
        // The moveTo and the first lineTo land on the same point.
        for (int index = 1; index < dataSize; index+=2) {
            PointF point = canvasPointForFirstDataPointAtIndex(index);
            path.lineTo((float) point.x, (float) point.y);
        }

        // In this branch the second curve is stroked without anti-aliasing, and no third curve is
        // drawn whatever DATA_GROUP_SIZE is.
        if(drawGraph) {
            // Fill the area under the first curve with the spectrum bitmap
            PointF point = canvasPointFoFirstDataPoint(new PointF(dataSize-1, 0));

            // Runs along the baseline, the y of value 0, so the closed path encloses the area
            // under the curve.
            path.lineTo((float) endPointF.x, (float) point.y);
            path.lineTo((float) startPointF.x, (float) point.y);
            path.close();

            // The mask needs its own transparent layer: the path is filled with an opaque colour,
            // then SRC_IN keeps the spectrum image only where that fill has alpha, and the result
            // is composited onto the chart.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bitmap);

            canvas2.drawARGB(0, 0, 0, 0);
            Paint paint5 = new Paint();
            paint5.setColor(0xff424242);
            canvas2.drawPath(path, paint5);

            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The image is stretched over the canvas rectangle before it is clipped to the curve's
            // area.
            canvas2.drawBitmap(mSpectrumBitmap, null, getCanvasRectangle(), paint5);
            Paint paint6 = new Paint();

            canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), paint6);
            // The temporary layer is allocated on every draw, so it is recycled right after
            // compositing.
            bitmap.recycle();

            startPointF = canvasPointForSecondDataPointAtIndex(1);
            PointF endPointF2 = canvasPointForSecondDataPointAtIndex(dataSize-1);
            path = new Path();
            path.moveTo((float) startPointF.x, (float) startPointF.y);

            for (int index = 1; index < dataSize; index+=2) {
                PointF pointF = canvasPointForSecondDataPointAtIndex(index);
                path.lineTo((float) pointF.x, (float) pointF.y);
            }
            path.lineTo((float) endPointF2.x, (float) endPointF2.y);

            Paint paint3 = new Paint();
            paint3.setStrokeWidth(spectrum_pixel_width);
            paint3.setStyle(Paint.Style.STROKE);
            paint3.setColor(secondTextColor);
            canvas.drawPath(path, paint3);
        }
        else {

            // Without the fill, the first curve is stroked in firstTextColor, and paint2 is reused
            // for the later curves with only its colour changed.
            path.lineTo((float) endPointF.x, (float) endPointF.y);

            Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setStrokeWidth(spectrum_pixel_width);
            paint2.setColor(firstTextColor);

            canvas.drawPath(path, paint2);

            PointF startPointF2 = canvasPointForSecondDataPointAtIndex(1);
            PointF endPointF2 = canvasPointForSecondDataPointAtIndex(dataSize-1);
            path = new Path();

            path.moveTo((float) startPointF2.x, (float) startPointF2.y);

            for (int index = 1; index < dataSize; index+=2) {
                PointF point = canvasPointForSecondDataPointAtIndex(index);
                path.lineTo((float) point.x, (float) point.y);
            }
            path.lineTo((float) endPointF2.x, (float) endPointF2.y);

            paint2.setColor(secondTextColor);
            canvas.drawPath(path, paint2);

            // A third curve exists only with three groups and is always stroked white, whatever
            // the colour fields hold.
            if (ComparisonResultActivity.DATA_GROUP_SIZE == 3) {
                startPointF2 = canvasPointForThirdDataPointAtIndex(1);
                PointF endPointF3 = canvasPointForThirdDataPointAtIndex(dataSize-1);
                path = new Path();
                path.moveTo((float) startPointF2.x, (float) startPointF2.y);

                for (int index = 1; index < dataSize; index+=2) {
                    PointF point = canvasPointForThirdDataPointAtIndex(index);
                    path.lineTo((float) point.x, (float) point.y);
                }
                path.lineTo((float) endPointF3.x, (float) endPointF3.y);

                paint2.setColor(Color.WHITE);
                canvas.drawPath(path, paint2);
            }
        }
    }


    private void drawAxisLabel(Canvas canvas)
    {
        Paint textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(labelTextSize);
        textPaint.setTextAlign(Align.CENTER);
        // set x axis
        int pointIndex = mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE;
        int interval = 80;

        // One label every 80 points up to n rather than n-80, so there is one more label than
        // vertical grid lines: n = 400 gives labels at 0, 80, 160, 240 and 320. The printed number
        // is the first group's cached value at that index, rounded to an integer and drawn under
        // the x of index+1.
        for (int index = 0; index < pointIndex; index+=interval) {
            double position = mDataCache.get(index);
            PointF canvasPoint = canvasPointFoFirstDataPoint(new PointF(index + 1, 1));
            canvas.drawText(String.format("%.0f", position), (float) (canvasPoint.x), (float) (mCanvasOrigin.y + getCanvasHeight() + labelTextSize + third_offset), textPaint);
        }

        textPaint.setTextAlign(Align.RIGHT);
        // set y axis
        if (isNormalized)
        {
            // Positions come from maxY1's scale. Text is right-aligned first_offset left of the
            // axis and moved down by half the text size minus first_offset so it sits by its tick.
            for (int i = 0; i <= 10; i++)
            {
                double position = i * 0.1;
                PointF canvasPoint = canvasPointFoFirstDataPoint(new PointF(0, position));
                canvas.drawText(String.format("%.1f", position), (float) (mCanvasOrigin.x - first_offset), (float) (canvasPoint.y + labelTextSize/2 - first_offset), textPaint);
            }
        } else {
            // Labels follow maxY in tenths with four decimals, matching the horizontal grid
            // values.
            for (int i = 0; i <= 10; i++) {
                double position = maxY / 10 * i;
                PointF canvasPoint = canvasPointFoFirstDataPoint(new PointF(0, position));
                canvas.drawText(String.format("%.4f", position), (float) (mCanvasOrigin.x - first_offset), (float) (canvasPoint.y + labelTextSize/2 - first_offset), textPaint);
            }
            if(secondyLabel) {
                double xPos = 0;
                // Right-hand 0.0 to 1.0 labels use the scale of the last plotted group: the third
                // when there are three groups, else the second. They are placed second_offset past
                // the curve end at index n-1.
                for (int i = 0; i <= 10; i++) {
                    double position = i * 0.1f;
                    PointF canvasPoint;
                    PointF canvasPoint2;
                    if (ComparisonResultActivity.DATA_GROUP_SIZE == 3) {
                        canvasPoint = canvasPointForThirdDataPoint(new PointF(0, position));
                        canvasPoint2 = canvasPointForThirdDataPoint(new PointF(mDataCache.size() / ComparisonResultActivity.DATA_GROUP_SIZE - 1, position));
                    } else {
                        canvasPoint = canvasPointForSecondDataPoint(new PointF(0, position));
                        canvasPoint2 = canvasPointForSecondDataPoint(new PointF(mDataCache.size() / ComparisonResultActivity.DATA_GROUP_SIZE - 1, position));
                    }
                    // xPos keeps the right-edge x for placing the rotated title; it has the same
                    // value on every pass.
                    xPos = canvasPoint2.x;
                    canvas.drawText(String.format("%.1f", position), (float) (canvasPoint2.x + second_offset), (float) (canvasPoint.y + labelTextSize / 2 - first_offset), textPaint);
                }

                textPaint.setTextAlign(Align.CENTER);
                canvas.save();
                // Rotating 90 degrees about the text anchor makes the right-hand title read top to
                // bottom; save and restore keep the rotation off later drawing.
                canvas.rotate(90,  ((float) xPos) + labelTextSize + second_offset_1, (float) (mCanvasOrigin.y + getCanvasHeight()/2));
                canvas.drawText(ysecondLabel, ((float) xPos) + labelTextSize + second_offset_1, (float) (mCanvasOrigin.y + getCanvasHeight()/2), textPaint);
                canvas.restore();
            }
        }

        textPaint.setTextAlign(Align.CENTER);
        canvas.drawText(xAxisLabel, (float) (mCanvasOrigin.x + getCanvasWidth() / 2), (float) (mCanvasOrigin.y + getCanvasHeight() + 2*labelTextSize + third_offset), textPaint);

        textPaint.setTextAlign(Align.CENTER);
        canvas.save();
        // Left title rotated -90 degrees about its own anchor, labelTextSize in from the left edge
        // and centred on the canvas height.
        canvas.rotate(-90, labelTextSize, (float) (mCanvasOrigin.y + getCanvasHeight()/2));
        canvas.drawText(yAxisLabel, labelTextSize, (float) (mCanvasOrigin.y + getCanvasHeight()/2), textPaint);
        canvas.restore();
    }

    private void drawIndicatorLine(Canvas canvas)
    {
        // The plotted index is indicatorLineIndex*2+1, so the bound keeps it within the first group.
        if (indicatorLineIndex >= 0 && indicatorLineIndex * 2 + 1 < mDataCache.size() / ComparisonResultActivity.DATA_GROUP_SIZE)
        {
            PointF point = canvasPointForFirstDataPointAtIndex(indicatorLineIndex * 2 + 1);
            Rect canvasRect = getCanvasRectangle();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(indicatorLineColor);
            // Runs from the canvas rectangle's top to its bottom at the point's x; e.g.
            // indicatorLineIndex 10 marks data index 21.
            canvas.drawLine((float) point.x, canvasRect.top, (float) point.x, canvasRect.bottom, paint);
        }
    }
}
