/*
 * Before each test, saves one single measurement and one set of two measurements, then opens
 * RecordsActivity as if from the main menu and works its list. The list shows one segment at a
 * time: single books first, sets after a tap on center_segment, so each test switches segments
 * before it touches set rows. The tests open saved rows, delete books in edit mode, copy a set
 * item into a new single book, and check that a tick in one segment deletes nothing in the other.
 * Every check reads the data back through the DAOs of S.daoSession.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;

/** J19 the records browser: RecordsActivity opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class RecordsBrowserTest {
    private Measurement single, first, second;
    private RecordsActivity records;
    private ListView list;

    @Before
    public void savedSingleAndMultiple() throws Exception {
        single = Saved.measure();
        // Clearing the current book and record before each save gives two separate books; the last
        // test counts exactly 2.
        S.currentBook = null;
        S.currentRecord = null;
        Saved.save("single", "Lamp A", single);
        first = Saved.measure();
        second = Saved.measure();
        S.currentBook = null;
        S.currentRecord = null;
        Saved.save("multipleAnalyze", "Bench set", first, second);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordsActivity.class)
                .putExtra("translateToRecord", RecordsActivity.translateType.FromMain.ordinal());
        records = Robolectric.buildActivity(RecordsActivity.class, intent).setup().get();
        list = records.findViewById(R.id.menu_listview);
    }

    @Test
    public void singlesAndMultiplesAreListedAndOpened() {
        // Opening the browser stores a last-viewed time, so the value must be above the 0 default.
        assertTrue(S.pref.getLong("PREF_RECORDS_LAST_VIEWED_TIME", 0) > 0);
        // Only the single book is listed at first, although two books exist.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lamp A", title(0));
        Saved.tap(list, 0);
        // Tapping a single row opens its saved measurement in recordsingle mode, with saveMode set
        // and the share button shown.
        SingleResultActivity result = Saved.open(records, SingleResultActivity.class);
        assertEquals("recordsingle", result.getIntent().getStringExtra("measurementMode"));
        assertTrue(result.getIntent().getBooleanExtra("saveMode", false));
        assertEquals(single.getId(), ((Measurement) result.getIntent().getParcelableExtra("measurement")).getId());
        assertEquals(View.VISIBLE, result.findViewById(R.id.btn_share).getVisibility());

        records.findViewById(R.id.center_segment).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bench set", title(0));
        Saved.tap(list, 0);
        RecordMultipleActivity multiple = Saved.open(records, RecordMultipleActivity.class);
        assertEquals("recordmultiple", multiple.getIntent().getStringExtra("measurementMode"));
        // After one left swipe the count text must read 2; the set holds two measurements.
        multiple.getOnSwipeTouchListener().onSwipeLeft();
        Meters.idle();
        assertEquals("2", ((TextView) multiple.findViewById(R.id.count_textview)).getText().toString());
    }

    @Test
    public void deletingABookInEditModeRemovesItsRecordsAndMeasurements() throws Exception {
        // The book id is read before the delete, because the measurement row it comes from is gone
        // afterwards.
        Long singleBook = bookOf(single);
        deleteFirstRow();
        Saved.assertGone(single);

        records.findViewById(R.id.center_segment).performClick();
        Long multipleBook = bookOf(first);
        assertNotNull(multipleBook);
        deleteFirstRow();
        Saved.assertGone(first);
        Saved.assertGone(second);
        for (Long book : new Long[] {singleBook, multipleBook}) {
            assertEquals(0, S.daoSession.getBookDao().queryBuilder().where(BookDao.Properties.Id.eq(book)).count());
            assertEquals(0, S.daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(book)).count());
        }
    }

    @Test
    public void anItemOfASetIsCopiedToASingleBookWhenNoRecordIsCurrent() throws Exception {
        // With the set's book current and no record current, retaking from a set item must copy it
        // into a new single-type book with the same product name.
        S.currentBook = S.daoSession.getBookDao().load(bookOf(first));
        S.currentRecord = null;
        Intent intent = Screens.intent(SingleResultActivity.class, "recordmultiplesingle")
                .putExtra("saveMode", true)
                .putExtra("title", "1st")
                .putExtra("selectedParameters", new ArrayList<String>())
                .putExtra("measurement", S.daoSession.getMeasurementDao().load(first.getId()));
        SingleResultActivity result = Screens.open(SingleResultActivity.class, intent);
        result.findViewById(R.id.btn_retake).performClick();
        Meters.until(result::isFinishing);
        Book copy = S.daoSession.getBookDao().queryBuilder().where(BookDao.Properties.ProductName.eq("Bench set"),
                BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeSingle.ordinal())).unique();
        Record record = S.daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(copy.getId())).unique();
        // The copied record takes the measurement's timestamp as its creation time, and the copy
        // holds exactly one measurement.
        assertEquals(first.getTimestamp(), record.getCreatedAt());
        assertEquals(1, S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.BookId.eq(copy.getId())).count());
    }

    @Test
    public void aTickInOneSegmentDeletesNothingInTheOther() throws Exception {
        // Edit mode ticks row 0 among the singles, then the delete runs while the sets are shown;
        // both books must survive.
        Saved.rightBarButton(records);
        Saved.tap(list, 0);
        records.findViewById(R.id.center_segment).performClick();
        records.findViewById(R.id.btn_delete_analyze).performClick();
        // The wait ends when the latest dialog closes rather than on a row count, because no row
        // is expected to go.
        Meters.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, S.daoSession.getBookDao().count());
    }

    private static Long bookOf(Measurement m) {
        return S.daoSession.getMeasurementDao().load(m.getId()).getBookId();
    }

    // Needs exactly one row in the shown segment, because it waits for the list to become empty.
    private void deleteFirstRow() throws Exception {
        Saved.rightBarButton(records);
        Saved.tap(list, 0);
        records.findViewById(R.id.btn_delete_analyze).performClick();
        Meters.until(() -> list.getAdapter().getCount() == 0);
    }

    // Builds the row's view fresh from the adapter and reads its cell title.
    private String title(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.cell_title_textview))
                .getText().toString();
    }
}
