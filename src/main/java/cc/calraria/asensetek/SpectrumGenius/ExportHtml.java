/*
 * Turns a list of measurements into export output: an HTML email body filled from the current
 * book's metadata, a bitmap of a max/average/min summary table drawn with line and corner
 * characters, CSV text of raw and PPFD spectra plus a summary block, and JSON of per-measurement
 * PPFD data. caculateForEmail fills the shared static PPFD, max, sum and min arrays, which
 * generateMeasureTable, createCSVPPFD and getSinglePPFDdata read. It therefore has to run on the
 * same list before the CSV and JSON builders. CSV separators are fixed once, at class load, from
 * the default locale's decimal separator.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives only in static fields, and each call to caculateForEmail replaces what the previous
 * call left in them.
 */
public class ExportHtml {

    /**
     * Chooses which border string processHtmlTable returns: TopLoc and BottomLoc give the outer
     * edges, and TitleLoc gives the inner separator that also runs between data rows. MidLoc
     * matches no branch there and yields an empty string.
     */
    private enum tableLoc {
        TopLoc,
        TitleLoc,
        MidLoc,
        BottomLoc
    }

    public static String blank_space = "&nbsp;";
    public static String html_tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * Twelve slots, filled by generateQuestionEmail in this order: the two question texts, then
     * device label and model, OS label and release, app name, version text, location label and
     * country, language label and language.
     */
    public static String html_question = "%s</li><br/></li><br/></li><br/>%s</li><br/></li><br/></li><br/>%s: %s</li><br/>%s: %s</li><br/>%s</li><br/>%s</li><br/>%s %s</li><br/>%s %s</li><br/>";
    public static String sManufacturer = "Manufacturer : ";
    public static String sPname = "Product Name : ";
    public static String sPlantName = "Plant Name : ";
    public static String sUser = " User : ";
    public static String sTemp = "Temperature : ";
    public static String sHumidity = "Humidity : ";
    public static String sDistance = "Distance to Light Source : ";
    public static String sLamp = "Lamp warm-up period : ";
    public static String sHeight = "Plant Growth Height : ";
    public static String sNote = "Note : ";
    /**
     * Border pieces for the drawn table. processHtmlTable joins runs of h_line with the corner and
     * cross pieces. generateMeasureTable then splits those strings on u_cross, cross_line and
     * b_cross to cut one segment per column, so each cross piece may appear only at a column
     * joint.
     */
    public static String h_line = "\u2550";
    public static String v_line = "\u2551";
    public static String ru_corner = "\u2557";
    public static String u_cross = "\u2566";
    public static String l_cross = "\u2560";
    public static String cross_line = "\u256c";
    public static String r_cross = "\u2563";
    public static String rb_corner = "\u255d";
    public static String b_cross = "\u2569";
    public static String lb_corner = "\u255a";
    public static String lu_corner = "\u2554";

    /**
     * Numbered items of the email body: the two head formats open the ordered list and html_note
     * closes it. Numbers 2 and 3 appear twice because the daily email uses html_dname and
     * html_dstart where the other emails use html_pname and html_mname.
     */
    public static String html_head_single = "<ol><li>1. %s: %s </li><br/>";
    /**
     * Has one slot. Callers put a resource string there and then format the result again, so that
     * string itself supplies the count and timestamp specifiers.
     */
    public static String html_head_multiple = "<ol><li>1. %s </li><br/>";
    public static String html_dname = "<li>2. %s: %s </li><br/>";
    public static String html_dstart = "<li>3. %s: %s </li><br/>";
    public static String html_mname = "<li>3. %s: %s </li><br/>";
    public static String html_pname = "<li>2. %s: %s </li><br/>";
    public static String html_plname = "<li>4. %s: %s </li><br/>";
    public static String html_uname = "<li>5. %s: %s </li><br/>";
    public static String html_temperature = "<li>6. %s: %s ℃</li><br/>";
    /**
     * The doubled percent sign prints one literal percent once String.format runs; the other units
     * are plain text after the value.
     */
    public static String html_humidity = "<li>7. %s: %s %%</li><br/>";
    public static String html_distance = "<li>8. %s: %s m</li><br/>";
    public static String html_lampper = "<li>9. %s: %s min</li><br/>";
    public static String html_growthheight = "<li>10. %s: %s mm</li><br/>";
    public static String html_note = "<li>11. %s: %s</li></ol><br/><br/>";

