/*
 * Shows the settings menu as a table with one single-row section per entry. Display titles come
 * from a string array, and a parallel array of fixed English keys comes from
 * S.getSettingParameters. The pro versions of both arrays are used when the current meter is a
 * sensor board. A tap looks up the key at that position and opens the matching setting screen with
 * a slide-in animation. Each cell's detail text shows the current value read from S.pref, and
 * reloadData on resume refreshes it after a sub-screen returns.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class SettingActivity extends BaseActivity {

    private ListView mListView;
    private TableViewAdapter mAdapter;

    /**
     * Display titles, one per section, index-aligned with mMenuChecks.
     */
    private String[] mMenuItems; //標題框
    /**
     * Keys that drive both tap dispatch and detail text. The table is sized by mMenuItems, so this
     * array must be at least that long.
     */
    private String[] mMenuChecks;
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //處理接觸設定
            String methodCheck = mMenuChecks[position];
            // position is used directly as an index into mMenuChecks. A key matching none of the
            // branches does nothing.
            if (methodCheck.equals("Bluetooth Pairing")) {
                showBluetoothSetting();
            } else if (methodCheck.equals("Integration Time")) {
                showIntegrationTimeSetting();
            } else if (methodCheck.equals("User Setting")) {
                showIdentitySetting();
            } else if (methodCheck.equals("Capture Images")) {
                showSaveImageSetting();
            } else if (methodCheck.equals("Clean Device Cache")) {
                // This entry opens the device list screen.
                purgeCacheData();
            } else if (methodCheck.equals("Temperature & Humidity")) {
                showTempHumSetting();
            } else if (methodCheck.equals("Precision Mode")) {
                showPrecisionSetting();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpl_activity_tableview);

        setupBackButton();
        setupTitle(getString(R.string.title_activity_setting));

        mListView = (ListView) findViewById(R.id.listview);
        //標題(藍芽配對/曝光觸發)
        mMenuItems = getResources().getStringArray(R.array.setting_activity_menu_items);

        //是否是專業版
        if(S.meterManager.currentMeter() != null && S.meterManager.currentMeter().isSensorBoard()){
            // Titles and keys are switched together so the two arrays stay index-aligned.
            mMenuItems = getResources().getStringArray(R.array.setting_activity_menu_pro_items);
            mMenuChecks = S.getSettingParameters(true);
        }else {
            mMenuChecks = S.getSettingParameters(false);
        }

        // DataSource reads mMenuItems and mMenuChecks, so both must be set before the adapter is
        // built.
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the cells so detail values reflect preferences changed in the setting screens.
        mAdapter.reloadData();
    }

    private void purgeCacheData() {
        Intent intent = new Intent(SettingActivity.this, DeviceListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showIntegrationTimeSetting() {
        Intent intent = new Intent(SettingActivity.this, IntegrationTimeSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showSaveImageSetting() {
        Intent intent = new Intent(SettingActivity.this, SaveImageSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showIdentitySetting() {
        Intent intent = new Intent(SettingActivity.this, IdentitySettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showTempHumSetting() {
        Intent intent = new Intent(SettingActivity.this, TempHumSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showPrecisionSetting() {
        Intent intent = new Intent(SettingActivity.this, PrecisionSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showUnitSetting() {
        Intent intent = new Intent(SettingActivity.this, UnitSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showBluetoothSetting() {
        Intent intent = new Intent(SettingActivity.this, BluetoothSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    /**
     * Exposes one section per menu title, each holding one row. It fills the title from mMenuItems
     * and the detail from the preference named by the matching key.
     */
    private class DataSource extends BaseTableViewDataSource {

        @Override
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            return mMenuItems.length;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            return 1;
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter, TableViewCellPosition tableViewCellPosition, boolean active, boolean lastCell) {
            View v = tableViewAdapter.standardCellViewForPosition(tableViewCellPosition);
            TextView textView = (TextView)v.findViewById(R.id.cell_title_textview);

            textView.setText(mMenuItems[tableViewCellPosition.section]);

            TextView tv_detail = (TextView)v.findViewById(R.id.cell_detail_textview);
            //標題
            String title = mMenuChecks[tableViewCellPosition.section];

            // Auto mode defaults to true and shows label_auto. Otherwise PREF_INTEGRATION_TIME
            // (default 6) is taken as milliseconds: 2500 shows "2.5s", while 1000 stays "1000ms"
            // because the check is strictly greater, and 6 shows "6ms".
            if (title.equals("Integration Time")) {
                boolean auto = S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true);
                String timerString = getString(R.string.label_auto);
                if(!auto){
                    int timer = S.pref.getInt("PREF_INTEGRATION_TIME", 6);
                    if(timer > 1000){
                        // String.format uses the default locale here, so the decimal separator can
                        // differ by device.
                        timerString = String.format("%.1fs", (float)timer / 1000);
                    }else{
                        timerString = String.format("%dms", timer);
                    }
                }

                tv_detail.setText(timerString);
            } else {
                // A key with none of the branches below leaves the detail text as the standard
                // cell supplies it.
                int labelId;
                if (title.equals("Capture Images")) {
                    // Image saving defaults to on, while the temperature/humidity and precision
                    // preferences default to off.
                    boolean save = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);
                    labelId = save ? R.string.label_on : R.string.label_off;
                    tv_detail.setText(labelId);
                } else if (title.equals("Temperature & Humidity")) {
                    boolean hasTempHum = S.pref.getBoolean("PREF_HAS_TEMP_HUM", false);

                    labelId = hasTempHum ? R.string.label_on : R.string.label_off;

                    tv_detail.setText(labelId);
                }else if (title.equals("Precision Mode")) {
                    boolean isSlow = S.pref.getBoolean("PREF_SLOW_MODE", false);
                    labelId = isSlow ? R.string.label_on : R.string.label_off;

                    tv_detail.setText(labelId);
                }
            }
            // The detail column is given half the list's current width.
            tv_detail.setWidth(mListView.getWidth() / 2);

            return v;
        }
    }
}
