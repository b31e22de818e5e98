/*
 * Draws two groups of values as opposing horizontal bar charts on a black bitmap, one row per
 * index within a group. Group 0 grows leftward toward the left edge and the other group rightward
 * from the middle. The cached values form one flat list that the data source assigns to groups,
 * and count / DATA_GROUP_SIZE serves as the number of entries per group. Grid, bars and labels all
 * map (row, value) pairs through canvasPointForDataPoint, so they line up, and the grid marks
 * values 0 to 1 as 0 to 100.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import cc.calraria.asensetek.SpectrumGenius.ComparisonResultActivity;

public class CRIComparisonChart extends Chart{
    /**
     * Indexed by a bar's row within its group, so a group may hold at most 15 entries; both groups
     * reuse the same color for the same row.
     */
    public int barColors[] = {
            Color.argb(255,195,157,141),
            Color.argb(255,191,127,77),
            Color.argb(255,167,160,70),

            Color.argb(255,52,123,123),
            Color.argb(255,50,140,176),
            Color.argb(255,64,174,172),

            Color.argb(255,133,140,189),
            Color.argb(255,172,147,191),
            Color.argb(255,217,43,40),

            Color.argb(255,221,218,80),
            Color.argb(255,56,121,67),
            Color.argb(255,44,50,91),

            Color.argb(255,241,230,241),
            Color.argb(255,52,100,57),
            Color.argb(255,234,184,146)
    };
    /**
     * Hides Chart.textColor; drawGrid and drawLabels read this field, not the base one.
     */
    public int textColor;
    /**
     * Value label color for group 0; secondTextColor covers every other group.
     */
    public int firstTextColor;
    public int secondTextColor;
    public int labelTextSize;
    /**
     * Stroke width of each bar, i.e. its thickness across the row, in pixels.
     */
    public float dataBarWidth;
    public int dataGroup;



    public CRIComparisonChart(int width, int height, ChartDataSource dataSource) {
        super(width, height, dataSource);

        // Default canvas origin
        mCanvasOrigin = new PointF(100,50);

        // Default text color: White
        textColor = Color.WHITE;
        firstTextColor = Color.GREEN;
        secondTextColor = Color.WHITE;

        // Default label text size: 30
        labelTextSize = 30;

        // Default bar width: 30
        dataBarWidth = 30.0F;
    }

    @Override
    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        // Grid first, then bars, then labels, so bars cover the dashed lines and the numbers stay
        // readable.
        drawGrid(canvas);

        drawDataBar(canvas);

        drawLabels(canvas);

        return bitmap;
    }

    // ----------------------------------------------------------------------------------------------------------------
    /* Private routines */
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    protected double getCanvasWidth() {
        // Leaves a 15 px right margin; with width 1000 and origin x 100 the plot is 885 px wide.
        return width - mCanvasOrigin.x-15;
    }

    @Override
    protected double getCanvasHeight() {
        return height - mCanvasOrigin.y -5;
    }

    /**
     * Data x is the row and data y the value. In group 0, with plot width 885, y 0 maps to x 474
     * and y 1 to x 120. Other groups go rightward, from 562.5 to 916.5. Rows are spaced 0.8 × plot
     * height / (cache size / DATA_GROUP_SIZE).
     */
    private PointF canvasPointForDataPoint(int grouopID, PointF dataPoint) {
        PointF canvasPoint ;
        if(grouopID==0) {
            canvasPoint= new PointF(mCanvasOrigin.x + getCanvasWidth()*(1 - dataPoint.y)*0.4+20,
                    mCanvasOrigin.y/1.5+ getCanvasHeight()/(mDataCache.size()/ ComparisonResultActivity.DATA_GROUP_SIZE)*dataPoint.x*0.8+60);
        }
        else {
            // Any groupID other than 0 takes this right-hand layout.
            canvasPoint = new PointF(mCanvasOrigin.x +  getCanvasWidth()*(dataPoint.y)*0.4+ getCanvasWidth()/2+20,
                    mCanvasOrigin.y/1.5+getCanvasHeight()/(mDataCache.size()/ComparisonResultActivity.DATA_GROUP_SIZE)*dataPoint.x*0.8+60);
        }
        return canvasPoint;
    }

    private void drawDataBar(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dataBarWidth);

        Path path = new Path();

        int count = mDataCache.size();

        for (int i = 0; i < count; i++) {
            if(mDataCache.get(i)<0 ){ // skip negative values
                continue;
            }
            // Subtracting the group's start gives the row: with 15 entries per group, i = 17 in
            // group 1 is row 2.
            int groupID=mDataSource.groupOfDataPointIndex(i);

            int index = i - groupID*(count/ComparisonResultActivity.DATA_GROUP_SIZE);

            paint.setColor(barColors[index]);

            // Each bar runs along its row from value 0 to its value.
            PointF bottom = canvasPointForDataPoint(groupID,new PointF(index, 0));
            PointF top = canvasPointForDataPoint(groupID,new PointF(index, mDataCache.get(i)));

            path.moveTo((float)bottom.x, (float)bottom.y);
            path.lineTo((float)top.x, (float)top.y);

            // Each bar has its own color, so the path is drawn and cleared per bar rather than
            // batched.
            canvas.drawPath(path, paint);
            path.reset();
        }
    }

    private void drawLabels(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(labelTextSize);
        paint.setTextAlign(Paint.Align.CENTER);

        int count = mDataCache.size();

        for (int i = 0; i < count; i++) {
            int grouopID=mDataSource.groupOfDataPointIndex(i);
            int index = i - grouopID*(count/ComparisonResultActivity.DATA_GROUP_SIZE);

            // Labels sit at the value-1 end of each row, pushed 30 px further out, with
            // labelTextSize/3 added to y to centre the digits on the row.
            PointF point = canvasPointForDataPoint(grouopID,new PointF(index, 1));

            if(grouopID==0) {
                paint.setColor(firstTextColor);
                // Values print as percentages, e.g. 0.874 prints 87; negative values still get a
                // label although drawDataBar gives them no bar.
                canvas.drawText(String.format("%d", Math.round(mDataCache.get(i) * 100)), (float) (point.x-30), (float) (point.y + labelTextSize/3 ), paint);
            }
            else {
                paint.setColor(secondTextColor);
                canvas.drawText(String.format("%d", Math.round(mDataCache.get(i) * 100)), (float) (point.x+30), (float) (point.y + labelTextSize/3 ), paint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(labelTextSize);
        paint.setTextAlign(Paint.Align.CENTER);

        Path path = new Path();

        int count = mDataCache.size();

        for (int i = 0; i < count; i++) {
            int grouopID=mDataSource.groupOfDataPointIndex(i);
            int index = i - grouopID*(count/ ComparisonResultActivity.DATA_GROUP_SIZE);

            // top is the value-0 end and bottom the value-1 end, so this segment spans a whole
            // row.
            PointF top = canvasPointForDataPoint(grouopID,new PointF(index, 0));
            PointF bottom = canvasPointForDataPoint(grouopID,new PointF(index, 1));

            path.moveTo((float)top.x, (float)top.y);
            path.lineTo((float)bottom.x, (float)bottom.y);
            if(grouopID==0) {
                // R1, R2 and so on are written once, 45 px right of group 0's value-0 end: 474 +
                // 45 = 519, inside the gap before group 1 starts at 562.5.
                canvas.drawText(String.format("R%d", index + 1), (float) (top.x + 45), (float) (top.y + labelTextSize/3 ), paint);
            }
        }
        // Draw value grid lines (0%, 25%, 50%, 75%, 100%)
        for (int i = 0; i < 5; i++) {
            // Each value line joins row 0 to the last row at a fixed value, one per quarter, with
            // its percentage written below the last row.
            PointF left = canvasPointForDataPoint(0,new PointF(0, 0.25 * i));
            PointF right = canvasPointForDataPoint(0,new PointF((count/ ComparisonResultActivity.DATA_GROUP_SIZE)-1, 0.25 * i));

            path.moveTo((float)left.x, (float)left.y);
            path.lineTo((float)right.x, (float)right.y);

            canvas.drawText(String.format("%d", (25 * i)), (float) (right.x ), (float) (right.y + labelTextSize/2 + 30 ), paint );

            left = canvasPointForDataPoint(1,new PointF(0, 0.25 * i));
            right = canvasPointForDataPoint(1,new PointF((count / ComparisonResultActivity.DATA_GROUP_SIZE)-1, 0.25 * i));

            path.moveTo((float)left.x, (float)left.y);
            path.lineTo((float)right.x, (float)right.y);

            canvas.drawText(String.format("%d", (25 * i)), (float) (right.x ), (float) (right.y + labelTextSize/2 + 30 ), paint );
        }

        // Text above was drawn with the default fill style; only now does the paint become a
        // dashed gray stroke, and all accumulated row and value lines are drawn in one call.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#FFDDDDDD"));
        paint.setPathEffect(new DashPathEffect(new float[]{2, 2, 2, 2}, 0));

        canvas.drawPath(path, paint);
    }
}
