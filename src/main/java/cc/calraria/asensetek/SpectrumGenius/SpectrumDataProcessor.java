package cc.calraria.asensetek.SpectrumGenius;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The spectral maths of the app: the meter's raw-pixel pipeline, colorimetry (x, y, u', v', CCT,
 * Duv, CRI, CQS, dominant wavelength, purity, S/P), the PPFD/YPFD parameters and the built-in
 * reference (photosynthetic action) spectra with their selection state.
 *
 * All spectra are on the 1 nm grid 380..780 nm (C.FULL_WAVE_LENGTH points). The standard tables
 * ship as assets (plain CSV, '#' lines are headers) and are read once, on first use:
 * CIE 1931 2-degree CMFs (ybar is V), CIE 1951 scotopic V', CRI TCS01-15, NIST CQS VS1-15, CIE
 * daylight S0/S1/S2 and McCree (1972). 5 nm and 25 nm tables are interpolated linearly to 1 nm,
 * 0 outside their data.
 *
 * Constants chosen here where the code leaves them open: DLI assumes a photoperiod of
 * DLI_PHOTOPERIOD_HOURS (12 h); efficiency is the ratio YPFD / photon flux of the same band
 * (EFFICIENCY_SCALE 1, so 0..1); dominant wavelength and purity are taken from the equal-energy
 * white point E (1/3, 1/3), purity in percent; the Planck locus is searched over 1000..100000 K.
 */
public class SpectrumDataProcessor {

    /**
     * Index j of every grid array stands for wavelength C.MIN_WAVE + j nm.
     */
    public static final int FULL_WAVE_LENGTH = C.FULL_WAVE_LENGTH;

    /** The global reference-spectrum index, persisted as PREF_SAVE_PARINDEX; -1 means 0. */
    public static int selectedPAR_G = -1;
    /** The screen-level reference-spectrum index used by every PPFD/YPFD computation; -1 means 0. */
    public static int selectedPAR_L = -1;
    /** True while the user's local pick must not be replaced by a record's stored index. */
    public static boolean mIsChangeLocal = false;

    /** Hours of light per day used for DLI = PPFD(400-700) x 3600 x hours / 1e6 (mol/m2). */
    private static final double DLI_PHOTOPERIOD_HOURS = 12.0;
    /** Efficiency = EFFICIENCY_SCALE x YPFD / photon flux of the same band (a ratio, 0..1). */
    private static final double EFFICIENCY_SCALE = 1.0;
    /** Maximum luminous efficacy, lm/W. */
    private static final double KM = 683.0;
    /** Scotopic luminous efficacy, lm/W. */
    private static final double KM_SCOTOPIC = 1700.0;
    /** Photons: umol/m2/s per W/m2 at lambda nm = lambda / PHOTON_DIVISOR. */
    private static final double PHOTON_DIVISOR = 119.6;
    /** Planck's second radiation constant, m.K. */
    private static final double C2 = 1.4388e-2;
    /** Planck's first radiation constant, W.m2. */
    private static final double C1 = 3.741771852e-16;
    /** White point of dominant wavelength and purity: equal-energy illuminant E. */
    private static final double WHITE_X = 1.0 / 3.0;
    private static final double WHITE_Y = 1.0 / 3.0;

    /** Band limits (nm, inclusive) of the 28-value layout: total, IR, R, G, B, UV. */
    private static final int[][] BANDS = {
            {380, 780}, {701, 780}, {600, 700}, {500, 599}, {400, 499}, {380, 399}};

    /**
     * The position is the curve index: it must match parCurves in loadTables and PAR_NOTES. Names
     * are matched exactly by GetSamplePARfromString, so renaming one breaks lookups of names
     * already exported.
     */
    private static final String[] PAR_NAMES = {
            "McCree 1972 (field)",
            "McCree 1972 (growth chamber)",
            "PAR 400-700 nm"};
    private static final String[] PAR_NOTES = {
            "Relative quantum efficiency of photosynthesis (photon basis) after McCree (1972): mean of "
                    + "the field-grown plants (Table IV), interpolated linearly to 1 nm and normalised "
                    + "to a peak of 1; 0 outside the measured 350-725 nm.",
            "Relative quantum efficiency of photosynthesis (photon basis) after McCree (1972): mean of "
                    + "the growth-chamber plants (Table III), interpolated linearly to 1 nm and "
                    + "normalised to a peak of 1; 0 outside the measured 350-725 nm.",
            "Photosynthetically active radiation: weight 1 from 400 to 700 nm and 0 elsewhere, so "
                    + "YPFD 400-700 nm equals PPFD."};

    /**
     * Null until loadTables has run; cmfX doubles as the loaded flag.
     */
    private static double[] cmfX, cmfY, cmfZ, vScotopic, dS0, dS1, dS2;
    private static double[][] tcs, vs, parCurves;
    private static double[] mPixelWavelength;

    // ---------------------------------------------------------------- tables

