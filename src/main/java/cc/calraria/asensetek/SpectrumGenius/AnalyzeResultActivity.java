/*
 * Shows how one chosen light metric varies across a series of spectrum measurements, either as a
 * line chart with a movable marker or, for the two chromaticity metrics, as a graph fragment.
 * Measurements come either from the database records of a book, in creation order, or directly
 * from a parcelable array in the launching intent, and an integer extra picks the metric by its
 * enum position. For line charts, each redraw recomputes every measurement's value into
 * indexValue, derives the axis range and decimal places for the metric, and passes indexValue to
 * the chart through the inner data source; the seekbar only moves the marked index. refChart opens
 * another activity and sets a flag, so that onResume refreshes the reference label and chart on
 * return.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.LineChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AnalyzeResultActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "AnalyzeResultActivity";

    /**
     * Order matters: the intent's integer is turned into a constant by position, and the same
     * position indexes S.myKeys for the displayed name, so inserting or reordering constants
     * shifts both lookups.
     */
    private enum myKeyIndex {
        PARAM_KEY_PPFD_WAVE,
        PARAM_KEY_PPFD_IR_WAVE,
        PARAM_KEY_PPFD_R_WAVE,
        PARAM_KEY_PPFD_G_WAVE,
        PARAM_KEY_PPFD_B_WAVE,
        PARAM_KEY_PPFD_UV_WAVE,
        PARAM_KEY_YPFD_400_WAVE,
        PARAM_KEY_YPFD_WAVE,
        PARAM_KEY_YPFD_IR_WAVE,
        PARAM_KEY_YPFD_R_WAVE,
        PARAM_KEY_YPFD_G_WAVE,
        PARAM_KEY_YPFD_B_WAVE,
        PARAM_KEY_YPFD_UV_WAVE,
        PARAM_KEY_RB,
        PARAM_KEY_RFR,
        PARAM_KEY_DLI,
        PARAM_KEY_ILLUMINANCE,
        PARAM_KEY_LADAP,
        PARAM_KEY_LADAD,
        PARAM_KEY_CCT,
        PARAM_KEY_CRIRA,
        PARAM_KEY_EFFICIENCY,
        PARAM_KEY_CIE1931,
        PARAM_KEY_CIE1976,
        PARAM_KEY_TYPENUMBER
    }

    /**
     * Selected metric; every switch in this class branches on it, and it stays fixed after
     * onCreate.
     */
    private myKeyIndex  aType;
    private ImageView   mImageView;

    /**
     * Per-measurement value of the selected metric, parallel to mMeasurements; it is refilled at
     * the start of every redraw before the chart reads it.
     */
    private double  []indexValue;
    private Measurement ms;
    private SeekBar     mSeekbar;

    private double  maxYValue;
    private double  minYValue;
    private Book    mBook;
    private List<Measurement> mMeasurements = new ArrayList<Measurement>();
    private List<Record> mRecords = new ArrayList<Record>();
    private String  mMeasurementMode;
    /**
     * Position of the marked measurement, driven by the seekbar and shown as the chart's indicator
     * line, date and value.
     */
    private int     mIndex = 0;

    /**
     * The seekbar runs from 0 to this value and is scaled down to a measurement index, so its
     * resolution does not depend on how many measurements there are.
     */
    private final int MAX_PROGRESS = 1000;

    private RelativeLayout  mLayout;
    /**
     * Set just before another activity is launched and cleared in onResume, so the refresh there
     * runs only on return from that launch.
     */
    private boolean reselectedPar = false;
    /**
     * Digits after the decimal point for the chart and the value label; setXYMaxMinValue rewrites
     * it per metric on each redraw.
     */
    private int decimals = 4;

    /**
     * Holds the graph fragment added for the chromaticity metrics, so a later call can remove it
     * first.
     */
    private Fragment mActiveFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze_result);

        setupBackButton();

        setupTitle(getString(R.string.label_analyze));

        Intent  intent = getIntent();
        Bundle  extras = intent.getExtras();
        mMeasurementMode = extras.getString("measurementMode");
        // The "daily" mode loads the series from storage; any other mode expects the measurements
        // to be passed in directly.
        if (mMeasurementMode.equals("daily")) {
            mBook = extras.getParcelable("selectedParameters");
            // Ascending creation time makes the chart's left-to-right order chronological.
            mRecords = S.daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(mBook.getId())).orderAsc(RecordDao.Properties.CreatedAt).list();
            MeasurementDao measurementDao = S.daoSession.getMeasurementDao();
            for (Record record : mRecords) {
                // One measurement is looked up per record, so mMeasurements keeps the record order
                // and index i belongs to record i.
                Measurement m = measurementDao.queryBuilder().where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique();
                mMeasurements.add(m);
            }
        }
        else {
            // A missing array leaves the list empty.
            Parcelable [] parcelables = extras.getParcelableArray("measurements");
            if (parcelables != null) {
                for (Parcelable parcelable : parcelables) {
                    mMeasurements.add((Measurement) parcelable);
                }
            }
        }

        // Both branches must yield at least one measurement, or get(0) throws here.
        ms = mMeasurements.get(0);
        // An integer outside the enum's range throws ArrayIndexOutOfBoundsException.
        aType = myKeyIndex.values()[extras.getInt("translateToAnalyze")];
        if ((aType == myKeyIndex.PARAM_KEY_CIE1931) || (aType == myKeyIndex.PARAM_KEY_CIE1976)) {
            drawCIE1931and1976();
        } else {
            mSeekbar = (SeekBar) findViewById(R.id.seekbar);
            mSeekbar.setProgress(0);
            mSeekbar.setMax(MAX_PROGRESS);
            mSeekbar.incrementProgressBy(1);
            mSeekbar.setOnSeekBarChangeListener(this);
            // Sized once here; updateMeasurements reallocates it whenever the list changes.
            indexValue = new double[mMeasurements.size()];
            setRefText();
            setRefVisibility();

            mLayout = (RelativeLayout) findViewById(R.id.total_layout);
            ViewTreeObserver vto = mLayout.getViewTreeObserver();
            // The image view has no size until layout, and redrawChart returns early on zero size,
            // so the first draw waits for layout; the listener removes itself so that later
            // layouts do not redraw again.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    redrawChart();
                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void
    onStop()
    {
        super.onStop();
    }

    @Override
    protected void
    onResume()
    {
        super.onResume();
        // In the line-chart mode, the reference PAR set may have changed while the other activity
        // was showing, and values that depend on it (see getValueFromIndex) must be recomputed.
        if (reselectedPar) {
            reselectedPar = false;
            setRefText();
            redrawChart();
        }
    }

    /**
     * The chromaticity metrics bypass the seekbar and line chart: the reference views are hidden
     * and the whole measurement list goes to a graph fragment in frame_layout.
     */
    private void drawCIE1931and1976() {
        Space id_space = (Space)findViewById(R.id.id_space);
        id_space.setVisibility(View.GONE);

        TextView ref_text = (TextView)findViewById(R.id.ref_text);
        ref_text.setVisibility(View.GONE);

        TextView id_ref = (TextView)findViewById(R.id.id_ref);
        id_ref.setVisibility(View.GONE);

        Bundle args = new Bundle();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Removes any earlier fragment so only one graph occupies frame_layout; replace below also
        // removes one the framework restored after a configuration change.
        if(mActiveFragment != null){
            transaction.remove(mActiveFragment);
        }

        // At most one of the two types matches; this method is only called for these two types, so
        // the fragment is set before use.
        if (aType == myKeyIndex.PARAM_KEY_CIE1931)
            mActiveFragment = new CIE1931GraphFragment();

        if (aType == myKeyIndex.PARAM_KEY_CIE1976)
            mActiveFragment = new CIE1976GraphFragment();

        // The fragment receives the measurements as a parcelable array under the same
        // "measurements" key this activity reads from its own intent.
        Measurement [] measurements = new Measurement[mMeasurements.size()];
        for (int i = 0; i < mMeasurements.size(); i++)
            measurements[i] = mMeasurements.get(i);

        args.putParcelableArray("measurements", measurements);
        mActiveFragment.setArguments(args);
        transaction.replace(R.id.frame_layout, mActiveFragment);
        transaction.commit();
    }

    /**
     * The View argument is not used; the method sets the local-PAR flag on SpectrumDataProcessor,
     * opens KnowledgeActivity in "local" mode and marks this activity for a refresh in onResume.
     */
    public void refChart(View target) {
        reselectedPar = true;

        Intent i = new Intent(this, KnowledgeActivity.class);
        SpectrumDataProcessor.mIsChangeLocal = true;
        i.putExtra("parMode", "local");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    /**
     * Adapter the LineChart reads: one point per measurement, whose value is taken from
     * indexValue, so it is only meaningful after redrawChart has filled that array.
     */
    private class
    DataSource extends TwoDimentionalChartDataSource {
        public int
        numberOfDataPoints(Chart chart)
        {
            return (mMeasurements.size());
        }

        public double valueAtIndex(Chart chart, int dataIndex) {
            return indexValue[dataIndex];
        }
    }

    /**
     * Builds "label:title" for the selected PAR set; selectedPAR_L of -1 falls back to the first
     * title. Characters 0 to 4 are coloured yellow and everything from index 5 is drawn at 80%
     * size, a fixed split that does not depend on the label's length.
     */
    public void setRefText() {
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.title_spectrum);

        String  labelRef = SpectrumDataProcessor.selectedPAR_L == -1 ? getResources().getString(R.string.label_ref) + ":" + titles[0] :
                getResources().getString(R.string.label_ref) + ":" + titles[SpectrumDataProcessor.selectedPAR_L];

        SpannableString spanString = new SpannableString(labelRef);
        spanString.setSpan(new RelativeSizeSpan(0.8f), 5, spanString.length(), 0);
        spanString.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 5, 0);
        TextView tv = (TextView)findViewById(R.id.ref_text);
        tv.setText(spanString);
    }

    /**
     * The reference views appear only for the six YPFD band metrics; YPFD_400 and all other
     * metrics hide them.
     */
    public void setRefVisibility() {
        TextView idRefTv = (TextView)findViewById(R.id.id_ref);
        TextView ref_text = (TextView)findViewById(R.id.ref_text);

        switch(aType) {
            case PARAM_KEY_YPFD_WAVE:
            case PARAM_KEY_YPFD_IR_WAVE:
            case PARAM_KEY_YPFD_R_WAVE:
            case PARAM_KEY_YPFD_G_WAVE:
            case PARAM_KEY_YPFD_B_WAVE:
            case PARAM_KEY_YPFD_UV_WAVE:
                idRefTv.setVisibility(View.VISIBLE);
                ref_text.setVisibility(View.VISIBLE);
                break;

            default:
                idRefTv.setVisibility(View.GONE);
                ref_text.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the chart's Y range and decimal count per metric from the largest computed value;
     * minValue does not enter any case. Example: CCT values of 5000 and 6500 give an axis from 0
     * to 7500 with no decimals.
     */
    public void setXYMaxMinValue(double maxValue, double minValue) {
        switch(aType) {
            case PARAM_KEY_CRIRA:
                maxYValue = 100;
                minYValue = 0;
                decimals = 0;
                break;
            case PARAM_KEY_EFFICIENCY:
                maxYValue = 100;
                minYValue = 0;
                decimals = 2;
                break;
            case PARAM_KEY_LADAD:
                maxYValue = 780;
                minYValue = 380;
                decimals = 0;
                break;
            case PARAM_KEY_LADAP:
                maxYValue = 780;
                minYValue = 380;
                decimals = 0;
                break;
            // Only the maximum is reset here, and minYValue keeps its earlier value; redrawChart
            // turns on automatic Y adjustment for illuminance, so the chart sets the upper bound
            // itself.
            case PARAM_KEY_ILLUMINANCE:
                maxYValue = 0;
                decimals = 0;
                break;
            case PARAM_KEY_PPFD_WAVE:
            case PARAM_KEY_PPFD_IR_WAVE:
            case PARAM_KEY_PPFD_R_WAVE:
            case PARAM_KEY_PPFD_G_WAVE:
            case PARAM_KEY_PPFD_B_WAVE:
            case PARAM_KEY_PPFD_UV_WAVE:
            case PARAM_KEY_YPFD_WAVE:
            case PARAM_KEY_YPFD_IR_WAVE:
            case PARAM_KEY_YPFD_R_WAVE:
            case PARAM_KEY_YPFD_G_WAVE:
            case PARAM_KEY_YPFD_B_WAVE:
            case PARAM_KEY_YPFD_UV_WAVE:
            case PARAM_KEY_YPFD_400_WAVE:
                maxYValue = maxValue;
                minYValue = 0;
                decimals = 4;
                break;
            // One is added to the largest ratio for headroom, e.g. a largest ratio of 2.4 gives an
            // axis from 0 to 3.4.
            case PARAM_KEY_RB:
            case PARAM_KEY_RFR:
                minYValue = 0;
                maxYValue = maxValue + 1;
                decimals = 2;
                break;
            case PARAM_KEY_DLI:
                maxYValue = maxValue;
                minYValue = 0;
                decimals = 4;
                break;
            case PARAM_KEY_CCT:
                maxYValue = maxValue + 1000;
                minYValue = 0;
                decimals = 0;
                break;
            // The chromaticity types fall here and keep the previous range and decimals; they do
            // not reach the line chart.
            default:
                break;
        }
    }

    /**
     * Unit label shown next to the marked value; the groups match those in setXYMaxMinValue, and
     * the PPFD and YPFD kinds share one unit string.
     */
    public String getTypeUnits() {
        switch(aType) {
            case PARAM_KEY_CRIRA:
            case PARAM_KEY_RB:
            case PARAM_KEY_RFR:
                return getString(R.string.label_null_unit);
            case PARAM_KEY_EFFICIENCY:
                return getString(R.string.label_efficiency_unit);
            case PARAM_KEY_LADAP:
            case PARAM_KEY_LADAD:
                return getString(R.string.label_lada_unit);
            case PARAM_KEY_PPFD_WAVE:
            case PARAM_KEY_PPFD_IR_WAVE:
            case PARAM_KEY_PPFD_R_WAVE:
            case PARAM_KEY_PPFD_G_WAVE:
            case PARAM_KEY_PPFD_B_WAVE:
            case PARAM_KEY_PPFD_UV_WAVE:
            case PARAM_KEY_YPFD_WAVE:
            case PARAM_KEY_YPFD_IR_WAVE:
            case PARAM_KEY_YPFD_R_WAVE:
            case PARAM_KEY_YPFD_G_WAVE:
            case PARAM_KEY_YPFD_B_WAVE:
            case PARAM_KEY_YPFD_UV_WAVE:
            case PARAM_KEY_YPFD_400_WAVE:
                return getString(R.string.label_ppfd_unit);
            case PARAM_KEY_DLI:
                return getString(R.string.label_dli_unit);
            case PARAM_KEY_CCT:
                return getString(R.string.label_cct_unit);
            case PARAM_KEY_ILLUMINANCE:
                return getString(R.string.label_lux_unit);
            default:
                return getString(R.string.label_null_unit);
        }
    }

    /**
     * Extracts the selected metric for one measurement. The spectrum is copied into arrays of
     * FULL_WAVE_LENGTH slots, so a longer point list would overflow them; CaculatePPFD then fills
     * Item with the derived figures using the current PAR reference. The calculation runs even for
     * metrics read straight from the measurement.
     */
    public double getValueFromIndex(Measurement m) {
        double []wavelen = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double []data = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double []PARArray = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double []YPFD = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double []PPFD = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double []Item = new double[28];

        List<SpectrumPoint> spectrumPointList = m.getSpectrumPointList();
        for (int i = 0; i < spectrumPointList.size(); i++) {
            data[i] = spectrumPointList.get(i).getValue();
            wavelen[i] = spectrumPointList.get(i).getWavelength();
        }

        // PARArray depends on selectedPAR_L, which is why onResume recomputes values after the
        // reference changes.
        S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, PARArray);
        SpectrumDataProcessor.CaculatePPFD(wavelen, data, m.getLux(), PARArray, YPFD, Item, PPFD);

        // Item slots used here: PPFD for the whole range and the IR, R, G, B and UV bands at 1, 5,
        // 9, 13, 17 and 21, the matching YPFD at the next slot of each, efficiency at 3, the two
        // ratios at 24 and 25, DLI at 26 and YPFD_400 at 27.
        switch (aType) {
            case PARAM_KEY_CIE1931:
            case PARAM_KEY_CIE1976:
                return 0;
            case PARAM_KEY_CCT:
                return m.getTemperature();
            case PARAM_KEY_CRIRA:
                return m.getCri();
            case PARAM_KEY_DLI:
                return Item[26];
            case PARAM_KEY_PPFD_WAVE:
                return Item[1];
            case PARAM_KEY_PPFD_IR_WAVE:
                return Item[5];
            case PARAM_KEY_PPFD_R_WAVE:
                return Item[9];
            case PARAM_KEY_PPFD_G_WAVE:
                return Item[13];
            case PARAM_KEY_PPFD_B_WAVE:
                return Item[17];
            case PARAM_KEY_PPFD_UV_WAVE:
                return Item[21];
            case PARAM_KEY_YPFD_WAVE:
                return Item[2];
            case PARAM_KEY_YPFD_IR_WAVE:
                return Item[6];
            case PARAM_KEY_YPFD_R_WAVE:
                return Item[10];
            case PARAM_KEY_YPFD_G_WAVE:
                return Item[14];
            case PARAM_KEY_YPFD_B_WAVE:
                return Item[18];
            case PARAM_KEY_YPFD_UV_WAVE:
                return Item[22];
            case PARAM_KEY_YPFD_400_WAVE:
                return Item[27];
            case PARAM_KEY_EFFICIENCY:
                return Item[3];
            case PARAM_KEY_LADAD:
                return m.getDominantWavelength();
            case PARAM_KEY_LADAP:
                return m.getPeakWavelength();
            case PARAM_KEY_ILLUMINANCE:
                return m.getLux();
            case PARAM_KEY_RB:
                return Item[24];
            case PARAM_KEY_RFR:
                return Item[25];
            default:
                return 0;
        }
    }

    /**
     * Scales progress to an index with integer division, e.g. 7 measurements and progress 500 give
     * 3500 / 1000 = 3.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Only the top of the bar maps past the end: progress 1000 with 7 measurements gives 7,
        // which is rejected, so the marker stays where it was; an empty list also returns here.
        if ((mMeasurements.size() * progress / MAX_PROGRESS) >= mMeasurements.size()) {
            return;
        }
        mIndex = mMeasurements.size() * progress / MAX_PROGRESS;
        redrawChart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Replaces the series and redraws at once. The marked index is clamped to the new size, e.g.
     * index 7 becomes 3 when the list shrinks to 4 measurements.
     */
    public void updateMeasurements(ArrayList<Measurement> measurements) {
        mMeasurements = measurements;
        // One value slot per measurement, and the marked one must still be in the new list.
        indexValue = new double[measurements.size()];
        mIndex = Math.min(mIndex, measurements.size() - 1);
        redrawChart();
    }

    /**
     * Rebuilds the whole chart bitmap and the labels; it is called on first layout, on each
     * seekbar move, on return from the reference screen and on updateMeasurements. The metric is
     * recomputed for every measurement each time.
     */
    private void redrawChart() {
        mImageView = (ImageView) findViewById(R.id.imageview);
        int height = mImageView.getHeight();
        // 10 pixels are taken off the view's width for the chart; a zero size means layout has not
        // happened yet, so nothing is drawn.
        int width = mImageView.getWidth() - 10;
        if (height == 0 || width == 0)
            return;

        // Double.MIN_VALUE is the smallest positive double, not the most negative, so the maximum
        // found is never below it, even when all values are zero.
        double maxValue = Double.MIN_VALUE;
        double minValue = Double.MAX_VALUE;
        for (int i = 0; i < mMeasurements.size(); i++) {
            indexValue[i] = getValueFromIndex(mMeasurements.get(i));

            maxValue = Math.max(maxValue, indexValue[i]);
            minValue = Math.min(minValue, indexValue[i]);
        }

        // The range must be set before the chart is built, because the fields read below are
        // copied into it.
        setXYMaxMinValue(maxValue, minValue);
        TwoDimentionalChartDataSource data = new DataSource();

        String max = getString(R.string.label_max);
        String avg = getString(R.string.label_avg);
        String min = getString(R.string.label_min);

        LineChart lineChart = new LineChart(width, height, data, max, avg, min, null, null);
        lineChart.numberOfDecimals = decimals;
        lineChart.shouldAutoAdjustMaxY = (aType == myKeyIndex.PARAM_KEY_ILLUMINANCE);
        lineChart.maxYValue = maxYValue;
        lineChart.minYValue = minYValue;
        // The indicator line marks the same index as the date and value labels below.
        lineChart.indicatorLineIndex = mIndex;
        lineChart.title = "";

        // textView1 set Name of Param
        TextView tv = (TextView)findViewById(R.id.textView1);
        // Relies on S.myKeys being in the same order as the enum.
        String name = S.myKeys[aType.ordinal()];
        tv.setText(S.localizedNameForParam(getApplication().getApplicationContext(), name));

        TextView tv1 = (TextView)findViewById(R.id.show_record_date);
        // The pattern uses HH, so the hour is on the 24-hour clock.
        tv1.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(mMeasurements.get(mIndex).getTimestamp()));

        TextView tv2 = (TextView)findViewById(R.id.show_seek_value);
        // Builds the pattern from the decimal count, e.g. 2 gives "%.2f", which shows 12.3456 as
        // "12.35".
        String formatString = String.format("%%.%df", decimals);
        String value = String.format(formatString, indexValue[mIndex]);
        tv2.setText(value);

        TextView tv3 = (TextView)findViewById(R.id.show_seek_unit);
        tv3.setText(getTypeUnits());

        // The data is reloaded from the data source after all chart settings are in place, and
        // only then is the bitmap drawn and shown.
        lineChart.reloadData();
        mImageView.setImageBitmap(lineChart.draw());
    }

}