    /**
     * Splitting this title on v_line gives an empty piece, the column names and a trailing <br/>,
     * so table column i reads piece i+1. single_html_title has two columns and multiple_html_title
     * has four.
     */
    public static String single_html_title = v_line + "Parameters" + v_line + "Value" + v_line + "<br/>";
    public static String multiple_html_title = v_line + "Parameters" + v_line + "Max" + v_line + "Avg" + v_line + "Min" + v_line + "<br/>";
    /**
     * Each data row holds a localized label and three value slots that generateMeasureTable fills
     * with max, average and min. The label is resolved once during class initialization, so
     * SpectrumGeniusApplication.getAppContext() must already return a context when ExportHtml is
     * first used.
     */
    public static String html_line_1 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "PPFD (400 - 700 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_2 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "PPFD IR (701 - 780 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_3 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "PPFD R (600 - 700 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_4 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "PPFD G (500 - 599 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_5 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "PPFD B (400 - 499 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_6 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "PPFD UV (380 - 399 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_7 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD (380 - 780 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_8 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD IR (701 - 780 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_9 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD R (600 - 700 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_10 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD G (500 - 599 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_11 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD B (400 - 499 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_12 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD UV (380 - 399 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";
    public static String html_line_13 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "R/B") + v_line + "%s" + v_line + "%s" + v_line + "%s" + v_line + "<br/>";
    public static String html_line_14 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "R/FR") + v_line + "%s" + v_line + "%s" + v_line + "%s" + v_line + "<br/>";
    public static String html_line_15 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "DLI") + v_line + "%s mol/㎡" + v_line + "%s mol/㎡" + v_line + "%s mol/㎡" + v_line + "<br/>";
    public static String html_line_16 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "Illuminance") + v_line + "%s lux" + v_line + "%s lux" + v_line + "%s lux" + v_line + "<br/>";
    public static String html_line_17 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "λp") + v_line + "%s nm" + v_line + "%s nm" + v_line + "%s nm" + v_line + "<br/>";
    public static String html_line_18 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "λD") + v_line + "%s nm" + v_line + "%s nm" + v_line + "%s nm" + v_line + "<br/>";
    public static String html_line_19 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "CCT") + v_line + "%s K" + v_line + "%s K" + v_line + "%s K" + v_line + "<br/>";
    public static String html_line_20 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "CRI(Ra)") + v_line + "%s" + v_line + "%s" + v_line + "%s" + v_line + "<br/>";
    public static String html_line_21 = v_line + S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), "YPFD (400 - 700 nm)") + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "%s μmol/㎡s" + v_line + "<br/>";

    /**
     * Row order of the drawn table and of the CSV summary block; html_line_21 sits seventh on
     * purpose, so reordering here shifts which rowSlots slot each label reads.
     */
    public static String[] tableRows = {html_line_1, html_line_2 , html_line_3 , html_line_4 , html_line_5 , html_line_6, html_line_21, html_line_7, html_line_8 , html_line_9 , html_line_10 , html_line_11 , html_line_12, html_line_13 , html_line_14 , html_line_15 , html_line_16 , html_line_17 , html_line_18 , html_line_19 , html_line_20};
    /**
     * Maps each row of tableRows to a slot of max/sum/min; entry k here pairs with
     * tableRows[k], so both arrays must stay the same length (21) and the same order. Slots
     * 0..27 come from the PPFD calculation and 28..32 are lux, peak, dominant wavelength,
     * temperature and CRI as filled in caculateForEmail.
     */
    private static int[] rowSlots = {1, 5, 9, 13, 17, 21, 27, 2, 6, 10, 14, 18, 22, 24, 25, 26, 28, 29, 30, 31, 32};
    /**
     * One row per measurement of the last caculateForEmail call, each holding the 28 results
     * callCaculatePPFD writes. createCSVPPFD and getSinglePPFDdata index it by measurement
     * position.
     */
    public static double [][] PPFD;
    /**
     * Thirty-three slots: 0..27 mirror a PPFD row, and 28..32 hold lux, peak wavelength, dominant
     * wavelength, temperature and CRI. After caculateForEmail, sum holds the average over the
     * list, not the total.
     */
    public static double [] max = new double[33];
    public static double [] min = new double[33];
    public static double [] sum = new double[33];

    /**
     * CSV fragments assigned in the static block below. Each has a comma form and a semicolon
     * form, and all of them switch together.
     */
    public static String csvField;
    public static String csvFormat;
    public static String csvParam;
    public static String csvTest;
    public static String csvRow;
    public static String csvValue;
    public static String csvComma;
    public static String csvInput;
    public static String csvLine;
    public static String csvRef;
    public static String csvDComma;

    static {
        // When the locale prints decimals with a point, fields are comma-separated; otherwise
        // semicolons are used, so a value such as 3,141 stays inside one field. The %.3f and %.4f
        // formats also follow the default locale.
        csvField = isPointDecimal() ? "%s , %s" : "%s ; %s";
        // Gives the same result as csvField: the condition is inverted and the branches are
        // swapped.
        csvFormat = !isPointDecimal() ? "%s ; %s" : "%s , %s";
        // Header of the right-hand block: the parameter column title, then the three aggregate
        // headers. csvTest then adds two headers per measurement.
        csvParam = isPointDecimal() ? ", %s , Max , Avg , Min" : "; %s ; Max ; Avg ; Min";
        csvTest = isPointDecimal() ? " , Test %d - raw, Test %d - ppfd" : " ; Test %d - raw; Test %d - ppfd";
        // Spectrum rows start with the wavelength and three N/A cells under Max, Avg and Min,
        // which keeps per-test values below their Test headers.
        csvRow = isPointDecimal() ? ", %d, N/A , N/A , N/A " : "; %d; N/A ; N/A ; N/A ";
        csvValue = isPointDecimal() ? ", %.3f , %.3f" : "; %.3f ; %.3f";
        csvComma = isPointDecimal() ? "," : ";";
        csvInput = isPointDecimal() ? ", %s, %s , %s , %s" : "; %s; %s ; %s ; %s";
        // In summary rows, each test gets N/A under its raw column and the value under its ppfd
        // column.
        csvLine = isPointDecimal() ? ",N/A ,%s" : ";N/A ;%s";
        // The label lands in the third column: createCSVLeft returns only a separator for this
        // row, and this format adds another before the label, followed by three N/A cells.
        csvRef = csvComma + (isPointDecimal() ? "%s, N/A, N/A, N/A," : "%s; N/A; N/A; N/A;");
        // Two separators. This fills an otherwise empty right-hand part and separates the
        // reference names in row 423.
        csvDComma = isPointDecimal() ? ",," : ";;";
    }

    /**
     * Formats with two decimals in the default locale; 3.14159 gives 3.14, or 3,14 where commas
     * mark decimals.
     */
    public static String get2Decimal(double value) {
        return String.format("%.2f", value);
    }

    /**
     * Picks the precision for a value on table row index, counted in tableRows order rather than
     * as a rowSlots slot. Rows 0..12, the PPFD and YPFD rows, keep about five significant digits:
     * 5.123456 gives 5.1235, 56.789 gives 56.789, 1234.56 gives 1234.6 and 12345.6 gives 12346.
     * Rows 13..15 (R/B, R/FR, DLI) get two decimals, and rows 16 and up (illuminance, both
     * wavelengths, CCT, CRI) get none.
     */
    public static String getDecimal(int index, double in_data) {
        if (index < 13) {
            // Negative values also fall under 10, so they always print with four decimals.
            if (in_data < 10)
                return String.format("%.4f", in_data);
            else if (in_data < 100)
                return String.format("%.3f", in_data);
            else if (in_data < 1000)
                return String.format("%.2f", in_data);
            else if (in_data < 10000)
                return String.format("%.1f", in_data);
            else
                return String.format("%.0f", in_data);
        } else if (index >= 16) {
            return String.format("%.0f", in_data);
        }
        return String.format("%.2f", in_data);
    }


    /**
     * Runs callCaculatePPFD on each measurement, writing its 28 results into a fresh PPFD row, and
     * folds them plus five Measurement getters into max, min and sum. ppfd and y_ppfd are scratch
     * spectra reused on every pass. With bSingleMeasure, max is overwritten each pass and ends
     * with the last measurement's values, min is zeroed and sum stays 0. Otherwise max and min
     * track extremes and sum becomes a mean: lux of 100 and 300 give max 300, min 100, sum 200. An
     * empty list leaves max and min at their start values and makes sum NaN.
     */
    public static void caculateForEmail(boolean bSingleMeasure, List<Measurement> list) {
        double[] ppfd = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] y_ppfd = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        PPFD = new double[list.size()][28];
        // The arrays are static, so they must be reset here, or extremes from an earlier export
        // would carry into this one.
        for (int i = 0; i < 33; i++) {
            max[i] = -Double.MAX_VALUE;
            min[i] = Double.MAX_VALUE;
            sum[i] = 0;
        }
            for (int measureIndex = 0; measureIndex < list.size(); measureIndex++) {
                Measurement measurement = list.get(measureIndex);
                // Fills PPFD[measureIndex] in place. Its 28 entries match the slots 0..27 read
                // below.
                SpectrumDataProcessor.callCaculatePPFD(measurement, PPFD[measureIndex], ppfd, y_ppfd);
                if (bSingleMeasure) {
                    for (int i = 0; i < 33; i++) {
                        if (i < 28) max[i] = PPFD[measureIndex][i];
                        if (i == 28) max[i] = measurement.getLux().floatValue();
                        if (i == 29) max[i] = measurement.getPeakWavelength().floatValue();
                        if (i == 30) max[i] = measurement.getDominantWavelength().floatValue();
                        if (i == 31) max[i] = measurement.getTemperature().floatValue();
                        if (i == 32) max[i] = measurement.getCri().floatValue();
                        // Zeroing min, and leaving sum at 0, makes the min and average columns
                        // read 0 in single mode; the drawn single table shows only the max column.
                        min[i] = 0;
                    }
                } else {
                    for (int i = 0; i < 33; i++) {
                        if (i < 28) {
                            max[i] = Math.max(max[i], PPFD[measureIndex][i]);
                            min[i] = Math.min(min[i], PPFD[measureIndex][i]);
                            sum[i] += PPFD[measureIndex][i];
                        }
                        if (i == 28) {
                            // max and min compare the getter values narrowed to float, while sum
                            // adds the unboxed getter value.
                            max[i] = Math.max(max[i], measurement.getLux().floatValue());
                            min[i] = Math.min(min[i], measurement.getLux().floatValue());
                            sum[i] += measurement.getLux();
                        }
                        if (i == 29) {
                            max[i] = Math.max(max[i], measurement.getPeakWavelength().floatValue());
                            min[i] = Math.min(min[i], measurement.getPeakWavelength().floatValue());
                            sum[i] += measurement.getPeakWavelength();
                        }
                        if (i == 30) {
                            max[i] = Math.max(max[i], measurement.getDominantWavelength().floatValue());
                            min[i] = Math.min(min[i], measurement.getDominantWavelength().floatValue());
                            sum[i] += measurement.getDominantWavelength();
                        }
                        if (i == 31) {
                            max[i] = Math.max(max[i], measurement.getTemperature().floatValue());
                            min[i] = Math.min(min[i], measurement.getTemperature().floatValue());
                            sum[i] += measurement.getTemperature();
                        }
                        if (i == 32) {
                            max[i] = Math.max(max[i], measurement.getCri().floatValue());
                            min[i] = Math.min(min[i], measurement.getCri().floatValue());
                            sum[i] += measurement.getCri();
                        }
                    }
                }
            }

        for (int i = 0; i < 33; i++) {
            // Turns totals into means. In single mode, 0 divided by the size stays 0.
            sum[i] = sum[i] / (double)list.size();
        }

    }

    /**
     * Recomputes the summary arrays for list, then draws the table onto a fixed 1540 by 1220 ARGB
     * bitmap one column at a time. Each column gets its top border, title cell and title
     * separator, then the 21 rows of tableRows with a separator between each pair, then the bottom
     * border. Each column's pieces are cut from full-width strings by split, and x advances by the
     * measured width of the column's top segment. The right edge is drawn once at the end.
     * bPrinting selects a white background; otherwise the bitmap stays transparent.
     */
    public static Bitmap generateMeasureTable(boolean bSingleMeasure, List<Measurement> list,  boolean bPrinting) {
        PointF spaceToDraw;
        int width = 1540, height = 1220;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        caculateForEmail(bSingleMeasure, list);

        Canvas canvas = new Canvas(output);
        if(bPrinting) {
            canvas.drawColor(Color.WHITE);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }

        // create a black paint
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // offsetX and offsetY place the first baseline. gap is the row pitch, taken from the first
        // column's text height plus 10, and dis is the x offset of the current column.
        float offsetX = 45.0f, offsetY = 60.0f, gap = 0.0f, dis = 0.0f;
        String[] data;
        String txtToDraw;
        // Counts the lines drawn in a column. After the loop it holds the last column's count, 45
        // with 21 data rows (top, title, separator, 21 rows, 20 separators, bottom), which sizes
        // the right-edge loop.
        int rowCount = 0;
        // Used to count columns: the top border split on u_cross yields 2 segments in single mode
        // and 4 otherwise.
        String str = processHtmlTable(bSingleMeasure, tableLoc.TopLoc, null);
        data = str.split(u_cross);
        for (int i = 0; i < data.length; i++) {
            // the top border line is the first row of each column
            rowCount = 1;
            // Also sets the paint's text size to 20. The first drawText comes after this call, so
            // every drawn line uses that size.
            spaceToDraw = getTextBoundsToDraw(data[i], paint);
            // gap is measured on column 0 only, so every column shares one row pitch.
            if (i == 0) gap = spaceToDraw.y + 10;
            if (i != 0) {
                // split drops the u_cross joints, so columns after the first put one back in front
                // of their segment. Column 0's segment already starts with lu_corner.
                txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.TopLoc, u_cross, u_cross);
            } else {
                txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.TopLoc, "", u_cross);
            }
            canvas.drawText(txtToDraw, offsetX + dis, offsetY + 0, paint);

            // getDataSeg takes piece i+1 because the string starts with v_line, which leaves an
            // empty piece 0 after split.
            if (bSingleMeasure)
                txtToDraw = getDataSeg(i + 1, single_html_title, v_line, v_line);
            else
                txtToDraw = getDataSeg(i + 1, multiple_html_title, v_line, v_line);
            canvas.drawText(txtToDraw, offsetX + dis, offsetY + gap, paint);
            rowCount++;

            // Title separator: column 0's piece begins with the l_cross that processHtmlTable put
            // there, and later columns get cross_line restored.
            if (i == 0)
                txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.TitleLoc, "", cross_line);
            else
                txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.TitleLoc, cross_line, cross_line);
            canvas.drawText(txtToDraw, offsetX + dis, offsetY + gap * 2, paint);
            rowCount++;

            // p walks tableRows while index walks rowSlots in step; both have 21 entries. counter
            // counts the lines drawn below the title separator.
            int p = 0;
            int counter = 0;
            for (int index : rowSlots) {
                // tableRows[p++] is evaluated before the other arguments, so p - 1 is the row just
                // taken. On the first pass, row 0 is formatted with getDecimal(0, max[1]),
                // getDecimal(0, sum[1]) and getDecimal(0, min[1]).
                txtToDraw = String.format(tableRows[p++], getDecimal(p - 1, max[index]), getDecimal(p - 1, sum[index]), getDecimal(p - 1, min[index]));
                // Splitting the filled row on v_line gives empty, label, max, average, min and
                // <br/>. Column 0 therefore draws the label and columns 1..3 draw the three
                // values.
                txtToDraw = getDataSeg(i + 1, txtToDraw, v_line, v_line);
                // The y offset adds 3 rows for the top border, title and title separator; with a
                // gap of 30, data row 0 sits at 60 + 90 = 150.
                canvas.drawText(txtToDraw, offsetX + dis, offsetY + gap * counter++ + gap*3, paint);
                rowCount++;
                // No separator follows the last row, because the bottom border comes next.
                if (p != tableRows.length) {

                    if (i == 0)
                        txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.TitleLoc, "", cross_line);
                    else
                        txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.TitleLoc, cross_line, cross_line);
                    canvas.drawText(txtToDraw, offsetX + dis, offsetY + gap * counter++ + gap*3, paint);
                    rowCount++;

                }
            }
            if (i == 0)
                txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.BottomLoc, "", b_cross);
            else
                txtToDraw = getLineSeg(bSingleMeasure, i, tableLoc.BottomLoc, b_cross, b_cross);
            // counter is 41 here (21 rows plus 20 separators), so the bottom border sits 44 rows
            // below offsetY, the same y at which the right-edge loop puts rb_corner.
            canvas.drawText(txtToDraw, offsetX + dis, offsetY + gap * counter++  + gap*3, paint);

            // The next column starts where this column's top segment ended, as measured on
            // data[i].
            dis = dis + spaceToDraw.x;
            rowCount++;
        }

        // Draws the right-hand edge once after all columns. rowCount holds the row count of the
        // last column; odd rows are text lines and get a plain bar, even rows are separators and
        // get a right joint.
        for (int j = 0; j < rowCount; j++) {
            // j runs from the top border at 0 to the bottom at rowCount - 1. The edge sits 8
            // pixels past the last column's measured end.
            if (j == 0)
                canvas.drawText(ru_corner, offsetX + dis + 8, offsetY + gap * j, paint);
            else if (j == rowCount - 1)
                canvas.drawText(rb_corner, offsetX + dis + 8, offsetY + gap * j, paint);
            else {
                if (j%2 ==1)
                    canvas.drawText(v_line, offsetX + dis + 8, offsetY + gap * j, paint);
                else
                    canvas.drawText(r_cross, offsetX + dis + 8, offsetY + gap * j, paint);
            }
        }

        return output;
    }

    /**
     * Returns the tight glyph bounds of toDraw at text size 20 as width and height. The text size
     * stays set on the paint afterwards.
     */
    public static PointF getTextBoundsToDraw(String toDraw, Paint paint) {
        Rect bounds = new Rect();
        paint.setTextSize(20.0f);
        paint.getTextBounds(toDraw, 0, toDraw.length(), bounds);
        float width = bounds.width(), height = bounds.height();
        return new PointF(width, height);
    }

    /**
     * Rebuilds the full border string for position on every call and returns piece index of its
     * split on last, prefixed with first. For a four-column TitleLoc and index 1, this is
     * cross_line followed by 16 h_line. An index past the last piece throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getLineSeg(boolean isSingle, int index, tableLoc position, String first, String last) {
        return first + (processHtmlTable(isSingle, position, null).split(last))[index];
    }

    /**
     * Returns first plus piece index of inter split on last. String.split treats last as a regular
     * expression, which matches the single plain characters used here literally.
     */
    public static String getDataSeg(int index, String inter, String first, String last) {
        return first + (inter.split(last))[index];
    }

    /**
     * Rounds by adding 0.5 and truncating toward zero: 2.5 gives 3 and 2.4 gives 2, while -1.7
     * gives -1, since -1.2 truncates toward zero.
     */
    private static String getInterger(double dec) {
        return String.valueOf((int) (dec + 0.5));
    }

    /**
     * Builds the daily email head: item 1 with the count and first timestamp, then the book name
     * and the book's creation time. Returns null when no book is current, and an empty list throws
     * on list.get(0). No html_note is appended here, so the ordered list is left open.
     */
    public static String generateDailyEmail(List<Measurement> list) {
        if (S.currentBook != null) {
            Resources res = SpectrumGeniusApplication.getAppContext().getResources();
            // HH is the 24-hour clock, so 01:00 and 13:00 print apart.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Works in two passes: the resource text goes into the header first, then the header
            // is used as a format string with the list size and first timestamp. The resource
            // therefore must hold two matching specifiers, such as one for 3 and one for the time
            // text.
            String text = String.format(html_head_multiple, res.getString(R.string.fmt_email_result_at_time));
            String emailString = String.format(text, list.size(), sdf.format(list.get(0).getTimestamp()));

            emailString += String.format(html_dname, res.getString(R.string.label_book_name), S.currentBook.getName());
            emailString += String.format(html_dstart, res.getString(R.string.label_start_day), sdf.format(S.currentBook.getCreatedAt()));
            return emailString;
        } else{
            return null;
        }
    }

    /**
     * Fills items 1 to 11 from the first measurement's timestamp and the current book's fields,
     * closing the list with html_note. Fields go through %s, so a null field prints as the text
     * null. Returns null when no book is current.
     */
    public static String generateSingleEmail(List<Measurement> list) {
        if (S.currentBook != null) {
            Resources res = SpectrumGeniusApplication.getAppContext().getResources();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // html_head_single takes the label and timestamp directly, unlike the two-pass header
            // of the daily and multiple emails.
            String emailString = String.format(html_head_single, res.getString(R.string.label_measure_time), sdf.format(list.get(0).getTimestamp()));
            emailString += String.format(html_pname, res.getString(R.string.label_product_name), S.currentBook.getProductName());
            emailString += String.format(html_mname, res.getString(R.string.label_manufacturer), S.currentBook.getManufacturer());
            emailString += String.format(html_plname, res.getString(R.string.label_plant_name), S.currentBook.getPlantName());
            emailString += String.format(html_uname, res.getString(R.string.label_user), S.currentBook.getUser());
            emailString += String.format(html_temperature, res.getString(R.string.label_temperature), S.currentBook.getTemperature());
            emailString += String.format(html_humidity, res.getString(R.string.label_humidity), S.currentBook.getHumidity());
            emailString += String.format(html_distance, res.getString(R.string.label_distance_tolight), S.currentBook.getDistance());
            emailString += String.format(html_lampper, res.getString(R.string.label_lamp_warming_time), S.currentBook.getLampWarmUpPeriod());
            emailString += String.format(html_growthheight, res.getString(R.string.label_height), S.currentBook.getGrowthHeight());
            emailString += String.format(html_note, res.getString(R.string.label_note), S.currentBook.getNote());
            return emailString;
        } else{
            return null;
        }
    }

    /**
     * Builds the same body as generateSingleEmail except for item 1, which reports the number of
     * measurements and the first timestamp through the two-pass header.
     */
    public static String generateMultipleEmail(List<Measurement> list) {
        if (S.currentBook != null) {
            Resources res = SpectrumGeniusApplication.getAppContext().getResources();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String text = String.format(html_head_multiple, res.getString(R.string.fmt_email_result_at_time));
            String emailString = String.format(text, list.size(), sdf.format(list.get(0).getTimestamp()));

            emailString += String.format(html_pname, res.getString(R.string.label_product_name), S.currentBook.getProductName());
            emailString += String.format(html_mname, res.getString(R.string.label_manufacturer), S.currentBook.getManufacturer());
            emailString += String.format(html_plname, res.getString(R.string.label_plant_name), S.currentBook.getPlantName());
            emailString += String.format(html_uname, res.getString(R.string.label_user), S.currentBook.getUser());
            emailString += String.format(html_temperature, res.getString(R.string.label_temperature), S.currentBook.getTemperature());
            emailString += String.format(html_humidity, res.getString(R.string.label_humidity), S.currentBook.getHumidity());
            emailString += String.format(html_distance, res.getString(R.string.label_distance_tolight), S.currentBook.getDistance());
            emailString += String.format(html_lampper, res.getString(R.string.label_lamp_warming_time), S.currentBook.getLampWarmUpPeriod());
            emailString += String.format(html_growthheight, res.getString(R.string.label_height), S.currentBook.getGrowthHeight());
            emailString += String.format(html_note, res.getString(R.string.label_note), S.currentBook.getNote());
            return emailString;
        } else{
            return null;
        }
    }

    /**
     * Builds one full-width border row without its right-hand end piece, which
     * generateMeasureTable draws separately. Widths are counted in h_line characters: 19 and 19 in
     * two columns in single mode, otherwise 20, 16, 16 and 16 in four. TopLoc in single mode gives
     * lu_corner, 19 h_line, u_cross and 19 h_line, 40 characters in all; the four-column form has
     * 72.
     */
    public static String processHtmlTable(boolean isSingle, tableLoc pos, String head) {
        // Inside this method, the local max and min shadow the static arrays of the same names.
        int param = 19, max = 16, avg = 16, min = 16;
        if (!isSingle) {
            param = 20;
        } else {
            max = 19;
            // In single mode avg and min are 0 and their columns are skipped below, so only two
            // columns exist.
            avg = min = 0;
        }
        String inter = "";
        // Top and bottom rows differ only in their left corner and joint characters.
        if (pos == tableLoc.TopLoc || pos == tableLoc.BottomLoc) {
            inter += pos == tableLoc.TopLoc ? lu_corner : lb_corner;
            for (int i = 0; i < param; i++) {
                inter += h_line;
            }
            inter += pos == tableLoc.TopLoc ? u_cross : b_cross;
            for (int i = 0; i < max; i++) {
                inter += h_line;
            }

            if (!isSingle) {
                inter += pos == tableLoc.TopLoc ? u_cross : b_cross;
                for (int i = 0; i < avg; i++) {
                    inter += h_line;
                }
                inter += pos == tableLoc.TopLoc ? u_cross : b_cross;
                for (int i = 0; i < min; i++) {
                    inter += h_line;
                }
            }
        } else if (pos == tableLoc.TitleLoc) {
            // The separator starts with l_cross and joins columns with cross_line, which
            // getLineSeg splits on for TitleLoc.
            inter += l_cross;
            for (int i = 0; i < param; i++) {
                inter += h_line;
            }
            inter += cross_line;
            for (int i = 0; i < max; i++) {
                inter += h_line;
            }

            if (!isSingle) {
                inter += cross_line;
                for (int i = 0; i < avg; i++) {
                    inter += h_line;
                }
                inter += cross_line;
                for (int i = 0; i < min; i++) {
                    inter += h_line;
                }
            }
        }

        return inter;
    }

    /**
     * Returns the two left-hand cells of CSV row row. With user 0, only rows 0 and 1 carry the
     * book name and start day. Any other user value gives a header at row 0 and the measurement
     * time plus ten book fields on rows 1..11. Rows without content return one separator, so every
     * row opens with the same column count before the right-hand part is appended. S.currentBook
     * must be set, because it is dereferenced on the content rows.
     */
    public static String createCSVLeft(int row, List<Measurement> list, int user) {
        Resources res = SpectrumGeniusApplication.getAppContext().getResources();

        if ( user == 0 ) {
            if ( row == 0) {
                return String.format(csvField,
                        res.getString(R.string.label_book_name), S.currentBook.getName());
            } else if (row == 1) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                return String.format(csvField,
                        res.getString(R.string.label_start_day), sdf.format(S.currentBook.getCreatedAt()));
            } else {
                return csvComma;
            }
        } else {
            switch (row) {
                case 0:
                    return String.format(csvField,
                            res.getString(R.string.label_csv_title_field), res.getString(R.string.label_csv_title_value));
                case 1:
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    return String.format(csvFormat,
                            res.getString(R.string.label_measure_time), sdf.format(list.get(0).getTimestamp()));
                case 2:
                    return String.format(csvFormat,
                            res.getString(R.string.label_product_name), S.currentBook.getProductName());
                case 3:
                    return String.format(csvFormat,
                            res.getString(R.string.label_manufacturer), S.currentBook.getManufacturer());
                case 4:
                    return String.format(csvFormat,
                            res.getString(R.string.label_plant_name), S.currentBook.getPlantName());
                case 5:
                    return String.format(csvFormat,
                            res.getString(R.string.label_user), S.currentBook.getUser());
                case 6:
                    return String.format(csvFormat,
                            res.getString(R.string.label_temperature), S.currentBook.getTemperature());
                case 7:
                    return String.format(csvFormat,
                            res.getString(R.string.label_humidity), S.currentBook.getHumidity());
                case 8:
                    return String.format(csvFormat,
                            res.getString(R.string.label_distance_tolight), S.currentBook.getDistance());
                case 9:
                    return String.format(csvFormat,
                            res.getString(R.string.label_lamp_warming_time), S.currentBook.getLampWarmUpPeriod());
                case 10:
                    return String.format(csvFormat,
                            res.getString(R.string.label_height), S.currentBook.getGrowthHeight());
                case 11:
                    return String.format(csvFormat,
                            res.getString(R.string.label_note), S.currentBook.getNote());
                default:
                    return csvComma;
            }
        }
    }


    /**
     * Row 0 is the header: the parameter title, Max, Avg and Min, then a raw and a ppfd header for
     * each measurement. Each later row gives that row's wavelength and three N/A cells. Then, for
     * each measurement, it gives the raw spectrum value at point row - 1 and ppfd[i][row - 1],
     * both with three decimals. ppfd must have one row per measurement.
     */
    public static String createCSVRight(int row, List<Measurement> list, double[][] ppfd, int user) {
        Resources res = SpectrumGeniusApplication.getAppContext().getResources();

        if (row == 0) {
            String str = null;
            // The label column is written only on the first pass: with user 1 it holds the
            // parameter title, and with user 0 the field title.
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    if (user == 1)
                        str = String.format(csvParam, res.getString(R.string.label_csv_title_parameter));
                    else if (user == 0)
                        str = String.format(csvParam, res.getString(R.string.label_csv_title_field));
                }
                // With two measurements in a point-decimal locale, the header ends with , Test 1 -
                // raw, Test 1 - ppfd , Test 2 - raw, Test 2 - ppfd.
                str += String.format(csvTest, i+1, i+1);
            }
            return str;
        } else {
            // rows 1.. map to wavelengths starting at 380 nm
            String str = String.format(csvRow, row + C.MIN_WAVE - 1);
            // Row 401 reads point 400, so every measurement's spectrum list needs at least 401
            // points and each ppfd row as many entries.
            for (int i = 0; i < list.size(); i++) {
                str += String.format(csvValue,
                        list.get(i).getSpectrumPointList().get(row - 1).getValue(), ppfd[i][row - 1]);
            }
            return str;
        }
    }

    /**
     * Builds the right-hand part of summary rows 402..423. Rows 402..422 show a localized
     * parameter with max, average and min from the static arrays, or N/A when the list has one
     * entry, followed by one value per test. Row 423 lists each measurement's reference name.
     * Aggregates and per-test PPFD values come from the last caculateForEmail call, which
     * therefore has to run on this list first. Other rows return csvDComma.
     */
    public static String createCSVPPFD(int row, List<Measurement> list) {
        String str;
        if (row >= 402 && row < 418) {
            // index serves as the tableRows position passed to getDecimal and as the position in
            // rowSlots. Row 405 gives index 3, which means slot 13 for the aggregates and
            // PPFD[k][13] for each test k.
            int index = row - 402;
            // A single measurement prints N/A in the three aggregate cells.
            if (list.size() > 1) {
                str = String.format(csvInput,
                        S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), S.myKeys[index]),
                        getDecimal(index, max[rowSlots[index]]), getDecimal(index, sum[rowSlots[index]]), getDecimal(index, min[rowSlots[index]]));
            } else {
                str = String.format(csvInput,
                        S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), S.myKeys[index]),
                        "N/A", "N/A", "N/A");
            }

            // This loops over the PPFD rows, not over list, so the number of test columns follows
            // the list given to caculateForEmail.
            for (double[] aPPFD : PPFD) {
                // Row 417 reads PPFD slot 26 for each test, the same slot rowSlots[15] gives the
                // aggregate columns on that row.
                if (index == 15)
                    str += String.format(csvLine, getDecimal(index, aPPFD[26]));
                else
                    str += String.format(csvLine, getDecimal(index, aPPFD[rowSlots[index]]));
            }
        } else if (row > 417 && row < 423) {
            // Same offset as above, so rows 418..422 map to labels and slots 16..20 of
            // rowSlots.
            int index = row - 402;
            if (list.size() > 1) {
                str = String.format(csvInput,
                        S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), S.myKeys[index]),
                        getDecimal(index, max[rowSlots[index]]), getDecimal(index, sum[rowSlots[index]]), getDecimal(index, min[rowSlots[index]]));
            } else {
                str = String.format(csvInput,
                        S.localizedNameForParam(SpectrumGeniusApplication.getAppContext(), S.myKeys[index]),
                        "N/A", "N/A", "N/A");
            }

            // Rows 418..422 read each test's value from the Measurement getters (lux, peak and
            // dominant wavelength, temperature, CRI), matching slots 28..32. They print with no
            // decimals, since index is 16 or more.
            switch (row) {
                case 418:
                    for (int i = 0; i < list.size(); i++) {
                        str += String.format(csvLine, getDecimal(index, list.get(i).getLux().floatValue()));
                    }
                    break;
                case 419:
                    for (int i = 0; i < list.size(); i++) {
                        str += String.format(csvLine, getDecimal(index, list.get(i).getPeakWavelength().floatValue()));
                    }
                    break;
                case 420:
                    for (int i = 0; i < list.size(); i++) {
                        str += String.format(csvLine, getDecimal(index, list.get(i).getDominantWavelength().floatValue()));
                    }
                    break;
                case 421:
                    for (int i = 0; i < list.size(); i++) {
                        str += String.format(csvLine, getDecimal(index, list.get(i).getTemperature().floatValue()));
                    }
                    break;
                case 422:
                    for (int i = 0; i < list.size(); i++) {
                        str += String.format(csvLine, getDecimal(index, list.get(i).getCri().floatValue()));
                    }
                    break;
                default:
                    str = csvDComma;
                    break;
            }
        } else if (row == 423) {
            str = String.format(csvRef, SpectrumGeniusApplication.getAppContext().getString(R.string.label_ref));

            for (int i = 0; i < list.size(); i++) {
                str += S.getCurrentPARName(list.get(i).getParIndex()) + csvDComma;
            }
        } else
            str = csvDComma;

        return str;
    }

    /**
     * Builds the per-test CSV with user 1. Rows 0..401 pair the metadata columns from
     * createCSVLeft with the spectrum table, and rows 402..423 pair them with the summary block,
     * giving 424 lines that each end in a newline. Only the spectral PPFD array is kept per
     * measurement; results and y_ppfd are overwritten on each pass. The summary rows read the
     * static arrays, so caculateForEmail has to have run on the same list.
     */
    public static String generateCSVfile(List<Measurement> list) {

        double[] y_ppfd = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] results = new double[28];
        // Holds one full-length spectral row per measurement, written through callCaculatePPFD's
        // third argument and read by createCSVRight.
        double[][] ppfd = new double[list.size()][SpectrumDataProcessor.FULL_WAVE_LENGTH];

        final int cRows = 423;
        for (int measureIndex = 0; measureIndex < list.size(); measureIndex++) {
            SpectrumDataProcessor.callCaculatePPFD(list.get(measureIndex), results, ppfd[measureIndex], y_ppfd);
        }

        String str = "";
        // Row 0 is the header, and rows 1..401 hold one wavelength each.
        for (int i = 0; i < 402; i++) {
            str += createCSVLeft(i, list, 1);
            str += createCSVRight(i, list, ppfd, 1);
            str += "\n";
        }
        for (int i = 402; i <= cRows; i++) {
            str += createCSVLeft(i, list, 1);
            str += createCSVPPFD(i, list);
            str += "\n";
        }
        return str;
    }

    /**
     * Uses the same layout as generateCSVfile, but with user 0 the left columns hold only the book
     * name and start day, and the header uses the field title.
     */
    public static String generateDailyCSVfile(List<Measurement> list) {

        double[] y_ppfd = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] results = new double[28];
        double[][] ppfd = new double[list.size()][SpectrumDataProcessor.FULL_WAVE_LENGTH];

        final int cRows = 423;
        for (int measureIndex = 0; measureIndex < list.size(); measureIndex++) {
            SpectrumDataProcessor.callCaculatePPFD(list.get(measureIndex), results, ppfd[measureIndex], y_ppfd);
        }

        String str = "";
        for (int i = 0; i < 402; i++) {
            str += createCSVLeft(i, list, 0);
            str += createCSVRight(i, list, ppfd, 0);
            str += "\n";
        }
        for (int i = 402; i <= cRows; i++) {
            str += createCSVLeft(i, list, 0);
            str += createCSVPPFD(i, list);
            str += "\n";
        }
        return str;
    }

    /**
     * Writes eleven rows, one per metadata field. Each row has the label in the third column and
     * three N/A cells, then an N/A and a value for each record. Values go through %s, so createdAt
     * prints in its string form rather than the yyyy/MM/dd pattern used elsewhere. The last row
     * has no trailing newline.
     */
    public static String generateDailyInfoCSVfile(List<Record> list) {

        // This uses the same isPointDecimal test as the static formats, so its separator matches
        // csvLine. The two leading separators leave the first two cells empty.
        String row;
        if (!isPointDecimal())
            row = ";;%s; N/A; N/A; N/A ";
        else
            row = ",,%s, N/A, N/A, N/A ";

        Resources res = SpectrumGeniusApplication.getAppContext().getResources();

        String str = "";
        str += String.format(row, res.getString(R.string.label_measure_time));
        // An empty list leaves each row with just its label and N/A cells.
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getCreatedAt());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_product_name));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getProductName());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_manufacturer));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getManufacturer());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_plant_name));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getPlantName());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_user));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getUser());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_temperature));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getTemperature());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_humidity));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getHumidity());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_distance));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getDistance());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_lamp_warming_time));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getLampWarmUpPeriod());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_height));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getGrowthHeight());
        }
        str += "\n";

        str += String.format(row, res.getString(R.string.label_note));
        for (int i = 0; i < list.size(); i++) {
            str += String.format(csvLine, list.get(i).getNote());
        }

        return str;
    }

    /**
     * Wraps getSinglePPFDdata for each measurement in list order. PPFD needs at least list.size()
     * rows, so caculateForEmail has to have run on a list at least this long.
     */
    public static JSONArray getMultiplePPFDdata(List<Measurement> list) throws JSONException {
        JSONArray jar = new JSONArray();

        for (int measureIndex = 0; measureIndex < list.size(); measureIndex++) {
            jar.put(getSinglePPFDdata(list.get(measureIndex), measureIndex));
        }

        return jar;
    }

    /**
     * Recomputes the measurement's PPFD results into PPFD[measureIndex], overwriting what
     * caculateForEmail stored there. Returns a JSON object with the reference curve under PAR
     * (name, values, note), the min and max of the raw spectrum, the two spectral arrays with
     * their ranges, and the 28 results under ppfd. The org.json put methods throw JSONException
     * for NaN or infinite doubles.
     */
    public static JSONObject getSinglePPFDdata(Measurement measurement, int measureIndex) throws JSONException {
        double[] y_ppfd = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] ppfd = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double[] par = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

        double [] spectrumData = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        // par is filled with the reference curve selected by the measurement's par index, and its
        // full length goes into the JSON.
        S.getCurrentPARData(measurement.getParIndex(), par);
        String parName = S.getCurrentPARName(measurement.getParIndex());
        String parNote = S.getCurrentPARNote(measurement.getParIndex());

        List<SpectrumPoint> points = measurement.getSpectrumPointList();
        // Copies values narrowed to float. A spectrum list longer than FULL_WAVE_LENGTH would
        // index past spectrumData and throw.
        for (int j = 0; j < points.size(); j++)
            spectrumData[j] = points.get(j).getValue().floatValue();

        SpectrumDataProcessor.callCaculatePPFD(measurement, PPFD[measureIndex], ppfd, y_ppfd);


        double maxSpectrumPoint = Double.MIN_VALUE;
        double minSpectrumPoint = Double.MAX_VALUE;

        double maxPPFDSpectrum = Double.MIN_VALUE;
        double minPPFDSpectrum = Double.MAX_VALUE;

        double maxYPPFDSpectrum = Double.MIN_VALUE;
        double minYPPFDSpectrum = Double.MAX_VALUE;

        // The ranges cover only the first points.size() entries, while the arrays written below
        // span the full FULL_WAVE_LENGTH.
        for (int i = 0; i < points.size(); i++) {
            maxPPFDSpectrum = Math.max(maxPPFDSpectrum, ppfd[i]);
            minPPFDSpectrum = Math.min(minPPFDSpectrum, ppfd[i]);

            maxYPPFDSpectrum = Math.max(maxYPPFDSpectrum, y_ppfd[i]);
            minYPPFDSpectrum = Math.min(minYPPFDSpectrum, y_ppfd[i]);

            maxSpectrumPoint = Math.max(maxSpectrumPoint, spectrumData[i]);
            minSpectrumPoint = Math.min(minSpectrumPoint, spectrumData[i]);
        }

        JSONObject data = new JSONObject();

        JSONArray jar = new JSONArray();
        JSONObject parArray = new JSONObject();
        for (int j = 0; j < par.length; j++) {
            jar.put( par[j]);
        }
        parArray.put("name", parName);
        parArray.put("value", jar);
        parArray.put("note", parNote);
        data.put("PAR", parArray);
        data.put("minSpectrumPoint", minSpectrumPoint);
        data.put("maxSpectrumPoint", maxSpectrumPoint);

        jar = new JSONArray();
        for (int j = 0; j < ppfd.length; j++) {
            jar.put( ppfd[j]);
            }
        data.put("ppfdSpectrum", jar);
        data.put("maxYPPFDSpectrum", maxYPPFDSpectrum);
        data.put("minYPPFDSpectrum", minYPPFDSpectrum);
        jar = new JSONArray();
        for (int j = 0; j < y_ppfd.length; j++) {
            jar.put( y_ppfd[j]);
        }
        data.put("yppfdSpectrum", jar);
        // The array named "ppfdSpectrum" comes from the third argument of callCaculatePPFD and
        // "yppfdSpectrum" from the fourth; maxPPFDSpectrum and minPPFDSpectrum are the range of
        // ppfdSpectrum, maxYPPFDSpectrum and minYPPFDSpectrum that of yppfdSpectrum.
        data.put("maxPPFDSpectrum", maxPPFDSpectrum);
        data.put("minPPFDSpectrum", minPPFDSpectrum);

        jar = new JSONArray();
        // Holds 28 entries, the same results caculateForEmail aggregates into slots 0..27.
        for (int j = 0; j < PPFD[measureIndex].length; j++) {
            jar.put( PPFD[measureIndex][j]);
        }
        data.put("ppfd", jar);

        return data;
    }

    /**
     * Fills html_question with the two default question texts and device facts: model and OS
     * release from Build, country and language from the default locale. The version text is joined
     * straight onto its label with no space.
     */
    public static String generateQuestionEmail() {
        Resources res = SpectrumGeniusApplication.getAppContext().getResources();
        return String.format(html_question, res.getString(R.string.label_default_question1), res.getString(R.string.label_default_question2), res.getString(R.string.label_mobile_device), Build.MODEL, res.getString(R.string.label_os_version), Build.VERSION.RELEASE, res.getString(R.string.label_app_name), res.getString(R.string.label_app_version) + "3.0.2", res.getString(R.string.label_location), Locale.getDefault().getCountry(), res.getString(R.string.label_Language), Locale.getDefault().getLanguage());
    }

    /**
     * Lists the reference directory under external storage and returns the name at refIndex with
     * .par removed. File.listFiles makes no promise about order, so refIndex is matched against
     * whatever order the file system returns. A missing directory leaves the list empty, and any
     * out-of-range index then throws IndexOutOfBoundsException.
     */
    public static String LoadReferenceFileName(int refIndex) {
        ArrayList<String> list = new ArrayList<String>();

        String path = Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/metadata/Reference";

        if (new File(path).exists()) {
            File[] ref = new File(path).listFiles();
            if (ref.length > 0) {
                for (File file : ref) {
                    // replace removes every occurrence of .par in the name, not only the suffix.
                    String lastName = file.getName().replace(".par", "");
                    list.add(lastName);
                }
            }
        }
        return list.get(refIndex);
    }

    /**
     * Checks the default locale's decimal separator, treating a NumberFormat that is not a
     * DecimalFormat as point-decimal. A locale with a comma separator returns false, which
     * switches every CSV format to semicolons.
     */
    private static boolean isPointDecimal() {
        NumberFormat numberFormat = NumberFormat.getInstance();
        if (!(numberFormat instanceof DecimalFormat)) {
            return true;
        }
        DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
        char decimalSep = symbols.getDecimalSeparator();
        if (decimalSep == '.') {
            return true;
        } else {
            return false;
        }
    }
}
