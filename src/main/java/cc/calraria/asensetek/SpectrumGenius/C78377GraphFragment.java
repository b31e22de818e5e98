/*
 * Shows the C78.377-2008 chart for the measurements passed in the fragment arguments under
 * "measurements". On view creation it copies them, picks the quad that most measurements lie
 * closest to, and averages their temperatures. A global-layout listener then redraws the chart,
 * sized to the layout, on every layout pass until onStop. Tapping the action text opens a popup of
 * eight CCT choices; the chosen item's id sets the quad shown and the chart is redrawn at once.
 * The inner data source gives the chart each measurement's CIE1931x and CIE1931y as interleaved
 * values.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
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

import cc.calraria.asensetek.SpectrumGenius.charts.C78377Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.PointF;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.util.ArrayList;
import java.util.HashMap;

public class C78377GraphFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "C78377GraphFragment";

    /**
     * Copied from the arguments in onCreateView and read by the inner DataSource, so it is set
     * before the layout listener can trigger a redraw.
     */
    private Measurement[] mMeasurements;
    private RelativeLayout mLayout;
    private ImageView mImageView;
    private float mAverageCCT;
    /**
     * Quad highlighted on the chart; onCreateView replaces it with the majority quad, and later
     * popup choices replace it again.
     */
    private C78377Chart.QuadType mActiveQuadType = C78377Chart.QuadType.Q2700K;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle bundle = getArguments();
        // The arguments must hold a parcelable array under this key, and each element must be a
        // Measurement, because arraycopy into a Measurement array throws ArrayStoreException for
        // any other type.
        Parcelable[] parcelables = bundle.getParcelableArray("measurements");
        mMeasurements = new Measurement[parcelables.length];
        System.arraycopy(parcelables, 0, mMeasurements, 0, parcelables.length);
        mActiveQuadType = getActiveQuadType(mMeasurements);
        mAverageCCT = getAverageCCT(mMeasurements);

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_graph, container, false);
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this); // Register for layout complete callback
        mImageView = mLayout.findViewById(R.id.imageview);
        TextView titleTextView = mLayout.findViewById(R.id.title_textview);
        titleTextView.setText(S.localizedNameForParam(activity, "C78.377-2008"));

        TextView actionTextView = mLayout.findViewById(R.id.action_textview);
        actionTextView.setText(R.string.label_select_cct);
        actionTextView.setVisibility(View.VISIBLE);
        actionTextView.setOnClickListener(this);

        return mLayout;
    }

    @Override
    public void onStop() {
        // Unregisters the listener added in onCreateView, so layout passes after the fragment
        // stops no longer rebuild the chart.
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every global layout pass, not just once, so the chart is rebuilt each time the
        // layout is laid out again.
        redrawChart();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Item ids match those assigned in onClick, from 0 for 2700K up to 7 for 6500K; any other
        // id keeps the current quad but still redraws.
        switch (menuItem.getItemId()) {
            case 0:
                mActiveQuadType = C78377Chart.QuadType.Q2700K;
                break;
            case 1:
                mActiveQuadType = C78377Chart.QuadType.Q3000K;
                break;
            case 2:
                mActiveQuadType = C78377Chart.QuadType.Q3500K;
                break;
            case 3:
                mActiveQuadType = C78377Chart.QuadType.Q4000K;
                break;
            case 4:
                mActiveQuadType = C78377Chart.QuadType.Q4500K;
                break;
            case 5:
                mActiveQuadType = C78377Chart.QuadType.Q5000K;
                break;
            case 6:
                mActiveQuadType = C78377Chart.QuadType.Q5700K;
                break;
            case 7:
                mActiveQuadType = C78377Chart.QuadType.Q6500K;
                break;
        }

        redrawChart();
        return true;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        Menu menu = popup.getMenu();
        // Each item's id and order equal its position in this list, and onMenuItemClick maps that
        // id back to a quad.
        menu.add(0, 0, 0, "2700K");
        menu.add(0, 1, 1, "3000K");
        menu.add(0, 2, 2, "3500K");
        menu.add(0, 3, 3, "4000K");
        menu.add(0, 4, 4, "4500K");
        menu.add(0, 5, 5, "5000K");
        menu.add(0, 6, 6, "5700K");
        menu.add(0, 7, 7, "6500K");

        popup.setOnMenuItemClickListener(this);
        popup.show();

    }

    private void redrawChart() {
        // The chart is a square whose side is the smaller layout dimension, so a 1080x1600 layout
        // gives a 1080x1080 bitmap; each redraw builds a new chart and data source.
        int width = mLayout.getWidth();
        int height = mLayout.getHeight();
        int size = Math.min(width, height);
        C78377Chart chart = new C78377Chart(size, size, new DataSource());
        chart.activeQuadType = mActiveQuadType;
        chart.dataCCT = mAverageCCT;
        mImageView.setImageBitmap(chart.draw());
    }

    /**
     * Returns the quad that the most measurements lie closest to, judged by each measurement's
     * CIE1931x/CIE1931y point. It reads measurements[0] before the loop, so at least one
     * measurement is required. Only a strictly higher count replaces the leader, so a tie goes to
     * the quad that reached that count first: for quads A, B, A, B the counts run A1, B1, A2, B2,
     * and A is returned.
     */
    private C78377Chart.QuadType getActiveQuadType(Measurement[] measurements) {
        HashMap<C78377Chart.QuadType, Integer> counters = new HashMap<C78377Chart.QuadType, Integer>();
        float x = measurements[0].getValueForKey("CIE1931x");
        float y = measurements[0].getValueForKey("CIE1931y");
        C78377Chart.QuadType maxQuad = C78377Chart.closestQuadForPoint(new PointF(x, y));
        int max = 0;
        for (int i = 0; i < measurements.length; i++) {
            x = measurements[i].getValueForKey("CIE1931x");
            y = measurements[i].getValueForKey("CIE1931y");
            C78377Chart.QuadType quad = C78377Chart.closestQuadForPoint(new PointF(x, y));
            Integer c = counters.get(quad);
            if (c == null) {
                c = 0;
            }

            c = c + 1;
            counters.put(quad, c);

            if (c > max) {
                max = c;
                maxQuad = quad;
            }
        }

        return maxQuad;
    }

    private float getAverageCCT(Measurement[] measurements) {
        // Arithmetic mean of getTemperature over all measurements; for an empty array the float
        // division 0/0 gives NaN.
        float cct = 0;
        for (int i = 0; i < measurements.length; i++) {
            cct += measurements[i].getTemperature();
        }

        cct /= measurements.length;
        return cct;
    }

    /**
     * Gives the chart the measurements as a flat list of 2n values, with x at even positions and y
     * at odd positions.
     */
    private class DataSource extends TwoDimentionalChartDataSource {

        @Override
        public ArrayList<Integer> indexesForSpecialGroup(Chart chart, int i) {
            // Every special group number gets the same list, which holds all measurement indexes
            // 0..n-1.
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            for (int j = 0; j < mMeasurements.length; j++) {
                indexes.add(j);
            }

            return indexes;
        }

        @Override
        public int numberOfDataPoints(Chart chart) {
            return mMeasurements.length*2;
        }

        @Override
        public double valueAtIndex(Chart chart, int i) {
            String key = "";
            if (i % 2 == 0) {
                key = "CIE1931x";
            }
            else {
                key = "CIE1931y";
            }
            // Index i maps to measurement i/2; for example, i = 5 is the CIE1931y value of
            // measurement 2.
            return mMeasurements[i/2].getValueForKey(key);
        }

        @Override
        public int numberOfSpecialGroups(Chart chart) {
            return 2;
        }
    }
}
