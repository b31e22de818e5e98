/*
 * Shows one spectrum measurement as a series of swipeable pages: three spectrum charts, a summary
 * page, CIE1931 and CIE1976 charts, and a save page first when opening saved data. onCreate reads
 * the mode and measurement from the intent and builds the list of page classes. measureData2PPFD
 * then fills shared arrays, and createFragmentAtIndex hands them to each page it builds.
 * showFragmentAtIndex keeps exactly one page fragment attached and updates the dots. The mode
 * string and saveAlready decide whether the two lower buttons take a new reading and open the save
 * screen, or copy saved data into a new single book and send an email. State is shared through S
 * (current book and record, DAO session, preferences, meter manager) and the static
 * SpectrumDataProcessor.selectedPAR_L.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SingleResultActivity extends BaseActivity {
    static final String TAG = "SingleResultActivity";

    private Measurement mMeasurement;
    private double[] mSpectrumPoints;
    /**
     * Index into mFragmentClasses of the page on screen; it moves only through
     * showFragmentAtIndex, which rejects out-of-range values.
     */
    private int mSelectedFrame = 0;
    /**
     * Mode string from the intent; the values checked are "daily", "comparison", "recordsingle",
     * "multiplesingle" and "recordmultiplesingle", and any other value takes the default paths.
     */
    private String mMeasurementMode;
    private String mNotes = "";
    private String mUser = "";
    private String mManufacturer = "";
    private String mProduct = "";
    private String mDeviceName = "";
    private boolean mHasSavedImages = true;
    private boolean mShouldSaveImages = true;
    /**
     * Taken from the "saveMode" extra; true when the screen shows data that is already stored,
     * which adds the save page and changes what the buttons do.
     */
    private boolean saveAlready;

    private ArrayList<String> mParameterKeys;
    private ArrayList<String> mErrorList;

    /**
     * Buffer of 28 values refilled by measureData2PPFD and passed to every page under "ppfd".
     */
    private double[] PPFD = new double[28];
    /**
     * Filled by measureData2PPFD and shown by the second spectrum page as the PPFD spectrum;
     * fromFragmentPPFD returns this same array object.
     */
    private double[] origSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    private double[] weightedSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    /**
     * Filled by measureData2PPFD and shown by the third spectrum page as the YPFD spectrum.
     */
    private double[] defSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    /**
     * Filled by S.getCurrentPARData for the selected PAR index each time measureData2PPFD runs.
     */
    private double[] currentPar = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    private FrameLayout mFrameLayout;
    private LinearLayout mDotsLayout;
    private Fragment mActiveFragment;
    /**
     * Ordered page classes; its size (6 or 7) is what createFragmentAtIndex uses to tell which
     * spectrum page an index means.
     */
    private ArrayList<Class> mFragmentClasses = new ArrayList<Class>();
    private OnSwipeTouchListener mOnSwipeTouchListener;
    private ATWebView webView = null;
    private Bitmap picToSave = null;
    ArrayList<Uri> uris = new ArrayList<>();
    Dialog dialog = null;
    AppAdapter adapter = null;

    private GridView gridView;
    private ImageGridViewAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_result);

        setupBackButton();
        setupHomeButton();

        // Parse arguments
        Bundle extras = getIntent().getExtras();
        // getIntent().getExtras() is used without a null check, so this screen must always be
        // started with these extras.
        mMeasurementMode = extras.getString("measurementMode");
        mParameterKeys = extras.getStringArrayList("selectedParameters");
        mMeasurement = extras.getParcelable("measurement");
        saveAlready = extras.getBoolean("saveMode");

        mErrorList = extras.getStringArrayList("errorCode");

        mShouldSaveImages = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);

        // Title source: daily uses the current record name when saved and the current book name
        // otherwise; the multiple-single modes take the "title" extra; other modes use the book's
        // product name, then the record's, or the default title for a live reading.
        if (mMeasurementMode.equals("daily")) {
            if (saveAlready) {
                setupTitle(S.currentRecord.getProductName());
            } else {
                setupTitle(S.currentBook.getName());
            }
        } else if(mMeasurementMode.equals("recordmultiplesingle") || mMeasurementMode.equals("multiplesingle")){

            setupTitle(extras.getString("title"));

        } else {
            if(saveAlready){
                // With saved data but no current book, onCreate stops here, before any page,
                // button or listener is set up.
                if(S.currentBook == null)
                    return;

                if(S.currentBook.getProductName() != null)
                    setupTitle(S.currentBook.getProductName());
                else
                    setupTitle(S.currentRecord.getProductName());
            }else{
                setupTitle(getString(R.string.title_activity_single));
            }

        }

        // Setup Fragments
        Object[][] args = {
                {"Spectrum", SpectrumGraphFragment.class},
                {"Spectrum", SpectrumGraphFragment.class},
                {"Spectrum", SpectrumGraphFragment.class},
                {"CIE1931", CIE1931GraphFragment.class},
                {"CIE1976", CIE1976GraphFragment.class},
        };

        // Builds the page list from args. If the screen opens on saved data outside
        // "recordmultiplesingle", a save page comes first. The summary page goes before the
        // CIE1931 chart. Example: without a save page the list is Spectrum, Spectrum, Spectrum,
        // Summary, CIE1931, CIE1976 (6 pages). With one, everything moves up one (7 pages).
        for (int i = 0; i < args.length; i++) {
            // if from daily or history, set save Fragment for every single
            if(i == 0 && saveAlready && !mMeasurementMode.equals("recordmultiplesingle"))
                mFragmentClasses.add(SaveResultFragment.class);

	        if(i == 3)
		        mFragmentClasses.add(SingleResultSummaryFragment.class);

	        Class fragmentClass = (Class) args[i][1];
            mFragmentClasses.add(fragmentClass);
        }

        // Set up OnSwipeTouchListener to move between tabs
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

        // Swipes are read on the page container; on the save page dispatchTouchEvent feeds them to
        // the same listener.
        mFrameLayout.setOnTouchListener(mOnSwipeTouchListener);

        // Comparison and the two record-viewing modes hide save and retake; recordsingle also
        // swaps email for the share button.
        if (mMeasurementMode.equals("comparison") ||
                (mMeasurementMode.equals("recordsingle")) ||
                mMeasurementMode.equals("multiplesingle")) {
            findViewById(R.id.btn_save).setVisibility(View.GONE);
            findViewById(R.id.btn_retake).setVisibility(View.GONE);

            //Hide email button if in history record mode
            if (mMeasurementMode.equals("recordsingle")){
                findViewById(R.id.btn_email).setVisibility(View.GONE);
                findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
            }

        }
        // In daily or recordmultiplesingle with saved data, retake is relabelled to copy and save
        // to email, matching the branches taken in retakeMeasurement and saveResult.
        if ((mMeasurementMode.equals("daily") || mMeasurementMode.equals("recordmultiplesingle")) && saveAlready) {
            ((TextView) findViewById(R.id.btn_retake)).setText(R.string.label_copy_tosingle);
            ((TextView) findViewById(R.id.btn_save)).setText(R.string.label_email);
        }

        // Setup dots on the bottom
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(10, 10);
        param.setMargins(5, 5, 5, 5);
        // One dot per page, so dot i matches page i in showFragmentAtIndex.
        for (int i = 0; i < mFragmentClasses.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.gray_dot);
            mDotsLayout.addView(dot, param);
        }

        // set initial selected PAR
        if (saveAlready & ((mMeasurementMode.equals("recordmultiplesingle")||mMeasurementMode.equals("recordsingle")||mMeasurementMode.equals("daily")||mMeasurementMode.equals("comparison")))
                & !SpectrumDataProcessor.mIsChangeLocal) {

            // Only when opening saved data in the listed modes, and when mIsChangeLocal is false,
            // the selected PAR follows the one stored with the measurement; any failure reading
            // it, such as a null index, falls back to 0. This must run before measureData2PPFD,
            // which reads selectedPAR_L.
            try{
                SpectrumDataProcessor.selectedPAR_L = mMeasurement.getParIndex().intValue();
            }catch (Exception e){
                SpectrumDataProcessor.selectedPAR_L = 0;
            }
        }

        // The shared arrays must be filled before the first page is built, because
        // createFragmentAtIndex passes them as page arguments.
        measureData2PPFD();
        showFragmentAtIndex(mSelectedFrame);
    }

    @Override
    protected void onResume() {
        // Errors handed over by the launching screen are shown once and then cleared, so a later
        // resume does not repeat them.
        super.onResume();
        // Show error message
        if (mErrorList != null) {
            for (String msg : mErrorList) {
                // Entries equal to ErrCode.None are skipped; every other entry opens its own
                // message.
                if (!msg.equals(SpectrumMeter.ErrCode.None.toString())) {
                    showMessage(self, msg);
                }
            }
            mErrorList.clear();
        }
    }

    /**
     * Button handler: in daily or recordmultiplesingle with saved data this button reads as email
     * and sends one, and an IOException is dropped; otherwise it opens the save screen for a new
     * save.
     */
    public void saveResult(View view) {
        if((mMeasurementMode.equals("daily") || mMeasurementMode.equals("recordmultiplesingle")) && saveAlready){
            try {
                email(view);
            } catch (IOException e) {
            }
        }else{
            startSaveActivity(false, false);
        }

    }

    /**
     * Opens SaveResultActivity with this one measurement in an array. Only "daily" is passed on as
     * the mode; every other mode is sent as "single". Request code 2 lets onActivityResult
     * recognise the return.
     */
    public void startSaveActivity(boolean editMode, boolean saveMode) {
        Measurement measurements[] = new Measurement[]{mMeasurement};

        Intent saveActivityIntent = new Intent(this, SaveResultActivity.class);
        if (mMeasurementMode.equals("daily")) {
            saveActivityIntent.putExtra("measurementMode", mMeasurementMode);
        } else {
            saveActivityIntent.putExtra("measurementMode", "single");
        }
        saveActivityIntent.putExtra("measurements", measurements);
        saveActivityIntent.putExtra("saveMode", saveMode);
        saveActivityIntent.putExtra("editMode", editMode);
        saveActivityIntent.putExtra("selectedParameters", mParameterKeys);
        saveActivityIntent.putExtra("device_name", mDeviceName);

        startActivityForResult(saveActivityIntent, 2);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back after save and back again in daily
        if (requestCode == 2) {
            finish();
        }
    }

    /**
     * Button handler with two paths. With saved data in daily or recordmultiplesingle it copies
     * the shown data into a new single-type book off the main thread. Otherwise it takes a fresh
     * reading from the connected meter and replaces mMeasurement with it.
     */
    public void retakeMeasurement(View view) {
        if((mMeasurementMode.equals("daily") || mMeasurementMode.equals("recordmultiplesingle")) && saveAlready){
            final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_saving));

            new AsyncTask<Integer, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Integer... integers) {
                    // The copy needs a new Book, a Record and a new Measurement; the text and
                    // photo fields come from S.currentRecord when it exists and from S.currentBook
                    // otherwise.
                    Book book = new Book();
                    book.setBookType(DailyActivity.bookType.MTypeSingle.ordinal());
                    book.setCreatedAt(new Date(System.currentTimeMillis()));
                    Record record = new Record();

                    if(S.currentRecord != null){
                        book.setName(S.currentRecord.getProductName());
                        book.setProductName(S.currentRecord.getProductName());
                        book.setProductName(S.currentRecord.getProductName());
                        book.setPlantName(S.currentRecord.getPlantName());
                        book.setDistance(S.currentRecord.getDistance());
                        book.setUser(S.currentRecord.getUser());
                        book.setManufacturer(S.currentRecord.getManufacturer());
                        book.setIcon(S.currentRecord.getIcon());
                        book.setLightPhoto(S.currentRecord.getLightPhoto());
                        book.setPlantPhoto(S.currentRecord.getPlantPhoto());
                        book.setNote(S.currentRecord.getNote());
                        book.setTemperature(S.currentRecord.getTemperature());
                        book.setHumidity(S.currentRecord.getHumidity());
                        book.setLampWarmUpPeriod(S.currentRecord.getLampWarmUpPeriod());
                        book.setGrowthHeight(S.currentRecord.getGrowthHeight());

                        record.setProductName(S.currentRecord.getProductName());
                        record.setPlantName(S.currentRecord.getPlantName());
                        record.setDistance(S.currentRecord.getDistance());
                        record.setUser(S.currentRecord.getUser());
                        record.setManufacturer(S.currentRecord.getManufacturer());
                        record.setIcon(S.currentRecord.getIcon());
                        record.setLightPhoto(S.currentRecord.getLightPhoto());
                        record.setPlantPhoto(S.currentRecord.getPlantPhoto());
                        record.setNote(S.currentRecord.getNote());
                        record.setTemperature(S.currentRecord.getTemperature());
                        record.setHumidity(S.currentRecord.getHumidity());
                        record.setLampWarmUpPeriod(S.currentRecord.getLampWarmUpPeriod());                        record.setGrowthHeight(S.currentRecord.getGrowthHeight());


                        if(S.currentRecord.getIcon() != null){
                            record.setIcon(S.currentRecord.getIcon());
                            book.setIcon(S.currentRecord.getIcon());
                        }
                        if(S.currentRecord.getLightPhoto() != null){
                            record.setLightPhoto(S.currentRecord.getLightPhoto());
                            book.setLightPhoto(S.currentRecord.getLightPhoto());
                        }
                        if(S.currentRecord.getPlantPhoto() != null){
                            record.setPlantPhoto(S.currentRecord.getPlantPhoto());
                            book.setPlantPhoto(S.currentRecord.getPlantPhoto());
                        }
                    }else{
                        book.setName(S.currentBook.getProductName());
                        book.setProductName(S.currentBook.getProductName());
                        record.setProductName(S.currentBook.getProductName());
                        record.setPlantName(S.currentBook.getPlantName());
                        record.setDistance(S.currentBook.getDistance());
                        record.setUser(S.currentBook.getUser());
                        record.setManufacturer(S.currentBook.getManufacturer());
                        record.setIcon(S.currentBook.getIcon());
                        record.setLightPhoto(S.currentBook.getLightPhoto());
                        record.setPlantPhoto(S.currentBook.getPlantPhoto());
                        record.setNote(S.currentBook.getNote());
                        record.setTemperature(S.currentBook.getTemperature());
                        record.setHumidity(S.currentBook.getHumidity());
                        record.setLampWarmUpPeriod(S.currentBook.getLampWarmUpPeriod());
                        record.setGrowthHeight(S.currentBook.getGrowthHeight());

                        book.setProductName(S.currentBook.getProductName());
                        book.setPlantName(S.currentBook.getPlantName());
                        book.setDistance(S.currentBook.getDistance());
                        book.setUser(S.currentBook.getUser());
                        book.setManufacturer(S.currentBook.getManufacturer());
                        book.setIcon(S.currentBook.getIcon());
                        book.setLightPhoto(S.currentBook.getLightPhoto());
                        book.setPlantPhoto(S.currentBook.getPlantPhoto());
                        book.setNote(S.currentBook.getNote());
                        book.setTemperature(S.currentBook.getTemperature());
                        book.setHumidity(S.currentBook.getHumidity());
                        book.setLampWarmUpPeriod(S.currentBook.getLampWarmUpPeriod());
                        book.setGrowthHeight(S.currentBook.getGrowthHeight());

                        if (S.currentBook.getIcon() != null) {
                            record.setIcon(S.currentBook.getIcon());
                            book.setIcon(S.currentBook.getIcon());
                        }
                        if (S.currentBook.getLightPhoto() != null) {
                            record.setLightPhoto(S.currentBook.getLightPhoto());
                            book.setLightPhoto(S.currentBook.getLightPhoto());
                        }
                        if (S.currentBook.getPlantPhoto() != null) {
                            record.setPlantPhoto(S.currentBook.getPlantPhoto());
                            book.setPlantPhoto(S.currentBook.getPlantPhoto());
                        }

                    }
                    // Without a current record the copy takes its time from the measurement, as
                    // a saved record does.
                    record.setCreatedAt(S.currentRecord != null ? S.currentRecord.getCreatedAt() : mMeasurement.getTimestamp());
                    record.setParams(S.currentRecord != null ? S.currentRecord.getParams() : null);
                    record.setDataString(S.currentRecord != null ? S.currentRecord.getDataString() : null);

                    // The book is inserted first so it has an id for the record; the record is
                    // then inserted so its id exists for the measurement.
                    book.setCreatedAt(record.getCreatedAt());
                    S.daoSession.getBookDao().insert(book);
                    record.setBookId(book.getId());
                    S.daoSession.getRecordDao().insert(record);
                    // The measurement copy gets a null id so insert stores it as a new row instead
                    // of overwriting the original. Only then are the point lists and the record
                    // and book ids attached, followed by update.
                    Measurement m = new Measurement(mMeasurement);
                    m.setId(null);
                    S.daoSession.getMeasurementDao().insert(m);
                    m.setRadarPointList(mMeasurement.getRadarPointList());
                    m.setSpectrumPointList(mMeasurement.getSpectrumPointList());
                    m.setRecordId(record.getId());
                    m.setBookId(book.getId());
                    S.daoSession.getMeasurementDao().update(m);
                    // Always true once the inserts finish; onPostExecute then shows the saved
                    // toast and leaves the screen.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    hud.dismiss();
                    if(aBoolean) {
                        Toast.makeText(SingleResultActivity.this, getString(R.string.msg_saved_done), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                    super.onPostExecute(aBoolean);
                }
            }.execute(0);
        }else{
            // Cleared so the messages shown after this reading belong to this attempt only.
            mErrorList.clear();

            SpectrumMeter meter = S.meterManager.currentMeter();
            if (meter == null) {
                Toast.makeText(this, getResources().getString(R.string.error_dongle_not_connected), Toast.LENGTH_LONG).show();
                return;
            }

            // A stored integration time is used only when automatic integration is off; with it
            // on, 0 is passed.
            int integrationTime = S.pref.getInt("PREF_INTEGRATION_TIME", 0);
            boolean useAutomaticIntegration = S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true);
            if (useAutomaticIntegration) {
                integrationTime = 0;
            }

            final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_measuring));
            Log.d("yc", "Measuring");
            // The reading runs through the meter with mHandler; onComplete handles the result and
            // onError only records the code. The progress dialog is dismissed only in onComplete.
            meter.takeMeasurement(mHandler, integrationTime, S.pref.getBoolean("PREF_SLOW_MODE", false), S.pref.getBoolean("PREF_HAS_TEMP_HUM", false), false, new SpectrumMeter.CompletionHandler<Measurement>() {
                @Override
                public void onComplete(Measurement result, SpectrumMeter.ErrCode errCode) {

                    // The completion code joins any codes recorded by onError during this attempt,
                    // and each non-None entry is shown.
                    mErrorList.add(errCode.toString());
                    // Show error message
                    for (String msg : mErrorList) {
                        if (!msg.equals(SpectrumMeter.ErrCode.None.toString())) {
                            showMessage(self, msg);
                        }
                    }

                    // A refused or failed reading brings no result: the shown measurement stays.
                    if (result == null) {
                        hud.dismiss();
                        return;
                    }
                    // delete previous measurements
                    if (mMeasurement != null) {
                        // The previous measurement is removed with deleteCascade before the new
                        // result takes its place, so a retake replaces it rather than keeping
                        // both.
                        mMeasurement.deleteCascade();
                    }

                    mMeasurement = result;
                    // The new measurement needs fresh arrays, then the current page is rebuilt so
                    // it shows the new reading on the same page index.
                    measureData2PPFD();
                    hud.dismiss();
                    showFragmentAtIndex(mSelectedFrame);
                }

                @Override
                public void onError(SpectrumMeter.ErrCode errCode) {
                    mErrorList.add(errCode.toString());
                }
            });
        }

    }

    public void showPreviousPage(View view) {
        showFragmentAtIndex(mSelectedFrame - 1);
    }

    public void showNextPage(View view) {
        showFragmentAtIndex(mSelectedFrame + 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /***** Util func *****/
    public double[] fromFragmentPPFD(int index){
        measureData2PPFD();
        if (index == SpectrumGraphFragment.SpectrumType.PPFDSpectrum.ordinal()){
            return origSpectrum;
        }else if (index == SpectrumGraphFragment.SpectrumType.YPFDSpectrum.ordinal()){
            return weightedSpectrum;
        }
        return null;
    }

    /**
     * Loads the PAR curve for selectedPAR_L into currentPar, then calls callCaculatePPFD with
     * mMeasurement and the PPFD, origSpectrum and weightedSpectrum buffers that the pages receive.
     * mMeasurement must be non-null here.
     */
    private void measureData2PPFD() {

        S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, currentPar);
        SpectrumDataProcessor.callCaculatePPFD(
                mMeasurement,
                PPFD,
                origSpectrum,
                weightedSpectrum
        );

        List<SpectrumPoint> points = mMeasurement.getSpectrumPointList();

        // Range of each spectrum
        double srcmax = Double.MIN_VALUE;
        double srcmaxw = Double.MIN_VALUE;
        double srcmaxv = Double.MIN_VALUE;

        double srcmin = Double.MAX_VALUE;
        double srcminw = Double.MAX_VALUE;
        double srcminv = Double.MAX_VALUE;

        for (int i = 0; i < points.size(); i++) {
            srcmax = Math.max(srcmax, origSpectrum[i]);
            srcmin = Math.min(srcmin, origSpectrum[i]);

            srcmaxw = Math.max(srcmaxw, weightedSpectrum[i]);
            srcminw = Math.min(srcminw, weightedSpectrum[i]);

            srcmaxv = Math.max(srcmaxv, points.get(i).getValue().floatValue());
            srcminv = Math.min(srcminv, points.get(i).getValue().floatValue());
        }

    }

    /**
     * Copies the text and photo fields and the creation time of S.currentRecord into
     * S.currentBook, then hands the measurement to Util.emailSingle. Both S.currentRecord and
     * S.currentBook must be set when this runs.
     */
    public void email(View view) throws IOException {
       S.currentBook.setProductName(S.currentRecord.getProductName());
                S.currentBook.setPlantName(S.currentRecord.getPlantName());
                S.currentBook.setDistance(S.currentRecord.getDistance());
                S.currentBook.setUser(S.currentRecord.getUser());
                S.currentBook.setManufacturer(S.currentRecord.getManufacturer());
                S.currentBook.setIcon(S.currentRecord.getIcon());
                S.currentBook.setLightPhoto(S.currentRecord.getLightPhoto());
                S.currentBook.setPlantPhoto(S.currentRecord.getPlantPhoto());
                S.currentBook.setNote(S.currentRecord.getNote());
                S.currentBook.setTemperature(S.currentRecord.getTemperature());

                S.currentBook.setHumidity(S.currentRecord.getHumidity());
                S.currentBook.setLampWarmUpPeriod(S.currentRecord.getLampWarmUpPeriod());
                S.currentBook.setGrowthHeight(S.currentRecord.getGrowthHeight());

        if (S.currentBook.getIcon() != null) {
            S.currentBook.setIcon(S.currentRecord.getIcon());

        }
        if (S.currentBook.getLightPhoto() != null) {
            S.currentBook.setLightPhoto(S.currentRecord.getLightPhoto());

        }
        if (S.currentBook.getPlantPhoto() != null) {
            S.currentBook.setPlantPhoto(S.currentRecord.getPlantPhoto());

        }

        S.currentBook.setCreatedAt(S.currentRecord.getCreatedAt());

        Util.emailSingle(this, mMeasurement);


    }



    /**
     * Builds the page for an index and fills its argument bundle. Every page receives the
     * measurement array and the PPFD buffer; spectrum pages get a type and data array, and the
     * other pages get the selected parameter keys. Any exception, including one from newInstance,
     * is printed and null is returned.
     */
    private Fragment createFragmentAtIndex(int index) {
        Fragment selectedFragment = null;


        try {
            Bundle args = new Bundle();
            Measurement measurements[] = new Measurement[]{mMeasurement};
            Class fragmentClass = mFragmentClasses.get(index);

            if(fragmentClass.equals(SaveResultFragment.class)){

                // The save page is told the kind of stored data: 1 for daily, 2 for any other
                // mode.
                if(mMeasurementMode.equals("daily")){
                    args.putInt("recordtype", 1);
                }else{
                    args.putInt("recordtype", 2);
                }

            }
            // for select
            if (fragmentClass.equals(SpectrumGraphFragment.class)) {
                    // first spectrum
                if ((mFragmentClasses.size() == 6 && index == 0) || (mFragmentClasses.size() == 7 && index == 1)){
                    // The raw page copies the measurement's point values into a FULL_WAVE_LENGTH
                    // array through floatValue, so values pass through float precision; any slots
                    // past the point count stay 0.
                    double spectrumData []= new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
                    List<SpectrumPoint> spec = mMeasurement.getSpectrumPointList();
                    for (int i = 0; i < spec.size(); i++) {
                        spectrumData[i] = spec.get(i).getValue().floatValue();
                    }
                    args.putInt("selectedParameters", SpectrumGraphFragment.SpectrumType.OrigSpectrum.ordinal());
                    args.putDoubleArray("spectrumdata", spectrumData);
                }
                    // PPFD spectrum
                if ((mFragmentClasses.size() == 6 && index == 1) || (mFragmentClasses.size() == 7 && index == 2)) {
                    args.putInt("selectedParameters", SpectrumGraphFragment.SpectrumType.PPFDSpectrum.ordinal());
                    args.putDoubleArray("spectrumdata", origSpectrum);
                }
                    // YPFD spectrum
                if ((mFragmentClasses.size() == 6 && index == 2) || (mFragmentClasses.size() == 7 && index == 3)) {
                    args.putInt("selectedParameters", SpectrumGraphFragment.SpectrumType.YPFDSpectrum.ordinal());
                    args.putDoubleArray("spectrumdata", weightedSpectrum);
                }

            } else {
                args.putStringArrayList("selectedParameters", mParameterKeys);

            }
            args.putParcelableArray("measurements", measurements);
            args.putDoubleArray("ppfd", PPFD);
            selectedFragment = (Fragment) fragmentClass.newInstance();
            selectedFragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedFragment;
    }

    /**
     * Out-of-range indices are ignored, which is what stops swipes and arrow buttons at the first
     * and last page.
     */
    private void showFragmentAtIndex(int index) {
        if (index < 0 || index >= mFragmentClasses.size()) {
            return;
        }

        mSelectedFrame = index;

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The old fragment is removed and the new one added in the same transaction, so only one
        // page occupies the frame layout.
        if (mActiveFragment != null) {
            ft.remove(mActiveFragment);
        }

        mActiveFragment = createFragmentAtIndex(index);

        // The right bar button is the edit button only on the save page, where it opens the save
        // screen in edit and save mode; every other page shows home.
        if(mActiveFragment instanceof SaveResultFragment){
            setupEditButton();
        } else {
            setupHomeButton();
        }


        ft.add(R.id.frame_layout, mActiveFragment);
        ft.commit();

        int dotCount = mDotsLayout.getChildCount();
        for (int i = 0; i < dotCount; i++) {
            // The dot of the current page is fully opaque and all others are at half alpha.
            float alpha = i == mSelectedFrame ? 1.0f : 0.5f;
            mDotsLayout.getChildAt(i).setAlpha(alpha);
        }
    }

    public void setupEditButton() {
        setupRightBarButton(R.drawable.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSaveActivity(true, true);
            }
        });
    }

    public OnSwipeTouchListener getOnSwipeTouchListener() {
        return mOnSwipeTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // On the save page, dispatch the event normally and also feed it to the swipe listener
        if (mActiveFragment instanceof SaveResultFragment) {

            super.dispatchTouchEvent(event);
            // The result returned is the swipe listener's, not that of the normal dispatch done on
            // the line before.
            return mOnSwipeTouchListener.onTouch(null, event);

        }

            return super.dispatchTouchEvent(event);

    }


    /**
     * Button handler that opens a dialog listing share targets for images. Choosing an entry
     * either sends an email or starts ShareAsyncTask, which prepares the images in the background
     * and passes them on with the chosen target.
     */
    public void share(View view) {
        Log.d(TAG, "share");

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.about_dialog);

        // Lists every activity that accepts ACTION_SEND with an image type, before any filtering.
        List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(share, 0);

        List<ResolveInfo> activityListOut = new ArrayList<>();
        for (final ResolveInfo app : activityList) {
            ActivityInfo activity = app.activityInfo;
            Log.d("mikewu", "========================");
            Log.d("mikewu", activity.packageName);
            Log.d("mikewu", activity.name);
            Log.d("mikewu", activity.loadLabel(getPackageManager()).toString());

            // Keeps an activity only if its package name (first test) or its class name (other
            // tests) contains one of these substrings; since the class name is also searched for
            // "email" and "message", any app whose activity name holds those words is kept as
            // well.
            if (activity.packageName.contains("com.facebook") ||
                    activity.name.contains("jp.naver.line") ||
                    activity.name.contains("com.twitter") ||
                    activity.name.contains("com.whatsapp") ||
                    activity.name.contains("com.tencent") ||
                    activity.name.contains("email") ||

                    activity.name.contains("message") ||
                    activity.name.contains("Message") ||
                    activity.name.contains("ComposeActivityGmail") ||
                    activity.name.contains("com.sonyericsson.conversations.ui.ShareMediaActivity")){

                activityListOut.add(app);
            }
        }
        adapter = new AppAdapter(getPackageManager(), activityListOut);
        // Cleared before the picker opens; ShareAsyncTask later fills uris with the prepared
        // images.
        uris.clear();
        ListView lv = (ListView) dialog.findViewById(R.id.listView1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Log.d("mikewu", "on selected");
                // The entry is read from the filtered adapter, so the position lines up with
                // activityListOut.
                ActivityInfo activity = adapter.getItem(position).activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                Intent new_intent = null;
                // Three routes: this package prefix gets a plain ACTION_SEND, the two mail package
                // names go to email() and return, and all others get ACTION_SEND_MULTIPLE.
                if (activity.packageName.contains("com.twitter")) {
                    new_intent = new Intent(Intent.ACTION_SEND);
                } else if (activity.packageName.contains("com.google.android.gm") ||
                        activity.packageName.contains("com.android.email")) {
                    // Mail apps skip the image flow and go through email(). On an IOException the
                    // picker stays open, as new_intent is still null.
                    try {
                        email(arg1);
                        return;
                    } catch (IOException e) {
                        return;
                    }
                } else {
                    new_intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    new_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }

                // The explicit component makes the intent open the chosen app directly instead of
                // a system chooser.
                new_intent.setType("image/*");
                new_intent.setComponent(name);

                new ShareAsyncTask(new_intent).execute();

                // The dialog closes as soon as the image task starts; the task shows its own
                // progress dialog until the images are ready.
                dialog.dismiss();
            }

        });

        dialog.show();
    }


    /**
     * Adapter for the share dialog list; each row shows the app label and icon loaded from the
     * PackageManager given at construction.
     */
    class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm = null;

        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            super(SingleResultActivity.this, R.layout.row, apps);
            this.pm = pm;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when the list has no view to reuse, and rebinding then
            // overwrites label and icon.
            if (convertView == null) {
                convertView = newView(parent);
            }

            bindView(position, convertView);

            return convertView;
        }

        private View newView(ViewGroup parent) {
            return SingleResultActivity.this.getLayoutInflater().inflate(R.layout.row, parent, false);
        }

        private void bindView(int position, View row) {

            TextView label = (TextView) row.findViewById(R.id.label);

            label.setText(getItem(position).loadLabel(pm));
            ((ImageView) row.findViewById(R.id.icon))
                    .setImageDrawable(getItem(position).loadIcon(pm));
        }
    }


    /**
     * Prepares the images for mMeasurement off the main thread, then starts the target. Because
     * the progress dialog is shown in the constructor, instances must be created on the main
     * thread.
     */
    class ShareAsyncTask extends AsyncTask<Void, Void, Void> {
        final ProgressDialog hud;
        File storagePath;
        private Intent targetIntent = null;

        public ShareAsyncTask(Intent targetIntent) {
            super();
            this.hud = ProgressDialog.show(SingleResultActivity.this, null, getString(R.string.message_preparing_images));
            this.targetIntent = targetIntent;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Replaces the activity-wide uris list with the images built for the current
            // measurement.
            uris = Util.GetImagesForMeasurement(SingleResultActivity.this, mMeasurement);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hud.dismiss();

            // Targets in the two mail packages get the images attached and are started directly.
            // Any other target goes to ImageGridActivity with the images and the target intent
            // under "INTENT", and a failure to start it is only logged.
            if (targetIntent.getComponent().getPackageName().contains("com.google.android.gm") ||
                    targetIntent.getComponent().getPackageName().contains("com.android.email")) {
                targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(targetIntent);
            } else {
                try {
                    Intent intent = new Intent(SingleResultActivity.this, ImageGridActivity.class);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.putExtra("INTENT", targetIntent);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d("mikewu", "Exception: " + e.getMessage());
                }
            }
        }
    }


}
