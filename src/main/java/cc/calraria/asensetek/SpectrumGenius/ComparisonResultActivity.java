/*
 * Compares two stored light measurements side by side. onCreate takes the first two measurements
 * from the intent, runs SpectrumDataProcessor.callCaculatePPFD on each, scales their raw spectrum
 * points, and writes a summary table into a hidden web view. Four pages (three spectrum views and
 * one summary) are swapped by swipes or buttons through showFragmentAtIndex, and each page gets
 * the array pair that matches its index. Fragments call back to recompute PPFD values and to read
 * or store per-page normalization flags. email draws export charts off the main thread; these
 * charts read mFirstSpectrum, mSecondSpectrum and the maxY fields, so calculateMaxY must run after
 * each spectrum pair is set and before drawing.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.SpectrumComparisonChart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地量測比較結果頁
 * @see SpectrumComparisonFragment
 * @see SummaryComparisonFragment
 */
public class ComparisonResultActivity extends BaseActivity {

    // 目前顯示的地方
    private int mSelectedFrame = 0;    
    /**
     * Every measurement passed in; the whole array goes to each fragment, but only the first two
     * form the compared pair.
     */
    private Measurement[] mMeasurements;
    private Measurement   mFirstMeasurement;
    private Measurement   mSecondMeasurement;

    private FrameLayout mFrameLayout;
    private LinearLayout mDotsLayout;

    private Fragment mActiveFragment;

    public static final int FIRST_DATA_GROUP = 0;
    public static final int SECOND_DATA_GROUP = 1;
    public static final int THIRD_DATA_GROUP = 2;
    public static int DATA_GROUP_SIZE = 3;
    
    private OnSwipeTouchListener mOnSwipeTouchListener;
    /**
     * Per-page normalization flags that outlive the fragments, which are recreated on every page
     * change: position 1 maps to ppfd_nor, 2 to ypfd_nor, and any other position (0 or 3) to
     * orig_nor.
     */
    private boolean ypfd_nor;
    private boolean ppfd_nor;
    private boolean orig_nor;

    /**
     * Arrays of length FULL_WAVE_LENGTH that are handed to callCaculatePPFD with PPFD1; page 1
     * shows the orig pair, page 2 the weighted pair, and email charts them under the PPFD and YPFD
     * labels.
     */
    private double[] origSpectrum1 = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    private double[] weightedSpectrum1 = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    private double[] origSpectrum2 = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    private double[] weightedSpectrum2 = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    /**
     * Twenty-eight slots per measurement; the summary table reads indexes 1, 2, 3, 24, 25, 26 and
     * 27, and page 3 receives both arrays whole.
     */
    private double[] PPFD1 = new double[28];
    private double[] PPFD2 = new double[28];
    /**
     * Raw points times the measurement's scaling factor, stored by position; the copy loop
     * requires a point list no longer than FULL_WAVE_LENGTH.
     */
    private double[] spectrumPoint1 = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    private double[] spectrumPoint2 = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    /**
     * Page order: the list index equals mSelectedFrame and the matching dot's position. The first
     * three entries are the same fragment class and differ only by the "selectedParameters"
     * argument.
     */
    private ArrayList<Class> mFragmentClasses = new ArrayList<Class>();
    private String mFirstImagePath;
    private String mSecondImagePath;

    
    /**
     * Created on first export and reused for every later export bitmap, with only its data and
     * axis fields changed between draws.
     */
    private SpectrumComparisonChart mSpectrumChart;

