/*
 * Collects the descriptive details for one or more spectrum measurements (product, manufacturer,
 * agent, plant, environment, a marker icon and two photos) and saves them through S.daoSession as
 * a Book, one or more Records and updated Measurements. onCreate reads the measurements, mode
 * string and flags from the launching intent, averages their environment readings into the form,
 * and pre-fills the form from S.currentBook or S.currentRecord. Picker dialogs and
 * onActivityResult fill in the agent, the manufacturer, the icon flags and the photo paths.
 * saveResult later copies these into the entities on a background AsyncTask, choosing which of
 * createNewBook, createNewRecord and createNewMeasurement to call from the mode and editMode, and
 * then returns to the caller.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Form state lives in the fields below between dialogs, picker results and the final save, because
 * each dialog or child activity reports back through a separate callback.
 */
public class SaveResultActivity extends BaseActivity {

    static final String TAG = "SaveResultActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell a
     * camera capture, a notes edit and an album pick apart.
     */
    static final int REQ_TAKE_PICTURE = 1;
    static final int REQ_EDIT_NOTE = 2;
    static final int REQ_SELECT_PICTURE = 3;
    /**
     * Copied from the intent's "measurements" extra. Index 0 stands for the whole set in the
     * single and daily flows.
     */
    private Measurement[] mMeasurements;
    /**
     * Targets of every write. They are loaded from S when saveMode is set, created by
     * createNewBook or createNewRecord, or created unsaved by email.
     */
    private Book saveBook;
    private Record saveRecord;
    /**
     * Set to defaults in onCreate and updated from the REQ_EDIT_NOTE result. The save path reads
     * the on-screen edit fields, not these values.
     */
    private String mNote;
    private float   mLampWarmingTime;
    private float   mDistance;
    private float   mHumidity;
    private float   mTemperature;
    /**
     * Set by the picker dialogs; what gets stored on the entities is the text of the matching
     * TextView.
     */
    private Manufacturer mManufacturer;
    private String mProductName;
    private Agent mAgent;
    private String mFilename;
    private String mMeasurementMode;
    private ListView  mListView;
    private TableViewAdapter mAdapter;
    /**
     * Taken from the "saveMode" extra; when true, saveBook and saveRecord start as the globally
     * current book and record.
     */
    private boolean saveAlready;

    /**
     * Set whenever a photo is captured, picked or removed. On save it forces the stored path to be
     * overwritten even with null, which is how a removed photo gets cleared.
     */
    private boolean saveLight;
    private boolean savePlant;
    /**
     * Selection state of the three marker icons. changePicture keeps at most one of them true, and
     * the save methods map it to a mark drawable id.
     */
    private boolean imageFlag1;
    private boolean imageFlag2;
    private boolean imageFlag3;

    /**
     * Id of the photo view tapped in takePicture. onActivityResult reads it to decide whether a
     * result belongs to the light photo or the plant photo, so only one pick can be pending at a
     * time.
     */
    private int viewID;
    /**
     * File paths of the two photos; null means no photo for that slot.
     */
    private String mLightPath;
    private String mPlantPath;

    /**
     * From the "editMode" extra. It changes which save branch runs and hides the email button.
     */
    private boolean editingMode;
    /**
     * Most recently decoded preview bitmap for whichever photo view was updated last.
     */
    private Bitmap mProductImageBitmap;
    /**
     * Uri handed to the camera as EXTRA_OUTPUT, and broadcast to the media scanner once the
     * capture succeeds.
     */
    private Uri mTakePictureUri;

    /**
     * Lets the anonymous listeners and the AsyncTask reach the activity as a context.
     */
    private SaveResultActivity  self;
    private double defSpectrum[] = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    private double PPFD[] = new double[28];

    private double origSpectrum[] = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    private double weightedSpectrum[] = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    private double currentPar[] = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    private double[] mSpectrumPoints;

    /**
     * Whether the current meter reports a background spectrum; onCreate falls back to false when
     * that lookup throws.
     */
    private boolean mWithBackgroundLight;

    private String mDeviceName;

