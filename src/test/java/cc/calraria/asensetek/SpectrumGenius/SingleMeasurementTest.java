/*
 * Drives the single-measurement flow through the app's screens against the StandInMeter connected
 * before each test, then checks what the result intent carries, what the database stores and what
 * the result pages show. measure() walks the chooser, the optional background step and the
 * measuring step, and returns the intent that would start SingleResultActivity. page() reads the
 * fragment that activity currently shows. The tests share the static reference-curve selection in
 * SpectrumDataProcessor, which connect() resets. Some tests also set preferences that turn off the
 * automatic integration time.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMeter;

/** J11: a single measurement, with and without background subtraction, and its error dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class SingleMeasurementTest {
    // CIE LED-B5 at 1000 lx, worked out from shared/data: PPFD 400-700 nm, CIE x, y, u', v', CCT.
    private static final double PPFD = 14.42, X = 0.3119, Y = 0.3238, U = 0.1992, V = 0.4654, CCT = 6598;

    // Meter answering the app's Bluetooth calls; tests change its light with setLight(level, from
    // nm, to nm) and read it back through lux() and peakWavelength().
    private StandInMeter mStandIn;

    @Before
    public void connect() throws InterruptedException {
        // Connecting first lets the chooser's next step reach a working measuring screen. A name
        // starting LPE is listed without unlocking, as SpectrumMeterTest shows.
        mStandIn = Meters.connect("LPE-00000001");
        // Drops any local reference-curve change left in the static processor state and points the
        // local choice back at the global one, so every test measures against the same curve.
        SpectrumDataProcessor.mIsChangeLocal = false;
        SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
    }

    /**
     * Drawer "Single" → chooser → next step → (background: the meter sees it, the user toggles
     * subtraction) → the meter sees light, the user measures; the intent of the result screen.
     */
    private Intent measure(Runnable background, Runnable light) throws Exception {
        // Opens the chooser with the intent Screens.intent builds for the "single" entry.
        ParameterChooserActivity chooser = Screens.open(ParameterChooserActivity.class,
                Screens.intent(ParameterChooserActivity.class, "single"));
        chooser.findViewById(R.id.nextbutton).performClick();
        BacklightSubtractionActivity backlight = Screens.next(chooser, BacklightSubtractionActivity.class);
        // A null background skips the background step. An empty Runnable still clicks the toggle
        // and takes the meter's current light as background, as
        // backgroundBrighterThanTheMeasurementIsWarned does.
        if (background != null) {
            background.run();
            // The toggle is reached by position, as the first child of the content view's root
            // layout, so a layout change that moves it changes what this click hits.
            ViewGroup content = (ViewGroup) ((ViewGroup) backlight.findViewById(android.R.id.content)).getChildAt(0);
            content.getChildAt(0).performClick();
            // The background read ends in a warning (backgroundIsSubtractedFromTheMeasurement
            // checks it is message_backlight_subtracted). Waiting for it keeps the measurement
            // from starting before the background is in.
            Meters.until(() -> !Screens.warnings().isEmpty());
        }
        // The light is set only after the background pass, so the two passes can see different
        // lights.
        light.run();
        backlight.findViewById(R.id.main_button_imageview).performClick();
        // Only the starting intent is returned; tests that need the result pages open the activity
        // themselves with Screens.open.
        return Screens.started(backlight, SingleResultActivity.class);
    }

    private static String text(View root, int id) {
        // The view under id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View page(SingleResultActivity result) {
        // Runs queued main-thread work first, so a fragment switched in by showNextPage is
        // attached and has a view.
        Meters.idle();
        Fragment page = result.getFragmentManager().findFragmentById(R.id.frame_layout);
        return page.getView();
    }

    @Test
    public void singleMeasurementIsStoredAndShownOnEveryPage() throws Exception {
        // No background and an unchanged light: the meter keeps its initial light, which the
        // constants above describe.
        Intent shown = measure(null, () -> { });
        Measurement m = shown.getParcelableExtra("measurement");
        Measurement stored = S.daoSession.getMeasurementDao().load(m.getId());
        // The database copy needs 15 radar points and 401 spectrum points, one per nm from 380 to
        // 780.
        assertEquals(15, stored.getRadarPointList().size());
        assertEquals(401, stored.getSpectrumPointList().size());

        SingleResultActivity result = Screens.open(SingleResultActivity.class, shown);
        // Original spectrum: the read-out at the light's peak is the normalised 1.
        View spectrum = page(result);
        ((SeekBar) spectrum.findViewById(R.id.seekbar)).setProgress(mStandIn.peakWavelength() - 380);
        assertEquals("1.0000", text(spectrum, R.id.msql_title_textview).trim());

        result.showNextPage(null);
        View ppfd = page(result);
        assertEquals(Screens.string(R.string.label_ppfd_spectrum), text(ppfd, R.id.textView1));

        // Two steps skip a page this test does not check and land on the summary list.
        result.showNextPage(null);
        result.showNextPage(null);
        ListView summary = (ListView) page(result).findViewById(R.id.listview);
        // Row 2 of the summary holds the PPFD. Its detail text starts with the number and a space,
        // so split(" ")[0] is the value. The 2 % tolerance is ±0.29 on 14.42.
        View ppfdRow = summary.getAdapter().getView(2, null, summary);
        String value = text(ppfdRow, R.id.cell_detail_textview);
        assertEquals(PPFD, Double.parseDouble(value.split(" ")[0]), 0.02 * PPFD);

        result.showNextPage(null);
        View cie = page(result);
        // For text of the form "x: a, y: b", removing x, y and colons leaves "a, b" for the split
        // on ", ".
        String[] xy = text(cie, R.id.action_textview).replaceAll("[xy:]", "").split(", ");
        assertEquals(X, Double.parseDouble(xy[0]), 0.002);
        assertEquals(Y, Double.parseDouble(xy[1]), 0.002);
        // Every non-digit is removed, so a reading such as "6598 K" becomes 6598; the tolerance is
        // 60 K.
        String cct = text(cie, R.id.cct_textview).replaceAll("[^0-9]", "");
        assertEquals(CCT, Double.parseDouble(cct), 60);

        result.showNextPage(null);
        // Same parsing as the xy page, here removing u, v, primes and colons.
        String[] uv = text(page(result), R.id.action_textview).replaceAll("[uv':]", "").split(", ");
        assertEquals(U, Double.parseDouble(uv[0]), 0.002);
        assertEquals(V, Double.parseDouble(uv[1]), 0.002);
    }

    @Test
    public void backgroundIsSubtractedFromTheMeasurement() throws Exception {
        // The background: the lamp's own light at a fifth; it is taken away from the result.
        Intent shown = measure(() -> mStandIn.setLight(0.2, 380, 780), () -> mStandIn.setLight(1, 380, 780));
        assertTrue(Screens.warnings().contains(Screens.string(R.string.message_backlight_subtracted)));
        Measurement m = shown.getParcelableExtra("measurement");
        assertEquals(0.8 * mStandIn.lux(), m.getLux(), 0.02 * mStandIn.lux());
    }

    @Test
    public void backgroundOfTheMiddleAutoPassIsSubtractedFromABrighterLight() throws Exception {
        // The lamp at a fifth as background; measured at 2.5 times, whose shorter time takes the
        // background's second pass (its time a tenth of the first's).
        Intent shown = measure(() -> mStandIn.setLight(0.2, 380, 780), () -> mStandIn.setLight(2.5, 380, 780));
        Measurement m = shown.getParcelableExtra("measurement");
        // 2.5 − 0.2 = 2.3 times the lamp: with lux() at 1000, the test expects 2300 ± 30.
        assertEquals(2.3 * mStandIn.lux(), m.getLux(), 0.03 * mStandIn.lux());
    }

    private List<String> warningsOnResult(Intent shown) {
        // Opening the result screen comes before reading the warnings, so warnings it shows on
        // start are included.
        Screens.open(SingleResultActivity.class, shown);
        return Screens.warnings();
    }

    @Test
    public void measuringInTheDarkWarnsTheLightIsTooLow() throws Exception {
        // Zero light over 380-780 nm gives a reading too low to use.
        Intent shown = measure(null, () -> mStandIn.setLight(0, 380, 780));
        assertTrue(warningsOnResult(shown).contains(Screens.string(R.string.error_measure_too_lower)));
    }

    @Test
    public void overexposedMeasurementWarnsSaturation() throws Exception {
        // With auto integration off, a fixed time of 1000 overexposes the initial light;
        // SpectrumMeterTest gets ErrCode.Saturated from the same time.
        Screens.pref("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", false);
        Screens.pref("PREF_INTEGRATION_TIME", 1000);
        Intent shown = measure(null, () -> { });
        assertTrue(warningsOnResult(shown).contains(Screens.string(R.string.error_saturation)));
    }

    @Test
    public void backgroundBrighterThanTheMeasurementIsWarned() throws Exception {
        // Background: the whole lamp; then only its red part (through a filter), yet brighter there.
        Intent shown = measure(() -> { }, () -> mStandIn.setLight(2, 600, 780));
        assertTrue(warningsOnResult(shown).contains(Screens.string(R.string.error_backgroud_over_measure)));
    }

    @Test
    public void integrationTimeOutsideTheMeterRangeIsRefused() throws Exception {
        Screens.pref("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", false);
        // One above MAX_INTEGRATION_TIME is refused. The result intent then carries the error code
        // and no measurement, and the measurement count stays as it was.
        Screens.pref("PREF_INTEGRATION_TIME", SpectrumMeter.MAX_INTEGRATION_TIME + 1);
        long before = S.daoSession.getMeasurementDao().count();
        Intent shown = measure(null, () -> { });
        assertEquals(ErrCode.InvalidIntegrationTime.toString(), shown.getStringArrayListExtra("errorCode").get(0));
        assertNull(shown.getParcelableExtra("measurement"));
        assertEquals(before, S.daoSession.getMeasurementDao().count());
    }

    @Test
    public void aRefusedRetakeKeepsTheShownMeasurement() throws Exception {
        Intent shown = measure(null, () -> { });
        Measurement m = shown.getParcelableExtra("measurement");
        SingleResultActivity result = Screens.open(SingleResultActivity.class, shown);
        // The retake uses an out-of-range time so it fails. The measurement already shown, with
        // its 401 spectrum points, must survive that failure.
        Screens.pref("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", false);
        Screens.pref("PREF_INTEGRATION_TIME", SpectrumMeter.MAX_INTEGRATION_TIME + 1);
        result.findViewById(R.id.btn_retake).performClick();
        Meters.idle();
        assertNotNull(S.daoSession.getMeasurementDao().load(m.getId()));
        assertEquals(401, S.daoSession.getMeasurementDao().load(m.getId()).getSpectrumPointList().size());
    }
}
