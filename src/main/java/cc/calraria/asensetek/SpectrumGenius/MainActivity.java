/*
 * Main menu screen of the spectrum meter app. Its side drawer lists the sub-screens, and tapping a
 * row opens that screen. On create it builds the drawer, makes the storage folders and requests
 * permissions, and in non-Google builds it asks for the latest published version, which arrives
 * later through latestVersionCallBack. Each onResume refreshes the new-records badge and the meter
 * battery icon, may redirect to the guidance screen, and asks once to enable Bluetooth. The drawer
 * hides row 10 in non-Google builds, so selectItem shifts later positions back onto the full menu
 * index.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import cc.calraria.asensetek.SpectrumGenius.app.APP;
import cc.calraria.asensetek.SpectrumGenius.app.APPVersion;
import cc.calraria.asensetek.SpectrumGenius.app.APPVersionCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionGen;

/**
 * Implements APPVersionCallBack so the version lookup started in checkAPPVersion can report back
 * to this activity.
 */
public class MainActivity extends BaseActivity implements APPVersionCallBack {
    private static final String TAG = "MainActivity";
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    public  static String EXTRA_DEVICE_ADDRESS = "device_address";

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mListStrings;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private MainActivity self = MainActivity.this;
    private int mSubFunctionToInvoke = 0;	// indicate which sub function that has called

    private TextView mAlertNumberTextView;
    /**
     * Holds the time of the last back press that showed the exit toast; 0 means no press is
     * pending.
     */
    private long mBackPressedMillisecond;	// double clicking exit time.
    /**
     * Window in milliseconds within which a second back press closes the app.
     */
    private static final long EXIT_TIME_INTERVAL = 2000; // double clicking exit time interval
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTitle(getString(R.string.title_activity_main));
        setContentView(R.layout.activity_main);

        // The badge is filled or hidden in onResume from the count of unseen trials.
        mAlertNumberTextView = (TextView) findViewById(R.id.label_alert_number);

        // Must run after setContentView because it looks up views, and before onPostCreate, which
        // calls syncState on the toggle created here.
        initDrawerLayout(savedInstanceState);

        CheckFolder();

        checkPermission();

