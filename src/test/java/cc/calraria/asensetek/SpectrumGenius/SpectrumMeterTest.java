package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class SpectrumMeterTest {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static class Answer<T> implements SpectrumMeter.CompletionHandler<T> {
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

    // Runs the main looper (and waits for the app's background tasks) until the answer comes.
    private static <T> Answer<T> await(Answer<T> answer) throws InterruptedException {
        for (int i = 0; i < 1000 && answer.code == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer.code == null) Thread.sleep(10);
        }
        assertNotNull("no answer from the meter", answer.code);
        return answer;
    }

    // Scans as BluetoothSettingActivity does; returns the first meter the manager lists.
    private static SpectrumMeter scan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SpectrumMeterManager.mMeters.clear();
        S.meterManager.checkBluetooth();
        S.meterManager.stopScanning();
        S.meterManager.startScanning();
        shadowOf(Looper.getMainLooper()).idle();
        return SpectrumMeterManager.mMeters.isEmpty() ? null : SpectrumMeterManager.mMeters.get(0);
    }

    @Test
    public void meterIsFoundConnectsAndMeasuresTheStoredLight() throws InterruptedException {
        StandInMeter standIn = new StandInMeter("LPE-00000001", "5A:00:00:00:00:01");
        ShadowMeterAdapter.placeInRange(standIn);
        SpectrumMeter meter = scan();
        assertEquals("LPE-00000001", meter.getName());

        Answer<Void> connected = new Answer<Void>();
        meter.connect(mHandler, connected);
        assertEquals(ErrCode.None, await(connected).code);
        assertTrue(meter.isInited());
        assertEquals(meter, S.meterManager.currentMeter());

        Answer<Integer> battery = new Answer<Integer>();
        meter.readBatteryLevel(mHandler, battery);
        assertEquals(ErrCode.None, await(battery).code);
        assertEquals(Integer.valueOf(75), battery.value);

        Answer<Measurement> measured = new Answer<Measurement>();
        meter.takeMeasurement(mHandler, SpectrumMeter.AUTO_INTEGRATION_TIME, false, false, false, measured);
        assertEquals(ErrCode.None, await(measured).code);
        assertTrue(measured.errors.isEmpty());
        assertEquals(standIn.peakWavelength(), measured.value.getPeakWavelength(), 2);
        assertEquals(standIn.lux(), measured.value.getLux(), standIn.lux() * 0.01);
    }

    @Test
    public void ppeMeterIsListedOnlyOnceUnlocked() {
        ShadowMeterAdapter.placeInRange(new StandInMeter("PPE-00000002", "5A:00:00:00:00:02"));
        assertNull(scan());

        SharedPreferences.Editor editor = S.pref.edit();
        editor.putBoolean("PREF_UNLOCK_PPE", true);
        editor.commit();
        assertEquals("PPE-00000002", scan().getName());
    }

    @Test
    public void overexposedMeasurementIsReportedSaturated() throws InterruptedException {
        ShadowMeterAdapter.placeInRange(new StandInMeter("LPE-00000003", "5A:00:00:00:00:03"));
        SpectrumMeter meter = scan();
        Answer<Void> connected = new Answer<Void>();
        meter.connect(mHandler, connected);
        assertEquals(ErrCode.None, await(connected).code);

        Answer<Measurement> measured = new Answer<Measurement>();
        meter.takeMeasurement(mHandler, 1000, false, false, false, measured);
        await(measured);
        assertTrue(measured.errors.contains(ErrCode.Saturated));
    }
}
