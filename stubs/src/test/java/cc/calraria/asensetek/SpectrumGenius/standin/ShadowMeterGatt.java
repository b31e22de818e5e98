// Stand-in for the GATT link to the meter (a device that can't be had here), for Robolectric:
// extends Robolectric's BluetoothGatt shadow, which answers neither reads nor sends
// notifications, so that a StandInMeter answers them. Every answer is posted on the main looper,
// as the Bluetooth stack delivers them later, never inline. Register it (with
// ShadowMeterAdapter) through @Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class}).
package cc.calraria.asensetek.SpectrumGenius.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowMeterGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt mGatt;

    private StandInMeter mMeter;
    private Handler mMain;
    private final Set<UUID> mNotifying = new HashSet<UUID>();

    // A new link to meter: its services become discoverable, and it connects.
    void attach(StandInMeter meter, final String address) {
        mMeter = meter;
        mMain = new Handler(Looper.getMainLooper());
        for (BluetoothGattService service : meter.services()) {
            addDiscoverableService(service);
        }
        mMain.post(new Runnable() {
            @Override public void run() {
                notifyConnection(address);
            }
        });
    }

    // The meter is gone: the link drops without the app asking.
    void drop(final String address) {
        mMain.post(new Runnable() {
            @Override public void run() {
                notifyDisconnection(address);
            }
        });
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic c) {
        if (mMeter == null) return super.readCharacteristic(c);
        // No busy check: a new request is accepted while one is pending, where Android's
        // BluetoothGatt returns false until the pending one is answered.
        if (!isConnected() || c.getService() == null
                || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        mMain.post(new Runnable() {
            @Override public void run() {
                byte[] value = mMeter.read(c.getUuid());
                if (!isConnected() || value == null) return;
                c.setValue(value);
                readIncomingCharacteristic(c);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic c) {
        if (mMeter == null) return super.writeCharacteristic(c);
        if (!isConnected() || c.getService() == null || c.getValue() == null
                || (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        final byte[] value = c.getValue().clone();
        mMain.post(new Runnable() {
            @Override public void run() {
                if (!isConnected()) return;
                mMeter.write(c.getUuid(), value, ShadowMeterGatt.this);
                writeIncomingCharacteristic(c);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor d) {
        if (mMeter == null) return super.writeDescriptor(d);
        final BluetoothGattCharacteristic c = d.getCharacteristic();
        if (!isConnected() || c == null || c.getService() == null || d.getValue() == null) return false;
        final byte[] value = d.getValue().clone();
        mMain.post(new Runnable() {
            @Override public void run() {
                if (!isConnected()) return;
                if (StandInMeter.CCCD.equals(d.getUuid())) {
                    if ((value[0] & 1) != 0) mNotifying.add(c.getUuid());
                    else mNotifying.remove(c.getUuid());
                }
                getGattCallback().onDescriptorWrite(mGatt, d, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    // A notification from the meter, delivered if the app enabled it and has discovered it.
    void notify(final UUID uuid, final byte[] value) {
        mMain.post(new Runnable() {
            @Override public void run() {
                // Delivery follows the CCCD write alone; Android also needs
                // setCharacteristicNotification before it calls onCharacteristicChanged.
                if (!isConnected() || !mNotifying.contains(uuid)) return;
                for (BluetoothGattService service : getServices()) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                    if (c != null) {
                        c.setValue(value);
                        getGattCallback().onCharacteristicChanged(mGatt, c);
                        return;
                    }
                }
            }
        });
    }
}
