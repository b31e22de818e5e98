/*
 * Draws the IEC-SDCM chart for the measurements passed in the fragment arguments under
 * "measurements", redrawing it whenever the layout changes or the user picks a CCT. onCreateView
 * copies the measurements, picks the starting ellipse by majority vote over each point's closest
 * ellipse, and stores their mean temperature. Each redraw builds a square SDCMChart from the
 * layout's current size, hands it the inner DataSource, and shows the returned bitmap in the image
 * view. The action text opens a popup of six CCT values whose item ids drive onMenuItemClick. The
 * layout listener added in onCreateView is removed again in onStop.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.PointF;
import cc.calraria.asensetek.SpectrumGenius.charts.SDCMChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SDCMGraphFragment extends Fragment implements android.view.ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
    private static final String TAG = "SDCMGraphFragment";

    /**
     * Starting value only; onCreateView always overwrites it with the majority ellipse of the
     * measurements.
     */
    private SDCMChart.EllipseType mActiveEllipseType = SDCMChart.EllipseType.E2700K;
    private Measurement []mMeasurements;
    private RelativeLayout mLayout;
    private ImageView mImageView;
    private int mSelectedMeasurementId;
    /**
     * Mean of the measurements' temperatures, handed to the chart as dataCCT on every redraw.
     */
    private float mAverageCCT;

    public SDCMGraphFragment()
    {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle arguments = getArguments();
        // The array arrives typed as Parcelable[], so a cast to Measurement[] would fail at
        // runtime; System.arraycopy instead checks each element as it stores it into the
        // Measurement array.
        Parcelable []parcelables = arguments.getParcelableArray("measurements");
        mMeasurements = new Measurement[parcelables.length];
        System.arraycopy(parcelables, 0, mMeasurements, 0, parcelables.length);

        mLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_graph, container, false);
        // At this point the layout has no size yet, so the first drawing waits for the global
        // layout callback, which supplies real width and height.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mImageView = mLayout.findViewById(R.id.imageview);
        // Requires at least one measurement, because getActiveEllipseType reads index 0.
        mActiveEllipseType = getActiveEllipseType(mMeasurements);
        mAverageCCT = getAverageCCT(mMeasurements);

        String param = S.localizedNameForParam(activity, "IEC-SDCM");
        TextView textView = mLayout.findViewById(R.id.title_textview);
        textView.setText(param);

        textView = mLayout.findViewById(R.id.action_textview);
        textView.setText(R.string.label_select_cct);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(this);
        return mLayout;
    }

    @Override
    public void onStop() {
        // onCreateView registers the listener again whenever the view is recreated, so each
        // registration has a matching removal.
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        redrawChart();
     }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Ids 0 to 5 are the ones onClick gives its menu items; an id outside that range keeps the
        // current ellipse but still redraws.
        switch (item.getItemId()) {
            case 0:
                mActiveEllipseType = SDCMChart.EllipseType.E2700K;
                break;
            case 1:
                mActiveEllipseType = SDCMChart.EllipseType.E3000K;
                break;
            case 2:
                mActiveEllipseType = SDCMChart.EllipseType.E3500K;
                break;
            case 3:
                mActiveEllipseType = SDCMChart.EllipseType.E4000K;
                break;
            case 4:
                mActiveEllipseType = SDCMChart.EllipseType.E5000K;
                break;
            case 5:
                mActiveEllipseType = SDCMChart.EllipseType.E6500K;
                break;
        }
        redrawChart();
        return true;
    }

    @Override
    public void onClick(View view) {
        // The menu is rebuilt on each click, with each item's id equal to its order, so 0 means
        // 2700K and 5 means 6500K.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, 0, "2700K");
        menu.add(Menu.NONE, 1, 1, "3000K");
        menu.add(Menu.NONE, 2, 2, "3500K");
        menu.add(Menu.NONE, 3, 3, "4000K");
        menu.add(Menu.NONE, 4, 4, "5000K");
        menu.add(Menu.NONE, 5, 5, "6500K");
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void redrawChart() {
        int width = mLayout.getWidth();
        int height = mLayout.getHeight();

        // The chart is square and sized to the shorter side, e.g. a 1080 by 1500 layout gives a
        // 1080 by 1080 chart.
        int minSize = Math.min(width, height);
        // A new chart and bitmap are built on every redraw, so the ellipse and CCT always reflect
        // the current fields.
        SDCMChart chart = new SDCMChart(minSize, minSize, new DataSource());
        chart.activeEllipseType = mActiveEllipseType;
        chart.dataCCT = mAverageCCT;
        Bitmap bitmap = chart.draw();
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Counts how many measurements fall closest to each ellipse and returns the most frequent one.
     * Because the test is strictly greater, a tie goes to the type that reached the top count
     * first: for closest types A, B, A, B the counts go A1, B1, A2, B2 and A is returned.
     */
    private SDCMChart.EllipseType getActiveEllipseType(Measurement []measurements) {
        HashMap<SDCMChart.EllipseType, Integer> ellipseTypeCount = new HashMap<SDCMChart.EllipseType, Integer>();
        SDCMChart.EllipseType activeEllipseType = SDCMChart.closestEllipseForPoint(new PointF(measurements[0].getValueForKey("CIE1931x"), measurements[0].getValueForKey("CIE1931y")));
        int maxCount = 0;
        for (int i = 0 ; i < measurements.length; ++i) {
            PointF pointF = new PointF(measurements[i].getValueForKey("CIE1931x"), measurements[i].getValueForKey("CIE1931y"));
            SDCMChart.EllipseType ellipseType = SDCMChart.closestEllipseForPoint(pointF);
            int ellipseCount = 0;
            if (ellipseTypeCount.get(ellipseType) != null) {
                ellipseCount = ellipseTypeCount.get(ellipseType);
            }
            ellipseCount += 1;
            ellipseTypeCount.put(ellipseType, ellipseCount);
            if (ellipseCount > maxCount) {
                activeEllipseType = ellipseType;
                maxCount = ellipseCount;
            }
        }
        return activeEllipseType;

    }

    /**
     * Arithmetic mean of getTemperature, e.g. 2700 and 3300 give 3000.
     */
    private float getAverageCCT(Measurement []measurements) {
        float total = 0;
        for (int i = 0 ;i < measurements.length ; ++i) {
            total += measurements[i].getTemperature();
        }
        return total / measurements.length;
    }

    /**
     * Serves the chart two values per measurement, so with n measurements data indexes run from 0
     * to 2n-1.
     */
    private class DataSource extends TwoDimentionalChartDataSource {
        public int numberOfDataPoints(Chart chart) {
            return mMeasurements.length * 2;
        }
        /**
         * Example: index 5 reads measurement 2 and returns its CIE1931y.
         */
        public double valueAtIndex(Chart chart, int index) {
            // even indexes hold x, odd indexes hold y of the same measurement
            Measurement measurement = mMeasurements[index / 2];
            return measurement.getValueForKey(index % 2 == 0 ? "CIE1931x" : "CIE1931y");
        }
        public int numberOfSpecialGroups(Chart chart) {
            return 2;
        }
        /**
         * Both groups get the same list, ignoring groupIndex: measurement indexes 0 to n-1, not
         * the 0 to 2n-1 data indexes.
         */
        public ArrayList<Integer> indexesForSpecialGroup(Chart chart, int groupIndex) {
            ArrayList<Integer> integers = new ArrayList<Integer>();
            for (int i = 0 ; i < mMeasurements.length ; ++i) {
                integers.add(i);
            }
            return integers;
        }
    }

}