    /**
     * Parameter names passed in through the "selectedParameters" extra.
     */
    private ArrayList<String> mParameterKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        self = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_result);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_save_result));

        saveLight = false;
        savePlant = false;
        imageFlag1 = imageFlag2 = imageFlag3 = false;
        // get the measurements and the measurement mode
        Bundle bundle = getIntent().getExtras();
        // get the array of measurements
        Parcelable[] param = bundle.getParcelableArray("measurements");
        // getParcelableArray returns a Parcelable[], which cannot be cast to Measurement[], so the
        // elements are copied into a typed array. onCreate then reads index 0, so the extra must
        // hold at least one measurement.
        mMeasurements = new Measurement[param.length];
        System.arraycopy(param, 0, mMeasurements, 0, param.length);
        // The mode must be present, because the code calls equals on it. The values checked in
        // this class are "single", "daily", "multiple", "multipleAnalyze" and "recordmultiple".
        mMeasurementMode = bundle.getString("measurementMode");
        editingMode = bundle.getBoolean("editMode");
        mParameterKeys = bundle.getStringArrayList("selectedParameters");
        // Defaults to an empty string when the launcher passes no device name.
        mDeviceName = bundle.getString("device_name", "");
        saveAlready = bundle.getBoolean("saveMode");

        // Placeholder values; the environment readings start at DEFAULT_VALUE until a measurement
        // or the notes screen supplies real ones.
        mProductName = getString(R.string.not_applicable);
        mFilename = getString(R.string.not_applicable);
        mNote = "";
        mLampWarmingTime = DEFAULT_VALUE;
        mDistance = DEFAULT_VALUE;
        mHumidity = DEFAULT_VALUE;
        mTemperature = DEFAULT_VALUE;

        // Any exception here, for example when there is no current meter, leaves the flag false
        // instead of aborting the screen.
        try {
            mWithBackgroundLight = S.meterManager.currentMeter().getHasBackgroundSpectrum();
        }
        catch (Exception e) {
            mWithBackgroundLight = false;
        }

        // Environment values are averaged only when the first measurement carries a temperature.
        // Example: temperatures 20.0 and 23.0 give 21.5 and humidities 40 and 45 give 42.5; the
        // int casts show them as "21" and "42".
        if (mMeasurements[0].getEnviorTemperature() != DEFAULT_VALUE) {
            mHumidity = 0;
            mTemperature = 0;
            for (int i = 0; i < mMeasurements.length; i++)
            {
                float temperature = mMeasurements[i].getEnviorTemperature();
                float humidity = mMeasurements[i].getEnviorHumidity();
                mTemperature += temperature;
                mHumidity += humidity;
            }
            mTemperature = mTemperature / mMeasurements.length;
            mHumidity = mHumidity / mMeasurements.length;
            EditText temp = (EditText)findViewById(R.id.input_temp);
            EditText humi = (EditText)findViewById(R.id.input_humidity);
            temp.setText(String.valueOf((int)mTemperature));
            humi.setText(String.valueOf((int)mHumidity));
        }

        // The header starts with the current time; setViewItemRecord replaces it with the stored
        // creation date when it fills from a book or a record.
        Date datetime = new Date();
        TextView headerDate = (TextView)findViewById(R.id.header_date);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String strDate = sdf.format(datetime);
        headerDate.setText(strDate);

        TextView label1 = (TextView)findViewById(R.id.header_label1);
        // The asterisk marks the product name as required, which checkProductName enforces before
        // an email or a save.
        String productnameString = String.format("%s*", getResources().getString(R.string.label_product_name));
        label1.setText(productnameString);



        // When saveMode is set, existing entities are reused so that the save updates them.
        if (saveAlready){
            saveBook = S.currentBook;
            saveRecord = S.currentRecord;
        }
     // In daily mode saveBook is nulled for a moment so that the fill falls through to the record
     // branch, then it is restored so later saves still have the book's id. In other modes a book,
     // when present, wins over the record.
     if (mMeasurementMode.equals("daily")) {
                saveBook = null;
                setViewItemRecord(true, true);
                saveBook = S.currentBook;
            }  else {
                setViewItemRecord(true, true);
            }

        // Editing hides the email button and moves the save button 190 pixels along x.
        if (editingMode) {
            findViewById(R.id.btn_email).setVisibility(View.GONE);
            TextView button_save = ((TextView)findViewById(R.id.btn_save));
            float offset = 190;
            button_save.setX(button_save.getX() + offset);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    // start back the activity to show record
    public void backToRecord() {
        // The result code tells the caller which flow finished: 2 for daily, 3 for
        // multipleAnalyze. Other modes set no result here, so the caller sees Android's default
        // RESULT_CANCELED.
        if(mMeasurementMode.equals("daily")) {
            Intent return_Intent = new Intent();
            setResult(2, return_Intent);
        }else if(mMeasurementMode.equals("multipleAnalyze")){
        Intent return_Intent = new Intent();
        setResult(3, return_Intent);}
        finish();
    }

    // handle the activity result from image capturing & editing comments
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results are written to the file chosen in takePicture. That file is compressed in
        // place, then decoded to fit the tapped view.
        if (requestCode == REQ_TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (viewID == R.id.imagelightview)
                {
                    // Compression size comes from the saved preference, falling back to the Small
                    // setting.
                    int size = S.pref.getInt("PREF_SAVE_IMAGE_SIZE",SaveImageSettingActivity.SaveImageSize.Small.getValue());
                    UtilImageProcess.compressImage(self, mLightPath, size);

                    ImageView imageView = (ImageView) findViewById(viewID);
                    saveLight = true;
                    mProductImageBitmap = UtilImageProcess.getBitmapAspectFill(self, mLightPath, imageView.getWidth(), imageView.getHeight());

                }else {
                    int size = S.pref.getInt("PREF_SAVE_IMAGE_SIZE",SaveImageSettingActivity.SaveImageSize.Small.getValue());
                    UtilImageProcess.compressImage(self, mPlantPath, size);
                    ImageView imageView = (ImageView) findViewById(viewID);

                    savePlant = true;

                    mProductImageBitmap = UtilImageProcess.getBitmapAspectFill(self, mPlantPath, imageView.getWidth(), imageView.getHeight());
                }
                // The broadcast asks the media scanner to index the new photo so that it appears
                // in galleries.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mTakePictureUri));
                ((ImageView)findViewById(viewID)).setImageBitmap(mProductImageBitmap);
            } else {
                // A cancelled or failed capture clears the path that was set before the camera was
                // launched, so that path is not saved later.
                if (viewID == R.id.imagelightview)
                {   mLightPath = null;  }
                else
                { mPlantPath = null;  }
            }
        } else if (requestCode == REQ_SELECT_PICTURE) {
            // Album picks are resolved to a file path. When the resolved path is a web address,
            // the Uri string is kept instead. Unlike camera shots, picked images are not
            // compressed.
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                String realPath = Util.getRealPathFromURI(self, selectedImage);
                if (realPath.contains("http://") || realPath.contains("https://")){
                    realPath = selectedImage.toString();
                }
                if(viewID == R.id.imagelightview)
                {
                    mLightPath = realPath;
                    saveLight = true;}
                else {
                    mPlantPath = realPath;
                    savePlant = true;
                }

                ImageView imageView = (ImageView) findViewById(viewID);
                mProductImageBitmap = UtilImageProcess.getBitmapAspectFill(self, realPath, imageView.getWidth(), imageView.getHeight());
                imageView.setImageBitmap(mProductImageBitmap);
            }

        }else if (requestCode == REQ_EDIT_NOTE) {
            // Values missing from the notes result fall back to DEFAULT_VALUE, or to an empty
            // note.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                mNote = bundle.getString("notes", "");
                mTemperature = bundle.getFloat("temperature", DEFAULT_VALUE);
                mHumidity = bundle.getFloat("humidity", DEFAULT_VALUE);
                mDistance = bundle.getFloat("distance", DEFAULT_VALUE);
                mLampWarmingTime = bundle.getFloat("lamp_warming_time", DEFAULT_VALUE);
            }
        }
    }

    /**
     * The list shows every stored agent plus a final "enter name" entry. Example: three agents
     * give four names, and choosing index 3 opens the free-text dialog.
     */
    public void inputUser(View view) {
        List<Agent> agents = S.daoSession.getAgentDao().queryBuilder().list();
        String[] names = new String[agents.size() + 1];
        for (int i = 0; i < agents.size(); i++) {
            names[i] = agents.get(i).getName();
        }
        names[names.length - 1] = getString(R.string.label_enter_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle(getString(R.string.label_choose_an_agent))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == names.length - 1) {
                            showAgentNameDialog();
                        } else {
                            mAgent         = agents.get(which);
                            TextView text  = (TextView) findViewById(R.id.input_user_name);

                            text.setText(mAgent.getName().toString());
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Same pattern as inputUser, using the manufacturer table: the last entry opens the name
     * dialog and any other entry selects the stored manufacturer.
     */
    public void inputManufact(View view) {
        List<Manufacturer> manufacturers= S.daoSession.getManufacturerDao().queryBuilder().list();
        String[] names = new String[manufacturers.size() + 1];
        for (int i = 0; i < manufacturers.size(); i++) {
            names[i] = manufacturers.get(i).getName();
        }
        names[names.length - 1] = getString(R.string.label_enter_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle(getString(R.string.label_choose_a_manufacturer))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == names.length - 1) {
                            showManufacturerNameDialog();
                        } else {
                            mManufacturer         = manufacturers.get(which);
                            TextView text  = (TextView) findViewById(R.id.input_manufacturer_name);

                            text.setText(mManufacturer.getName().toString());
                        }
                    }
                });
        builder.create().show();
    }

    private void showAgentNameDialog() {
        UtilDialog.showTextInputDialog(this, getString(R.string.label_agent), "", new UtilDialog.CompletionHandler() {
            @Override
            public void onComplete(String text, boolean canceled) {

                // Cancelled or empty input is ignored. An existing agent with the exact same name
                // is reused (the first match), and only otherwise is a new one inserted with a
                // null id that the insert assigns.
                if (canceled == false && text.length() != 0) {
                    AgentDao agentDao = S.daoSession.getAgentDao();
                    List<Agent> agents = agentDao.queryBuilder().where(AgentDao.Properties.Name.eq(text)).list();

                    if (agents.size() > 0) {
                        mAgent = agents.get(0);
                    } else {
                        mAgent = new Agent(null, text, null);
                        agentDao.insert(mAgent);
                    }
                    TextView name = (TextView) findViewById(R.id.input_user_name);

                    name.setText(mAgent.getName().toString());
                }
            }
        });
    }

    private void showManufacturerNameDialog() {
        UtilDialog.showTextInputDialog(this, getString(R.string.label_manufacturer), "", new UtilDialog.CompletionHandler() {
            @Override
            public void onComplete(String text, boolean canceled) {

                // Cancelled or empty input is ignored. A typed name that already exists reuses the
                // first matching manufacturer, so repeated entries do not create duplicate rows.
                if (canceled == false && text.length() != 0) {
                    ManufacturerDao manufacturersDao = S.daoSession.getManufacturerDao();
                    List<Manufacturer> manufacturers = manufacturersDao.queryBuilder().where(ManufacturerDao.Properties.Name.eq(text)).list();

                    if (manufacturers.size() > 0) {
                        mManufacturer = manufacturers.get(0);
                    } else {
                        mManufacturer = new Manufacturer(null, text);
                        manufacturersDao.insert(mManufacturer);
                    }
                    TextView name = (TextView) findViewById(R.id.input_manufacturer_name);

                    name.setText(mManufacturer.getName().toString());
                }
            }
        });
    }

    /**
     * Tapping a marker toggles it, and turning one on turns the other two off. Example: with flag1
     * on, tapping imageView2 sets flag2 and clears flag1; tapping imageView2 again clears every
     * flag.
     */
    public void changePicture(View view) {
        switch (view.getId()) {
            case R.id.imageView1:
                imageFlag1 ^= true;
                if(imageFlag1) { imageFlag3 = imageFlag2 = false;}
                break;
            case R.id.imageView2:
                imageFlag2 ^= true;
                if(imageFlag2) { imageFlag3 = imageFlag1 = false;}
                break;
            case R.id.imageView3:
                imageFlag3 ^= true;
                if(imageFlag3) { imageFlag1 = imageFlag2 = false;}
                break;
            default:
                break;
        }

        // All three backgrounds are redrawn each time because a single tap can change up to three
        // flags.
        ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);

        imageView1.setBackgroundResource(imageFlag1 ? R.drawable.mark_1_on : R.drawable.mark_1_off);
        imageView2.setBackgroundResource(imageFlag2 ? R.drawable.mark_2_on : R.drawable.mark_2_off);
        imageView3.setBackgroundResource(imageFlag3 ? R.drawable.mark_3_on : R.drawable.mark_3_off);
    }

    public void takePicture(View view) {
        // Choice indices matter: 0 removes the photo, 1 opens the camera and 2 opens the album.
        String[] choices = new String[] {
            getString(R.string.label_remove_picture),
            getString(R.string.label_camera),
            getString(R.string.label_album)
        };
        // Stored before the dialog opens so that both the dialog callback and onActivityResult
        // know which photo slot to change.
        viewID = view.getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_choose_image_source)
            .setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // remove picture
                        ImageView imageView = (ImageView) findViewById(viewID);
                        // Removal sets the save flag with a null path, so the next save clears the
                        // stored photo instead of keeping the old one.
                        if (viewID == R.id.imagelightview)
                        {
                            saveLight = true;
                            mLightPath = null;
                            imageView.setImageDrawable( getResources().getDrawable(R.drawable.photo_lighting)) ;}
                        else
                        { savePlant = true;
                            mPlantPath = null;
                            imageView.setImageDrawable( getResources().getDrawable(R.drawable.photo_plant)) ;}
                        mProductImageBitmap = null;

                    }
                    else if (which == 1) {
                        // let user take a picture
                        // check if there is camera first
                        PackageManager pm = self.getPackageManager();
                        // Checks that some activity can handle image capture before launching one;
                        // when none can, a toast is shown and nothing else changes.
                        Intent testCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        List<ResolveInfo> list = pm.queryIntentActivities(testCamera, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() == 0) {
                            Toast.makeText(self, getString(R.string.error_no_camera_found), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            Intent take_picture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The output file is created first so that its path can be recorded in
                            // the right slot; onActivityResult then compresses that same path.
                            File photo = UtilImageProcess.createImageFile(SaveResultActivity.this);
                            if (viewID == R.id.imagelightview)
                            { mLightPath = photo.getAbsolutePath();}
                            else
                            { mPlantPath = photo.getAbsolutePath();}
                            mTakePictureUri = Util.UriFromFile(getApplicationContext(), photo);
                            take_picture_intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri);
                            startActivityForResult(take_picture_intent, REQ_TAKE_PICTURE);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d(TAG, "Failed to take picture");
                            if (viewID == R.id.imagelightview)
                            { mLightPath = null;}
                            else
                            { mPlantPath = null;}
                            Resources res = getResources();
                            String  err_message = res.getString(R.string.error_failed_to_take_picture);

                            Toast.makeText(self, err_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (which == 2) {
                        // The album path is only recorded when REQ_SELECT_PICTURE returns
                        // successfully.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQ_SELECT_PICTURE);
                    }
                }
            });
        builder.create().show();
    }

    private void setViewItemRecord(boolean fillForm, boolean toBook) {
        EditText editProductName     = (EditText) findViewById(R.id.input_product_name);
        TextView manufacturerName  = (TextView) findViewById(R.id.input_manufacturer_name);
        EditText editPlantName             = (EditText) findViewById(R.id.input_plant_name);
        TextView userName =  (TextView) findViewById(R.id.input_user_name);
        EditText editTemp       = (EditText) findViewById(R.id.input_temp);
        EditText editHumidity       = (EditText) findViewById(R.id.input_humidity);
        EditText editDistance       = (EditText) findViewById(R.id.input_distance);
        EditText editLampWarmUp         = (EditText) findViewById(R.id.input_lamp);
        EditText editHeight         = (EditText) findViewById(R.id.input_height);
        EditText editNote         = (EditText) findViewById(R.id.input_note);

        // With fillForm true it fills the form from the book if there is one, otherwise from the
        // record; nothing is written back.
        if (fillForm) {
            // The book takes precedence over the record. Fields that are null on the entity leave
            // the form's current text untouched.
            if (saveBook != null) {

                if (saveBook.getProductName() != null)
                    editProductName.setText(saveBook.getProductName());
                if (saveBook.getManufacturer() != null)
                    manufacturerName.setText(saveBook.getManufacturer());
                if (saveBook.getUser() != null)
                    userName.setText(saveBook.getUser());
                if (saveBook.getDistance() != null)
                    editDistance.setText(saveBook.getDistance());
                if (saveBook.getHumidity() != null)
                    editHumidity.setText(saveBook.getHumidity());
                if (saveBook.getPlantName() != null)
                    editPlantName.setText(saveBook.getPlantName());
                if (saveBook.getTemperature() != null)
                    editTemp.setText(saveBook.getTemperature());
                if (saveBook.getGrowthHeight() != null)
                    editHeight.setText(saveBook.getGrowthHeight());
                if (saveBook.getLampWarmUpPeriod() != null)
                    editLampWarmUp.setText(saveBook.getLampWarmUpPeriod());
                if (saveBook.getNote() != null)
                    editNote.setText(saveBook.getNote());
                
                // Replaces the header's current time with the book's stored creation date.
                TextView headerDate = (TextView)findViewById(R.id.header_date);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String strDate = sdf.format(saveBook.getCreatedAt());
                headerDate.setText(strDate);
                
                // Icons and photos come from the book only in editing mode; the record branch
                // below loads them whenever a record is used.
                if (editingMode) {
                    if (saveBook.getIcon() != null) {
                        // The stored icon is a drawable id. Setting the matching flag means an
                        // unchanged save writes the same icon back; 0 or any other value matches
                        // no case.
                        switch (saveBook.getIcon()) {
                            case R.drawable.mark_1_on: {
                                ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
                                imageView1.setBackgroundResource(saveBook.getIcon());
                                imageFlag1 = true;
                            }
                            break;

                            case R.drawable.mark_2_on: {
                                ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
                                imageView2.setBackgroundResource(saveBook.getIcon());
                                imageFlag2 = true;
                            }
                            break;

                            case R.drawable.mark_3_on: {
                                ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);
                                imageView3.setBackgroundResource(saveBook.getIcon());
                                imageFlag3 = true;
                            }
                            break;

                            default:
                                break;
                        }
                    }
                    if (saveBook.getLightPhoto() != null) {
                        ImageView imagelightview = (ImageView) findViewById(R.id.imagelightview);

                        // Stored photos are decoded at a fixed 300 by 300 rather than at the
                        // view's size.
                        imagelightview.setImageBitmap(UtilImageProcess.getBitmapAspectFill(self, saveBook.getLightPhoto(), 300, 300));
                    }
                    if (saveBook.getPlantPhoto() != null) {
                        ImageView imageplantview = (ImageView) findViewById(R.id.imageplantview);

                        imageplantview.setImageBitmap(UtilImageProcess.getBitmapAspectFill(self, saveBook.getPlantPhoto(), 300, 300));
                    }
                }
            }else if(saveRecord != null){
                if (saveRecord.getProductName() != null)
                    editProductName.setText(saveRecord.getProductName());
                if (saveRecord.getManufacturer() != null)
                    manufacturerName.setText(saveRecord.getManufacturer());
                if (saveRecord.getUser() != null)
                    userName.setText(saveRecord.getUser());
                if (saveRecord.getDistance() != null)
                    editDistance.setText(saveRecord.getDistance());
                if (saveRecord.getHumidity() != null)
                    editHumidity.setText(saveRecord.getHumidity());
                if (saveRecord.getPlantName() != null)
                    editPlantName.setText(saveRecord.getPlantName());
                if (saveRecord.getTemperature() != null)
                    editTemp.setText(saveRecord.getTemperature());
                if (saveRecord.getGrowthHeight() != null)
                    editHeight.setText(saveRecord.getGrowthHeight());
                if (saveRecord.getLampWarmUpPeriod() != null)
                    editLampWarmUp.setText(saveRecord.getLampWarmUpPeriod());
                if (saveRecord.getNote() != null)
                    editNote.setText(saveRecord.getNote());

                TextView headerDate = (TextView)findViewById(R.id.header_date);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String strDate = sdf.format(saveRecord.getCreatedAt());
                headerDate.setText(strDate);

                    if (saveRecord.getIcon() != null) {
                        switch (saveRecord.getIcon()) {
                            case R.drawable.mark_1_on: {
                                ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
                                imageView1.setBackgroundResource(saveRecord.getIcon());
                                imageFlag1 = true;
                            }
                            break;

                            case R.drawable.mark_2_on: {
                                ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
                                imageView2.setBackgroundResource(saveRecord.getIcon());
                                imageFlag2 = true;
                            }
                            break;

                            case R.drawable.mark_3_on: {
                                ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);
                                imageView3.setBackgroundResource(saveRecord.getIcon());
                                imageFlag3 = true;
                            }
                            break;

                            default:
                                break;
                        }
                    }
                    if (saveRecord.getLightPhoto() != null) {
                        ImageView imagelightview = (ImageView) findViewById(R.id.imagelightview);

                        imagelightview.setImageBitmap(UtilImageProcess.getBitmapAspectFill(self, saveRecord.getLightPhoto(), 300, 300));
                    }
                    if (saveRecord.getPlantPhoto() != null) {
                        ImageView imageplantview = (ImageView) findViewById(R.id.imageplantview);

                        imageplantview.setImageBitmap(UtilImageProcess.getBitmapAspectFill(self, saveRecord.getPlantPhoto(), 300, 300));
                    }

            }
        } else   {
            // With fillForm false the method works the other way: it copies the form fields into the
            // book (toBook true) or the record (toBook false), so the target must already be non-null.
            // Every field is stored as text exactly as typed, empty strings included.
            if (toBook) {
                // The book's name is taken from the product name only while it has none, so later
                // product-name edits do not rename an existing book.
                if(saveBook.getName() == null) {
                saveBook.setName(editProductName.getText().toString());}
                saveBook.setProductName(editProductName.getText().toString());

                saveBook.setManufacturer(manufacturerName.getText().toString());
                saveBook.setUser(userName.getText().toString());
                saveBook.setDistance(editDistance.getText().toString());
                saveBook.setHumidity(editHumidity.getText().toString());
                saveBook.setPlantName(editPlantName.getText().toString());
                saveBook.setTemperature(editTemp.getText().toString());
                saveBook.setGrowthHeight(editHeight.getText().toString());
                saveBook.setLampWarmUpPeriod(editLampWarmUp.getText().toString());
                saveBook.setNote(editNote.getText().toString());
            } else  {
                saveRecord.setProductName(editProductName.getText().toString());

                saveRecord.setManufacturer(manufacturerName.getText().toString());
                saveRecord.setUser(userName.getText().toString());
                saveRecord.setDistance(editDistance.getText().toString());
                saveRecord.setHumidity(editHumidity.getText().toString());
                saveRecord.setPlantName(editPlantName.getText().toString());
                saveRecord.setTemperature(editTemp.getText().toString());
                saveRecord.setGrowthHeight(editHeight.getText().toString());
                saveRecord.setLampWarmUpPeriod(editLampWarmUp.getText().toString());
                saveRecord.setNote(editNote.getText().toString());
            }
        }
    }

    private void createNewRecord(boolean existing, Measurement measurement) {
        // existing false means a new record: it is inserted first to get an id, then given the
        // measurement's time and the book's id. A new record therefore needs a non-null
        // measurement and saveBook.
        if (!existing) {
            saveRecord = new Record(null);
            S.daoSession.getRecordDao().insert(saveRecord);
            saveRecord.setCreatedAt(measurement.getTimestamp());
            saveRecord.setBookId(saveBook.getId());
        }
        // Copies the form into the record before the photo and icon fields are set.
        setViewItemRecord(false, false);

        // Non-null paths are always stored. The saveLight and savePlant checks further down also
        // store a null path, so a removed photo is cleared: after removal, mLightPath is null and
        // saveLight is true, and setLightPhoto(null) runs.
        if (mLightPath != null) {
            saveRecord.setLightPhoto(mLightPath);
        }
        if (mPlantPath != null) {
            saveRecord.setPlantPhoto(mPlantPath);
        }
        // Icon priority is flag1, then flag2, then flag3; 0 is stored when no marker is selected.
        if (imageFlag1)
        { saveRecord.setIcon(R.drawable.mark_1_on); }
        else if(imageFlag2)
        { saveRecord.setIcon(R.drawable.mark_2_on); }
        else if(imageFlag3)
        { saveRecord.setIcon(R.drawable.mark_3_on); }
        else
        { saveRecord.setIcon(0); }

        if (saveLight)  {
            saveRecord.setLightPhoto(mLightPath);
        }
        if (savePlant)
        { saveRecord.setPlantPhoto(mPlantPath); }



        // A new record is inserted empty first and then updated here with all of its fields.
        S.daoSession.getRecordDao().update(saveRecord);
        // The new record becomes the globally current one only when none is set yet.
        if (S.currentRecord == null) {
            S.currentRecord = saveRecord;
        }


    }

    /**
     * Mirrors createNewRecord for the book. A new book gets the measurement's timestamp as its
     * creation date, or the current time when no measurement is given. With a null name,
     * setViewItemRecord then names it after the product name because getName is still null.
     */
    private void createNewBook(boolean existing, Measurement measurement, String name, int bookType) {
        if (!existing) {
            saveBook = new Book(null);
            S.daoSession.getBookDao().insert(saveBook);
            Date datetime = new Date(System.currentTimeMillis());
            if (measurement != null) {
                saveBook.setCreatedAt(measurement.getTimestamp());
            } else {
                saveBook.setCreatedAt(datetime);
            }
            saveBook.setBookType(bookType);
            if (name != null) {
                saveBook.setName(name);
            }
        }
        // Copies the form into the book; the later path and icon steps follow the same rules as in
        // createNewRecord.
        setViewItemRecord(false, true);

        if (mLightPath != null) {
            saveBook.setLightPhoto(mLightPath);
        }
        if (mPlantPath != null) {
            saveBook.setPlantPhoto(mPlantPath);
        }
        if (imageFlag1)
        { saveBook.setIcon(R.drawable.mark_1_on); }
        else if(imageFlag2)
        { saveBook.setIcon(R.drawable.mark_2_on); }
        else if(imageFlag3)
        { saveBook.setIcon(R.drawable.mark_3_on); }
        else
        { saveBook.setIcon(0); }

        if (saveLight)
        { saveBook.setLightPhoto(mLightPath); }
        if (savePlant)
        { saveBook.setPlantPhoto(mPlantPath); }

        // Persists the fields set after the insert, including those filled from the form.
        S.daoSession.getBookDao().update(saveBook);
        // The book becomes the globally current one only when none is set yet.
        if (S.currentBook == null) {
            S.currentBook = saveBook;
        }

    }

    /**
     * Links the measurement to the saved record and book, so both must already have ids from an
     * insert. A selectedPAR_L of -1 is stored as index 0.
     */
    private void createNewMeasurement(Measurement measurement) {
        measurement.setRecordId(saveRecord.getId());
        measurement.setBookId(saveBook.getId());
        measurement.setParIndex(SpectrumDataProcessor.selectedPAR_L == -1 ? 0 : SpectrumDataProcessor.selectedPAR_L);
        S.daoSession.getMeasurementDao().update(measurement);
    }

    @SuppressWarnings("ConstantConditions")
    private void saveMeasurementFlag() {
        // Add default PAR index to measurements saved in book
        if (!mMeasurementMode.equals("recordmultiple") && mMeasurements.length == 1) {
            Measurement measurement = mMeasurements[0];
            measurement.setParIndex(SpectrumDataProcessor.selectedPAR_L != -1 ? SpectrumDataProcessor.selectedPAR_L : 0);
            S.daoSession.getMeasurementDao().update(measurement);
        }
    }

    public void email(View view) throws IOException {
        // Emailing needs a product name, just as saving does.
        if (!checkProductName()) {
            return;
        }

        // Missing entities are created only in memory, with null ids; nothing is inserted here,
        // but they become the current book and record below.
        if (saveBook == null) {
            saveBook = new Book(null);
        }
        if (saveRecord == null) {
            saveRecord = new Record(null);
            Date datetime = new Date(System.currentTimeMillis());
            saveRecord.setCreatedAt(datetime);
        }

        // Fills only the book from the form; the record keeps just its creation time.
        setViewItemRecord(false, true);
        if (saveBook.getCreatedAt() == null || saveBook.getCreatedAt().equals("") ){
            Date datetime = new Date(System.currentTimeMillis());
            saveBook.setCreatedAt(datetime);
        }
        // Other screens reading S.currentBook or S.currentRecord see these entities from now on,
        // saved or not.
        S.currentBook = saveBook;
        S.currentRecord = saveRecord;

        // A photo path is copied only when the user changed that photo on this screen.
        if (mLightPath               != null & saveLight) {
            saveBook.setLightPhoto(mLightPath);
        }
        if (mPlantPath != null & savePlant) {
            saveBook.setPlantPhoto(mPlantPath);
        }
        // Copies the array into a list for Util.emailMultiple.
        List<Measurement> measurements = new ArrayList<Measurement>();
        for (Measurement measurement: mMeasurements) {
            measurements.add(measurement);
        }

        // Single and daily modes email the first measurement; the two multiple modes email all of
        // them. Any other mode sends nothing.
        if (mMeasurementMode.equals("single") || mMeasurementMode.equals("daily")) {
            Util.emailSingle(this, mMeasurements[0]);
        } else if (mMeasurementMode.equals("multiple") || mMeasurementMode.equals("multipleAnalyze")) {
            Util.emailMultiple(this, measurements);
        }
    }

    public boolean checkProductName() {
        EditText editText   = (EditText) findViewById(R.id.input_product_name);
        String productName  = editText.getText().toString();

        // An empty name shows a warning and returns false; text made only of spaces counts as a
        // name.
        if (productName == null || productName.equals("")) {
            new AlertDialog.Builder(self).setTitle(R.string.label_warning).setMessage(R.string.message_enter_product_name).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            return false;
        } else {
            return true;
        }
    }

    public void saveResult(View view) {
        // With no measurements the button does nothing.
        if (mMeasurements.length == 0) {
            return;
        }
        if (!checkProductName()) {
            return;
        }

        // The progress dialog stays up until onPostExecute dismisses it on the UI thread.
        final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_saving));
        new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... args) {
                // Editing updates entities that already exist: daily updates only the record;
                // single updates both the record and the book; any other mode updates only the
                // book. Every editing path then applies saveMeasurementFlag.
                if (editingMode) {
                    if (mMeasurementMode.equals("daily"))
                    {
                        createNewRecord(true, null);
                    } else
                    {
                        if (mMeasurementMode.equals("single"))
                        {
                            createNewRecord(true, null);
                        }
                        createNewBook(true, null, null, 0);
                    }
                    saveMeasurementFlag();
                } else if (mMeasurementMode.equals("multipleAnalyze")) {
                    if (S.currentBook != null){
                        createNewBook(false, null, S.currentBook.getName(), DailyActivity.bookType.MTypeMultiple.ordinal());
                    }else {
                        createNewBook(false, null, null, DailyActivity.bookType.MTypeMultiple.ordinal());
                    }
                    for (Measurement measurement : mMeasurements) {
                        createNewRecord(false, measurement);
                        createNewMeasurement(measurement);
                    }
                } else {
                    if (mMeasurementMode.equals("single")) {
                        createNewBook(false, mMeasurements[0], null, DailyActivity.bookType.MTypeSingle.ordinal());
                    }
                    createNewRecord(false, mMeasurements[0]);
                    createNewMeasurement(mMeasurements[0]);
                }

                // Returns true once every write has finished.
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                hud.dismiss();
                // After a successful save, multipleAnalyze goes on to the backlight screen and
                // every other mode returns to the caller through backToRecord.
                if (result) {
                    Toast.makeText(SaveResultActivity.this, getString(R.string.msg_saved_done), Toast.LENGTH_SHORT).show();
                    if (mMeasurementMode.equals("multipleAnalyze")){
                        backToMultipleMeasurements();
                    }else {
                        backToRecord();
                    }
                }
                super.onPostExecute(result);
            }
        }.execute(0);
}

    /**
     * Starts BacklightSubtractionActivity in "multiple" mode with an empty parameter list, and
     * finishes this screen instead of returning a result.
     */
    private void backToMultipleMeasurements(){
        ArrayList<String> parameters = new ArrayList<String>();
        Intent intent = new Intent(this, BacklightSubtractionActivity.class);
        intent.putExtra("measurementMode", "multiple");
        intent.putExtra("selectedParameters", parameters);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
        finish();
    }


}
