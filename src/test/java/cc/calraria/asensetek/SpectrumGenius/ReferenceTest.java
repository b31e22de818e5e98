/*
 * Tests the reference-spectrum list of KnowledgeActivity. Opened from MainActivity, a choice sets
 * the global reference. Opened from ParameterChooserActivity, a choice sets only the local one. In
 * edit mode the list deletes a ticked imported file. A fourth test draws the chart of a built-in
 * curve and counts white pixels at its floor. Choices go through choose, which confirms on
 * ReferenceActivity and hands its result back to the list. The static fields selectedPAR_G,
 * selectedPAR_L and mIsChangeLocal carry over between tests, so they are reset after each one.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static cc.calraria.asensetek.SpectrumGenius.SettingsTest.click;
import static cc.calraria.asensetek.SpectrumGenius.SettingsTest.row;
import static cc.calraria.asensetek.SpectrumGenius.SettingsTest.title;
import static cc.calraria.asensetek.SpectrumGenius.Meters.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Choosing the global and a local reference spectrum, and deleting an imported one (J9). */
@RunWith(RobolectricTestRunner.class)
public class ReferenceTest {
    /**
     * Directory under external storage where writePar puts reference files and where the deletion
     * is checked.
     */
    private static File reference() {
        return new File(Environment.getExternalStorageDirectory(), "SpectrumGeniusAL/metadata/Reference");
    }

    @After
    public void backToTheStartChoice() {
        // These fields are static, so without this reset a choice made in one test would become
        // the start value of the next.
        SpectrumDataProcessor.selectedPAR_G = SpectrumDataProcessor.selectedPAR_L = 0;
        SpectrumDataProcessor.mIsChangeLocal = false;
    }

    @Test
    public void globalReferenceIsChosenFromTheListAndSaved() throws Exception {
        writePar("blue.par", "Blue lamp");
        SpectrumDataProcessor.selectedPAR_G = 0;
        S.pref.edit().putInt("PREF_CHECK_VERSION", S.pref.getInt("PREF_VERSION_CODE", 0)).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activity MainActivity started during setup, so the next call returns the one
        // that showKnowledge starts.
        shadowOf(main).getNextStartedActivity();
        main.showKnowledge(null);
        KnowledgeActivity knowledge = start(KnowledgeActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) knowledge.findViewById(R.id.listview);
        // Three built-in rows come before the imports: with one file written the list has 4 rows,
        // and the import is row 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("PAR 400-700 nm", title(row(list, 2)));
        assertEquals("Blue lamp", title(row(list, 3)));

        ReferenceActivity reference = choose(knowledge, list, 3);
        assertEquals("Note of Blue lamp", ((TextView) reference.findViewById(R.id.title_textview)).getText().toString());
        // A global choice updates the static index, stores the same 3 in PREF_SAVE_PARINDEX, and
        // closes the list.
        assertEquals(3, SpectrumDataProcessor.selectedPAR_G);
        assertEquals(3, S.pref.getInt("PREF_SAVE_PARINDEX", -1));
        assertTrue(knowledge.isFinishing());
    }

    @Test
    public void localReferenceChangesOnlyTheLocalChoice() throws Exception {
        SpectrumDataProcessor.selectedPAR_G = 0;
        SpectrumDataProcessor.selectedPAR_L = 0;
        S.pref.edit().putInt("PREF_SAVE_PARINDEX", 0).commit();
        Intent single = new Intent(RuntimeEnvironment.getApplication(), ParameterChooserActivity.class);
        single.putExtra("measurementMode", "single");
        ActivityController<ParameterChooserActivity> chooser =
                Robolectric.buildActivity(ParameterChooserActivity.class, single).setup();
        chooser.get().findViewById(R.id.ref_button).performClick();
        KnowledgeActivity knowledge = start(KnowledgeActivity.class, shadowOf(chooser.get()).getNextStartedActivity());
        ListView list = (ListView) knowledge.findViewById(R.id.listview);

        // Choosing row 1 in single mode changes only the local index; the global index and the
        // stored index stay at 0.
        choose(knowledge, list, 1);
        assertEquals(1, SpectrumDataProcessor.selectedPAR_L);
        assertEquals(0, SpectrumDataProcessor.selectedPAR_G);
        assertEquals(0, S.pref.getInt("PREF_SAVE_PARINDEX", -1));
        // Pausing and resuming the chooser makes it show the label of the new local choice.
        chooser.pause().resume();
        assertEquals("Ref.:McCree 1972 (growth chamber)",
                ((TextView) chooser.get().findViewById(R.id.ref_text)).getText().toString());
    }

