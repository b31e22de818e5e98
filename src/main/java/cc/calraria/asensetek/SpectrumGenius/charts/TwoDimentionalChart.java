/*
 * Base for single-series line charts whose cached y values are plotted against their index.
 * reloadData raises maxYValue from the data. drawAxis splits the range from minYValue to maxYValue
 * into ten rounded steps and sets maxY from them. canvasPointForDataPoint maps values between
 * minYValue and maxY onto the canvas. Within this class maxY is assigned only by drawAxis, so
 * points should be mapped after it runs. Here mCanvasOrigin.y is a margin measured up from the
 * bottom edge.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;

public abstract class TwoDimentionalChart extends Chart
{
	public double maxY;
	/**
	 * Minimum point count the x axis is laid out for, so a short series is not stretched across
	 * the whole width.
	 */
	public int maxXCount;
	/**
	 * Only grows in reloadData because it takes the max with its previous value, so it keeps an
	 * earlier larger top after the data shrinks.
	 */
	public double maxYValue;
	public double minYValue;
	public boolean shouldAutoAdjustMaxY = true;
	
	public TwoDimentionalChart(int width, int height, TwoDimentionalChartDataSource dataSource)
	{
		super(width, height, dataSource);
	}

    public void reloadData()
    {
    	super.reloadData();
    	// Starts from the most negative double, so all-negative data yields its real maximum.
    	double max = -Double.MAX_VALUE;
    	for (Double data : mDataCache)
    	{
    		max = Math.max(max, data);
    	}
    	//Find next appropriate multiplier as maxYValue, in order to draw tick mark
    	double barHeight = max/10;
    	// Maxima of 10 or more round up to a multiple of 10, e.g. 47 gives 4.7, ceil 5, top 50;
    	// smaller maxima are used as they are. An empty cache leaves maxYValue unchanged.
    	if (barHeight < 1.0)
		{
    		maxYValue = Math.max(maxYValue, max);
		}
    	else
		{
			double newBarHeight = Math.ceil(barHeight);
			maxYValue = Math.max(maxYValue, newBarHeight * 10);
		}
    }

	protected PointF canvasPointForDataPointAtIndex(int index)
	{
        PointF point = new PointF(index, mDataCache.get(index));
        return canvasPointForDataPoint(point);
	}
	
	/**
	 * Divides by count minus 1 so index 0 sits at the left edge and the last index at the right
	 * edge. y puts minYValue on the bottom margin and maxY at the canvas top.
	 */
	protected PointF canvasPointForDataPoint(PointF point)
	{
		double x = getCanvasWidth() * point.x / (Math.max(mDataCache.size(), maxXCount) - 1) + mCanvasOrigin.x;
		double y = height - mCanvasOrigin.y - (point.y-minYValue)/(maxY-minYValue) * getCanvasHeight();
		return new PointF(x, y);
	}

    protected void drawAxis(Canvas canvas)
    {
    	int labelSize = 15;
		float pxlabelSize = pixelsFromDp(labelSize);
    	Paint paint = new Paint();
    	paint.setColor(textColor);
    	paint.setTextSize(pxlabelSize);
    	paint.setTextAlign(Align.RIGHT);
    	double range = maxYValue - minYValue;
    	int steps = 10;
    	// The step is range/10 rounded up to hundredths, e.g. range 0.73 gives 0.073, 7.3 rounds
    	// up to 8, step 0.08, so maxY = min + 0.8.
    	double stepValue = Math.ceil(range/steps*100)/100;
    	// The axis top is ten steps above the minimum, as the tick labels below read.
    	if(minYValue<1.0)
    	{
    		maxY = steps*stepValue+minYValue;
    	}else{
    		maxY = steps*stepValue+minYValue;
    	}
    	
    	for(int i=0;i<=steps;i++)
    	{
    		double y = minYValue + i*stepValue;
    		String number;
    		// A step of exactly 1.0 or less prints three decimals.
    		if(stepValue>1.0)
    		{
    			number = String.format("%.0f", y);
    		}
    		else
			{
				number = String.format("%.3f", y);
			}
    		// Labels sit at equal tenths of the canvas height from the bottom, shifted down by
    		// half the text size to centre them on the grid lines.
    		canvas.drawText(number, (float)(mCanvasOrigin.x-10), (float)(height-mCanvasOrigin.y-(i/10f*getCanvasHeight())+pxlabelSize/2f), paint);
    	}

        TwoDimentionalChartDataSource dataSource = (TwoDimentionalChartDataSource)mDataSource;
        String yUnitLabel = dataSource.yAxisUnitLabel(this);
        if (yUnitLabel != null && yUnitLabel.length() > 0)
		{
			double x = mCanvasOrigin.x-10;
            // Unit labels longer than 8 characters drop from 15dp to 8dp text; both sizes are
            // drawn at a fixed y of 50.
            if (yUnitLabel.length() > 8)
            {
            	Paint smallPaint = new Paint();
            	smallPaint.setColor(textColor);
            	smallPaint.setTextSize(pixelsFromDp(8));
            	smallPaint.setTextAlign(Align.RIGHT);
            	canvas.drawText(yUnitLabel, (float)x, 50, smallPaint);
			}
            else
			{
				canvas.drawText(yUnitLabel, (float)x, 50, paint);
			}
		}
        String xUnitLabel = dataSource.xAxisUnitLabel(this);
        if (xUnitLabel != null && xUnitLabel.length() > 0)
		{
			canvas.drawText(xUnitLabel, (float)(mCanvasOrigin.x+getCanvasWidth()), (float)(getCanvasHeight()+5), paint);
		}
    }

	protected void drawGrid(Canvas canvas)
	{
		Path path = new Path();
		// Eleven dashed lines at the same tenths as the tick labels, independent of the data
		// values.
		for (int index = 0; index <= 10; index++)
		{
			PointF beginPointF = new PointF(mCanvasOrigin.x, (float)(height-mCanvasOrigin.y-(index/10f*getCanvasHeight())));
			PointF endPointF = new PointF((float)(mCanvasOrigin.x+getCanvasWidth()), (float)(height-mCanvasOrigin.y-(index/10f*getCanvasHeight())));
			path.moveTo((float) beginPointF.x, (float) beginPointF.y);
			path.lineTo((float) endPointF.x, (float) endPointF.y);
		}
				
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.parseColor("#FFAAAAAA"));
		PathEffect effect = new DashPathEffect(new float[] {10, 10}, 0);
		paint.setPathEffect(effect);
		canvas.drawPath(path, paint);
		
		// The solid darker axes are drawn after the grid, so they cover the dashed line at the
		// bottom edge.
		path = new Path();
		path.moveTo((float)mCanvasOrigin.x, (float)(height-mCanvasOrigin.y-getCanvasHeight()));
		path.lineTo((float)(mCanvasOrigin.x), (float) (height-mCanvasOrigin.y));
		path.lineTo((float)(mCanvasOrigin.x+getCanvasWidth()), (float) (height-mCanvasOrigin.y));
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.parseColor("#FF555555"));
		canvas.drawPath(path, paint);
	}
}
