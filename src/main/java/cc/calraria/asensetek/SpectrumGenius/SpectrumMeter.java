/*
 * Drives one Bluetooth LE spectrometer through the Android GATT client: it connects, turns on
 * notifications, and loads calibration data. The calibration comes from a cached per-device file,
 * or else from characteristic reads plus a stream of irradiance and dark-pattern notifications,
 * which are then saved to that file. Each public request checks its preconditions, sets
 * mCurrentOperation and writes a first characteristic. The GATT callback then moves the request
 * forward, choosing each next read, write or trigger from mCurrentOperation and issuing queued
 * commands one at a time through checkBluetoothCommand. When the last spectrum chunk of a
 * measurement arrives, the pixels go through SpectrumDataProcessor for dark subtraction,
 * correction and colorimetry, and the resulting Measurement is stored on a background task and
 * handed to the CompletionHandler on the caller's Handler. Each of the four request methods
 * refuses to start while mCurrentOperation is not OperationTypeNone.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a bluetooth LE spectrum meter.
 */


public class SpectrumMeter {
    ////////////////// Status variablers
    public static final String NOTIF_METER_DISCONNECTED="NOTIF_METER_DISCONNECTED";
    
    public static final String TAG = "SGAL";
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Set true on STATE_CONNECTED and cleared on disconnect or a stalled irradiance stream; every
     * request method reports NotConnected while it is false.
     */
    private boolean mIsConnected = false;
   

    /**
     * True only after ConnectSuccessAction has run with a pending connect callback; disconnect
     * clears it.
     */
    private boolean mIsInited = false;
    /**
     * Raw signed 16-bit pixel counts, placed at chunkIndex*8 as spectrum notifications arrive.
     * Words past mPixelEnd carry extra data: the integration time, temperature and humidity, or
     * flicker samples, depending on the trigger command. After the last chunk it is overwritten in
     * place with dark-subtracted values.
     */
    private short mHardwarePixelData[] = null;
    /**
     * Holds 1024 floats filled four per irradiance packet (packets 0-124 and 250-255), so slots
     * 0-499 and 1000-1023 are device data. Slots 401 and up are read as parameters by
     * irradianceDataFormat, and the whole array is also handed to the correction routines.
     */
    private float mIrradianceData[] = null;
    
    /**
     * Eight nonlinearity coefficients, filled four at a time by the NL_A and NL_B reads or from
     * the profile file.
     */
    private float mNlCoef[] = null;
    /**
     * Wavelength polynomial coefficients; the device reads fill indexes 0-5 (four from COEF_A, two
     * from COEF_B), and only those six enter the polynomial in setBaselineWavelength.
     */
    private float mWlCoef[] = null;

    /**
     * Only None and Complete are ever assigned; Complete marks that the irradiance stream reached
     * its last packet or that irradianceDataFormat fell back to the alternative version slots.
     */
    private IrradianceReceiveStatus mIrradianceReceiveStatus;
    private long mIrradianceReceiveLastTime = 0;
    private long mIrradianceReceiveTimeWait = 0;
    private int mIrradianceReceiveCount = 0;

    /**
     * Taken from irradiance slot 405 and forced to MIN_SATURATION_VALUE when outside 3000..4095.
     */
    private int mSaturationValue = 0;
    private int mShiftPixel = 0;
    /**
     * Irradiance slot 401; lux is the colorimetric luminance term times this multiplier divided by
     * the integration time.
     */
    private float mLuxMultiplier = 0.0f;
    /**
     * First and last 8-pixel chunk indexes, each being the pixel index divided by 8; chunk
     * mChunkStart resets the pixel buffer when it arrives.
     */
    private int mChunkStart = 0;
    private int mChunkEnd = 0;
    /**
     * Index of the chunk whose arrival ends the current read: mChunkEnd plus one chunk per extra
     * block the trigger command asks for.
     */
    private int mReChunkEnd; //请求区间调整
    /**
     * Pixel index just past the extra blocks; the temperature and humidity words are read a fixed
     * distance before it.
     */
    private int mRePixelEnd; //请求调整
    private String mHWVersion = "";
    private String mFWVersion = "";
    
    /**
     * Set per measurement, and only true for sensor boards, so flicker samples are requested and
     * analysed only there.
     */
    private boolean mShowFlicker;//是否显示频闪
    
    /**
     * Set by irradianceDataFormat once the calibration slots are parsed; the request methods
     * report NotInited until then.
     */
    private boolean mAllParamsRead = false;
    private float mdIrradiance;
    /**
     * True from service discovery until ConnectSuccessAction, so a repeated STATE_CONNECTED cannot
     * restart the protocol; it also goes out in the disconnect broadcast as isConnecting.
     */
    private boolean mIsPerformingConnectiongProtocol = false;
    
    /**
     * Pixel range used for baseline subtraction, chosen by setBaselineWavelength from the
     * wavelength polynomial.
     */
    private int mBaselineStart;
    private int mBaselineEnd;
    private float mTemperatureOffset;
    private float mHumidityOffset;
    private boolean mShowTempHumidity;
    /**
     * Irradiance slot 411, subtracted from every flicker sample before analysis.
     */
    private int mFlickerDarken;
    public static final int MAX_PARAMS_TO_READ = 6;
    /**
     * An integration time of 0 requests automatic exposure; any other value must lie within
     * MIN_INTEGRATION_TIME..MAX_INTEGRATION_TIME or the request fails with InvalidIntegrationTime.
     */
    public static final int AUTO_INTEGRATION_TIME = 0;
    public static final int MAX_INTEGRATION_TIME = 16000;
    public static final int MIN_INTEGRATION_TIME = 6;
    /**
     * Thousand dark-level counts, filled eight per packet from irradiance packets 125-249 and
     * subtracted from every spectrum by SubDarkPatternAndLevel.
     */
    private short[] mDarkPattern = null;
    
    /**
     * Slot 402 selects the pre-test method; values 1, 2 and 4 also enable reading the baseline
     * method and dIrradiance from slots 403 and 404.
     */
    private int mPreTestMethod;
    private int mBaselineMethod;
    
    
    /**
     * Irradiance slot 410; 14 and 20 pick the higher battery thresholds in getBatterySuffix.
     */
    private int mBatteryRangeType;
    private int mPixelStart = 0;
    private int mPixelEnd = 0;
    private int mLastIrradianceReceiveCount = 0;
    /**
     * Counts automatic reconnects; a drop while still Connecting triggers one only while this is
     * below 1.
     */
    private int mConnectTimes = 0;

    /**
     * Each pending callback is set to null right after it fires, so a request reports at most once
     * through it.
     */
    private CompletionHandler<Void> mConnectionCompletionCallback;
    private CompletionHandler<Measurement> mMeasurementCompletionCallback;
    private CompletionHandler<Integer> mParameterReadCompletionCallback;
    private CompletionHandler<Void> mBacklightSubtractionCompletionCallback;
    /**
     * Assigned false at the start of each spectrum read.
     */
    private boolean mSpectrumSaturateStatus = false;
    private boolean mHasBackgroundSpectrum = false;     //背光
    /**
     * Set by disconnect so the disconnect broadcast can tell a requested close from a dropped
     * link, and cleared after the broadcast.
     */
    private boolean mClientDisconnect = false;
    private int mLastIntegrationTime = 0;
    /**
     * Step of the automatic backlight sequence: 0 waits for the first spectrum, 1 for the spectrum
     * at time B, 2 for the one at time C.
     */
    private int mBacklightMeasuringPass = 0;
    /**
     * Backlight spectrum taken with an explicit integration time, stored raw without dark
     * subtraction.
     */
    private short[] mBacklightPixelData = null;
    /**
     * Dark-subtracted backlight spectra from the three automatic passes, taken at times A, B and C
     * respectively.
     */
    private short[] mBacklightPixelDataA = null;
    private short[] mBacklightPixelDataB = null;
    private short[] mBacklightPixelDataC = null;
    /**
     * Copy of the backlight spectrum chosen for the last measurement, exported by
     * getBackgroundSpectrumListData.
     */
    private short[] mBacklightData = null;
    /**
     * Integration times of the three automatic backlight passes: A is read back from the device, B
     * and C are derived from A.
     */
    private int mBacklightTimeA = 0;
    private int mBacklightTimeB = 0;
    private int mBacklightTimeC = 0;
    private int mBacklightMaxCount = 0;
    /**
     * Trigger byte written after an explicit integration-time write succeeds; set by
     * takeMeasurement and backlightSubtract.
     */
    private byte mTriggerCmd;
    private int mBatteryIndex = 0;
    private int mBatteryLevel = 0;
    private String mDeviceName;
    private Context mCtx;
    

    /**
     * Index of the final irradiance packet; its arrival completes the calibration download.
     */
    private final static int MAX_IRRADIANCE_PACKET = 255;
    /**
     * Watchdog period in milliseconds for the irradiance stream.
     */
    private final static int IRRADIANCE_RECEIVE_TIMEOUT = 2000;
    /**
     * Measurements whose lux falls below this are returned with MeasureTooLower.
     */
    private static final int MIN_LUX = 50;
    /**
     * GATT identifiers of the battery service and the spectrometer and factory-parameter services
     * and their characteristics.
     */
    public static final UUID BTLE_BATTERY_SERVICE = UUID.fromString("0000e001-0000-1000-8000-00805f9b34fb");
    public static final UUID BTLE_BATTERY_LEVEL_CHR = UUID.fromString("0000e101-0000-1000-8000-00805f9b34fb");
    public static final UUID ASENSETEK_SPECTROMETER_SERVICE = UUID.fromString("dd080b1c-a6d3-4a2c-8297-752007e4bb78");
    public static final UUID ASENSETEK_PIXEL_RANGE_CHR = UUID.fromString("4ab3169b-2574-46a6-a421-fd544a25a8b4");
    public static final UUID ASENSETEK_TRIGGER_CHR = UUID.fromString("30695889-e774-419f-88dd-4a6580eae3cd");
    public static final UUID ASENSETEK_INTEGRATION_TIME_CHR = UUID.fromString("e4341f1d-80b3-4360-a882-da665284e9b3");
    public static final UUID ASENSETEK_OFFSET_CHR = UUID.fromString("b49c818a-bf20-4a0a-a3eb-60fb2571c54a");
    public static final UUID ASENSETEK_GAIN_CHR = UUID.fromString("d50aff01-a843-4a97-a4fc-73418dd79959");
    public static final UUID ASENSETEK_SPECTRUM_CHR = UUID.fromString("c53cc2ed-5bdb-4646-b11e-7de4e63668cc");
    public static final UUID ASENSETEK_FACTORY_PARAMETERS_SERVICE = UUID.fromString("fb0f3db3-5ec7-4bcd-9bbb-9049d38c298c");
    public static final UUID ASENSETEK_WL_RANGE_CHR = UUID.fromString("67d6caf4-6052-4d47-8ece-bf936f14c751");
    public static final UUID ASENSETEK_COEF_A_CHR = UUID.fromString("169fe3c6-d3e3-4fc8-b485-3ccac065908c");
    public static final UUID ASENSETEK_COEF_B_CHR = UUID.fromString("07f249c1-b094-4504-b372-ab541dff5f63");
    public static final UUID ASENSETEK_NL_A_CHR = UUID.fromString("3dc2f89b-4a6b-4131-93d6-5e3556e208cc");
    public static final UUID ASENSETEK_NL_B_CHR = UUID.fromString("83544f92-6a21-49cd-8254-9b4fbc59ee8e");

