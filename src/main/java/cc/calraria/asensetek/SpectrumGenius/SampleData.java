/*
 * Builds three demo records (Standard A, a warm white LED and a cool white LED) on a background
 * AsyncTask and stores them through S.daoSession; isSampleData recognizes their product names. For
 * each light a spectrum is made, by SpectrumDataProcessor.CalculatePlankLocus at 2856.0 for
 * Standard A or by reading a bundled asset file for the LEDs, then passed to GetColormetricParam.
 * Entries of the returned array fill a Measurement, and the rows are inserted in dependency order:
 * product, trial, measurement, then 15 radar points and one spectrum point per wavelength keyed by
 * the measurement's id. Preferences marking the first install as done are also written.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import cc.calraria.asensetek.SpectrumGenius.charts.C78377Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.PointF;
import cc.calraria.asensetek.SpectrumGenius.charts.SDCMChart;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SampleData {

    private static final float DEFAULT_VALUE = -999;
    private static final String STR_STANDARD_A = "Standard A";
    private static final String STR_WARM_WHITE_LED = "Warm White LED";
    private static final String STR_COOL_WHITE_LED = "Cool White LED";
    /**
     * Asset files hold header lines, then a line that is exactly "Data", then one tab-separated
     * line per wavelength with the value in the second column.
     */
    private static final String STR_WARM_WHITE_LED_FILE = "4_isd.txt";
    private static final String STR_COOL_WHITE_LED_FILE = "7_isd.txt";
    private static final String STR_DATA_START_LINE = "Data";

    /**
     * Evaluated once when the class loads; each trial stores these keys joined with ":".
     */
    private static final String[] mParameterKeys = S.getChooseParameters("single");

    /**
     * Only exact, case-sensitive matches of the three product names count; null is never sample
     * data.
     */
    public static boolean isSampleData(String name) {
        if (name == null) {
            return false;
        }
        boolean isSample = false;
        isSample |= name.equals(STR_STANDARD_A);
        isSample |= name.equals(STR_WARM_WHITE_LED);
        isSample |= name.equals(STR_COOL_WHITE_LED);
        return isSample;
    }

    public static void insertSampleData(final Context context) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Every sample is recorded at a fixed 1000 lux; foot-candles are lux divided by
                // 10.76391, so about 92.9 fc.
                double expectedLux = 1000.0;
                float expectedFc = (float)(expectedLux / 10.76391);
                // One slot per wavelength from C.MIN_WAVE in steps of one, shared by all three
                // lights in turn.
                double []spectrum_x = new double[C.FULL_WAVE_LENGTH];
                double []spectrum_y = new double[C.FULL_WAVE_LENGTH];
                // Stays 0 and is stored as both the subbackground value and the trial type.
                Integer temperature = 0;
                for (int i = 0; i < spectrum_x.length ; ++i) {
                    spectrum_x[i] = C.MIN_WAVE + i;
                }
                String fileName = "";
                for (int i = 0; i < 3; ++i) { // 3 lights
                    if (i == 0) // standard A
                        SpectrumDataProcessor.CalculatePlankLocus(spectrum_x, spectrum_y, spectrum_x.length, 2856.0);
                    else {
                        try {
                            if (i == 1)
                                fileName = STR_WARM_WHITE_LED_FILE;
                            else if (i == 2)
                                fileName = STR_COOL_WHITE_LED_FILE;
                            AssetManager assetManager = context.getAssets();
                            InputStream inputStream = assetManager.open(fileName);
                            InputStreamReader isr = new InputStreamReader(inputStream);
                            BufferedReader reader = new BufferedReader(isr);
                            String readLine;
                            // j walks spectrum_y in file order, one slot per data line, starting
                            // from index 0 for each file.
                            int j = 0;
                            boolean inHeader = true;
                            while ( (readLine = reader.readLine()) != null) {
                                if (readLine.equals(STR_DATA_START_LINE))
                                    inHeader = false;
                                else {
                                    if (!inHeader) {
                                        String parts[] = readLine.split("\t");
                                        spectrum_y[j++] = Double.parseDouble(parts[1]);
                                    }
                                }
                            }
                            reader.close();
                        }
                        catch (Exception e) {
                            // A read or parse failure is only logged; the light is still processed
                            // with spectrum_y as it stands.
                            Log.i("my", "insertSampleData Exception msg=" + e.getMessage());
                        }
                    }

                    // The meaning of each index in this array is given by the setter it feeds
                    // below.
                    double Colormetric[] = SpectrumDataProcessor.GetColormetricParam(spectrum_x, spectrum_y, spectrum_x.length, 0);
                    Measurement measurement = new Measurement((Long)null);
                    int adc = 3500; // just a random selected value
                    measurement.setRawPeak(adc);

                    // Peak starts at 0, so if every value is at or below 0 it stays 0; it later
                    // divides each spectrum point.
                    double peak = 0;
                    for (int j = 0; j < spectrum_y.length ; ++j) {
                        peak = Math.max(spectrum_y[j], peak);
                    }
                    // Standard A's peak is stored as computed, while the LED peaks are multiplied
                    // by 1000.
                    if (i == 0)
                        measurement.setSpectrumPeak((float)peak);
                    else
                        measurement.setSpectrumPeak((float)peak*1000);

                    measurement.setSubbackground(temperature);
                    measurement.setCri((float)Colormetric[3]);
                    measurement.setX((float)Colormetric[0]);
                    measurement.setY((float)Colormetric[1]);
                    measurement.setU((float)Colormetric[5]);
                    measurement.setV((float)Colormetric[6]);
                    measurement.setTemperature((float)Colormetric[2]);
                    measurement.setDominantWavelength((float)Colormetric[40]);
                    measurement.setPeakWavelength((float)Colormetric[7]);
                    measurement.setLux((float)expectedLux);
                    measurement.setFootCandle(expectedFc);
                    measurement.setPurity((float)Colormetric[41]);
                    measurement.setCqs((float)Colormetric[39]);
                    measurement.setIntegrationTime(10L);
                    measurement.setDuv((float)Colormetric[43]);
                    measurement.setSpratio((float)Colormetric[44]);

                    // Ratio of the target lux to the computed value in Colormetric[4], e.g. 250
                    // gives a factor of 4 applied to Colormetric[45].
                    float scaling_factor = (float)(expectedLux / Colormetric[4]);
                    Colormetric[45] *= scaling_factor;
                    // Mean of the 15 values at indexes 9 to 23; dividing by 100 and later
                    // multiplying by 100 cancel out, so values all at 90 give 0.9 and then 90.
                    float Re = 0;
                    for (int j = 0; j < 15 ; ++j) {
                        Re += ((float)Colormetric[9 + j] / 100.0f);
                    }
                    Re /= 15.0f;
                    measurement.setRe(Re * 100.0f);
                    // The measurement and its trial share this single timestamp.
                    Date now = new Date();
                    measurement.setTimestamp(now);

                    // The chromaticity point picks the closest SDCM ellipse and C78377 quad that
                    // the trial stores.
                    PointF dataPoint = new PointF(measurement.getValueForKey("CIE1931x"),measurement.getValueForKey("CIE1931y"));
                    Trial trial = new Trial(null);
                    Product product = new Product();
                    if (i == 0)
                        product.setName(STR_STANDARD_A);
                    else if (i == 1)
                        product.setName(STR_WARM_WHITE_LED);
                    else if (i == 2)
                        product.setName(STR_COOL_WHITE_LED);

                    // The product goes in first so the trial can reference it.
                    S.daoSession.getProductDao().insert(product);
                    trial.setProduct(product);
                    trial.setType(temperature);
                    trial.setNotes("");
                    String key = StringUtils.join(mParameterKeys, ":");
                    trial.setSelectedParams(key); // store selected parameters in trial
                    SDCMChart.EllipseType ellipseType = SDCMChart.closestEllipseForPoint(dataPoint);
                    trial.setActiveEllipse(ellipseType.getValue());
                    trial.setActiveQuad(C78377Chart.closestQuadForPoint(dataPoint).getValue());
                    trial.setHasSavedImages(S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", false));
                    trial.setImagePath("");
                    trial.setTimestamp(now);

                    // Committed synchronously, once per light, so three times in total.
                    SharedPreferences.Editor editor = S.pref.edit();
                    editor.putLong("PREF_RECORDS_LAST_VIEWED_TIME", System.currentTimeMillis());
                    editor.putBoolean("PREF_FIRST_TIME_INSTALL", false);
                    editor.commit();

                    // Trial before measurement, and measurement before its points, because each
                    // later row refers to the earlier one and the points use measurement.getId().
                    S.daoSession.getTrialDao().insert(trial);
                    measurement.setTrial(trial);
                    S.daoSession.getMeasurementDao().insert(measurement);

                    for (int j = 0; j < 15 ; ++j) {
                        float rPointValue = (float)(Colormetric[j+9] / 100.0);
                        // Points are named R1 to R15 and hold Colormetric[9+j] divided by 100,
                        // e.g. 95 becomes 0.95.
                        RadarPoint point = new RadarPoint(null, j, new StringBuilder("R").append(j+1).toString(), rPointValue, measurement.getId());
                        S.daoSession.getRadarPointDao().insert(point);
                    }

                    for (int j = 0; j < C.FULL_WAVE_LENGTH ; ++j) {
                        float y = (float)spectrum_y[j];
                        // Intensity is normalized to the peak, so the highest wavelength gets 1.0,
                        // at wavelength C.MIN_WAVE plus j.
                        SpectrumPoint spectrumPoint = new SpectrumPoint(null, (float)(y / peak), (float)C.MIN_WAVE + j, measurement.getId());
                        S.daoSession.getSpectrumPointDao().insert(spectrumPoint);
                    }

                    try {
                        PackageManager pn = context.getPackageManager();
                        pn.getPackageInfo(context.getPackageName(), 0);
                    }
                    catch (Exception ex) {
                        Log.i("saveResults", "insertSampleData save exception=" + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        };
        // doInBackground runs off the UI thread; the method returns before any row is inserted.
        asyncTask.execute();
    }
}
