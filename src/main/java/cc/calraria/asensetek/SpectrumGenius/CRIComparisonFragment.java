/*
 * Shows a CRI comparison chart for the first two measurements in the fragment arguments, along
 * with each one's product name and an optional image. The chart is built on the first global
 * layout and reused on later passes. A fling gesture listener passes horizontal swipes to a
 * listener taken from the host activity in onAttach.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.CRIComparisonChart;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;

public class CRIComparisonFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Set to null in onCreateView and created on the first createCharts call.
     */
    private CRIComparisonChart mCRIChart;

    /**
     * Set only when at least two measurements are passed; onCreateView reads the product names of
     * both, so fewer than two is not supported.
     */
    private Measurement mFirstMeasurement;

    private Measurement mSecondMeasurement;

    private GestureDetectorCompat mGestureDetector;

    private RelativeLayout mLayout;

    private ImageView mImageView;

    /**
     * Obtained from the host activity in onAttach, which runs before onCreateView.
     */
    private OnSwipeTouchListener mParentListener;

    public CRIComparisonFragment () {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCRIChart = null;
        Bundle bundle = getArguments();

        Parcelable[] measurements = bundle.getParcelableArray("measurements");
        int length = measurements.length;
        Measurement[] mds = new Measurement[length];
        System.arraycopy(measurements, 0, mds, 0, measurements.length);

        // Only the first two measurements are used; any more are ignored.
        if (length > 1) {
            mFirstMeasurement = mds[0];
            mSecondMeasurement = mds[1];
        }

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_comparison, null);
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mImageView = mLayout.findViewById(R.id.imageview);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setVisibility(View.VISIBLE);

        TextView tv = mLayout.findViewById(R.id.title_textview);
        tv.setText(getResources().getString(R.string.title_cri));

        tv = mLayout.findViewById(R.id.first_title_textview);
        tv.setText(mFirstMeasurement.getTrial().getProduct().getName());
        tv = mLayout.findViewById(R.id.second_title_textview);
        tv.setText(mSecondMeasurement.getTrial().getProduct().getName());

        String imagePath = bundle.getString("firstTrialImagePath");
        // Both image paths are optional; a null or empty path leaves the image view as inflated.
        if (imagePath != null && imagePath.length() > 0) {
            // Loads the image at a 300×300 target size, then displays it fit-centred.
            Bitmap bmp = UtilImageProcess.getBitmapAspectFill(getActivity(), imagePath, 300, 300);
            ImageView imgview = mLayout.findViewById(R.id.first_imageview);
            imgview.setImageBitmap(bmp);
            imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        imagePath = bundle.getString("secondTrialImagePath");
        if (imagePath != null && imagePath.length() > 0) {
            Bitmap bmp = UtilImageProcess.getBitmapAspectFill(getActivity(), imagePath, 300, 300);
            ImageView imgview = mLayout.findViewById(R.id.second_imageview);
            imgview.setImageBitmap(bmp);
            imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The detector wraps FlingGestureListener, which forwards swipes to mParentListener.
        mGestureDetector = new GestureDetectorCompat(getActivity(), new FlingGestureListener());

        return mLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must be a ComparisonResultActivity; otherwise a ClassCastException with a
            // descriptive message is thrown.
            mParentListener = ((ComparisonResultActivity) activity).getOnSwipeTouchListener();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTouchListener");
        }
    }

    @Override
    public void onStop() {
        // Stops the layout callback so that no chart is drawn after the fragment stops.
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        createCharts();
    }

    public void createCharts() {
        // size is used only when the chart is first created, so later layout passes redraw at the
        // original size.
        int size = Math.min(mLayout.getWidth(), mLayout.getHeight());

        if (mCRIChart == null)
            mCRIChart = new CRIComparisonChart(size, size, new DataSource());
        // The colours are reapplied on every call, including when the cached chart is reused.
        mCRIChart.firstTextColor = getResources().getColor(R.color.Lime);
        mCRIChart.secondTextColor = getResources().getColor(R.color.LightPurple);

        mImageView.setImageBitmap(mCRIChart.draw());
    }

    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {

            // A negative X velocity is a leftward fling; zero velocity triggers neither swipe.
            if (velocityX < 0) {
                mParentListener.onSwipeLeft();
            } else if (velocityX > 0) {
                mParentListener.onSwipeRight();
            }

            // Returns the superclass result, which is false for SimpleOnGestureListener.
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    /**
     * Provides 30 values: indexes 0–14 come from the first measurement's points and 15–29 from the
     * second's. groupOfDataPointIndex assigns them to groups 0 and 1.
     */
    private class DataSource extends BaseChartDataSource {
        private final static int NUM_RADAR_POINTS = 15;

        @Override
        public int numberOfDataPoints(Chart chart) {
            return NUM_RADAR_POINTS * 2;
        }

        @Override
        public double valueAtIndex(Chart chart, int index) {
            RadarPoint rp = null;
            if (index < NUM_RADAR_POINTS) {
                // E.g. index 17 maps to the second measurement's point 2.
                rp = mFirstMeasurement.getRadarPointAtIndex(index);
            } else {
                rp = mSecondMeasurement.getRadarPointAtIndex(index - NUM_RADAR_POINTS);
            }

            // A missing point is charted as 0.
            if (rp == null)
                return 0;
            else
                return rp.getValue().floatValue();
        }

        @Override
        public int groupOfDataPointIndex(int index) {
            if (index < NUM_RADAR_POINTS)
                return 0;
            else
                return 1;
        }

    }

}
