/*
 * Shows a run of repeated meter measurements as swipeable chart pages, one per parameter, and lets
 * the user retake, save or email the run. onCreate reads the run settings and any earlier
 * measurements from the intent extras, expands the chosen parameters into page keys, and adds one
 * dot per page. showFragmentAtIndex keeps exactly one chart fragment in the frame. While the
 * activity is resumed and the save button is shown, takeOneMeasurement reschedules itself through
 * the handler, appending accepted results to the shared list and pushing it to the visible page,
 * until mTotalTimes results exist or mShouldStop is set. email builds max, average and min text
 * and chart images off the main thread, then opens a share chooser.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.LineChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContinuousResultActivity extends BaseActivity{
    static final String TAG = "ContinuousResultActivity";

    private int mTotalTimes;
    private int mMeasureDelay;
    private FrameLayout mFrameLayout;
    private LinearLayout mDotsLayout;
    /**
     * Index into mFragmentKeys of the page shown and of the dot drawn at full opacity.
     */
    private int mSelectedFrame = 0;
    private ContinuousChartFragment mActiveFragment;

    /**
     * Shared result list: appended by measurement callbacks, read by the email task, the chart
     * DataSource and new fragments, and cleared on retake.
     */
    private ArrayList<Measurement> mMeasurements = new ArrayList<Measurement>();
    private ArrayList<String> mParameterKeys;
    private ArrayList<String> mFragmentKeys = new ArrayList<String>();

    private boolean mHideSaveButton;
    private String mNotes = "";
    private String mUser = "";
    private String mManufacturer = "";
    /**
     * Set by onPause and saveResult and cleared by onResume; pending callbacks and the scheduled
     * next take check it and do nothing once it is set.
     */
    private boolean mShouldStop = false;
    private String mProduct = "";
    private boolean mHasSavedImages = true;
    private String mDeviceName;
    private boolean mShouldSaveImages = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continuous_result);

        setupBackButton();
        setupTitle(getString(R.string.title_activity_continuous_result));
        setupHomeButton();

        // Retrieve intent parameters
        Intent it = this.getIntent();
        Bundle bundle = it.getExtras();
        mParameterKeys = bundle.getStringArrayList("selectedParameters");
        mHideSaveButton = bundle.getBoolean("hideSaveButton", false);
        // Passed unchanged to postDelayed, which reads it as milliseconds between the end of one
        // measurement and the start of the next.
        mMeasureDelay = bundle.getInt("measureDelay", 6);
        mTotalTimes = bundle.getInt("totalTimes", 2);

        mNotes = bundle.getString("notes", "");
        mUser = bundle.getString("user", "");
        mManufacturer = bundle.getString("manufacturer", "");
        mProduct = bundle.getString("product", "");
        mHasSavedImages = bundle.getBoolean("saveImages", true);
        mDeviceName = bundle.getString("device_name", "");
        // This preference, not the saveImages extra, decides whether the email gets chart images.
        mShouldSaveImages = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);

        // The intent may carry previously taken measurements
        Parcelable parcels[] = bundle.getParcelableArray("measurements");
        if (parcels != null) {
            for (Parcelable parcelable : parcels) {
                mMeasurements.add((Measurement) parcelable);
            }
        }

        // Create fragment keys in the correct order
        String[] choices = S.MultipleResultChooseParameters;
        // Pages follow the order of S.MultipleResultChooseParameters, not the order of selection;
        // a colour-space choice becomes two pages, so selecting only CIE1976 gives the keys
        // CIE1976u and CIE1976v and two dots.
        for (int i = 0; i < choices.length; i++) {
            String choice = choices[i];
            if (mParameterKeys.contains(choice)) {
                if (choice.equals("CIE1931")) {
                    mFragmentKeys.add("CIE1931x");
                    mFragmentKeys.add("CIE1931y");
                } else if (choice.equals("CIE1976")) {
                    mFragmentKeys.add("CIE1976u");
                    mFragmentKeys.add("CIE1976v");
                } else {
                    mFragmentKeys.add(choice);
                }
            }
        }

        mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        mDotsLayout = (LinearLayout) findViewById(R.id.page_dots_layout);

        // Swiping right goes back one page and swiping left goes forward; a request past either
        // end is ignored by showFragmentAtIndex.
        mFrameLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                showPreviousPage(null);
            }
            public void onSwipeLeft() {
                showNextPage(null);
            }
        });


        // One params object with a 10 by 10 size and 5 margins is shared by every dot; there is
        // one dot per page key, so dot i matches page i.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
        params.setMargins(5, 5, 5, 5);
        for (int i=0; i < mFragmentKeys.size(); i++) {
            ImageView view = new ImageView(this);
            view.setImageResource(R.drawable.gray_dot);
            mDotsLayout.addView(view, params);
        }

        // After a configuration change the framework has restored the page shown; it is taken up
        // here, so that it is replaced rather than stacked under, and its index is kept.
        if (savedInstanceState != null && getFragmentManager().findFragmentById(R.id.frame_layout) != null) {
            mActiveFragment = (ContinuousChartFragment) getFragmentManager().findFragmentById(R.id.frame_layout);
            // If the restored key is not among the current keys, indexOf gives -1 and the call
            // below returns without changing the page.
            mSelectedFrame = mFragmentKeys.indexOf(mActiveFragment.getArguments().getString("key"));
        }
        showFragmentAtIndex(mSelectedFrame);

        if (mHideSaveButton) {
            // Hide the retake and save buttons, show only the email button
            findViewById(R.id.btn_save).setVisibility(View.GONE);
            findViewById(R.id.btn_retake).setVisibility(View.GONE);
            findViewById(R.id.btn_email).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the measurement chain: the next scheduled takeOneMeasurement returns at its
        // mShouldStop check.
        mShouldStop = true;
    }

    @Override
    protected void onResume(){
        super.onResume();
        mShouldStop = false;
        if (!mHideSaveButton) {
            // Restarts the chain after every pause; if the run is already complete,
            // takeOneMeasurement returns at once.
            takeOneMeasurement();
        }
    }

    public void email(View view) throws IOException {
        // The check also keeps totalCount above zero, so the average division below cannot divide
        // by zero.
        if (mMeasurements.size() == 0) {
            Toast.makeText(self, getString(R.string.msg_no_measurement_to_mail), Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks the screen until onPostExecute dismisses it on the main thread.
        final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_data_processor));

        new AsyncTask<Void, Void, Void>() {
            Intent emailIntent;

            protected Void doInBackground(Void... params) {

                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("application/octet-stream");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));

                // Format parameters
                Measurement lastMeasurement = mMeasurements.get(mMeasurements.size() - 1);
                // Example for one parameter with values 2, 4 and 9: max becomes 9, min 2, sum 15
                // and the average 15 / 3 = 5.
                int totalCount = mMeasurements.size();
                String emailBody = getString(R.string.message_install_sgm) + "<br/><br/>";
                emailBody += String.format(getString(R.string.fmt_email_result_at_time), totalCount, lastMeasurement.getTimestamp()) + "<br/>";
                emailBody += getString(R.string.label_product_name) + ": " + mProduct + "<br/>";
                emailBody += getString(R.string.label_manufacturer) + ": " + mManufacturer + "<br/>";
                emailBody += getString(R.string.label_agent) + ": " + mUser + "<br/>";
                emailBody += getString(R.string.label_note) + ": <br/>";
                emailBody += mNotes;
                emailBody += "<br/><br/>";

                String[] parameters = S.getEmailParameters();
                for (int i = 0; i < parameters.length; i++) {
                    // The starting bounds lie beyond any value, so the first measurement sets both
                    // max and min.
                    float max = -Float.MAX_VALUE;
                    float min = Float.MAX_VALUE;
                    float sum = 0;
                    for (Measurement m : mMeasurements) {
                        float v = m.getValueForKey(parameters[i]);
                        sum += v;
                        if (v > max) {
                            max = v;
                        }
                        if (v < min) {
                            min = v;
                        }
                    }

                    String maxText = S.formattedValueForKey(self, parameters[i], max);
                    String minText = S.formattedValueForKey(self, parameters[i], min);
                    String avgText = S.formattedValueForKey(self, parameters[i], sum / totalCount);
                    emailBody += String.format("<b>%s</b> : MAX - %s, AVG - %s, MIN - %s<br/>", S.localizedNameForParam(self, parameters[i]), maxText, avgText, minText);
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

                // Products images + analytical graphs
                ArrayList<Uri> uris = new ArrayList<Uri>();

                // The whole batch is attached under the last measurement's trial, if it has one.
                // Any exception from the cleanup below is swallowed, so attaching still goes ahead.
                Trial trial = lastMeasurement.getTrial();
                try {
                    getPackageManager().getPackageInfo(getPackageName(), 0);
                    List<Trial> trials = new ArrayList<Trial>();
                    trials.add(trial);
                    UtilImageProcess.cleanTempImage(trials);
                    ASTFileManager fm = new ASTFileManager();
                    fm.cleanCacheFile(trial.getStorageMetaPath());
                } catch (Exception e) {
                }

                // Measurements with no trial attach their files from the temp folder.
                File folder = new File(trial == null ? Util.GetTempPath() : trial.getStorageMetaPath());
                Bitmap b;

                // Generate product bitmap
                String path = trial == null ? null : trial.getImagePath();
                // The product photo is added only when the trial has a non-empty image path, and
                // it is scaled to fill 300 by 300.
                if (path != null && path.length() > 0) {
                    b = UtilImageProcess.getBitmapAspectFill(self, path, 300, 300);
                    File imageFile = UtilImageProcess.getAttachFile(folder + "/product.png", b);
                    Uri imageUri = Util.UriFromFile(getApplicationContext(), imageFile);
                    uris.add(imageUri);
                }

                if (mShouldSaveImages) {
                    // Generate analytical diagrams
                    for (int i = 0; i < parameters.length; i++) {
                        String key = parameters[i];
                        double maxYValue = S.maxRangeYForParam(key);
                        double minYValue = S.minRangeYForParam(key);
                        int numberOfDecimals = S.decimalsForParam(key);
                        // Thresholds from the default filter, if any
                        Float maxThreshold = null;
                        Float minThreshold = null;

                        // An id of 0 means no default filter and leaves both thresholds null; if
                        // several active parameters match the key, the last one wins.
                        long filterId = S.pref.getLong("PREF_DEFAULT_FILTER_ID", 0);
                        if (filterId > 0) {
                            Filter filter = S.daoSession.getFilterDao().load(filterId);
                            List<Parameter> parameterList = filter.getParameterList();
                            for (Parameter p : parameterList) {
                                if (p.getActive() && p.getName().equals(key)) {
                                    maxThreshold = p.getMax();
                                    minThreshold = p.getMin();
                                }
                            }
                        }

                        // Each chart is drawn into a 2000 by 1000 bitmap from a DataSource that
                        // reads the live measurement list for this key.
                        LineChart lineChart = new LineChart(2000, 1000, new DataSource(key),
                                getString(R.string.label_max),
                                getString(R.string.label_avg),
                                getString(R.string.label_min),
                                maxThreshold, minThreshold);
                        lineChart.mFill = true;
                        lineChart.numberOfDecimals = numberOfDecimals;
                        // Only these two keys let the chart raise its top bound above maxYValue.
                        lineChart.shouldAutoAdjustMaxY = key.equals("Illuminance") || key.equals("Foot Candle");
                        lineChart.maxYValue = maxYValue;
                        lineChart.minYValue = minYValue;
                        lineChart.indicatorLineIndex = 0;
                        lineChart.title = S.localizedNameForParam(self, key);
                        lineChart.reloadData();
                        b = lineChart.draw();
                        // Files are named by the parameter's position in S.getEmailParameters(),
                        // so image-0.png is the first emailed parameter.
                        File imageFile = UtilImageProcess.getAttachFile(folder + "/image-" + i + ".png", b);
                        Uri imageUri = Util.UriFromFile(getApplicationContext(), imageFile);
                        uris.add(imageUri);
                    }
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hud.dismiss();
                // Runs on the main thread after doInBackground has filled emailIntent, so the
                // intent is complete when the chooser opens; the email counter is raised when the
                // chooser opens, whether or not a mail is sent.
                startActivity(Intent.createChooser(emailIntent, "Email:"));
                // Update email count
                S.increaseEmailTimes();
            }
        }.execute();
    }
    /**
     * With fewer than mTotalTimes results the chain is still scheduled and refills the cleared
     * list by itself. A complete run has stopped, so it must be restarted here; starting it again
     * in the other case would run two chains at once.
     */
    public void retakeMeasurement(View view) {
        boolean shouldTakeMeasurement = false;
        if (mMeasurements.size() >= mTotalTimes) {
            shouldTakeMeasurement = true;
        }
        mMeasurements.clear();
        if (shouldTakeMeasurement) {
            takeOneMeasurement();
        }
    }

    public void saveResult(View view) {
        if (mMeasurements.size() == 0) return;

        // Stops new results from being appended while SaveResultActivity is open; onResume clears
        // the flag and restarts the chain on return.
        mShouldStop = true;
        Intent it = new Intent(this, SaveResultActivity.class);
        it.putExtra("measurementMode", "continuous");
        Parcelable parcels[] = new Parcelable[mMeasurements.size()];
        // toArray yields Object[], so the elements are copied into a Parcelable[] that putExtra
        // accepts as a parcelable array.
        System.arraycopy(mMeasurements.toArray(), 0, parcels, 0, parcels.length);
        it.putExtra("measurements", parcels);
        it.putExtra("selectedParameters", mParameterKeys);
        it.putExtra("device_name", mDeviceName);
        startActivity(it);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    public void showPreviousPage(View view) {
        showFragmentAtIndex(mSelectedFrame - 1);
    }
    public void showNextPage(View view) {
        showFragmentAtIndex(mSelectedFrame + 1);
    }

    /**
     * Synchronized, so two callers cannot pass the count and stop checks and start a measurement
     * at the same time.
     */
    private synchronized void takeOneMeasurement() {
        // The value in selectedPAR_G is copied into selectedPAR_L before every attempt, including
        // attempts that return early.
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
        if (mMeasurements.size() >= mTotalTimes) {
            return;
        }
        if (mShouldStop) {
            return;
        }

        SpectrumMeter meter = S.meterManager.currentMeter();

        // With no connected meter nothing is scheduled, so the chain ends until the next onResume
        // or a retake of a complete run.
        if(meter.isConnected()){

            int integ_time = 0;
            // An integration time of 0 is sent when the automatic setting is on; otherwise the
            // stored value is used.
            if (!S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true)) {
                integ_time = S.pref.getInt("PREF_INTEGRATION_TIME", 0);
            }

            meter.takeMeasurement(mHandler,
                    integ_time,
                    S.pref.getBoolean("PREF_SLOW_MODE", false),
                    S.pref.getBoolean("PREF_HAS_TEMP_HUM", false),
                    false,
                    new SpectrumMeter.CompletionHandler<Measurement>() {
                        @Override
                        public void onComplete(Measurement measurement, SpectrumMeter.ErrCode errCode) {
                            if (mShouldStop == false) {
                                // These codes keep the measurement despite the warning; any other
                                // code drops the result, but the next attempt is still scheduled
                                // below.
                                if (errCode == SpectrumMeter.ErrCode.None ||
                                        errCode == SpectrumMeter.ErrCode.Saturated ||
                                        errCode == SpectrumMeter.ErrCode.MeasureTooLower ||
                                        errCode == SpectrumMeter.ErrCode.BackgroundOverMeasure ||
                                        errCode == SpectrumMeter.ErrCode.LightLevelOverSpec) {
                                    mMeasurements.add(measurement);
                                    if (mActiveFragment != null) {
                                        mActiveFragment.updateMeasurements(mMeasurements);
                                    }
                                }
                                // The next take is scheduled only from this callback, so at most
                                // one measurement is in progress per chain.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        takeOneMeasurement();
                                    }
                                }, mMeasureDelay);
                            }
                        }

                        @Override
                        public void onError(SpectrumMeter.ErrCode errCode) {

                        }
                    });
        }
    }

    /**
     * The fragment gets a snapshot of the results taken so far; later results reach it only
     * through updateMeasurements on the active fragment.
     */
    private ContinuousChartFragment createFragmentAtIndex(int index) {
        Bundle bundle = new Bundle();

        Parcelable parcels[] = new Parcelable[mMeasurements.size()];
        System.arraycopy(mMeasurements.toArray(), 0, parcels, 0, parcels.length);
        bundle.putParcelableArray("measurements", parcels);
        bundle.putString("key", mFragmentKeys.get(index));

        ContinuousChartFragment fragment = new ContinuousChartFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showFragmentAtIndex(int index) {
        // Out-of-range requests change nothing: with three pages, swiping left on index 2 asks for
        // 3 and is ignored.
        if (index < 0 || index >= mFragmentKeys.size()) return;
        mSelectedFrame = index;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Remove and add share one transaction, so the frame holds only the new page after commit.
        if (mActiveFragment != null) {
            ft.remove(mActiveFragment);
        }
        mActiveFragment = createFragmentAtIndex(index);

        ft.add(R.id.frame_layout, mActiveFragment);
        ft.commit();

        // Update page dots
        int childCount = mDotsLayout.getChildCount();
        // The selected dot is drawn at full opacity and the others at half.
        for (int i=0; i<childCount; i++) {
            mDotsLayout.getChildAt(i).setAlpha(i == mSelectedFrame ? 1.0f : 0.5f);
        }
    }

    /**
     * Feeds a LineChart one value per stored measurement for a single parameter key, in the order
     * taken.
     */
    private class DataSource extends TwoDimentionalChartDataSource {
        private String mParameterKey = "";
        public DataSource(String key) {
            super();
            this.mParameterKey = key;
        }
        /**
         * Keys not listed here get an empty unit label.
         */
        public String yAxisUnitLabel(TwoDimentionalChart inChart) {
            if (mParameterKey.equals("CCT")) {
                return "(K)";
            }
            if (mParameterKey.equals("\ufffdfp")) {
                return "(nm)";
            }
            if (mParameterKey.equals("\ufffdfD")) {
                return "(nm)";
            }
            if (mParameterKey.equals("Illuminance")) {
                return "(lux)";
            }
            if (mParameterKey.equals("Foot Candle")) {
                return "(fc)";
            }
            if (mParameterKey.equals("Purity")) {
                return "(%)";
            }
            return "";
        }
        @Override
        public int numberOfDataPoints(Chart inChart) {
            return mMeasurements.size();
        }

        @Override
        public double valueAtIndex(Chart inChart, int index) {
            // Reads the shared list directly, so the chart reflects the results present when
            // reloadData runs.
            return mMeasurements.get(index).getValueForKey(mParameterKey);
        }
    }
}
