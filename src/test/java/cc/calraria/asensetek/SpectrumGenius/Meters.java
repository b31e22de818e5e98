package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMeter;

/**
 * Test helper: finds and connects the stand-in meter through the app's own SpectrumMeterManager
 * and SpectrumMeter, and waits for the meter's answers. Tests using it run with
 * {@code @Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})}.
 */
class Meters {
    /**
     * Answers posted to this handler run only when the main looper is idled.
     */
    static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * code stays null until onComplete; await tests only code, so onError calls alone do not end
     * the wait.
     */
    static class Answer<T> implements SpectrumMeter.CompletionHandler<T> {
        T value;
        ErrCode code;
        final List<ErrCode> errors = new ArrayList<ErrCode>();

        @Override public void onComplete(T object, ErrCode error) {
            value = object;
            code = error;
        }

        @Override public void onError(ErrCode error) {
            errors.add(error);
        }
    }

    /** Runs the main looper (and waits for the app's background tasks) until the answer comes. */
    static <T> Answer<T> await(Answer<T> answer) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each, so roughly 10 s before the assertion below
        // fails.
        for (int i = 0; i < 1000 && answer.code == null; i++) {
            idle();
            if (answer.code == null) Thread.sleep(10);
        }
        assertNotNull("no answer from the meter", answer.code);
        return answer;
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on other threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        // Same limit as await; the condition is checked once more below so a timeout fails with a
        // message.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("the app never got there", condition.call());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans as BluetoothSettingActivity does; returns the first meter the manager lists. */
    static SpectrumMeter scan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Cleared first so that index 0 below is a meter found by this scan.
        SpectrumMeterManager.mMeters.clear();
        S.meterManager.checkBluetooth();
        // Stopped before starting so the scan begins afresh even if one was already running.
        S.meterManager.stopScanning();
        S.meterManager.startScanning();
        idle();
        // Null when no meter was found.
        return SpectrumMeterManager.mMeters.isEmpty() ? null : SpectrumMeterManager.mMeters.get(0);
    }

    /** Puts a stand-in meter in range, finds it and connects it; it is then the current meter. */
    static StandInMeter connect(String name) throws InterruptedException {
        StandInMeter standIn = new StandInMeter(name, "5A:00:00:00:00:01");
        ShadowMeterAdapter.placeInRange(standIn);
        Answer<Void> connected = new Answer<Void>();
        scan().connect(HANDLER, connected);
        assertEquals(ErrCode.None, await(connected).code);
        return standIn;
    }
}
