package cc.calraria.asensetek.SpectrumGenius;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.os.AsyncTask;

import androidx.core.content.FileProvider;

/**
 * The app as each test starts it (robolectric.properties). Every start queues the sample-data
 * task, which writes through the static S.daoSession; one left running by the test before would
 * write into this test's database, so it is let end before the real start runs. FileProvider's
 * static roots are cleared too: each test has its own external storage.
 */
public class TestSpectrumGeniusApplication extends SpectrumGeniusApplication {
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
