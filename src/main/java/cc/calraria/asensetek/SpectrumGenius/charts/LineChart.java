/*
 * Draws a line graph of the cached data series into a new bitmap, using the plotting helpers
 * inherited from TwoDimentionalChart. draw() optionally paints a black background, then stacks the
 * grid, cyan limit lines, a vertical indicator, a row of max/average/min statistics at the top,
 * the axes, point markers, and finally the white data line, so the line sits above everything
 * else. The captions and optional limits come from the constructor, and the decimal count comes
 * from a public field. Every pass reads the same inherited data cache, and several of them return
 * early when it holds too few points.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public class LineChart extends TwoDimentionalChart {
	public double filterHigh;
	public double filterLow;

	public int indicatorLineIndex = 0;
	public float indicatorLineWidth = 5;
	public int indicatorLineColor = Color.RED;
	public float statisticsLabelHeight = 100;
	public boolean showIndicatorLine = true;
	public int dataPointRadius = 4;
    public float lineWidth = 5;
    public int lineColor = Color.YELLOW;
	public String title = "";
	public String valueFormat = "%0.0f";

  public int numberOfDecimals = 0;
    /**
     * These are data-space values for the optional cyan limit lines; null means that line is not
     * drawn.
     */
    public Float mUpperLimit = null;
	public Float mLowerLimit = null;
    public boolean mFill = false;
    public String mMax = null;
	public String mAvg = null;
	public String mMin = null;

  
    /**
     * maxCaption, avgCaption and minCaption are the statistics row's caption texts, not values.
     */
    public LineChart(int width, int height, TwoDimentionalChartDataSource dataSource, String maxCaption, String avgCaption, String minCaption, Float upperLimit, Float lowerLimit) {
        super(width, height, dataSource);

        mMax = maxCaption;
        mAvg = avgCaption;
        mMin = minCaption;

    	mUpperLimit = upperLimit;
		mLowerLimit = lowerLimit;

        // Leaves 160 pixels on the left and 100 at the bottom; getCanvasHeight and the indicator
        // line both measure the plot from this origin.
        mCanvasOrigin = new PointF(160, 100 );

        this.textColor = Color.WHITE;
    }

    public Bitmap draw() {
    	
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); 
        // Without mFill no background is painted, and only the chart layers drawn below cover the
        // new bitmap.
        if(mFill)
        {
            Rect rect = new Rect(0,0,width,height);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect,paint);
        }
        drawGrid(canvas);
        drawLimitLines(canvas);
        drawIndicatorLine(canvas);
        drawStatsLabel(canvas);
        drawAxis(canvas);
        drawMaxMinPoint(canvas);
        // Drawn last so the connecting line stays on top of the dots from drawMaxMinPoint.
        drawDataLine(canvas);

        return bitmap;
    }

    protected double getCanvasHeight() {
        // Plot height excludes both the origin's bottom band and the statistics row reserved at
        // the top; e.g. height 600, origin.y 100 and a 100-pixel stats row leave 400.
        return (height - mCanvasOrigin.y - statisticsLabelHeight);
    }

    private void drawStatsLabel(Canvas canvas) {
        float fontSize = Chart.pixelsFromDp(15);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(fontSize);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);

    	// Returns before reading index 0, so an empty cache draws nothing and the paint set up
    	// above is discarded.
    	if (mDataCache.size() <= 0) {
    		return;
    	}

        // Max, min and sum are seeded from the first value, so the loop starts at index 1 and
        // counts every value once.
        double max = mDataCache.get(0);
        double min = max;
        double sum = max;
        
        for (int i = 1; i < mDataCache.size(); ++i) {
        	max = Math.max(max, mDataCache.get(i));
        	min = Math.min(min, mDataCache.get(i));
        	sum += mDataCache.get(i);
        }
        
        double avg = sum / mDataCache.size();

        // Three equal cells span from 120 pixels left of the plot origin to origin.x plus the
        // canvas width; each caption is centered in its cell and vertically in the middle of the
        // stats band.
        double btnW = (getCanvasWidth() + 120) / 3;
        double centerX = mCanvasOrigin.x - 120 + btnW / 2;
        double centerY = statisticsLabelHeight / 2;
		// The format is built at run time: numberOfDecimals 2 gives "%.2f", so 3.14159 prints as
		// 3.14.
		String stringFormat = String.format("%%.%df", numberOfDecimals);

        paint.setColor(Color.BLUE);
        canvas.drawText(mMax + ": " + String.format(stringFormat, max), (float)centerX, (float)centerY, paint);
        centerX += btnW;
        paint.setColor(Color.YELLOW);
        canvas.drawText("  " + mAvg + ": " + String.format(stringFormat, avg), (float)centerX, (float)centerY, paint);
        centerX += btnW;
        paint.setColor(Color.RED);
        canvas.drawText("  " + mMin + ": " + String.format(stringFormat, min), (float)centerX, (float)centerY, paint);
    }

	private void drawTitleLabel(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		paint.setTextSize(Chart.pixelsFromDp(30));
		paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.RIGHT);

        canvas.drawText(title, width - 10, (float)(height - mCanvasOrigin.y - 10), paint);
    }

	private void drawMaxMinPoint(Canvas canvas) {
		// With fewer than two points, neither the markers nor the green midline is drawn.
		if (mDataCache.size() < 2) {
			return;
		}
    	// min and max track canvas positions, not data values: max is the point with the largest y
    	// (lowest on screen) and min the smallest, and the strict comparisons keep the first point
    	// of any tie.
    	PointF min = canvasPointForDataPointAtIndex(0);
    	PointF max = min;

    	for (int i = 0; i < mDataCache.size(); ++i) {
            PointF point = canvasPointForDataPointAtIndex(i);

        	if (point.y > max.y) {
            	max = point;
            }
            if (point.y < min.y) {
            	min = point;
            }

            // Every point first gets a white dot; the red and blue dots drawn after the loop then
            // cover the two extremes.
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((int)point.x, (int)point.y, 12, linePaint);

        }

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((int)min.x, (int)min.y, 12, linePaint);

        Paint linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint2.setColor(Color.BLUE);
        linePaint2.setStyle(Paint.Style.FILL);
        canvas.drawCircle((int)max.x, (int)max.y, 12, linePaint2);

		Paint linePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint3.setStyle(Paint.Style.STROKE);
		linePaint3.setStrokeWidth(lineWidth);
		linePaint3.setColor(Color.GREEN);
		// The green line sits at the vertical midpoint of the two extreme points, e.g. y 120 and
		// 380 give 250, and runs from the plot origin for a full bitmap width.
		canvas.drawLine((float)mCanvasOrigin.x , (float)(min.y + max.y) /2, (float)mCanvasOrigin.x + (float)width, (float)(min.y + max.y) /2, linePaint3);

    }

    private void drawDataLine(Canvas canvas) {

    	Path path = new Path();
        // With fewer than two points the path stays empty, so the drawPath call below paints
        // nothing.
        if (mDataCache.size() > 1) {
        	
            PointF point = canvasPointForDataPointAtIndex(0);
            path.moveTo((float)point.x, (float)point.y);
            
            for (int i = 1; i < mDataCache.size(); ++i) {
                point = canvasPointForDataPointAtIndex(i);
                path.lineTo((float)point.x, (float)point.y);
            }
        }
        
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        canvas.drawPath(path, linePaint);
    }

	private void drawLimitLines(Canvas canvas) {
        // Skipped with fewer than two points, the same threshold drawMaxMinPoint uses.
        if (mDataCache.size() < 2) return;

		if (mUpperLimit != null) {
			// Only the y of the mapped limit is used: each limit becomes a horizontal line from
			// the plot origin across a full bitmap width.
			PointF pointLeft = canvasPointForDataPoint(new PointF(0, mUpperLimit));
			Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(lineWidth);
			linePaint.setColor(Color.CYAN);
			canvas.drawLine((float)mCanvasOrigin.x , (float)pointLeft.y, (float)(mCanvasOrigin.x) + width, (float)pointLeft.y, linePaint);
		}

		if (mLowerLimit != null) {
			PointF pointLeft = canvasPointForDataPoint(new PointF(0, mLowerLimit));
			Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(3);
			linePaint.setColor(Color.CYAN);
			canvas.drawLine((float)mCanvasOrigin.x , (float)pointLeft.y, (float)(mCanvasOrigin.x) + width, (float)pointLeft.y, linePaint);
		}
    }
    
    private void drawIndicatorLine(Canvas canvas) {

    	// An out-of-range index, which includes any index when the cache is empty, draws nothing.
    	if (indicatorLineIndex < 0 || indicatorLineIndex >= mDataCache.size()) {
    		return;
    	}
    	
    	PointF indicatorLinePoint = canvasPointForDataPointAtIndex(indicatorLineIndex);
    	
    	Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(indicatorLineWidth);
        linePaint.setColor(indicatorLineColor);
        // The line spans the whole plot height, from statisticsLabelHeight down to height -
        // origin.y; e.g. 100 to 500 for a 600-pixel bitmap with origin.y 100.
        canvas.drawLine((float)indicatorLinePoint.x , (float)(height - mCanvasOrigin.y - getCanvasHeight()), 
        		(float)indicatorLinePoint.x, (float)(height - mCanvasOrigin.y), linePaint);
    }
}
