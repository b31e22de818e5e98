/*
 * Shows two measured spectra in one comparison chart, with a seek bar that picks a wavelength and
 * prints each spectrum's value there. onCreateView reads both spectra and both measurements from
 * the fragment arguments, fills titles and photos from their records and primes the readouts. The
 * chart is built only after layout has given the view a size, in onGlobalLayout through
 * createCharts. The chart pulls its points through DataSource, which lays both measurements and
 * the current PAR reference out as one interleaved wavelength/value sequence read by
 * getIndexValue. The normalize switch and the seek bar both redraw through createCharts, and
 * onStop hands the normalize choice back to ComparisonResultActivity.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.SpectrumComparisonChart;

import java.util.List;

public class SpectrumComparisonFragment extends Fragment
        implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Values 0, 1 and 2 each pick a title and a y-axis label, and the value also keys the
     * normalize state that the activity stores per tab.
     */
    private int indexFlag;
    private SpectrumComparisonChart mSpectrumChart;
    private RelativeLayout mLayout;
    private ImageView mImageView;
    /**
     * Holds one value per seek bar step, and the seek bar maximum is the first array's length
     * minus one, so both arrays need at least that many entries.
     */
    private double[] mFirstSpectrum;
    private double[] mSecondSpectrum;
    private TextView mNMTextview;
    private TextView mFirstValueTextview;
    private TextView mSecondValueTextview;
    private TextView mFirstUnitTextView;
    private TextView mSecondUnitTextView;
    private SeekBar mSeekbar;
    /**
     * Holds the last seek bar position so that onCheckedChanged can refresh the readouts at the
     * same wavelength.
     */
    private int mProgress;
    private boolean mIsNormalized;
    private OnSwipeTouchListener mParentListener;
    private GestureDetectorCompat mGestureDetector;
    private Measurement mFirstMeasurement;
    private Measurement mSecondMeasurement;
    /**
     * maxY is the peak across both spectra, and maxY1 and maxY2 are each spectrum's own peak, used
     * as divisors when normalized; maxY3 is reset to 1.0 here and passed to the chart unchanged.
     */
    private double maxY, maxY1, maxY2, maxY3;

    /**
     * Holds the pixels taken off the smaller layout side before the chart is sized.
     */
    private final int GRAPH_ZOOM = 107;
    /**
     * Refilled in onResume from the selected local PAR; it supplies the values of the third data
     * group.
     */
    private double[] currentPar = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createCharts builds a chart only while this is null, so clearing it makes a new view get
        // a fresh chart.
        mSpectrumChart = null;
        mProgress = 0;
        // Set to 3 to match the three groups that groupOfDataPointIndex returns.
        ComparisonResultActivity.DATA_GROUP_SIZE = 3;

        Bundle args = getArguments();
        indexFlag = args.getInt("selectedParameters");
        mFirstSpectrum = args.getDoubleArray("compParam1");
        mSecondSpectrum = args.getDoubleArray("compParam2");
        // The Parcelable array is copied element by element into a Measurement array;
        // System.arraycopy throws ArrayStoreException if any element is not a Measurement.
        Parcelable p[] = args.getParcelableArray("measurements");
        Measurement[] measurements = new Measurement[p.length];
        System.arraycopy(p, 0, measurements, 0, p.length);
        // The record lookups below use both measurements, so the arguments must carry at least
        // two.
        if(measurements.length > 1) {
            mFirstMeasurement = measurements[0];
            mSecondMeasurement = measurements[1];
        }
        maxY = 1.0;
        maxY1 = 1.0;
        maxY2 = 1.0;
        maxY3 = 1.0;

        // Must run after both spectra are read, because it scans them.
        calculateMaxY();

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_spectrum_comparison, container, false);
        // onGlobalLayout builds the chart once the layout has a real width and height; onStop
        // removes this listener.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mImageView = mLayout.findViewById(R.id.imageview);
        // With MATRIX and no matrix set, the chart bitmap is drawn at its own size from the
        // top-left corner.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);

        TextView tv = mLayout.findViewById(R.id.id_ref);
        TextView titleTextView = mLayout.findViewById(R.id.textView1);

        if(indexFlag == 0) {
            titleTextView.setText(R.string.label_orig_spectrum);
        }
        if(indexFlag == 1) {
            titleTextView.setText(R.string.label_ppfd_spectrum);
        }
        if(indexFlag == 2) {
            titleTextView.setText(R.string.label_weight_spectrum);
        }

        tv.setVisibility(View.VISIBLE);

        showRefText();

        mNMTextview = mLayout.findViewById(R.id.nm_textview);
        mNMTextview.setText(String.format("%dnm", C.MIN_WAVE));

        RecordDao recordDao = S.daoSession.getRecordDao();
        // Looks up each measurement's record by id to show its product name and, when it has one,
        // its light photo fitted to 300x300.
        Record first_r = recordDao.queryBuilder().where(RecordDao.Properties.Id.eq(mFirstMeasurement.getRecordId())).unique();
        TextView firstTitleTextView = mLayout.findViewById(R.id.first_title_textview);
        firstTitleTextView.setText(first_r.getProductName());
        ImageView imageView = mLayout.findViewById(R.id.first_imageview);
        if (first_r.getLightPhoto() != null) {
            Bitmap bitmap = UtilImageProcess.getBitmapAspectFill(getActivity(), first_r.getLightPhoto(),300,300);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(bitmap);
        }

        Record second_r = recordDao.queryBuilder().where(RecordDao.Properties.Id.eq(mSecondMeasurement.getRecordId())).unique();
        TextView secondTitleTextView = mLayout.findViewById(R.id.second_title_textview);
        secondTitleTextView.setText(second_r.getProductName());
        imageView = mLayout.findViewById(R.id.second_imageview);
        if (second_r.getLightPhoto() != null) {
            Bitmap bitmap = UtilImageProcess.getBitmapAspectFill(getActivity(), second_r.getLightPhoto(),300,300);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(bitmap);
        }

        mFirstValueTextview = mLayout.findViewById(R.id.first_value_textview);
        mFirstValueTextview.setText(String.format("%.4f", mFirstSpectrum[0]));
        mSecondValueTextview = mLayout.findViewById(R.id.second_value_textview);
        mSecondValueTextview.setText(String.format("%.4f", mSecondSpectrum[0]));

        mFirstUnitTextView = mLayout.findViewById(R.id.first_unit_textview);
        mSecondUnitTextView = mLayout.findViewById(R.id.second_unit_textview);
        // The switch state is read per indexFlag from the activity, so each comparison tab keeps
        // its own choice.
        mIsNormalized = ((ComparisonResultActivity)getActivity()).normalizeRead(indexFlag);
        // Units are hidden when values are normalized ratios, and always for flag 0.
        if (mIsNormalized || indexFlag == 0) {
            mFirstUnitTextView.setVisibility(View.GONE);
            mSecondUnitTextView.setVisibility(View.GONE);
        } else {
            mFirstUnitTextView.setVisibility(View.VISIBLE);
            mSecondUnitTextView.setVisibility(View.VISIBLE);
        }

        Switch aSwitch = mLayout.findViewById(R.id.normalized_switch);
        aSwitch.setOnCheckedChangeListener(this);
        // mIsNormalized is already set, and onCheckedChanged returns early while the chart is
        // null, so this only sets how the switch looks.
        aSwitch.setChecked(mIsNormalized);

        mSeekbar = mLayout.findViewById(R.id.seekbar);
        mSeekbar.setOnSeekBarChangeListener(this);
        mSeekbar.setMax(mFirstSpectrum.length-1);
        mSeekbar.setProgress(0);
        // Called directly so the readouts show step 0 whether or not setProgress notified; it
        // returns before drawing because no chart exists yet.
        onProgressChanged(mSeekbar, 0, false);

        // Flings detected here are forwarded to the activity's swipe listener by
        // FlingGestureListener.
        mGestureDetector = new GestureDetectorCompat(getActivity(), new FlingGestureListener());

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected local PAR may have changed while KnowledgeActivity, opened from refChart,
        // was shown, so the reference values and label are refreshed.
        S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, currentPar);

        showRefText();
        ((ComparisonResultActivity)getActivity()).fromFragmentPPFD(mFirstSpectrum, mSecondSpectrum, indexFlag);

        maxY = 1.0;
        maxY1 = 1.0;
        maxY2 = 1.0;
        maxY3 = 1.0;

        calculateMaxY();
        ComparisonResultActivity.DATA_GROUP_SIZE = 3;

        // A chart exists only after the first layout; if so, it reloads its data and is redrawn
        // with the refreshed peaks.
        if (mSpectrumChart != null) {
            mSpectrumChart.reloadData();
            createCharts();
        }
    }

    /**
     * "Ref.:" is five characters long, so span 0–5 colours it yellow and the PAR name after it is
     * drawn at 70% size.
     */
    public void showRefText() {
        TextView tv = mLayout.findViewById(R.id.ref_text);
        String showText = "Ref.:" + S.getCurrentPARName(SpectrumDataProcessor.selectedPAR_L);
        Spannable refSpan = new SpannableString(showText);
        refSpan.setSpan(new RelativeSizeSpan(0.7f), 5, refSpan.length(), 0);
        refSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 5, 0);
        tv.setText(refSpan);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        TextView tv = view.findViewById(R.id.id_ref);
        tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.id_ref){
            refChart(view);
        }
    }

    /**
     * Sets the local-change flag and "parMode" to local before opening KnowledgeActivity; onResume
     * then picks up the new reference.
     */
    public void refChart(View view) {
        Intent intent =new Intent(getActivity(),KnowledgeActivity.class);
        SpectrumDataProcessor.mIsChangeLocal=true;
        intent.putExtra("parMode","local");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    /**
     * Example: first {0.2, 0.8}, second {0.5, 1.3} gives maxY1 0.8, maxY2 1.3 and maxY 1.3. Each
     * search starts from Double.MIN_VALUE, the smallest positive double, so an empty array or one
     * with no positive value yields that number.
     */
    private void calculateMaxY() {
        double firstMax = Double.MIN_VALUE;
        for(int i = 0; i < mFirstSpectrum.length; i++) {
            firstMax = Math.max(firstMax, mFirstSpectrum[i]);
        }
        maxY1 = firstMax;
        double totalMax = firstMax;
        double secondMax = Double.MIN_VALUE;
        for(int i = 0; i < mSecondSpectrum.length; i++) {
            totalMax = Math.max(totalMax, mSecondSpectrum[i]);
            secondMax = Math.max(secondMax, mSecondSpectrum[i]);
        }
        maxY = totalMax;
        maxY2 = secondMax;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mParentListener = ((ComparisonResultActivity) activity).getOnSwipeTouchListener();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTouchListener");
        }
    }

    /**
     * Saves the normalize state under indexFlag for the next time this fragment is created, and
     * stops the layout callbacks.
     */
    @Override
    public void onStop() {
        ((ComparisonResultActivity)getActivity()).normalizeSet(indexFlag, mIsNormalized);
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        createCharts();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ignores toggles made before the chart exists, including the setChecked in onCreateView.
        if (mSpectrumChart == null)
            return;

        mIsNormalized = isChecked;
        // Units are hidden for indexFlag 0 here as in onCreateView.
        if (mIsNormalized || indexFlag == 0) {
            mFirstUnitTextView.setVisibility(View.GONE);
            mSecondUnitTextView.setVisibility(View.GONE);
        } else {
            mFirstUnitTextView.setVisibility(View.VISIBLE);
            mSecondUnitTextView.setVisibility(View.VISIBLE);
        }

        // Reloads the chart data under the new scaling, then onProgressChanged updates the
        // readouts and redraws.
        mSpectrumChart.reloadData();
        onProgressChanged(mSeekbar,mProgress,false);
    }

    /**
     * When normalized, every axis peak is 1.0 because getIndexValue divides each spectrum by its
     * own peak. Otherwise both curves share the combined peak maxY, so they are drawn on one
     * scale.
     */
    private void initSpectrumChart() {
        calculateMaxY();
        if (mIsNormalized) {
            mSpectrumChart.maxY = 1.0;
            mSpectrumChart.maxY1 = 1.0;
            mSpectrumChart.maxY2 = 1.0;
        }
        else {
            mSpectrumChart.maxY = maxY;
            mSpectrumChart.maxY1 = maxY;
            mSpectrumChart.maxY2 = maxY;
        }

        mSpectrumChart.maxY3 = maxY3;
        mSpectrumChart.drawGraph = false;
        mSpectrumChart.isNormalized = false;
        mSpectrumChart.secondyLabel = true;
        mSpectrumChart.ysecondLabel = getResources().getString(R.string.label_relative_intensity);
        mSpectrumChart.xAxisLabel = getResources().getString(R.string.label_wavelength);

        if(indexFlag == 0) {
            mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_relative_intensity);
        }

        if(indexFlag == 1) {
            mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_ppfd);
        }

        if(indexFlag == 2) {
            mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_ypfd);
        }

        mSpectrumChart.firstTextColor = 0xFFFBB03B;
        mSpectrumChart.secondTextColor = Color.CYAN;

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mProgress = progress;
        // Each seek bar step is one nanometre above C.MIN_WAVE.
        mNMTextview.setText(String.format("%dnm", C.MIN_WAVE + progress));
        // Slot progress*2+1 is the value of pair progress in the first group; for example,
        // progress 10 gives slot 21, which reads mFirstSpectrum[10].
        mFirstValueTextview.setText(String.format("%.4f", getIndexValue(progress*2 + 1)));
        // Odd slot progress*2+1 is the value of that pair. Adding the first measurement's pair
        // count times two moves to the same pair in the second measurement.
        mSecondValueTextview.setText(String.format("%.4f", getIndexValue(progress*2 + 1 + mFirstMeasurement.getSpectrumPointList().size()*2 )));
        if (mSpectrumChart == null)
            return;
        // Moves the chart's indicator line to the selected step before redrawing.
        mSpectrumChart.indicatorLineIndex = progress;
        createCharts();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Ignore
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ignore
    }


    public void createCharts() {
        // Example: a 1080x1500 layout gives 1080-107 = 973 wide and 973*8/12 = 648 high, after
        // integer division.
        int size = Math.min(mLayout.getWidth(), mLayout.getHeight()) - GRAPH_ZOOM;

        if (mSpectrumChart == null) {
            mSpectrumChart = new SpectrumComparisonChart(size,size*8/12,new DataSource(), 1);
        }
        initSpectrumChart();

        mImageView.setImageBitmap(mSpectrumChart.draw());
    }

    /**
     * Maps one flat index onto three groups of pairs, with even slots holding wavelengths and odd
     * slots holding values. First come the first measurement's n1 pairs, then the second's n2
     * pairs, then the PAR reference. Example with n1 = n2 = 401: index 803 is at least 802, so it
     * becomes 1 and returns mSecondSpectrum[0]; index 1605 is at least 1604, so it becomes 1 and
     * returns currentPar[0].
     */
    private double getIndexValue(int index) {
        List<SpectrumPoint> spectrumPoints1 = mFirstMeasurement.getSpectrumPointList();
        List<SpectrumPoint> spectrumPoints2 = mSecondMeasurement.getSpectrumPointList();
        if (index >= ( spectrumPoints1.size() + spectrumPoints2.size() )*2 ) {
            index -= ( spectrumPoints1.size() + spectrumPoints2.size() )*2;
            if (index % 2 == 1) {
                return currentPar[index/2];
            } else {
                // Reference wavelengths are not stored; they are derived as pair index plus
                // C.MIN_WAVE.
                return index/2 + C.MIN_WAVE;
            }
        }
        else if (index >= spectrumPoints1.size()*2) {
            index = index - spectrumPoints1.size()*2;
            if (index % 2 == 1) {
                if (!mIsNormalized) {
                    return mSecondSpectrum[index / 2];
                } else {
                    return mSecondSpectrum[index/2]/ maxY2;
                }
            }
            else {
                // The wavelength is narrowed to float, then widened back to double on return.
                return spectrumPoints2.get(index/2).getWavelength().floatValue();
            }
        }
        else if (index % 2 == 1) {
            if (!mIsNormalized) {
                return mFirstSpectrum[index/2];
            } else {
                return mFirstSpectrum[index/2]/ maxY1;
            }
        }
        else {
            return spectrumPoints1.get(index/2).getWavelength().floatValue();
        }
    }

    /**
     * Feeds the chart the flat index space that getIndexValue decodes.
     */
    private class DataSource extends BaseChartDataSource {

        @Override
        public int numberOfDataPoints(Chart chart) {
            // The trailing 802 slots form the third group, which getIndexValue reads as 401
            // wavelength/value pairs from currentPar.
            return (mFirstMeasurement.getSpectrumPointList().size() *2) + (mSecondMeasurement.getSpectrumPointList().size() *2) + 802;
        }

        @Override
        public int groupOfDataPointIndex(int index) {
            // Returns 0 for the first measurement's slots, 1 for the second's and 2 for the
            // reference slots.
            if (index < mFirstMeasurement.getSpectrumPointList().size()*2)
                return 0;
            else if (index < (mFirstMeasurement.getSpectrumPointList().size()+mSecondMeasurement.getSpectrumPointList().size())*2)
                return 1;
            else
                return 2;
        }

        @Override
        public double valueAtIndex(Chart chart, int index) {
            return getIndexValue(index);
        }
    }

    /**
     * A negative horizontal velocity means swipe left and a positive one means swipe right; zero
     * does nothing. It returns the superclass result, which is false for SimpleOnGestureListener.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (velocityX < 0) {
                mParentListener.onSwipeLeft();
            } else if (velocityX > 0){
                mParentListener.onSwipeRight();
            }
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }
}
