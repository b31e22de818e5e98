/*
 * Draws a radar chart with one spoke per cached value into a new black bitmap. draw() layers
 * concentric rings and spokes, a filled polygon joining each value's point on its spoke,
 * multi-line spoke titles from the data source, and an Ra/Re summary at the top right. Every
 * position comes from pointForValueAtSpoke, which maps a fraction of the radius and a spoke index
 * to pixels around the bitmap center. Values are therefore expected as fractions, where 1 reaches
 * the outer ring.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;

public class RadarChart extends Chart {
    public int ringColor = Color.BLACK;
    public int spokeColor = Color.BLACK;
    public int dataRingStrokeColor = Color.BLACK;
    public int dataRingFillColor = Color.argb(0x80, 0xFF, 0x00, 0x00);
    private final String raStringFormat = "Ra = %d";
    private final String reStringFormat = "Re = %d";
    public int raColor = Color.YELLOW;

    public int numberOfRings = 5;
    /**
     * Extra angle in radians added to every spoke.
     */
    public float rotation = 0;
    public float radius;

    public float dataRingWidth = 2;
    /**
     * Labels sit at 110% of the radius, just outside the outer ring.
     */
    public float labelRingPosition = 1.10f;
    public int labelTextSize = 30;

    public RadarChart(int width, int height, ChartDataSource dataSource) {
        super(width, height, dataSource);
        // Integer division comes first, so a 600 by 500 bitmap gives 250 - 20 = 230.
        radius = Math.min(width, height) / 2 - 20;
    }

    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        drawGrid(canvas);
        drawDataPointRing(canvas);
        drawLabels(canvas);
        drawRaLabels(canvas);

        return bitmap;
    }

    // spokes start at the top (-90 degrees) and go clockwise, one per data value
    private Point pointForValueAtSpoke(double value, int spokeNumber) {
        // With radius 230 on a 600 by 500 bitmap, value 1 at spoke 0 gives angle -π/2 and lands at
        // (300, 20); spoke index count wraps to the same angle as spoke 0, and coordinates are
        // truncated to int.
        double rotationOffset =  - Math.PI / 2f;
        double theta = rotation + rotationOffset;
        int spokeCount = mDataCache.size();

        double r = radius * value;
        double spokeAngle = spokeNumber * (2 * Math.PI) / spokeCount + theta;
        double x = r * Math.cos(spokeAngle);
        double y = value * radius * Math.sin(spokeAngle);
        return new Point((int)(width / 2 + x), (int)(height / 2 + y));
    }

    private void drawGrid(Canvas canvas) {
        Paint linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#ff0000"));

        int rings = numberOfRings;
        int spokes = mDataCache.size();

        Point p;
        Path path = new Path();
        
        // Each ring is a polygon at i / rings of the radius, e.g. 0.2 to 1.0 for 5 rings; the
        // inner loop runs up to spokes inclusive, so its last segment returns to spoke 0 and
        // closes the ring.
        for (int i = 1; i <= rings; ++i) {
            double levelPercent = (double)i / rings;

            p = pointForValueAtSpoke(levelPercent, 0);
            path.moveTo(p.x, p.y);
            
            for (int ii = 1; ii <= spokes; ++ii) {
                p = pointForValueAtSpoke(levelPercent, ii);
                path.lineTo(p.x, p.y);
            }
        }
        // Spokes run from the center to the outer ring; index spokes draws the same line as index
        // 0, so starting at 1 still covers every spoke once.
        for (int i = 1; i <= spokes; ++i) {
            p = pointForValueAtSpoke(0f, i);
            path.moveTo(p.x, p.y);
            p = pointForValueAtSpoke(1.0f, i);
            path.lineTo(p.x, p.y);
        }

        // Rings and spokes share one path and are drawn in a single ringColor stroke at the data
        // ring width.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dataRingWidth);
        paint.setColor(ringColor);
        canvas.drawPath(path, paint);


    }

    private void drawDataPointRing(Canvas canvas) {
        Path ringPath = new Path();
        // we need at least 3 points to form an area
        if (mDataCache.size() >= 3) {
            Point p;
            p = pointForValueAtSpoke(mDataCache.get(0), 0);
            ringPath.moveTo(p.x, p.y);

            for (int i = 1; i < mDataCache.size(); ++i) {
                p = pointForValueAtSpoke(mDataCache.get(i), i);
                ringPath.lineTo(p.x, p.y);
            }
            // Closing joins the last value's point back to the first, giving the polygon its final
            // edge.
            ringPath.close();
        }

        // With fewer than three values ringPath is empty and both draws paint nothing; otherwise
        // the fill goes first, so the double-width outline stays visible on top.
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(dataRingFillColor);
        canvas.drawPath(ringPath, fillPaint);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dataRingWidth * 2);
        strokePaint.setColor(dataRingStrokeColor);
        canvas.drawPath(ringPath, strokePaint);
    }

    private void drawLabels(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        
        for (int i = 0; i < mDataCache.size(); ++i) {

            // A title can span several lines: the first uses the full labelTextSize and the rest
            // three quarters of it (30 becomes 22 through integer division), each line dropped by
            // one labelTextSize below the label point.
            String lines[] = mDataSource.titleForIndex(this, i).split("\n");

            float textY =  labelTextSize ;

            for (int ii = 0; ii < lines.length; ++ii) {
                int textSize = labelTextSize;
                if (ii != 0) {
                    textSize = textSize * 3 / 4;
                }
                paint.setTextSize(textSize);
                Point p;
                p = pointForValueAtSpoke(labelRingPosition, i);
                canvas.drawText(lines[ii], p.x, p.y + ii * textY, paint);

            }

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
        // Ra is the mean of the first eight values (0 if fewer exist) and Re is the sum divided by
        // 15; each is shown as a rounded percent.
        for(int i=0;i<mDataCache.size();++i){
            re += mDataCache.get(i);
            if(i == 7)
                ra = re/8;
        }
        String raString = String.format(raStringFormat , Math.round(ra * 100));
        // The text is centered at width minus its length times the text size, e.g. 7 characters at
        // size 30 puts it at width - 210.
        Point position = new Point(width-raString.length()*labelTextSize, labelTextSize - 5);
        canvas.drawText(raString, position.x, position.y, paint);

        String reString = String.format(reStringFormat , Math.round(re/15 * 100));
        position = new Point(width-reString.length()*labelTextSize, labelTextSize +35);
        canvas.drawText(reString, position.x, position.y, paint);
    }
}
