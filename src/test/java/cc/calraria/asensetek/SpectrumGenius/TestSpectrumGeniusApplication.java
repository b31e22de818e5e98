package cc.calraria.asensetek.SpectrumGenius;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as each test starts it (robolectric.properties). Every start queues the sample-data
 * task, which writes through the static S.daoSession and commits preferences. It is let end after
 * each test, before Robolectric resets: left running, it would write into the next test's database,
 * and a commit it queued on the reset write queue would never return and hold every later task
 * behind it. FileProvider's static roots are cleared too: each test has its own external storage.
 */
public class TestSpectrumGeniusApplication extends SpectrumGeniusApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        try {
            // FileProvider keeps its roots in the static sCache. It is cleared before
            // super.onCreate so the roots are rebuilt for this test's external storage.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the app's start, so the test does not run with stale roots.
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    @Override public void beforeTest(Method method) {}

    @Override public void prepareTest(Object test) {}

    @Override public void afterTest(Method method) {
        // Lets the sample-data task end before Robolectric resets the database and preferences.
        awaitBackgroundTasks();
    }

    /** Waits until the background tasks queued so far, the sample-data task among them, have ended. */
    static void awaitBackgroundTasks() {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                done.countDown();
            }
        });
        try {
            // After 60 s the wait gives up without failing, and the reset goes on.
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
