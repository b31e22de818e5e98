/*
 * Settings screen with one section of two rows: a switch for whether images are saved, and a
 * chooser for the saved image size. Both values live in S.pref under "PREF_SHOULD_SAVE_IMAGES" and
 * "PREF_SAVE_IMAGE_SIZE". The inner DataSource builds the rows for TableViewAdapter from the
 * stored values, and the item click listener or the switch writes new values. Every write is
 * followed by reloadData, so the rows are rebuilt from the preferences. The size is stored as the
 * SaveImageSize integer value, not as a menu position.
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

public class SaveImageSettingActivity extends BaseActivity {

    /**
     * Stored values are the integers 100, 50 and 25, and readers compare them with getValue, so a
     * stored number other than these matches no size.
     */
    public enum SaveImageSize {
        Large(100),
        Medium(50),
        Small(25);
        private int value;

        SaveImageSize(int value) {
            this.value = value;
        }

        public int getValue() { return value;}
    }

    private TableViewAdapter mAdapter;
    private ListView mListView;
    private String []mMenuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpl_activity_tableview);

        setupBackButton();
        setupTitle(getString(R.string.title_activity_save_image_setting));
        mListView = (ListView)findViewById(R.id.listview);

        // DataSource decides the rows, and the listener below reacts to taps on them.
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation is set after the base back handling finishes the activity.
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /**
     * Branches on the item id l compared with row numbers 0 and 1; the position argument is not
     * used.
     */
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            if (l == 0) {
                SharedPreferences.Editor editor = S.pref.edit();
                // Flips the stored flag, reading true when it is unset, then reloads so the row's
                // switch shows the new state.
                editor.putBoolean("PREF_SHOULD_SAVE_IMAGES", !S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true));
                editor.commit();
                mAdapter.reloadData();
            }
            else if (l == 1) {
                // Maps the stored size to its index in items (Large 0, Medium 1, Small 2); with no
                // stored value Small gives 2, and an unknown value leaves -1.
                int checkedItem = -1;
                int savedActiveSize = S.pref.getInt("PREF_SAVE_IMAGE_SIZE", SaveImageSize.Small.getValue());
                if (savedActiveSize == SaveImageSize.Large.getValue()) checkedItem = 0;
                else if (savedActiveSize == SaveImageSize.Medium.getValue()) checkedItem = 1;
                else if (savedActiveSize == SaveImageSize.Small.getValue()) checkedItem = 2;
                String []items = new String[] {
                        getString(R.string.label_large),
                        getString(R.string.label_medium),
                        getString(R.string.label_small),
                };

                UtilDialog.showDialogButtonClick(SaveImageSettingActivity.this, getString(R.string.label_image_size), items, checkedItem, new UtilDialog.CompletionHandler() {
                    @Override
                    public void onComplete(String response, boolean isCanceled) {
                        if (isCanceled) {
                            return;
                        }
                        SharedPreferences.Editor editor = S.pref.edit();
                        // The response is taken as an index in the same order as items; any index
                        // other than 0 to 2 writes nothing, though commit and reload still run.
                        int selection = Integer.valueOf(response);
                        if (selection == 0) {
                            editor.putInt("PREF_SAVE_IMAGE_SIZE", SaveImageSize.Large.getValue());
                        }
                        else if (selection == 1) {
                            editor.putInt("PREF_SAVE_IMAGE_SIZE", SaveImageSize.Medium.getValue());
                        }
                        else if (selection == 2) {
                            editor.putInt("PREF_SAVE_IMAGE_SIZE", SaveImageSize.Small.getValue());
                        }
                        editor.commit();
                        mAdapter.reloadData();
                    }
                });
            }
        }
    };

    private class DataSource extends BaseTableViewDataSource {
        public int numberOfSections(TableViewAdapter tableViewAdapter) {return 1;}
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {return 2;}
        /**
         * Row 0 gets a switch in the right accessory area, and row 1 shows the current size as
         * detail text.
         */
        public View viewForCellAt(TableViewAdapter tableViewAdapter, TableViewCellPosition tableViewCellPosition, boolean selected, boolean focused) {
            View view = tableViewAdapter.standardCellViewForPosition(tableViewCellPosition);
            // Translucent black: alpha 0x4F out of 0xFF over black.
            view.setBackgroundColor(0x4F000000);
            TextView textView = (TextView) view.findViewById(R.id.cell_title_textview);
            RelativeLayout accessoryLayout = (RelativeLayout) view.findViewById(R.id.cell_right_accessory_layout);
            if (tableViewCellPosition.section == 0) {
                if (tableViewCellPosition.row == 0) {
                    textView.setText(R.string.label_save_images);

                    // A new switch is made each time the cell is built, sized 200 by 60 pixels at
                    // the right edge and vertically centred.
                    ToggleButton accessoryView = new ToggleButton(SaveImageSettingActivity.this);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(200, 60);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.setMargins(0, 0, 20, 0);
                    accessoryView.setLayoutParams(layoutParams);
                    // A focusable child inside a ListView row stops the row from receiving item
                    // clicks, so the switch is kept unfocusable.
                    accessoryView.setFocusable(false);
                    accessoryView.setFocusableInTouchMode(false);
                    // Text size 0 hides the on and off labels, so only the selector background
                    // shows.
                    accessoryView.setTextSize(0);
                    // The state is set before the listener is attached, so filling in the saved
                    // value does not trigger a write.
                    accessoryView.setChecked(S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true));
                    accessoryView.setBackgroundResource(R.drawable.btn_switch_selector);
                    accessoryView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            SharedPreferences.Editor editor = S.pref.edit();
                            editor.putBoolean("PREF_SHOULD_SAVE_IMAGES", b);
                            editor.commit();
                            mAdapter.reloadData();
                        }
                    });
                    accessoryLayout.addView(accessoryView);
                    // The accessory area is widened to 300 pixels across the full cell height to
                    // fit the switch.
                    accessoryLayout.setLayoutParams(new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                else if (tableViewCellPosition.row == 1) {
                    textView.setText(R.string.label_image_size);
                    TextView detailTextView = (TextView)view.findViewById(R.id.cell_detail_textview);
                    // Reads the same default as the click handler, so an unset value shows Small;
                    // an unknown value leaves the detail text as the cell had it.
                    int savedActiveSize = S.pref.getInt("PREF_SAVE_IMAGE_SIZE", SaveImageSize.Small.getValue());
                    if (savedActiveSize == SaveImageSize.Large.getValue())
                        detailTextView.setText(R.string.label_large);
                    else if (savedActiveSize == SaveImageSize.Medium.getValue())
                        detailTextView.setText(R.string.label_medium);
                    else if (savedActiveSize == SaveImageSize.Small.getValue())
                        detailTextView.setText(R.string.label_small);
                }
            }
            return view;
        }
    }
}
