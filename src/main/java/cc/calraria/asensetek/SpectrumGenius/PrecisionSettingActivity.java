/*
 * Shows a one-row settings table whose row switches the PREF_SLOW_MODE boolean kept through
 * S.pref. The row carries a ToggleButton built in code. Both flipping the toggle and tapping the
 * row write the value, and a row tap also reloads the table so the toggle is rebuilt from the
 * stored value.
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

/**
 * Precision setting activity.
 */
public class PrecisionSettingActivity extends BaseActivity
{
    private ListView mListView;
    private TableViewAdapter mAdapter;

    /**
     * Initialize the precision setting table view.
     */
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpl_activity_tableview);

        this.setupBackButton();
        this.setupTitle(getString(R.string.title_activity_precision_setting));

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new TableViewAdapter(this, new DataSource());

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    /**
     * A row tap flips the stored value rather than reading the toggle, then reloadData rebuilds
     * the cell so the toggle shows the new state. The check uses the adapter's item id, not the
     * list position.
     */
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id == 0) {
                SharedPreferences.Editor editor = S.pref.edit();
                editor.putBoolean("PREF_SLOW_MODE", !S.pref.getBoolean("PREF_SLOW_MODE", false));
                editor.commit();
                mAdapter.reloadData();
            }
        }
    };
    
    @Override public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }
    
    private class DataSource extends BaseTableViewDataSource
    {
        @Override public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition pos, boolean isSelected, boolean isHighlighted)
        {
            View cell = adapter.standardCellViewForPosition(pos);
            
            TextView titleTextView = (TextView) cell.findViewById(R.id.cell_title_textview);
            RelativeLayout accessoryLayout = (RelativeLayout) cell.findViewById(R.id.cell_right_accessory_layout);

            // Only section 0, row 0 gets the toggle; with one section of one row, that is the only
            // cell.
            if (pos.section == 0 && pos.row == 0) {
                titleTextView.setText(R.string.title_activity_precision_setting);
                ToggleButton toggleButton = new ToggleButton(PrecisionSettingActivity.this);

                // Fixed size of 200 by 60 pixels, pinned to the right edge and centred vertically,
                // with a 20-pixel right margin.
                android.widget.RelativeLayout.LayoutParams rlp2 =
                        new android.widget.RelativeLayout.LayoutParams(200,60);
                rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
                rlp2.setMargins(0 ,0 ,20, 0);
                toggleButton.setLayoutParams(rlp2);

                // A focusable child inside a ListView row keeps the row from receiving item
                // clicks, so the toggle is made non-focusable to keep listViewItemClickListener
                // working.
                toggleButton.setFocusable(false);
                toggleButton.setFocusableInTouchMode(false);
                // A text size of zero hides the on and off labels, leaving only the switch
                // drawable to show the state.
                toggleButton.setTextSize(0);
                // The checked state is set before the listener is attached, so restoring it does
                // not trigger a write.
                toggleButton.setChecked(S.pref.getBoolean("PREF_SLOW_MODE", false));
                toggleButton.setBackgroundResource(R.drawable.btn_switch_selector);
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // commit writes synchronously, so the new value is stored before any later
                        // read of PREF_SLOW_MODE.
                        SharedPreferences.Editor editor = S.pref.edit();
                        editor.putBoolean("PREF_SLOW_MODE", isChecked);
                        editor.commit();
                    }
                });

                accessoryLayout.addView(toggleButton);

                // Widens the accessory area to 300 pixels and the full cell height, leaving room
                // for the 200-pixel toggle and its margin.
                ViewGroup.LayoutParams lp2 =
                        new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT);
                accessoryLayout.setLayoutParams(lp2);
            }

            return cell;
        }
        
        @Override public int numberOfSections(TableViewAdapter adapter) {
            return 1;
        }
        
        @Override public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            return 1;
        }
    }
}
