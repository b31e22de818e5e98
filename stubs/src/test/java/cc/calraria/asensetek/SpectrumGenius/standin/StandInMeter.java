// Stand-in for the Bluetooth LE spectrometer (a device that can't be had here), for Robolectric.
// It holds a stored light (CIE LED-B5 at 1000 lx; a test may dim, filter or take it away, or take
// the meter out of range) and a calibration of its own, and answers the
// meter's GATT protocol as SpectrumMeter speaks it: pixel range, wavelength and non-linearity
// coefficients, the calibration dump (irradiance factors, lux multiplier, versions, battery type,
// dark pattern), integration time, battery level, and a spectrum frame for each trigger, whose
// raw counts the app's own pixel pipeline turns back into the stored light.
// Wiring: ShadowMeterAdapter puts it in the app's LE scan, ShadowMeterGatt carries its GATT link.
package cc.calraria.asensetek.SpectrumGenius.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInMeter {
    // GATT layout
    public static final UUID SPECTROMETER_SERVICE = UUID.fromString("dd080b1c-a6d3-4a2c-8297-752007e4bb78");
    static final UUID PIXEL_RANGE = UUID.fromString("4ab3169b-2574-46a6-a421-fd544a25a8b4");
    static final UUID TRIGGER = UUID.fromString("30695889-e774-419f-88dd-4a6580eae3cd");
    static final UUID INTEGRATION_TIME = UUID.fromString("e4341f1d-80b3-4360-a882-da665284e9b3");
    static final UUID SPECTRUM = UUID.fromString("c53cc2ed-5bdb-4646-b11e-7de4e63668cc");
    static final UUID FACTORY_PARAMETERS_SERVICE = UUID.fromString("fb0f3db3-5ec7-4bcd-9bbb-9049d38c298c");
    static final UUID COEF_A = UUID.fromString("169fe3c6-d3e3-4fc8-b485-3ccac065908c");
    static final UUID COEF_B = UUID.fromString("07f249c1-b094-4504-b372-ab541dff5f63");
    static final UUID NL_A = UUID.fromString("3dc2f89b-4a6b-4131-93d6-5e3556e208cc");
    static final UUID NL_B = UUID.fromString("83544f92-6a21-49cd-8254-9b4fbc59ee8e");
    static final UUID UPDATE_KEY = UUID.fromString("cac53a13-f6d9-45c9-8440-09ef7ac75589");
    static final UUID GET_IRRADIANCE = UUID.fromString("a462ba1d-0f14-4c29-ba5b-6bef458237cf");
    static final UUID IRRADIANCE = UUID.fromString("368a3057-3da1-4818-a20e-231b520d8b28");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000e001-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("0000e101-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Commands
    private static final int TRIGGER_AUTO = 99;
    private static final int GET_IRRADIANCE_DUMP = 101;

    // The sensor: pixels 0..511, wavelength(i) = 240 + 1.2 i - 1.5e-4 i^2 nm (about 250..814 nm
    // over the pixels, so the 250-300 nm pixels give the dark baseline), linear response.
    private static final short PIXEL_START = 0;
    private static final short PIXEL_END = 511;
    private static final float[] WL_COEF = {240f, 1.2f, -1.5e-4f, 0f, 0f, 0f};
    private static final float[] NL_COEF = {1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private static final int LEVEL = 40;            // electrical offset on every pixel, in counts
    private static final int FULL_SCALE = 4095;     // 12-bit converter
    private static final int AUTO_TARGET = 3000;    // signal counts the auto integration aims at
    private static final int MIN_TIME = 6, MAX_TIME = 16000;

    // The calibration floats (irradiance factors [0..400], metadata from [401])
    private static final float LUX_MULTIPLIER = 683f;   // lm/W: factors give W/m2/nm per count per ms
    private static final int BATTERY_RANGE_TYPE = 20;
    private static final short BATTERY_RAW = 2100;
    private static final String HW_VERSION = "V1.05.00";
    private static final String FW_VERSION = "V1.07.00";

    // The stored light: CIE 15:2018 LED-B5 relative spectral power and the CIE 1931 y-bar
    // function (to set its illuminance), 380..780 nm in 5 nm steps, from shared/data.
    private static final double[] LED_B5 = {0.0, 0.01, 0.01, 0.03, 0.07, 0.16, 0.35, 0.78, 1.67, 3.3,
        5.94, 9.92, 16.15, 25.15, 32.34, 31.18, 23.46, 16.39, 12.08, 9.08, 7.21, 6.48, 6.49, 7.05, 8.1,
        9.45, 10.88, 12.22, 13.38, 14.29, 14.98, 15.48, 15.81, 16.01, 16.1, 16.13, 16.1, 15.98, 15.77,
        15.5, 15.15, 14.76, 14.31, 13.79, 13.22, 12.59, 11.91, 11.2, 10.47, 9.73, 9.0, 8.27, 7.57, 6.9,
        6.25, 5.65, 5.08, 4.55, 4.06, 3.61, 3.22, 2.86, 2.54, 2.26, 2.0, 1.75, 1.54, 1.36, 1.2, 1.05,
        0.93, 0.82, 0.72, 0.64, 0.56, 0.49, 0.44, 0.39, 0.35, 0.31, 0.27};
    private static final double[] Y_BAR = {3.9e-05, 6.4e-05, 0.00012, 0.000217, 0.000396, 0.00064,
        0.00121, 0.00218, 0.004, 0.0073, 0.0116, 0.01684, 0.023, 0.0298, 0.038, 0.048, 0.06, 0.0739,
        0.09098, 0.1126, 0.13902, 0.1693, 0.20802, 0.2586, 0.323, 0.4073, 0.503, 0.6082, 0.71, 0.7932,
        0.862, 0.9148501, 0.954, 0.9803, 0.9949501, 1.0, 0.995, 0.9786, 0.952, 0.9154, 0.87, 0.8163,
        0.757, 0.6949, 0.631, 0.5668, 0.503, 0.4412, 0.381, 0.321, 0.265, 0.217, 0.175, 0.1382, 0.107,
        0.0816, 0.061, 0.04458, 0.032, 0.0232, 0.017, 0.01192, 0.00821, 0.005723, 0.004102, 0.002929,
        0.002091, 0.001484, 0.001047, 0.00074, 0.00052, 0.0003611, 0.0002492, 0.0001719, 0.00012,
        8.48e-05, 6e-05, 4.24e-05, 3e-05, 2.12e-05, 1.499e-05};
    private static final double LUX = 1000.0;

    private final String mAddress;
    private final BluetoothDevice mDevice;
    private final double[] mLight = new double[401];        // W/m2/nm, 380..780 nm
    private final float[] mCalibration = new float[1024];
    private final short[] mDarkPattern = new short[1000];
    private int mIntegrationTime = 10;
    private double mScale = 1;                              // the light it now sees, see setLight
    private int mFromNm = 380, mToNm = 780;
    private ShadowMeterGatt mLink;

    /**
     * A meter advertising under name (ALP/LPE/LPP/LPH…, PPE… only once unlocked) at address.
     */
    public StandInMeter(String name, String address) {
        mAddress = address;
        mDevice = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(name);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        device.setGattConnectionInterceptor(this::onNewGattConnection);

        double[] yBar = new double[401];
        double photopic = 0;
        for (int j = 0; j <= 400; j++) {
            mLight[j] = fivenm(LED_B5, j);
            yBar[j] = fivenm(Y_BAR, j);
            photopic += 683.0 * yBar[j] * mLight[j];
        }
        for (int j = 0; j <= 400; j++) {
            mLight[j] *= LUX / photopic;
            // Factors: a sensor most responsive at 550 nm, about 25 counts/ms at the blue peak.
            double d = (380 + j - 550) / 200.0;
            mCalibration[j] = (float) (8e-4 * (1 + d * d));
        }
        mCalibration[401] = LUX_MULTIPLIER;
        mCalibration[402] = 0;                  // no pre-test: baseline method 1
        mCalibration[405] = 4000;               // saturation
        mCalibration[406] = ascii(HW_VERSION.substring(0, 4));
        mCalibration[407] = ascii(HW_VERSION.substring(4));
        mCalibration[408] = ascii(FW_VERSION.substring(0, 4));
        mCalibration[409] = ascii(FW_VERSION.substring(4));
        mCalibration[410] = BATTERY_RANGE_TYPE;
        mCalibration[1000] = 0;                 // battery level available
        for (int i = 0; i < mDarkPattern.length; i++) {
            mDarkPattern[i] = (short) (180 + Math.round(12 * Math.sin(i / 23.0)) + (i * 7) % 5);
        }
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The stored light's illuminance, lx. */
    public double lux() {
        return LUX;
    }

    /** The stored light's peak wavelength, nm. */
    public int peakWavelength() {
        int peak = 0;
        for (int j = 1; j <= 400; j++) {
            if (mLight[j] > mLight[peak]) peak = j;
        }
        return 380 + peak;
    }

    /**
     * The light the meter sees from now on: the stored light times scale between fromNm and toNm,
     * none outside (0 is the dark, 0.5 a dimmed lamp, a narrow band a colour filter).
     */
    public void setLight(double scale, int fromNm, int toNm) {
        mScale = scale;
        mFromNm = fromNm;
        mToNm = toNm;
    }

    /** The meter leaves radio range (or is switched off): its link drops unasked. */
    public void goOutOfRange() {
        if (mLink != null) mLink.drop(mAddress);
    }

    // connectGatt: the meter is in range and accepts the link.
    private void onNewGattConnection(BluetoothGatt gatt) {
        Object shadow = Shadow.extract(gatt);
        if (!(shadow instanceof ShadowMeterGatt)) {
            throw new IllegalStateException("register ShadowMeterGatt with @Config(shadows = ...)");
        }
        mLink = (ShadowMeterGatt) shadow;
        mLink.attach(this, mAddress);
    }

    List<BluetoothGattService> services() {
        BluetoothGattService spectrometer = new BluetoothGattService(SPECTROMETER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        spectrometer.addCharacteristic(characteristic(PIXEL_RANGE, BluetoothGattCharacteristic.PROPERTY_READ));
        spectrometer.addCharacteristic(characteristic(TRIGGER, BluetoothGattCharacteristic.PROPERTY_WRITE));
        spectrometer.addCharacteristic(characteristic(INTEGRATION_TIME,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        spectrometer.addCharacteristic(characteristic(SPECTRUM, BluetoothGattCharacteristic.PROPERTY_NOTIFY));

        BluetoothGattService factory = new BluetoothGattService(FACTORY_PARAMETERS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        factory.addCharacteristic(characteristic(COEF_A, BluetoothGattCharacteristic.PROPERTY_READ));
        factory.addCharacteristic(characteristic(COEF_B, BluetoothGattCharacteristic.PROPERTY_READ));
        factory.addCharacteristic(characteristic(NL_A, BluetoothGattCharacteristic.PROPERTY_READ));
        factory.addCharacteristic(characteristic(NL_B, BluetoothGattCharacteristic.PROPERTY_READ));
        factory.addCharacteristic(characteristic(UPDATE_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE));
        factory.addCharacteristic(characteristic(GET_IRRADIANCE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        factory.addCharacteristic(characteristic(IRRADIANCE, BluetoothGattCharacteristic.PROPERTY_NOTIFY));

        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ));

        return Arrays.asList(spectrometer, factory, battery);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** The value a read of uuid returns, or null if it can't be read. */
    byte[] read(UUID uuid) {
        if (PIXEL_RANGE.equals(uuid)) return le(4).putShort(PIXEL_START).putShort(PIXEL_END).array();
        if (COEF_A.equals(uuid)) return floats(WL_COEF, 0, 4);
        if (COEF_B.equals(uuid)) return floats(WL_COEF, 4, 2);
        if (NL_A.equals(uuid)) return floats(NL_COEF, 0, 4);
        if (NL_B.equals(uuid)) return floats(NL_COEF, 4, 4);
        if (INTEGRATION_TIME.equals(uuid)) return le(2).putShort((short) mIntegrationTime).array();
        if (BATTERY_LEVEL.equals(uuid)) return le(2).putShort(BATTERY_RAW).array();
        return null;
    }

    /** A write of value to uuid; answers go out as notifications through link. */
    void write(UUID uuid, byte[] value, ShadowMeterGatt link) {
        if (INTEGRATION_TIME.equals(uuid) && value.length >= 2) {
            int t = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            mIntegrationTime = Math.max(1, Math.min(MAX_TIME, t));
        } else if (TRIGGER.equals(uuid) && value.length >= 1) {
            // This firmware knows one auto command; any other byte measures with the set time.
            if ((value[0] & 0xFF) == TRIGGER_AUTO) mIntegrationTime = autoIntegrationTime();
            short[] pixels = frame(mIntegrationTime);
            for (int c = PIXEL_START / 8; c <= PIXEL_END / 8; c++) {
                ByteBuffer packet = le(17);
                for (int i = 0; i < 8; i++) packet.putShort(pixels[c * 8 + i]);
                link.notify(SPECTRUM, packet.put((byte) c).array());
            }
        } else if (GET_IRRADIANCE.equals(uuid) && value.length >= 1 && (value[0] & 0xFF) == GET_IRRADIANCE_DUMP) {
            for (int p = 0; p <= 255; p++) {
                ByteBuffer packet = le(17);
                if (p >= 125 && p < 250) {
                    for (int i = 0; i < 8; i++) packet.putShort(mDarkPattern[(p - 125) * 8 + i]);
                } else {
                    for (int i = 0; i < 4; i++) packet.putFloat(mCalibration[p * 4 + i]);
                    packet.position(16);
                }
                link.notify(IRRADIANCE, packet.put((byte) p).array());
            }
        }
        // UPDATE_KEY is accepted as it is.
    }

    // Raw counts of one exposure of t ms: dark pattern + offset + the light through the factors.
    private short[] frame(int t) {
        short[] pixels = new short[1024];
        for (int i = PIXEL_START; i <= PIXEL_END; i++) {
            long counts = mDarkPattern[i] + LEVEL + Math.round(t * countsPerMs(i));
            pixels[i] = (short) Math.min(FULL_SCALE, counts);
        }
        return pixels;
    }

    private int autoIntegrationTime() {
        double max = 0;
        for (int i = PIXEL_START; i <= PIXEL_END; i++) max = Math.max(max, countsPerMs(i));
        if (max == 0) return MAX_TIME;
        return (int) Math.max(MIN_TIME, Math.min(MAX_TIME, Math.round(AUTO_TARGET / max)));
    }

    private double countsPerMs(int pixel) {
        double wl = 0;
        for (int k = WL_COEF.length - 1; k >= 0; k--) wl = wl * pixel + WL_COEF[k];
        if (wl < 380 || wl > 780 || wl < mFromNm || wl > mToNm) return 0;
        int j = Math.min(399, (int) (wl - 380));
        double f = wl - 380 - j;
        double light = mLight[j] + f * (mLight[j + 1] - mLight[j]);
        double factor = mCalibration[j] + f * (mCalibration[j + 1] - mCalibration[j]);
        return mScale * light / factor;
    }

    // A 5 nm table at 380 + j nm, linearly interpolated.
    private static double fivenm(double[] table, int j) {
        int k = Math.min(79, j / 5);
        double f = (j - 5 * k) / 5.0;
        return table[k] + f * (table[k + 1] - table[k]);
    }

    // Four ASCII characters as the raw bits of a float, least significant byte first.
    private static float ascii(String four) {
        byte[] b = four.getBytes();
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private static byte[] floats(float[] values, int from, int count) {
        ByteBuffer b = le(4 * count);
        for (int i = 0; i < count; i++) b.putFloat(values[from + i]);
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
