/*
 * Lists the knowledge topics named by the title_knowledge string array and opens the chosen
 * topic's bundled HTML page in WebBrowserActivity. The data source reports one section with one
 * row per array entry. A tap passes the row's id to showKnowledge, which turns that index into an
 * asset name and a title from the same array.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class KnowledgeChooseActivity extends BaseActivity {
    private TableViewAdapter mAdapter;
    private ListView mListView;
    private String[] mMenuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tpl_activity_tableview);

        // Set up back button on action bar
        setupBackButton();

        // Set up the action bar title
        setupTitle(getString(R.string.title_activity_knowledge));

        // Loaded before the adapter is built, because the data source reads this array for its row
        // count and titles.
        mMenuItems = getResources().getStringArray(R.array.title_knowledge);

        // Initialize table view
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows each time the screen returns to the foreground.
        mAdapter.reloadData();
    }

    // OnItemClickListener
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The item id, not the position, is used as the topic index; showKnowledge also
            // indexes mMenuItems with it, so it must be below the array length.
            showKnowledge((int) id);
        }
    };

    private class DataSource extends BaseTableViewDataSource {
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            return 1;
        }

        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            return mMenuItems.length;
        }

        public View viewForCellAt(TableViewAdapter tableViewAdapter, TableViewCellPosition cellPosition, boolean isFirstRow, boolean isLastRow) {
            View v = tableViewAdapter.standardCellViewForPosition(cellPosition);

            ImageView accessoryImageView = (ImageView) v.findViewById(R.id.cell_accessory_image_view);
            accessoryImageView.setBackgroundResource(R.drawable.arrow);
            accessoryImageView.setScaleX(0.5f);
            accessoryImageView.setScaleY(0.5f);
            accessoryImageView.setVisibility(View.VISIBLE);

            TextView titleTextView = (TextView) v.findViewById(R.id.cell_title_textview);
            titleTextView.setText(mMenuItems[cellPosition.row]);

            return v;
        }
    }

    private void showKnowledge(int position) {
        // Indexes 0 to 8 each pick one asset name; any other index sets no name here.
        String localHtml = "";

        switch (position) {
            case 0:
                localHtml = "sgal_knowledge_par";
                break;
            case 1:
                localHtml = "sgal_knowledge_ppfd";
                break;
            case 2:
                localHtml = "sgal_knowledge_ypfd";
                break;
            case 3:
                localHtml = "sgal_knowledge_spectrum";
                break;
            case 4:
                localHtml = "sgal_knowledge_efficiency";
                break;
            // The names for indexes 5 and 6 contain a space and are passed to
            // Util.getAssetFilePath unchanged.
            case 5:
                localHtml = "sgal_knowledge_rb ratio";
                break;
            case 6:
                localHtml = "sgal_knowledge_rir ratio";
                break;
            case 7:
                localHtml = "sgal_knowledge_dli";
                break;
            case 8:
                localHtml = "sgal_knowledge_others";
                break;
            default:
                break;
        }

        Intent intent = new Intent(this, WebBrowserActivity.class);
        // The browser gets the resolved asset path under "url" and the menu text under "title", so
        // the page header matches the tapped row.
        intent.putExtra("url", Util.getAssetFilePath(this, localHtml));
        intent.putExtra("title", mMenuItems[position]);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }
}
