/*
 * Drives the diary screens under Robolectric with the meter Bluetooth classes shadowed: books are
 * made through the ContinuousParameterChooserActivity form, listed and opened from DailyActivity,
 * then filled, charted and pruned in RecordsActivity. The tests share static state in S
 * (currentBook, currentRecord, pref, daoSession) and lean on the Saved and Meters helpers, so each
 * test first clears the current book and record. newDiary fills the form through enterDiary and
 * reads the new book back from S.currentBook, and diary starts RecordsActivity with the same extra
 * DailyActivity sends. assertWarning checks the latest alert's message and dismisses it, so the
 * next check must find a new dialog.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;

/** J17 diary books (DailyActivity, ContinuousParameterChooserActivity) and J18 diary detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class DiaryTest {
    @Before
    public void noBookYet() {
        // S is static and keeps whatever book or record the previous test left, so both are
        // cleared; otherwise the assertNull checks and the book comparisons would depend on test
        // order.
        S.currentBook = null;
        S.currentRecord = null;
    }

    @Test
    public void diaryIsAddedListedOpenedAndDeleted() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and the add
        // button exist before the click.
        ActivityController<DailyActivity> controller = Robolectric.buildActivity(DailyActivity.class).setup();
        DailyActivity daily = controller.get();
        daily.findViewById(R.id.addnewdaily_textview).performClick();
        // Saved.open builds the activity that the click started from daily, so the form tested is
        // the one DailyActivity launched.
        ContinuousParameterChooserActivity add = Saved.open(daily, ContinuousParameterChooserActivity.class);
        enterDiary(add, "Tomato bench", true);
        // With both a name and a date, nextStep saves the book and finishes the form.
        assertTrue(add.isFinishing());

        Book book = S.currentBook;
        assertEquals("Tomato bench", book.getName());
        assertEquals(DailyActivity.bookType.MTypeDiary.ordinal(), book.getBookType().intValue());
        // DatePicker months are zero-based, so the month argument passed in enterDiary is one less
        // than the month this pattern prints.
        assertEquals("2024/03/05", new SimpleDateFormat("yyyy/MM/dd").format(book.getCreatedAt()));

        // Pausing and resuming makes DailyActivity reload its list, which is how the book saved in
        // the other activity reaches the adapter.
        controller.pause().resume();
        final ListView list = daily.findViewById(R.id.menu_listview);
        assertEquals(1, list.getAdapter().getCount());
        // Outside edit mode a row tap opens the book: it starts RecordsActivity with the FromDiary
        // type and makes the tapped book current, as the next three checks confirm.
        Saved.tap(list, 0);
        Intent records = shadowOf(daily).getNextStartedActivity();
        assertEquals(RecordsActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(RecordsActivity.translateType.FromDiary.ordinal(), records.getIntExtra("translateToRecord", -1));
        assertEquals(book.getId(), S.currentBook.getId());

        Measurement m = Saved.measure();
        // A record with a measurement is put into the book so that deleting the book can be shown
        // to remove them as well.
        Saved.save("daily", "Day one", m);
        // The right bar button switches the list into edit mode; the row is then tapped and the
        // add button pressed, after which the list must empty.
        Saved.rightBarButton(daily);
        Saved.tap(list, 0);
        daily.findViewById(R.id.addnewdaily_textview).performClick();
        // Meters.until polls the condition because the list empties some time after the click
        // returns.
        Meters.until(() -> list.getAdapter().getCount() == 0);
        // Zero books and zero records, plus assertGone for the measurement, show that deletion
        // covers every level the book owned.
        assertEquals(0, S.daoSession.getBookDao().count());
        assertEquals(0, S.daoSession.getRecordDao().count());
        Saved.assertGone(m);
    }

    @Test
    public void diaryNeedsANameAndAStartDate() {
        // Committed before the activity is built, so the form finds the value when it is created.
        S.pref.edit().putString("PREF_DEFAULT_CONTINUOUS_PARAMS", "0:3").commit();  // a saved parameter choice
        ContinuousParameterChooserActivity add = Robolectric.buildActivity(ContinuousParameterChooserActivity.class).setup().get();
        // nextStep is called directly with a null View, as a click handler would call it; with an
        // empty name the name warning comes first.
        add.nextStep(null);
        assertWarning(add.getString(R.string.message_enter_daily_name));

        // With a name but no date the date warning follows, and neither attempt may store a book
        // or set S.currentBook.
        enterDiary(add, "No date yet", false);
        assertWarning(add.getString(R.string.message_enter_daily_date));
        assertEquals(0, S.daoSession.getBookDao().count());
        assertNull(S.currentBook);
    }

    @Test
    public void measurementIsSavedIntoTheDiaryAndListed() throws Exception {
        // A connected meter is needed for the measure button to take a reading.
        Saved.connect();
        Book book = newDiary("Lettuce");
        ActivityController<RecordsActivity> controller = diary();
        RecordsActivity records = controller.get();
        records.findViewById(R.id.btn_measure).performClick();
        final BacklightSubtractionActivity backlight = Saved.open(records, BacklightSubtractionActivity.class);
        // The mode string "daily" is handed from RecordsActivity to the backlight screen and then
        // on to the result screen, checked at each step.
        assertEquals("daily", backlight.getIntent().getStringExtra("measurementMode"));
        backlight.findViewById(R.id.main_button_imageview).performClick();
        // The reading finishes asynchronously, so the test polls until the backlight screen has
        // started its next activity.
        Meters.until(() -> shadowOf(backlight).peekNextStartedActivity() != null);
        SingleResultActivity result = Saved.open(backlight, SingleResultActivity.class);
        assertEquals("daily", result.getIntent().getStringExtra("measurementMode"));
        result.findViewById(R.id.btn_save).performClick();
        final SaveResultActivity save = Saved.open(result, SaveResultActivity.class);
        ((EditText) save.findViewById(R.id.input_product_name)).setText("Day one");
        save.findViewById(R.id.btn_save).performClick();
        // Saving also completes later than the click, so the test waits for the save screen to
        // finish.
        Meters.until(() -> save.isFinishing());

        // unique() returns the single record for this book and throws if the query matches more
        // than one.
        Record record = S.daoSession.getRecordDao().queryBuilder()
                .where(RecordDao.Properties.BookId.eq(book.getId())).unique();
        assertEquals("Day one", record.getProductName());
        Measurement m = S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique();
        // The measurement carries the book id as well as the record id.
        assertEquals(book.getId(), m.getBookId());
        // Pause and resume make RecordsActivity reload, so the saved record shows up as the only
        // row.
        controller.pause().resume();
        ListView list = records.findViewById(R.id.menu_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Day one", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.cell_title_textview)).getText().toString());
    }

    @Test
    public void diaryRecordsAreChartedForTheChosenParameter() throws Exception {
        newDiary("Basil");
        Measurement morning = Saved.measure();
        Saved.save("daily", "Morning", morning);
        Saved.save("daily", "Evening", Saved.measure());
        RecordsActivity records = diary().get();
        records.findViewById(R.id.btn_delete_analyze).performClick();
        ParameterChooserActivity chooser = Saved.open(records, ParameterChooserActivity.class);
        // Tapping the first row chooses S.myKeys[0], which the title check below confirms.
        Saved.tap((ListView) chooser.findViewById(R.id.measure_listview), 0);
        AnalyzeResultActivity analyze = Saved.open(chooser, AnalyzeResultActivity.class);

        // The expected value is computed here with callCaculatePPFD on the morning measurement;
        // the seek label must equal element 1 of this 28-slot array, printed with four decimals.
        double[] ppfd = new double[28];
        SpectrumDataProcessor.callCaculatePPFD(morning, ppfd, new double[SpectrumDataProcessor.FULL_WAVE_LENGTH],
                new double[SpectrumDataProcessor.FULL_WAVE_LENGTH]);
        assertEquals(String.format("%.4f", ppfd[1]), text(analyze, R.id.show_seek_value));
        assertEquals(S.localizedNameForParam(analyze, S.myKeys[0]), text(analyze, R.id.textView1));
        assertNotNull(((ImageView) analyze.findViewById(R.id.imageview)).getDrawable());

        // The series grows to three, the last is marked, then it shrinks to one.
        analyze.updateMeasurements(new ArrayList<Measurement>(Arrays.asList(morning, morning, morning)));
        ((SeekBar) analyze.findViewById(R.id.seekbar)).setProgress(999);
        // Progress was set to 999, beyond the end of a three-item series; after the series shrinks
        // to one, the label must again show that one measurement's value.
        analyze.updateMeasurements(new ArrayList<Measurement>(Arrays.asList(morning)));
        assertEquals(String.format("%.4f", ppfd[1]), text(analyze, R.id.show_seek_value));
    }

    @Test
    public void diaryRecordOpensAndIsDeletedInEditMode() throws Exception {
        Book book = newDiary("Pepper");
        Measurement m = Saved.measure();
        Saved.save("daily", "Noon", m);
        final RecordsActivity records = diary().get();
        final ListView list = records.findViewById(R.id.menu_listview);
        // Outside edit mode a record tap opens SingleResultActivity in saveMode, in daily mode and
        // with the record's measurement parcelled in.
        Saved.tap(list, 0);
        SingleResultActivity single = Saved.open(records, SingleResultActivity.class);
        assertEquals("daily", single.getIntent().getStringExtra("measurementMode"));
        assertTrue(single.getIntent().getBooleanExtra("saveMode", false));
        assertEquals(m.getId(), ((Measurement) single.getIntent().getParcelableExtra("measurement")).getId());

        // In edit mode the row tap selects the record and btn_delete_analyze deletes it instead of
        // analysing.
        Saved.rightBarButton(records);
        Saved.tap(list, 0);
        records.findViewById(R.id.btn_delete_analyze).performClick();
        // Deletion completes after the click, so the list count is polled before the database is
        // checked.
        Meters.until(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, S.daoSession.getRecordDao().queryBuilder()
                .where(RecordDao.Properties.BookId.eq(book.getId())).count());
        Saved.assertGone(m);
    }

    @Test
    public void analysisNeedsTwoDiaryRecords() throws Exception {
        // A diary holding one record is one short of the two the analysis needs.
        newDiary("Mint");
        Saved.save("daily", "Only one", Saved.measure());
        RecordsActivity records = diary().get();
        records.findViewById(R.id.btn_delete_analyze).performClick();
        assertWarning(records.getString(R.string.message_daily_record_check));
        // A null next activity shows the warning replaced the start of the parameter chooser.
        assertNull(shadowOf(records).getNextStartedActivity());
    }

    private static Book newDiary(String name) {
        // The form's save sets S.currentBook, so the new book is read from there.
        enterDiary(Robolectric.buildActivity(ContinuousParameterChooserActivity.class).setup().get(), name, true);
        return S.currentBook;
    }

    /** RecordsActivity for S.currentBook, started as DailyActivity starts it. */
    private static ActivityController<RecordsActivity> diary() {
        // The FromDiary extra matches what the first test saw DailyActivity send when a book is
        // opened.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordsActivity.class)
                .putExtra("translateToRecord", RecordsActivity.translateType.FromDiary.ordinal());
        ActivityController<RecordsActivity> controller = Robolectric.buildActivity(RecordsActivity.class, intent).setup();
        // Pending work is run before the controller is returned, so callers read the loaded
        // screen.
        Meters.idle();
        return controller;
    }

    static String text(android.app.Activity activity, int id) {
        // Package-private helper returning a TextView's text as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void enterDiary(ContinuousParameterChooserActivity add, String name, boolean withDate) {
        EditText nameField = add.findViewById(R.id.input_book_name);
        nameField.requestFocus();
        nameField.setText(name);
        if (withDate) {
            add.findViewById(R.id.input_start_day).performClick();
            // The start-day field opens a DatePickerDialog, taken here as the latest dialog shown.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Month 2 is the third month, since DatePicker months count from zero.
            picker.updateDate(2024, 2, 5);
            // The positive button fires the date-set callback, and idling lets the field update
            // before nextStep reads it.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Meters.idle();
        }
        // nextStep runs whether or not a date was set, so callers can test the missing-date
        // warning.
        add.nextStep(null);
        Meters.idle();
    }

    static void assertWarning(String message) {
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Dismissing matters because getLatestDialog still returns this dialog afterwards; a later
        // call that finds no new one then fails on isShowing instead of matching this message
        // again.
        dialog.dismiss();
    }
}
