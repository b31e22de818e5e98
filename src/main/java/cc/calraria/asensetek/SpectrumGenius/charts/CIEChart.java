/*
 * Renders a square background image with sample points and optional text labels onto a new bitmap.
 * The constructor picks pixel sizes from the scale argument. draw() then fills the bitmap, scales
 * the background into a square sized from the shorter side, and draws points from the cached
 * values, read as a flat list of x, y pairs. Subclasses supply canvasPointForDataPoint to map each
 * pair to bitmap pixels, and the data source's special group 0 marks points to paint red. The
 * public flags choose the vertical placement and which labels appear.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;

public abstract class CIEChart extends Chart {

    // Size parameters
    private final String cctStringFormat = "CCT = %dK";
    public int cctTextSize;
    public int labelloc;
    public int charTextSize;
    public int xcharloc;
    public int ycharloc;
    /**
     * Margin taken off the shorter bitmap side to size the background square; half of it becomes
     * the square's left offset.
     */
    public int headsize;

    // Data points
    public float dataPointRadius;
    /**
     * Fill color for points not listed in special group 0.
     */
    public int dataPointColor;

    // CCT
    public float dataCCT;
    /**
     * Passed to drawText unchanged whenever drawCharLabel is true.
     */
    public String charLabel;

    // Bitmap
    private Bitmap mBackgroundBitmap;

    /**
     * super() runs reloadData, so the data source is queried before any field of this class,
     * including the flag initialisers, is assigned.
     */
    public CIEChart(int width, int height, ChartDataSource dataSource, Bitmap backgroundBitmap, int scale) {
        super(width, height, dataSource);

        // Scales 1, 2 and 4 roughly halve each size per step, e.g. headsize 40, 20, 10.
        switch (scale){
            case 1:{
                dataPointRadius = 5;
                cctTextSize = 20;
                labelloc=20;
                charTextSize=36;
                xcharloc=20;
                ycharloc=30;
                headsize=40;
                break;
            }
            case 2:{
                dataPointRadius = 3;
                cctTextSize = 12;
                labelloc=10;
                charTextSize=18;
                xcharloc=10;
                ycharloc=15;
                headsize=20;
                break;
            }
            case 4: {
                dataPointRadius = 2;
                cctTextSize = 6;
                labelloc=5;
                charTextSize=9;
                xcharloc=5;
                ycharloc=7;
                headsize=10;
                break;
            }
            default: {
                break;
            }
        }
        dataPointColor = Color.YELLOW;
        mBackgroundBitmap = backgroundBitmap;
        dataCCT=0;
        drawCharLabel=false;
        drawCCTLabel=true;
        drawEmail=false;

    }
    /**
     Return the data points of the chart as (x, y) pairs
     @return the ArrayList instance consists of the (x, y) points of the sample data
     */
    public ArrayList<PointF> getTargetPoints() {
        ArrayList<PointF> targetPoints = new ArrayList<PointF>();
        // Reads the data source directly rather than mDataCache, so it reflects current source
        // values; even indexes are x and odd ones y, so 6 values give 3 points.
        for (int i = 0; i < mDataSource.numberOfDataPoints(this); i+=2) {
            targetPoints.add(new PointF(mDataSource.valueAtIndex(this,i),mDataSource.valueAtIndex(this,i+1)));
        }

        return targetPoints;
    }


    abstract protected PointF canvasPointForDataPoint(PointF dataPoint);
    public boolean drawCharLabel = false;
    public boolean drawCCTLabel = true;
    public boolean drawEmail = false;
    /**
     * Fills the whole bitmap before the background is drawn; the transparent default leaves the
     * margins around the square see-through.
     */
    public int dataColor = Color.TRANSPARENT;
    @Override
    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(dataColor);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        int minSize=Math.min(width,height);
        int sidelen=minSize-headsize;
        int startX,startY;
        // With drawEmail the square sits on the bottom edge, otherwise it is centred vertically.
        // E.g. 600x800 at scale 1: sidelen 800 becomes 600 - 40 = 560, startX 20, startY 240 or
        // 120.
        if (drawEmail) {
            startX=headsize/2;
            startY=height-sidelen;
        }
        else {
            startX=headsize/2;
            startY=(height-sidelen)/2;
        }
        // A null source rect scales the whole background bitmap into the square.
        canvas.drawBitmap(mBackgroundBitmap, null, new Rect(startX, startY, startX+sidelen, startY+sidelen), bitmapPaint);

        // Draw data points

        drawDataPoints(canvas);
        // Points and labels come after the background so they sit on top; the CCT label is placed
        // from the square's top edge.
        if (drawCCTLabel) {
            drawCCTLabel(canvas,startY);
        }
        if (drawCharLabel) drawCharLabel(canvas);
        return bitmap;
    }

    // ----------------------------------------------------------------------------------------------------------------
    /* Private routines */
    // ----------------------------------------------------------------------------------------------------------------

    private void drawDataPoints(Canvas canvas) {
        // Draw data points
        float radius;
        // Outside drawEmail the radius is enlarged: scale 1 gives (5 - 1) * 2 = 8 px, scale 4
        // gives 2 px.
        if (drawEmail)
            radius  = dataPointRadius;
        else
            radius = (dataPointRadius - 1) * 2;

        // Special group 0 holds pair indexes, meaning point numbers and not cache offsets, so i /
        // 2 is compared below.
        ArrayList<Integer> outOfRangeIndexes =  mDataSource.indexesForSpecialGroup(this, 0);

        Paint paint = new Paint();

        // Steps through the cache two values at a time, so i / 2 is the point number.
        for (int i = 0; i < mDataCache.size(); i+=2) {
            PointF point = canvasPointForDataPoint(new PointF(mDataCache.get(i), mDataCache.get(i + 1)));

            paint.setStyle(Paint.Style.FILL);

            if (outOfRangeIndexes.contains(i/2))
                paint.setColor(Color.RED);
            else
                paint.setColor(dataPointColor);

            canvas.drawCircle((float)point.x, (float)point.y, radius, paint);

            // The same Paint draws a 1 px black outline over the fill, so style and color are set
            // again at the top of each iteration.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.BLACK);

            canvas.drawCircle((float)point.x, (float)point.y, radius, paint);
        }
    }
    private void drawCCTLabel(Canvas canvas,int starty) {
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(cctTextSize);
        String dataText = String.format(cctStringFormat, (int) dataCCT);
        // x backs off half the text size per character from the right edge: cctTextSize 20 and
        // "CCT = 6500K" (11 characters) give width - 110, where the text is centred. y sits
        // labelloc above the square.
        Point point = new Point(width - cctTextSize/2 * dataText.length(), starty - labelloc);
        canvas.drawText(dataText, point.x, point.y, labelPaint);
    }

    private void drawCharLabel(Canvas canvas) {
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(charTextSize);
        String dataText = charLabel;
        // Drawn left-aligned with its baseline at (xcharloc, ycharloc), whatever the square's
        // position.
        canvas.drawText(dataText, xcharloc, ycharloc, labelPaint);
    }

    private void drawFocusPoints(Canvas canvas)
    {
        float radius = dataPointRadius *3;
        ArrayList<Integer> outOfRangeIndexes =  mDataSource.indexesForSpecialGroup(this, 1);
        Paint paint = new Paint();
        if(outOfRangeIndexes.size() > 0){
            int listIndex = outOfRangeIndexes.get(0);
            PointF point = canvasPointForDataPoint(new PointF(mDataCache.get(listIndex), mDataCache.get(listIndex + 1)));
            if(mDataCache.size() == 2)
                paint.setColor(Color.BLACK);
            else
                paint.setColor(Color.BLUE);
            canvas.drawCircle((float)point.x, (float)point.y, radius, paint);
        }

    }
}
