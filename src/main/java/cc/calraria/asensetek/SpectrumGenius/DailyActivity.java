/*
 * Lists the diary-type Book rows stored through the shared DAO session and lets the user either
 * open one or switch into an edit mode to tick several and delete them. mBooks is re-queried from
 * the BookDao in onCreate, onResume and after a deletion, and the inner DataSource reads it to
 * build one cell per book. mSelectedRows holds row indexes into that same list. The right bar
 * button toggles edit mode, and addNewDaily either opens the chooser screen or, while editing,
 * commits the deletion, which runs on a background task before the list is refreshed on the UI
 * thread.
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DailyActivity extends BaseActivity {
    /**
     * Only the ordinal is stored in the BookType column and matched by the queries below, so
     * reordering these constants changes which stored books count as diaries.
     */
    public enum bookType {MTypeDiary, MTypeSingle, MTypeMultiple};

    private static final String TAG = "DailyActivity";

    /**
     * Diary books as last queried; a cell's row number is its index in this list.
     */
    private List<Book> mBooks;

    private TextView mAddNewDailyTextView;
    private ListView mListView;
    private TableViewAdapter mAdapter;

    private boolean mIsEditing;
    /**
     * Indexes into mBooks ticked during edit mode; being a set, clicking a row twice leaves it
     * unticked.
     */
    private HashSet<Integer> mSelectedRows;

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // There is a single section, so p.row is directly the index into mBooks.
            TableViewCellPosition p = mAdapter.getCellPositionForPosition(i);
            if (!mIsEditing) {
                Book book = mBooks.get(p.row);
                showRecordResult(book);

            } else {
                // Toggles the row's membership, then redraws so its checkbox image flips between
                // checked and unchecked.
                if (mSelectedRows.contains(p.row)) mSelectedRows.remove(p.row);
                else mSelectedRows.add(p.row);
                mAdapter.reloadData();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_daily));
        setupEditButton();

        mAddNewDailyTextView = (TextView) findViewById(R.id.addnewdaily_textview);

        mIsEditing = false;
        mSelectedRows = new HashSet<>();
        // Selects only books whose BookType equals the diary ordinal, 0 with the current enum
        // order.
        mBooks = S.daoSession.getBookDao().queryBuilder().where(BookDao.Properties.BookType.eq(bookType.MTypeDiary.ordinal())).list();

        mListView = (ListView) findViewById(R.id.menu_listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);

        // Stores the moment this screen was opened under a preference key; commit writes it
        // synchronously before onCreate returns.
        SharedPreferences.Editor editor = S.pref.edit();
        editor.putLong("PREF_RECORDS_LAST_VIEWED_TIME", System.currentTimeMillis());
        editor.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        SpectrumDataProcessor.setInitialPAR();
        // showRecordResult hands a book to the next screen through S.currentBook, so returning
        // here resets it; the re-query then picks up books added or changed while another screen
        // was in front.
        S.currentBook = null;
        mBooks = S.daoSession.getBookDao().queryBuilder().where(BookDao.Properties.BookType.eq(bookType.MTypeDiary.ordinal())).list();
        mAdapter.reloadData();
    }

    /**
     * Each press flips edit mode, swaps the bar icon and the bottom label between add and delete,
     * and hides the left bar button while editing.
     */
    public void setupEditButton() {
        setupRightBarButton(R.drawable.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsEditing = !mIsEditing;

                if (!mIsEditing) {
                    setupRightBarButton(R.drawable.btn_edit);
                    visibleLeftBarButton();

                    mAddNewDailyTextView.setText(R.string.label_addnewdaily);
                    mAddNewDailyTextView.setBackgroundResource(R.drawable.btn2_3x);

                } else {
                    setupRightBarButton(R.drawable.btn_remove);
                    goneLeftBarButton();

                    mAddNewDailyTextView.setText(R.string.label_delete);
                    mAddNewDailyTextView.setBackgroundResource(R.drawable.btn_4_3x);

                }

                // Clearing on every toggle means leaving edit mode discards ticks and entering it
                // starts with none.
                mSelectedRows.clear();
                mAdapter.reloadData();

            }
        });
    }

    /**
     * Outside edit mode this opens the chooser; in edit mode it restores the normal bar and label,
     * deletes the ticked rows and leaves edit mode.
     */
    public void addNewDaily(View view) {
        if (!mIsEditing) {
            Intent intent = new Intent(this, ContinuousParameterChooserActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);

        } else {
            setupRightBarButton(R.drawable.btn_edit);
            visibleLeftBarButton();

            mAddNewDailyTextView.setText(R.string.label_addnewdaily);
            mAddNewDailyTextView.setBackgroundResource(R.drawable.btn2_3x);

            deleteSelectedRecords();
            // Becomes false before the task's onPostExecute can run on the UI thread, so the
            // refreshed list is drawn without checkboxes.
            mIsEditing = !mIsEditing;
        }
    }

    /**
     * The indexes in mSelectedRows are resolved against mBooks while the background loop runs;
     * with nothing selected the loop does nothing but the list is still re-queried and the dialog
     * dismissed.
     */
    public synchronized void deleteSelectedRecords() {
        final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_deleting));

        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (int i : mSelectedRows) {
                    Book book = mBooks.get(i);
                    // Photo paths may be null, and a file is deleted only if it still exists on
                    // disk.
                    if (book.getLightPhoto() != null) {
                        File file = new File(book.getLightPhoto());
                        if (file.exists()) file.delete();
                    }
                    if (book.getPlantPhoto() != null) {
                        File file = new File(book.getPlantPhoto());
                        if (file.exists()) file.delete();
                    }
                    book.deleteCascade();
                }
                // Emptied here so that the next edit session starts with no ticks.
                mSelectedRows.clear();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                BookDao bookDao = S.daoSession.getBookDao();
                // Re-queried because the deleted books' indexes no longer match the list.
                mBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(bookType.MTypeDiary.ordinal())).list();
                mAdapter.reloadData();
                hud.dismiss();
            }

        }).execute();
    }

    /**
     * Presents mBooks as one section with one row per book, showing name and creation date, plus a
     * checkbox image only while editing.
     */
    private class DataSource extends BaseTableViewDataSource {

        @Override
        public int numberOfSections(TableViewAdapter adapter) {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            return mBooks.size();
        }

        @Override
        public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition cellPosition, boolean isFirstRow, boolean isLastRow) {
            Book book = mBooks.get(cellPosition.row);
            View view = adapter.standardCellViewForPosition(cellPosition);

            ImageView cellImageView = (ImageView) view.findViewById(R.id.cell_imageview);
            if (mIsEditing) {
                // Any previous bitmap is removed before the checkbox resource is set.
                cellImageView.setImageBitmap(null);
                cellImageView.setVisibility(View.VISIBLE);
                if (mSelectedRows.contains(cellPosition.row))
                    cellImageView.setImageResource(R.drawable.ic_cbox_checked);
                else
                    cellImageView.setImageResource(R.drawable.ic_cbox_unchecked);

            } else
                cellImageView.setVisibility(View.GONE);

            TextView titleTextView = (TextView) view.findViewById(R.id.cell_title_textview);
            titleTextView.setText(book.getName());
            TextView detailTextView = (TextView) view.findViewById(R.id.cell_detail_textview);
            // Pattern yyyy/MM/dd gives a four-digit year and zero-padded month and day separated
            // by slashes.
            detailTextView.setText(new SimpleDateFormat("yyyy/MM/dd").format(book.getCreatedAt()));
            return view;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs the back navigation with a slide-out animation matching the slide-in used when
        // screens are opened.
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    /**
     * Sets S.currentBook before starting RecordsActivity and passes the FromDiary ordinal as the
     * translateToRecord extra.
     */
    public void showRecordResult(Book book) {
        Intent intent = new Intent(this, RecordsActivity.class);
        intent.putExtra("translateToRecord", RecordsActivity.translateType.FromDiary.ordinal());
        S.currentBook = book;
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }
}