    /**
     * When true, getIndexValue divides each curve by its own maximum, and the chart's maxima are
     * set to 1.0.
     */
    private boolean mIsNormalized;
    /**
     * Export attachment URIs, cleared at the start of each export before seven files are added.
     */
    ArrayList<Uri> uris = new ArrayList<Uri>();
    /**
     * The pair currently being charted by OriginalDataSource; reassigned to each spectrum pair in
     * turn during email.
     */
    private double[] mFirstSpectrum;
    private double[] mSecondSpectrum; 
    private Bitmap summaryBM = null;
    // max value
    private double maxY,maxY1,maxY2,maxY3; 
    /**
     * PAR curve for the selected PAR, filled by S.getCurrentPARData and plotted as the third data
     * group at wavelengths 380 + k.
     */
    private double[] currentPar = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    /**
     * Holds the summary table as HTML; it stays invisible and is only captured as an image for the
     * email attachment.
     */
    private ATWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_comparison_result);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_comparison_result));
        setupHomeButton();
        int summaryTextColor = getResources().getColor(R.color.Lime);
        // Get data
        Parcelable[] parcelables = getIntent().getExtras().getParcelableArray("measurements");
        // A Parcelable[] cannot be cast to Measurement[], so the elements are copied;
        // System.arraycopy checks each element and throws ArrayStoreException if one is not a
        // Measurement.
        mMeasurements = new Measurement[parcelables.length];
        System.arraycopy(parcelables, 0, mMeasurements, 0, parcelables.length);
        // Only the first two entries become the compared pair, and everything below uses them
        // directly.
        if (mMeasurements.length > 1) {
            mFirstMeasurement = mMeasurements[0];
            mSecondMeasurement = mMeasurements[1];
        }
        
        // All three pages start in normalized mode.
        ypfd_nor = true;
        ppfd_nor = true;
        orig_nor = true;
        
        mFragmentClasses.add(SpectrumComparisonFragment.class);
        mFragmentClasses.add(SpectrumComparisonFragment.class);
        mFragmentClasses.add(SpectrumComparisonFragment.class);
        mFragmentClasses.add(SummaryComparisonFragment.class);


        // Swiping right goes back a page and swiping left goes forward; at the first or last page
        // showFragmentAtIndex ignores the out-of-range index.
        mOnSwipeTouchListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                showFragmentAtIndex(mSelectedFrame - 1);
            }

            @Override
            public void onSwipeLeft() {
                showFragmentAtIndex(mSelectedFrame + 1);
            }
        };

        mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        mDotsLayout = (LinearLayout) findViewById(R.id.page_dots_layout);

        // Fragments can attach this same listener through getOnSwipeTouchListener so that swipes
        // over their own views also change the page.
        mFrameLayout.setOnTouchListener(mOnSwipeTouchListener);

        // One 10×10 gray dot per page, in pixels with a 5-pixel margin; showFragmentAtIndex later
        // sets each dot's alpha.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10,10);
        layoutParams.setMargins(5, 5, 5, 5);
        for (int i = 0; i < mFragmentClasses.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.gray_dot);
            mDotsLayout.addView(imageView, layoutParams);
        }
        
        // Copies the global PAR selection into the local one before either PPFD calculation runs
        // and before getCurrentPARData reads selectedPAR_L.
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
        SpectrumDataProcessor.callCaculatePPFD(mFirstMeasurement,PPFD1,origSpectrum1,weightedSpectrum1);
        SpectrumDataProcessor.callCaculatePPFD(mSecondMeasurement,PPFD2,origSpectrum2,weightedSpectrum2);
        
        List<SpectrumPoint> spectrumPointList = mFirstMeasurement.getSpectrumPointList();
        // The integration time is truncated to a long before dividing. For example, a peak of 2000
        // over a time of 100 gives a factor of 20, so a point value of 0.5 is stored as 10.
        double scalingFactor = mFirstMeasurement.getSpectrumPeak() / mFirstMeasurement.getIntegrationTime().longValue();
        
        for (int counter = 0; counter < spectrumPointList.size() ; counter++){
            // Each value goes through float before it is multiplied, so only float precision of
            // the raw point is kept.
            spectrumPoint1[counter] = spectrumPointList.get(counter).getValue().floatValue() * scalingFactor;
        }

        List<SpectrumPoint> spectrumPointList2 = mSecondMeasurement.getSpectrumPointList();
        double scalingFactor2 = mSecondMeasurement.getSpectrumPeak() / mSecondMeasurement.getIntegrationTime().longValue();
        
        for (int counter = 0; counter < spectrumPointList2.size() ; counter++){
            spectrumPoint2[counter] = spectrumPointList2.get(counter).getValue().floatValue() * scalingFactor2;
        }
        showFragmentAtIndex(mSelectedFrame);

        // Fills currentPar for the PAR curve drawn in the export charts.
        S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, currentPar);
        // This is a static field, so the reset to three groups also affects every other reader of
        // DATA_GROUP_SIZE.
        DATA_GROUP_SIZE = 3;

        // The drawing cache is enabled because email later captures this view's content with
        // getContentImage.
        webView = (ATWebView)findViewById(R.id.table_web_view);
        webView.setDrawingCacheEnabled(true);

        // White text on a black page, the same background used by the export charts.
        String theHTML = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\">\n" +
        "p {color: white; border-color: #ff0000 #0000ff;}" +
        "\nbody {background-color: black; }" +
        "table {color: white;}" +
        "td {text-align:center; vertical-align:middle;}" +
        "</style></head><body><p><br/><br/>";
        // Header row: the first product's name, the parameter label, then the second product's
        // name, so each row reads value, name, value.
        theHTML += "<table border='1'><tr><th>" + mFirstMeasurement.getRecord().getProductName() +  "</th><th>" + getResources().getString(R.string.label_parameter) + "</th><th>" +
                mSecondMeasurement.getRecord().getProductName() +"</th></tr>";

        String[] comparisonParameters = S.getSummaryComparisonParameters();
        double value1 = 0.0, value2 = 0.0;

        // Each row's counter picks its data source: 0 reads PPFD[1], 1 reads PPFD[27], 2 and 3
        // read PPFD[2] and PPFD[3], 4 to 6 read PPFD[24] to PPFD[26], and 7 to 11 read CRI,
        // temperature, lux, peak wavelength and dominant wavelength from the measurements.
        for (int counter = 0; counter < comparisonParameters.length; counter++) {
            String key = comparisonParameters[counter] ;

            switch (counter){
                case 0: { //PPFD group
                    value1 = PPFD1[counter + 1]; //counter + 1 so you skip PPFD and go to 380-400
                    value2 = PPFD2[counter + 1];
                    break;
                }
                case 1: { //ELUX
                    value1 = PPFD1[counter + 26];
                    value2 = PPFD2[counter + 26];
                    break;
                }
                case 2: { //vIrradiance
                    value1 = PPFD1[counter];
                    value2 = PPFD2[counter];
                    break;
                }
                case 3: { //uIrradiance
                    value1 = PPFD1[counter];
                    value2 = PPFD2[counter];
                    break;
                }
                case 4:
                case 5:
                case 6: { //RGB
                    //counter 4,5,6
                    if (!((counter == 6) && (PPFD1.length < 27))) {
                        value1 = PPFD1[counter + 20];
                        value2 = PPFD2[counter + 20];
                    }
                    break;
                }
                case 7: {
                    value1 = mFirstMeasurement.getCri().floatValue();
                    value2 = mSecondMeasurement.getCri().floatValue();
                    break;
                }
                case 8: {
                    value1 = mFirstMeasurement.getTemperature().floatValue();
                    value2 = mSecondMeasurement.getTemperature().floatValue();
                    break;
                }
                case 9: {
                    value1 = mFirstMeasurement.getLux().floatValue();
                    value2 = mSecondMeasurement.getLux().floatValue();
                    break;
                }
                case 10: {
                    value1 = mFirstMeasurement.getPeakWavelength().floatValue();
                    value2 = mSecondMeasurement.getPeakWavelength().floatValue();
                    break;
                }
                case 11: {
                    value1 = mFirstMeasurement.getDominantWavelength().floatValue();
                    value2 = mSecondMeasurement.getDominantWavelength().floatValue();
                    break;
                }
                // For any parameter past the twelfth, value1 and value2 keep whatever the previous
                // row set, because nothing resets them.
                default:{

                    break;
                }
            }
            // S.formattedStringForKey picks the formatting for each key, and
            // S.localizedNameForParam supplies the middle column's label.
            theHTML += "<tr><td>" + S.formattedStringForKey(getApplicationContext(), key, value1) +
                "</td><td>" +
                S.localizedNameForParam(getApplicationContext(), key) +
                "</td><td>" +
                S.formattedStringForKey(getApplicationContext(), key, value2) +
                "</td></tr>";


        }

        theHTML += "</table></p></body></html>";
        // INVISIBLE, unlike GONE, keeps the view measured and laid out, so its content can still
        // be captured for the summary image.
        webView.loadDataWithBaseURL(null, theHTML, "text/html", "utf-8", null);
        webView.setVisibility(View.INVISIBLE);

    }

    /**
     * Fragments call this with their current arrays to refresh PPFD1 and PPFD2. On page 1 the
     * fragment's arrays replace the original spectra in the call, on page 2 they replace the
     * weighted spectra, and on any other index nothing is recomputed.
     */
    public void fromFragmentPPFD(double[] spectrumPoint, double[] compPoint, int currentIndex){

        if (currentIndex == 1){                                 // ppfd

            SpectrumDataProcessor.callCaculatePPFD(mFirstMeasurement,PPFD1,spectrumPoint,weightedSpectrum1);
            SpectrumDataProcessor.callCaculatePPFD(mSecondMeasurement,PPFD2,compPoint,weightedSpectrum2);

        }

        if (currentIndex == 2){                                 //ypfd

            SpectrumDataProcessor.callCaculatePPFD(mFirstMeasurement,PPFD1,origSpectrum1,spectrumPoint);
            SpectrumDataProcessor.callCaculatePPFD(mSecondMeasurement,PPFD2,origSpectrum2,compPoint);

        }

    }


    /**
     * Returns the flag for a page index, with the same mapping as normalizeSet.
     */
    public boolean normalizeRead(int position){
        if(position == 1){
            return ppfd_nor;
        }else if(position == 2){
            return ypfd_nor;
        }else{
            return orig_nor;
        }
    }

    /**
     * Stores the flag here so that it survives when the page's fragment is recreated.
     */
    public void normalizeSet(int position , boolean value){
        if(position == 1){
            ppfd_nor = value;
        }else if(position == 2){
            ypfd_nor = value;
        }else{
            orig_nor = value;
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so that the closing activity slides out to the right.
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /**
     * Both take a View so they can serve as click handlers; out-of-range pages are ignored.
     */
    public void showPreviousPage(View view) {
        showFragmentAtIndex(mSelectedFrame - 1);
    }

    public void showNextPage(View view) {
        showFragmentAtIndex(mSelectedFrame + 1);
    }

    /**
     * Lets fragments install the activity's swipe handling on their own views.
     */
    public OnSwipeTouchListener getOnSwipeTouchListener() {
        return mOnSwipeTouchListener;
    }

    /**
     * Builds a fresh fragment carrying its page index, its array pair and all measurements. If the
     * instantiation fails, the trace is printed and null is returned.
     */
    private Fragment createFragmentAtIndex(int index) {

        Fragment fragment = null;
        try {
            Bundle args = new Bundle();
            double[][] compParam = new double[2][];

            // 0 = spectrum points, 1 = original spectrum, 2 = weighted spectrum, 3 = summary
            switch (index){
                case 0: {
                    compParam[0] = spectrumPoint1;                  //FirstMeasurement.  Spectrum point list
                    compParam[1] = spectrumPoint2;                  //SecondMeasurement. Spectrum point list
                    break;
                }
                case 1: {
                    compParam[0] = origSpectrum1;                   //FirstMeasurement. origin spectrum
                    compParam[1] = origSpectrum2;                   //SecondMeasurement.origin spectrum
                    break;
                }
                case 2: {
                    compParam[0] = weightedSpectrum1;               //FirstMeasurement. weighted spectrum
                    compParam[1] = weightedSpectrum2;               //SecondMeasurement.weighted spectrum
                    break;
                }

                case 3: {
                    compParam[0] = PPFD1;                           //PPFD
                    compParam[1] = PPFD2;                           //PPFD
                    break;
                }
            }

            args.putInt("selectedParameters", index);
            args.putDoubleArray("compParam1", compParam[0]);
            args.putDoubleArray("compParam2", compParam[1]);

            args.putParcelableArray("measurements", mMeasurements);
            args.putString("firstTrialImagePath", mFirstImagePath);
            args.putString("secondTrialImagePath", mSecondImagePath);
            // newInstance needs a public no-argument constructor on each fragment class.
            fragment = (Fragment) mFragmentClasses.get(index).newInstance();
            fragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * Indexes outside 0 to size-1 return without any change, which makes this the bounds check for
     * swipes and buttons. Otherwise the old fragment is removed and a new one is built, so no page
     * state is carried over inside fragments.
     */
    private void showFragmentAtIndex(int index) {
        if (index < 0) {
            return;
        }
        if (index >= mFragmentClasses.size()) {
            return;
        }
        mSelectedFrame = index;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (mActiveFragment != null) {
            fragmentTransaction.remove(mActiveFragment);
        }
        mActiveFragment = createFragmentAtIndex(index);
        fragmentTransaction.add(R.id.frame_layout, mActiveFragment);

        // commit schedules the transaction, so the new fragment is attached later on the main
        // thread.
        fragmentTransaction.commit();

        int childCount = mDotsLayout.getChildCount();
        // The current page's dot is fully opaque and all others are at half alpha.
        for (int counter = 0; counter < childCount; counter++) {
            mDotsLayout.getChildAt(counter).setAlpha(counter == mSelectedFrame ? 1.0f : 0.5f);
        }
    }

    /**
     * The summary is captured on the main thread first. The background task then draws a
     * normalized chart and a raw chart for each of the three spectrum pairs, saves them with the
     * summary as seven PNG files, and builds a share intent whose subject names both products.
     */
    public void email(View v) {
        // need to capture current page
        summaryBM = webView.getContentImage();
        // The progress dialog stays up until onPostExecute dismisses it.
        final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_preparing_images));

        (new AsyncTask<Void, Void, Void>() {
            private Intent mEmailIntent;
            @Override
            protected Void doInBackground(Void... args) {
                // Normalized image
                // use original
                mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mEmailIntent.setType("application/octet-stream");

                // The spectrum pair must be set, and calculateMaxY run, before drawing, because
                // getIndexValue and the chart's raw-mode axes both use the maxY fields.
                mFirstSpectrum = spectrumPoint1;
                mSecondSpectrum = spectrumPoint2;
                calculateMaxY();
                mIsNormalized = true;

                // Both bitmaps come from the same chart instance, and only mIsNormalized changes
                // between the two draws.
                Bitmap bm = createSpectrumComparisonChartOriginal(0);

                mIsNormalized = false;
                Bitmap bm2 = createSpectrumComparisonChartOriginal(0);
                // Cleared here so that URIs from an earlier export are not attached again.
                uris.clear();
                String saveRoot = Util.GetTempPath();
                File f = UtilImageProcess.getAttachFile(saveRoot + "original_normalized.png", bm);
                Uri uriFile = Util.UriFromFile(getApplicationContext(), f);
                uris.add(uriFile);
                File f2 = UtilImageProcess.getAttachFile(saveRoot + "original_without_normalized.png", bm2);
                Uri uriFile2 = Util.UriFromFile(getApplicationContext(), f2);
                uris.add(uriFile2);

                // use ppfd
                mFirstSpectrum = origSpectrum1;
                mSecondSpectrum = origSpectrum2;
                calculateMaxY();
                mIsNormalized = true;

                bm = createSpectrumComparisonChartOriginal(1);

                mIsNormalized = false;
                bm2 = createSpectrumComparisonChartOriginal(1);
                f = UtilImageProcess.getAttachFile(saveRoot + "ppfd_normalized.png", bm);
                uriFile = Util.UriFromFile(getApplicationContext(), f);
                uris.add(uriFile);
                f2 = UtilImageProcess.getAttachFile(saveRoot + "ppfd_without_normalized.png", bm2);
                uriFile2 = Util.UriFromFile(getApplicationContext(), f2);
                uris.add(uriFile2);

                // use weighted
                mFirstSpectrum = weightedSpectrum1;
                mSecondSpectrum = weightedSpectrum2;
                calculateMaxY();
                mIsNormalized = true;

                bm = createSpectrumComparisonChartOriginal(2);

                mIsNormalized = false;
                bm2 = createSpectrumComparisonChartOriginal(2);
                f = UtilImageProcess.getAttachFile(saveRoot + "weighted_normalized.png", bm);
                uriFile = Util.UriFromFile(getApplicationContext(), f);
                uris.add(uriFile);
                f2 = UtilImageProcess.getAttachFile(saveRoot + "weighted_without_normalized.png", bm2);
                uriFile2 = Util.UriFromFile(getApplicationContext(), f2);
                uris.add(uriFile2);
                File f3 = UtilImageProcess.getAttachFile(saveRoot + "summary.png", summaryBM);
                Uri uriFile3 = Util.UriFromFile(getApplicationContext(), f3);
                uris.add(uriFile3);


                // Product names are looked up again by record id to build the subject "first vs
                // second".
                RecordDao recordDao = S.daoSession.getRecordDao();
                Record r1 = recordDao.queryBuilder().where(RecordDao.Properties.Id.eq(mFirstMeasurement.getRecordId())).unique();
                Record r2 = recordDao.queryBuilder().where(RecordDao.Properties.Id.eq(mSecondMeasurement.getRecordId())).unique();
                String s1 = r1.getProductName();
                String s2 = r2.getProductName();
                mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, s1 + " vs " + s2);
                mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hud.dismiss();
                // Runs on the main thread after doInBackground, when the intent is fully built.
                startActivity(Intent.createChooser(mEmailIntent, "Send:"));
            }
        }).execute();

    }

    /**
     * Builds the chart on the first call and reloads its data on later calls. The width is 300
     * scaled by xdpi/160, so an xdpi of 320 gives 600 by 700 pixels. The index picks the y-axis
     * label. In normalized mode every maximum is 1.0, because getIndexValue has already scaled
     * each curve; in raw mode all axes use the shared maxY so both curves share one scale.
     */
    private Bitmap createSpectrumComparisonChartOriginal(int index) {

        if (mSpectrumChart == null) {
            float dpi = getResources().getDisplayMetrics().xdpi;
            int width = Math.round(dpi / 160 * 300);
            int height = width + 100;
            mSpectrumChart = new SpectrumComparisonChart(width, height, new OriginalDataSource(), 1);
            mSpectrumChart.bgColor = Color.BLACK;
            mSpectrumChart.drawGraph = false;
            mSpectrumChart.secondyLabel = true;

            mSpectrumChart.ysecondLabel = getResources().getString(R.string.label_relative_intensity);
            mSpectrumChart.xAxisLabel = getResources().getString(R.string.label_wavelength);

            mSpectrumChart.firstTextColor = 0xFFFBB03B;          //First
            mSpectrumChart.secondTextColor = 0xFF00FFFF;         //Second

            // Set only when the chart is created and left unchanged by later calls.
            mSpectrumChart.maxY3 = 1;

        } else {
            mSpectrumChart.reloadData();
        }

        // y axis label depends on the chart type
        if (index== 0){
            mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_relative_intensity);
        }
        if (index == 1) {
            mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_ppfd);
        }
        if (index ==2){
            mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_ypfd);
        }

        // Normalization is done in the data source, so the chart's own flag stays off.
        mSpectrumChart.isNormalized = false;
        if (mIsNormalized) {
            mSpectrumChart.maxY = 1.0;
            mSpectrumChart.maxY2 = 1.0;
            mSpectrumChart.maxY1= 1.0;
        } else {
            mSpectrumChart.maxY = maxY;
            mSpectrumChart.maxY1 = maxY;
            mSpectrumChart.maxY2 = maxY;


        }
        return mSpectrumChart.draw();
    }

    /**
     * Serves values as interleaved (wavelength, value) pairs: the first measurement's points, then
     * the second's, then 401 PAR pairs. With two points each, indexes 0–3 are the first group, 4–7
     * the second, and 8–809 the PAR curve.
     */
    private class OriginalDataSource extends BaseChartDataSource {

        @Override
        public int groupOfDataPointIndex(int i) {
            // first measurement's points, then second measurement's points, then the PAR curve
            if (i < mFirstMeasurement.getSpectrumPointList().size() * 2) {
                return FIRST_DATA_GROUP;
            } else if (i < (mFirstMeasurement.getSpectrumPointList().size() + mSecondMeasurement.getSpectrumPointList().size()) * 2) {
                return SECOND_DATA_GROUP;
            }
            return THIRD_DATA_GROUP;

        }

        @Override
        public double valueAtIndex(Chart chart, int i) {
            return getIndexValue(i);
        }

        @Override
        public int numberOfDataPoints(Chart chart) {
            // 802 is 401 PAR pairs covering wavelengths 380 to 780, which requires currentPar to
            // have at least 401 entries.
            return mFirstMeasurement.getSpectrumPointList().size() * 2
                    + mSecondMeasurement.getSpectrumPointList().size() * 2
                    + 802;
        }
    }
    /**
     * Even offsets return a wavelength and odd offsets return a value. For example, with two
     * points in each list, i = 5 gives offset 1 in the second block, which returns
     * mSecondSpectrum[0], divided by maxY2 when normalized.
     */
    private double getIndexValue(int i){
        List<SpectrumPoint> firstList = mFirstMeasurement.getSpectrumPointList();
        List<SpectrumPoint> secondList = mSecondMeasurement.getSpectrumPointList();
        // values are interleaved as (wavelength, value) pairs
        if (i >= (firstList.size() + secondList.size()) * 2 ) {
            int index = i - (firstList.size() + secondList.size()) * 2 ;
            if (index % 2 == 1) {
                return currentPar[index / 2];
            } else {
                return 380 + index / 2;
            }
        }else
        if (i >= firstList.size() * 2) {
            int index = i - firstList.size() * 2;
            if (index % 2 == 1) {
                return mIsNormalized ? (mSecondSpectrum[index / 2] / maxY2) : mSecondSpectrum[index / 2];
            } else {
                return secondList.get(index / 2).getWavelength().floatValue();
            }
        } else {
            if (i % 2 == 1) {
                return mIsNormalized ? (mFirstSpectrum[i / 2] / maxY1) : mFirstSpectrum[i / 2];
            } else {
                return firstList.get(i / 2).getWavelength().floatValue();
            }
        }
    }

    /**
     * Starts from Double.MIN_VALUE, the smallest positive double, so an all-zero spectrum gives
     * that tiny positive maximum instead of zero. For example, peaks of 4 and 10 give maxY1 = 4,
     * maxY2 = 10 and maxY = 10.
     */
    private void calculateMaxY() {
        maxY1 = Double.MIN_VALUE;
        for (int i = 0; i < mFirstSpectrum.length; i++) {
            maxY1 = Math.max(maxY1, mFirstSpectrum[i]);
        }
        maxY = maxY1;
        maxY2 = Double.MIN_VALUE;
        for (int i = 0; i < mSecondSpectrum.length; i++) {
            maxY = Math.max(maxY, mSecondSpectrum[i]);
            maxY2 = Math.max(maxY2, mSecondSpectrum[i]);
        }

    }

}