        // Only non-Google builds check for updates; the result comes back asynchronously in
        // latestVersionCallBack.
        if (isGoogleApp() == false){
            checkAPPVersion();
        }
    }

    private void checkAPPVersion() {
        String appName = "cc.calraria.asensetek.SpectrumGeniusAgricultureLighting";
        // The version text is fetched from the URL held in a string resource, and this activity is
        // passed as the callback.
        APP.getType(appName).getLatestVersion(getString(R.string.latest_version_txt_url),this);
    }

    private void checkPermission() {

        // Asks for all listed permissions in one batch under request code 100.
        PermissionGen.with(MainActivity.this)
                .addRequestCode(100)
                .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ).request();
    }

    private void initDrawerLayout(Bundle savedInstanceState){
        // Icons line up with the rows of draw_activity_menu_items by index, not by file name, so
        // this array needs at least as many entries as that string array.
        Integer icons[] = {R.drawable.list_1,R.drawable.list_2,R.drawable.list_3,R.drawable.list_4,R.drawable.list_5,
                R.drawable.list_6,R.drawable.list_7,R.drawable.list_8,R.drawable.list_9 ,R.drawable.list_14,R.drawable.list_16,
                R.drawable.list_11,R.drawable.list_10,R.drawable.list_15,R.drawable.list_12,R.drawable.list_13};

        // mTitle and mDrawerTitle both start as the activity title.
        mTitle = mDrawerTitle = getTitle();

        mListStrings = getResources().getStringArray(R.array.draw_activity_menu_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        List<Map<String,Object>> list = new ArrayList<>();
        for (int i=0;i<mListStrings.length;i++) {

            // In non-Google builds row 10 is dropped, but i still indexes icons, so every other
            // row keeps its own icon; adapter positions from 10 on then sit one lower than the
            // menu index.
            if (i==10 && isGoogleApp()==false){
                continue;
            }

            Map<String,Object> item = new HashMap<>();
            item.put("rowText",mListStrings[i]);
            item.put("rowIcon",icons[i]);

            list.add(item);
        }

        // Maps the rowIcon and rowText keys of each map onto the image and text views of item_row.
        SimpleAdapter adapter = new SimpleAdapter(this,list,R.layout.item_row,new String[]{"rowIcon","rowText"},
                new int[]{R.id.rowIcon,R.id.rowText});
        mDrawerList.setAdapter(adapter);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Shows the home button, which the toggle turns into the drawer opener through
        // onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle ties the drawer open and close state to the action bar icon; its open and
        // close hooks add nothing.
        mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,R.drawable.ic_drawer2,R.string.drawer_open,R.string.drawer_close){
            public void onDrawerClosed(View view){

            }

            public void onDrawerOpened(View drawerView){

            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only on first creation is row 0 selected, which opens no screen and just closes the
        // drawer; a restored instance keeps its drawer state.
        if (savedInstanceState == null){
            selectItem(0);
        }
    }

    /**
     * Builds SpectrumGeniusAL, then metadata, then Reference under external storage. mkdir makes
     * one level only, so parents must be made first; File collapses repeated separators, so all
     * three paths share the same root.
     */
    private void CheckFolder(){
        String path;
        File folder;
        //create folder if needed
        path = Environment.getExternalStorageDirectory().toString() + "//SpectrumGeniusAL/";
        folder = new File(path);
        if(!folder.exists())
            folder.mkdir();

        path = path + "/metadata";
        folder = new File(path);
        if(!folder.exists())
            folder.mkdir();

        path = Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/metadata/Reference";
        folder = new File(path);
        if(!folder.exists())
            folder.mkdir();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toggle consumes home button presses to open or close the drawer; other items go to
        // the base class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void latestVersionCallBack(String latestVersion) {
        APP app = APP.getType("cc.calraria.asensetek.SpectrumGeniusAgricultureLighting");
        // The installed version is a fixed string compared with the published one, and the dialog
        // appears only when versionState reports it as OLDER.
        String localVersion = "3.0.2";
        int result = app.versionState(localVersion,latestVersion);

        if (result == APPVersion.OLDER){
            showUpdateAppMsg(latestVersion);
        }
    }

    private void showUpdateAppMsg(final String latestVersion){
        final Activity activity = MainActivity.this;
        // Runs on the UI thread because the version callback may arrive on another thread and
        // dialogs must be built on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity,R.style.Theme_AppCompat_DayNight_Dialog)
                        .setTitle(getString(R.string.check_version))
                        .setMessage(String.format(getString(R.string.check_version_wording),latestVersion))
                        .setPositiveButton(getString(R.string.download_app),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                 // Download opens the store page in a browser; Cancel just closes
                                 // the dialog.
                                 openDownloadPageInBrowser();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
            }
        });
    }


    private void openDownloadPageInBrowser(){
        // Hands the download link from a string resource to whatever app handles viewing that URI.
        Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.china_app_download_link)));
        startActivity(download);
    }

    /**
     * Turns a visible drawer position into a menu index before dispatching. For example, in a
     * non-Google build the eleventh visible row has position 10, which becomes 11 and opens the
     * FAQ, so case 10 is reached only in Google builds.
     */
    private void selectItem(int position){
        if (isGoogleApp()==false){
            if (position>=10) {
                position++;
            }
        }

        switch (position) {
            // Row 0 is the main screen itself, so nothing is opened.
            case  0:
                break;
            case  1:
                showContinuousMeasurements(null);
                break;
            case  2:
                showSingleMeasurement(null);
                break;
            case  3:
                showMultipleMeasurements(null);
                break;
            case  4:
                showComparisonChooseRecord(null);
                break;
            case  5:
                showKnowledge(null);
                break;
            case  6:
                showRecords(null);
                break;
            case  7:
                // Settings opens without the slide animation the other screens use.
                startActivity(new Intent(self, SettingActivity.class));
                break;
            case  8:
                showInstruction(null);
                break;
            case  9:
                showKnow(null);
                break;
            case 10:
                showPurchase(null);
                break;
            case 11:
                showFaq(null);
                break;
            case 12:
                showVersion(null);
                break;
            case 13:
                showContact(null);
                break;
            case 14:
                showQuestion(null);
                break;
            case 15:
                showOtherapps(null);
                break;
        }

        mDrawerList.setSelection(position);
        // The drawer closes after every selection, including row 0.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the raw adapter position; selectItem does the build-dependent shift.
            selectItem(position);
        }
    }


    public static class PlanetFragment extends Fragment {
        public static final String ARG_PLANET_NUMBER = "planet_number";


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer state after any restore.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to keep its indicator correct.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here means a back press after returning from another screen shows the toast
        // again, instead of exiting.
        mBackPressedMillisecond = 0;	// reset the counter for double clicking to exit.

        // With no stored time the default of 0 means the epoch, so every trial counts as unseen.
        long lastReadTime = S.pref.getLong("PREF_RECORDS_LAST_VIEWED_TIME", 0);
        Date date = new Date(lastReadTime);
        // Loads the trials whose Timestamp is strictly later than the last time the records were
        // viewed.
        List<Trial> list = S.daoSession
                .getTrialDao().queryBuilder()
                .where(TrialDao.Properties.Timestamp.gt(date)).list();


        // No unseen trials hides the badge; otherwise it shows their count, such as 3.
        if (list.size() == 0) {
            mAlertNumberTextView.setVisibility(View.GONE);
        } else {
            mAlertNumberTextView.setText(String.format("%d", list.size()));
            mAlertNumberTextView.setVisibility(View.VISIBLE);
        }
        // Registers this activity as the application's current activity on each resume.
        SpectrumGeniusApplication.setCurrentActivity(this);
        // get the initial battery level from the controller.
        updateBatteryImage();
        // read the initial PAR of each mode.
        SpectrumDataProcessor.setInitialPAR();

        //checking guidance version, and show the guidance page if necessary


        if (S.pref.getInt("PREF_VERSION_CODE", 0) != S.pref.getInt("PREF_CHECK_VERSION", 1) &&
                S.pref.getBoolean("PREF_SHOW_GUIDE", true)) {
            // The guide opens when the stored version code differs from the checked one and the
            // guide is not switched off. The defaults 0 and 1 differ, so a fresh install sees it;
            // returning here also skips the Bluetooth prompt on this resume.
            startActivity(new Intent(self, IndicatorActivity.class));
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter needs nothing more; with no adapter or Bluetooth off, the code goes
        // on to the enable request.
        if (bluetoothAdapter != null&&bluetoothAdapter.isEnabled()){
            return;
        }
        // The flag limits the enable prompt to once per activity instance, whether the user
        // accepts it or not.
        if (!mSkipBTMsg){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            mSkipBTMsg=true;
        }
    }

    /**
     * Request code sent with the enable-Bluetooth prompt.
     */
    private final int REQUEST_ENABLE_BT = 1;
    private boolean mSkipBTMsg = false;

    @Override
    public void onBackPressed() {
        // The first press always shows the toast, since 0 plus 2000 is in the past. Example: a
        // press at t=10000 stores 10000; a second press at 11500 exits because 12000 is later than
        // 11500, while a press at 12500 shows the toast again and restarts the window.
        if (mBackPressedMillisecond + EXIT_TIME_INTERVAL > System
                .currentTimeMillis()) {
            super.onBackPressed();
            // After the activity finishes, the application exit routine runs and then System.exit
            // ends the process.
            SpectrumGeniusApplication.getAppContext().exitApplication();
            System.exit(0);
        } else {
            Toast.makeText(getBaseContext(), R.string.message_exit_application,
                    Toast.LENGTH_SHORT).show();
            mBackPressedMillisecond = System.currentTimeMillis();
        }
    }

    /**
     * Copies the global PAR selection into the local one and clears the local-change flag, so
     * KnowledgeActivity starts from the global selection in global mode.
     */
    public void showKnowledge(View view) {
        // Sync the local PAR with the global PAR.
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
        SpectrumDataProcessor.mIsChangeLocal = false;
        Intent intent = new Intent(this, KnowledgeActivity.class);
        intent.putExtra("parMode", "global");
        startActivity(intent);
        // Each sub-screen slides in from the left while this screen stays in place.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    public void showSingleMeasurement(View view) {
        // prepares the data.
        S.initial_mode = "single";

        Intent intent = new Intent(this, ParameterChooserActivity.class);
        intent.putExtra("measurementMode", "single");
        // Resets the local PAR selection to the global one before the parameter chooser opens, as
        // the multiple flow also does.
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);

    }

    public void showComparisonChooseRecord(View view) {
        Intent intent = new Intent(this, ComparisonChooseRecordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }
    public void showMultipleMeasurements(View view) {
        // prepares the data.
        S.initial_mode = "multiple";

        Intent intent = new Intent(this, ParameterChooserActivity.class);
        intent.putExtra("measurementMode", "multiple");
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    /**
     * The daily flow leaves both PAR selections unchanged.
     */
    public void showContinuousMeasurements(View view) {
        // prepares the data.
        S.initial_mode = "daily";

        // continuous measurement need not choose the PAR member, so just go.
        // no change on global PAR.
        Intent intent = new Intent(this, DailyActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    public void showRecords(View view) {
        // prepares the data.
        S.initial_mode = "record";

        Intent intent = new Intent(this, RecordsActivity.class);
        // Passes the enum as its ordinal int to show that the records screen was opened from the
        // main menu.
        intent.putExtra("translateToRecord", RecordsActivity.translateType.FromMain.ordinal());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showInstruction(View view) {
        // Help titles come by index from help_activity_menu_items: 0 instruction, 1 version, 2
        // contact, 3 FAQ, 4 other apps; the asset page path is passed as the url extra.
        String title = getResources().getStringArray(R.array.help_activity_menu_items)[0];
        Intent intent = new Intent(this, WebBrowserActivity.class);
        String filepath = Util.getAssetFilePath(this, "Sgal_instruction");
        intent.putExtra("url", filepath);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showFaq(View view) {
        String title = getResources().getStringArray(R.array.help_activity_menu_items)[3];
        Intent intent = new Intent(this, WebBrowserActivity.class);
        String filepath = Util.getAssetFilePath(this, "faq");
        intent.putExtra("url", filepath);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showKnow(View view) {

        Intent intent = new Intent(this, KnowledgeChooseActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showVersion(View view) {
        String title = getResources().getStringArray(R.array.help_activity_menu_items)[1];
        Intent intent = new Intent(this, WebBrowserActivity.class);
        String filepath = Util.getAssetFilePath(this, "version");
        intent.putExtra("url", filepath);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showContact(View view) {
        String title = getResources().getStringArray(R.array.help_activity_menu_items)[2];
        Intent intent = new Intent(this, WebBrowserActivity.class);
        String filepath = Util.getAssetFilePath(this, "contact_us");
        intent.putExtra("url", filepath);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showQuestion(View view) {
        // Asking a question goes straight to the email helper instead of a screen.
        Util.emailQuestion(this);
    }

    private void showOtherapps(View view) {
        String title = getResources().getStringArray(R.array.help_activity_menu_items)[4];
        Intent intent = new Intent(this, WebBrowserActivity.class);
        String filepath = Util.getAssetFilePath(this, "apps");
        intent.putExtra("url", filepath);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    public void showPurchase(View view) {

        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }


    /**
     * With no current meter the icon is cleared; otherwise the level is read asynchronously
     * through mHandler. A level below 0 clears the icon, 0–24 shows image 1, 25–49 image 2, 50–74
     * image 3, and 75 or more image 4, so 60 shows img_battery_3. A non-None error code also
     * clears the icon.
     */
    private void updateBatteryImage() {
        // Declared final so the completion callback can use it.
        final ImageView batteryImageView = (ImageView) findViewById(R.id.battery_level_imageview);
        final SpectrumMeter spectrumMeter = S.meterManager.currentMeter();
        if( spectrumMeter == null){
            batteryImageView.setImageDrawable(null);
        }else {
            spectrumMeter.readBatteryLevel(mHandler, new SpectrumMeter.CompletionHandler<Integer>() {
                @Override
                public void onComplete(Integer object, SpectrumMeter.ErrCode errCode) {
                    Log.e("BatteryLog","Has battery "+object+" "+errCode);
                    if (errCode == SpectrumMeter.ErrCode.None) {
                        if (object.intValue() < 0) {
                            batteryImageView.setImageDrawable(null);
                        } else if (object.intValue() < 25) {
                            batteryImageView.setImageResource(R.drawable.img_battery_1);
                        } else if (object.intValue() < 50) {
                            batteryImageView.setImageResource(R.drawable.img_battery_2);
                        } else if (object.intValue() < 75) {
                            batteryImageView.setImageResource(R.drawable.img_battery_3);
                        } else {
                            batteryImageView.setImageResource(R.drawable.img_battery_4);
                        }
                    }else {
                        batteryImageView.setImageDrawable(null);
                    }
                }

                @Override
                public void onError(SpectrumMeter.ErrCode errCode) {

                }
            });
        }
    }

    @Override
    protected void onConnected() {
        // Reads the battery level again on a connection event so the icon matches the newly
        // connected meter.
        updateBatteryImage();
    }
}
