/*
 * Renders a chromaticity plot zoomed onto one reference ellipse. draw builds a bitmap by painting
 * the grid, the ellipse scaled by 1, 3, 5 and 7, a curve through the
 * ChartConstants.BlackRadiations points, the text labels, and finally the cached data points, so
 * the points sit on top. Every position goes through canvasPointForDataPoint, whose data window
 * comes from getDataRange: a ±0.03 square around the active ellipse's center. Changing
 * activeEllipseType therefore moves the whole view. The ellipse parameters live in one lazily
 * built static map, shared by all instances and by closestEllipseForPoint, which can pick the type
 * for a measured x/y. mDataCache is read as interleaved x,y pairs.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.HashMap;

public class SDCMChart extends Chart
{
    /**
     * Keyed by EllipseType. Each value is a HashMap with "temp" (Integer), "center" (PointF), and
     * "angle", "a" and "b" (Double), and the readers cast to exactly these types.
     */
    private static HashMap<EllipseType, Object> mReferenceEllipses = null;
    /**
     * Must be set before draw, because the range, grid, labels and ellipses all look up this key,
     * and a missing entry fails with a null dereference.
     */
    public EllipseType activeEllipseType;
    /**
     * Fill color for points whose pair index is in the data source's special group 1; all other
     * points are white.
     */
    public int dotColor = Color.YELLOW;
    public int blackRadiationsColor = Color.RED;
    /**
     * Shown in the reading label after truncation to an int.
     */
    public float dataCCT;
    private static final double DATA_MARGIN = 0.005;
    /**
     * Filled with the x and y values at four decimals and the truncated CCT.
     */
    private final String labelStringFormat = "x = %.4f, y = %.4f, CCT = %dK";

    public SDCMChart(int width, int height, TwoDimentionalChartDataSource source)
    {
        super(width, height, source);

        // The 100 px left of the plot hold the y labels and the 50 px below it hold the x labels.
        // With the 15 px right and 5 px top margins of getCanvasWidth and getCanvasHeight, a
        // 1000x800 bitmap gets an 885x745 plot area.
        mCanvasOrigin = new PointF(100.0, 50.0);
        textColor = Color.WHITE;
        dataCCT = 0;
    }

    @Override
    public Bitmap draw()
    {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Fill canvas with black.
        canvas.drawColor(Color.BLACK);

        // draw grid
        drawGrid(canvas);

        // draw ellipses
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.f);
        // i doubles as the SDCM scale factor, so the four rings are the base ellipse times 1, 3, 5
        // and 7. These colors must stay in step with the legend colors in drawLabels.
        for (int i = 1; i <= 7; i+=2)
        {
            if (i == 1)
                paint.setColor(Color.YELLOW);
            if (i == 3)
                paint.setColor(Color.BLUE);
            if (i == 5)
                paint.setColor(Color.GREEN);
            if (i == 7)
                paint.setColor(Color.RED);
            canvas.drawPath(getPathForEllipse(this.activeEllipseType, i), paint);
        }

        drawBlackRadiations(canvas);

        // draw labels
        drawLabels(canvas);

        // draw points
        drawPoints(canvas);

        return result;
    }

    @Override
    protected double getCanvasWidth()
    {
        // 'width' = mCanvasOrigin.x + CanvasWidth + SpaceOnTheRight
        return width - mCanvasOrigin.x - 15;
    }

    @Override
    protected double getCanvasHeight()
    {
        // Leaves a 5 px top margin; the rest of mCanvasOrigin.y below the plot is label space, and
        // canvasPointForDataPoint relies on this split.
        return height - mCanvasOrigin.y - 5;
    }

    @SuppressWarnings("unchecked")
    private void drawLabels(Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(40.f);
        HashMap<String, Object> ellipseInfo = (HashMap<String, Object>) getReferenceEllipses().get(this.activeEllipseType);
        PointF ellipseOrigin = (PointF)ellipseInfo.get("center");
        // The temperature text goes at the ellipse center moved 0.01 lower in data y, which the
        // inverted y mapping places below the center on screen.
        ellipseOrigin = new PointF(ellipseOrigin.x, ellipseOrigin.y - 0.01);
        int temperature = (Integer)ellipseInfo.get("temp");
        String temperatureString = String.format("%dK", temperature);
        PointF point = canvasPointForDataPoint(ellipseOrigin);
        canvas.drawText(temperatureString, (float)point.x, (float)point.y, paint);

        // Two cached values mean a single x,y reading, shown as is. dataRange.bottom is the
        // largest data y, which maps to the top edge, so the right-aligned text sits 30 px below
        // the top-right corner of the plot.
        if (mDataCache.size() == 2)
        {
            // Draw the label at the bottom right corner of canvas.
            RectF dataRange = getDataRange();
            point = canvasPointForDataPoint(new PointF(dataRange.right, dataRange.bottom));
            PointF data = new PointF(mDataCache.get(0), mDataCache.get(1));
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(30.f);
            canvas.drawText(String.format(labelStringFormat, data.x, data.y, (int) dataCCT), (float) point.x, (float) (point.y + 30.f), paint);
        }
        else if (mDataCache.size() > 2)
        {
            // calculate average x/y values
            RectF dataRange = getDataRange();
            point = canvasPointForDataPoint(new PointF(dataRange.right, dataRange.bottom));
            PointF data = new PointF(0.0, 0.0);
            // With more than one pair, the label shows the mean. For example, six cached values
            // are three pairs, so both sums are divided by 6 / 2 = 3 (integer division by the pair
            // count).
            for (int i = 0; i < mDataCache.size(); i+=2)
            {
                data.x += mDataCache.get(i);
                data.y += mDataCache.get(i + 1);
            }
            data.x /= mDataCache.size() / 2;
            data.y /= mDataCache.size() / 2;
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(30.f);
            canvas.drawText(String.format(labelStringFormat, data.x, data.y, (int)dataCCT), (float)point.x, (float)(point.y + 30.f), paint);
        }

        // draw SDCM labels
        paint.setTextSize(50.f);
        RectF dataRange = getDataRange();
        ellipseOrigin = new PointF(dataRange.left, dataRange.top);
        // point resolves to the top-left plot corner (left edge, largest y). The legend lines go
        // 200 px right of it, 25 px apart per SDCM unit: with the top at y 5, the baselines fall
        // at 50, 100, 150 and 200 for 1, 3, 5 and 7.
        point = canvasPointForDataPoint(new PointF(ellipseOrigin.x, ellipseOrigin.y + dataRange.height()));
        for (int i = 1; i <= 7; i+=2)
        {
            String label = String.format("%d SDCM", i);
            if (i == 1)
                paint.setColor(Color.YELLOW);
            if (i == 3)
                paint.setColor(Color.BLUE);
            if (i == 5)
                paint.setColor(Color.GREEN);
            if (i == 7)
                paint.setColor(Color.RED);

            PointF labelPoint = new PointF(point.x + 200.f, point.y + 20 + i * 50.f / 2.f);
            canvas.drawText(label, (float)labelPoint.x, (float)labelPoint.y, paint);
        }
    }

    private void drawPoints(Canvas canvas)
    {
        // These indexes are pair numbers, not cache positions, hence the i / 2 test below.
        ArrayList<Integer> specialIndexes = mDataSource.indexesForSpecialGroup(this, 1);
        for (int i = 0; i < mDataCache.size(); i+=2)
        {
            PointF origin = canvasPointForDataPoint(new PointF(mDataCache.get(i), mDataCache.get(i+1)));

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            if (specialIndexes.contains(i / 2))
                paint.setColor(dotColor);
            else
                paint.setColor(Color.WHITE);
            // Draws a 4 px filled dot, then outlines it in black with the same circle stroked at
            // the default hairline width.
            canvas.drawCircle((float)origin.x, (float)origin.y, 4.f, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawCircle((float)origin.x, (float)origin.y, 4.f, paint);
        }
    }

    private void drawGrid(Canvas canvas)
    {
        // Six equal steps over the 0.06-wide range give seven lines each way, 0.01 apart. For
        // example, a center y of 0.42 yields y labels from 0.390 through 0.450.
        RectF dataRange = getDataRange();
        PointF dataOrigin = new PointF(dataRange.left, dataRange.top);
        double dataWidth = dataRange.width();
        double dataHeight = dataRange.height();
        PointF cavasOrigin = canvasPointForDataPoint(dataOrigin);
        PointF canvasEnd = canvasPointForDataPoint(new PointF(dataOrigin.x + dataWidth, dataOrigin.y + dataHeight));

        // draw vertical and horizontal line
        // *****Horizontal lines*****
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(30.f);

        Path linePath = new Path();
        for (int i = 0; i <= 6; i++)
        {
            paint.setTextAlign(Paint.Align.RIGHT);
            double y = dataOrigin.y + i * dataHeight / 6;
            // draw the grid line
            PointF point = canvasPointForDataPoint(new PointF(dataOrigin.x + dataWidth, y));
            // Each horizontal line runs from the right edge to the left, so point ends on the
            // left, where the y label goes 5 px further left and 25 px lower.
            linePath.moveTo((float)point.x, (float)point.y);
            point = canvasPointForDataPoint(new PointF(dataOrigin.x, y));
            linePath.lineTo((float)point.x, (float)point.y);
            // draw the y value on the left of the line
            canvas.drawText(String.format("%.3f", y), (float)(point.x - 5), (float)(point.y + 15.f + 10), paint);

            paint.setTextAlign(Paint.Align.CENTER);
            double x = dataOrigin.x + i * dataWidth / 6;
            // draw the grid line
            point = canvasPointForDataPoint(new PointF(x, dataOrigin.y + dataHeight));
            linePath.moveTo((float)point.x, (float)point.y);
            // dataOrigin.y is the smallest data y, i.e. the bottom edge on screen, so the x label
            // lands textSize + 20 px below the plot.
            point = canvasPointForDataPoint(new PointF(x, dataOrigin.y));
            linePath.lineTo((float)point.x, (float)point.y);
            // draw the x value below the line
            canvas.drawText(String.format("%.3f", x), (float)point.x, (float)(point.y + paint.getTextSize() + 20), paint);
        }
        // All lines are gathered into one path and stroked after the labels. The paint switches to
        // stroke only here because the text above is drawn with the default fill style.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#FFDDDDDD"));
        canvas.drawPath(linePath, paint);
    }

    private void drawBlackRadiations(Canvas canvas)
    {
        RectF dataRange = getDataRange();
        double minX = dataRange.left, maxX = dataRange.right;
        double minY = dataRange.top, maxY = dataRange.bottom;
        Path path = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.f);
        paint.setColor(blackRadiationsColor);
        boolean firstPoint = true;
        for (int i = 0; i < ChartConstants.BlackRadiations_X.length; i++)
        {
            // Points outside the window are dropped, except two kinds that let the curve continue
            // past an edge: for E2700K, points less than 0.01 past the right edge, and for E6500K,
            // points less than 0.01 below the bottom edge.
            if (ChartConstants.BlackRadiations_X[i] > maxX || ChartConstants.BlackRadiations_X[i] < minX ||
                    ChartConstants.BlackRadiations_Y[i] > maxY || ChartConstants.BlackRadiations_Y[i] < minY)
            {
                if (!(this.activeEllipseType.equals(EllipseType.E2700K) && ChartConstants.BlackRadiations_X[i] > maxX && ChartConstants.BlackRadiations_X[i] - 0.01 < maxX) &&
                        !(this.activeEllipseType.equals(EllipseType.E6500K) && ChartConstants.BlackRadiations_Y[i] < minY && ChartConstants.BlackRadiations_Y[i] + 0.01 > minY))
                    continue;
            }

            PointF point = canvasPointForDataPoint(new PointF(ChartConstants.BlackRadiations_X[i], ChartConstants.BlackRadiations_Y[i]));
            // The first kept point starts the path and later ones join with straight segments, so
            // a gap of skipped points is bridged by a single line.
            if (firstPoint)
            {
                path.moveTo((float) point.x, (float) point.y);
                firstPoint = false;
            }
            else
                path.lineTo((float) point.x, (float) point.y);
        }

        canvas.drawPath(path, paint);
    }

    private PointF canvasPointForDataPoint(PointF dataValue)
    {
        // Example: with an 885x745 plot at origin (100,50) in an 800 px tall bitmap, the range
        // center maps to x 100 + 442.5 = 542.5 and y 0.5*745 + 5 = 377.5. The smallest y maps to
        // 750 and the largest to 5.
        RectF dataRange = getDataRange();

        // X轴的转换公式：（原数据值 – 数据最小值）/ (数据的最大值 - 数据的最小值) x (图表坐标系原点到X轴终点的长度 - 图表坐标系原点到X轴起点的长度) + 图表坐标系原点到X轴起点的长度
        double canvasX = (dataValue.x - dataRange.left) / dataRange.width() * getCanvasWidth() + mCanvasOrigin.x;
        // Y轴的转换公式：1 - （原数据值 – 数据最小值）/ (数据的最大值 – 数据的最小值) x (图表坐标系原点到Y轴终点的长度 - 图表坐标系原点到Y轴起点的长度) + 距离顶部的像素数
        double canvasY = (1.0 - (dataValue.y - dataRange.top) / dataRange.height()) * getCanvasHeight() +
                (height - getCanvasHeight() - mCanvasOrigin.y);

        return new PointF(canvasX, canvasY);
    }

    @SuppressWarnings("unchecked")
    private Path getPathForEllipse(EllipseType type, float sdcmFactor)
    {
        HashMap<String, Object> ellipseInfo = (HashMap<String, Object>) getReferenceEllipses().get(type);
        double a = (double)ellipseInfo.get("a");
        double b = (double)ellipseInfo.get("b");
        // a and b are semi-axes in data units; convert them to canvas lengths and double them for the oval bounds.

        PointF origin = canvasPointForDataPoint(new PointF(0.0, 0.0));
        // Because the mapping is linear, the offset between the images of (0,0) and (a,b) gives
        // the semi-axes in pixels, scaled separately per axis. For example, a = 0.00258 over a
        // 0.06 range on an 885 px plot is about 38 px, so the 1-step oval is about 76 px wide and
        // the 7-step one about 533 px.
        PointF boundaryPoint = canvasPointForDataPoint(new PointF(a, b));
        double degree = (double)ellipseInfo.get("angle");

        PointF ellipseSize = new PointF(Math.abs(boundaryPoint.x - origin.x) * 2.0, Math.abs(boundaryPoint.y - origin.y) * 2.0);

        Matrix tMatrix = new Matrix();
        Path path = new Path();
        path.addOval(new RectF(0, 0, (float)(ellipseSize.x * sdcmFactor), (float)(ellipseSize.y * sdcmFactor)), Path.Direction.CCW);
        path.computeBounds(new RectF(), true);

        // Get the canvas coordinate of ellipse origin and draw accordingly.
        PointF ellipseOrigin = canvasPointForDataPoint((PointF)ellipseInfo.get("center"));
        // The matrix order matters: first center the oval on (0,0), then rotate about that center,
        // then move it onto the ellipse's canvas center. Rotating before centering would swing the
        // oval around its corner. The angle is negated because canvas y grows downward, so a
        // positive data angle turns counterclockwise on screen.
        tMatrix.postTranslate((float)-(ellipseSize.x * sdcmFactor/ 2), (float)-(ellipseSize.y * sdcmFactor/ 2));
        tMatrix.postRotate((float)-degree, 0, 0);
        tMatrix.postTranslate((float)ellipseOrigin.x, (float)ellipseOrigin.y);
        path.transform(tMatrix);

        return path;
    }

    /**
     * Rasterizes the scaled ellipse into a Region clipped to its own integer bounds, then tests
     * the data point's canvas position truncated to whole pixels. A point outside those bounds is
     * therefore never contained.
     */
    private boolean doesEllipseContainPoint(EllipseType type, PointF point, float sdcmFactor)
    {
        RectF rect = new RectF();
        Path ellipsePath = getPathForEllipse(type, sdcmFactor);
        ellipsePath.computeBounds(rect, true);
        Region region = new Region();
        region.setPath(ellipsePath, new Region((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom));
        PointF canvasPoint = canvasPointForDataPoint(point);

        return region.contains((int)canvasPoint.x, (int)canvasPoint.y);
    }

    @SuppressWarnings("unchecked")
    private RectF getDataRange()
    {
        HashMap<String, Object> ellipseInfo = (HashMap<String, Object>) getReferenceEllipses().get(this.activeEllipseType);
        PointF center = (PointF)ellipseInfo.get("center");
        return new RectF((float)(center.x - 0.03), (float)(center.y - 0.03), (float)(center.x + 0.03), (float)(center.y + 0.03));
    }

    private static double dist(PointF p1, PointF p2)
    {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Picks the reference type whose center is nearest in straight-line x,y distance. The strict
     * comparison keeps the earlier, lower-temperature type on a tie, and E2700K is returned if no
     * distance compares below the start value (e.g. a NaN coordinate). For (0.39, 0.39), the
     * distance to the 4000K center is about 0.0141 and to 3500K about 0.0194, so E4000K wins.
     */
    @SuppressWarnings("unchecked")
    public static EllipseType closestEllipseForPoint(PointF point)
    {
        EllipseType[] types = new EllipseType[6];
        types[0] = EllipseType.E2700K;
        types[1] = EllipseType.E3000K;
        types[2] = EllipseType.E3500K;
        types[3] = EllipseType.E4000K;
        types[4] = EllipseType.E5000K;
        types[5] = EllipseType.E6500K;

        EllipseType type = EllipseType.E2700K;
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++)
        {
            EllipseType tempType = types[i];
            HashMap<String, Object> ellipseInfo = (HashMap<String, Object>) getReferenceEllipses().get(tempType);
            double tempDist = dist(point, (PointF)ellipseInfo.get("center"));
            if (tempDist < distance)
            {
                distance = tempDist;
                type = tempType;
            }
        }

        return type;
    }

    private static HashMap<EllipseType, Object> getReferenceEllipses()
    {
        // Built on first use and then reused. The "a", "b" and "angle" literals must keep a
        // decimal point, since readers unbox them with (double) casts that fail on Integer values.
        if (mReferenceEllipses == null)
        {
            mReferenceEllipses = new HashMap<>();

            HashMap<String, Object> e2700k = new HashMap<>();
            e2700k.put("temp", 2700);
            e2700k.put("center", new PointF(0.4630, 0.4200));
            e2700k.put("angle", 57.283);
            e2700k.put("a", 0.00258);
            e2700k.put("b", 0.00137);
            mReferenceEllipses.put(EllipseType.E2700K, e2700k);

            HashMap<String, Object> e3000k = new HashMap<>();
            e3000k.put("temp", 3000);
            e3000k.put("center", new PointF(0.4400, 0.4030));
            e3000k.put("angle", 53.167);
            e3000k.put("a", 0.00278);
            e3000k.put("b", 0.00136);
            mReferenceEllipses.put(EllipseType.E3000K, e3000k);

            HashMap<String, Object> e3500k = new HashMap<>();
            e3500k.put("temp", 3500);
            e3500k.put("center", new PointF(0.4090, 0.3940));
            e3500k.put("angle", 52.967);
            e3500k.put("a", 0.00317);
            e3500k.put("b", 0.00139);
            mReferenceEllipses.put(EllipseType.E3500K, e3500k);

            HashMap<String, Object> e4000k = new HashMap<>();
            e4000k.put("temp", 4000);
            e4000k.put("center", new PointF(0.3800, 0.3800));
            e4000k.put("angle", 54.000);
            e4000k.put("a", 0.00313);
            e4000k.put("b", 0.00134);
            mReferenceEllipses.put(EllipseType.E4000K, e4000k);

            HashMap<String, Object> e5000k = new HashMap<>();
            e5000k.put("temp", 5000);
            e5000k.put("center", new PointF(0.3460, 0.3580));
            e5000k.put("angle", 59.617);
            e5000k.put("a", 0.00274);
            e5000k.put("b", 0.00118);
            mReferenceEllipses.put(EllipseType.E5000K, e5000k);

            HashMap<String, Object> e6500k = new HashMap<>();
            e6500k.put("temp", 6500);
            e6500k.put("center", new PointF(0.3130, 0.3370));
            e6500k.put("angle", 58.383);
            e6500k.put("a", 0.00223);
            e6500k.put("b", 0.00095);
            mReferenceEllipses.put(EllipseType.E6500K, e6500k);
        }

        return mReferenceEllipses;
    }

    public enum EllipseType
    {
        /**
         * getValue exposes these indexes, which follow the same 2700K-to-6500K order as the search
         * array in closestEllipseForPoint.
         */
        E2700K(0), E3000K(1), E3500K(2), E4000K(3), E5000K(4), E6500K(5);
        private final int value;
        EllipseType(int value)
        {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
}
