/*
 * Checks what a fresh install leaves: every DAO table, the first-run preferences, the three sample
 * measurements written in the background, and a home screen that creates the reference folder and
 * sends the user to the guide. awaitAsyncTasks waits for the serial AsyncTask queue, then idles
 * the main looper, so both the background work and what it posts have run.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** Waits until the AsyncTasks queued so far (they run one after another) have run. */
    static void awaitAsyncTasks() throws InterruptedException {
        // The executor must drain first; Meters.idle then runs what those tasks posted to the main
        // thread.
        awaitSerialExecutor();
        Meters.idle();
    }

    private static void awaitSerialExecutor() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runnable opening the latch
        // means everything queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                done.countDown();
            }
        });
        // After 60 s the test fails instead of hanging.
        assertTrue("background tasks did not end", done.await(60, TimeUnit.SECONDS));
    }

    @Test
    public void freshInstallBuildsTheDataAndShowsTheGuideFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        Set<String> tables = new HashSet<String>();
        // Reads table names straight from sqlite_master, so the check does not rely on the DAOs'
        // own create logic.
        Cursor c = S.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // The table name is the failure message, naming whichever table is missing.
        for (String table : new String[] {BookDao.TABLENAME, MeasurementDao.TABLENAME, MultipleRecordDao.TABLENAME,
                SingleRecordDao.TABLENAME, ParamSettingDao.TABLENAME, RecordDao.TABLENAME, RadarPointDao.TABLENAME,
                ProductDao.TABLENAME, ManufacturerDao.TABLENAME, FilterDao.TABLENAME, AgentDao.TABLENAME,
                SpectrumPointDao.TABLENAME, ParameterDao.TABLENAME, TrialDao.TABLENAME})
            assertTrue(table, tables.contains(table));

        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The -1 default makes a missing key fail rather than match.
        assertEquals(versionCode, S.pref.getInt("PREF_VERSION_CODE", -1));
        assertEquals(0, S.pref.getInt("PREF_SAVE_PARINDEX", -1));
        assertTrue(S.pref.getBoolean("PREF_SHOW_GUIDE", false));

        // The three samples: Standard A from Planck's law, the LEDs from 4_isd.txt (LED-B1) and 7_isd.txt (LED-B5).
        awaitAsyncTasks();
        // The flag is cleared only after the sample task has run; the true default makes a missing
        // key fail.
        assertFalse(S.pref.getBoolean("PREF_FIRST_TIME_INSTALL", true));
        List<Trial> trials = S.daoSession.getTrialDao().loadAll();
        // Exactly three trials, each a sample product with a single measurement.
        assertEquals(3, trials.size());
        Map<String, Measurement> samples = new HashMap<String, Measurement>();
        for (Trial trial : trials) {
            assertTrue(SampleData.isSampleData(trial.getProduct().getName()));
            List<Measurement> measurements = trial.getMeasurementList();
            assertEquals(1, measurements.size());
            samples.put(trial.getProduct().getName(), measurements.get(0));
        }
        Measurement a = samples.get("Standard A");
        // These tolerances are looser than SpectrumDataProcessorTest's: 5 K against 2 K, and 0.001
        // against 0.0002 for x and y.
        assertEquals(2856, a.getTemperature(), 5);
        assertEquals(0.4476, a.getX(), 0.001);
        assertEquals(0.4074, a.getY(), 0.001);
        assertEquals(100, a.getCri(), 0.5);
        assertEquals(2733, samples.get("Warm White LED").getTemperature(), 30);
        assertEquals(6598, samples.get("Cool White LED").getTemperature(), 60);
        for (Measurement m : samples.values()) {
            // Each sample is stored at 1000 lx with 401 spectrum points scaled so the highest is
            // 1, plus 15 radar points.
            assertEquals(1000, m.getLux(), 0.01);
            List<SpectrumPoint> points = S.daoSession.getSpectrumPointDao().queryBuilder()
                    .where(SpectrumPointDao.Properties.MeasurementsId.eq(m.getId())).list();
            assertEquals(401, points.size());
            float max = 0;
            for (SpectrumPoint p : points) max = Math.max(max, p.getValue());
            assertEquals(1.0, max, 1e-6);
            assertEquals(15, S.daoSession.getRadarPointDao().queryBuilder()
                    .where(RadarPointDao.Properties.MeasurementsId.eq(m.getId())).count());
        }

        // The launcher tap: the home screen makes the reference folder and opens the guide first.
        File reference = new File(Environment.getExternalStorageDirectory(), "SpectrumGeniusAL/metadata/Reference");
        // The folder must be absent here, so its appearance below comes from MainActivity.
        assertFalse(reference.exists());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; the folder and the
        // next activity both come from that.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(reference.isDirectory());
        // The first activity started from home is IndicatorActivity, the guide that
        // PREF_SHOW_GUIDE asks for.
        assertEquals(IndicatorActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
