/*
 * Manages the stored agent and manufacturer names: it lists them in two sections, adds new ones
 * through a popup menu and a text dialog, and deletes selected ones. onCreate loads both lists
 * from S.daoSession, and they are reloaded after each insert or delete; the DataSource reads them
 * directly. The right bar button toggles mIsEditing. In edit mode, taps toggle row indices in two
 * selection sets, cells show checkboxes, and the bottom button becomes Delete, which calls
 * deleteSelectedRecords. That method removes the selected rows in the background, then on the UI
 * thread clears the selections, re-queries both lists, reloads the table and leaves edit mode.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;

public class IdentitySettingActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {
    private ListView mListView;
    private TableViewAdapter mAdapter;

    private static final String TAG = "IdentitySettingActivity";

    private TextView addTextView;
    /**
     * A boolean flag indicating whether the table view is under edit mode.
     */
    private boolean mIsEditing;

    private MenuItem mEditMenuItem;

    /**
     * Section 0 shows mAgents and section 1 shows mManufacturers; both are replaced by a fresh
     * query after every change, never edited in place.
     */
    private List<Agent> mAgents;
    private List<Manufacturer> mManufacturers;
    /**
     * Row indices into mAgents and mManufacturers respectively; they are only meaningful until the
     * lists are re-queried, so every reload path clears them first.
     */
    private HashSet<Integer> mAgentSelectedRows;
    private HashSet<Integer> mManufacturerSelectedRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_identity_setting);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_identity_setting));

        // Installs the edit toggle on the right bar button before the lists exist; its handler
        // only runs on a later tap.
        setupEditButton();

        mIsEditing = false;
        mAgentSelectedRows = new HashSet<Integer>();
        mManufacturerSelectedRows = new HashSet<Integer>();

        addTextView = (TextView)findViewById(R.id.nextbutton);
        mListView = (ListView) findViewById(R.id.listview);

        mAgents = S.daoSession.getAgentDao().queryBuilder().list();
        mManufacturers = S.daoSession.getManufacturerDao().queryBuilder().list();

        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    // ##############################
    // Instance Methods
    // ##############################

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            return 2;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            // Any section other than 0 is treated as manufacturers, matching the two sections
            // declared above.
            return ((section == 0) ? mAgents : mManufacturers).size();
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter, final TableViewCellPosition position, boolean isFirstVisibleCell, boolean isLastVisibleCell) {
            View cellView = tableViewAdapter.standardCellViewForPosition(position);
            TextView title = (TextView) cellView.findViewById(R.id.cell_title_textview);
            String not_applicable = getString(R.string.not_applicable);

            ImageView img = (ImageView) cellView.findViewById(R.id.cell_imageview);
            // In edit mode, the image slot acts as a checkbox whose state comes from the selection
            // set for this cell's section.
            if (mIsEditing == true) {
                img.setImageBitmap(null);
                img.setVisibility(View.VISIBLE);
                if(position.section == 0)
                {
                    if (mAgentSelectedRows.contains(position.row)) {
                        img.setImageResource(R.drawable.ic_cbox_checked);
                    } else {
                        img.setImageResource(R.drawable.ic_cbox_unchecked);
                    }
                }
                else
                {
                    if (mManufacturerSelectedRows.contains(position.row)) {
                        img.setImageResource(R.drawable.ic_cbox_checked);
                    } else {
                        img.setImageResource(R.drawable.ic_cbox_unchecked);
                    }
                }
            } else {
                // GONE rather than hidden, so the image takes no space outside edit mode.
                img.setVisibility(View.GONE);
            }

            String name = "";
            // The row is used directly as an index into the list for its section, which holds
            // because the row counts come from the same lists.
            if(position.section == 0)
            {
                name = mAgents.get(position.row).getName();
            }
            else
            {
                name = mManufacturers.get(position.row).getName();
            }
            title.setText(name);
            return cellView;
        }

        @Override
        public String titleForSection(TableViewAdapter tableViewAdapter, int section) {
            // Section 0 is labelled as agents and every other section as manufacturers.
            return (section == 0) ? getString(R.string.label_agent) : getString(R.string.label_manufacturer);
        }
    }

    /**
     * The same bottom button does two jobs: outside edit mode it opens the add menu handled by
     * onMenuItemClick; in edit mode it deletes the selected rows.
     */
    public void addAgentOrManufacturer(View view) {

        if (mIsEditing == false) {
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.inflate(R.menu.identity_type);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } else {
            // Restores the non-edit look of the bars and button now; mIsEditing itself is only
            // flipped back in onPostExecute, after the delete finishes.
            setupRightBarButton(R.drawable.btn_edit);
            visibleLeftBarButton();
            addTextView.setText(R.string.label_add);
            addTextView.setBackgroundResource(R.drawable.btn2_3x);
            deleteSelectedRecords();
        }

    }

    public synchronized void deleteSelectedRecords() {
        // Blocks the screen with a progress dialog until onPostExecute dismisses it.
        final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_deleting));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Only the stored rows are deleted here; the lists and selections the adapter reads
                // change on the UI thread in onPostExecute.
                for (int i = mAgents.size() - 1; i >= 0; i--) {
                    if (mAgentSelectedRows.contains(i)) {
                        Agent agent = mAgents.get(i);
                        deleteAgent(agent);
                    }
                }
                for (int i = mManufacturers.size() - 1; i >= 0; i--) {
                    if (mManufacturerSelectedRows.contains(i)) {
                        Manufacturer manu = mManufacturers.get(i);
                        deleteManufacturer(manu);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // update list
                mAgentSelectedRows.clear();
                // Selections are cleared before the re-query, because the old indices would point
                // at different entries in the new lists.
                mManufacturerSelectedRows.clear();
                // Re-reads both tables, so the adapter sees only the rows that survived.
                mAgents = S.daoSession.getAgentDao().queryBuilder().list();
                mManufacturers = S.daoSession.getManufacturerDao().queryBuilder().list();
                // update table view
                mAdapter.reloadData();
                // dismiss loading hud
                hud.dismiss();
                // The only caller shown runs this from the edit-mode branch, where the flag is
                // true, so this returns the screen to normal mode.
                mIsEditing = !mIsEditing;
            }
        }.execute();
    }

    /**
     * Registers the right bar button's handler. Each tap flips mIsEditing, swaps the bar icons and
     * the bottom button's text and background, clears both selections and reloads, so a mode
     * change never carries selections across.
     */
    public void setupEditButton() {
        setupRightBarButton(R.drawable.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsEditing = !mIsEditing;

                if(mIsEditing == false){
                    setupRightBarButton(R.drawable.btn_edit);
                    visibleLeftBarButton();
                    addTextView.setText(R.string.label_add);
                    addTextView.setBackgroundResource(R.drawable.btn2_3x);
                }
                else{
                    // Entering edit mode shows the remove icon, hides the left bar button and
                    // relabels the bottom button as Delete.
                    setupRightBarButton(R.drawable.btn_remove);
                    goneLeftBarButton();
                    addTextView.setText(R.string.label_delete);
                    addTextView.setBackgroundResource(R.drawable.btn_4_3x);
                }

                // clear selection
                mManufacturerSelectedRows.clear();
                mAgentSelectedRows.clear();
                // update table view
                mAdapter.reloadData();
            }
        });

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true for the two add items it handles and false for any other item.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_add_agent) {
            UtilDialog.showTextInputDialog(this, getString(R.string.action_add_agent), "", new UtilDialog.CompletionHandler() {
                @Override
                public void onComplete(String content, boolean isCanceled) {
                    // A cancelled dialog adds nothing and shows no message.
                    if (isCanceled) {
                        return;
                    }
                    // An empty name is rejected with a toast before the database is touched.
                    if (content.length() == 0) {
                        Toast.makeText(IdentitySettingActivity.this, R.string.error_name_cannot_be_emtpy, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check duplication
                    AgentDao agentDao = S.daoSession.getAgentDao();

                    // The filter uses agentDao's own Name property.
                    long countMatches = agentDao.queryBuilder().where(AgentDao.Properties.Name.eq(content)).count();
                    // The count is of agents whose name equals the input exactly: if "North" is
                    // already stored, entering "North" counts 1 and shows the name-exists toast;
                    // entering a new name counts 0.
                    if (countMatches == 0) {
                        // After the insert, the whole agent list is re-queried so the new row
                        // appears in the order the query returns.
                        agentDao.insert(new Agent(null, content, null));
                        mAgents = agentDao.queryBuilder().list();
                        mAdapter.reloadData();
                    } else {
                        Toast.makeText(IdentitySettingActivity.this, R.string.error_name_exists, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (itemId == R.id.action_add_manufacturer) {
            UtilDialog.showTextInputDialog(this, getString(R.string.action_add_manufacturer), "", new UtilDialog.CompletionHandler() {
                @Override
                public void onComplete(String content, boolean isCanceled) {
                    if (isCanceled) {
                        return;
                    }
                    if (content.length() == 0) {
                        Toast.makeText(IdentitySettingActivity.this, R.string.error_name_cannot_be_emtpy, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check duplication
                    ManufacturerDao manufacturerDao = S.daoSession.getManufacturerDao();
                    // The same duplicate rule as for agents, counting manufacturers whose name
                    // equals the input exactly.
                    long countMatches = manufacturerDao.queryBuilder().where(ManufacturerDao.Properties.Name.eq(content)).count();
                    if (countMatches == 0) {
                        manufacturerDao.insert(new Manufacturer(null, content));
                        mManufacturers = manufacturerDao.queryBuilder().list();
                        mAdapter.reloadData();
                    } else {
                        Toast.makeText(IdentitySettingActivity.this, R.string.error_name_exists, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Unhandled items return false, leaving them to other handling.
            return false;
        }

        return true;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts the flat list position into a section and row, so the row indexes that
            // section's list.
            TableViewCellPosition pos = mAdapter.getCellPositionForPosition(position);

            // Taps outside edit mode change nothing; in edit mode, each tap toggles the row in its
            // section's set and redraws the checkbox.
            if (mIsEditing == true) {
                if(pos.section == 0)
                {
                    if (mAgentSelectedRows.contains(pos.row)) {
                        mAgentSelectedRows.remove(pos.row);
                    } else {
                        mAgentSelectedRows.add(pos.row);
                    }
                }
                else
                {
                    if (mManufacturerSelectedRows.contains(pos.row)) {
                        mManufacturerSelectedRows.remove(pos.row);
                    } else {
                        mManufacturerSelectedRows.add(pos.row);
                    }
                }
                mAdapter.reloadData();
            }

        }
    };

    /**
     * Deletes the row; it runs on the background thread in deleteSelectedRecords, which reloads
     * the lists afterwards on the UI thread.
     */
    private void deleteAgent(Agent agent) {
        AgentDao agentDao = S.daoSession.getAgentDao();
        agentDao.delete(agent);
    }
    /**
     * Deletes the manufacturer row the same way deleteAgent deletes an agent, and is called from
     * the same background loop.
     */
    private void deleteManufacturer(Manufacturer m) {
        ManufacturerDao manuDao = S.daoSession.getManufacturerDao();
        manuDao.delete(m);
    }
}
