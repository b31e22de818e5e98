/*
 * Displays the R1~R15 values of the first measurement in the "measurements" argument array as
 * either a histogram or a radar chart. The chart is drawn to a bitmap and set as an image view
 * background. Charts need the layout's real dimensions, so onCreateView registers a global layout
 * listener whose callback builds any missing chart and redraws; onStop unregisters it. The action
 * label opens a popup menu whose item ids 0 and 1 choose the chart type, and that choice is kept
 * in a static field shared by all instances.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.HistogramChart;
import cc.calraria.asensetek.SpectrumGenius.charts.RadarChart;

public class RadarChartFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "RadarChartFragment";
    /**
     * Holds the localized label of the chosen chart, which redrawChart compares by string
     * equality; being static, the choice survives recreation of the fragment and is set to the
     * histogram label only while it is unset.
     */
    private static String mActiveChartType;
    private Measurement mMeasurement;
    private RelativeLayout mLayout;
    private HistogramChart mHistogramChart;
    private RadarChart mRadarChart;
    private ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle arguments = getArguments();
        Parcelable[] parcelables = arguments.getParcelableArray("measurements");
        // Only element 0 is read, so the array must hold at least one measurement.
        mMeasurement = (Measurement) parcelables[0];
        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_graph, container, false);
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mImageView = mLayout.findViewById(R.id.imageview);
        TextView titleTextView = mLayout.findViewById(R.id.title_textview);
        titleTextView.setText(S.localizedNameForParam(activity, "R1~R15"));
        TextView actionTextView = mLayout.findViewById(R.id.action_textview);
        actionTextView.setText(R.string.label_select_type);
        actionTextView.setVisibility(View.VISIBLE);
        actionTextView.setOnClickListener(this);
        if (mActiveChartType == null)
            mActiveChartType = getString(R.string.label_histogram_chart);
        // Clearing both charts makes the next layout pass rebuild them at this view's size.
        mRadarChart = null;
        mHistogramChart = null;
        return mLayout;
    }

    @Override
    public void onStop() {
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass, but createCharts only builds charts that are still null, so
        // later passes redraw at the size from the first pass.
        createCharts();
        redrawChart();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Ids match the ones given in onClick; any other id leaves the current type unchanged.
        int id = item.getItemId();
        String type;
        switch (id) {
            case 0:
                type = getString(R.string.label_histogram_chart);
                break;
            case 1:
                type = getString(R.string.label_radar_chart);
                break;
            default:
                type = mActiveChartType;
                break;
        }
        mActiveChartType = type;
        redrawChart();
        return true;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu menu = popup.getMenu();
        menu.add(0, 0, 0, getString(R.string.label_histogram_chart));
        menu.add(0, 1, 1, getString(R.string.label_radar_chart));
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void redrawChart() {
        String type = mActiveChartType;
        String hist = getString(R.string.label_histogram_chart);
        // Any type other than the histogram label selects the radar chart. Both charts must
        // already exist, which holds once the first layout pass has run createCharts.
        Chart chart = type.equals(hist) ? mHistogramChart : mRadarChart;
        BitmapDrawable drawable = new BitmapDrawable(getResources(), chart.draw());
        mImageView.setBackground(drawable);
    }

    private void createCharts() {
        // Both charts are square, sized to the layout's shorter side.
        int size = Math.min(mLayout.getWidth(), mLayout.getHeight());
        if (mRadarChart == null) {
            mRadarChart = new RadarChart(size, size, new DataSource());
            // Alpha 51 of 255 makes the data fill about 20% opaque yellow.
            mRadarChart.dataRingFillColor = Color.argb(51, 255, 255, 0);
            mRadarChart.ringColor = Color.WHITE;
            mRadarChart.spokeColor = Color.WHITE;
            mRadarChart.dataRingStrokeColor = Color.WHITE;
            mRadarChart.textColor = Color.WHITE;
            mRadarChart.dataRingWidth = 2.0f;
            int r = Math.min(mRadarChart.width, mRadarChart.height);
            // The chart is square, so r equals size; for size 1000 this gives (int) 700 / 2 = 350
            // pixels.
            mRadarChart.radius = (int) (r * 0.7) / 2;
            mRadarChart.labelRingPosition = 1.15f;
            mRadarChart.rotation = 0.2f;
        }
        if (mHistogramChart == null)
            mHistogramChart = new HistogramChart(size, size, new DataSource());
    }

    private class DataSource extends BaseChartDataSource {
        @Override
        public int numberOfDataPoints(Chart chart) {
            // Fixed at 15 to match the R1~R15 title; indexes with no radar point fall back to
            // defaults below.
            return 15;
        }

        @Override
        public double valueAtIndex(Chart chart, int index)
        {
            RadarPoint point = mMeasurement.getRadarPointAtIndex(index);
            if (point == null)
                return 0;
            return point.getValue().floatValue();
        }

        @Override
        public String titleForIndex(Chart chart, int index) {
            RadarPoint point = mMeasurement.getRadarPointAtIndex(index);
            if (point == null)
                return "??";
            // The label is the point title over its value as a rounded percentage, so a value of
            // 0.834 shows as 83.
            return String.format("%s\n%d", point.getTitle(), Math.round(point.getValue().floatValue() * 100.0f));
        }
    }
}
