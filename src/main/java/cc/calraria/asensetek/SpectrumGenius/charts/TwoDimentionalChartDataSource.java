package cc.calraria.asensetek.SpectrumGenius.charts;

/**
 * Two dimentional chart data source. Data is packaged as y values, the x value is equal to 
 * index of y value in array. X value labels/units can be got from any where.
 */
public abstract class TwoDimentionalChartDataSource extends BaseChartDataSource
{
    public String xAxisUnitLabel(TwoDimentionalChart chart)
    {
        return "";
    }

	public String yAxisUnitLabel(TwoDimentionalChart chart)
	{
		return "";
	}
}
