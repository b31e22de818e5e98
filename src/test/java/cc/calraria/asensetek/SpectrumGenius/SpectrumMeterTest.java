/*
 * Exercises SpectrumMeter against StandInMeter devices made visible through ShadowMeterAdapter and
 * ShadowMeterGatt. The tests cover scanning, connecting, battery reads, measuring, the cached
 * parameter file, losing the link while connecting, and overlapping operations. Each meter call
 * takes a Handler and a Meters.Answer, which collects an ErrCode, a value and a list of errors;
 * Meters.await blocks until the answer arrives. Each test places a device with its own name and
 * address.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class SpectrumMeterTest {
    // All callbacks are posted on Meters.HANDLER, shared by every test here.
    private final Handler mHandler = Meters.HANDLER;

    @Test
    public void meterIsFoundConnectsAndMeasuresTheStoredLight() throws InterruptedException {
        StandInMeter standIn = new StandInMeter("LPE-00000001", "5A:00:00:00:00:01");
        // placeInRange makes the device visible to the next scan.
        ShadowMeterAdapter.placeInRange(standIn);
        // Meters.scan gives the meter found, or null when nothing is listed.
        SpectrumMeter meter = Meters.scan();
        assertEquals("LPE-00000001", meter.getName());

        Meters.Answer<Void> connected = new Meters.Answer<Void>();
        meter.connect(mHandler, connected);
        assertEquals(ErrCode.None, Meters.await(connected).code);
        // Once connect answers None, the meter is initialised and is the current meter of
        // S.meterManager.
        assertTrue(meter.isInited());
        assertEquals(meter, S.meterManager.currentMeter());

        Meters.Answer<Integer> battery = new Meters.Answer<Integer>();
        meter.readBatteryLevel(mHandler, battery);
        assertEquals(ErrCode.None, Meters.await(battery).code);
        assertEquals(Integer.valueOf(75), battery.value);

        Meters.Answer<Measurement> measured = new Meters.Answer<Measurement>();
        // With the automatic time the measurement has no errors. Its peak must fall within 2 nm
        // and its lux within 1 % of the StandInMeter's light.
        meter.takeMeasurement(mHandler, SpectrumMeter.AUTO_INTEGRATION_TIME, false, false, false, measured);
        assertEquals(ErrCode.None, Meters.await(measured).code);
        assertTrue(measured.errors.isEmpty());
        assertEquals(standIn.peakWavelength(), measured.value.getPeakWavelength(), 2);
        assertEquals(standIn.lux(), measured.value.getLux(), standIn.lux() * 0.01);
    }

    @Test
    public void ppeMeterIsListedOnlyOnceUnlocked() {
        ShadowMeterAdapter.placeInRange(new StandInMeter("PPE-00000002", "5A:00:00:00:00:02"));
        // A PPE name is not listed until PREF_UNLOCK_PPE is true. commit() writes synchronously,
        // so the value is in place before the second scan.
        assertNull(Meters.scan());

        SharedPreferences.Editor editor = S.pref.edit();
        editor.putBoolean("PREF_UNLOCK_PPE", true);
        editor.commit();
        assertEquals("PPE-00000002", Meters.scan().getName());
    }

    @Test
    public void overexposedMeasurementIsReportedSaturated() throws InterruptedException {
        ShadowMeterAdapter.placeInRange(new StandInMeter("LPE-00000003", "5A:00:00:00:00:03"));
        SpectrumMeter meter = Meters.scan();
        Meters.Answer<Void> connected = new Meters.Answer<Void>();
        meter.connect(mHandler, connected);
        assertEquals(ErrCode.None, Meters.await(connected).code);

        Meters.Answer<Measurement> measured = new Meters.Answer<Measurement>();
        // A fixed time of 1000 overexposes the default light. Saturated arrives in the errors
        // list; the answer code is not checked.
        meter.takeMeasurement(mHandler, 1000, false, false, false, measured);
        Meters.await(measured);
        assertTrue(measured.errors.contains(ErrCode.Saturated));
    }

    @Test
    public void truncatedCachedParameterFileIsDownloadedAgain() throws Exception {
        File dat = new File(Environment.getExternalStorageDirectory(), "SpectrumGeniusAL/params/LPE-00000004.dat");
        dat.getParentFile().mkdirs();
        // A cached parameter file for this meter, only five lines long, is written before
        // connecting.
        Files.write(dat.toPath(), "0\n511\n0\n63\n240.0\n".getBytes());

        StandInMeter standIn = Meters.connect("LPE-00000004");
        assertTrue(S.meterManager.currentMeter().isInited());
        // After connect the file has 4 + 8 + 8 + 1024 + 1000 = 2044 lines, so it was fetched
        // again, and a measurement with it reads the lux within 1 %.
        assertEquals(4 + 8 + 8 + 1024 + 1000, Files.readAllLines(dat.toPath()).size());
        Meters.Answer<Measurement> measured = new Meters.Answer<Measurement>();
        S.meterManager.currentMeter().takeMeasurement(mHandler, SpectrumMeter.AUTO_INTEGRATION_TIME, false, false, false, measured);
        assertEquals(standIn.lux(), Meters.await(measured).value.getLux(), standIn.lux() * 0.01);
    }

    @Test
    public void meterLostDuringTheCalibrationDownloadEndsTheConnectOnce() throws Exception {
        // Screens earlier tests left open still listen on the static LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StandInMeter standIn = new StandInMeter("LPE-00000005", "5A:00:00:00:00:05");
        ShadowMeterAdapter.placeInRange(standIn);
        SpectrumMeter meter = Meters.scan();
        Meters.Answer<Void> connected = new Meters.Answer<Void>();
        meter.connect(mHandler, connected);
        // Runs the main looper one task at a time until mIrradianceReceiveCount reaches 130, so
        // the disconnect lands while that download is still going.
        while ((int) ReflectionHelpers.getField(meter, "mIrradianceReceiveCount") < 130) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        BluetoothGatt gatt = ReflectionHelpers.getField(meter, "mBluetoothGatt");
        // Drops the GATT link for this device's address.
        shadowOf(gatt).notifyDisconnection("5A:00:00:00:00:05");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the download's 2 s checks
        // connected.code is read directly, without await, since the looper has already run past
        // the checks.
        assertEquals(ErrCode.Disconnected, connected.code);
    }

    @Test
    public void batteryReadDuringAMeasurementIsRefusedAndTheMeasurementEnds() throws InterruptedException {
        StandInMeter standIn = Meters.connect("LPE-00000006");
        SpectrumMeter meter = S.meterManager.currentMeter();
        Meters.Answer<Measurement> measured = new Meters.Answer<Measurement>();
        meter.takeMeasurement(mHandler, SpectrumMeter.AUTO_INTEGRATION_TIME, false, false, false, measured);
        Meters.Answer<Integer> battery = new Meters.Answer<Integer>();
        // The battery read is issued while the measurement is still running.
        meter.readBatteryLevel(mHandler, battery);
        assertEquals(ErrCode.None, Meters.await(measured).code);
        assertEquals(standIn.lux(), measured.value.getLux(), standIn.lux() * 0.01);
        // The battery read is refused with AnotherOperationInProgress. The measurement still ends
        // with None and the right lux. The refusal is read after the measurement's await has
        // returned.
        assertEquals(ErrCode.AnotherOperationInProgress, battery.code);
    }
}
