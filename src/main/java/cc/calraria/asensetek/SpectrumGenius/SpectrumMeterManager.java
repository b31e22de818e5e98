/*
 * Finds and tracks spectrometers over Bluetooth LE. The constructor sets mManagerState from device
 * support and adapter state. startScanning runs only in the PoweredOn state, and the scan callback
 * adds matching devices to the static mMeters list, announcing each addition with a local
 * broadcast. A delayed check repeats every 15 seconds while the list is empty and stops the scan
 * once any meter is found. The other methods query, prune or close the shared list.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The SpectrumMeterManager class manage for the device in bluetooth.
 */
public class SpectrumMeterManager {
    public static final String NOTIF_MANAGER_STATE_UPDATED = "NOTIF_MANAGER_STATE_UPDATED";
    public static final String NOTIF_MANAGER_METERS_UPDATED = "NOTIF_MANAGER_METERS_UPDATED";
    public static final String NOTIF_MANAGER_METERS_DISCONNECT= "NOTIF_MANAGER_METERS_DISCONNECT";

    public enum ManagerState {
        Unknown,
        NotSupported,
        NotAuthorized,
        PoweredOff,
        PoweredOn
    }

    /**
     * Static, so every manager instance and any class reading it see the same list, until
     * resetMeters replaces it with a new object.
     */
    public static ArrayList<SpectrumMeter> mMeters = new ArrayList<SpectrumMeter>();

    private Context mCtx;
    private BluetoothAdapter mBluetoothAdapter;
    private ManagerState mManagerState = ManagerState.Unknown;
    private boolean mIsScanning = false;
    public boolean mIsSetting = false;
    private boolean mIsResult = false;
    private boolean mIsAuto = false;

    private Handler mHandler;
    private Handler btHandler;

    public SpectrumMeterManager(Context ctx)
    {
        mCtx = ctx;
        // Both handlers need a Looper on the constructing thread; checkStopScan is posted to
        // mHandler.
        mHandler = new Handler();
        btHandler = new Handler();

        // Without the LE feature the state stays NotSupported and checkBluetooth is not called, so
        // startScanning returns at once.
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mManagerState = ManagerState.NotSupported;
            Log.d("yc", "No BTLE Support");
        } else {
            Log.d("yc", "Has BTLE Support");
            checkBluetooth();
        }
    }

    private void postLocalNotification(String notification) {
        // The broadcast carries only the action string and no extras, so receivers get no data
        // with it.
        Intent intent = new Intent(notification);
        LocalBroadcastManager
                .getInstance(mCtx)
                .sendBroadcast(intent);
    }

    public void closeMeters() {
        for (SpectrumMeter meter : mMeters) {
            meter.disconnect();
            meter.close();
        }
        // removeAll with the list itself empties it, after every meter has been disconnected and
        // closed.
        mMeters.removeAll(mMeters);
    }

    public boolean checkMeters(String deviceName) {
        boolean status = false;

        for (int i = 0; i < mMeters.size(); i++) {
            SpectrumMeter meter = mMeters.get(i);

            // Only the first connected meter is compared: the result is true if that meter has the
            // given name, and false if it has another name or none is connected.
            if (meter.isConnected()) {
                status = meter.getName().equals(deviceName) ? true:false;
                break;
            }
        }

        return status;
    }

    public void resetMeters() {
        ArrayList<SpectrumMeter> meters = new ArrayList<SpectrumMeter>();

        for (int i = 0; i < mMeters.size(); i++) {
            SpectrumMeter meter = mMeters.get(i);

            if (meter.isConnected()) {
                meters.add(meter);
            }
        }

        // A new list is assigned rather than the old one filtered, so references taken from
        // mMeters before this call still hold disconnected meters.
        mMeters = meters;
    }

    public SpectrumMeter currentMeter() {
        // Returns the first connected meter in list order, or null if none is connected.
        for (SpectrumMeter meter : mMeters)
            if (meter.isConnected())
                return meter;

        return null;
    }

    public void setBluetoothSetting(boolean flag) {
        mIsSetting = flag;
    }

    public int getDiscoveredMetersCount() {
        return mMeters.size();
    }

    public SpectrumMeter getMeterAt(int index) {
        // ArrayList index rules apply: an index outside 0..size-1 throws.
        return mMeters.get(index);
    }

    public void removeMeterAt(int index) {
        mMeters.remove(index);
    }

    public ManagerState getState() {
        return mManagerState;
    }

    public void checkBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter = adapter;
        // A missing or disabled adapter is reported as NotAuthorized.
        if (adapter != null && adapter.isEnabled()) {
            mManagerState = ManagerState.PoweredOn;
        } else {
            mManagerState = ManagerState.NotAuthorized;
        }
    }

    public void startScanning() {
        if (mManagerState != ManagerState.PoweredOn)
            return;
        // This guard keeps a second call from starting another scan with the same callback.
        if (mIsScanning) {
            return;
        }

        Log.d("yc", "Start Scanning");
        // Above KitKat the scan is filtered by the spectrometer service UUID; otherwise every LE
        // device is reported, and only the name check in the callback filters them.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            UUID[] serviceToScan = new UUID[] {SpectrumMeter.ASENSETEK_SPECTROMETER_SERVICE};
            mIsScanning = true;
            mBluetoothAdapter.startLeScan(serviceToScan, mLeScanCallback);

        } else {
            mIsScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        }

        mHandler.postDelayed(checkStopScan, 15000);
    }

    private Runnable checkStopScan = new Runnable() {
        @Override
        public void run() {
            // With no meters yet the check re-posts itself, so the scan keeps running in 15-second
            // rounds until a meter is found or stopScanning is called.
            if (mMeters.size() == 0) {
                mHandler.postDelayed(checkStopScan, 15000);
            }
            else {
                S.meterManager.stopScanning();
            }
        }
    };

    public void stopScanning() {
        // The pending check is removed before the guards, so it is cancelled even when no scan is
        // running.
        mHandler.removeCallbacks(checkStopScan);
        if (mManagerState != ManagerState.PoweredOn)
            return;
        if (!mIsScanning)
            return;

        Log.d("yc", "Stop Scanning");
        mIsScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            SpectrumMeter meter;
            boolean flag = false;
            String deviceName = bluetoothDevice.getName();
            // A null name becomes an empty string so that startsWith can be called on it.
            if (deviceName == null) {
                deviceName = "";
            }

            for (int index = 0; index < SpectrumGeniusApplication.mDEVICE_NAME_FILTER.length; index++) {
                if (deviceName.startsWith(SpectrumGeniusApplication.mDEVICE_NAME_FILTER[index])) {
                    flag = true;
                }
            }

            // Devices whose names start with "PPE" are accepted only when the unlock preference is
            // true.
            if (deviceName.startsWith("PPE") && S.pref.getBoolean("PREF_UNLOCK_PPE", false)) {
                flag = true;
            }

            if (flag) {
                // A new SpectrumMeter is built on every callback; contains relies on
                // SpectrumMeter.equals to spot one already listed, and the broadcast goes out only
                // when a meter is added.
                meter = new SpectrumMeter(mCtx, bluetoothDevice);
                if (!mMeters.contains(meter)) {
                    mMeters.add(meter);
                    postLocalNotification(NOTIF_MANAGER_METERS_UPDATED);
                }
                mIsResult = true;

            } else {
                Log.d("yc", "Scanned Unknown Device " + deviceName);
            }
        }
    };

}
