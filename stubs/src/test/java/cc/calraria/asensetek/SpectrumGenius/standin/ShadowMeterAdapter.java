// Stand-in for the radio side of LE scanning (no meter can be had here), for Robolectric:
// extends Robolectric's BluetoothAdapter shadow so that a started LE scan finds the stand-in
// meters placed in range, when they match the scan's service filter. Register it (with
// ShadowMeterGatt) through @Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class}).
package cc.calraria.asensetek.SpectrumGenius.standin;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowMeterAdapter extends ShadowBluetoothAdapter {
    private static final int RSSI = -50;

    private final ArrayList<StandInMeter> mInRange = new ArrayList<StandInMeter>();

    /** Puts meter in range of the default adapter. */
    public static void placeInRange(StandInMeter meter) {
        ShadowMeterAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.mInRange.add(meter);
    }

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) return false;

        Handler main = new Handler(Looper.getMainLooper());
        for (final StandInMeter meter : mInRange) {
            if (serviceUuids != null && !Arrays.asList(serviceUuids).contains(StandInMeter.SPECTROMETER_SERVICE)) {
                continue;
            }
            // The meter's next advertisement, while the scan still runs.
            main.post(new Runnable() {
                @Override public void run() {
                    if (getLeScanCallbacks().contains(callback)) {
                        // The scan record is empty here; Android passes the bytes of the
                        // advertisement.
                        callback.onLeScan(meter.getDevice(), RSSI, new byte[0]);
                    }
                }
            });
        }
        return true;
    }
}
