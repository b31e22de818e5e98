/*
 * Shows one measurement's spectrum as a chart bitmap, with a wavelength cursor, band toggles and a
 * reference curve. onCreateView reads the arguments, fills the labels and marks every point
 * visible. The chart is created in the first call to redrawChart, normally from onGlobalLayout
 * once the image view has a size. It is rebuilt from the shared fields on every layout pass, on
 * every band toggle and on resume. DataSource feeds it from mSpectrumPoints, mPointVisible and
 * currentPar, while the seek bar only moves the indicator line and rewrites the value labels.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.SpectrumComparisonChart;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SpectrumGraphFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "SpectrumGraphFragment";

    private RelativeLayout mLayout;
    private Measurement mMeasurement;
    private ImageView mImageView;
    private SpectrumType mSpectrumType;
    private double[] mSpectrumPoints;
    /**
     * Reference curve values; DataSource reads them as its second group, and onResume refreshes
     * them before the chart is reloaded.
     */
    private double[] currentPar = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    private SeekBar mSeekbar;
    private String[] mMenuItems;
    private SpectrumComparisonChart mSpectrumChart = null;
    private List<SpectrumPoint> spectrumPoints;
    /**
     * One flag per measured point; a false entry makes DataSource report 0 for that point while
     * its wavelength is still plotted. The five band buttons invert ranges of it.
     */
    private boolean[] mPointVisible;
    /**
     * Each flag tracks its button image and starts true to match the all-visible mPointVisible set
     * in onCreateView.
     */
    private boolean rightIRFlag;
    private boolean leftUVFlag;
    private boolean rightRedFlag;
    private boolean midGreenFlag;
    private boolean leftBlueFlag;

    public enum SpectrumType {
        OrigSpectrum, PPFDSpectrum, YPFDSpectrum
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Static value shared with other screens, set to 2 before any chart exists; DataSource
        // below also splits its points into two groups.
        ComparisonResultActivity.DATA_GROUP_SIZE = 2;
        Bundle bundle = getArguments();


        // The argument is a SpectrumType ordinal; a value outside 0..2 throws here.
        mSpectrumType = SpectrumType.values()[bundle.getInt("selectedParameters")];

        // Only the first parcelled measurement is used; its point list fixes the sizes of
        // mPointVisible and the seek bar range.
        mMeasurement = (Measurement) bundle.getParcelableArray("measurements")[0];
        mSpectrumPoints = bundle.getDoubleArray("spectrumdata");

        spectrumPoints = mMeasurement.getSpectrumPointList();

        rightIRFlag = true;
        leftUVFlag = true;
        rightRedFlag = true;
        midGreenFlag = true;
        leftBlueFlag = true;

        mPointVisible = new boolean[mMeasurement.getSpectrumPointList().size()];
        for (int i = 0; i < mPointVisible.length; i++){
            mPointVisible[i] = true;
        }

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_spectrum_single, container, false);
        // The image view has no width or height yet, so drawing waits for the first global layout;
        // onStop removes this listener.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mImageView = mLayout.findViewById(R.id.imageview);

        String origSpectrumText = getResources().getString(R.string.label_orig_spectrum) +
                " " + "380nm";
        String ppfdSpectrumText = getResources().getString(R.string.label_ppfd) +
                " " + "380nm";
        String ypfdSpectrumText = getResources().getString(R.string.label_ypfd) +
                " " + "380nm";

        String msqlText = "0.0000" + " " + getResources().getString(R.string.label_ppfd_unit);

        TextView title = mLayout.findViewById(R.id.textView1);
        TextView ppfdtitle = mLayout.findViewById(R.id.ppfd_title_textview);
        TextView msqltitle = mLayout.findViewById(R.id.msql_title_textview);

        // The seek bar starts at 0, so these labels show the first wavelength and a zero value
        // until the user moves it.
        if (mSpectrumType == SpectrumType.OrigSpectrum) {
            title.setText(R.string.label_orig_spectrum);
            ppfdtitle.setText(origSpectrumText);
            msqltitle.setText("0.0000"+" ");
        }

        if (mSpectrumType == SpectrumType.PPFDSpectrum) {
            title.setText(R.string.label_ppfd_spectrum);
            ppfdtitle.setText(ppfdSpectrumText);
            msqltitle.setText(msqlText);
        }

        if (mSpectrumType == SpectrumType.YPFDSpectrum) {
            title.setText(R.string.label_weight_spectrum);
            ppfdtitle.setText(ypfdSpectrumText);
            msqltitle.setText(msqlText);
        }
        showRefText();

        mSeekbar = mLayout.findViewById(R.id.seekbar);
        mSeekbar.setOnSeekBarChangeListener(this);
        // Progress is a point index from 0 to size-1, used directly as an index into
        // mSpectrumPoints in onProgressChanged.
        mSeekbar.setMax(mMeasurement.getSpectrumPointList().size() - 1);
        mSeekbar.setProgress(0);

        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every listener routes to onClick, which dispatches by view id.
        getView().findViewById(R.id.id_ref).setOnClickListener(this);

        getView().findViewById(R.id.r_r_btn).setOnClickListener(this);
        getView().findViewById(R.id.m_g_btn).setOnClickListener(this);
        getView().findViewById(R.id.l_b_btn).setOnClickListener(this);
        getView().findViewById(R.id.uv_btn).setOnClickListener(this);
        getView().findViewById(R.id.ir_btn).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This also runs on return from the activity started by refChart, so the reference name,
        // currentPar and, for PPFD and YPFD, the points taken from the host activity are re-read
        // before the chart is reloaded. The cast requires the host to be a SingleResultActivity.
        S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, currentPar);

        showRefText();

        if(mSpectrumType == SpectrumType.YPFDSpectrum || mSpectrumType == SpectrumType.PPFDSpectrum) {
            mSpectrumPoints = ((SingleResultActivity) getActivity()).fromFragmentPPFD(mSpectrumType.ordinal());
        }

        // Before the first layout there is no chart yet; onGlobalLayout will draw it.
        if (mSpectrumChart != null) {
            mSpectrumChart.reloadData();
            redrawChart();
        }
    }

    public void showRefText() {
        TextView refTextView = mLayout.findViewById(R.id.ref_text);

        String name = S.getCurrentPARName(SpectrumDataProcessor.selectedPAR_L);
        String refText = "Ref.:" + name;

        SpannableString refSpan = new SpannableString(refText);
        // "Ref.:" is five characters, so index 5 splits prefix from name: for a name "LED" the
        // text "Ref.:LED" is yellow on 0..4 and 70% size on 5..7.
        refSpan.setSpan(new RelativeSizeSpan(0.7f), 5, refSpan.length(), 0);
        refSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 5, 0);

        refTextView.setText(refSpan);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_ref:
                refChart(view);
                break;

            case R.id.r_r_btn:
                rightRedPress(view);
                break;
            case R.id.m_g_btn:
                midGreenPress(view);
                break;
            case R.id.l_b_btn:
                leftBluePress(view);
                break;
            case R.id.uv_btn:
                leftUVPress(view);
                break;
            case R.id.ir_btn:
                rightIRPress(view);
                break;
        }
    }

    public void refChart(View v) {

        final Intent intent = new Intent(getActivity(), KnowledgeActivity.class);

        SpectrumDataProcessor.mIsChangeLocal = true;
        intent.putExtra("parMode", "local");

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    // Index i of mPointVisible corresponds to wavelength 380nm + i.
    public void leftBluePress(View v) {
        // Each band press flips its flag and inverts every entry in its range instead of assigning
        // the flag, so flag and range stay matched only while no other code writes those entries.
        // Ranges are UV 0..19, blue 20..119, green 120..219, red 220..320 and IR from 321; they do
        // not overlap.
        leftBlueFlag = !leftBlueFlag;

        int resourceId = (leftBlueFlag) ? R.drawable.l_b_on_btn : R.drawable.l_b_off_btn;
        v.setBackgroundResource(resourceId);

        for( int i = 20; i < 120; i++){
            if(mPointVisible[i]){
                mPointVisible[i] = false;
            }else{
                mPointVisible[i] = true;
            }
        }
        redrawChart();
    }

    public void midGreenPress(View v) {
        midGreenFlag = !midGreenFlag;

        int resourceId = (midGreenFlag) ? R.drawable.m_g_on_btn : R.drawable.m_g_off_btn;
        v.setBackgroundResource(resourceId);

        for( int i = 120; i < 220; i++){
            if(mPointVisible[i]){
                mPointVisible[i] = false;
            }else{
                mPointVisible[i] = true;
            }
        }
        redrawChart();
    }

    public void rightRedPress(View v) {
        rightRedFlag = !rightRedFlag;

        int resourceId = (rightRedFlag) ? R.drawable.r_r_on_btn : R.drawable.r_r_off_btn;
        v.setBackgroundResource(resourceId);

        // The upper bound is inclusive here, so red covers 101 entries, 220 through 320, and IR
        // starts at 321.
        for( int i = 220; i <= 320; i++){
            if(mPointVisible[i]){
                mPointVisible[i] = false;
            }else{
                mPointVisible[i] = true;
            }
        }
        redrawChart();
    }

    public void leftUVPress(View v) {
        leftUVFlag = !leftUVFlag;

        int resourceId = (leftUVFlag) ? R.drawable.uv_on_btn : R.drawable.uv_off_btn;
        v.setBackgroundResource(resourceId);

        for( int i = 0; i < 20; i++){
            if(mPointVisible[i]){
                mPointVisible[i] = false;
            }else{
                mPointVisible[i] = true;
            }
        }
        redrawChart();
    }

    public void rightIRPress(View v) {
        rightIRFlag = !rightIRFlag;

        int resourceId = (rightIRFlag) ? R.drawable.ir_on_btn : R.drawable.ir_off_btn;
        v.setBackgroundResource(resourceId);

        // Stops at index 400 (780nm), so mPointVisible needs at least 401 entries or this throws.
        for( int i = 321; i < SpectrumDataProcessor.FULL_WAVE_LENGTH; i++){
            if(mPointVisible[i]){
                mPointVisible[i] = false;
            }else{
                mPointVisible[i] = true;
            }
        }
        redrawChart();
    }

    /**
     * Each point becomes two consecutive indexes, so a measurement of N points fills indexes
     * 0..2N-1 (group 0) and the reference fills the 802 indexes after it (group 1).
     */
    private class DataSource extends BaseChartDataSource {

        @Override
        public int numberOfDataPoints(Chart chart) {
            // The trailing 802 indexes are 401 pairs, read from currentPar[0] through
            // currentPar[400].
            return mMeasurement.getSpectrumPointList().size() * 2 + 802;
        }

        @Override
        public int groupOfDataPointIndex(int index) {
            return index < mMeasurement.getSpectrumPointList().size() * 2 ? 0 : 1;
        }

        // Values come as (wavelength, value) pairs: first the measured spectrum, then the reference PAR curve.
        @Override
        public double valueAtIndex(Chart chart, int index) {
            if (index >= mMeasurement.getSpectrumPointList().size() * 2) {
                index -= mMeasurement.getSpectrumPointList().size() * 2;
                // Example with N points: index 2N+3 becomes 3, which is odd, so it returns
                // currentPar[1]; index 2N+2 becomes 2 and returns the wavelength 1 + C.MIN_WAVE.
                return index % 2 == 1 ? currentPar[index / 2] : index / 2 + C.MIN_WAVE;
            } else {
                // Example: index 5 is odd, so it returns mSpectrumPoints[2], or 0 when a band
                // toggle hid point 2; index 4 returns the wavelength 2 + C.MIN_WAVE.
                return index % 2 == 1 ? (!mPointVisible[index / 2] ? 0:mSpectrumPoints[index / 2]) : index / 2 + C.MIN_WAVE;
            }
        }

    }

    private void initialSpectrumChart() {

        // Double.MIN_VALUE is the smallest positive double, so if every point is zero or negative
        // maxY stays at that tiny value. The scan covers all of mSpectrumPoints regardless of
        // mPointVisible, so hiding bands does not rescale the axis.
        double maxY = Double.MIN_VALUE;
        for (int i = 0; i < mSpectrumPoints.length; i++) {
            maxY = Math.max(maxY, mSpectrumPoints[i]);
        }

        mSpectrumChart.maxY1 = maxY;
        mSpectrumChart.maxY = maxY;
        mSpectrumChart.maxY2 = 1.0;
        mSpectrumChart.isNormalized = false;
        mSpectrumChart.drawGraph = true;
        mSpectrumChart.secondyLabel = true;
        mSpectrumChart.reloadData();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView ppfdtitle = mLayout.findViewById(R.id.ppfd_title_textview);
        if (mSpectrumType == SpectrumType.OrigSpectrum) {
            // Progress p maps to wavelength p + C.MIN_WAVE, the same offset DataSource uses for x
            // values.
            ppfdtitle.setText(getString(R.string.label_orig_spectrum)+" "+String.format("%dnm", progress + C.MIN_WAVE));
        }
        if (mSpectrumType == SpectrumType.PPFDSpectrum) {
            ppfdtitle.setText(getString(R.string.label_ppfd_spectrum)+" "+String.format("%dnm", progress + C.MIN_WAVE));
        }
        if (mSpectrumType == SpectrumType.YPFDSpectrum) {
            ppfdtitle.setText(getString(R.string.label_weight_spectrum)+" "+String.format("%dnm", progress + C.MIN_WAVE));
        }

        TextView msqltitle = mLayout.findViewById(R.id.msql_title_textview);
        if (mSpectrumType == SpectrumType.OrigSpectrum) {
            // The value is printed with four decimals; PPFD and YPFD add a unit suffix.
            msqltitle.setText(String.format("%.4f", mSpectrumPoints[progress]));
        } else {
            msqltitle.setText(String.format("%.4f", mSpectrumPoints[progress]) + "   " + "\u03BCmol/\u33A1s");
        }

        // Before the first redrawChart there is no chart, so only the labels change.
        if (mSpectrumChart == null) {
            return;
        }

        // Moving the cursor redraws the existing chart with a new indicator line; it reloads
        // neither the data nor the background.
        mSpectrumChart.indicatorLineIndex = progress;
        mImageView.setImageBitmap(mSpectrumChart.draw());
    }

    @Override
    public void onStop() {
        // Paired with the registration in onCreateView; without it, layout passes after stop would
        // keep calling redrawChart.
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass, not only the first, and each call redraws the full chart.
        redrawChart();
    }

    private void redrawChart() {
        try {
            ImageView imagechart = mLayout.findViewById(R.id.imageview);
            int width = imagechart.getWidth();
            int height = imagechart.getHeight();
            // The chart is created once, sized from the image view at that moment with 20 pixels
            // less width; later size changes do not resize it.
            if (mSpectrumChart == null) {
                mSpectrumChart = new SpectrumComparisonChart(width - 20, height, new DataSource(), 1);
            }

            // Recomputes the maxima and reloads data on every redraw, so values updated in
            // onResume or by band toggles show up.
            initialSpectrumChart();

            // The background asset is decoded again on every redraw. If opening it throws
            // IOException, the trace is printed and nothing is drawn on that call.
            InputStream ins = getActivity().getAssets().open("bkg_spectrum.jpg");

            mSpectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(ins);
            ins.close();
            mSpectrumChart.xAxisLabel = getResources().getString(R.string.label_wavelength);
            mSpectrumChart.ysecondLabel = getResources().getString(R.string.label_relative_intensity);

            if (mSpectrumType == SpectrumType.OrigSpectrum) {
                mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_relative_intensity);
            } else if (mSpectrumType == SpectrumType.PPFDSpectrum) {
                mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_ppfd);
            } else {
                mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_ypfd);
            }

            mImageView.setImageBitmap(mSpectrumChart.draw());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
