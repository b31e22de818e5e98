/*
 * Calls SpectrumDataProcessor's numeric routines directly on hand-built inputs. They cover the
 * colorimetry of the stored sample lights, PPFD and weighted photon sums, dominant wavelength and
 * purity, the raw pixel pipeline, the FFT behind flicker readings, and the rules for picking a
 * reference curve. Most inputs are 401-point spectra where index i is wavelength 380 + i nm. The
 * first test depends on the sample-data task the app queues at start. The last test changes the
 * static reference selection, which SingleMeasurementTest resets before each of its tests.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpectrumDataProcessorTest {

    /**
     * The wavelength axis, FULL_WAVE_LENGTH entries from MIN_WAVE in 1 nm steps; the tests use it
     * as 401 entries from 380.
     */
    private static double[] grid() {
        double[] wl = new double[C.FULL_WAVE_LENGTH];
        for (int i = 0; i < wl.length; i++) {
            wl[i] = C.MIN_WAVE + i;
        }
        return wl;
    }

    /** The sample lights the app stores at first start: A (2856 K Planck), CIE LED-B1 and LED-B5. */
    @Test
    public void sampleLightsGiveTheirPublishedColorimetry() throws InterruptedException {
        // The sample task writes in the background. This polls every 50 ms, at most 600 times (30
        // s), until all 3 × 401 spectrum points are in. It carries on if they never arrive, so a
        // timeout shows up as a failed lookup below.
        for (int i = 0; i < 600 && S.daoSession.getSpectrumPointDao().count() < 3 * 401; i++) {
            Thread.sleep(50);
        }
        Map<String, Measurement> byName = new HashMap<String, Measurement>();
        for (Trial trial : S.daoSession.getTrialDao().loadAll()) {
            // Trials are keyed by product name, each keeping its first measurement; a repeated
            // name keeps the later trial.
            byName.put(trial.getProduct().getName(), trial.getMeasurementList().get(0));
        }
        Measurement a = byName.get("Standard A");
        assertEquals(0.4476, a.getX(), 0.0002);
        assertEquals(0.4074, a.getY(), 0.0002);
        assertEquals(2856, a.getTemperature(), 2);
        // Standard A comes from Planck's law, so it lies on the Planckian locus (Duv 0) and is its
        // own CRI reference (Ra and Re 100).
        assertEquals(0, a.getDuv(), 0.0001);
        assertEquals(100, a.getCri(), 0.1);
        assertEquals(100, a.getRe(), 0.1);
        assertEquals(2733, byName.get("Warm White LED").getTemperature(), 10);
        assertEquals(6598, byName.get("Cool White LED").getTemperature(), 10);
    }

    /**
     * Lines of 1 at 450, 550, 650 and 725 nm at lux = 683 x sum ybar, so E = 1 W/m2/nm in each
     * line and its photon flux is nm / 119.6; McCree's field curve there is 0.70, 0.82, 0.90, 0.23.
     */
    @Test
    public void ppfdAndYpfdOfFourLinesAreTheirHandSums() {
        double[] wl = grid(), data = new double[401];
        int[] lines = {450, 550, 650, 725};
        for (int nm : lines) {
            // A line at nm goes to index nm − 380; 450 nm goes to index 70.
            data[nm - 380] = 1;
        }
        double lux = 683 * (0.038 + 0.9949501 + 0.107 + 0.00074);
        double[] par = new double[401], ypfd = new double[401], ppfd = new double[401];
        // CaculatePPFD fills all 28 slots of r; par carries the weighting curve and ppfd the
        // photon flux per nm.
        double[] r = new double[28];

        assertEquals("PAR 400-700 nm", S.getCurrentPARName(2));
        S.getCurrentPARData(2, par);
        SpectrumDataProcessor.CaculatePPFD(wl, data, lux, par, ypfd, r, ppfd);
        // Per-nm flux at the 650 nm line is 650 / 119.6 ≈ 5.43.
        assertEquals(650 / 119.6, ppfd[650 - 380], 1e-9);
        // With the flat 400-700 nm curve (value 1), r[1] and r[2] both equal the flux of the three
        // lines inside the range, 1650 / 119.6 (1650 = 450 + 550 + 650). r[3] is that share of all
        // four lines, 1650 / 2375. Each later group of four holds a wavelength, its line's flux,
        // its weighted flux and the curve value there; 725 nm and the empty 380 group weigh 0. The
        // tail holds 650/450, 650/725, the in-range flux times 12 hours of seconds over 1e6, and
        // the in-range flux again.
        assertArrayEquals(new double[] {
                725, 1650 / 119.6, 1650 / 119.6, 1650 / 2375.0,
                725, 725 / 119.6, 0, 0,
                650, 650 / 119.6, 650 / 119.6, 1,
                550, 550 / 119.6, 550 / 119.6, 1,
                450, 450 / 119.6, 450 / 119.6, 1,
                380, 0, 0, 0,
                650 / 450.0, 650 / 725.0, 1650 / 119.6 * 3600 * 12 / 1e6, 1650 / 119.6}, r, 1e-6);

        // Curve 0 weights each line by the values in the comment above. The unweighted r[1] stays
        // 1650 / 119.6. The weighted sum r[2] and the 725 nm group's weighted entry r[6] take the
        // weights, and r[11] shows 650 nm's weight, 0.90.
        S.getCurrentPARData(0, par);
        SpectrumDataProcessor.CaculatePPFD(wl, data, lux, par, ypfd, r, ppfd);
        assertEquals(1650 / 119.6, r[1], 1e-6);
        assertEquals((450 * 0.70 + 550 * 0.82 + 650 * 0.90 + 725 * 0.23) / 119.6, r[2], 1e-6);
        assertEquals(725 * 0.23 / 119.6, r[6], 1e-6);
        assertEquals(0.90, r[11], 1e-6);
        // r[27] keeps only the three weighted lines inside 400-700 nm, so 725 nm's 0.23 drops out.
        assertEquals((450 * 0.70 + 550 * 0.82 + 650 * 0.90) / 119.6, r[27], 1e-6);
    }

    /** A single line has its own wavelength as dominant wavelength, at 100 % purity. */
    @Test
    public void singleLineIsItsOwnDominantWavelengthAtFullPurity() {
        for (int nm : new int[] {470, 530, 610}) {
            double[] spec = new double[401];
            spec[nm - 380] = 1;
            // ret[40] and ret[41] (dominant wavelength and purity in percent) allow 0.01. ret[7]
            // must equal nm exactly.
            double[] ret = SpectrumDataProcessor.GetColormetricParam(grid(), spec, 401, 0);
            assertEquals(nm, ret[40], 0.01);
            assertEquals(100, ret[41], 0.01);
            assertEquals(nm, ret[7], 0);
        }
    }

    /**
     * The raw frame: dark pattern and the mean of the baseline pixels are removed from the first
     * pixelCount words and the rest is left alone; a linear wavelength table maps pixels to nm.
     */
    @Test
    public void pixelPipelineRemovesDarkAndBaselineAndResamples() {
        short[] px = {110, 112, 150, 310, 7, -3, 1234};
        short[] dark = {8, 12, 10, 10, 0, 0, 0};
        // Only the first four words change. Each ends 101 below its dark-subtracted value, with
        // negatives held at 0: 110 − 8 = 102 → 1, 112 − 12 = 100 → 0, 140 → 39, 300 → 199. Words 4
        // to 6 pass through unchanged.
        short[] out = SpectrumDataProcessor.SubDarkPatternAndLevel(px, 4, 1, 0, 1, dark, 100, 1);
        assertArrayEquals(new short[] {1, 0, 39, 199, 7, -3, 1234}, out);
        // The input stays as it was, so the result is a separate array.
        assertEquals(110, px[0]);

        // pixel i at 380 + 100 i nm: pixels 0..4 span 380..780
        SpectrumDataProcessor.SetWavelength(new float[] {380, 100, 0, 0, 0, 0, 0, 0}, 5);
        short[] frame = {0, 100, 200, 100, 0, 555};
        float[] nl = {1, 0, 0, 0, 0, 0, 0, 0};
        float[] irradiance = new float[1024];
        Arrays.fill(irradiance, 2f);
        double[] spec = new double[401];
        // The five pixels are spread over 1 nm steps, and the irradiance of 2 doubles every value.
        // 430 nm lies halfway between pixel 0 (0) and pixel 1 (100), giving 50 → 100. 580 nm is
        // pixel 2, 200 → 400. 630 nm lies halfway from 200 to 100, 150 → 300. 780 nm is pixel 4 at
        // 0, and the sixth word, 555, lies past the five pixels.
        SpectrumDataProcessor.DoDataCorrect(frame, spec, 5, nl, irradiance);
        assertEquals(0, spec[0], 1e-9);
        assertEquals(2 * 50, spec[430 - 380], 1e-9);
        assertEquals(2 * 200, spec[580 - 380], 1e-9);
        assertEquals(2 * 150, spec[630 - 380], 1e-9);
        assertEquals(0, spec[400], 1e-9);
    }

    /** SpectrumMeter reads the flicker frequency as pos / 2 / dt / 512. */
    @Test
    public void fftFindsTheFlickerFrequency() {
        float dt = 0.001f;
        float[] x = new float[512];
        for (int i = 0; i < 512; i++) {
            // A 120 Hz sine on a 1000 offset, sampled every 1 ms for 512 points.
            x[i] = (float) (1000 + 400 * Math.sin(2 * Math.PI * 120 * i * dt));
        }
        int pos = SpectrumDataProcessor.ComplexFFT(x, 512, 512, 1);
        // The tolerance is one frequency bin, 1 / (0.001 × 512) ≈ 1.95 Hz.
        assertEquals(120, pos / 2 / dt / 512.0f, 1 / (dt * 512));
    }

    /** Stored names map back to their curves; -1 (no choice) reads as the first curve. */
    @Test
    public void referenceSelectionRules() {
        for (int i = 0; i < SpectrumDataProcessor.GetSampleNumber(); i++) {
            // Name and index must round-trip for every sample curve.
            assertEquals(i, SpectrumDataProcessor.GetSamplePARfromString(SpectrumDataProcessor.GetSamplePARName(i)));
        }
        // An unknown name gives index 0, not an error.
        assertEquals(0, SpectrumDataProcessor.GetSamplePARfromString("no such curve"));
        assertEquals(SpectrumDataProcessor.GetSamplePARName(0), S.getCurrentPARName(-1));
        double[] first = new double[401], none = new double[401];
        S.getCurrentPARData(0, first);
        S.getCurrentPARData(-1, none);
        assertArrayEquals(first, none, 0);
        // The curve count must equal the length of the title_spectrum string array, so the two
        // grow together.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.title_spectrum).length,
                SpectrumDataProcessor.GetSampleNumber());

        SpectrumDataProcessor.selectedPAR_G = 1;
        SpectrumDataProcessor.selectedPAR_L = 2;
        SpectrumDataProcessor.mIsChangeLocal = true;
        // setInitialPAR overwrites the local choice with the global one and clears mIsChangeLocal.
        SpectrumDataProcessor.setInitialPAR();
        assertEquals(1, SpectrumDataProcessor.selectedPAR_L);
        assertFalse(SpectrumDataProcessor.mIsChangeLocal);
    }
}
