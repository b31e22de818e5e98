/*
 * Lists the spectrum meters found by the shared meter manager and lets the user connect or
 * disconnect one by tapping its row. onCreate puts the manager into Bluetooth-setting mode and
 * registers three local broadcast receivers, and onDestroy undoes both. Each onResume and rescan
 * clears the discovered meters, redraws the list and restarts scanning. The inner DataSource reads
 * the row count and each meter live from the manager, so every reloadData call reflects the
 * manager's current list. The click listener uses the same row index to disconnect a connected
 * meter, or to connect an unconnected one after dropping whichever meter is current.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BluetoothSettingActivity extends BaseActivity {

    private static final String TAG = "BTSettingActivity";

    private TextView mTxtMeterState;

    private ListView mListView;
    private TableViewAdapter mAdapter;
    private SpectrumMeterManager mMeterManager;

    //handler passed to the meter connection
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        mShouldPerformAutoConnect = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_setting);

        setupBackButton();
        setupTitle(getString(R.string.title_activity_bluetooth_setting));

        // A Handler built with no arguments binds to the looper of the creating thread, here the
        // main thread; it is the one passed to every meter.connect call below.
        mHandler = new Handler();

        //init listen event handler
        LocalBroadcastManager.getInstance(this).registerReceiver(meterUpdatedHandler,new IntentFilter("NOTIF_MANAGER_METERS_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(meterDisconnectHandler,new IntentFilter("NOTIF_MANAGER_METERS_DISCONNECT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(managerStateUpdatedHandler,new IntentFilter("NOTIF_MANAGER_STATE_UPDATED"));

        //set bluetooth flag
        mMeterManager = S.meterManager;
        // Stays true for the whole life of this screen and is cleared again in onDestroy.
        mMeterManager.setBluetoothSetting(true);


        //set list view and data source
        mListView = (ListView) findViewById(R.id.listview);

        mTxtMeterState = (TextView) findViewById(R.id.txtMeterState);
        mTxtMeterState.setText(getString(R.string.search_meter));

        // The adapter asks DataSource for rows and cells, and DataSource reads mMeterManager
        // directly, so nothing is cached here between reloads.
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);

    }

    @Override
    protected void onDestroy()
    {
        // The flag is cleared and scanning stopped before the receivers are unregistered.
        mMeterManager.setBluetoothSetting(false);
        mMeterManager.stopScanning();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerStateUpdatedHandler);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(meterDisconnectHandler);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(meterUpdatedHandler);

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        SpectrumGeniusApplication.setCurrentActivity(this);

        // Initialize
        mMeterManager.checkBluetooth();
        // Clearing the meters and reloading shows an empty list first, so rows reappear only as
        // this scan rediscovers them.
        mMeterManager.resetMeters();
        mAdapter.reloadData();

        // Stopping first means a scan still running is restarted rather than left as it was.
        mMeterManager.stopScanning();
        mMeterManager.startScanning();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mMeterManager.stopScanning();
    }

    /**
     * Repeats the onResume sequence without checkBluetooth; the View parameter lets it act as a
     * click handler.
     */
    public void rescan(View v)
    {
        mMeterManager.resetMeters();
        mAdapter.reloadData();
        mMeterManager.stopScanning();
        mMeterManager.startScanning();
    }

    // Event handler
    private BroadcastReceiver meterDisconnectHandler = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Events that arrive while another screen is in front are ignored; the reset and
            // reload in onResume bring the list up to date on return.
            if (getIsVisible())
            {
                mMeterManager.resetMeters();
                mAdapter.reloadData();
            }
        }
    };

    private BroadcastReceiver meterUpdatedHandler = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getIsVisible())
            {
                mAdapter.reloadData();
            }
        }
    };

    private BroadcastReceiver managerStateUpdatedHandler = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getIsVisible())
            {
                // Unlike rescan, this does not stop scanning or reset the meters first.
                mMeterManager.startScanning();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super.onBackPressed has finished the activity, replacing its exit animation
        // with a slide to the right.
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /**
     * 實做 DataSource Interface:
     *      這裡實作 "TableViewDataSource" interface
     *      實作用來表達 Table 資料結構、資料元素的外觀 的功能
     */
    private class DataSource extends BaseTableViewDataSource {

        /**
         * numberOfRowsInSection:
         * 設定 Table 每個 Section 裡面的 Row 數量
         *
         * @return  已發現的 meter 數量
         */
        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            // The section argument is ignored, so any section would report the full
            // discovered-meter count.
            return mMeterManager.getDiscoveredMetersCount();
        }

        /**
         * viewForCellAt:
         * 設定 Cell 的外觀
         *
         * @param selected  指示這個 Cell 目前是否為被選取狀態
         * @param highlighted 指示這個 Cell 目前是否為高亮狀態
         */
        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter,
                                  TableViewCellPosition position,
                                  boolean selected, boolean highlighted) {

            // 利用現有的標準 View:
            //     這裡利用 "TableViewAdapter" 的 "standardCellViewForPosition()"
            //     為現有的標準 View 增加自訂資料、行為，省去自己設計 View 外觀的時間
            View convertView = tableViewAdapter.standardCellViewForPosition(position);

            // 設定 Cell 自訂資料:
            //     這裡設定每個 Cell 的 textView 為對應 meter 的名稱
            TextView meterNameTextView = (TextView) convertView.findViewById(R.id.cell_title_textview);

            // position.row indexes the manager's list directly, the same index the click listener
            // uses; the list must not change between counting rows and drawing them.
            SpectrumMeter meter = mMeterManager.getMeterAt(position.row);

            // 設定 Cell 的 checkbox:
            //     meter 已連線且已初始化時勾選
            ToggleButton meterCheckBox = (ToggleButton) convertView.findViewById(R.id.cell_checkbox);
            meterCheckBox.setVisibility(View.VISIBLE);

            Log.d(TAG, "Meter is connected " + meter.isConnected());
            Log.d(TAG, "Meter is inited " + meter.isInited());
            // Checked only when the meter is both connected and initialised; a meter that is
            // connected but not initialised shows unchecked, yet a tap on it still takes the
            // disconnect path.
            meterCheckBox.setChecked(meter.isConnected() && meter.isInited());

            meterNameTextView.setText(meter.getName());

            return convertView;
        }

    }

    /**
     * 設定 ListView 的點選事件
     *
     * 這邊設定使用者的 ListView Cell 點選事件
     */
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The ListView position is used as the manager index without any offset.
            SpectrumMeter meter = mMeterManager.getMeterAt(position);
            if (meter.isConnected())
            {
                // A meter in this state only adds a warning toast; it is disconnected like any
                // other connected meter.
                if (!meter.isInited())
                {
                    Toast.makeText(self, "Meter was not fully inited, disconnecting", Toast.LENGTH_SHORT).show();
                }
                // The meter is removed from the manager's list, so after reloadData it has no row
                // until a later scan finds it again.
                mMeterManager.stopScanning();
                mMeterManager.removeMeterAt(position);
                meter.disconnect();

                mAdapter.reloadData();

                Toast.makeText(self, view.getResources().getString(R.string.message_restart_lighting_passport), Toast.LENGTH_SHORT).show();
            }
            else
            {
                //display progress bar
                final String simpleMessage = getResources().getString(R.string.message_connecting);
                // ProgressDialog.show already displays the dialog; it stays up until onComplete
                // dismisses it.
                final ProgressDialog hud = ProgressDialog.show(self, null, simpleMessage);
                hud.show();

                //only one mMeter can be connected at a given time
                SpectrumMeter currentMeter = mMeterManager.currentMeter();
                // Only one meter is kept connected: the current one is disconnected before the
                // tapped one connects.
                if (currentMeter != null) //another mMeter is connected, break the connection
                {
                    currentMeter.disconnect();
                    mAdapter.reloadData();
                }

                //connect selected mMeter
                mMeterManager.stopScanning();

                meter.connect(mHandler, new SpectrumMeter.CompletionHandler<Void>() {
                    @Override
                    public void onComplete(Void result, SpectrumMeter.ErrCode errCode) {

                        //finished connection, remove loading bar
                        hud.dismiss();

                        Log.d(TAG, "Connection completed " + errCode);

                        // On success the reload redraws the row with its checkbox ticked.
                        if (errCode == SpectrumMeter.ErrCode.None )
                        {
                            mAdapter.reloadData();
                        }
                        else if (errCode == SpectrumMeter.ErrCode.NotInited) {
                            mTxtMeterState.setText(R.string.message_restart_lighting_passport);
                            Toast.makeText(self, getResources().getString(R.string.message_restart_lighting_passport), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Any other error code is shown through its string form, made by
                            // concatenating it with an empty string.
                            Toast.makeText(self, errCode + "", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(SpectrumMeter.ErrCode errCode)
                    {
                    }
                });
            }

        }
    };
}