    public static final UUID ASENSETEK_GET_IRRADIANCE_CHR = UUID.fromString("a462ba1d-0f14-4c29-ba5b-6bef458237cf");
    public static final UUID ASENSETEK_IRRADIANCE_CHR = UUID.fromString("368a3057-3da1-4818-a20e-231b520d8b28");

    public static final UUID ASENSETEK_UPDATE_KEY_CHR = UUID.fromString("cac53a13-f6d9-45c9-8440-09ef7ac75589");
    
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device send notifications.
     */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    /**
     * Replaced by every public request and by connect; results and timers run on the most recently
     * supplied Handler.
     */
    private Handler mHandler;
    
    
    private ConnectStatus mConnectStatus;
    
    /**
     * Pending GATT commands; the GATT client runs one request at a time, so each completion
     * callback calls checkBluetoothCommand to issue the next one.
     */
    private BlockingQueue<BluetoothGattCharacteristic> mReadCharacteristicQueue;
    private BlockingQueue<BluetoothGattCharacteristic> mWriteCharacteristicQueue;
    private BlockingQueue<BluetoothGattDescriptor> mWriteDescriptorQueue;

    /**
     * Fallback saturation level when slot 405 is out of range.
     */
    private static final int MIN_SATURATION_VALUE = 3900;
    /**
     * Peak raw count above which the light-level check goes straight to processing instead of
     * starting an automatic-exposure measurement.
     */
    private static final int MAX_LIGHT_LEVEL = 3900;
    
    /**
     * Error codes passed as the second argument of onComplete, with None on success; onError
     * receives only Saturated.
     */
    public static enum ErrCode {
        None,
        Unknown,
        HardwareFailure,
        BatteryLevelNotAvaliable,
        AnotherOperationInProgress,
        InvalidIntegrationTime,
        NotConnected,
        NotInited,
        Disconnected,
        BackgroundOverMeasure,
        MeasureTooLower,
        Saturated,
        LightLevelOverSpec,
        TimedOut
    }

    /**
     * Progress of the calibration download over the irradiance characteristic.
     */
    public enum IrradianceReceiveStatus {
        None,
        Start,
        Fail,
        Half,
        Complete
    }

    /**
     * Result callback: onComplete carries a result (or null) with an ErrCode, and onError is used
     * only for the saturation warning.
     */
    public interface CompletionHandler<T> {
        public void onComplete(T object, ErrCode error);
        public void onError(ErrCode error);
    }

    /**
     * Selects how GATT callbacks continue the current request; OperationTypeNone means no request
     * is running.
     */
    public enum OpeartionType {
        OperationTypeNone,
        OperationTypeReadBatteryLevel,
        OperationTypeReadIntegrationTime,
        OperationTypeBackLightSubtractionWithExplicitIntegrationTime,
        OperationTypeBackLightSubtractionWithAutoIntegrationTime,
        OperationTypeMeasurementWithExplicitIntegrationTime,
        OperationTypeMeasurementWithAutoIntegrationTime,
        OperationTypeReadParam,
        OperationTypeCheckLightLevel,
    };

    private OpeartionType mCurrentOperation = OpeartionType.OperationTypeNone;

    public static enum ConnectStatus {
        Ready,
        Connecting,
        Connected
    }

    /**
     * Reads two bytes big-endian as an unsigned value; for example {0x01, 0x02} yields 256 + 2 =
     * 258, and {0xFF, 0xFF} yields 65535 rather than -1.
     */
    private static final int unsignedShortToInt(byte[] b)
    {
        int i = 0;
        i |= b[0] & 0xFF;
        i <<= 8;
        i |= b[1] & 0xFF;
        return i;
    }

   

    /**
     * Only the name and device are kept here; the data arrays and command queues are created by
     * connect, so every other operation needs connect first.
     */
    public SpectrumMeter(Context ctx, BluetoothDevice device)
    {
        super();
        mBluetoothDevice = device;
        mCtx = ctx;
        mConnectStatus = ConnectStatus.Ready;
        mDeviceName = device.getName();
    }

  

   

    /**
     * Releases the GATT client and drops the callback reference; disconnect alone does not close,
     * the callback closes the client when STATE_DISCONNECTED arrives.
     */
    public void close(){
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        gattCallback = null;
    }

    /**
     * Two meters are equal when their advertised names match; any other object falls back to
     * identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof SpectrumMeter){
            SpectrumMeter theOtherMeter = (SpectrumMeter) o;
            return theOtherMeter.getName().equals(getName());
        }
        return super.equals(o);
    }

    /**
     * Resets all buffers, queues and receive state, then starts a GATT connection without
     * autoConnect. Completion is reported through the callback once calibration is loaded, after
     * 30 s with NotInited, or on disconnect.
     */
    public void connect(Handler handler, CompletionHandler<Void> completion) {
    	
    	mHandler = handler;
        mConnectStatus = ConnectStatus.Connecting;

        // Allocated with 1024 entries to leave room for the pixel range and the extra words
        // appended after it.
        mHardwarePixelData= new short[1024];
        mIrradianceData = new float[1024];

        mNlCoef = new float[8];
        mWlCoef = new float[8];
        mDarkPattern= new short[1000];

        for (int i =0; i<1000;i++){
            mDarkPattern[i] = 0;
        }
        
        mReadCharacteristicQueue = new LinkedBlockingQueue<BluetoothGattCharacteristic>();
        mWriteCharacteristicQueue = new LinkedBlockingQueue<BluetoothGattCharacteristic>();
        mWriteDescriptorQueue = new LinkedBlockingQueue<BluetoothGattDescriptor>();
        mIrradianceReceiveCount = 0;
        mIrradianceReceiveStatus = IrradianceReceiveStatus.None;
        mIsPerformingConnectiongProtocol = false;
        this.mConnectionCompletionCallback = completion;
        Log.d(TAG, "Connecting to " + getName());
        // ReadParam makes the first integration-time write trigger a spectrum, and the arrival of
        // that spectrum calls ConnectSuccessAction.
        mCurrentOperation = OpeartionType.OperationTypeReadParam;
        // Cancelled by ConnectSuccessAction; if it is still pending after 30 s,
        // connectionTimeoutRunnable fails the connection.
        mHandler.postDelayed(connectionTimeoutRunnable, 30000);
        mBluetoothGatt = mBluetoothDevice.connectGatt(mCtx, false, gattCallback);

    }

    /**
     * Marks the disconnect as requested and drops the GATT reference; the callback then broadcasts
     * with clientDisconnect true and closes the client.
     */
    public void disconnect(){
        if (mBluetoothGatt != null) {
            mClientDisconnect = true;
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }
        mConnectStatus = ConnectStatus.Ready;
        mIsConnected = false;
        mIsInited = false;
    }

    public boolean isConnected(){
        return mIsConnected;
    }
    
    public boolean isInited(){
        return mIsInited;
    }

    public int getBatteryLevel(){
        return mBatteryLevel;
    }
    
    public String getHWVersion(){
        return mHWVersion;
    }
    
    public String getFWVersion(){
        return mFWVersion;
    }

    public String getName() {
    	return mDeviceName;
    }

    public boolean getHasBackgroundSpectrum() {
        return mHasBackgroundSpectrum;
    }
    
    public void setHasBackgroundSpectrum(boolean has){
        mHasBackgroundSpectrum = has;
    }
    
