/*
 * Shows one list of PAR entries, with the built-in sample entries first and the imported ones
 * after, and lets the user open an entry or delete imported entries. Row numbers below
 * SpectrumDataProcessor.GetSampleNumber() are samples, and rows from that count upward map to
 * S.currentImportPar, so drawing, selecting and deleting all use the same offset. The edit button
 * flips mIsEditing and the delete button together, and deletion reads mSelectedRows. Tapping an
 * entry opens ReferenceActivity, and an OK result from it closes this screen, storing the choice
 * first when the launch mode is global.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TreeSet;

public class KnowledgeActivity extends BaseActivity {
    private TableViewAdapter mAdapter;
    private ListView mListView;
    /**
     * True while rows can be ticked for deletion; the edit button toggles it and processDelAnalyze
     * clears it.
     */
    private boolean mIsEditing;
    /**
     * Holds list row numbers of ticked imported rows, not import indexes; it is sorted so deletion
     * can walk it from highest to lowest.
     */
    private TreeSet<Integer> mSelectedRows;
    private TextView mDelBtnView;

    /**
     * Launch mode read from the starting intent's "parMode" extra; only the value "global" changes
     * what onActivityResult does.
     */
    private String parMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reference);

        // Set up back button on action bar
        setupBackButton();

        // Set up the action bar title
        setupTitle(getString(R.string.title_activity_reference));

        // The edit button is only added when imported entries exist at creation time, so entries
        // imported later do not add it until the screen is created again.
        if (S.currentImportPar.size() > 0) {
            setupEditButton();
        }

        mDelBtnView = (TextView) findViewById(R.id.delete_btn);
        // The delete button starts hidden and is only shown while editing.
        mDelBtnView.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        parMode = extras.getString("parMode");

        // Initialize table view
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
        mIsEditing = false;
        mSelectedRows = new TreeSet<Integer>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Import data is reloaded on every resume so that row count and names match
        // S.currentImportPar after other screens return; selections are dropped because row
        // numbers may have moved.
        Util.LoadImportParData();
        mSelectedRows.clear();
        mAdapter.reloadData();
    }

    // OnItemClickListener
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            TableViewCellPosition p = mAdapter.getCellPositionForPosition(position);

            // Outside edit mode every row opens its details; in edit mode only imported rows
            // toggle, so taps on sample rows do nothing.
            if (!mIsEditing) {
                showKnowledge(position);
            } else if (p.row >= SpectrumDataProcessor.GetSampleNumber()) {
                if (mSelectedRows.contains(p.row)) {
                    mSelectedRows.remove(p.row);
                } else {
                    mSelectedRows.add(p.row);
                }
                mAdapter.reloadData();
            }

        }
    };

    public void setupEditButton() {
        setupRightBarButton(R.drawable.btn_edit,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keeps the screen from toggling into edit mode once every imported entry
                        // has been deleted.
                        if (S.currentImportPar.size() == 0) {
                            return;
                        }

                        if (mDelBtnView.getVisibility() == View.VISIBLE) {
                            mDelBtnView.setVisibility(View.GONE);
                        } else {
                            mDelBtnView.setVisibility(View.VISIBLE);
                        }

                        mSelectedRows.clear();

                        // Delete button visibility and mIsEditing flip together so they stay in
                        // step, and any stale selection is cleared on each switch.
                        mIsEditing = !mIsEditing;
                        mAdapter.reloadData();
                    }
                }
        );
    }

    private class DataSource extends BaseTableViewDataSource {
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            // Samples come first and imports after: with 3 samples and 2 imports the list has 5
            // rows, and rows 3 and 4 are imports 0 and 1.
            return SpectrumDataProcessor.GetSampleNumber() + S.currentImportPar.size();
        }

        public View viewForCellAt(TableViewAdapter tableViewAdapter, TableViewCellPosition cellPosition, boolean isFirstRow, boolean isLastRow) {
            View v = tableViewAdapter.standardCellViewForPosition(cellPosition);

            ImageView cellInfoImageView = (ImageView) v.findViewById(R.id.info_imageview);
            ImageView cellAccessoryImageView = (ImageView) v.findViewById(R.id.cell_accessory_image_view);
            cellInfoImageView.setImageResource(R.drawable.grid_off);
            cellAccessoryImageView.setBackgroundResource(R.drawable.arrow);
            cellAccessoryImageView.setScaleX(0.5f);
            cellAccessoryImageView.setScaleY(0.5f);
            cellAccessoryImageView.setVisibility(View.VISIBLE);

            // Marks the currently selected entry; when selectedPAR_L is negative, row 0 is marked
            // as the default.
            if ((cellPosition.row == SpectrumDataProcessor.selectedPAR_L) || ((SpectrumDataProcessor.selectedPAR_L < 0) && (cellPosition.row == 0))) {
                cellInfoImageView.setImageResource(R.drawable.grid_on);
            }

            cellInfoImageView.setVisibility(View.VISIBLE);

            TextView cellTextView = (TextView) v.findViewById(R.id.cell_title_textview);
            cellTextView.setText(S.getCurrentPARName(cellPosition.row));

            // Checkboxes appear only on imported rows in edit mode, checked when the row is in
            // mSelectedRows.
            if (mIsEditing && (cellPosition.row >= SpectrumDataProcessor.GetSampleNumber())) {
                ImageView checkboxImageView = (ImageView) v.findViewById(R.id.cell_imageview);
                checkboxImageView.setImageBitmap(null);
                checkboxImageView.setVisibility(View.VISIBLE);

                if (mSelectedRows.contains(cellPosition.row)) {
                    checkboxImageView.setImageResource(R.drawable.ic_cbox_checked);
                } else {
                    checkboxImageView.setImageResource(R.drawable.ic_cbox_unchecked);
                }
            }

            return v;
        }
    }

    public void processDelAnalyze(View v) {
        if (mIsEditing) {
            mIsEditing = false;
            mDelBtnView.setVisibility(View.GONE);
            deleteSelectedRecords();
        }
    }

    /**
     * The background step is empty, so deletion runs in onPostExecute on the UI thread while the
     * progress dialog is shown.
     */
    public synchronized void deleteSelectedRecords() {
        final ProgressDialog progressDialog = ProgressDialog.show(KnowledgeActivity.this, null, getString(R.string.message_deleting));

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Deleting from the highest row down keeps lower indexes valid: with 3 samples and
                // rows 4 and 6 ticked, import 3 is removed before import 1.
                for (Integer i : mSelectedRows.descendingSet()) {
                    Util.DeleteParData(i-SpectrumDataProcessor.GetSampleNumber());
                }

                // Reloads after deleting so the adapter reads the shortened import list.
                Util.LoadImportParData();
                mSelectedRows.clear();
                mAdapter.reloadData();
                progressDialog.dismiss();
            }
        };

        task.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    private void showKnowledge(int position) {
        Intent intent = new Intent(this, ReferenceActivity.class);
        // The raw list position is passed, so it counts both samples and imports.
        intent.putExtra("selectedParameters", position);

        // Request code 2 is the one onActivityResult handles.
        startActivityForResult(intent, 2);
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    // In global mode the locally selected entry becomes the global one and is
                    // saved under PREF_SAVE_PARINDEX; in any other mode the screen just closes.
                    if (parMode.equals("global")) {
                        SpectrumDataProcessor.selectedPAR_G = SpectrumDataProcessor.selectedPAR_L;
                        SharedPreferences.Editor editor = S.pref.edit();
                        editor.putInt("PREF_SAVE_PARINDEX", SpectrumDataProcessor.selectedPAR_G);
                        // commit writes synchronously, so the preference is stored before finish
                        // closes the screen.
                        editor.commit();
                    }
                    finish();
                }
                break;
        }
    }
}
