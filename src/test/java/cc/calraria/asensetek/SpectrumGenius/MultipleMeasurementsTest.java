/*
 * Tests multi-measurement sessions, analysis of one parameter across measurements, the related
 * charts and statistics screens, and reference and page state. Before each test, a StandInMeter is
 * connected and the static state in S and SpectrumDataProcessor is reset so that earlier tests
 * cannot leak into it. Tests either drive the real screens through Screens.open, next and started,
 * or build measurements directly with measured() and pass them to a screen as intent extras. They
 * then check counts shown on screen, database rows through S.daoSession, chart fragments, colours,
 * pixels and matrix values.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.LineChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMeter;

/** J15 several measurements in one session, J16 one parameter analysed across them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class MultipleMeasurementsTest {
    // The meter connected for the current test. setLight changes what its next measurement
    // returns.
    private StandInMeter mStandIn;

    @Before
    public void connect() throws InterruptedException {
        mStandIn = Meters.connect("LPE-00000001");
        // Clears any book left in the static by an earlier test, so saving starts from no book.
        S.currentBook = null;
        SpectrumDataProcessor.mIsChangeLocal = false;
        // Resets the local PAR selection to the global one.
        // anImportedReferenceIsShownAfterTheLabel changes it.
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
    }

    // Reads a TextView's text by id below the given root view.
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Parses the measurement count shown on the results screen. Text that is not an integer fails
    // with NumberFormatException.
    private static int count(MultipleResultsActivity results) {
        return Integer.parseInt(text(results.findViewById(android.R.id.content), R.id.count_textview));
    }

    // Sets the light level, taps measure and waits for the count to grow. The count must grow by
    // exactly one, for example from 1 to 2, so a double-counted measurement fails.
    private void measureAgain(MultipleResultsActivity results, double light) throws Exception {
        mStandIn.setLight(light, 380, 780);
        int before = count(results);
        results.findViewById(R.id.btn_measure).performClick();
        Meters.until(() -> count(results) > before);
        assertEquals(before + 1, count(results));
    }

    @Test
    public void measurementsAreTakenListedDeletedAndSavedAsOneBook() throws Exception {
        ParameterChooserActivity chooser = Screens.open(ParameterChooserActivity.class,
                Screens.intent(ParameterChooserActivity.class, "multiple"));
        // Goes from chooser to backlight to results. The results screen already holds one
        // measurement, so after the two measureAgain calls there are three rows.
        chooser.findViewById(R.id.nextbutton).performClick();
        BacklightSubtractionActivity backlight = Screens.next(chooser, BacklightSubtractionActivity.class);
        backlight.findViewById(R.id.main_button_imageview).performClick();
        MultipleResultsActivity results = Screens.next(backlight, MultipleResultsActivity.class);
        measureAgain(results, 0.5);
        measureAgain(results, 0.25);

        ListView list = results.findViewById(R.id.listview);
        // Position 1 opens the second measurement on its own, in "multiplesingle" mode with the
        // title "2nd".
        list.performItemClick(null, 1, 1);
        Intent second = Screens.started(results, SingleResultActivity.class);
        assertEquals("multiplesingle", second.getStringExtra("measurementMode"));
        assertEquals("2nd", second.getStringExtra("title"));

        // Edit mode: the third is ticked and deleted, with its stored points.
        results.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        // In edit mode, tapping position 2 ticks the third measurement for deletion.
        list.performItemClick(null, 2, 2);
        Meters.idle();
        // Row and point counts are taken before deleting, so the assertions below can check exact
        // differences.
        long rows = S.daoSession.getMeasurementDao().count();
        long points = S.daoSession.getSpectrumPointDao().count();
        List<Runnable> work = new ArrayList<Runnable>();
        // Captures the AsyncTask's work instead of running it, so the deletion can run on a thread
        // of the test's own at a chosen moment. The executor is reset straight after so later
        // tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        results.findViewById(R.id.btn_delete).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The deletion runs and finishes off the UI thread before the list is redrawn, so the
        // database rows are gone while the list still shows them.
        Thread worker = new Thread(work.get(0));
        worker.start();
        worker.join();
        // Redrawn while the rows go: the third is there until the UI thread drops it.
        assertEquals("3 rd", text(list.getAdapter().getView(2, null, list), R.id.cell_title_textview));
        // Waits for the UI thread to apply the deletion's result to the count.
        Meters.until(() -> count(results) == 2);
        assertEquals(2, count(results));
        assertEquals(rows - 1, S.daoSession.getMeasurementDao().count());
        // One measurement's points are exactly 401 rows. Deleting the third must remove them all
        // and nothing else.
        assertEquals(points - 401, S.daoSession.getSpectrumPointDao().count());

        // The second tap on the right button leaves edit mode before analyze is pressed.
        results.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        results.findViewById(R.id.btn_analyze).performClick();
        Intent analyze = Screens.started(results, ParameterChooserActivity.class);
        // Only the two measurements kept after the deletion are passed on to analysis.
        Parcelable[] kept = analyze.getParcelableArrayExtra("measurements");
        assertEquals(2, kept.length);
        ParameterChooserActivity analyzeChooser = Screens.open(ParameterChooserActivity.class, analyze);
        analyzeChooser.findViewById(R.id.nextbutton).performClick();
        SaveResultActivity save = Screens.next(analyzeChooser, SaveResultActivity.class);
        ((EditText) save.findViewById(R.id.input_product_name)).setText("Row A");
        save.findViewById(R.id.btn_save).performClick();
        // After saving, the app starts a new multiple session at BacklightSubtractionActivity.
        Intent again = Screens.started(save, BacklightSubtractionActivity.class);
        assertEquals("multiple", again.getStringExtra("measurementMode"));

        // unique() expects at most one book named "Row A" and throws if there are more.
        Book book = S.daoSession.getBookDao().queryBuilder()
                .where(BookDao.Properties.ProductName.eq("Row A")).unique();
        // The book type is stored as the ordinal of DailyActivity.bookType, as an Integer.
        assertEquals(Integer.valueOf(DailyActivity.bookType.MTypeMultiple.ordinal()), book.getBookType());
        List<Record> records = S.daoSession.getRecordDao().queryBuilder()
                .where(RecordDao.Properties.BookId.eq(book.getId())).list();
        // Both kept measurements are saved under the new book, each with a record.
        assertEquals(2, records.size());
        List<Measurement> saved = S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.BookId.eq(book.getId())).list();
        assertEquals(2, saved.size());
    }

    // Takes one measurement straight from the current meter with automatic integration time,
    // bypassing the screens, and returns it once the answer arrives.
    private Measurement measured(double light) throws InterruptedException {
        mStandIn.setLight(light, 380, 780);
        Meters.Answer<Measurement> answer = new Meters.Answer<Measurement>();
        S.meterManager.currentMeter().takeMeasurement(Meters.HANDLER, SpectrumMeter.AUTO_INTEGRATION_TIME,
                false, false, false, answer);
        return Meters.await(answer).value;
    }

    @Test
    public void oneParameterIsComparedAcrossTheMeasurements() throws Exception {
        // As MultipleResultsActivity.analyze_multiple opens the chooser.
        Intent intent = Screens.intent(ParameterChooserActivity.class, "multipleAnalyze")
                .putExtra("measurements", new Measurement[] {measured(0.5), measured(1), measured(0.25)});
        // Opened as MultipleResultsActivity's analyze step does, with the three measurements at
        // light 0.5, 1 and 0.25.
        ParameterChooserActivity chooser = Screens.open(ParameterChooserActivity.class, intent);
        ListView parameters = chooser.findViewById(R.id.measure_listview);
        // The parameter row is found by its position in S.myKeys, so reordering the keys keeps
        // this working.
        parameters.performItemClick(null, Arrays.asList(S.myKeys).indexOf("Illuminance"), 0);
        MultipleAnalyzeResultActivity analysis = Screens.next(chooser, MultipleAnalyzeResultActivity.class);

        // The expected values are fractions of lux(): min 0.25, max 1, and average (0.5 + 1 +
        // 0.25) / 3 ≈ 0.5833. Each is allowed 2% of lux().
        double lux = mStandIn.lux();
        assertEquals(0.25 * lux, Double.parseDouble(text(analysis.findViewById(android.R.id.content), R.id.min_textV)), 0.02 * lux);
        assertEquals(0.5833 * lux, Double.parseDouble(text(analysis.findViewById(android.R.id.content), R.id.avg_textV)), 0.02 * lux);
        assertEquals(lux, Double.parseDouble(text(analysis.findViewById(android.R.id.content), R.id.max_textV)), 0.02 * lux);
        ListView rows = analysis.findViewById(R.id.multiAlistView);
        // Rows follow measurement order, so row 1 is the light-1 measurement and row 2 the
        // light-0.25 one.
        View brightest = rows.getAdapter().getView(1, null, rows);
        View dimmest = rows.getAdapter().getView(2, null, rows);
        // The highest value is shown in red and the lowest in blue.
        assertEquals(Color.RED, ((TextView) brightest.findViewById(R.id.cell_detail_textview)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) dimmest.findViewById(R.id.cell_detail_textview)).getCurrentTextColor());

        // The CIE keys show the chart with the points instead.
        parameters.performItemClick(null, Arrays.asList(S.myKeys).indexOf("CIE1931"), 0);
        MultipleAnalyzeResultActivity cie = Screens.next(chooser, MultipleAnalyzeResultActivity.class);
        // Lets the chart fragment's view and its posted work run before it is read.
        Meters.idle();
        Fragment chart = cie.getFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(chart instanceof CIE1931GraphFragment);
        // The first point's x is expected to start with "x:0.31".
        assertTrue(text(chart.getView(), R.id.action_textview).startsWith("x:0.31"));
        assertDragMovesTheImage(chart);

        // The CIE1976 key goes through the same screen but must show the CIE1976 fragment.
        parameters.performItemClick(null, Arrays.asList(S.myKeys).indexOf("CIE1976"), 0);
        MultipleAnalyzeResultActivity cie1976 = Screens.next(chooser, MultipleAnalyzeResultActivity.class);
        Meters.idle();
        chart = cie1976.getFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(chart instanceof CIE1976GraphFragment);
        assertDragMovesTheImage(chart);
    }

    /** A finger put down on the chart image and moved 20 px right and 15 px down moves the image so. */
    private static void assertDragMovesTheImage(Fragment chart) {
        // The finger goes down at (10,10) and moves to (30,25), a change of 20 and 15 px.
        ImageView image = chart.getView().findViewById(R.id.imageview);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 25, 0));
        float[] values = new float[9];
        // A translation equal to the drag, 20 and 15, means the image matrix started at zero
        // translation and followed the finger one to one.
        image.getImageMatrix().getValues(values);
        assertEquals(20f, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(15f, values[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void continuousChartKeepsItsMeasurementsWhenItsViewIsMadeAgain() throws Exception {
        // Two measurements for the CCT chart, with the save button hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContinuousResultActivity.class)
                .putStringArrayListExtra("selectedParameters", new ArrayList<String>(Arrays.asList("CCT")))
                .putExtra("hideSaveButton", true)
                .putExtra("measurements", new Measurement[] {measured(0.5), measured(1)});
        ContinuousResultActivity results = Screens.open(ContinuousResultActivity.class, intent);
        android.app.FragmentManager fragments = results.getFragmentManager();
        Fragment chart = fragments.findFragmentById(R.id.frame_layout);
        // Detaching and reattaching destroys and rebuilds the fragment's view while keeping the
        // fragment. The detach is executed before the attach so the two are not merged.
        fragments.beginTransaction().detach(chart).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(chart).commit();
        // Runs the attach so the new view exists before it is read.
        Meters.idle();

        // Two measurements: the far end of the bar's first half is the 2nd, not a 3rd.
        ((SeekBar) chart.getView().findViewById(R.id.seekbar)).setProgress(600);
        // The label shows that the rebuilt view still sees the two measurements.
        assertEquals("2nd result", text(chart.getView(), R.id.ordial_textview));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filledLineChartKeepsItsWhiteLineAndTextVisible() {
        // Three points all at 5 with the y-axis maximum at 10 give a filled area under a flat
        // line.
        LineChart chart = new LineChart(400, 400, new TwoDimentionalChartDataSource() {
            @Override public int numberOfDataPoints(Chart c) { return 3; }
            @Override public double valueAtIndex(Chart c, int i) { return 5; }
        }, "Max", "Avg", "Min", null, null);
        chart.mFill = true;
        chart.maxYValue = 10;
        chart.reloadData();
        // NATIVE graphics mode makes draw() paint real pixels, so the colour in the corner can be
        // read.
        Bitmap image = chart.draw();
        // The top-left corner must not be pure white.
        assertTrue(Color.WHITE != image.getPixel(1, 1));
    }

    @Test
    public void statisticsOpenWhenNoChosenParameterHasASingleValue() throws Exception {
        // Only "Spectrum" and "R1~R15" are chosen. The screen must open with an empty list rather
        // than fail.
        Intent intent = Screens.intent(StatisticsActivity.class, "multiple")
                .putExtra("measurements", new Measurement[] {measured(1)})
                .putExtra("selectedParameters", new ArrayList<String>(Arrays.asList("Spectrum", "R1~R15")));
        StatisticsActivity statistics = Screens.open(StatisticsActivity.class, intent);
        ListView rows = statistics.findViewById(R.id.listview);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void anImportedReferenceIsShownAfterTheLabel() throws Exception {
        // Writes and loads an imported reference file named a.par and selects it as the local PAR.
        ReferenceTest.writePar("a.par", "A");
        Util.LoadImportParData();
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.GetSampleNumber();
        Intent intent = Screens.intent(MultipleAnalyzeResultActivity.class, "multipleAnalyze")
                .putExtra("measurements", new Measurement[] {measured(1)})
                .putExtra("translateToAnalyze", "YPFD (380 - 780 nm)");
        MultipleAnalyzeResultActivity analysis = Screens.open(MultipleAnalyzeResultActivity.class, intent);
        // The label shows the reference by its file name without the .par extension.
        assertEquals(Screens.string(R.string.label_ref) + ":a", text(analysis.findViewById(android.R.id.content), R.id.ref_text));
    }

    @Test
    public void pagedScreensKeepTheirPageWhenRecreated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class)
                .putExtra("measurements", new Measurement[] {measured(0.5), measured(1)})
                .putStringArrayListExtra("selectedParameters", new ArrayList<String>(Arrays.asList("CCT", "CIE1931")));
        // setup() takes the activity through create, start and resume before the page is changed.
        ActivityController<StatisticsActivity> statistics = Robolectric.buildActivity(StatisticsActivity.class, intent).setup();
        // Moves to the second selected parameter, CIE1931, before recreating.
        statistics.get().showNextPage(null);
        assertTrue(pageAfterRecreate(statistics) instanceof CIE1931GraphFragment);

        // Reuses the same extras for ContinuousResultActivity, whose second page carries the key
        // "CIE1931x" in its arguments.
        intent.setClass(RuntimeEnvironment.getApplication(), ContinuousResultActivity.class).putExtra("hideSaveButton", true);
        ActivityController<ContinuousResultActivity> continuous = Robolectric.buildActivity(ContinuousResultActivity.class, intent).setup();
        continuous.get().showNextPage(null);
        assertEquals("CIE1931x", pageAfterRecreate(continuous).getArguments().getString("key"));
    }

    /** Recreates the screen as a rotation does and returns its one page. */
    private static Fragment pageAfterRecreate(ActivityController<?> controller) {
        // Commits the pending page change before recreating, so the saved state holds the new
        // page.
        Meters.idle();
        controller.recreate();
        Meters.idle();
        List<Fragment> pages = controller.get().getFragmentManager().getFragments();
        // Exactly one fragment must remain after recreating, so a restored page plus a fresh first
        // page fails the test.
        assertEquals(1, pages.size());
        return pages.get(0);
    }
}