    private static synchronized void loadTables() {
        // synchronized makes a second caller wait until the first load has finished, instead of
        // seeing half-filled tables.
        if (cmfX != null) {
            return;
        }
        // Column 0 is the wavelength in nm; columns 1..3 are xbar, ybar and zbar.
        List<double[]> rows = readAsset("cie1931_2deg_cmf_1nm.csv");
        cmfX = toGrid(rows, 1);
        cmfY = toGrid(rows, 2);
        cmfZ = toGrid(rows, 3);
        vScotopic = toGrid(readAsset("cie1951_scotopic_1nm.csv"), 1);
        rows = readAsset("cie_daylight_s0_s1_s2_5nm.csv");
        dS0 = toGrid(rows, 1);
        dS1 = toGrid(rows, 2);
        dS2 = toGrid(rows, 3);
        // Column i + 1 of each file holds sample i, 15 samples each.
        tcs = new double[15][];
        vs = new double[15][];
        rows = readAsset("cri_tcs01_15_5nm.csv");
        List<double[]> rowsVs = readAsset("cqs_vs1_15_5nm.csv");
        for (int i = 0; i < 15; i++) {
            tcs[i] = toGrid(rows, i + 1);
            vs[i] = toGrid(rowsVs, i + 1);
        }
        rows = readAsset("mccree1972_photon_action_25nm.csv");
        parCurves = new double[PAR_NAMES.length][];
        // Both McCree columns are scaled to a peak of 1 so the curves weigh photons relative to
        // the best wavelength.
        parCurves[0] = normalisePeak(toGrid(rows, 1));
        parCurves[1] = normalisePeak(toGrid(rows, 2));
        parCurves[2] = new double[FULL_WAVE_LENGTH];
        // Grid indices for 400..700 nm inclusive, 301 entries; everything else stays 0.
        for (int i = 400 - C.MIN_WAVE; i <= 700 - C.MIN_WAVE; i++) {
            parCurves[2][i] = 1.0;
        }
    }

    /** Reads a CSV asset: one row of numbers per line, '#' lines skipped. */
    private static List<double[]> readAsset(String name) {
        List<double[]> rows = new ArrayList<>();
        try {
            // Any IOException becomes a RuntimeException naming the asset; a field that is not a
            // number throws NumberFormatException from parseDouble.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    SpectrumGeniusApplication.getAppContext().getAssets().open(name)));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(",");
                double[] row = new double[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    row[i] = Double.parseDouble(parts[i]);
                }
                rows.add(row);
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot read asset " + name, e);
        }
        return rows;
    }

