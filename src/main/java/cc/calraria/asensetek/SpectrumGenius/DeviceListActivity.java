/*
 * Lists the parameter files in the SpectrumGeniusAL/params folder on external storage and lets the
 * user delete them. onCreate scans the folder with getDeviceFileCount into mFileList and
 * mFileListCount. The inner DataSource reads those two fields to build a single section of rows,
 * so the scan has to finish before the adapter is attached. Taps toggle row indices in
 * mSelectedRows. In edit mode, each cell's delete button adds its own row and calls
 * deleteSelectedRecords. That method deletes the files on a background thread, then rescans the
 * folder and reloads the table on the UI thread.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;

public class DeviceListActivity extends BaseActivity {

    private static final String TAG = "DeviceListActivity";

    /**
     * Flipped only by toggleEditMode; while it is true, each cell built by DataSource shows its
     * delete button.
     */
    private boolean mIsEditing;
    private ListView mListView;
    private TableViewAdapter mAdapter;

    private TextView mEditTextView;
    private TextView mDeleteSelectedTextView;

    /**
     * Holds row indices into mFileList as of the last scan; list taps toggle them, and
     * deleteSelectedRecords consumes and clears them.
     */
    private HashSet<Integer> mSelectedRows;

    /**
     * Counts the leading slots of mFileList that hold matching names; DataSource uses it as the
     * row count, so slots past it are never read.
     */
    private int mFileListCount;
    private String[] mFileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the adapter is created, because DataSource reads mFileList and
        // mFileListCount as soon as the list is drawn.
        getDeviceFileCount();

        setContentView(R.layout.activity_device_list);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_device_list));

        // init
        mEditTextView = (TextView) findViewById(R.id.edit_textview);
        mDeleteSelectedTextView = (TextView) findViewById(R.id.delete_textview);
        mIsEditing = false;
        mSelectedRows = new HashSet<Integer>();
        mListView = (ListView) findViewById(R.id.menu_listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
        // Stores the moment this screen was opened; commit writes the preference synchronously
        // before onCreate returns.
        SharedPreferences.Editor sharedEditor = S.pref.edit();
        sharedEditor.putLong("PREF_RECORDS_LAST_VIEWED_TIME", System.currentTimeMillis());
        sharedEditor.commit();
    }

    // ##############################
    // Instance Methods
    // ##############################

    public void toggleEditMode(View view) {
        TextView tx = ((TextView)view);
        // The ^= flips the flag and yields the new value: false becomes true, so the label reads
        // Done and the background turns blue.
        tx.setText((mIsEditing ^= true) ? R.string.label_done : R.string.label_edit);
        tx.setBackgroundResource((mIsEditing) ? R.drawable.btn_blue : R.drawable.btn_tool);
        // clear selection when edit mode is enabled or disabled
        mSelectedRows.clear();
        // Reloads so every cell is rebuilt with or without its delete button for the new mode.
        mAdapter.reloadData();
    }

    /**
     * Rebuilds mFileList from the params folder, keeping names whose extension contains "dat" and
     * which contain one of the five marker substrings. Any exception, such as a missing folder,
     * ends the scan with whatever count was reached.
     */
    private void getDeviceFileCount() {

        String extStorage = Environment.getExternalStorageDirectory().toString();
        File device_list = new File(extStorage + "/SpectrumGeniusAL/params/");

        StringBuffer strBuff = new StringBuffer();
        try {
            String[] names = device_list.list();
            // Reset before the early return, so an empty folder yields zero rows.
            mFileListCount = 0;

            if (names.length == 0) {
                return;
            }
            // Sized for every name in the folder; the matches are packed at the front and the
            // unused tail stays null.
            mFileList = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                File file = new File(names[i]);
                String ext;
                int mid = file.getName().lastIndexOf(".");
                if (mid < 0) {
                    // no extension, cannot be a .dat file
                    continue;
                }
                // The extension keeps its dot: for "LPE_001.dat", mid is 7, so ext is ".dat"; the
                // name contains "LPE", so it is kept.
                ext = file.getName().substring(mid);
                if (ext.contains("dat") == true && (names[i].contains("ALP") || names[i].contains("LPE") || names[i].contains("LPP") || names[i].contains("PPE") || names[i].contains("LPH"))) {
                    mFileList[mFileListCount++] = names[i];
                }
            }
        } catch (Exception e) {
        }

        System.out.println(strBuff);
    }

    public synchronized void deleteSelectedRecords(View view) {
        // Shown on the UI thread before the background work starts; onPostExecute dismisses it
        // after the table has been refreshed.
        final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_deleting));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Each index refers to mFileList as it was at the last scan, and the file is
                // resolved inside the params folder by that name.
                for (int i : mSelectedRows) {
                    String extStorage = Environment.getExternalStorageDirectory().toString();
                    File device_list = new File(extStorage + "/SpectrumGeniusAL/params/");
                    File extfile = new File(device_list, mFileList[i]);

                    extfile.delete();
                }
                // Cleared once the files are gone, so the rescan starts with no stale indices.
                mSelectedRows.clear();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // update file count
                getDeviceFileCount();
                // update table view
                mAdapter.reloadData();
                // dismiss loading hud
                hud.dismiss();
            }
        }.execute();
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts the flat list position into a section and row, and the row indexes
            // mFileList.
            TableViewCellPosition pos = mAdapter.getCellPositionForPosition(position);
            if (mSelectedRows.contains(pos.row)) {
                mSelectedRows.remove(pos.row);
            } else {
                mSelectedRows.add(pos.row);
            }
            mAdapter.reloadData();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after super.onBackPressed finishes the activity, so the slide-out animation
        // replaces the default transition.
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter tableViewAdapter) {
            // All files go in this one section, so the other branch of numberOfRowsInSection is
            // not reached.
            return 1;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
            if (section == 0) {
                return mFileListCount;
            } else {
                return 1;
            }
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableViewAdapter, final TableViewCellPosition position, boolean isFirstVisibleCell, boolean isLastVisibleCell) {
            View cellView = tableViewAdapter.standardCellViewForPosition(position);

            // title
            TextView title = (TextView) cellView.findViewById(R.id.cell_title_textview);
            // The title is the first 16 characters of the file name, or all of a shorter one.
            title.setText(mFileList[position.row].substring(0, Math.min(16, mFileList[position.row].length())));

            // image
            ImageView img = (ImageView) cellView.findViewById(R.id.cell_imageview);
            img.setImageBitmap(null);
            img.setVisibility(View.VISIBLE);

            // if editing, show delete button
            if (mIsEditing) {
                // The button is only shown and wired while editing; otherwise it keeps the
                // layout's default state.
                TextView btn = (TextView) cellView.findViewById(R.id.cell_edit_button);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Adds this row to the selection and then deletes the whole selection, so
                        // any rows tapped earlier are deleted along with it.
                        mSelectedRows.add(position.row);
                        deleteSelectedRecords(view);
                    }
                });
            }

            return cellView;
        }
    }

}
