/*
 * Interface that charts query for values, groups, colors, labels, titles, point counts and special
 * index groups.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import java.util.ArrayList;

public interface ChartDataSource {
    public double valueAtIndex(Chart chart, int index);
    public int groupOfDataPointIndex(int index);
    public int colorForIndex(Chart chart, int index);
    public String xLabelForIndex(Chart chart, int index);
    public String titleForIndex(Chart chart, int index);
    public int numberOfDataPoints(Chart chart);
    public int numberOfSpecialGroups(Chart chart);
    /**
     * Returns the indexes marked by special group number group; CIEChart reads group 0 as point
     * numbers.
     */
    public ArrayList<Integer> indexesForSpecialGroup(Chart chart, int group);
}
