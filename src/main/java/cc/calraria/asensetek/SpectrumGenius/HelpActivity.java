package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class HelpActivity extends BaseActivity {

    private ListView mListView;
    private String[] mMenuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tpl_activity_tableview);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_help));
        setupHomeButton();

        Resources res = getResources();
        mListView = (ListView) findViewById(R.id.listview);
        // The order of this array sets both the section order and which entry each click index
        // opens.
        mMenuItems = res.getStringArray(R.array.help_activity_menu_items);

        mListView.setAdapter(new TableViewAdapter(this, new DataSource()));
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    // ##############################
    // Instance Methods
    // ##############################

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Indexes the menu items by the raw list position; positions 0 to 3 map to the four
            // pages, and any other position opens nothing.
            String title = mMenuItems[position];
            switch (position) {
                case 0:
                    showHelp(title);
                    break;
                case 1:
                    showAboutUs(title);
                    break;
                case 2:
                    showContactUs(title);
                    break;
                case 3:
                    showFAQ(title);
                    break;
            }
        }
    };

    /**
     * Resolves the Instruction asset to a path through Util.getAssetFilePath and passes it as the
     * "url" extra; the other show methods differ only in the asset name.
     */
    private void showHelp(String title) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("url", Util.getAssetFilePath(this, "Instruction"));
        intent.putExtra("title", title);
        startActivity(intent);
        // Set right after startActivity, so the new screen slides in from the left while this one
        // stays still.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showAboutUs(String title) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("url", Util.getAssetFilePath(this, "copyright"));
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showContactUs(String title) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("url", Util.getAssetFilePath(this, "contact_us"));
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private void showFAQ(String title) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("url", Util.getAssetFilePath(this, "faq"));
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            // One section per menu entry, each holding a single row, so the section index selects
            // the entry's text.
            return mMenuItems.length;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            return 1;
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter, final TableViewCellPosition position, boolean isFirstVisibleCell, boolean isLastVisibleCell) {
            View cellView = tableViewAdapter.standardCellViewForPosition(position);
            TextView title = (TextView) cellView.findViewById(R.id.cell_title_textview);
            title.setText(mMenuItems[position.section]);
            return cellView;
        }
    }
}
