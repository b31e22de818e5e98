/*
 * Presents one chosen measurement parameter across a batch of measurements passed in through the
 * launching intent's extras. onCreate unpacks the measurements and the parameter key aType. The
 * two chromaticity keys hand the whole batch to a graph fragment. Every other key builds a
 * one-section list with one row per measurement, plus minimum, average and maximum fields.
 * staticsValue computes each value through getValueFromIndex and stores the extreme row indexes
 * and the digit count in fields, which DataSource reads when drawing rows; refChart opens
 * KnowledgeActivity to change the reference spectrum, and onResume recomputes after that.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MultipleAnalyzeResultActivity extends BaseActivity {
    private static final String TAG = "MultipleAnalyzeResultActivity";

    private String mMeasurementMode;

    private RelativeLayout mLayout;

    private ListView mListView;


    private List<Measurement> mMeasurements = new ArrayList<>();

    private List<Record> mRecords = new ArrayList<>();

    private int mIndex = 0;

    /**
     * Parameter key from the "translateToAnalyze" extra. Every branch in this class compares it
     * with literal strings, so it must be non-null and match those spellings exactly; an unknown
     * key makes getValueFromIndex return 0.
     */
    private String aType;
    private Measurement firstMeasurement;
    private TableViewAdapter mAdapter;
    private Book mBook;
    /**
     * Set by refChart and never cleared in this class, so after the first trip to
     * KnowledgeActivity every later resume recomputes the values.
     */
    private boolean reselectedPar = false;
    /**
     * Holds the value computed for each row during the last staticsValue pass, in list order.
     */
    private double[] indexValue;
    /**
     * mMaxIndex and mMinIndex are the rows with the largest and smallest value from the last
     * staticsValue pass. decimals is the digit count used in every number format; it starts at 4,
     * which keys that getDecimalValue does not list keep.
     */
    private int mMaxIndex, mMinIndex, decimals = 4;
    private double maxYValue, minYValue;
    /**
     * Graph fragment currently attached, kept so the next drawCIE1931and1976 call can remove it
     * before adding a new one.
     */
    private Fragment mActiveFragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_analyze_result);
        setupBackButton();
        setupTitle(getString(R.string.label_analyze));

        Bundle extras = this.getIntent().getExtras();
        mMeasurementMode = extras.getString("measurementMode");
        Parcelable[] measurementArray = extras.getParcelableArray("measurements");
        if (measurementArray != null) {
            for (Parcelable p : measurementArray) {
                mMeasurements.add((Measurement) p);
            }
        }
        // Requires at least one measurement: with an empty or missing array, get(0) throws
        // IndexOutOfBoundsException.
        firstMeasurement = mMeasurements.get(0);
        aType = extras.getString("translateToAnalyze");

        // Chromaticity keys skip the list, reference text and statistics, so mAdapter and
        // indexValue stay null for them; onResume takes the same branch and never touches them.
        if (aType.equals("CIE1931") || aType.equals("CIE1976")) {
            drawCIE1931and1976();
        } else {
            // Sized from the measurements passed in (again in updateMeasurements); staticsValue
            // writes one slot per measurement into it.
            indexValue = new double[mMeasurements.size()];

            TextView textView = (TextView) findViewById(R.id.textView1);
            textView.setText(S.localizedNameForParam(this, aType));

            mListView = (ListView) findViewById(R.id.multiAlistView);
            // DataSource is an inner class, so it reads mMeasurements and the statistics fields
            // live rather than holding copies.
            mAdapter = new TableViewAdapter(MultipleAnalyzeResultActivity.this, new MultipleAnalyzeResultActivity.DataSource());
            mListView.setAdapter(mAdapter);
            setRefText();
            setRefVisibility();
            // Fills decimals, mMaxIndex and mMinIndex, which the row views read for number format
            // and color.
            staticsValue();
        }
    }

    public void onStop() {
        super.onStop();

    }

    /**
     * onResume also runs right after onCreate, so for chromaticity keys the graph is built a
     * second time; the first fragment is removed in the same transaction.
     */
    protected void onResume() {
        super.onResume();
        if (aType.equals("CIE1931") || aType.equals("CIE1976")) {
            drawCIE1931and1976();
        } else {
            if (reselectedPar) {
                setRefText();
                staticsValue();
                // Redraws the rows so they pick up values computed against the newly selected
                // reference and the new extreme indexes.
                mAdapter.reloadData();
            }
        }
    }

    /**
     * Builds a fresh graph fragment for aType and passes the measurements as a Parcelable array
     * under "measurements". The removal of the old fragment and the addition of the new one share
     * one transaction.
     */
    private void drawCIE1931and1976() {
        Bundle args;
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (mActiveFragment != null) {
            ft.remove(mActiveFragment);
        }
        if (aType.equals("CIE1931")) {
            mActiveFragment = new CIE1931GraphFragment();
        }
        if (aType.equals("CIE1976")) {
            mActiveFragment = new CIE1976GraphFragment();
        }

        // Bundle.putParcelableArray needs an array, so the list is copied in order.
        Measurement[] measurements = new Measurement[mMeasurements.size()];
        for (int i = 0; i < mMeasurements.size(); i++) {
            measurements[i] = mMeasurements.get(i);
        }
        args = new Bundle();
        args.putParcelableArray("measurements", measurements);
        mActiveFragment.setArguments(args);
        ft.add(R.id.frame_layout, mActiveFragment);
        ft.commit();
    }

    /**
     * Sets SpectrumDataProcessor.mIsChangeLocal and the "parMode" extra "local" before starting
     * KnowledgeActivity with a slide-in animation. It also flags the reference for recomputation
     * on return.
     */
    public void refChart(View v) {
        reselectedPar = true;
        Intent intent = new Intent(this, KnowledgeActivity.class);
        SpectrumDataProcessor.mIsChangeLocal = true;
        intent.putExtra("parMode", "local");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    public void setRefText() {
        String[] titles = getResources().getStringArray(R.array.title_spectrum);
        String str = getResources().getString(R.string.label_ref) + ":";
        // selectedPAR_L chooses the label: -1 maps to the first title, indexes below
        // GetSampleNumber() name a built-in title, and higher values are offset into the saved
        // reference files. For example, with 5 built-in samples, a selectedPAR_L of 7 loads file
        // name 2.
        if (SpectrumDataProcessor.selectedPAR_L == -1) {
            str += titles[0];
        } else if (SpectrumDataProcessor.selectedPAR_L >= 0 && SpectrumDataProcessor.selectedPAR_L < SpectrumDataProcessor.GetSampleNumber()) {
            str += titles[SpectrumDataProcessor.selectedPAR_L];
        } else {
            str += Util.LoadReferenceFileName(SpectrumDataProcessor.selectedPAR_L - SpectrumDataProcessor.GetSampleNumber());
        }
        SpannableString ss = new SpannableString(str);
        // The first five characters are the label prefix "Ref.:".
        ss.setSpan(new RelativeSizeSpan(0.8f), 5, ss.length(), 0);
        // Both spans hard-code 5 characters, so they stay aligned only while label_ref plus the
        // colon is 5 characters long in every locale.
        ss.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 5, 0);

        ((TextView) findViewById(R.id.ref_text)).setText(ss);
    }

    public void setRefVisibility() {
        TextView ref = (TextView) findViewById(R.id.id_ref);
        TextView ref_text = (TextView) findViewById(R.id.ref_text);
        // Only the six YPFD keys listed here show the reference row. "YPFD (400 - 700 nm)" and
        // every other key hide it with GONE, which also frees its layout space.
        if (aType.equals("YPFD (380 - 780 nm)") || aType.equals("YPFD IR (701 - 780 nm)") || aType.equals("YPFD R (600 - 700 nm)") || aType.equals("YPFD G (500 - 599 nm)") || aType.equals("YPFD B (400 - 499 nm)") || aType.equals("YPFD UV (380 - 399 nm)")) {
            ref.setVisibility(View.VISIBLE);
            ref_text.setVisibility(View.VISIBLE);
        } else {
            ref.setVisibility(View.GONE);
            ref_text.setVisibility(View.GONE);
        }
    }

    /**
     * Maps aType to a unit string resource. The ratio keys, CRI(Ra) and any unknown key all get
     * label_null_unit, and staticsValue wraps the result in parentheses.
     */
    public String getTypeUnits() {
        String unit = "";
        switch (aType) {
            case "PPFD IR (701 - 780 nm)":
            case "PPFD R (600 - 700 nm)":
            case "PPFD G (500 - 599 nm)":
            case "PPFD B (400 - 499 nm)":
            case "PPFD UV (380 - 399 nm)":
            case "PPFD (400 - 700 nm)":
            case "YPFD (380 - 780 nm)":
            case "YPFD IR (701 - 780 nm)":
            case "YPFD R (600 - 700 nm)":
            case "YPFD G (500 - 599 nm)":
            case "YPFD B (400 - 499 nm)":
            case "YPFD UV (380 - 399 nm)":
            case "YPFD (400 - 700 nm)":
                unit = getString(R.string.label_ppfd_unit);
                break;
            case "Efficiency":
                unit = getString(R.string.label_efficiency_unit);
                break;
            case "Illuminance":
                unit = getString(R.string.label_lux_unit);
                break;
            case "CCT":
                unit = getString(R.string.label_cct_unit);
                break;
            case "\u03bbD":
            case "\u03bbp":
                unit = getString(R.string.label_lada_unit);
                break;
            case "DLI":
                unit = getString(R.string.label_dli_unit);
                break;
            case "R/B":
            case "R/FR":
            case "CRI(Ra)":
                unit = getString(R.string.label_null_unit);
                break;
            default:
                unit = getString(R.string.label_null_unit);
                break;
        }
        return unit;
    }

    /**
     * Single-section table whose rows follow mMeasurements order one to one.
     */
    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            return mMeasurements.size();
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter, TableViewCellPosition position, boolean isFirstRow, boolean isLastRow) {
            View view = tableViewAdapter.standardCellViewForPosition(position);
            TextView textView_1 = (TextView) view.findViewById(R.id.cell_title_textview);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/ HH:mm:ss");
            // Row 0 becomes "1st", then two tabs, then the timestamp in yyyy/MM/dd/ HH:mm:ss form.
            String str = String.format("%s\t\t%s", getIndexFormat(position.row + 1), sdf.format(mMeasurements.get(position.row).getTimestamp()));
            textView_1.setText(str);

            // Red is tested first, so a row holding both extremes, as with a single measurement,
            // shows red.
            if (position.row == mMaxIndex)
                textView_1.setTextColor(Color.RED);
            else if (position.row == mMinIndex)
                textView_1.setTextColor(Color.BLUE);

            TextView textView_2 = (TextView) view.findViewById(R.id.cell_detail_textview);
            // Builds the pattern from decimals: 4 gives "%.4f", so 12.345678 prints as 12.3457,
            // while 0 gives "%.0f".
            String formatStr = String.format("%%.%df", decimals);
            // Recomputes the row's value through getValueFromIndex instead of reading indexValue.
            str = String.format(formatStr, getValueFromIndex(mMeasurements.get(position.row)));
            textView_2.setText(str);
            if (position.row == mMaxIndex)
                textView_2.setTextColor(Color.RED);
            else if (position.row == mMinIndex)
                textView_2.setTextColor(Color.BLUE);
            return view;
        }

    }

    /**
     * Turns the spectrum into parallel wavelength and value arrays of length FULL_WAVE_LENGTH and
     * fetches reference data for selectedPAR_L. It then runs CaculatePPFD, which writes its
     * results into the passed arrays, and the switch picks one slot of parameters by aType.
     */
    public double getValueFromIndex(final Measurement nMeasurement) {
        //get Full spectrum data
        double[] x = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] y = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] parData = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

        List<SpectrumPoint> spt = nMeasurement.getSpectrumPointList();
        // Points fill from index 0. Fewer points than FULL_WAVE_LENGTH leave trailing zeros, and
        // more would overrun the arrays.
        for (int i = 0; i < spt.size(); ++i) {
            y[i] = spt.get(i).getValue();
            x[i] = spt.get(i).getWavelength();
        }
        S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, parData);

        double[] ypfdSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] ppfdSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] parameters = new double[28];
        SpectrumDataProcessor.CaculatePPFD(x, y, nMeasurement.getLux(), parData, ypfdSpectrum, parameters, ppfdSpectrum);

        // Illuminance, both wavelengths, CCT and CRI(Ra) come straight from the measurement. The
        // other keys read fixed slots of parameters, and any key not listed falls through to 0.
        switch (aType) {
            case "PPFD IR (701 - 780 nm)":
                return parameters[5];
            case "PPFD R (600 - 700 nm)":
                return parameters[9];
            case "PPFD G (500 - 599 nm)":
                return parameters[13];
            case "PPFD B (400 - 499 nm)":
                return parameters[17];
            case "PPFD UV (380 - 399 nm)":
                return parameters[21];
            case "PPFD (400 - 700 nm)":
                return parameters[1];
            case "YPFD (380 - 780 nm)":
                return parameters[2];
            case "YPFD IR (701 - 780 nm)":
                return parameters[6];
            case "YPFD R (600 - 700 nm)":
                return parameters[10];
            case "YPFD G (500 - 599 nm)":
                return parameters[14];
            case "YPFD B (400 - 499 nm)":
                return parameters[18];
            case "YPFD UV (380 - 399 nm)":
                return parameters[22];
            case "YPFD (400 - 700 nm)":
                return parameters[27];
            case "Illuminance":
                return nMeasurement.getLux();
            case "DLI":
                return parameters[26];
            case "R/FR":
                return parameters[25];
            case "Efficiency":
                return parameters[3];
            case "\u03bbD":
                return nMeasurement.getDominantWavelength();
            case "\u03bbp":
                return nMeasurement.getPeakWavelength();
            case "CCT":
                return nMeasurement.getTemperature();
            case "CRI(Ra)":
                return nMeasurement.getCri();
            case "R/B":
                return parameters[24];
        }
        return 0;
    }

    /**
     * Keys not listed, including "YPFD (400 - 700 nm)", leave decimals at whatever value it
     * already had.
     */
    public void getDecimalValue() {
        switch (aType) {
            case "PPFD UV (380 - 399 nm)":
            case "PPFD B (400 - 499 nm)":
            case "PPFD G (500 - 599 nm)":
            case "PPFD IR (701 - 780 nm)":
            case "YPFD IR (701 - 780 nm)":
            case "PPFD R (600 - 700 nm)":
            case "YPFD B (400 - 499 nm)":
            case "YPFD UV (380 - 399 nm)":
            case "YPFD (380 - 780 nm)":
            case "YPFD R (600 - 700 nm)":
            case "YPFD G (500 - 599 nm)":
            case "DLI":
            case "PPFD (400 - 700 nm)":
                decimals = 4;
                break;
            case "\u03bbp":
            case "\u03bbD":
            case "CRI(Ra)":
            case "Illuminance":
                decimals = 0;
                break;
            case "CCT":
                decimals = 0;
                break;
            case "Efficiency":
                decimals = 2;
                break;
            case "R/FR":
            case "R/B":
                decimals = 2;
                break;
        }
    }

    /**
     * indexValue is sized again to the new list before staticsValue fills it.
     */
    public void updateMeasurements(ArrayList<Measurement> list) {
        // Replaces the list by reference and recomputes. The adapter is not reloaded here, but
        // DataSource reads mMeasurements directly on its next redraw.
        mMeasurements = list;
        indexValue = new double[mMeasurements.size()];
        staticsValue();
    }

    /**
     * Builds an ordinal label for a 1-based row number: 1, 2 and 3 get special suffixes and every
     * other number gets "th", so 4 gives "4th" and 11 gives "11th".
     */
    public String getIndexFormat(int index) {
        String str = "";
        if (index == 1)
            return "1st";
        if (index == 2)
            return "2nd";
        if (index == 3)
            return "3rd";
        str = String.format("%dth", index);
        return str;
    }

    private void staticsValue() {
        // max starts at the most negative double, so the first value always replaces it.
        double totals = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Runs first so the minimum, average and maximum texts use the digit count for the current
        // aType.
        getDecimalValue();
        for (int i = 0; i < mMeasurements.size(); i++) {
            indexValue[i] = getValueFromIndex(mMeasurements.get(i));
            // Strict comparisons keep the earliest row on ties: values 3, 5, 5, 1 give mMaxIndex 1
            // and mMinIndex 3.
            if (max < indexValue[i]) {
                max = indexValue[i];
                mMaxIndex = i;
            }
            if (min > indexValue[i]) {
                min = indexValue[i];
                mMinIndex = i;
            }
            totals += indexValue[i];
        }
        // An empty list gives 0/0, so avg is NaN, min and max keep their starting extremes, and
        // both indexes keep their previous rows.
        double avg = totals / mMeasurements.size();
        String formatStr = String.format("%%.%df", decimals);
        ((TextView) findViewById(R.id.min_textV)).setText(String.format(formatStr, min));
        ((TextView) findViewById(R.id.avg_textV)).setText(String.format(formatStr, avg));
        ((TextView) findViewById(R.id.max_textV)).setText(String.format(formatStr, max));
        ((TextView) findViewById(R.id.uint_text)).setText(String.format("(%s)", getTypeUnits()));
    }
}
