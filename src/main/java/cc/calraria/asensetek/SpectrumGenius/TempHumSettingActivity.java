/*
 * Shows a one-row settings table whose switch reads and writes the boolean preference
 * "PREF_HAS_TEMP_HUM" in S.pref. The switch writes the preference when it is toggled directly. A
 * tap elsewhere on the row flips the stored value and rebuilds the row through
 * TableViewAdapter.reloadData, so the switch shows the new value. Leaving the screen plays a
 * slide-out-to-right animation.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class TempHumSettingActivity extends BaseActivity {
    private TableViewAdapter mAdapter;
    private ListView mListView;

    /**
     * One section with one untitled row, so flat position 0 is that row and there is no header.
     */
    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter tableView) {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableView, int section) {
            return 1;
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableView, TableViewCellPosition position, boolean isFirstRow, boolean isLastRow) {
            View rowView = tableView.standardCellViewForPosition(position);
            TextView titleTextView = (TextView) rowView.findViewById(R.id.cell_title_textview);
            RelativeLayout accessoryLayout = (RelativeLayout) rowView.findViewById(R.id.cell_right_accessory_layout);

            if (position.section == 0 && position.row == 0) {
                titleTextView.setText(getString(R.string.title_activity_tempHum_setting));
                // A new switch is built every time the row is created, because the adapter never
                // reuses views. Its checked state therefore always comes fresh from the
                // preference.
                ToggleButton toggleButton = new ToggleButton(TempHumSettingActivity.this);
                RelativeLayout.LayoutParams layoutParams
                        = new RelativeLayout.LayoutParams(200, 60);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.setMargins(0, 0, 20, 0);
                toggleButton.setLayoutParams(layoutParams);
                // A focusable child in a list row would stop the ListView from delivering row
                // clicks, so focus is turned off.
                toggleButton.setFocusable(false);
                toggleButton.setFocusableInTouchMode(false);
                // Text size 0 hides the on/off label, so the selector background alone shows the
                // state.
                toggleButton.setTextSize(0);
                boolean hasTempHum = S.pref.getBoolean("PREF_HAS_TEMP_HUM", false);
                // The state is set before the listener is attached, so filling in the stored value
                // does not write it back.
                toggleButton.setChecked(hasTempHum);
                toggleButton.setBackgroundResource(R.drawable.btn_switch_selector);
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        SharedPreferences.Editor editor = S.pref.edit();
                        editor.putBoolean("PREF_HAS_TEMP_HUM", isChecked);
                        editor.commit();
                    }
                });
                accessoryLayout.addView(toggleButton);
                // The accessory area is widened to 300 pixels to hold the 200-pixel switch and its
                // 20-pixel right margin.
                accessoryLayout.setLayoutParams(new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            return rowView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpl_activity_tableview);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_tempHum_setting));

        mListView = (ListView)findViewById(R.id.listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // getItemId returns the position, so id 0 is the single toggle row; a row tap flips
            // the stored value and redraws the row, so the toggle shows it.
            if (id == 0) {
                SharedPreferences.Editor editor = S.pref.edit();
                editor.putBoolean("PREF_HAS_TEMP_HUM", !S.pref.getBoolean("PREF_HAS_TEMP_HUM", false));
                editor.commit();
                mAdapter.reloadData();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed starts finishing the activity, so the slide-out
        // animation replaces the default exit transition.
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }
}
