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
 * task, which writes through the static S.daoSession; one left running by the test before would
 * write into this test's database, so it is let end before the real start runs. FileProvider's
 * static roots are cleared too: each test has its own external storage. The task is also let end
 * after each test, before Robolectric resets the preferences' write queue under it: a commit it
 * queued there would otherwise never return, and hold every later task behind it.
 */
public class TestSpectrumGeniusApplication extends SpectrumGeniusApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        awaitBackgroundTasks();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    @Override public void beforeTest(Method method) {}

    @Override public void prepareTest(Object test) {}

    @Override public void afterTest(Method method) {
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
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
