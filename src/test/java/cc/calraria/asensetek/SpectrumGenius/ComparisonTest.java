/*
 * Robolectric tests of comparing saved measurements on the choose-record screen. Setup saves three
 * measurements and builds that screen. Tapping a row opens the single result screen in comparison
 * mode. Ticking row checkboxes picks measurements, and nextStep either shows an error toast or
 * starts the result screen with the two picks. The result screen is checked page by page, down to
 * the summary list's lux row.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;

/** J20 comparing two saved singles: ComparisonChooseRecordActivity → ComparisonResultActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class ComparisonTest {
    // Indexed like the list rows: saved[i] is expected at row i, titled with the i-th letter.
    private final Measurement[] saved = new Measurement[3];
    private ComparisonChooseRecordActivity choose;
    private ListView list;

    @Before
    public void threeSavedSingles() throws Exception {
        for (int i = 0; i < saved.length; i++) {
            saved[i] = Saved.measure();
            // Both are cleared before every one of the three saves.
            S.currentBook = null;
            S.currentRecord = null;
            // For i = 0, 1, 2 the cast gives the titles Lamp A, Lamp B and Lamp C, which the
            // result page checks later.
            Saved.save("single", "Lamp " + (char) ('A' + i), saved[i]);
        }
        choose = Robolectric.buildActivity(ComparisonChooseRecordActivity.class).setup().get();
        list = choose.findViewById(R.id.listview);
    }

    @Test
    public void twoTickedSinglesAreComparedPageByPage() {
        assertEquals(3, list.getAdapter().getCount());
        // A plain tap on row 1, not a tick, must open the single result for saved[1], in
        // comparison mode and with its save button gone.
        Saved.tap(list, 1);
        SingleResultActivity single = Saved.open(choose, SingleResultActivity.class);
        assertEquals("comparison", single.getIntent().getStringExtra("measurementMode"));
        assertEquals(saved[1].getId(), ((Measurement) single.getIntent().getParcelableExtra("measurement")).getId());
        assertEquals(View.GONE, single.findViewById(R.id.btn_save).getVisibility());

        // Rows 0 and 2 are ticked, so the intent must carry saved[0] then saved[2].
        tick(0);
        tick(2);
        choose.nextStep(null);
        Intent intent = shadowOf(choose).peekNextStartedActivity();
        assertCompared(intent, saved[0], saved[2]);

        ComparisonResultActivity result = Saved.open(choose, ComparisonResultActivity.class);
        View page = result.getFragmentManager().findFragmentById(R.id.frame_layout).getView();
        assertEquals("Lamp A", text(page, R.id.first_title_textview));
        assertEquals("Lamp C", text(page, R.id.second_title_textview));
        assertNotNull(((ImageView) page.findViewById(R.id.imageview)).getDrawable());

        // Three page turns lead to the page whose list holds the summary parameters; its title
        // must still name the first measurement.
        for (int i = 0; i < 3; i++) result.showNextPage(null);
        Meters.idle();
        page = result.getFragmentManager().findFragmentById(R.id.frame_layout).getView();
        assertEquals("Lamp A", text(page, R.id.first_title_textview));
        ListView summary = page.findViewById(R.id.listview);
        // Row 9 of the summary must show entry 9 of the comparison parameter list. The test treats
        // that entry as the lux key, since both cells are checked against each measurement's
        // getLux value.
        View luxRow = summary.getAdapter().getView(9, null, summary);
        String lux = S.getSummaryComparisonParameters()[9];
        assertEquals(S.localizedNameForParam(result, lux), text(luxRow, R.id.cell_title_textview));
        assertEquals(S.formattedStringForKey(result, lux, saved[0].getLux()), text(luxRow, R.id.first_cell_detail_textview));
        assertEquals(S.formattedStringForKey(result, lux, saved[2].getLux()), text(luxRow, R.id.second_cell_detail_textview));
    }

    @Test
    public void comparisonNeedsExactlyTwoAndAThirdTickDropsTheOldest() {
        tick(0);
        choose.nextStep(null);
        // With only row 0 ticked, nextStep must show the error toast and start nothing.
        assertEquals(choose.getString(R.string.error_failed_to_comparison), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        // Row 0 is still ticked, so ticking 1 and 2 makes three and drops row 0, the oldest,
        // leaving rows 1 and 2.
        tick(1);
        tick(2);
        choose.nextStep(null);
        assertCompared(shadowOf(choose).getNextStartedActivity(), saved[1], saved[2]);

        // A pick taken back is not the oldest: row 0 is, and the next third tick drops it.
        tick(0);
        // Trace from rows 1 and 2: tick 0 drops 1, leaving 2 and 0; tick 1 drops 2, leaving 0 and
        // 1; the second tick 1 takes 1 back, leaving 0; tick 2 gives 0 and 2; the last tick 1
        // drops 0, leaving 2 and 1.
        tick(1);
        tick(1);
        tick(2);
        tick(1);
        choose.nextStep(null);
        // saved[1] is expected first although row 2 was ticked before row 1.
        assertCompared(shadowOf(choose).getNextStartedActivity(), saved[1], saved[2]);
    }

    private void tick(int row) {
        // Each tick builds a fresh row view from the adapter and clicks its checkbox there.
        list.getAdapter().getView(row, null, list).findViewById(R.id.cell_checkbox_comparison).performClick();
        Meters.idle();
    }

    private static void assertCompared(Intent intent, Measurement first, Measurement second) {
        assertEquals(ComparisonResultActivity.class.getName(), intent.getComponent().getClassName());
        Parcelable[] compared = intent.getParcelableArrayExtra("measurements");
        // Exactly two measurements are expected, matched by id in the given order.
        assertEquals(2, compared.length);
        assertEquals(first.getId(), ((Measurement) compared[0]).getId());
        assertEquals(second.getId(), ((Measurement) compared[1]).getId());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