    /**
     * A device counts as a sensor board when its name starts with any prefix in the application's
     * list; only those boards get temperature, humidity and flicker data.
     */
    public boolean isSensorBoard() {        //判断是否是SensorBoard
        for (int prefix = 0; prefix < SpectrumGeniusApplication.mDEVICE_NAME_PRO.length; prefix++) {
            if (mDeviceName.startsWith(SpectrumGeniusApplication.mDEVICE_NAME_PRO[prefix])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a raw battery reading to 0, 25, 50, 75 or 100 using four thresholds. For example, type
     * 14 with reading 1900 is not below 1850 but is below 2000, giving 50. With other types, 1790
     * falls between 1780 and 1800, giving 25.
     */
    public int getBatterySuffix(String hw, int batteryRangeType, int batteryLevel) {
        int interval[];

        if (batteryRangeType == 14) {
            interval = new int[]{0, 1850, 2000, 2150};
        } else if(batteryRangeType == 20) {
            interval = new int[]{0, 1850, 2000, 2150};
        } else {
            interval = new int[]{1780, 1800, 1850, 1900};
        }
        if (batteryLevel < interval[0]) {
            return 0;
        }
        if (batteryLevel < interval[1]) {
            return 25;
        }
        if (batteryLevel < interval[2]) {
            return 50;
        }
        if (batteryLevel < interval[3]) {
            return 75;
        }
        return 100;
    }

    /**
     * Finds the pixel range for baseline subtraction by evaluating the fifth-degree wavelength
     * polynomial at each pixel index. For example, coefficients giving 240 + 0.5i produce start 21
     * (250.5 is the first value above 250) and end 119 (the last value below 300). The defaults 20
     * and 30 stay when no pixel qualifies.
     */
    public void setBaselineWavelength() {
        double lastWavelength;

        mBaselineStart = 20;
        mBaselineEnd = 30;
        lastWavelength = mWlCoef[0];
        for (int i = 0; i < mPixelEnd; i++) {
            double wavelength;
            wavelength = mWlCoef[0] + mWlCoef[1] * i + mWlCoef[2] * i * i + mWlCoef[3] * i * i * i + mWlCoef[4] * i * i * i * i + mWlCoef[5] * i * i * i * i * i;
            if (i > 0) {
                double dist = wavelength - lastWavelength;

                // A wavelength lower than the previous pixel's is set to 0, so a polynomial that
                // turns back cannot pick the start there, and the zero becomes the next comparison
                // value.
                if (dist < 0) {
                    wavelength = 0;
                }
                lastWavelength = wavelength;
            }
            if (wavelength > 250) {
                mBaselineStart = i;
                break;
            }
        }
        // The end is found scanning downward from mPixelEnd, so it is the highest pixel still
        // below 300, not the first one.
        for (int i = mPixelEnd; i > 0; i--) {
            double wavelength;

            wavelength = mWlCoef[0] + mWlCoef[1] * i + mWlCoef[2] * i * i + mWlCoef[3] * i * i * i + mWlCoef[4] * i * i * i * i + mWlCoef[5] * i * i * i * i * i;
            if (wavelength < 300) {
                mBaselineEnd = i;
                break;
            }
        }
    }
    
    /**
     * Returns 401 one-entry objects keyed "380" to "780", holding the first 401 values of the last
     * chosen backlight spectrum; returns null before any measurement has used one.
     */
    public JSONArray getBackgroundSpectrumListData() throws JSONException {
        if (mBacklightData == null) return null;

        JSONArray array = new JSONArray();
        double data[] = new double[401];

        for (int wavelength = 380; wavelength <= 780; wavelength++) {
            JSONObject dict = new JSONObject();

            data[wavelength-380]= mBacklightData[wavelength-380];
            dict.put(String.valueOf(wavelength), data[wavelength-380]);
            array.put(dict);
        }
        return array;
    }

    /**
     * Issues at most one command per call, and descriptors go before reads, which go before
     * writes. Notification setup therefore finishes before parameter reads, and reads finish
     * before writes. Only this method removes from the queues, so checking size first keeps take
     * from blocking.
     */
    private synchronized void checkBluetoothCommand() {


        if (mWriteDescriptorQueue.size() > 0) {
            try {
                mBluetoothGatt.writeDescriptor(mWriteDescriptorQueue.take());
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException mWriteDescriptorQueue " + e.getMessage());
            }
            return;
        }
        if (mReadCharacteristicQueue.size() > 0) {
            try {
                mBluetoothGatt.readCharacteristic(mReadCharacteristicQueue.take());
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException mReadCharacteristicQueue " + e.getMessage());
            }
            return;
        }
        if (mWriteCharacteristicQueue.size() > 0) {
            try {
                BluetoothGattCharacteristic c = mWriteCharacteristicQueue.take();
                
                // A calibration request starts the irradiance watchdog before the write, so a
                // stream that stops partway is still noticed.
                if (c.getUuid().equals(ASENSETEK_GET_IRRADIANCE_CHR)) {
                    mHandler.postDelayed(irradianceReceiveCheckRunnable, IRRADIANCE_RECEIVE_TIMEOUT);
                    mIrradianceReceiveTimeWait = 0;
                    mIrradianceReceiveLastTime = System.currentTimeMillis();
                    mBluetoothGatt.writeCharacteristic(c);
                }else{
                    mBluetoothGatt.writeCharacteristic(c);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException mWriteCharacteristicQueue " + e.getMessage());
            }
        }
    }

    /**
     * Runs 30 s after connect. If the connect callback is still pending it reports NotInited,
     * clears the callback, and disconnects on the current activity's UI thread.
     */
    private Runnable connectionTimeoutRunnable = new Runnable(){

		@Override
		public void run() {
            Log.d(TAG, "Connection timeout fired");
            if (mConnectionCompletionCallback != null) {
                Log.e(TAG, "Connection failed, report timeout");
                mConnectionCompletionCallback.onComplete(null, ErrCode.NotInited);
                mConnectionCompletionCallback = null;
                SpectrumGeniusApplication.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
            } else {
                Log.d(TAG, "Connection succeeded");
            }
			
		}

    };
    
    /**
     * Polls every IRRADIANCE_RECEIVE_TIMEOUT ms. When the packet index has not moved since the
     * last poll and is above 128, the download is treated as stalled and whatever arrived is
     * parsed and saved. The connection is then reported as NotInited and marked not connected. At
     * or below 128 the check keeps rescheduling itself, and once a completed stream stops moving
     * it ends without rescheduling.
     */
    private Runnable irradianceReceiveCheckRunnable = new Runnable(){

		@Override
		public void run() {
        	if (mLastIrradianceReceiveCount==mIrradianceReceiveCount && mLastIrradianceReceiveCount!=0 && mLastIrradianceReceiveCount>128){
        		
        		if (mIrradianceReceiveStatus != IrradianceReceiveStatus.Complete) {
                    Log.d(TAG, "========== go next step");
                    mIrradianceReceiveCount = 0;
                    mIrradianceReceiveStatus = IrradianceReceiveStatus.None;
                    irradianceDataFormat();
                    saveMeterProfile();
                    if (mConnectionCompletionCallback != null) {
                        mConnectionCompletionCallback.onComplete(null, ErrCode.NotInited);
                        mConnectionCompletionCallback = null;
                    }
                    mIsConnected = false;
                }
        	}else{
        		mLastIrradianceReceiveCount = mIrradianceReceiveCount;
        		mHandler.postDelayed(this, IRRADIANCE_RECEIVE_TIMEOUT);
        	}
		}

    };
    
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
           
        	// Connection events are handled only while Connecting, and a repeated connected event
        	// is ignored while the protocol is already running.
        	if (mBluetoothDevice == null) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mConnectStatus != ConnectStatus.Connecting) {
                    return;
                }
                if (mIsConnected || mIsPerformingConnectiongProtocol) {
                    return;
                }
                mConnectStatus = ConnectStatus.Connected;
                mIsConnected = true;
                mIsInited = false;
                Log.d(TAG, "Is connected to " + getName() + " Now poll for services");

                // Service discovery waits 400 ms after the link comes up, then blocks the callback
                // thread another 600 ms after starting discovery.
                try {
  				Thread.sleep(400);
                	mBluetoothGatt.discoverServices();
  				Thread.sleep(600);
                } catch (Exception e) {
                	Log.d("pc", "sleep error");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The first drop while still connecting is retried once. disconnect resets the
                // status to Ready and sets mClientDisconnect, so both are put back before
                // reconnecting.
                if (mConnectStatus == ConnectStatus.Connecting && mConnectTimes < 1) {   // second connect after first fail
                    Log.d("ASLib/SGAL", "second connect");
                    disconnect();
                    mConnectStatus = ConnectStatus.Connecting;
                    mClientDisconnect = false;
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mCtx, false, gattCallback);
    				mConnectTimes++;
                    return;		
    			}
                // Other components learn of the drop through this local broadcast, which says
                // whether the disconnect was requested and whether the connection protocol was
                // still running.
                Intent intent = new Intent(NOTIF_METER_DISCONNECTED);
                intent.putExtra("clientDisconnect", mClientDisconnect);
                intent.putExtra("isConnecting", mIsPerformingConnectiongProtocol);
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
                mClientDisconnect = false;

                // Any request still waiting is failed with Disconnected on the Handler thread, and
                // each callback is cleared after it fires.
                mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mConnectionCompletionCallback != null){
			                mConnectionCompletionCallback.onComplete(null, ErrCode.Disconnected);
			                mConnectionCompletionCallback = null;
		                }

		        		if(mMeasurementCompletionCallback != null){
		                    mMeasurementCompletionCallback.onComplete(null, ErrCode.Disconnected);
		                    mMeasurementCompletionCallback = null;
		        		}
		        		if(mBacklightSubtractionCompletionCallback != null){
		                    mBacklightSubtractionCompletionCallback.onComplete(null, ErrCode.Disconnected);
		                    mBacklightSubtractionCompletionCallback = null;
		        		}
		                
					}
                });

                Log.d(TAG, "Is disconnected");
                mIsConnected = false;
                mConnectStatus = ConnectStatus.Ready;
        		gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                mAllParamsRead = false;

                mIsPerformingConnectiongProtocol = true;
                try {
					Thread.sleep(1200);
                } catch (Exception e) {
                }
				BluetoothGattCharacteristic c;

				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_SPECTRUM_CHR);
                mBluetoothGatt.setCharacteristicNotification(c, true);
				BluetoothGattDescriptor descriptor = c.getDescriptor(SpectrumMeter.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mWriteDescriptorQueue.add(descriptor);

                // IsIrradianceFileExist also loads the file and completes the connection when it
                // succeeds, so the download below runs only without a usable profile.
                if( IsIrradianceFileExist() == false ) {    //得到radiance文件
                	Log.d("yc", "input get irradiance ");
				// Pixel range is read first because the COEF_B handler uses mPixelEnd when it
				// fixes the wavelength scale.
				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_PIXEL_RANGE_CHR);
                mReadCharacteristicQueue.add(c);

				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_COEF_A_CHR);
                mReadCharacteristicQueue.add(c);

				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_COEF_B_CHR);
                mReadCharacteristicQueue.add(c);

				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_NL_A_CHR);
                mReadCharacteristicQueue.add(c);

				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_NL_B_CHR);
                mReadCharacteristicQueue.add(c);


				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_UPDATE_KEY_CHR);
                // putInt runs before order() is applied, so these four bytes go out in the
                // buffer's default big-endian order.
                c.setValue(ByteBuffer.allocate(4).putInt(66978048).order(
                        ByteOrder.LITTLE_ENDIAN).array());
                mWriteCharacteristicQueue.add(c);


				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_IRRADIANCE_CHR);
                mBluetoothGatt.setCharacteristicNotification(c, true);
				descriptor = c.getDescriptor(SpectrumMeter.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mWriteDescriptorQueue.add(descriptor);
                
                // The irradiance request gets no write-completion drain (onCharacteristicWrite
                // returns early for it), so the queued integration-time write waits until the last
                // irradiance packet calls checkBluetoothCommand.
                c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_GET_IRRADIANCE_CHR);
                c.setValue(new byte[]{(byte)101});
                mWriteCharacteristicQueue.add(c);

                
                } else {
    				c = getCharacteristic(ASENSETEK_FACTORY_PARAMETERS_SERVICE, ASENSETEK_UPDATE_KEY_CHR);
                    c.setValue(ByteBuffer.allocate(4).putInt(66978048).order(
                            ByteOrder.LITTLE_ENDIAN).array());
                    mWriteCharacteristicQueue.add(c);
                    // Starts draining the queues, which begins with the pending spectrum
                    // notification descriptor; the key write follows from onDescriptorWrite.
                    checkBluetoothCommand();
                    try {
    					Thread.sleep(200);
                    } catch (Exception e) {
                    }
                }

				int iIntigration = 10;
				// The order is set before putShort, so 10 is sent little-endian as {0x0A, 0x00}.
				ByteBuffer bb = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) iIntigration);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
				c.setValue(bb.array());
                mWriteCharacteristicQueue.add(c);
                checkBluetoothCommand();

            } else {
                Log.d(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // 收到数据监听
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Two notification streams arrive here: calibration packets on the irradiance
            // characteristic and spectrum chunks on the spectrum characteristic.
            UUID charUuid = characteristic.getUuid();

			if(charUuid.equals(ASENSETEK_IRRADIANCE_CHR)){  		 //读取校准数据
                mIrradianceReceiveLastTime = System.currentTimeMillis();
				int i;

				byte[] bb = characteristic.getValue();
                ByteBuffer bb0 = ByteBuffer.wrap(bb);
                bb0.order(ByteOrder.LITTLE_ENDIAN);
                Short iIndex;
                Float valIr;

                // Byte 16 holds the packet index; bytes 0-15 hold the payload in little-endian
                // form.
                int irIndex = (bb[16] & 0xFF);
                Log.d(TAG, "Raw irradiance " + irIndex);
                mIrradianceReceiveCount = irIndex;

                // Packets 125-249 carry eight dark-pattern shorts each; for example packet 130
                // fills mDarkPattern[40..47].
                if(irIndex >=125 && irIndex < 250){
                	for(i = 0; i<8 ; i++){
                		iIndex = bb0.getShort();
                		mDarkPattern [(irIndex-125) *8+i] = iIndex;   
                	}
                }else{
                	// All other packets carry four floats at index*4, so packet 255 fills
                	// mIrradianceData[1020..1023].
                	for(i = 0; i<4 ; i++){
                		valIr = bb0.getFloat();
                        mIrradianceData[irIndex*4+i] = valIr;  //数据存放在mIrradianceData中
                	}
                }


				// The final packet completes the download: parameters are parsed, the profile is
				// saved, and the queue resumes with the pending integration-time write.
				if (mIrradianceReceiveCount == MAX_IRRADIANCE_PACKET) {
                    mIrradianceReceiveStatus = IrradianceReceiveStatus.Complete;
                    irradianceDataFormat();
                    saveMeterProfile();
                    checkBluetoothCommand();
                }
			}else if(charUuid.equals(ASENSETEK_SPECTRUM_CHR)){  //进入数据读取
				int i;
				BluetoothGattCharacteristic c;
				byte[] bb = characteristic.getValue();
				ByteBuffer bb0 = ByteBuffer.wrap(bb);
				bb0.order(ByteOrder.LITTLE_ENDIAN);
				Short d;

				// Byte 16 is the chunk index, and the eight little-endian shorts before it land at
				// chunkIndex*8; chunk 3, for example, fills pixels 24-31.
				int chunkIndex = (bb[16] & 0xFF);

                // The first chunk of a read starts a fresh buffer, so no values from an earlier
                // spectrum carry over.
                if (chunkIndex == mChunkStart) {
                    mHardwarePixelData = new short[1024];
                    Log.d(TAG, "Start Reading Measurment");
                    mSpectrumSaturateStatus = false;
                }
                Log.d(TAG, "Read spectrum chunk " + chunkIndex + " " + mChunkEnd);
                for(i = 0; i<8 ; i++){ //顺序 读取8个值
                	d = bb0.getShort();
                    mHardwarePixelData[chunkIndex *8+i] = d;
                }

                // Only the chunk equal to mReChunkEnd ends the read, so it must account for every
                // extra block the trigger requested.
                if (chunkIndex == mReChunkEnd) {  //最后一组
                    int[] dParam = new int[1];

                    // Peak of the raw pixels below mPixelEnd; it feeds the saturation warning and
                    // the light-level decision.
                    for(int k = 0; k < mPixelEnd ; k++) {  //求出最大像素值
                    	dParam[0] = Math.max(mHardwarePixelData[k], dParam[0]);
                    }
                    // Above 4000 the saturation warning goes out through onError, yet the read
                    // continues to its normal completion.
                    if(dParam[0] > 4000){
                        if(mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime
                        	|| mCurrentOperation == OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime) {
                            mMeasurementCompletionCallback.onError(ErrCode.Saturated);
                        }
                        if(mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime) {
                            mBacklightSubtractionCompletionCallback.onError(ErrCode.Saturated);
                        }
                    }

                    //Read background spectrum

                    if(mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime) {
                        mBacklightPixelData = mHardwarePixelData.clone();
                        if (mBacklightSubtractionCompletionCallback != null) {
                            mHandler.post(new Runnable(){
								@Override
								public void run() {
			                        mBacklightSubtractionCompletionCallback.onComplete(null, ErrCode.None);
			                        mBacklightSubtractionCompletionCallback = null;
								}
                            });
                        }
                        mCurrentOperation = OpeartionType.OperationTypeNone;
                        return;
                    }
                    if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime) {
						c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
                        // Pass 0 has no time A yet, so it queues a read of the integration time;
                        // that read handler stores pass A and writes time B.
                        if (mBacklightMeasuringPass == 0) {
                            Log.d(TAG, "Pass 1 complete");
                            mBacklightMeasuringPass = 1;
                            mReadCharacteristicQueue.add(c);
                        } else if(mBacklightMeasuringPass == 1) {
                            Log.d(TAG, "Pass 2 complete");
                            // The spectrum at time B is dark-subtracted with time B and stored,
                            // then time C is written, and its successful write triggers the last
                            // pass.
                            mHardwarePixelData = SpectrumDataProcessor.SubDarkPatternAndLevel(mHardwarePixelData,
                            	mPixelEnd+1, mBaselineMethod, mBaselineStart, mBaselineEnd, mDarkPattern, mBacklightTimeB, mPreTestMethod);
                            mBacklightPixelDataB = mHardwarePixelData.clone();
                            mBacklightMeasuringPass = 2;

							c.setValue(new byte[]{(byte) mBacklightTimeC, (byte) (mBacklightTimeC >> 8)});
                            mWriteCharacteristicQueue.add(c);

                        } else if (mBacklightMeasuringPass == 2) {
                            Log.d(TAG, "Pass 3 complete");

                            // Pass C ends the sequence: its spectrum is stored, the pass counter
                            // returns to 0, and success is posted.
                            mHardwarePixelData = SpectrumDataProcessor.SubDarkPatternAndLevel(mHardwarePixelData,
                            	mPixelEnd+1, mBaselineMethod, mBaselineStart, mBaselineEnd, mDarkPattern, mBacklightTimeC, mPreTestMethod);
                            mBacklightPixelDataC = mHardwarePixelData.clone();

                            mBacklightMeasuringPass = 0;
                            if (mBacklightSubtractionCompletionCallback != null) {
                                mHandler.post(new Runnable(){
									@Override
									public void run() {
				                        mBacklightSubtractionCompletionCallback.onComplete(null, ErrCode.None);
				                        mBacklightSubtractionCompletionCallback = null;
									}
                                });
                            }
                            mCurrentOperation = OpeartionType.OperationTypeNone;
                            Log.d(TAG, "Current operation is None");
                            return;
                        }
                    } else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime) {
                    	// With this firmware the integration time arrives as the word after
                    	// mPixelEnd; otherwise it is read from the characteristic, whose handler
                    	// writes 10 back before processing.
                    	if(mFWVersion.contentEquals("V1.09.00")){
                    		mLastIntegrationTime = mHardwarePixelData[mPixelEnd+1];
                    		onMeasuringDoneWithIntegrationTime(mLastIntegrationTime);
                    	}
                        else{
                        	Log.d(TAG, "Prepare to read integration time");
							c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
                            mReadCharacteristicQueue.add(c);
                        }

                    } else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime) {
                        onMeasuringDoneWithIntegrationTime(mLastIntegrationTime);
                    } else if (mCurrentOperation == OpeartionType.OperationTypeReadParam) {
                        ConnectSuccessAction();
                    } else if (mCurrentOperation == OpeartionType.OperationTypeCheckLightLevel) {
                        if(dParam[0] > MAX_LIGHT_LEVEL){
                            onMeasuringDoneWithIntegrationTime(mLastIntegrationTime);
                        }
                        else{
                        	// Below MAX_LIGHT_LEVEL the short test exposure is discarded and an
                        	// automatic measurement is triggered with command 99.
                        	mCurrentOperation = OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime;
						c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_TRIGGER_CHR);
						c.setValue(new byte[]{(byte)99});
                            mWriteCharacteristicQueue.add(c);
                        }
                    }
                    // Starts whichever command the branches above queued; ReadParam and the ended
                    // backlight paths issue nothing further here.
                    checkBluetoothCommand();
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            UUID charUuid = characteristic.getUuid();

			Log.i(TAG, "onCharacteristicRead " + charUuid);
            // Read pixel range
			if (charUuid.equals(ASENSETEK_PIXEL_RANGE_CHR)) {   //获得像素范围
                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);
                mPixelStart = bb0.getShort();
                mPixelEnd = bb0.getShort();
                mChunkStart = mPixelStart / 8;
                mChunkEnd = mPixelEnd / 8;

            } else if (charUuid.equals(ASENSETEK_COEF_A_CHR)) {
                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);
                float d;
                for(int i = 0; i<4 ; i++){
                    d = bb0.getFloat();
                    mWlCoef[0+i] = d;
                }
            } else if (charUuid.equals(ASENSETEK_COEF_B_CHR)) {
                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);
                float d;
                for(int i = 0; i<2 ; i++){
                    d = bb0.getFloat();
                    mWlCoef[4+i] = d;
                }
                setBaselineWavelength();
                SpectrumDataProcessor.SetWavelength(mWlCoef, mPixelEnd+1);
            } else if (charUuid.equals(ASENSETEK_NL_A_CHR)) {
                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);
                float d;
                for(int i = 0; i<4 ; i++){
                    d = bb0.getFloat();
                    mNlCoef[0+i] = d;
                }
            } else if (charUuid.equals(ASENSETEK_NL_B_CHR)) {
                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);
                Log.d(TAG, "Value is " + bb0);
                float d;
                for(int i = 0; i<4 ; i++){
                    d = bb0.getFloat();
                    mNlCoef[4+i] = d;
                }
            } else if (charUuid.equals(BTLE_BATTERY_LEVEL_CHR)) {

                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);


                mBatteryLevel = bb0.getShort();
                if (mParameterReadCompletionCallback != null) {
                    mHandler.post(new Runnable(){
						@Override
						public void run() {
		                    int batterySuffix = getBatterySuffix(mHWVersion, mBatteryRangeType, mBatteryLevel);
	                        mParameterReadCompletionCallback.onComplete(batterySuffix, ErrCode.None);
	                        mParameterReadCompletionCallback = null;
						}
                    });
                }
                mCurrentOperation = OpeartionType.OperationTypeNone;
                Log.d(TAG, "Battery level " + mBatteryLevel);
            } else if (charUuid.equals(ASENSETEK_INTEGRATION_TIME_CHR)) {
                BluetoothGattCharacteristic c;
                byte[] b;
                b = characteristic.getValue();

                ByteBuffer bb0 = ByteBuffer.wrap(b);
                bb0.order(ByteOrder.LITTLE_ENDIAN);

                final Short d = bb0.getShort();

                Log.d(TAG, "Integration time is " + d);

                // The value read back is used three ways: returned as a parameter, saved as the
                // automatic measurement's time, or saved as backlight time A.
                if (mCurrentOperation == OpeartionType.OperationTypeReadIntegrationTime) {
                    if (mParameterReadCompletionCallback != null) {
                        mHandler.post(new Runnable(){
							@Override
							public void run() {
		                        mParameterReadCompletionCallback.onComplete(d.intValue(), ErrCode.None);
		                        mParameterReadCompletionCallback = null;
							}
                        });
                        
                    }
                    mCurrentOperation = OpeartionType.OperationTypeNone;
                } else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime) {
                    mLastIntegrationTime = d;

                    // After an automatic measurement the device's integration time is set back to
                    // 10; that write's success then runs the measurement processing.
                    ByteBuffer bufIntegrationTime = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 10);
					c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
					c.setValue(bufIntegrationTime.array());
                    mWriteCharacteristicQueue.add(c);
                } else if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime) {
                    mBacklightTimeA = d;

                    mHardwarePixelData = SpectrumDataProcessor.SubDarkPatternAndLevel(mHardwarePixelData,
                    	mPixelEnd+1, mBaselineMethod, mBaselineStart, mBaselineEnd, mDarkPattern, mBacklightTimeA, mPreTestMethod);
                    mBacklightPixelDataA = mHardwarePixelData.clone();

                    // Times B and C are derived from A. For example, A=10 gives C=6 and B=8; A=100
                    // gives C=20 and B=60; A=500 gives C=20 and B=50; A=2000 gives C=20 and B=200.
                    if(mBacklightTimeA < 20){
                    	mBacklightTimeC = 6;
                        mBacklightTimeB = (mBacklightTimeA +mBacklightTimeC)/2;
                    }   else{
                        mBacklightTimeC = 20;
                        if(mBacklightTimeA>1000)    mBacklightTimeB = 200;
                        else if(mBacklightTimeA < 200)
                        	mBacklightTimeB = (mBacklightTimeA + mBacklightTimeC)/2;
                        else
                        	mBacklightTimeB = mBacklightTimeA/10;
                    }

                    ByteBuffer bufBacklightIntegrationTime = ByteBuffer
                            .allocate(2)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) mBacklightTimeB);
                    bufBacklightIntegrationTime.order(ByteOrder.LITTLE_ENDIAN);

					c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
						c.setValue(bufBacklightIntegrationTime.array());
                    mWriteCharacteristicQueue.add(c);
                }
            }
            // Every read completion continues the queue, including the writes queued just above.
            checkBluetoothCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID charUuid = characteristic.getUuid();

            Log.i(TAG, "onCharacteristicWrite " + charUuid + " status=" + status);

            // Trigger and irradiance requests are answered by notifications
            if (charUuid.equals(ASENSETEK_GET_IRRADIANCE_CHR) || charUuid.equals(ASENSETEK_TRIGGER_CHR)) {
                return;
            }

            if (charUuid.equals(ASENSETEK_INTEGRATION_TIME_CHR)) {
                // A nonzero status fails the running request with Unknown; this callback runs
                // directly on the GATT thread, not on the Handler.
                if (status > 0) {
                    if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime ||
                        mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime) {
                        if (mBacklightSubtractionCompletionCallback != null) {
                            mBacklightSubtractionCompletionCallback.onComplete(null, ErrCode.Unknown);
                            mBacklightSubtractionCompletionCallback = null;
                        }
                    } else {
                        if (mMeasurementCompletionCallback != null) {
                            mMeasurementCompletionCallback.onComplete(null, ErrCode.Unknown);
                            mMeasurementCompletionCallback = null;
                        }
                    }
                    mCurrentOperation = OpeartionType.OperationTypeNone;

                } else {
                    // A successful integration-time write chooses the next step: explicit
                    // measurements and backlights write the stored trigger byte, connection and
                    // light-level checks write trigger 1, and automatic measurements are
                    // processed.
                    boolean bWriteTriggerCmd = false;
                    byte cmd = 1;
                    Log.d(TAG, "mCurrentOperation="+mCurrentOperation);
                    if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime) {
                        bWriteTriggerCmd = true;
                        cmd = mTriggerCmd;
                    } else if (mCurrentOperation == OpeartionType.OperationTypeReadParam){
                        bWriteTriggerCmd = true;
                    }else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime) {
                        onMeasuringDoneWithIntegrationTime(mLastIntegrationTime);
					}else if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime) {
                        bWriteTriggerCmd = true;
                        cmd = mTriggerCmd;
                    } else if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime) {
                        bWriteTriggerCmd = true;
                        cmd = mTriggerCmd;
                    } else if (mCurrentOperation == OpeartionType.OperationTypeCheckLightLevel) {
                        bWriteTriggerCmd = true;
                    }
                    if (bWriteTriggerCmd) {
						BluetoothGattCharacteristic c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_TRIGGER_CHR);
						c.setValue(new byte[]{cmd});
                        mWriteCharacteristicQueue.add(c);
                    }
                }
            }
            // Writes to other characteristics, such as the update key, simply let the queue
            // continue.
            checkBluetoothCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // Descriptor writes only continue the queue; their status is not examined.
            checkBluetoothCommand();

        }

    };

    /**
     * Ends the connection protocol by cancelling the timeout. Only when a connect callback is
     * still pending does it clear the operation, mark the meter inited, and post success, setting
     * mIsConnected again on the Handler thread.
     */
    private void ConnectSuccessAction(){
        mHandler.removeCallbacks(connectionTimeoutRunnable);
        if (mConnectionCompletionCallback != null) {
            mCurrentOperation = OpeartionType.OperationTypeNone;
            mIsInited = true;
            mIsPerformingConnectiongProtocol = false;
            mHandler.post(new Runnable(){
				@Override
				public void run() {
                    mConnectionCompletionCallback.onComplete(null, ErrCode.None);
                    mConnectionCompletionCallback = null;
                    mIsConnected = true;
                }
            });
        }
    }
    
    /**
     * Looks for the per-device profile saved by saveMeterProfile. When one is present and parses,
     * it restores all calibration arrays, recomputes wavelengths and baseline, parses the
     * parameter slots, completes the connection and returns true. A directory with the profile's
     * name is deleted, and a name resolving outside the params folder counts as no file.
     */
    private boolean IsIrradianceFileExist(){
		boolean skip_protocol = false;

        String fileName = String.format("%s.dat", mBluetoothDevice.getName());
        String baseDir;
        baseDir = Environment.getExternalStorageDirectory().toString();
        File extDir = new File(baseDir + "/SpectrumGeniusAL/params/");
        File destFile = new File(extDir, fileName);		//文件路径
        if (!isInsideFolder(extDir, destFile)) {
            return false;
        }


        int i;

        if (destFile.exists() && destFile.isDirectory()) {
            destFile.delete();
        }
        if (destFile.exists() && destFile.isFile()) {
            skip_protocol = true;
        }
        
        if(skip_protocol == true) {


        	Log.d("yc", "Param file exists, skip protocol");

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(destFile));
                
                // Lines are read in the exact order saveMeterProfile writes them: pixel start,
                // pixel end, chunk start, chunk end, 8 WL, 8 NL, 1024 irradiance and 1000 dark
                // values.
                mPixelStart = Short.parseShort(reader.readLine());
                mPixelEnd = Short.parseShort(reader.readLine());
                mChunkStart = Short.parseShort(reader.readLine());
                mChunkEnd = Short.parseShort(reader.readLine());
				
                for (i=0;i<mWlCoef.length;i++) {
                    mWlCoef[i] = Float.parseFloat(reader.readLine());
                }
                for (i=0;i<mNlCoef.length;i++) {
                    mNlCoef[i] = Float.parseFloat(reader.readLine());
                }
                for (i=0;i<mIrradianceData.length;i++) {
                    mIrradianceData[i] = Float.parseFloat(reader.readLine());
                }
                
                for (i=0;i<1000;i++){
                    mDarkPattern[i]= Short.parseShort(reader.readLine());
                }

                reader.close();

                SpectrumDataProcessor.SetWavelength(mWlCoef, mPixelEnd+1);
                setBaselineWavelength();

                irradianceDataFormat();    

                ConnectSuccessAction();  
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                skip_protocol = false;
            } catch (NumberFormatException | NullPointerException ex) {
                ex.printStackTrace();
                skip_protocol = false;
            } catch (IOException ex) {
                ex.printStackTrace();
                skip_protocol = false;
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (IOException ex) {
                }
            }
        }

        return skip_protocol;
    }


    /**
     * Each early exit answers synchronously on the calling thread with level 0. On success the
     * battery characteristic is read directly, outside the command queues, and the result arrives
     * posted from onCharacteristicRead.
     */
    public void readBatteryLevel(Handler handler, final CompletionHandler<Integer> completion) {
    	
    	// A null completion returns before any state changes, apart from this Handler replacement.
    	mHandler = handler;
        if (completion == null) {
            return;
        }
        if (!mIsConnected) {
            completion.onComplete(0, ErrCode.NotConnected);
            return;
        }
        if (!mAllParamsRead) {
            completion.onComplete(0, ErrCode.NotInited);
            return;
        }
        // Irradiance slot 1000 equal to 1 marks a meter without a readable battery level.
        if(mIrradianceData[1000] == 1) {
            completion.onComplete(0, ErrCode.BatteryLevelNotAvaliable);
            return;
        }
        if (mCurrentOperation != OpeartionType.OperationTypeNone) {
            completion.onComplete(0, ErrCode.AnotherOperationInProgress);
            return;
        }
        mCurrentOperation = OpeartionType.OperationTypeReadBatteryLevel;
        this.mParameterReadCompletionCallback = completion;
        mBatteryIndex = 0;
		BluetoothGattCharacteristic c = getCharacteristic(BTLE_BATTERY_SERVICE, BTLE_BATTERY_LEVEL_CHR);
        mBluetoothGatt.readCharacteristic(c);
    }

    /**
     * Validation answers synchronously with 0. On success the integration-time characteristic is
     * read directly, and the read handler returns the operation to None.
     */
    public void readIntegrationTime(Handler handler, final CompletionHandler<Integer> completion) {
    	mHandler = handler;
        if (completion == null) {
            return;
        }
        if (!mIsConnected) {
            completion.onComplete(0, ErrCode.NotConnected);
            return;
        }
        if (!mAllParamsRead) {
            completion.onComplete(0, ErrCode.NotInited);
            return;
        }
		BluetoothGattCharacteristic c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
        if (c == null) {
            completion.onComplete(0, ErrCode.HardwareFailure);
            return;
        }
        if (mCurrentOperation != OpeartionType.OperationTypeNone) {
            completion.onComplete(0, ErrCode.AnotherOperationInProgress);
            return;
        }
        mCurrentOperation = OpeartionType.OperationTypeReadIntegrationTime;
        mBluetoothGatt.readCharacteristic(c);
    }

    /**
     * Captures a background spectrum for later subtraction. An explicit time gives one raw
     * capture; automatic exposure runs three passes at times A, B and C. mHasBackgroundSpectrum is
     * set as soon as the command is sent, before any data has arrived.
     */
    public void backlightSubtract(Handler handler,int integrationTime, boolean average, CompletionHandler<Void> completion) {
    	mHandler = handler;
        if (integrationTime != AUTO_INTEGRATION_TIME && (integrationTime < MIN_INTEGRATION_TIME || integrationTime > MAX_INTEGRATION_TIME)) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.InvalidIntegrationTime);
            }
            return;
        }
        if (!mIsConnected) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.NotConnected);
            }
            return;
        }
        if (!mAllParamsRead) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.NotInited);
            }
            return;
        }
        if (mCurrentOperation != OpeartionType.OperationTypeNone) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.AnotherOperationInProgress);
            }
            return;
        }
		if (getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR) == null) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.HardwareFailure);
            }
            return;
        }
       
        // A backlight read needs only the pixel chunks, plus one extra chunk on hardware V1.09.00.
        mReChunkEnd = mChunkEnd ;
     
        mBacklightSubtractionCompletionCallback = completion;
        mBacklightMeasuringPass = 0;

        // This branch depends on the hardware version string, while irradianceDataFormat bases
        // mReChunkEnd on the firmware version.
        if(mHWVersion.contentEquals("V1.09.00")){  //判断硬件是否是  1.09
            BluetoothGattCharacteristic c;
            if (integrationTime == AUTO_INTEGRATION_TIME) {
                mCurrentOperation = OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime;
            } else {
                mCurrentOperation = OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime;
            }
            byte cmd;

            // The command byte is 33 for automatic exposure or 1 for explicit, plus 4 when
            // averaging; automatic with averaging therefore sends 37.
            if(integrationTime == AUTO_INTEGRATION_TIME)    cmd = 1 + (byte) 32;
            else cmd = 1;

            if(average)   cmd = (byte) (cmd + (byte) 4);

            mReChunkEnd = mReChunkEnd + 1;
            mRePixelEnd += 8;

            if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime) {
				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_TRIGGER_CHR);
				c.setValue(new byte[]{cmd});
                mBluetoothGatt.writeCharacteristic(c);
            } else if (mCurrentOperation == OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime) {

                mLastIntegrationTime = integrationTime;

                mTriggerCmd = cmd;

				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
				// Integration time is sent as two little-endian bytes; for example 300 goes out as
				// {0x2C, 0x01}.
				c.setValue(new byte[]{(byte) integrationTime, (byte) (integrationTime >> 8)});
                mBluetoothGatt.writeCharacteristic(c);
            }
        }
        else{
            if (integrationTime == AUTO_INTEGRATION_TIME) {

                mCurrentOperation = OpeartionType.OperationTypeBackLightSubtractionWithAutoIntegrationTime;

                BluetoothGattCharacteristic c;
				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_TRIGGER_CHR);
				// Automatic backlight on other hardware triggers with 99 at once; the time used is
				// read back afterwards as time A.
				c.setValue(new byte[]{99});
                mBluetoothGatt.writeCharacteristic(c);

            } else {
                mCurrentOperation = OpeartionType.OperationTypeBackLightSubtractionWithExplicitIntegrationTime;

                mTriggerCmd = 1;
                BluetoothGattCharacteristic c;
				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
				c.setValue(new byte[]{(byte) integrationTime, (byte) (integrationTime >> 8)});
                mBluetoothGatt.writeCharacteristic(c);
            }
        }

        mHasBackgroundSpectrum = true;
        
    }

    /**
     * Clears every stored pass and the background flag, so the next measurement is corrected
     * without a backlight.
     */
    public void resetBacklightSubtractionData() {
        mBacklightPixelData = null;
        mBacklightPixelDataA = null;
        mBacklightPixelDataB = null;
        mBacklightPixelDataC = null;
        mBacklightData = null;
        mBacklightTimeA = 1;
        mBacklightTimeB = 1;
        mBacklightTimeC = 1;
        mHasBackgroundSpectrum = false;
    }
    
    /**
     * Parses the parameter slots of mIrradianceData into settings and version strings. It sets
     * mReChunkEnd for the firmware, then sets mAllParamsRead, which every request method needs
     * before it runs.
     */
    public void irradianceDataFormat() {

        mLuxMultiplier = mIrradianceData[401];
        mPreTestMethod = (int) mIrradianceData[402];
        if (mPreTestMethod == 1 || mPreTestMethod == 2 || mPreTestMethod == 4) {
            mBaselineMethod = (int) mIrradianceData[403];
            mdIrradiance = mIrradianceData[404];
        } else {
            mdIrradiance = 0.0f;
            mBaselineMethod = 1;
        }

        mSaturationValue = (int) mIrradianceData[405];

        // A saturation value outside the 12-bit range 3000..4095, for example 5000, is replaced
        // with 3900.
        if (mSaturationValue < 3000 || mSaturationValue > 4095) {
            mSaturationValue = MIN_SATURATION_VALUE;
        }

        mBatteryRangeType = (int) mIrradianceData[410];
        mFlickerDarken = (int) mIrradianceData[411];

        mTemperatureOffset = mIrradianceData[414];
        mHumidityOffset = mIrradianceData[415];

        // Offsets beyond ±10 for temperature or ±20 for humidity are treated as absent and set to
        // 0.
        if(mTemperatureOffset > 10.0f || mTemperatureOffset < -10.0f) {
            mTemperatureOffset = 0.0f;
        }
        if (mHumidityOffset > 20.0f || mHumidityOffset < -20.0f) {
            mHumidityOffset = 0.0f;
        }

        // Each version string is built from the bytes of two floats, and only when both slots are
        // nonzero.
        if (mIrradianceData[406] != 0 && mIrradianceData[407] != 0) {
            mHWVersion = new String(Converter.floatToByteArray(mIrradianceData[406])) + new String(Converter.floatToByteArray(mIrradianceData[407]));
        }

        if (mIrradianceData[408] != 0 && mIrradianceData[409] != 0) {
            mFWVersion = new String(Converter.floatToByteArray(mIrradianceData[408])) + new String(Converter.floatToByteArray(mIrradianceData[409]));
        }
        // Fall back to the alternative version slots
        if( !mHWVersion.contains("V") || !mFWVersion.contains("V") ) {
        	if(mIrradianceData[1011] != 0 && mIrradianceData[1012] != 0){
    		    mHWVersion = new String(Converter.floatToByteArray(mIrradianceData[1011])) + new String(Converter.floatToByteArray(mIrradianceData[1012]));
        	}
        	if(mIrradianceData[1013] != 0 && mIrradianceData[1014] != 0){
        		mFWVersion = new String(Converter.floatToByteArray(mIrradianceData[1013])) + new String(Converter.floatToByteArray(mIrradianceData[1014]));
        	} 
        	mIrradianceReceiveStatus = IrradianceReceiveStatus.Complete;
        }
        
       
        // Firmware V1.09.00 appends one extra chunk after the pixels, so the read ends one chunk
        // later.
        if(mFWVersion.contentEquals("V1.09.00")){
        	mReChunkEnd = mChunkEnd + 1;
        }
       else{
        	mReChunkEnd = mChunkEnd;
        }
		mAllParamsRead = true;


    	
    }
    /**
     * Starts a measurement after the same validation as backlightSubtract; early exits answer
     * synchronously. Temperature, humidity and flicker are requested only for sensor boards. The
     * result comes back from onMeasuringDoneWithIntegrationTime after saving.
     */
    public void takeMeasurement(Handler handler,int integrationTime, boolean average, boolean showTempHumidity,boolean showFlicker ,CompletionHandler<Measurement> completion) {
    	mHandler = handler;
        if (integrationTime != AUTO_INTEGRATION_TIME && (integrationTime < MIN_INTEGRATION_TIME || integrationTime > MAX_INTEGRATION_TIME)){
            if (completion != null) {
                completion.onComplete(null, ErrCode.InvalidIntegrationTime);
            }
            return;
        }
        if (!mIsConnected) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.NotConnected);
            }
            return;
        }
        if (!mAllParamsRead) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.NotInited);
            }
            return;
        }
        if (mCurrentOperation != OpeartionType.OperationTypeNone) {
            Log.d(TAG, "Still doing " + mCurrentOperation);
            if (completion != null) {
                completion.onComplete(null, ErrCode.AnotherOperationInProgress);
            }
            return;
        }

		if (getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR) == null) {
            if (completion != null) {
                completion.onComplete(null, ErrCode.HardwareFailure);
            }
            return;
        }
        

        mMeasurementCompletionCallback = completion;

        
        // Both end markers start at the bare pixel range for every measurement and grow only in
        // the V1.09.00 branch.
        mReChunkEnd = mChunkEnd;
        mRePixelEnd = mPixelEnd;
      
        mShowTempHumidity = showTempHumidity && isSensorBoard();
        mShowFlicker = showFlicker && isSensorBoard();
        

        if(mHWVersion.equals("V1.09.00")){
            BluetoothGattCharacteristic c;

            if (integrationTime == AUTO_INTEGRATION_TIME) {
                mCurrentOperation = OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime;
            } else {
                mCurrentOperation = OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime;
            }
            byte cmd;

            if(integrationTime == AUTO_INTEGRATION_TIME) {
                cmd = 1 + (byte) 32;
            } else {
                cmd = 1;
            }

            if(average) {
                cmd = (byte) (cmd + (byte) 4);
            }
            
            // Each extra block adds to the command byte and to the expected length. For example,
            // automatic with averaging and temperature gives 33+4+64=101, ending two chunks and 16
            // pixels past the pixel range.
            if (mShowTempHumidity) {
                cmd = (byte) (cmd + (byte) 64);
                mReChunkEnd = mReChunkEnd + 1;
                mRePixelEnd += 8;
            }
            // Flicker adds 24 to the command byte, and 65 chunks (520 pixels) are expected: 512
            // samples plus room for the sample-rate word.
            if (mShowFlicker) {
                cmd = (byte) (cmd + (byte) 24);
                mReChunkEnd = mReChunkEnd + 65;
                mRePixelEnd += 520;
            }
            
            mReChunkEnd = mReChunkEnd + 1;
            mRePixelEnd += 8;
           
            
            if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime) {

				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_TRIGGER_CHR);
				c.setValue(new byte[]{cmd});
                mBluetoothGatt.writeCharacteristic(c);

            } else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime) {

                

                mLastIntegrationTime = integrationTime;

                mTriggerCmd = cmd;
				c = getCharacteristic(ASENSETEK_SPECTROMETER_SERVICE, ASENSETEK_INTEGRATION_TIME_CHR);
				c.setValue(new byte[]{(byte) mLastIntegrationTime, (byte) (mLastIntegrationTime >> 8)});
                mBluetoothGatt.writeCharacteristic(c);
            }
        }
        else{
            BluetoothGattCharacteristic c;

            if (integrationTime == AUTO_INTEGRATION_TIME) {

                // Automatic exposure on other hardware first takes a short exposure at time 4; the
                // spectrum handler then either processes it or switches to a full automatic
                // measurement.
                mCurrentOperation = OpeartionType.OperationTypeCheckLightLevel;
                
                mLastIntegrationTime = 4; 
            } else {
                mCurrentOperation = OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime;
                
                mLastIntegrationTime = integrationTime;
            };
            
          
			c = getCharacteristic(SpectrumMeter.ASENSETEK_SPECTROMETER_SERVICE, SpectrumMeter.ASENSETEK_INTEGRATION_TIME_CHR);
			c.setValue(new byte[]{(byte) mLastIntegrationTime, (byte) (mLastIntegrationTime >> 8)});
            mBluetoothGatt.writeCharacteristic(c);
        }

        Log.w(TAG, "takeMeasurement Operation type is now " + mCurrentOperation);

    }

    /**
     * Turns the raw spectrum into a Measurement on the Handler thread: it subtracts backlight and
     * dark levels, computes colorimetry, lux, environment and flicker figures, then saves
     * everything on an AsyncTask. Without a measurement callback it does nothing.
     */
    private void onMeasuringDoneWithIntegrationTime(final int integrationTime) {
        Log.d(TAG, "Processing measurement data");
        if (mMeasurementCompletionCallback == null) {
            return;
        }
        
        mHandler.post(new Runnable(){
			@Override
			public void run() {
				// 当背景光谱存在时
		        int iPixelCount = mPixelEnd+1;
		        float lf = 1.0f;
		        short mySpectrumSum[] = null;

		        if (mHasBackgroundSpectrum) {
		            if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime) {
		                // For automatic exposure, the backlight pass whose time first exceeds the
		                // measurement time is chosen and scaled by their ratio. For example,
		                // measuring at 15 with C=20 uses pass C with lf=0.75; at 500 with B=50 it
		                // uses pass A.
		                if (integrationTime < mBacklightTimeC) {
		                    mySpectrumSum = mBacklightPixelDataC;
		                    lf = (float)integrationTime/(float)mBacklightTimeC;
		                    
		                } else if(integrationTime < mBacklightTimeB) {
		                    mySpectrumSum = mBacklightPixelDataB;
		                    lf = (float)integrationTime/(float)mBacklightTimeB;
		                   
		                } else {
		                    mySpectrumSum = mBacklightPixelDataA;
		                    lf = (float)integrationTime/(float)mBacklightTimeA;
		                }
		            } else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime) {
		                mySpectrumSum = mBacklightPixelData;
		            }
		            if (mySpectrumSum != null) {
		                mBacklightData = mySpectrumSum.clone();
		            }
		        }      

				// The measurement pixels are dark-subtracted with the actual integration time
				// before correction, matching how each backlight pass was treated.
				mHardwarePixelData = SpectrumDataProcessor.SubDarkPatternAndLevel(mHardwarePixelData,
						iPixelCount, mBaselineMethod, mBaselineStart, mBaselineEnd, mDarkPattern, integrationTime,mPreTestMethod);
				double dSPrt[] = new double[401];
		        for (int i=0;i<401;i++){
		        	dSPrt[i] = 0.0;
		        }
		        
				Log.d(TAG, "Data Correct");
		      
				// Correction fills dSPrt with 401 values, and subtracts the scaled backlight only
				// when one was chosen above.
				if(mySpectrumSum!=null)
					SpectrumDataProcessor.DoDataCorrectUsebacklight(mHardwarePixelData, mySpectrumSum, dSPrt, iPixelCount, lf, mNlCoef, mIrradianceData);
				else
					SpectrumDataProcessor.DoDataCorrect(mHardwarePixelData, dSPrt ,iPixelCount, mNlCoef, mIrradianceData);
				Log.d(TAG, "Done Data Correct");			    


		        double x[] = new double[401];
		        double y[] = new double[401];
		        Measurement m = new Measurement((Long) null);

                float ir_Max = 0;
                for(int k = 0; k < iPixelCount ; k++) {  //求出最大像素值
                	ir_Max = Math.max(mHardwarePixelData[k], ir_Max);
                }
				// The raw peak is taken from the dark-subtracted pixels, not from the counts that
				// arrived.
				m.setRawPeak((int)ir_Max);

                float sp_Max = 0.0f;
                for(int k = 0; k < 401 ; k++) {  //求出最大值
                	sp_Max = (float)Math.max(dSPrt[k], sp_Max);
                }
				m.setSpectrumPeak(sp_Max);

		        for (int i = 0; i < 401; i++) {
					float  sp = (float) dSPrt[i];		
					x[i] = 380 + i;
					y[i] = sp;           
		        }

		        Log.d(TAG, "Do Colormeteric");
		        
		        // ret holds the colorimetric results for the 380..780 spectrum; indexes 9-23 are
		        // the fifteen R values averaged below.
		        double ret[] = SpectrumDataProcessor.GetColormetricParam(x,y,401,0);
		        Log.d(TAG, "Done Colormeteric");
		        
				float Ravg = 0.0f;
		        for(int i = 0; i < 15 ; i++){
		        	Ravg += (float)ret[9+i]/100.0f;
		        }
				// Dividing each R by 100, summing, dividing by 15 and multiplying by 100 gives the
				// plain mean of R1..R15.
				m.setRe(Ravg/15.0f*100.0f);
				
				m.setCri((float)(ret[3]));
				
				m.setX((float)ret[0]);
				m.setY((float)ret[1]);
				
				m.setU((float)ret[5]);
				m.setV((float)ret[6]);
				
				m.setTemperature((float)ret[2]);		//cct
				m.setDominantWavelength((float)ret[40]);
				m.setPeakWavelength((float) ret[7]);
                // For example ret[4]=2, multiplier 500 and integration time 100 give 10 lux, which
                // is below MIN_LUX and leads to MeasureTooLower later.
                float lux = (float)(ret[4] * mLuxMultiplier / integrationTime);
				
				m.setLux(lux);
				// Dividing lux by 10.76391 converts to foot-candles.
				m.setFootCandle((float)(ret[4] * mLuxMultiplier / integrationTime / 10.76391));
				m.setPurity((float)(ret[41]));
				m.setCqs((float)(ret[39]));

				m.setIntegrationTime((long) integrationTime);
				m.setDuv((float)(ret[43]));
				m.setSpratio((float)(ret[44]));		
				
				if(SpectrumDataProcessor.selectedPAR_G == -1){
					m.setParIndex(0);
				}else{
					m.setParIndex(SpectrumDataProcessor.selectedPAR_G);				
				}
				m.setTimestamp(new Date());
		        if(mShowTempHumidity == false){
		        	m.setEnviorTemperature(BaseActivity.DEFAULT_VALUE);
		        	m.setEnviorHumidity(BaseActivity.DEFAULT_VALUE);
    			} else {
                    // Humidity is a 32-bit value whose high word lies at end-6 and low word at
                    // end-7, with a negative low word made unsigned. For example, high 0 with low
                    // -15536 gives 50000, which is 50.0 % after division by 1000.
                    int ej = mRePixelEnd,eh;
                    eh = mHardwarePixelData[ej-6];
                    eh = eh << 16;
                    if (mHardwarePixelData[ej-7]>=0)
                        eh += mHardwarePixelData[ej-7];
                    else
                        eh += 0x10000 + mHardwarePixelData[ej-7];
                    // Temperature is the word at end-5 plus the calibrated offset, in thousandths;
                    // a word of 25000 with zero offset gives 25.0 °C.
                    ej = (int) ((float)mHardwarePixelData[ej-5] + mTemperatureOffset);
                    eh = (int) ((float)eh + mHumidityOffset);
					float humEnvior = (((float)eh)/1000.0f);
					if(humEnvior > 100.0f)  humEnvior = 100.0f;
					m.setEnviorTemperature(((float)ej)/1000.0f);	// °C
                    m.setEnviorHumidity(humEnvior);
                }
                
                if(mShowFlicker == true)
                {
                	float validSum = 0.0f;
                	float validAverage;
                	float validMinimum = 0.0f;
                    float validMaximum = 0.0f;
                    float X[] = new float[512];
                    float maximum = 0.0f;
                    float minimum = 99999.0f;
                	float validPercent = 0.0f;
                	float validIntensiy = 0.0f;
                	float validFlick=0.0f;

                	// The word right after the 512 flicker samples selects the sample period used
                	// to turn the frequency bin into a frequency.
                	int flickArtie=mHardwarePixelData[mPixelEnd + 8 + 512 + 1];
                	
                	
                	for(int i=0; i<512; i++)                       
                    {
	                    // Samples start one word past mPixelEnd+8 and are floored at 0 after the
	                    // dark offset is removed.
	                    X[i] = (float)mHardwarePixelData[mPixelEnd + 8 + i + 1] - mFlickerDarken;   
	                    if(X[i] < 0.0f)    X[i] = 0.0f;
                    }

                    for(int i = 0; i < 512 ; i++)
                    {
	                    maximum = Math.max(X[i], maximum);
	                    minimum = Math.min(X[i], minimum);
	                    validSum += X[i];
                    }

                    validAverage = validSum / 512.0f;
                    for(int i = 0; i < 512 ; i++)
                    {
	                    if(X[i] > validAverage)
		                    validPercent += (X[i] - validAverage);
                    }

                    // When no sample is zero, maximum and minimum are replaced by the mean of all
                    // samples within 20 counts of each extreme, which damps single-sample spikes.
                    if(minimum != 0)
                    {
	                    int hcount=0,lcount=0;
	                    for(int i = 0; i < 512 ; i++)
	                    {
		                    if(X[i] > (maximum - 20.0f))
		                    {
			                    hcount++;
			                    validMaximum += X[i];
		                    }
		                    if(X[i] < (minimum + 20.0f))
		                    {
			                    lcount++;
			                    validMinimum += X[i];
		                    }
	                    }
	                    validMaximum = validMaximum / (float)hcount;
	                    validMinimum = validMinimum / (float)lcount;
	                    maximum = validMaximum;
	                    minimum = validMinimum;
                    }
                  
                    int flickerPos =SpectrumDataProcessor.ComplexFFT(X, 512, 512, 1);
                    
                    float flickerTime;
                    if(flickArtie == 1)     flickerTime = 0.0008f;  
                    else if(flickArtie == 2)     flickerTime = 0.001f;
                    else if(flickArtie == 3)     flickerTime = 0.0015f;
                    else flickerTime = 0.0023f;

					// flickerPos/2 is integer division, so odd bins round down. For example bin 40
					// with period 0.001 gives 20/0.001/512 ≈ 39.06.
					validFlick = flickerPos/2/flickerTime;
					
					validFlick = validFlick/512.0f;
                    // The flicker index is the area above the mean over the total; the percent,
                    // for example with max 300 and min 100, is 200/400*100 = 50.
                    validIntensiy = validPercent / validSum;
                    validPercent = (float)((maximum - minimum) / (maximum + minimum) * 100.0f); 
					
					m.setFlickerFrequency(validFlick);
					m.setFlickerIndex(validIntensiy);
					m.setFlickerPercent(validPercent);
					
					
                }   
				Log.d("yc", "Start saving");

				final float final_spect_peak = sp_Max;
				final Measurement measurement = m;
		        final double colormetricRet[] = ret;
		        final double spectrumDataRet[] = dSPrt;
		        final float final_Lux = lux;

		        // Saving runs off the main thread: the measurement first, then radar points
		        // R1..R15 and 401 spectrum points normalised to the spectrum peak, each carrying
		        // the measurement id read after the first insert.
		        new AsyncTask<Void, Void, Void>(){
		            private ErrCode errCode = ErrCode.None;
		        	@Override
					protected Void doInBackground(Void... v) {
						S.daoSession.getMeasurementDao().insert(measurement);
				        
				        for(int i=0;i<15;i++)
				        {
					        float x = (float)(colormetricRet[i+9]/100.0);
					        RadarPoint lp = new RadarPoint(null, i, "R"+(i+1), x, measurement.getId());
							S.daoSession.getRadarPointDao().insert(lp);
				        }
		            
				        for (int i = 0; i < 401; i++) {
					        float value = (float)spectrumDataRet[i];						
					        SpectrumPoint point = new SpectrumPoint(null, value/final_spect_peak, (float) 380+i, measurement.getId());
							S.daoSession.getSpectrumPointDao().insert(point);
				        }
				        
				        // Error codes are chosen after saving, so a measurement stored with
				        // MeasureTooLower, BackgroundOverMeasure or LightLevelOverSpec is still
				        // returned with that code.
				        if (final_Lux < MIN_LUX) {	//判断光照强度
				            errCode = ErrCode.MeasureTooLower;
				            return null;
				        }
				        if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithAutoIntegrationTime) {
				            // With automatic exposure, a background whose pass A was shorter than
				            // the measurement time is reported as BackgroundOverMeasure.
				            if(mBacklightTimeA < integrationTime && mHasBackgroundSpectrum) {
				                errCode = ErrCode.BackgroundOverMeasure;
                                return null;
                            }
				        } else if (mCurrentOperation == OpeartionType.OperationTypeMeasurementWithExplicitIntegrationTime) {
				            if(mBacklightMaxCount > final_spect_peak) {
				                errCode = ErrCode.BackgroundOverMeasure;
				                return null;
                            }
				        } else if (mCurrentOperation == OpeartionType.OperationTypeCheckLightLevel) {
				            errCode = ErrCode.LightLevelOverSpec;
                        }
                        return null;
		        	}
		        	@Override
		        	protected void onPostExecute(Void v) {
		        		Log.d("yc", "Done saving");
			        	mMeasurementCompletionCallback.onComplete(measurement, errCode);
			            mMeasurementCompletionCallback = null;
				        mCurrentOperation = OpeartionType.OperationTypeNone;
		        	}
		        }.execute();
			}
    	});
    }

    /**
     * The separator is appended so a sibling such as "params2/x.dat" does not pass as inside
     * "params"; a path that cannot be resolved counts as outside.
     */
    static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

	/**
	 * Returns null when the service is absent; the request methods test the integration-time
	 * characteristic this way to report HardwareFailure.
	 */
	private  BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid){

		BluetoothGattService s = mBluetoothGatt.getService(serviceUuid);
		if (s == null)
			return null;
		return  s.getCharacteristic(characteristicUuid);
	}
    
    /**
     * Writes the calibration as one value per line, in the order IsIrradianceFileExist reads it
     * back: four ints, then the 8, 8, 1024 and 1000 array entries. A file that cannot be opened is
     * logged and left unwritten.
     */
    private void saveMeterProfile() {
        String fileName = String.format("%s.dat", mBluetoothDevice.getName());
        String baseDir;
        baseDir = Environment.getExternalStorageDirectory().toString();
        File extDir = new File(baseDir + "/SpectrumGeniusAL/params/");
        extDir.mkdirs();

        File destFile = new File(extDir, fileName);		//文件路径
        if (!isInsideFolder(extDir, destFile)) {
            return;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(destFile);
            out.println(mPixelStart);
            out.println(mPixelEnd);
            out.println(mChunkStart);
            out.println(mChunkEnd);

			for (float f : mWlCoef) {
                out.println(f);
            }
			for (float f : mNlCoef) {
                out.println(f);
            }
			for (float f : mIrradianceData) {
                out.println(f);
            }
            
            for(short d:mDarkPattern){
                out.println(d);
            }
            out.flush();
            out.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
