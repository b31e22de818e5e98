/*
 * Lists every book of the single-measurement type and lets the user tick exactly two of them for a
 * comparison. Each table cell has a toggle button whose click handler flips a flag in
 * mIsItemSelected, which runs parallel to singleBooks by index. mFirstSelect and mLastSelect keep
 * the order of picks, so a third tick drops the oldest one. nextStep loads the measurement of each
 * ticked book and opens ComparisonResultActivity, while tapping a row opens SingleResultActivity
 * for that book and sets the shared S.currentBook and S.currentRecord first.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComparisonChooseRecordActivity extends BaseActivity  {
    private List<Book> singleBooks;
    private TableViewAdapter mAdapter;
    /**
     * One flag per row, at the same index as singleBooks; sized once in onCreate from the query
     * result.
     */
    private boolean[] mIsItemSelected;

    private static final int MAX_CHOOSE_SIZE = 2;
    private ListView mListView;

    private int mMode = 0;
    /**
     * Row indexes of the earlier and the later ticked row, -1 until a row is ticked; the toggle
     * handler reads and updates both.
     */
    private int mFirstSelect = -1;
    private int mLastSelect = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comparison_choose_record);

        setupBackButton();
        setupTitle(getString(R.string.title_activity_comparison_choose_record));

        mListView = (ListView) findViewById(R.id.listview);

        // Load all single-measurement books
        singleBooks = S.daoSession.getBookDao().queryBuilder().
                where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeSingle.ordinal())).list();
        // Books are matched on the stored ordinal of MTypeSingle, and the flags array takes the
        // size of that result.
        mIsItemSelected = new boolean[singleBooks.size()];
        for(int i=0; i<mIsItemSelected.length; i++) {
            mIsItemSelected[i] = false;
        }

        mAdapter = new TableViewAdapter(this, new DataSource());

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the cells so the toggles match mIsItemSelected, which nextStep clears before
        // leaving.
        mAdapter.reloadData();
    }

    /**
     * Needs exactly MAX_CHOOSE_SIZE ticks: with one or three ticked, only the toast is shown and
     * nothing else changes.
     */
    public void nextStep(View v){
        int numberOfSelectedItems = 0;
        for(int i=0; i<mIsItemSelected.length; i++){
            if(mIsItemSelected[i]){
                numberOfSelectedItems++;
            }
        }
        if(numberOfSelectedItems!=MAX_CHOOSE_SIZE){
            Toast.makeText(this, getResources().getString(R.string.error_failed_to_comparison), Toast.LENGTH_LONG).show();
            return;
        }

        List<Book> selectedBooks = new ArrayList<>();
        Measurement[] selectedMeasurements = new Measurement[MAX_CHOOSE_SIZE];
        // Fills the array in list order, not tick order, and clears each scanned flag; the loop
        // stops after the second hit, but later flags are already false because exactly two were
        // counted.
        for(int i=0, j=0; i<mIsItemSelected.length && j<MAX_CHOOSE_SIZE; i++){
            if(mIsItemSelected[i]) {
                // The measurement is found directly by book id, and unique() expects at most one
                // per book.
                selectedMeasurements[j++] = S.daoSession.getMeasurementDao()
                        .queryBuilder().where(MeasurementDao.Properties.BookId.eq(singleBooks.get(i).getId())).unique();
                selectedBooks.add(singleBooks.get(i));
            }
            mIsItemSelected[i] = false;
        }

        Intent intent = new Intent(this, ComparisonResultActivity.class);
        intent.putExtra("measurements", selectedMeasurements);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    private AdapterView.OnItemClickListener listViewItemClickListener =
            new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                     // The click id is used as the index into singleBooks.
                     showDetailRecord(id);
                }
            };

    /**
     * Sets S.currentBook and S.currentRecord before opening the detail screen; here the
     * measurement is reached through the book's record rather than by book id as in nextStep.
     */
    private void showDetailRecord(long bookIndex){
        ArrayList<String> selectedParameters = new ArrayList<>();
        // The "daily" parameter names are copied into an ArrayList so they can go into the intent
        // as a list extra.
        String[] list = S.getChooseParameters("daily");
        for(int i=0; i<list.length; i++){
            selectedParameters.add(list[i]);
        }

        S.currentBook = singleBooks.get((int) bookIndex);
        S.currentRecord = S.daoSession
                        .getRecordDao().queryBuilder().where(
                        RecordDao.Properties.BookId.eq(
                                S.currentBook.getId())).unique();
        // Get Measurement
        Measurement m = S.daoSession
                .getMeasurementDao().queryBuilder().where(
                        MeasurementDao.Properties.RecordId.eq(
                                S.currentRecord.getId())).unique();

        // Switch to detail activity
        Intent intent = new Intent(this, SingleResultActivity.class);

        intent.putExtra("saveMode", true);
        intent.putExtra("measurement", m);
        intent.putExtra("selectedParameters", selectedParameters);
        intent.putExtra("device_name", "");
        intent.putExtra("hideEmailButton", true); // hide send email button
        // The cast picks the Serializable overload of putExtra, which a bare null would leave
        // ambiguous.
        intent.putExtra("errorCode", (Serializable) null);
        intent.putExtra("measurementMode", "comparison");

        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /**
     * Shows only the first measurement of the trial, so the trial's measurement list must not be
     * empty.
     */
    public void showSingleTrialResult(Trial trial) {
        Intent intent = new Intent(this, SingleResultActivity.class);
        intent.putExtra("measurement", trial.getMeasurementList().get(0));
        populateExtrasWithTrial(intent, trial);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }

    // Missing names fall back to "not applicable"
    private void populateExtrasWithTrial(Intent intent, Trial trial) {
        intent.putExtra("selectedParameters", trial.getSelectedParamsAsArrayList());
        intent.putExtra("hideSaveButton", true);
        String notes = trial.getNotes();
        // A null note is sent as an empty string.
        intent.putExtra("notes", notes == null ? "" : notes);

        String user = getString(R.string.not_applicable);
        // Any exception, such as a NullPointerException when the trial has no agent, leaves the
        // "not applicable" text in place.
        try {
            user = trial.getAgent().getName();
            if (user == null) {
                user = getString(R.string.not_applicable);
            }
        } catch (Exception e) {
            user = getString(R.string.not_applicable);
        }
        intent.putExtra("user", user);

        String product = getString(R.string.not_applicable);
        try {
            product = trial.getProduct().getName();
            if (product == null) {
                product = getString(R.string.not_applicable);
            }
        } catch (Exception e) {
            product = getString(R.string.not_applicable);
        }
        intent.putExtra("product", product);

        String manufacturer = getString(R.string.not_applicable);
        try {
            // A missing product or a missing manufacturer both end in the catch and fall back to
            // "not applicable".
            manufacturer = trial.getProduct().getManufacturer().getName();
            if (manufacturer == null) {
                manufacturer = getString(R.string.not_applicable);
            }
        } catch (Exception e) {
            manufacturer = getString(R.string.not_applicable);
        }
        intent.putExtra("manufacturer", manufacturer);
    }

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfSections(TableViewAdapter adapter) {
            // Only section 0 exists, so the non-zero branch of numberOfRowsInSection is never
            // reached through this source.
            return 1;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            if (section == 0) {
                return singleBooks.size();
            } else {
                return 1;
            }
        }

        @Override
        public View viewForCellAt(final TableViewAdapter adapter, final TableViewCellPosition pos, boolean isFirstRow, boolean isLastRow) {
            // pos.row indexes both singleBooks and mIsItemSelected.
            Book book = singleBooks.get(pos.row);
            View cell = adapter.standardCellViewForPosition(pos);
            TextView titleTextView = (TextView) cell.findViewById(R.id.cell_title_textview);
            String productName = book.getProductName();
            titleTextView.setText(productName);

            TextView detailTextView = (TextView) cell.findViewById(R.id.cell_detail_textview);
            Date timestamp = book.getCreatedAt();
            // Shows a four-digit year, then month and day, separated by slashes.
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            detailTextView.setText(df.format(timestamp));

            ToggleButton checkBox= (ToggleButton) cell.findViewById(R.id.cell_checkbox_comparison);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(mIsItemSelected[pos.row]);
            // The listener captures this cell's pos, so each toggle flips only its own row's flag.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsItemSelected[pos.row] = !mIsItemSelected[pos.row];
                    // v is the clicked toggle itself, and findViewById on a view with the matching
                    // id returns that view.
                    ToggleButton checkBox = (ToggleButton) v.findViewById(R.id.cell_checkbox_comparison);
                    checkBox.setChecked(mIsItemSelected[pos.row]);

                    int numberOfItemSelected = 0;
                    for(int i=0; i<singleBooks.size(); i++){
                        if(mIsItemSelected[i]){
                            numberOfItemSelected++;
                        }
                    }
                    // The count is taken before the oldest flag is cleared; for example, with rows
                    // 0 then 3 ticked and row 5 added, the count is 3, row 0 (mFirstSelect) is
                    // cleared, and the branches below set mFirstSelect to 3 and mLastSelect to 5.
                    if(numberOfItemSelected>MAX_CHOOSE_SIZE){
                        mIsItemSelected[mFirstSelect] = false;
                        // The reload redraws the list so the dropped row's toggle shows as
                        // unticked.
                        mAdapter.reloadData();
                    }

                    // Counting after the toggle: ticking the only item makes it the "first" pick,
                    // and unticking down to one makes the row still ticked the first pick.
                    if(numberOfItemSelected == 1){
                        mFirstSelect = mIsItemSelected[pos.row] ? pos.row : (mFirstSelect == pos.row ? mLastSelect : mFirstSelect);
                    }else if(numberOfItemSelected == MAX_CHOOSE_SIZE){
                        mLastSelect = pos.row;
                    }else if(numberOfItemSelected > MAX_CHOOSE_SIZE){
                        mFirstSelect = mLastSelect;
                        mLastSelect = pos.row;
                    }
                }
            });

            // Each cell runs its own query for the book's record, and the record is used with no
            // null check, so every listed book needs one.
            Record record = S.daoSession
                    .getRecordDao().queryBuilder().where(
                            RecordDao.Properties.BookId.eq(
                                    book.getId())).unique();

            ImageView imageView = (ImageView) cell.findViewById(R.id.cell_imageview);
            imageView.setVisibility(View.VISIBLE);
            if (record.getLightPhoto() != null){
                // The light photo is scaled to fill a 300 by 300 box; without a photo a lamp icon
                // is fitted in the centre instead.
                imageView.setImageBitmap(UtilImageProcess.getBitmapAspectFill(self, record.getLightPhoto(), 300, 300));
            } else {
                imageView.setImageResource(R.drawable.lamp_3x);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            return cell;
        }
    }
}