    @Test
    public void editModeDeletesTheTickedImportedReference() throws Exception {
        writePar("a.par", "First import");
        writePar("b.par", "Second import");
        Util.LoadImportParData();             // as at the app's start: the list's edit button needs the imports known
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeActivity.class);
        intent.putExtra("parMode", "global");
        KnowledgeActivity knowledge = start(KnowledgeActivity.class, intent);
        ListView list = (ListView) knowledge.findViewById(R.id.listview);
        // With two imports the list has 5 rows, and rows 3 and 4 are the imports; the test reads
        // their order instead of assuming it.
        assertEquals(5, list.getAdapter().getCount());
        String kept = title(row(list, 3));
        String deleted = title(row(list, 4));

        // The right action bar button switches the list to edit mode, where rows can be ticked.
        knowledge.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        click(list, 2);                       // a built-in curve cannot be ticked away
        click(list, 4);
        knowledge.findViewById(R.id.delete_btn).performClick();
        until(() -> list.getAdapter().getCount() == 4);
        assertEquals(kept, title(row(list, 3)));
        assertEquals(1, reference().list().length);
        // The file that must be gone follows from the ticked title: a name starting with First was
        // written to a.par.
        assertFalse(new File(reference(), deleted.startsWith("First") ? "a.par" : "b.par").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void referenceChartDrawsNothingButTheCurveAlongItsFloor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferenceActivity.class)
                .putExtra("selectedParameters", 2);   // PAR 400-700 nm: flat at the top from 400 to 700 nm
        ReferenceActivity reference = Robolectric.buildActivity(ReferenceActivity.class, intent).setup().get();
        Meters.idle();
        Bitmap chart = ((BitmapDrawable) ((ImageView) reference.findViewById(R.id.imageview)).getDrawable()).getBitmap();
        int w = chart.getWidth(), h = chart.getHeight();
        int x = (int) ((w - 120 - w * 2 / 320) * (2 * (550 - 380) + 1) / 802.0 * 0.9 + 120);   // 550 nm
        int floor = h - h * 26 / 336 - 22;
        int white = 0;                        // under the curve only the frame's bottom edge is white
        // Scans 15 rows, from 8 above the floor row to 6 below it. A pixel counts as white when
        // both its red and alpha values exceed 200, and at most 2 such rows may appear.
        for (int y = floor - 8; y <= floor + 6; y++) {
            if (Color.red(chart.getPixel(x, y)) > 200 && Color.alpha(chart.getPixel(x, y)) > 200) white++;
        }
        assertTrue("white rows at the floor: " + white, white <= 2);
    }

    /** Taps a row, confirms on the reference screen, and hands its result back to the list. */
    private static ReferenceActivity choose(KnowledgeActivity knowledge, ListView list, int position) {
        // Opening a reference must use request code 2; nextStep(null) confirms the choice and
        // finishes ReferenceActivity.
        click(list, position);
        ShadowActivity.IntentForResult next = shadowOf(knowledge).getNextStartedActivityForResult();
        assertEquals(2, next.requestCode);
        ReferenceActivity reference = start(ReferenceActivity.class, next.intent);
        reference.nextStep(null);
        assertTrue(reference.isFinishing());
        // The result is passed back by hand, so the list applies the choice as it would when the
        // reference screen returns.
        shadowOf(knowledge).receiveResult(next.intent, shadowOf(reference).getResultCode(),
                shadowOf(reference).getResultIntent());
        return reference;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Checks that the intent targets the expected class before building that screen from it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A reference file in the form ImportDataActivity accepts (it passes CheckFileSpec). */
    static void writePar(String file, String name) throws Exception {
        // The name and note lines come first; ReferenceActivity shows the note as its title, for
        // example "Note of Blue lamp".
        StringBuilder text = new StringBuilder("Reference Name," + name + "\nReference Note,Note of " + name
                + "\nReference Spectrum,380,0.0\n");
        // The spectrum runs from 380 to 780 nm in 401 points: 0.0 at 380, 1.0 from 381 to 499, and
        // 0.1 from 500 on.
        for (int nm = 381; nm <= 780; nm++) text.append(nm).append(',').append(nm < 500 ? 1.0 : 0.1).append('\n');
        SettingsTest.write(new File(reference(), file), text.toString());
    }
}
