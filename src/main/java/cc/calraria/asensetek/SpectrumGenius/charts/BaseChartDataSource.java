/*
 * Supplies default chart-source behaviour around two abstract members, the point count and the
 * value at an index. It gives one special group, number 0, holding every point, random colors,
 * labels built from values and empty titles.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

abstract public class BaseChartDataSource implements ChartDataSource {
    abstract public int numberOfDataPoints(Chart chart);
    abstract public double valueAtIndex(Chart chart, int index);

    /**
     * Picks a new random opaque color on each call, so the same index can change color between
     * draws.
     */
    @Override
    public int colorForIndex(Chart chart, int index) {
        Random rand = new Random();
        return Color.argb(0xff, rand.nextInt(256), rand.nextInt(256),
                rand.nextInt(256));
    }

    @Override
    public String xLabelForIndex(Chart chart, int index) {
        return "" + valueAtIndex(chart, index);
    }

    @Override
    public int numberOfSpecialGroups(Chart chart) {
        return 1;
    }

    /**
     * Group 0 lists indices 0 to count-1; any other group gets an empty list, so group 1 with 3
     * points gives [].
     */
    @Override
    public ArrayList<Integer> indexesForSpecialGroup(Chart chart, int index) {
        ArrayList<Integer> indices = new ArrayList<Integer>();
        if (index == 0) {
            for (int i = 0; i < numberOfDataPoints(chart); ++i) {
                indices.add(i);
            }
        }
        return indices;
    }

    @Override
    public int groupOfDataPointIndex(int dataPointIndex) {
        return 0;
    }

    @Override
    public String titleForIndex(Chart chart, int index) {
        return "";
    }
}
