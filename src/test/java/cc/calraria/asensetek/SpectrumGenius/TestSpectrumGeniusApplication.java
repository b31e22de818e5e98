package cc.calraria.asensetek.SpectrumGenius;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.os.AsyncTask;

/**
 * The app as each test starts it (robolectric.properties). Every start queues the sample-data
 * task, which writes through the static S.daoSession; one left running by the test before would
 * write into this test's database, so it is let end before the real start runs.
 */
public class TestSpectrumGeniusApplication extends SpectrumGeniusApplication {
    @Override
    public void onCreate() {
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
        super.onCreate();
    }
}
