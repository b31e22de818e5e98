/*
 * A settings screen shows one table row with the current unit system, read from the
 * PREF_UNIT_SETTING preference. Tapping the row opens a single-choice dialog through UtilDialog.
 * The chosen index is stored back as a UnitType value, and the table is reloaded so the row shows
 * the new choice.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class UnitSettingActivity extends BaseActivity {

    /**
     * The int values are what gets persisted, so changing them changes the meaning of settings
     * already saved.
     */
    public enum UnitType {
        Metric(0),
        Imperial(1);

        private int value;

        UnitType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ListView mListView;
    private TableViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tpl_activity_tableview);

        // Setup back button
        this.setupBackButton();
        this.setupTitle(getString(R.string.title_activity_unit_setting));
        this.setupHomeButton();

        mListView = (ListView) findViewById(R.id.listview);

        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-out animation replaces the default transition of the
        // finishing activity.
        this.overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The table has a single row, so only position 0 opens the dialog.
            if (position == 0) {
                int unit_selection = S.pref.getInt("PREF_UNIT_SETTING", UnitType.Metric.getValue());
                // A stored value matching neither unit leaves -1, which opens the list with no
                // item checked.
                int sel = -1;
                if (unit_selection == UnitType.Metric.getValue()) {
                    sel = 0;
                }
                else if (unit_selection == UnitType.Imperial.getValue()) {
                    sel = 1;
                }

                String[] data = new String[] {
                        getString(R.string.label_metric),
                        getString(R.string.label_imperial)
                };
                UtilDialog.showDialogButtonClick(UnitSettingActivity.this, getString(R.string.lable_unit), data, sel, new UtilDialog.CompletionHandler() {
                    @Override
                    public void onComplete(String val, boolean cancelled) {
                        if (!cancelled) {
                            SharedPreferences.Editor editor = S.pref.edit();
                            // val is the chosen list index as a string from showDialogButtonClick,
                            // so 0 means Metric and 1 means Imperial, matching the order of data.
                            int value = Integer.valueOf(val);

                            if (value == 0) {
                                editor.putInt("PREF_UNIT_SETTING", UnitType.Metric.getValue());
                            }
                            else if (value == 1) {
                                editor.putInt("PREF_UNIT_SETTING", UnitType.Imperial.getValue());
                            }
                            // commit writes synchronously, so reloadData already reads the new
                            // value when it redraws the cell.
                            editor.commit();
                            mAdapter.reloadData();
                        }
                    }
                });
            }
        }
    };

    /**
     * Supplies one section with one row, whose detail text shows the stored unit.
     */
    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter adapter) {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            return 1;
        }

        @Override
        public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition pos, boolean selected, boolean highlighted) {
            View rowView = adapter.standardCellViewForPosition(pos);

            TextView tv_title = (TextView) rowView.findViewById(R.id.cell_title_textview);
            TextView tv_detail = (TextView) rowView.findViewById(R.id.cell_detail_textview);

            if (pos.section == 0) {
                tv_title.setText(R.string.title_activity_unit_setting);
                int val = S.pref.getInt("PREF_UNIT_SETTING", UnitType.Metric.getValue());
                // Any stored value other than Imperial, including an unknown one, is shown as
                // metric.
                if (val == UnitType.Imperial.getValue()) {
                    tv_detail.setText(R.string.label_imperial);
                }
                else {
                    tv_detail.setText(R.string.label_metric);
                }
            }

            return rowView;
        }
    }
}
