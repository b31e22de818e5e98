/*
 * Settings screen for the meter's integration time. onCreate loads the value and the auto flag
 * from S.pref into fields. A TableViewAdapter draws rows from the inner DataSource, which reads
 * those same fields, and every change updates a field and calls reloadData. Section 0 holds the
 * auto toggle; when auto is off, a second section offers a label row and a stepper row. Nothing is
 * saved until onBackPressed writes both fields back to S.pref.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class IntegrationTimeSettingActivity extends BaseActivity {

    private static final String TAG = "IntegrationTimeSettingActivity";

    /**
     * Working copy of the setting, 6 when no preference exists. The stepper and the input dialog
     * clamp it between SpectrumMeter's MIN and MAX integration times. It is package-private so
     * SaveSettingsClickListener can read it.
     */
    int mIntegrationTime = 6;
    /**
     * When true, the table shows only the toggle section; DataSource checks it for section and row
     * counts.
     */
    boolean mUseAutoIntegrationTime;

    private TableViewAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpl_activity_tableview);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_integration_time_setting));

        mIntegrationTime = S.pref.getInt("PREF_INTEGRATION_TIME", 6);
        mUseAutoIntegrationTime = S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true);
        
        mListView = (ListView)findViewById(R.id.listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the statements after it still run, so
        // both settings are saved and the slide-out animation is applied.
        super.onBackPressed();

        SharedPreferences.Editor prefsEdit = S.pref.edit();
        prefsEdit.putInt("PREF_INTEGRATION_TIME", mIntegrationTime);
        prefsEdit.putBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", mUseAutoIntegrationTime);
        prefsEdit.commit();
        overridePendingTransition(R.anim.stationary,
                R.anim.slide_out_to_right);
    }


    /**
     * Steps the value by amount and clamps it; for example, at MAX_INTEGRATION_TIME a +1 tap
     * leaves it at the maximum. The text view is updated directly, then the table reloads.
     */
    void updateIntegrationTime(int amount, TextView textView) {
        mIntegrationTime += amount;
        if (mIntegrationTime < SpectrumMeter.MIN_INTEGRATION_TIME) mIntegrationTime = SpectrumMeter.MIN_INTEGRATION_TIME;
        if (mIntegrationTime > SpectrumMeter.MAX_INTEGRATION_TIME) mIntegrationTime = SpectrumMeter.MAX_INTEGRATION_TIME;
        textView.setText("" + mIntegrationTime);
        mAdapter.reloadData();
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // An item with id 0 flips the auto flag; clicks on other ids do nothing here.
            if (id == 0) {
                mUseAutoIntegrationTime = !mUseAutoIntegrationTime;
                mAdapter.reloadData();
            }

        }

    };

    /**
     * Opens a numeric input dialog prefilled with the current value. Cancel, empty text, or text
     * that doesn't parse as an int leaves the value unchanged. A parsed value is clamped, so one
     * below MIN_INTEGRATION_TIME is stored as that minimum.
     */
    private void editIntegrationTime() {
        UtilDialog.showIntegerInputDialog(this,
                getString(R.string.label_edit_integration_time), "" + mIntegrationTime, new UtilDialog.CompletionHandler() {

                    @Override
                    public void onComplete(String textString, boolean canceled) {
                        if (canceled) return;
                        if (textString.length() == 0) return;
                        
                        try {
                            mIntegrationTime = Integer.parseInt(textString);
                        } catch (Exception ex) {
                            return;
                        }
                        
                        if (mIntegrationTime < SpectrumMeter.MIN_INTEGRATION_TIME) mIntegrationTime = SpectrumMeter.MIN_INTEGRATION_TIME;
                        if (mIntegrationTime > SpectrumMeter.MAX_INTEGRATION_TIME) mIntegrationTime = SpectrumMeter.MAX_INTEGRATION_TIME;

                        // The stepper text isn't set here; this relies on reloadData redrawing the
                        // stepper row, which reads mIntegrationTime.
                        mAdapter.reloadData();
                    }});
    }

    class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            // Auto mode hides the manual section, leaving one section instead of two.
            return mUseAutoIntegrationTime ? 1 : 2;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            // With auto on, the only section has one row. In manual mode, section 0 keeps its
            // toggle row and section 1 has the label and the stepper.
            if (mUseAutoIntegrationTime) return 1;
            if (section == 0) return 1;
            if (section == 1) return 2;
            return 1;
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter, TableViewCellPosition tableViewCellPosition, boolean selected,
                boolean highlighted) {
            View cellView = tableViewAdapter.standardCellViewForPosition(tableViewCellPosition);
            cellView.setBackgroundColor(0x4F000000);
            TextView cellTextView = (TextView)cellView.findViewById(R.id.cell_title_textview);
            RelativeLayout rightAccessoryLayout = (RelativeLayout)cellView.findViewById(R.id.cell_right_accessory_layout);
            Context context = IntegrationTimeSettingActivity.this;

            if (tableViewCellPosition.section == 0) {
                cellTextView.setText(getString(R.string.label_auto));
                ToggleButton btn = new ToggleButton(IntegrationTimeSettingActivity.this);
                // Text size 0 hides the button's on/off text, so only the switch background shows.
                btn.setTextSize(0);
                btn.postInvalidate();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 60);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(0, 10, 20, 0);
                btn.setLayoutParams(params);
                // A focusable child in a ListView row would take the row's clicks, so the toggle
                // is made non-focusable to keep the item click listener working.
                btn.setFocusable(false);
                btn.setFocusableInTouchMode(false);
                btn.setChecked(mUseAutoIntegrationTime);
                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Switching auto on or off changes the section count, so the table is
                        // reloaded.
                        mUseAutoIntegrationTime = isChecked;
                        mAdapter.reloadData();
                    }
                });
                btn.setBackgroundResource(R.drawable.btn_switch_selector);

                rightAccessoryLayout.addView(btn);
                // The accessory container is widened to the toggle's 200 px width within its
                // LinearLayout parent.
                LinearLayout.LayoutParams newParams =
                        new android.widget.LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT);
                rightAccessoryLayout.setLayoutParams(newParams);
            }

            // Section 0 cells, and every cell in auto mode, stop here; only manual section 1 gets
            // row-specific content.
            if (mUseAutoIntegrationTime || tableViewCellPosition.section != 1) return cellView;

            if (tableViewCellPosition.row == 0) {
                cellTextView.setText(R.string.label_please_input_the_integration_time);
            } else if (tableViewCellPosition.row == 1) {
                cellTextView.setText(R.string.label_6ms_to_16s);
                cellTextView.setTextColor(context.getResources().getColor(R.color.LightGrey));
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout stepperLayout = (RelativeLayout)inflater.inflate(R.layout.text_stepper, null);
                // Converts 150 dp to pixels with rounding; for example, density 2.0 gives 300.5,
                // which truncates to 300.
                int width = (int)(150 * self.getResources().getDisplayMetrics().density + 0.5f);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.setMargins(0, 10, 20, 10);
                stepperLayout.setLayoutParams(layoutParams);
                rightAccessoryLayout.addView(stepperLayout);

                LinearLayout.LayoutParams newParams =
                        new android.widget.LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                rightAccessoryLayout.setLayoutParams(newParams);

                final TextView textView = (TextView)stepperLayout.findViewById(R.id.stepper_textview);
                // Tapping the number opens the input dialog, while the arrow buttons step the
                // value by one.
                textView.setText("" + mIntegrationTime);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editIntegrationTime();
                    }
                });

                final ImageView leftBtn = (ImageView)stepperLayout.findViewById(R.id.stepper_left_imageview);
                leftBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateIntegrationTime(-1, textView);
                    }
                });
                final ImageView rightBtn = (ImageView)stepperLayout.findViewById(R.id.stepper_right_imageview);
                rightBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateIntegrationTime(1, textView);
                    }
                });
            }
            return cellView;
        }
    }
}
