/*
 * Collects measurements passed in by the launching intent or taken from the connected meter, and
 * lists them one row per measurement with an ordinal title and a timestamp. onCreate fills
 * mMeasurements, the DataSource reads it for the row count and cell content, and every change to
 * that list or to mSelectedRows is followed by mAdapter.reloadData(). The edit button toggles
 * mIsEditing, which swaps the bottom buttons and makes a row tap toggle its selection instead of
 * opening a single result. Deletion removes stored data on a background thread, then removes the
 * list entries on the UI thread, and Analyze hands the whole list on as an array.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeSet;

public class MultipleResultsActivity extends BaseActivity {
    final static String TAG = "MultipleResultsActivity";

    /**
     * Shared by the data source, the click listener, measuring and deleting; row N of the table
     * shows element N of this list.
     */
    private ArrayList<Measurement> mMeasurements = new ArrayList<Measurement>();
    private ArrayList<String> mParameterKeys;
    private TextView mResultCountTextView;
    private TableViewAdapter mAdapter;
    private ListView mListView;
    /**
     * Row indices checked for deletion; the TreeSet keeps them unique and sorted so deletion can
     * walk them from highest to lowest.
     */
    private TreeSet<Integer> mSelectedRows;
    private String mNotes = "";
    private String mUser = "";
    private String mManufacturer = "";
    private String mProduct = "";
    private String mDeviceName = "";
    private boolean mHasSavedImages = true;

    private boolean mIsEditing;
    private boolean mHideSaveButton;
    private boolean mShouldSaveImages = true;

    private ArrayList<String> mErrorList = new ArrayList<String>();
    private boolean homeFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_results);

        setupBackButton();
        setupTitle(getString(R.string.label_multiple));
        setupEditButton();

        mSelectedRows = new TreeSet<Integer>();

        // The launching intent must carry extras, because every read below dereferences this
        // bundle.
        Bundle extras = getIntent().getExtras();

        // The parameter keys of columns to show
        mParameterKeys = extras.getStringArrayList("selectedParameters");
        mHideSaveButton = extras.getBoolean("hideSaveButton", false);
        mNotes = extras.getString("notes", "");
        mUser = extras.getString("user", "");
        mManufacturer = extras.getString("manufacturer", "");
        mProduct = extras.getString("product", "");
        mHasSavedImages = extras.getBoolean("saveImages", true);
        mDeviceName = extras.getString("device_name", "");
        mShouldSaveImages = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);

        // A single measurement is added before any array entries, so it becomes the first row.
        Measurement m = extras.getParcelable("measurement");

        // Measurement object to insert
        if (m != null) {
            mMeasurements.add(m);
        }

        Parcelable[] parcels = extras.getParcelableArray("measurements");

        // Array of Measurement object to insert
        if (parcels != null) {
            for (Parcelable parcel : parcels) {
                mMeasurements.add((Measurement) parcel);
            }
        }

        mResultCountTextView = (TextView) findViewById(R.id.count_textview);
        mResultCountTextView.setText("" + mMeasurements.size());

        mListView = (ListView) findViewById(R.id.listview);
        // DataSource reads mMeasurements, mIsEditing and mSelectedRows directly, so the table
        // always shows the activity's current state after reloadData.
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }



    // ----------------------------------
    // User interface
    // ----------------------------------

    public void setupEditButton() {
        setupRightBarButton(R.drawable.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is cleared on every toggle, so entering or leaving edit mode
                // always starts with nothing checked.
                mSelectedRows.clear();

                mIsEditing = !mIsEditing;

                // Leaving edit mode restores the edit icon, the left bar button and the measure
                // and analyze buttons; entering it shows only the delete button.
                if (mIsEditing == false) {
                    setupRightBarButton(R.drawable.btn_edit);
                    visibleLeftBarButton();
                    findViewById(R.id.btn_delete).setVisibility(View.GONE);
                    findViewById(R.id.btn_measure).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_analyze).setVisibility(View.VISIBLE);
                } else {
                    setupRightBarButton(R.drawable.btn_remove);
                    goneLeftBarButton();
                    findViewById(R.id.btn_measure).setVisibility(View.GONE);
                    findViewById(R.id.btn_analyze).setVisibility(View.GONE);
                    TextView tv = (TextView) findViewById(R.id.btn_delete);
                    tv.setVisibility(View.VISIBLE);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteMeasurement();
                        }
                    });
                }

                // Reloading redraws the cells so their checkboxes appear or disappear to match the
                // new mIsEditing.
                mAdapter.reloadData();
            }
        });
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
            // Converts the flat list position into a table row, which is the index used for
            // selection.
            TableViewCellPosition pos = mAdapter.getCellPositionForPosition(position);

            if (mIsEditing) {
                // Tapping the same row twice leaves it unselected again.
                if (mSelectedRows.contains(pos.row)) {
                    mSelectedRows.remove(pos.row);
                } else {
                    mSelectedRows.add(pos.row);
                }
                mAdapter.reloadData();
            } else {
                Intent i = new Intent(MultipleResultsActivity.this, SingleResultActivity.class);
                i.putExtra("measurementMode", "multiplesingle");
                i.putExtra("saveMode", false);
                i.putExtra("measurement", mMeasurements.get(position));
                i.putExtra("selectedParameters", mParameterKeys);

                // Ordinal title for the row, e.g. 1st, 2nd, 3rd
                int ordial = position + 1; // position starts from 0
                String suffix = "th";
                // d catches the teens: 11 gives c = 1, d = 11, so "th"; 21 gives c = 1, d = 21, so
                // "st"; 112 gives c = 2, d = 12, so "th".
                int d = ordial % 100, c = ordial % 10;
                if (c == 1 && d != 11) { suffix = "st"; }
                if (c == 2 && d != 12) { suffix = "nd"; }
                if (c == 3 && d != 13) { suffix = "rd"; }
                i.putExtra("title", String.format("%d%s", ordial, suffix));

                startActivity(i);
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
            }
        }
    };

    //-------------------------------------------------------
    // Actions
    //-------------------------------------------------------

    public void analyze_multiple(View v)
    {
        // With no measurements, analysis is not started and only a warning dialog is shown.
        if (mMeasurements.size() < 1) {
            new AlertDialog.Builder(self)
                    .setTitle(R.string.label_warning)
                    .setMessage(R.string.message_multiple_record_check)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            final Intent i = new Intent(this, ParameterChooserActivity.class);

            // Copied into a Measurement array so the list can travel as a parcelable array extra,
            // the same form onCreate reads under "measurements".
            Measurement[] measurements = new Measurement[mMeasurements.size()];
            for (int j = 0; j < mMeasurements.size(); j++) {
                measurements[j] = mMeasurements.get(j);
            }

            i.putExtra("measurements", measurements);
            i.putExtra("measurementMode", "multipleAnalyze");
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            finish();
        }
    }

    public void takeMeasurement(View v) {

        // Cleared per run so that codes from an earlier measurement are not shown again.
        mErrorList.clear();
        final SpectrumMeter meter = S.meterManager.currentMeter();
        if (meter == null) {
            Toast.makeText(this, getString(R.string.error_dongle_not_connected), Toast.LENGTH_LONG).show();
        }
        else {
            // A time of 0 is passed whenever the auto integration flag is set, which is its
            // default, so the stored time is used only when that flag is false.
            int integrationTime = S.pref.getInt("PREF_INTEGRATION_TIME", 0);
            if (S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true)) {
                integrationTime = 0;
            }
            final String msg = getString(R.string.message_measuring);
            final ProgressDialog hud = ProgressDialog.show(this, null, msg);
            boolean slowMode = S.pref.getBoolean("PREF_SLOW_MODE", false);
            boolean checkError = S.pref.getBoolean("PREF_HAS_TEMP_HUM", false);
            meter.takeMeasurement(mHandler, integrationTime, slowMode,checkError, false, new SpectrumMeter.CompletionHandler<Measurement>() {
                @Override
                public void onComplete(final Measurement m, SpectrumMeter.ErrCode error) {
                    // The final code is appended after any codes delivered through onError, then
                    // every code other than None is shown to the user.
                    mErrorList.add(error.toString());

                    hud.dismiss();
                    for (String strErrorCode : mErrorList)
                    {
                        if(!strErrorCode.equals(SpectrumMeter.ErrCode.None.toString()))
                        {
                            showMessage(self, strErrorCode);
                        }
                    }
                    // The new measurement goes to the end of the list, so it appears as the last
                    // row, and the count label follows it.
                    mMeasurements.add(m);
                    mResultCountTextView.setText("" + mMeasurements.size());
                    mAdapter.reloadData();
                }

                @Override
                public void onError(SpectrumMeter.ErrCode error) {
                    // Errors are only recorded here; they are reported when onComplete runs.
                    mErrorList.add(error.toString());
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /**
     * Works on the rows currently in mSelectedRows, while the progress dialog stays up until
     * onPostExecute finishes.
     */
    private synchronized void deleteMeasurement() {
        String message = getString(R.string.message_deleting);
        final ProgressDialog hud = ProgressDialog.show(this, null, message);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only the stored data is deleted here; the list the adapter reads changes on the
                // UI thread in onPostExecute.
                for (int row : mSelectedRows.descendingSet()) {
                    Measurement m = mMeasurements.get(row);
                    m.deleteCascade();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                // Remove from the highest index down so lower indices stay valid
                for (int row : mSelectedRows.descendingSet()) {
                    // row is an int, so remove(int) removes by index; descending order matters:
                    // with rows {1, 3} of 5 selected, index 3 goes first, then 1, whereas removing
                    // 1 first would shift the old index 3 to 2.
                    mMeasurements.remove(row);
                }
                mSelectedRows.clear();
                mResultCountTextView.setText("" + mMeasurements.size());

                // Once the list is empty, edit mode is left with the same button state as toggling
                // it off.
                if (mMeasurements.size() == 0) {
                    mIsEditing = false;

                    setupRightBarButton(R.drawable.btn_edit);
                    visibleLeftBarButton();
                    findViewById(R.id.btn_delete).setVisibility(View.GONE);
                    findViewById(R.id.btn_measure).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_analyze).setVisibility(View.VISIBLE);
                }
                mAdapter.reloadData();
                hud.dismiss();
                super.onPostExecute(aVoid);
            }
        };
        task.execute();
    }

    @SuppressLint("SimpleDateFormat")
    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            // One row per measurement in a single section.
            return mMeasurements.size();
        }

        @Override
        public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition pos, boolean isFirstRowInSection, boolean isLastRowInSection) {
            View vi = adapter.standardCellViewForPosition(pos);

            TextView titleTextView = (TextView) vi.findViewById(R.id.cell_title_textview);
            TextView detailTextView = (TextView) vi.findViewById(R.id.cell_detail_textview);

            // Same ordinal rule as the click listener, but the title here puts a space between
            // number and suffix.
            int ordial = pos.row + 1; // position starts from 0
            String suffix = "th";
            int d = ordial % 100, c = ordial % 10;
            if (c == 1 && d != 11) { suffix = "st"; }
            if (c == 2 && d != 12) { suffix = "nd"; }
            if (c == 3 && d != 13) { suffix = "rd"; }

            Measurement m = mMeasurements.get(pos.row);
            // A new formatter is built for each cell; the pattern gives year/month/day with a
            // 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            titleTextView.setText(String.format("%d %s", ordial, suffix));
            detailTextView.setText(sdf.format(m.getTimestamp()));

            ImageView iv = (ImageView) vi.findViewById(R.id.cell_imageview);
            // In edit mode the image view becomes a checkbox that reflects mSelectedRows;
            // otherwise it is hidden.
            if (mIsEditing) {
                iv.setImageBitmap(null);
                iv.setVisibility(View.VISIBLE);

                if (mSelectedRows.contains(pos.row)) {
                    iv.setImageResource(R.drawable.ic_cbox_checked);
                } else {
                    iv.setImageResource(R.drawable.ic_cbox_unchecked);
                }
            } else {
                iv.setVisibility(View.GONE);
            }

            return vi;
        }
    }
}