    /** Column col of rows (column 0 = nm), interpolated linearly to 380..780 nm, 0 outside. */
    private static double[] toGrid(List<double[]> rows, int col) {
        // Rows must be sorted by rising nm, and the first segment that brackets a grid point wins.
        // Example: 0.1 at 380 and 0.6 at 385 give 0.1 + 0.5 x 2/5 = 0.3 at 382.
        double[] out = new double[FULL_WAVE_LENGTH];
        for (int j = 0; j < FULL_WAVE_LENGTH; j++) {
            double nm = C.MIN_WAVE + j;
            for (int k = 0; k < rows.size() - 1; k++) {
                double[] a = rows.get(k), b = rows.get(k + 1);
                if (nm >= a[0] && nm <= b[0]) {
                    out[j] = a[col] + (b[col] - a[col]) * (nm - a[0]) / (b[0] - a[0]);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Works in place and returns the same array. An all-zero or all-negative curve is left
     * unchanged.
     */
    private static double[] normalisePeak(double[] v) {
        double peak = 0;
        for (double d : v) {
            peak = Math.max(peak, d);
        }
        for (int i = 0; i < v.length && peak > 0; i++) {
            v[i] /= peak;
        }
        return v;
    }

    /** Puts spec (sampled at wl) on the 1 nm grid by rounding each wavelength to its bin. */
    private static double[] onGrid(double[] wl, double[] spec, int n) {
        // Samples outside the grid are dropped, later samples overwrite earlier ones in the same
        // bin, and bins without a sample stay 0. Example: 400.4 nm lands on 400, 400.6 nm on 401.
        double[] e = new double[FULL_WAVE_LENGTH];
        for (int i = 0; i < n; i++) {
            int k = (int) Math.round(wl[i]) - C.MIN_WAVE;
            if (k >= 0 && k < FULL_WAVE_LENGTH) {
                e[k] = spec[i];
            }
        }
        return e;
    }

    // ---------------------------------------------------------------- reference spectra

    /** Resets the screen-level reference to the global one (hub screens, on resume). */
    public static void setInitialPAR() {
        // Also drops the local-change flag, so a record's stored index may apply again.
        selectedPAR_L = selectedPAR_G;
        mIsChangeLocal = false;
    }

    /** The number of built-in reference curves; imported ones follow them. */
    public static int GetSampleNumber() {
        return PAR_NAMES.length;
    }

    public static String GetSamplePARName(int index) {
        // A negative index counts as 0; only 0..GetSampleNumber() - 1 are valid.
        return PAR_NAMES[Math.max(index, 0)];
    }

    public static String GetSamplePARNote(int index) {
        return PAR_NOTES[Math.max(index, 0)];
    }

    /** Fills par[0..400] with the relative weights (0..1) of built-in curve index. */
    public static void GetSamplePAR(int index, double[] par) {
        loadTables();
        // Copies so the caller may modify par without altering the cached curve; par needs at
        // least FULL_WAVE_LENGTH entries.
        System.arraycopy(parCurves[Math.max(index, 0)], 0, par, 0, FULL_WAVE_LENGTH);
    }

    /** The index of a built-in curve from its exported name; unknown names give 0. */
    public static int GetSamplePARfromString(String name) {
        for (int i = 0; i < PAR_NAMES.length; i++) {
            // Exact, case-sensitive match; a null name also gives 0.
            if (PAR_NAMES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- PPFD / YPFD

    /**
     * data is a relative spectrum; it is made absolute from lux: E(l) = data(l) x lux / (683 x
     * sum ybar x data). Photon flux per nm P(l) = E(l) x l / 119.6 goes to ppfdSpec, P(l) x par(l)
     * to ypfdSpec (umol/m2/s per nm). results[0..27]: for the bands total 380-780, IR 701-780,
     * R 600-700, G 500-599, B 400-499, UV 380-399 (stepping by 4): peak nm of P, PPFD, YPFD,
     * efficiency; except [1] = PPFD 400-700. Then [24] R/B, [25] R/FR (R / IR), [26] DLI,
     * [27] YPFD 400-700.
     */
    public static void CaculatePPFD(double[] wl, double[] data, double lux, double[] par,
                                    double[] ypfdSpec, double[] results, double[] ppfdSpec) {
        loadTables();
        // ppfdSpec, ypfdSpec and par need at least n entries, results 28.
        int n = Math.min(wl.length, data.length);
        double lum = 0;
        for (int i = 0; i < n; i++) {
            // Several samples rounding to one bin all add to the sum.
            int k = (int) Math.round(wl[i]) - C.MIN_WAVE;
            if (k >= 0 && k < FULL_WAVE_LENGTH) {
                lum += cmfY[k] * data[i];
            }
        }
        // Example: lux 1000 with a ybar sum of 2 gives scale 1000 / (683 x 2) = 0.732. A spectrum
        // with no positive weighted sum gives all zeros.
        double scale = (lum > 0) ? lux / (KM * lum) : 0;
        for (int i = 0; i < n; i++) {
            // Example: 1 W/m2 at 598 nm is 598 / 119.6 = 5 umol/m2/s.
            ppfdSpec[i] = scale * data[i] * wl[i] / PHOTON_DIVISOR;
            // par is indexed by sample position, not by wavelength, so it must be aligned with wl.
            ypfdSpec[i] = ppfdSpec[i] * par[i];
        }
        double par400to700 = 0, ypfd400to700 = 0;
        for (int i = 0; i < n; i++) {
            if (wl[i] >= 400 && wl[i] <= 700) {
                par400to700 += ppfdSpec[i];
                ypfd400to700 += ypfdSpec[i];
            }
        }
        double[] sums = new double[BANDS.length];
        for (int b = 0; b < BANDS.length; b++) {
            // peakWl starts at the lower band edge, so an all-zero band reports that edge; ties
            // keep the shorter wavelength.
            double p = 0, y = 0, peak = -1, peakWl = BANDS[b][0];
            for (int i = 0; i < n; i++) {
                if (wl[i] >= BANDS[b][0] && wl[i] <= BANDS[b][1]) {
                    p += ppfdSpec[i];
                    y += ypfdSpec[i];
                    if (ppfdSpec[i] > peak) {
                        peak = ppfdSpec[i];
                        peakWl = wl[i];
                    }
                }
            }
            sums[b] = p;
            // Layout by b x 4: total 0..3, IR 4..7, R 8..11, G 12..15, B 16..19, UV 20..23.
            results[b * 4] = peakWl;
            results[b * 4 + 1] = p;
            results[b * 4 + 2] = y;
            results[b * 4 + 3] = (p > 0) ? EFFICIENCY_SCALE * y / p : 0;
        }
        // Overwrites the 380-780 total with the 400-700 PPFD.
        results[1] = par400to700;
        results[24] = (sums[4] > 0) ? sums[2] / sums[4] : 0;
        results[25] = (sums[1] > 0) ? sums[2] / sums[1] : 0;
        // Example: PPFD 500 gives 500 x 3600 x 12 / 1e6 = 21.6 mol/m2 per day.
        results[26] = par400to700 * 3600.0 * DLI_PHOTOPERIOD_HOURS / 1e6;
        results[27] = ypfd400to700;
    }

    /** CaculatePPFD on a record's spectrum and lux, weighted by the local reference selectedPAR_L. */
    public static void callCaculatePPFD(Measurement m, double[] results, double[] ppfdSpec,
                                        double[] ypfdSpec) {
        // The grid defaults keep wl valid where the record has fewer points; those positions carry
        // data 0.
        double[] wl = new double[FULL_WAVE_LENGTH];
        double[] data = new double[FULL_WAVE_LENGTH];
        double[] par = new double[FULL_WAVE_LENGTH];
        List<SpectrumPoint> points = m.getSpectrumPointList();
        for (int i = 0; i < FULL_WAVE_LENGTH; i++) {
            wl[i] = C.MIN_WAVE + i;
        }
        // Points beyond FULL_WAVE_LENGTH are ignored; point i is paired with par[i].
        for (int i = 0; i < points.size() && i < FULL_WAVE_LENGTH; i++) {
            wl[i] = points.get(i).getWavelength();
            data[i] = points.get(i).getValue();
        }
        // A negative index counts as 0.
        S.getCurrentPARData(Math.max(selectedPAR_L, 0), par);
        CaculatePPFD(wl, data, m.getLux(), par, ypfdSpec, results, ppfdSpec);
    }

    /** The export folder of the current book: <ext>/SpectrumGeniusAL/metadata/<folder>/metadata. */
    public static String getStorageMetaPath(String mode, Date createdAt) {
        return Environment.getExternalStorageDirectory().toString() + C.RAWDATA_PATH
                + Util.getFolderName(null, mode, createdAt) + "/metadata";
    }

    // ---------------------------------------------------------------- raw pixel pipeline

    /** Wavelength calibration: wl(i) = sum_{k=0..5} c[k] x i^k, for pixels 0..pixelCount-1. */
    public static void SetWavelength(float[] wlCoef, int pixelCount) {
        // Replaces the calibration used by resample, so it must run before DoDataCorrect. wlCoef
        // needs at least 6 values.
        mPixelWavelength = new double[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            double w = 0, p = 1;
            for (int k = 0; k <= 5; k++) {
                w += wlCoef[k] * p;
                p *= i;
            }
            mPixelWavelength[i] = w;
        }
    }

    /**
     * For i < pixelCount: v = px[i] - dark[i] (0 past the dark pattern); level = mean of v over
     * baselineStart..baselineEnd; result[i] = max(0, round(v - level)), clamped to the short range.
     * Words at i >= pixelCount (environment, flicker samples) are copied unchanged.
     */
    public static short[] SubDarkPatternAndLevel(short[] px, int pixelCount, int baselineMethod,
                                                 int baselineStart, int baselineEnd, short[] darkPattern,
                                                 int integrationTime, int preTestMethod) {
        // The clone keeps the words past pixelCount unchanged; px needs at least pixelCount
        // entries.
        short[] result = px.clone();
        double[] v = new double[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            // Pixels past the dark pattern's length get no dark subtraction.
            v[i] = px[i] - ((i < darkPattern.length) ? darkPattern[i] : 0);
        }
        double level = 0;
        int count = 0;
        // The range is clipped to 0..pixelCount - 1; if nothing is left, the level is 0. Example:
        // baseline values 10, 12, 14 give level 12, and a pixel at 50 becomes 38.
        for (int j = Math.max(baselineStart, 0); j <= baselineEnd && j < pixelCount; j++) {
            level += v[j];
            count++;
        }
        if (count > 0) {
            level /= count;
        }
        for (int i = 0; i < pixelCount; i++) {
            // Values below the level clip to 0 and values above 32767 saturate, so the cast cannot
            // wrap.
            long r = Math.max(0, Math.round(v[i] - level));
            result[i] = (short) Math.min(r, Short.MAX_VALUE);
        }
        return result;
    }

    /**
     * Non-linearity: c = v / NL(v), NL(v) = sum_{k=0..7} nl[k] x v^k (c = v where NL <= 0); c is
     * interpolated linearly over wl(i) onto 380..780 nm (0 outside the pixels) and
     * out[j] += c(380 + j) x irradiance[j]. Not divided by the integration time.
     */
    public static void DoDataCorrect(short[] px, double[] out, int pixelCount, float[] nlCoef,
                                     float[] irradiance) {
        double[] c = new double[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            c[i] = nlCorrect(px[i], nlCoef);
        }
        // resample adds into out, so out must be zeroed for a fresh result.
        resample(c, out, irradiance);
    }

    /** As DoDataCorrect, with c = max(0, v / NL(v) - lf x backlight[i]) before interpolation. */
    public static void DoDataCorrectUsebacklight(short[] px, short[] backlight, double[] out,
                                                 int pixelCount, float lf, float[] nlCoef,
                                                 float[] irradiance) {
        double[] c = new double[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            // backlight needs pixelCount entries; values driven negative by the subtraction clip
            // to 0.
            c[i] = Math.max(0, nlCorrect(px[i], nlCoef) - lf * backlight[i]);
        }
        resample(c, out, irradiance);
    }

    /**
     * nl needs at least 8 coefficients. Example: nl = {2, 0, ...} turns v = 100 into 50. A
     * non-positive polynomial leaves v uncorrected.
     */
    private static double nlCorrect(double v, float[] nl) {
        double f = 0, p = 1;
        for (int k = 0; k < 8; k++) {
            f += nl[k] * p;
            p *= v;
        }
        return (f > 0) ? v / f : v;
    }

    /**
     * Pixel wavelengths must rise; segments with b <= a are skipped. Grid points outside the
     * calibrated range get nothing added. Example: 100 at 500 nm and 200 at 502 nm add 150 x
     * irradiance at 501 nm.
     */
    private static void resample(double[] c, double[] out, float[] irradiance) {
        int count = Math.min(c.length, mPixelWavelength.length);
        for (int j = 0; j < FULL_WAVE_LENGTH; j++) {
            double nm = C.MIN_WAVE + j;
            for (int i = 0; i < count - 1; i++) {
                double a = mPixelWavelength[i], b = mPixelWavelength[i + 1];
                if (nm >= a && nm <= b && b > a) {
                    out[j] += (c[i] + (c[i + 1] - c[i]) * (nm - a) / (b - a)) * irradiance[j];
                    break;
                }
            }
        }
    }

    /** Planck's law: out[i] = spectral radiance (W/m2/sr/nm, 1/pi omitted) of a blackbody at x[i] nm. */
    public static void CalculatePlankLocus(double[] x, double[] out, int n, double temperature) {
        for (int i = 0; i < n; i++) {
            out[i] = planck(x[i], temperature);
        }
    }

    /**
     * l is in metres; the final 1e-9 turns per-metre radiance into per-nm.
     */
    private static double planck(double nm, double t) {
        double l = nm * 1e-9;
        return C1 / Math.pow(l, 5) / (Math.exp(C2 / (l * t)) - 1.0) * 1e-9;
    }

    /**
     * The flicker spectrum: a radix-2 FFT (exponent sign isign) of the n real samples in data,
     * zero-padded to m points (a power of 2). Returns 2 x the bin index of the largest non-DC
     * magnitude (bins 1..m/2), as a position in an interleaved re/im array; 0 when flat.
     */
    public static int ComplexFFT(float[] data, int n, int m, int isign) {
        // m must be a power of 2 for the bit reversal and butterflies below. Samples past m are
        // dropped and the imaginary input is 0.
        double[] re = new double[m];
        double[] im = new double[m];
        for (int i = 0; i < n && i < m; i++) {
            re[i] = data[i];
        }
        // Bit-reversal permutation, so the butterflies can work in place.
        for (int i = 1, j = 0; i < m; i++) {
            int bit = m >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= m; len <<= 1) {
            double ang = isign * 2 * Math.PI / len;
            for (int i = 0; i < m; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        int best = 0;
        double bestMag = 0;
        // Bin m/2 is included; ties keep the lowest bin. Example: a peak in bin 5 returns 10.
        for (int k = 1; k <= m / 2; k++) {
            double mag = re[k] * re[k] + im[k] * im[k];
            if (mag > bestMag) {
                bestMag = mag;
                best = k;
            }
        }
        return 2 * best;
    }

    // ---------------------------------------------------------------- colorimetry

    /**
     * Colorimetry of spec (on wl, 380..780 nm). Returns 46 values: [0] x, [1] y, [2] CCT (K),
     * [3] Ra, [4] sum ybar x E (lux = 683 x [4] for E in W/m2/nm), [5] u', [6] v', [7] peak nm,
     * [9..23] R1..R15, [24..38] CQS sample scores Q1..Q15, [39] CQS Qa, [40] dominant wavelength
     * (nm; negative = complementary wavelength of a purple), [41] excitation purity (%),
     * [43] Duv, [44] S/P = 1700 sum V'E / (683 sum VE), [45] photon flux 400-700 nm per 683 x [4]
     * (so [45] x lux / [4] is the PPFD in umol/m2/s). mode is not used.
     */
    public static double[] GetColormetricParam(double[] wl, double[] spec, int n, int mode) {
        loadTables();
        // ret[8] and ret[42] are never set and stay 0.
        double[] ret = new double[46];
        double[] e = onGrid(wl, spec, n);
        double[] xyz = tristimulus(e, null);
        double sum = xyz[0] + xyz[1] + xyz[2];
        // Returns all zeros when nothing weighted lands on the grid.
        if (sum <= 0) {
            return ret;
        }
        double x = xyz[0] / sum, y = xyz[1] / sum;
        double den = xyz[0] + 15 * xyz[1] + 3 * xyz[2];
        double u = 4 * xyz[0] / den, v = 6 * xyz[1] / den;
        ret[0] = x;
        ret[1] = y;
        ret[4] = xyz[1];
        ret[5] = u;
        // CIE 1976 v' is 1.5 x the CIE 1960 v used for CCT and Duv.
        ret[6] = 1.5 * v;

        double[] cct = cctDuv(u, v);
        ret[2] = cct[0];
        ret[43] = cct[1];

        double[] reference = referenceIlluminant(cct[0]);
        double[] r = cri(e, reference);
        double ra = 0;
        for (int i = 0; i < 15; i++) {
            ret[9 + i] = r[i];
            if (i < 8) {
                // Ra is the mean of R1..R8 only.
                ra += r[i] / 8.0;
            }
        }
        ret[3] = ra;
        // Also fills ret[24..38].
        ret[39] = cqs(e, reference, cct[0], ret);

        int peak = 0;
        // Ties keep the shorter wavelength.
        for (int i = 1; i < FULL_WAVE_LENGTH; i++) {
            if (e[i] > e[peak]) {
                peak = i;
            }
        }
        ret[7] = C.MIN_WAVE + peak;

        double[] dom = dominantWavelength(x, y);
        ret[40] = dom[0];
        ret[41] = dom[1];

        double scot = 0, photons = 0;
        for (int i = 0; i < FULL_WAVE_LENGTH; i++) {
            scot += vScotopic[i] * e[i];
            int nm = C.MIN_WAVE + i;
            if (nm >= 400 && nm <= 700) {
                photons += e[i] * nm / PHOTON_DIVISOR;
            }
        }
        ret[44] = KM_SCOTOPIC * scot / (KM * xyz[1]);
        ret[45] = photons / KM;
        return ret;
    }

    /** X, Y, Z of spd (times reflectance refl when given) on the 1 nm grid. */
    private static double[] tristimulus(double[] spd, double[] refl) {
        double[] xyz = new double[3];
        for (int i = 0; i < FULL_WAVE_LENGTH; i++) {
            double p = spd[i] * ((refl == null) ? 1.0 : refl[i]);
            xyz[0] += cmfX[i] * p;
            xyz[1] += cmfY[i] * p;
            xyz[2] += cmfZ[i] * p;
        }
        return xyz;
    }

    /** CIE 1960 u, v of a blackbody at t kelvin. */
    private static double[] planckUv(double t) {
        double[] spd = new double[FULL_WAVE_LENGTH];
        for (int i = 0; i < FULL_WAVE_LENGTH; i++) {
            spd[i] = planck(C.MIN_WAVE + i, t);
        }
        double[] xyz = tristimulus(spd, null);
        double den = xyz[0] + 15 * xyz[1] + 3 * xyz[2];
        return new double[]{4 * xyz[0] / den, 6 * xyz[1] / den};
    }

    private static double locusDistance(double u, double v, double t) {
        double[] p = planckUv(t);
        return Math.hypot(u - p[0], v - p[1]);
    }

    /**
     * CCT and Duv: the nearest point of the Planckian locus in CIE 1960 uv, found on a 1 % step
     * table of 1000..100000 K, then refined by golden-section search on ln T between the
     * neighbours of the nearest entry. Duv is positive above the locus.
     */
    private static double[] cctDuv(double u, double v) {
        // ln(100) / ln(1.01) gives 463 steps, so 464 temperatures, each a full Planck integration.
        double lo = Math.log(1000), hi = Math.log(100000), step = Math.log(1.01);
        int steps = (int) Math.ceil((hi - lo) / step);
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i <= steps; i++) {
            double d = locusDistance(u, v, Math.exp(lo + i * step));
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        // Brackets one step either side of the best entry, clamped to the ends, so the result
        // stays within 1000..100000 K.
        double a = lo + Math.max(best - 1, 0) * step, b = lo + Math.min(best + 1, steps) * step;
        double g = (Math.sqrt(5) - 1) / 2;
        double c = b - g * (b - a), d = a + g * (b - a);
        double fc = locusDistance(u, v, Math.exp(c)), fd = locusDistance(u, v, Math.exp(d));
        // Each pass shrinks the bracket by 0.618; after 40 passes about 4e-9 of the initial 0.0199
        // in ln T is left.
        for (int i = 0; i < 40; i++) {
            if (fc < fd) {
                b = d;
                d = c;
                fd = fc;
                c = b - g * (b - a);
                fc = locusDistance(u, v, Math.exp(c));
            } else {
                a = c;
                c = d;
                fc = fd;
                d = a + g * (b - a);
                fd = locusDistance(u, v, Math.exp(d));
            }
        }
        double t = Math.exp((a + b) / 2);
        double[] p = planckUv(t);
        double duv = Math.hypot(u - p[0], v - p[1]);
        // The sign follows v compared with the locus point.
        return new double[]{t, (v >= p[1]) ? duv : -duv};
    }

    /** CRI/CQS reference: Planck below 5000 K, CIE daylight (S0 + M1 S1 + M2 S2) from 5000 K. */
    private static double[] referenceIlluminant(double t) {
        double[] spd = new double[FULL_WAVE_LENGTH];
        // The absolute scale of the reference does not matter, since cri and cqs normalise Y to
        // 100.
        if (t < 5000) {
            for (int i = 0; i < FULL_WAVE_LENGTH; i++) {
                spd[i] = planck(C.MIN_WAVE + i, t);
            }
            return spd;
        }
        double xd;
        // Two polynomials for x_D, switching at 7000 K.
        if (t <= 7000) {
            xd = -4.6070e9 / (t * t * t) + 2.9678e6 / (t * t) + 0.09911e3 / t + 0.244063;
        } else {
            xd = -2.0064e9 / (t * t * t) + 1.9018e6 / (t * t) + 0.24748e3 / t + 0.237040;
        }
        double yd = -3.000 * xd * xd + 2.870 * xd - 0.275;
        double m = 0.0241 + 0.2562 * xd - 0.7341 * yd;
        double m1 = (-1.3515 - 1.7703 * xd + 5.9114 * yd) / m;
        double m2 = (0.0300 - 31.4424 * xd + 30.0717 * yd) / m;
        for (int i = 0; i < FULL_WAVE_LENGTH; i++) {
            spd[i] = dS0[i] + m1 * dS1[i] + m2 * dS2[i];
        }
        return spd;
    }

    /** c and d of CIE 13.3's von Kries transform, from CIE 1960 u, v. */
    private static double[] cd(double u, double v) {
        return new double[]{(4 - u - 10 * v) / v, (1.708 * v + 0.404 - 1.481 * u) / v};
    }

    /** u, v (CIE 1960) and Y of XYZ. */
    private static double[] uvY(double[] xyz) {
        double den = xyz[0] + 15 * xyz[1] + 3 * xyz[2];
        return new double[]{4 * xyz[0] / den, 6 * xyz[1] / den, xyz[1]};
    }

    /**
     * CRI per CIE 13.3: Y of each source normalised to 100, von Kries adaptation of the test
     * samples in CIE 1960 uv, colour differences in CIE 1964 U*V*W*, Ri = 100 - 4.6 dE.
     * Returns R1..R15 (TCS01-15).
     */
    private static double[] cri(double[] test, double[] reference) {
        // Normalising Y to 100 makes the absolute scale of either spectrum irrelevant.
        double kt = 100.0 / tristimulus(test, null)[1];
        double kr = 100.0 / tristimulus(reference, null)[1];
        double[] wt = uvY(scale(tristimulus(test, null), kt));
        double[] wr = uvY(scale(tristimulus(reference, null), kr));
        double[] cdt = cd(wt[0], wt[1]);
        double[] cdr = cd(wr[0], wr[1]);
        double[] r = new double[15];
        for (int i = 0; i < 15; i++) {
            double[] st = uvY(scale(tristimulus(test, tcs[i]), kt));
            double[] sr = uvY(scale(tristimulus(reference, tcs[i]), kr));
            double[] cdi = cd(st[0], st[1]);
            // von Kries: the sample's c and d are scaled by the ratio of the reference white to
            // the test white.
            double ci = cdr[0] / cdt[0] * cdi[0], di = cdr[1] / cdt[1] * cdi[1];
            double den = 16.518 + 1.481 * ci - di;
            double ua = (10.872 + 0.404 * ci - 4 * di) / den, va = 5.520 / den;
            double w1 = 25 * Math.cbrt(st[2]) - 17, w2 = 25 * Math.cbrt(sr[2]) - 17;
            double dU = 13 * w1 * (ua - wr[0]) - 13 * w2 * (sr[0] - wr[0]);
            double dV = 13 * w1 * (va - wr[1]) - 13 * w2 * (sr[1] - wr[1]);
            // Example: dE 5 gives 100 - 23 = 77.
            r[i] = 100 - 4.6 * Math.sqrt(dU * dU + dV * dV + (w1 - w2) * (w1 - w2));
        }
        return r;
    }

    private static double[] scale(double[] v, double k) {
        for (int i = 0; i < v.length; i++) {
            v[i] *= k;
        }
        return v;
    }

    /**
     * CQS after NIST CQS 7.4, VS1-15. Simplified (plain version): complete chromatic adaptation
     * (CMCCAT2000 with D = 1) of the test colours to the reference white; CIELAB against the
     * reference white; dE reduced to the hue/lightness part where the test chroma is higher;
     * Qa,rms = 100 - 3.1 dE_rms, mapped to 0..100 by 10 ln(exp(Q/10) + 1), times the CCT factor
     * below 3500 K. The per-sample scores (same mapping) go to ret[24..38]. Returns Qa.
     */
    private static double cqs(double[] test, double[] reference, double cct, double[] ret) {
        double kt = 100.0 / tristimulus(test, null)[1];
        double kr = 100.0 / tristimulus(reference, null)[1];
        double[] whiteT = cat(scale(tristimulus(test, null), kt));
        double[] whiteR = scale(tristimulus(reference, null), kr);
        double[] rgbR = cat(whiteR);
        double sumSq = 0;
        for (int i = 0; i < 15; i++) {
            double[] rgb = cat(scale(tristimulus(test, vs[i]), kt));
            for (int k = 0; k < 3; k++) {
                // Per-channel scaling in CMCCAT2000 space carries the test white onto the
                // reference white.
                rgb[k] *= rgbR[k] / whiteT[k];
            }
            double[] labT = lab(catInverse(rgb), whiteR);
            double[] labR = lab(scale(tristimulus(reference, vs[i]), kr), whiteR);
            double dL = labT[0] - labR[0], da = labT[1] - labR[1], db = labT[2] - labR[2];
            double dE = Math.sqrt(dL * dL + da * da + db * db);
            double dC = Math.hypot(labT[1], labT[2]) - Math.hypot(labR[1], labR[2]);
            // A chroma increase is not penalised; only the remaining lightness and hue difference
            // counts.
            if (dC > 0) {
                dE = Math.sqrt(Math.max(dE * dE - dC * dC, 0));
            }
            sumSq += dE * dE;
            // Example: a score of 100 maps to about 100.0 and a score of 0 to 10 ln 2 = 6.93, so
            // the result is never negative.
            ret[24 + i] = 10 * Math.log(Math.exp((100 - 3.1 * dE) / 10) + 1);
        }
        double q = 100 - 3.1 * Math.sqrt(sumSq / 15);
        q = 10 * Math.log(Math.exp(q / 10) + 1);
        if (cct < 3500) {
            // The factor is about 1.00 at 3500 K, so the switch is nearly continuous; at 2000 K it
            // is 0.87.
            q *= cct * cct * cct * 9.2672e-11 - cct * cct * 8.3959e-7 + cct * 0.00255 - 1.612;
        }
        return q;
    }

    private static final double[][] CMCCAT2000 = {
            {0.7982, 0.3389, -0.1371}, {-0.5918, 1.5512, 0.0406}, {0.0008, 0.0239, 0.9753}};

    private static double[] cat(double[] xyz) {
        double[] rgb = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                rgb[i] += CMCCAT2000[i][k] * xyz[k];
            }
        }
        return rgb;
    }

    private static double[] catInverse(double[] rgb) {
        double[][] m = CMCCAT2000;
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        // Adjugate over determinant, recomputed on every call.
        double[][] inv = {
                {(m[1][1] * m[2][2] - m[1][2] * m[2][1]) / det, (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det,
                        (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det},
                {(m[1][2] * m[2][0] - m[1][0] * m[2][2]) / det, (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det,
                        (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det},
                {(m[1][0] * m[2][1] - m[1][1] * m[2][0]) / det, (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det,
                        (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det}};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                xyz[i] += inv[i][k] * rgb[k];
            }
        }
        return xyz;
    }

    private static double[] lab(double[] xyz, double[] white) {
        double fx = labF(xyz[0] / white[0]), fy = labF(xyz[1] / white[1]), fz = labF(xyz[2] / white[2]);
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    private static double labF(double t) {
        double e = 6.0 / 29.0;
        // Below (6/29)^3 = 0.008856 the cube root is replaced by a line that meets it at that
        // point.
        return (t > e * e * e) ? Math.cbrt(t) : t / (3 * e * e) + 4.0 / 29.0;
    }

    /**
     * Dominant wavelength and excitation purity (%) of x, y seen from the white point: the ray
     * from white through the colour meets the spectral locus (1 nm segments) or the purple line;
     * on the purple line the result is minus the complementary wavelength.
     */
    private static double[] dominantWavelength(double x, double y) {
        double dx = x - WHITE_X, dy = y - WHITE_Y;
        // A colour exactly at the white point gives {0, 0}.
        if (dx == 0 && dy == 0) {
            return new double[]{0, 0};
        }
        double[] hit = locusHit(dx, dy);
        if (hit != null) {
            // t says how far the locus lies along the ray in steps of (dx, dy). Example: t = 2
            // means the colour is halfway, a purity of 50 %.
            return new double[]{hit[0], 100.0 / hit[1]};
        }
        // The complementary wavelength comes from the opposite ray; purity is measured to the
        // purple line.
        double[] comp = locusHit(-dx, -dy);
        // The purple line joins the last and the first grid points of the locus.
        double[] purple = rayHit(dx, dy, locusX(FULL_WAVE_LENGTH - 1), locusY(FULL_WAVE_LENGTH - 1),
                locusX(0), locusY(0));
        return new double[]{(comp != null) ? -comp[0] : 0, (purple != null) ? 100.0 / purple[0] : 0};
    }

    /** {wavelength, t} where the ray white + t (dx, dy), t > 0, meets the spectral locus. */
    private static double[] locusHit(double dx, double dy) {
        for (int k = 0; k < FULL_WAVE_LENGTH - 1; k++) {
            double[] h = rayHit(dx, dy, locusX(k), locusY(k), locusX(k + 1), locusY(k + 1));
            if (h != null) {
                // The wavelength is interpolated within the 1 nm segment by s; the first segment
                // hit wins.
                return new double[]{C.MIN_WAVE + k + h[1], h[0]};
            }
        }
        return null;
    }

    /** {t, s} where white + t (dx, dy), t > 0, meets a + s (b - a), 0 <= s <= 1; else null. */
    private static double[] rayHit(double dx, double dy, double ax, double ay, double bx, double by) {
        double ex = bx - ax, ey = by - ay, rx = ax - WHITE_X, ry = ay - WHITE_Y;
        double den = dx * ey - dy * ex;
        // A ray parallel to the segment never meets it.
        if (den == 0) {
            return null;
        }
        double t = (rx * ey - ry * ex) / den, s = (rx * dy - ry * dx) / den;
        // t > 0 rejects hits behind the white point.
        return (t > 0 && s >= 0 && s <= 1) ? new double[]{t, s} : null;
    }

    private static double locusX(int i) {
        return cmfX[i] / (cmfX[i] + cmfY[i] + cmfZ[i]);
    }

    private static double locusY(int i) {
        return cmfY[i] / (cmfX[i] + cmfY[i] + cmfZ[i]);
    }
}
