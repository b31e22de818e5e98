/*
 * Builds process-wide state at start-up in the static holder S: the greenDAO database and session,
 * preferences and the meter manager. It then restores the saved PAR index and runs table and file
 * upgrades when the installed version code is newer than the stored one. After that it cleans
 * temporary images, loads imported PAR data and inserts sample data on first install. It keeps
 * static references to itself and to the current activity for code without a Context, and closes
 * the meters on exit or termination.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Class that use to define the application init configuration.
 * Including construct Database, PreferenceMode and MeterManager.
 * Exit application.
 * Get App context.
 * Get Current Activity.
 */
public class SpectrumGeniusApplication extends Application {
    /**
     * Set only through setCurrentActivity; the static field holds whatever activity was set last.
     */
    private static Activity mActivity;
    private static SpectrumGeniusApplication appContext;

    public final static String[] mDEVICE_NAME_PRO = {"LPP", "PPE"};
    public final static String[] mDEVICE_NAME_FILTER = {"ALP","LPE","LPP","LPH"};
    public final static String mDEVICE_NAME_UNLOCK = "PPE";
    public static final String APP_NAME = "SGAL";

    public final static boolean IS_SPECTRUM_GENIUS = true;
    public final static boolean IS_SPECTRUM_GENIUS_ESSENCE = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("yc", "" + ByteOrder.nativeOrder());
        appContext = this;

        // The session must exist before the cleanup and sample-data steps below, which query
        // through S.daoSession.
        S.db = new DaoMaster.DevOpenHelper(this, "test24", null).getWritableDatabase();
        S.daoMaster = new DaoMaster(S.db);
        S.daoSession = S.daoMaster.newSession();

        S.pref = PreferenceManager.getDefaultSharedPreferences(this);

        S.meterManager = new SpectrumMeterManager(this);

        SharedPreferences.Editor editor = S.pref.edit();

        // A stored -1, the default when the key is absent, falls back to index 0, and the value is
        // written back so the key always holds a value.
        int current = S.pref.getInt("PREF_SAVE_PARINDEX" ,-1);
        SpectrumDataProcessor.selectedPAR_G = (current ==-1) ? 0 : current;
        editor.putInt("PREF_SAVE_PARINDEX", SpectrumDataProcessor.selectedPAR_G);

        editor.commit();

        // upgrade
        int oldVersionCode = S.pref.getInt("PREF_CHECK_VERSION", 999);

        try {
            int newVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            // The stored code defaults to 0, so on a fresh install the upgrade steps run against
            // version 0.
            oldVersionCode = S.pref.getInt("PREF_VERSION_CODE", 0);

            if (newVersionCode > oldVersionCode) {
                S.upgradeTable(oldVersionCode,newVersionCode);
                S.upgradeFileStructure(oldVersionCode,newVersionCode);

                // remove params dir
                String path = Environment.getExternalStorageDirectory().toString();
                File f = new File(path+"/SpectrumGeniusAL/params/");
                // The params directory is removed only when upgrading from a version code below
                // 12254.
                if (f.exists() && f.isDirectory() && oldVersionCode < 12254) {
                    ForceDeleteDir(f);
                }

                // The new code is stored inside the branch, so the upgrade steps run once per
                // newer version code.
                editor.putInt("PREF_VERSION_CODE", newVersionCode);
            }

            // Set on every launch whose package lookup succeeds, whether or not an upgrade ran.
            editor.putBoolean("PREF_SHOW_GUIDE", true);
            editor.commit();

        }catch (PackageManager.NameNotFoundException e) {
            //not found
        }

        // clean Files
        UtilImageProcess.cleanTempImage(S.daoSession.getTrialDao().queryBuilder().list());

        S.currentImportPar = new ArrayList<>();
        Util.LoadImportParData();

        // The flag defaults to true when absent; sample data is inserted whenever it reads true.
        boolean check = S.pref.getBoolean("PREF_FIRST_TIME_INSTALL", true);
        if (check) { SampleData.insertSampleData(appContext); }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        S.meterManager.closeMeters();
    }

    /**
     * Persists the global PAR index, the same key read at start-up, before closing the meters.
     */
    public void exitApplication() {
        SharedPreferences.Editor editor = S.pref.edit();
        editor.putInt("PREF_SAVE_PARINDEX", SpectrumDataProcessor.selectedPAR_G);
        editor.commit();
        S.meterManager.closeMeters();
    }

    public static SpectrumGeniusApplication getAppContext() {
        return appContext;
    }

    public static void setCurrentActivity(Activity activity) {
        SpectrumGeniusApplication.mActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return mActivity;
    }

    /**
     * Deletes only plain files directly inside dir and then dir itself; File.delete fails on a
     * non-empty directory, so a subdirectory leaves dir in place. Returns false only when dir is
     * not an existing directory, and true otherwise, including after an exception.
     */
    private static boolean ForceDeleteDir(File dir) {
        try {
            int i = 0;
            if (!dir.isDirectory() || !dir.exists()) {
                return false;
            }
            String[] children = dir.list();
            for (i = 0; i < children.length; i++) {
                String childName = dir.getPath() + File.separator + children[i];
                File childFile = new File(childName);
                if (childFile.isFile()) {
                    childFile.delete();
                }
            }
            dir.delete();
        }catch (Exception e){
            return true;
        }
        return true;
    }



}
