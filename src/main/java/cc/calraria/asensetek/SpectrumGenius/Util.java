/*
 * Builds share-ready email intents and attachment files for spectrum measurements, and holds
 * helpers for file names, asset paths, bitmaps, reference PAR files and media URIs. The single and
 * multiple email paths, and GetImagesForMeasurement, first store the measurement or list in static
 * fields, then render tables, photos, CIE charts and spectrum charts to PNGs, and add a CSV and an
 * AST file. The nested data sources feed the charts by reading those same static fields while a
 * chart draws. So the fields must be set before any chart is built, and each call overwrites them
 * for every later one.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.CIE1931Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.CIE1976Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.SpectrumComparisonChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Util {
    /**
     * Chooses which input the CIE data sources read: true means mMeasurement alone, false means
     * every entry of mLists.
     */
    public static boolean emailSingleFlag;
    /**
     * Measurement for the single paths. DataSourceSpectrum reads its spectrum size in both modes,
     * so it must be non-null before any spectrum chart draws.
     */
    public static Measurement mMeasurement;
    /**
     * Measurements for the multiple path, set by emailMultiple and indexed by DataSource1931 and
     * DataSource1976.
     */
    public static List<Measurement> mLists;

    /**
     * Filled by SpectrumDataProcessor.callCaculatePPFD in measureData2PPFD, then plotted as the
     * PPFD spectrum chart.
     */
    public static double[] origSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    /**
     * Filled by callCaculatePPFD along with origSpectrum, then plotted as the YPFD spectrum chart.
     */
    public static double[] weightedSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    /**
     * Holds the raw point values of the measurement being charted. It is copied in at the start of
     * each "Original Spectrum" chart.
     */
    public static double[] defSpectrum = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
    /**
     * PAR curve loaded by measureData2PPFD, drawn by DataSourceSpectrum as the second data group
     * of every spectrum chart.
     */
    public static double[] currentPar = new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];

    /**
     * Forty slots passed to callCaculatePPFD, which writes its results here.
     */
    public static double[] PPFD = new double[40];
    /**
     * Points at whichever of defSpectrum, origSpectrum or weightedSpectrum is being charted.
     * DataSourceSpectrum and initialSpectrumChart both read it, so it must be set before each
     * chart is built.
     */
    public static double[] mSpectrumPoints;

    /**
     * Base64-decodes the input, XORs each byte with a byte of the key, and returns the bytes as
     * text in the platform default charset.
     */
    public static String xorDecrypt(String encryptedValue,String key){
        byte[] messageInBytes = Base64.decode(encryptedValue,Base64.DEFAULT);
        int messageLength = messageInBytes.length;
        byte[] keyInBytes = key.getBytes();
        int keyLength = keyInBytes.length - 1;

        byte[] resultBytes=new byte[messageLength];

        for(int i=0;i<messageLength;i++){
            // The key byte is picked by the message position modulo keyLength, so the key repeats
            // along the message.
            resultBytes[i] = (byte)(messageInBytes[i] ^ keyInBytes[i%keyLength]);
        }
        return new String(resultBytes);
    }

    /**
     * The returned text comes only from Base64-decoding aKey, read in the platform default
     * charset. If the UTF-8 step throws, the result stays at its initial value.
     */
    public static String decode(String aKey, String aMsg) {
        String aResult = "";

        try {
            byte[] encMsg = aMsg.getBytes("UTF-8");
            Base64.encodeToString(encMsg, Base64.DEFAULT);

            // decode with base64 to get bytes
            byte[] bMsg = Base64.decode(aKey,  Base64.DEFAULT);
            aResult = new String(bMsg);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return aResult;
    }

    /**
     * Builds an export file name from parts joined by "-". For example, product "Lamp", date d and
     * extension ".csv" give "Lamp-d-<createdAt as yMMdd-HHmmss>.csv". Sample data leaves out the
     * timestamp.
     */
    public static String getSaveFilename(String productName, String date, String file_extension, Date createdAt) {
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yMMdd-HHmmss");
        String fileName;
        // Checked before the null/empty test, so sample data always gets the short form with no
        // creation timestamp.
        if (SampleData.isSampleData(productName)) {
            fileName = String.format("%s-%s%s", productName, date, file_extension);
        } else if (productName != null && productName.length() > 0){
            fileName = String.format("%s-%s-%s%s", productName, date, mDateFormat.format(createdAt), file_extension);
        }
        else {
            // Reached for a null or empty product name. The name then starts with the date.
            fileName = String.format("%s-%s%s", date, mDateFormat.format(createdAt), file_extension);
        }
        return fileName;
    }

    /**
     * Uses the same three-way choice as getSaveFilename, without an extension, so a folder and its
     * files share a stem.
     */
    public static String getFolderName(String productName, String date, Date createdAt) {
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yMMdd-HHmmss");
        String fileName;
        if (SampleData.isSampleData(productName)) {
            fileName = String.format("%s-%s", productName, date);
        } else if (productName != null && productName.length() > 0){
            fileName = String.format("%s-%s-%s", productName, date, mDateFormat.format(createdAt));
        }
        else {
            fileName = String.format("%s-%s", date, mDateFormat.format(createdAt));
        }
        return fileName;
    }

    /**
     * Returns the MediaStore DATA column of the first row the content URI resolves to, or null
     * when the query returns no rows. The cursor is closed on both outcomes.
     */
    public static String getRealPathFromURI(Context mContext, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = mContext.getContentResolver().query(contentUri,  proj, null, null, null);

        String result = null;
        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.getString(idx);
        }
        cursor.close();
        return result;
    }


    /**
     * Returns the asset URL of filename plus ".html". The asset is opened only as a probe, and the
     * returned path is the same whether or not it exists.
     */
    public static String getAssetFilePathNoLocale(Context mContext, String filename) {
        AssetManager assets = mContext.getResources().getAssets();
        String path = "";
        InputStream testIfExist = null;
        try {
            testIfExist = assets.open(filename + ".html");
            if (testIfExist != null) {
                testIfExist.close();
            }
            path = "file:///android_asset/" + filename + ".html";
        } catch (IOException e) {
            path = "file:///android_asset/" + filename + ".html";
        }
        return path;
    }


    /**
     * Returns the localized help page if it exists, otherwise the English one. For example,
     * filename "help" and code_locale "fr" give help_fr.html if that asset opens, else
     * help_en.html.
     */
    public static String getAssetFilePath(Context mContext, String filename) {
        AssetManager assets = mContext.getResources().getAssets();
        String path = "";
        String code_locale = mContext.getString(R.string.code_locale);
        InputStream testIfExist = null;
        try {
            testIfExist = assets.open(filename + "_" + code_locale + ".html");
            // The stream is opened only to test that the asset exists, and is closed at once.
            if (testIfExist != null) {
                testIfExist.close();
            }
            path = "file:///android_asset/" + filename + "_" + code_locale + ".html";
        } catch (IOException e) {
            // Any IOException from the probe, not only a missing file, selects the English
            // fallback.
            path = "file:///android_asset/" + filename + "_" + "en" + ".html";
        }
        return path;
    }

    /**
     * Joins the environment readings into one "label:value, " string. Each reading is added only
     * when it differs from BaseActivity.DEFAULT_VALUE. For example, temperature 25.0 with the rest
     * at default, no background light and an empty memo gives "<temperature label>:25.0,
     * <background label>:false, ", trailing separator included.
     */
    public static String combineNotes(Context context, String memo, float dataTemperature,
                                      float dataHumidity, float dataDistance, float data_lamp_warming_time,
                                      boolean dataIsWithBackgroundLight) {
        String notes = "";
        if (dataTemperature != BaseActivity.DEFAULT_VALUE) {
            String noteTemperature = context.getString(R.string.label_temperature) + ":" + dataTemperature + ", ";
            notes = notes + noteTemperature;
        }
        if (dataHumidity != BaseActivity.DEFAULT_VALUE) {
            String noteHumidity = context.getString(R.string.label_humidity) + ":" + dataHumidity + ", ";
            notes = notes + noteHumidity;
        }
        if (dataDistance != BaseActivity.DEFAULT_VALUE) {
            String noteDistance = context.getString(R.string.label_distance) + ":" + dataDistance + ", ";
            notes = notes + noteDistance;
        }
        if (data_lamp_warming_time != BaseActivity.DEFAULT_VALUE) {
            String noteLampWarmingTime = context.getString(R.string.label_lamp_warming_time) + ":" + data_lamp_warming_time + ", ";
            notes = notes + noteLampWarmingTime;
        }
        // The background-light flag has no default sentinel, so it is always written.
        String noteIsWithBackgroundLight = context.getString(R.string.label_with_background_light) + ":" + dataIsWithBackgroundLight + ", ";
        notes = notes + noteIsWithBackgroundLight;
        // memo must be non-null. When non-empty it is added after the last separator.
        if (memo.length() > 0) {
            notes = notes + memo;
        }
        return notes;
    }

    /**
     * Loads the selected PAR curve into currentPar and fills PPFD, origSpectrum and
     * weightedSpectrum from mMeasurement. mMeasurement must be set first.
     */
    public static void measureData2PPFD() {
        double maxValue1 = Double.MIN_VALUE;
        double maxValue2 = Double.MIN_VALUE;
        double minValue1 = Double.MAX_VALUE;
        double minValue2 = Double.MAX_VALUE;
        // A negative selection index falls back to PAR curve 0.
        if (SpectrumDataProcessor.selectedPAR_L < 0) {
            S.getCurrentPARData(0, currentPar);
        }else{
            S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, currentPar);
        }
        // Writes into the shared static arrays, so every chart drawn afterwards sees this
        // measurement's results.
        SpectrumDataProcessor.callCaculatePPFD(mMeasurement, PPFD, origSpectrum,weightedSpectrum);
        double temp = Double.MIN_VALUE;
        double max = Double.MIN_VALUE;
        double min = Double.MAX_VALUE;

        List<SpectrumPoint> spectrumPoints = mMeasurement.getSpectrumPointList();
        // Indexes the fixed-length arrays by spectrum point position, so the measurement must have
        // no more than FULL_WAVE_LENGTH points.
        for (int i = 0 ; i < spectrumPoints.size() ; i++){
            maxValue1 = Math.max(maxValue1, origSpectrum[i]);
            minValue1 = Math.min(minValue1, origSpectrum[i]);
            maxValue2 = Math.max(maxValue2, weightedSpectrum[i]);
            minValue2 = Math.min(minValue2, weightedSpectrum[i]);


            temp = spectrumPoints.get(i).getValue().floatValue();
            if(max < temp) max = temp;
            if(min > temp) min = temp;
        }
    }

    /**
     * Emails one measurement. The static state and PPFD arrays are set on the calling thread. The
     * files are then built in an AsyncTask while a progress dialog shows, and a chooser opens when
     * the task finishes.
     */
    public static void emailSingle(final Context context, final Measurement measurement) throws IOException {
        // These two assignments must come before measureData2PPFD and before any chart, since the
        // data sources read them while drawing.
        mMeasurement = measurement;
        emailSingleFlag = true;
        measureData2PPFD();

        boolean mShouldSaveImages = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);
        int saveImageSize = S.pref.getInt("PREF_SAVE_IMAGE_SIZE", SaveImageSettingActivity.SaveImageSize.Small.getValue());
        // Turns the size setting into an integer divisor for every chart dimension. For example, a
        // setting of 50 gives scale 2, and the CIE charts become 400 by 430. The setting must be 1
        // to 100, or this line or the later divisions throw.
        int scale = 100 / saveImageSize;


        // Shown on the calling thread and dismissed only in onPostExecute, so it stays up for the
        // whole background build.
        final ProgressDialog hud = ProgressDialog.show(context, null, context.getString(R.string.message_data_processor));
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Intent mEmailIntent ;

            // Runs off the UI thread. It fills mEmailIntent and returns null, and onPostExecute
            // then reads mEmailIntent.
            @Override
            protected Void doInBackground(Void... params) {
                //Create the intent.
                mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mEmailIntent.setType("application/octet-stream");// MIME type
                final ArrayList<Uri> uris = new ArrayList<Uri>();

                /** Email subject: product name + "single" + creation time */

                SimpleDateFormat mDateFormat = new SimpleDateFormat("yMMdd-HHmmss");

                // The subject uses the current book's product name and creation time, not the
                // measurement's.
                String Subject = String.format("%s-single-%s",
                        S.currentBook.getProductName(),
                        mDateFormat.format(S.currentBook.getCreatedAt()));

                mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);



                /** Email body */
                List<Measurement> mList = new ArrayList<Measurement>();
                mList.add(measurement);
                String emailBody = ExportHtml.generateSingleEmail(mList);
                if (emailBody != null) {
                    mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                }

                //constant values
                final String TABLE_NAME = "table.png";
                final String LIGHT_PHOTO = S.currentBook.getProductName() + "-light.png";
                final String PLANT_PHOTO = S.currentBook.getProductName() + "-plant.png";
                final String METADATA_CIE1931 = "cie1931.png";
                final String METADATA_CIE1976 = "cie1976.png";
                final String METADATA_ORIGINAL = "original.png";
                final String METADATA_PPFD = "ppfd.png";
                final String METADATA_YPFD = "ypfd.png";
                final int WIDTH = 300;
                final int HEIGHT = 300;

                String disk_path;
                /** Clear the metadata directory, or create it */
                String dir_path = SpectrumDataProcessor.getStorageMetaPath("single", S.currentBook.getCreatedAt());
                File directory = new File(dir_path);
                if (directory.exists()) {
                    // Only plain files are deleted. listFiles returns null if the path exists but
                    // is not a directory.
                    File[] files = directory.listFiles();
                    for (File myFile : files) {
                        myFile.delete();
                    }
                } else {
                    directory.mkdirs();
                }

                /** Email Attach measurement table */
                disk_path = dir_path + "/" + TABLE_NAME;
                // The table is always attached, whatever the save-images setting.
                Bitmap bm_table = ExportHtml.generateMeasureTable(true, mList, true);
                File file_table = UtilImageProcess.getAttachFile(disk_path, bm_table);
                uris.add(Util.UriFromFile(context, file_table));

                /** Email Attach light photo */
                String light_photo = S.currentBook.getLightPhoto();
                // A photo is attached only when the book has a non-empty path for it. It is
                // aspect-filled to 300 by 300 and then resized.
                if (light_photo != null && light_photo.length() > 0) {
                    Bitmap bm = UtilImageProcess.getBitmapAspectFill(context, light_photo, WIDTH, HEIGHT);
                    Bitmap bm_light_photo = UtilImageProcess.getResizedBitmap(bm);
                    disk_path = dir_path + "/" + LIGHT_PHOTO;
                    File file_light_photo = UtilImageProcess.getAttachFile(disk_path, bm_light_photo);
                    uris.add(Util.UriFromFile(context, file_light_photo));
                }

                /** Email Attach plant photo */
                String plant_photo = S.currentBook.getPlantPhoto();
                if (plant_photo != null && plant_photo.length() > 0) {
                    Bitmap bm = UtilImageProcess.getBitmapAspectFill(context, plant_photo, WIDTH, HEIGHT);
                    Bitmap bm_plant_photo = UtilImageProcess.getResizedBitmap(bm);
                    disk_path = dir_path + "/" + PLANT_PHOTO;
                    File file_plant_photo = UtilImageProcess.getAttachFile(disk_path, bm_plant_photo);
                    uris.add(Util.UriFromFile(context, file_plant_photo));
                }

                /** Email Attach CIE 1931 chart */
                final int CIE1931_WIDTH = 800 / scale;
                final int CIE1931_HEIGHT = 860 / scale;
                // Each chart has its own try, so an IOException from an asset skips only that
                // chart and the other attachments still go out.
                try {
                    if (mShouldSaveImages) {
                        InputStream bgd_cie1931 = context.getAssets().open("bkg_cie1931_white.png");
                        // DataSource1931 reads emailSingleFlag and mMeasurement, set at the top of
                        // emailSingle, to plot this one measurement.
                        CIE1931Chart cieChart = new CIE1931Chart(CIE1931_WIDTH, CIE1931_HEIGHT, new DataSource1931(), BitmapFactory.decodeStream(bgd_cie1931), scale);
                        bgd_cie1931.close();
                        cieChart.drawCharLabel = true;
                        cieChart.drawCCTLabel = true;
                        cieChart.drawEmail = true;
                        cieChart.charLabel = "CIE1931";
                        cieChart.dataCCT = mList.get(0).getTemperature();
                        Bitmap bm_cieChart = cieChart.draw();
                        disk_path = dir_path + "/" + METADATA_CIE1931;
                        File file_cieChart = UtilImageProcess.getAttachFile(disk_path, bm_cieChart);
                        uris.add(Util.UriFromFile(context, file_cieChart));
                    }
                }catch (IOException e) {}

                /** Email Attach CIE 1976 chart */
                try {
                    if (mShouldSaveImages) {
                        InputStream bgd_cie1976 = context.getAssets().open("bkg_cie1976_white.png");
                        // Uses the same width and height as the CIE 1931 chart.
                        CIE1976Chart cieChart = new CIE1976Chart(CIE1931_WIDTH, CIE1931_HEIGHT, new DataSource1976(), BitmapFactory.decodeStream(bgd_cie1976), scale);
                        bgd_cie1976.close();
                        cieChart.drawCharLabel = true;
                        cieChart.drawCCTLabel = true;
                        cieChart.drawEmail = true;
                        cieChart.charLabel = "CIE1976";
                        cieChart.dataCCT = mList.get(0).getTemperature();

                        Bitmap bm_cieChart = cieChart.draw();
                        disk_path = dir_path + "/" + METADATA_CIE1976;
                        File file_cieChart = UtilImageProcess.getAttachFile(disk_path, bm_cieChart);
                        uris.add(Util.UriFromFile(context, file_cieChart));
                    }
                }catch (IOException e) {}

                /** Email Attach Original Spectrum */
                final int MULTI_CHART_WIDTH = 900 / scale;
                final int MULTI_CHART_HEIGHT = 660 / scale;
                try {
                    if (mShouldSaveImages) {
                        List<SpectrumPoint> spectrumPoints = mList.get(0).getSpectrumPointList();

                        // Copies the raw values into the shared defSpectrum, so this chart plots
                        // the measurement itself rather than the PPFD-processed arrays.
                        for (int i = 0; i < spectrumPoints.size(); i++) {
                            defSpectrum[i] = spectrumPoints.get(i).getValue();
                        }
                        // Set before initialSpectrumChart, which takes the chart's Y maximum from
                        // this array.
                        mSpectrumPoints = defSpectrum;
                        SpectrumComparisonChart spectrumChart = new SpectrumComparisonChart(MULTI_CHART_WIDTH, MULTI_CHART_HEIGHT, new DataSourceSpectrum(), scale);
                        initialSpectrumChart(spectrumChart);
                        InputStream bkg_spectrum = context.getAssets().open("bkg_spectrum.jpg");
                        spectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(bkg_spectrum);
                        bkg_spectrum.close();
                        spectrumChart.ysecondLabel = context.getResources().getString(R.string.label_relative_intensity);
                        spectrumChart.xAxisLabel = context.getResources().getString(R.string.label_wavelength);
                        spectrumChart.yAxisLabel = context.getResources().getString(R.string.label_relative_intensity);
                        Bitmap bm_spectrumChart = spectrumChart.draw();
                        Bitmap spectrumChart_1 = UtilImageProcess.addTitleForBitmap(bm_spectrumChart, "Original Spectrum", scale, false);
                        disk_path = dir_path + "/" + METADATA_ORIGINAL;
                        File file_spectrumChart = UtilImageProcess.getAttachFile(disk_path, spectrumChart_1);
                        uris.add(Util.UriFromFile(context, file_spectrumChart));
                    }
                } catch (IOException e) {}

                /** Email Attach Spectrum */
                try {
                    if (mShouldSaveImages) {
                        // Repoints the shared array to the PPFD result computed by
                        // measureData2PPFD, and the same chart setup then draws it.
                        mSpectrumPoints = origSpectrum;
                        SpectrumComparisonChart spectrumChart = new SpectrumComparisonChart(MULTI_CHART_WIDTH, MULTI_CHART_HEIGHT, new DataSourceSpectrum(), scale);
                        initialSpectrumChart(spectrumChart);
                        InputStream bkg_spectrum = context.getAssets().open("bkg_spectrum.jpg");
                        spectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(bkg_spectrum);
                        bkg_spectrum.close();
                        spectrumChart.ysecondLabel = context.getResources().getString(R.string.label_relative_intensity);
                        spectrumChart.xAxisLabel = context.getResources().getString(R.string.label_wavelength);
                        spectrumChart.yAxisLabel = context.getResources().getString(R.string.label_ppfd);
                        Bitmap bm_spectrumChart = spectrumChart.draw();
                        Bitmap mMetaSpectrumChart = UtilImageProcess.addTitleForBitmap(bm_spectrumChart, "PPFD Spectrum", scale, false);

                        disk_path = dir_path + "/" + METADATA_PPFD;
                        File file_spectrumChart = UtilImageProcess.getAttachFile(disk_path, mMetaSpectrumChart);
                        uris.add(Util.UriFromFile(context, file_spectrumChart));
                    }
                } catch (IOException e) {}

                /** Email Attach YPFD Spectrum */
                try {
                    if (mShouldSaveImages) {
                        // Repoints the shared array to the weighted result for the YPFD chart.
                        // Each chart reads mSpectrumPoints while it draws, so the three charts
                        // must stay in sequence.
                        mSpectrumPoints = weightedSpectrum;
                        SpectrumComparisonChart spectrumChart = new SpectrumComparisonChart(MULTI_CHART_WIDTH, MULTI_CHART_HEIGHT, new DataSourceSpectrum(), scale);
                        initialSpectrumChart(spectrumChart);
                        InputStream bkg_spectrum = context.getAssets().open("bkg_spectrum.jpg");
                        spectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(bkg_spectrum);
                        bkg_spectrum.close();
                        spectrumChart.ysecondLabel = context.getResources().getString(R.string.label_relative_intensity);
                        spectrumChart.xAxisLabel = context.getResources().getString(R.string.label_wavelength);
                        spectrumChart.yAxisLabel = context.getResources().getString(R.string.label_ypfd);
                        Bitmap bm_spectrumChart = spectrumChart.draw();
                        Bitmap mMetaSpectrumChart = UtilImageProcess.addTitleForBitmap(bm_spectrumChart, "YPFD Spectrum", scale, false);

                        disk_path = dir_path + "/" + METADATA_YPFD;
                        File file_spectrumChart = UtilImageProcess.getAttachFile(disk_path, mMetaSpectrumChart);
                        uris.add(Util.UriFromFile(context, file_spectrumChart));
                    }
                } catch (IOException e) {}



                //CSV Export RawData
                String emailCSVBody = ExportHtml.generateCSVfile(mList);
                String fileName = String.format("%s-single-%s",
                        S.currentBook.getProductName(),
                        mDateFormat.format(S.currentBook.getCreatedAt()));
                fileName = fileName + ".csv";
                disk_path = dir_path + "/" + fileName;
                File csvsingle = UtilImageProcess.getAttachCSVFile(disk_path, emailCSVBody);
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared for the app.
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", csvsingle));

                //AST file
                try {
                    // The app's version name goes into the AST header. The header and data are
                    // built in the folder before buildAST assembles the file.
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    ASTFileManager fileMgr = new ASTFileManager();
                    fileMgr.buildASTHeader("Single", "SGAL", pInfo.versionName, dir_path);
                    fileMgr.buildASTData("Single",  mList, dir_path);
                    File astsingle = fileMgr.buildAST("single", dir_path);
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", astsingle));
                } catch (Exception e) {
                }

                // Only the files that were written successfully appear in this list.
                mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hud.dismiss();
                // Opens a chooser with the prepared intent and then raises the stored email count.
                context.startActivity(Intent.createChooser(mEmailIntent, "Email:"));
                S.increaseEmailTimes();
            }
        };
        task.execute();
    }

    /**
     * Emails a list of measurements. It follows the same flow as emailSingle but has no spectrum
     * charts, its CIE charts plot every list entry, and the folder is keyed by "multiple".
     */
    public static void emailMultiple(final Context context, final List<Measurement> mList_) throws IOException {
        // Sets the data sources to read mLists; mMeasurement is left as it was.
        emailSingleFlag = false;
        mLists = mList_;
        boolean mShouldSaveImages = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);
        int saveImageSize = S.pref.getInt("PREF_SAVE_IMAGE_SIZE", SaveImageSettingActivity.SaveImageSize.Small.getValue());
        int scale = 100 / saveImageSize;

        final ProgressDialog hud = ProgressDialog.show(context, null, context.getString(R.string.message_data_processor));
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Intent mEmailIntent ;

            @Override
            protected Void doInBackground(Void... params) {
                //Create the intent.
                mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                /** Email subject: product name + "multiple" + creation time */
                mEmailIntent.setType("application/octet-stream");// MIME type
                final ArrayList<Uri> uris = new ArrayList<Uri>();

                SimpleDateFormat mDateFormat = new SimpleDateFormat("yMMdd-HHmmss");
                String Subject = String.format("%s-multiple-%s",
                        S.currentBook.getProductName(),
                        mDateFormat.format(S.currentBook.getCreatedAt()));

                mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);

                //constant values
                final String TABLE_NAME = "table.png";
                final String LIGHT_PHOTO = S.currentBook.getProductName() + "-light.png";
                final String PLANT_PHOTO = S.currentBook.getProductName() + "-plant.png";
                // Upper-case chart file names, unlike the lower-case names on the single path.
                final String METADATA_CIE1931 = "CIE1931.png";
                final String METADATA_CIE1976 = "CIE1976.png";
                final int WIDTH = 300;
                final int HEIGHT = 300;
                String disk_path;
                String dir_path;
                /** Clear the metadata directory, or create it */
                dir_path = SpectrumDataProcessor.getStorageMetaPath("multiple", S.currentBook.getCreatedAt());
                File directory = new File(dir_path);
                if (!directory.exists()) {
                    directory.mkdirs();
                }else {
                    File[] files = directory.listFiles();
                    for(File myFile:files) {
                        myFile.delete();
                    }
                }

                /** Email body */
                String emailBody = ExportHtml.generateMultipleEmail(mLists);
                if (emailBody != null) {
                    mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                }


                /** Attach measurement table */
                disk_path = dir_path + "/" + TABLE_NAME;
                // The first argument is false here, while the single paths pass true.
                Bitmap bm_table = ExportHtml.generateMeasureTable(false, mLists, true);
                File file_table = UtilImageProcess.getAttachFile(disk_path, bm_table);
                uris.add(Util.UriFromFile(context, file_table));

                /** Attach light photo */
                String light_photo = S.currentBook.getLightPhoto();
                if (light_photo != null && light_photo.length() > 0) {
                    Bitmap bm = UtilImageProcess.getBitmapAspectFill(context, light_photo, WIDTH, HEIGHT);
                    Bitmap bm_light_photo = UtilImageProcess.getResizedBitmap(bm);
                    disk_path = dir_path + "/" + LIGHT_PHOTO;
                    File file_light_photo = UtilImageProcess.getAttachFile(disk_path, bm_light_photo);
                    uris.add(Util.UriFromFile(context, file_light_photo));
                }

                /** Attach plant photo */
                String plant_photo = S.currentBook.getPlantPhoto();
                if (plant_photo != null && plant_photo.length() > 0) {
                    Bitmap bm = UtilImageProcess.getBitmapAspectFill(context, plant_photo, WIDTH, HEIGHT);
                    Bitmap bm_plant_photo = UtilImageProcess.getResizedBitmap(bm);
                    disk_path = dir_path + "/" + PLANT_PHOTO;
                    File file_plant_photo = UtilImageProcess.getAttachFile(disk_path, bm_plant_photo);
                    uris.add(Util.UriFromFile(context, file_plant_photo));
                }

                final int CIE1931_WIDTH = 800 / scale;
                final int CIE1931_HEIGHT = 860 / scale;
                /** Attach CIE 1931 chart */
                try {
                    if (mShouldSaveImages) {
                        InputStream bgd_cie1931 = context.getAssets().open("bkg_cie1931_white.png");
                        CIE1931Chart cieChart = new CIE1931Chart(CIE1931_WIDTH, CIE1931_HEIGHT, new DataSource1931(), BitmapFactory.decodeStream(bgd_cie1931), scale);
                        cieChart.drawCharLabel = true;
                        cieChart.drawCCTLabel = true;
                        cieChart.drawEmail = true;
                        cieChart.charLabel = "CIE1931";
                        // The CCT label uses only the first measurement, so the list must have at
                        // least one entry. An empty list throws IndexOutOfBoundsException, which
                        // this IOException catch does not handle.
                        cieChart.dataCCT = mLists.get(0).getTemperature();
                        Bitmap bm_cieChart = cieChart.draw();
                        // Unlike the single path, the drawn CIE chart is passed through
                        // getResizedBitmap before it is saved.
                        bm_cieChart = UtilImageProcess.getResizedBitmap(bm_cieChart);
                        disk_path = dir_path + "/" + METADATA_CIE1931;
                        File file_cieChart = UtilImageProcess.getAttachFile(disk_path, bm_cieChart);
                        uris.add(Util.UriFromFile(context, file_cieChart));
                    }
                } catch (IOException e) {}

                /** Email Attach CIE 1976 chart */
                try {
                    if (mShouldSaveImages) {
                        InputStream bgd_cie1976 = context.getAssets().open("bkg_cie1976_white.png");

                        CIE1976Chart cieChart = new CIE1976Chart(CIE1931_WIDTH, CIE1931_HEIGHT, new DataSource1976(), BitmapFactory.decodeStream(bgd_cie1976),scale);
                        cieChart.drawCharLabel = true;
                        cieChart.drawCCTLabel = true;
                        cieChart.drawEmail = true;
                        cieChart.charLabel = "CIE1976";
                        cieChart.dataCCT = mLists.get(0).getTemperature();

                        Bitmap bm_cieChart = cieChart.draw();
                        bm_cieChart = UtilImageProcess.getResizedBitmap(bm_cieChart);
                        disk_path = dir_path + "/" + METADATA_CIE1976;
                        File file_cieChart = UtilImageProcess.getAttachFile(disk_path, bm_cieChart);
                        uris.add(Util.UriFromFile(context, file_cieChart));
                    }
                }catch (IOException e) {}

                //CSV Export RawData
                String emailCSVBody = ExportHtml.generateCSVfile(mLists);
                String fileName = String.format("%s-multiple-%s",
                        S.currentBook.getProductName(),
                        mDateFormat.format(S.currentBook.getCreatedAt()));
                fileName = fileName + ".csv";
                disk_path = dir_path + "/" + fileName;
                File csvsingle = UtilImageProcess.getAttachCSVFile(disk_path, emailCSVBody);
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", csvsingle));

                //AST file
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    ASTFileManager fileMgr = new ASTFileManager();
                    fileMgr.buildASTHeader("Multiple", "SGAL", pInfo.versionName, dir_path);
                    // The data section is tagged "multiple" in lower case, while the header uses
                    // "Multiple".
                    fileMgr.buildASTData("multiple",  mLists, dir_path);
                    File astmultiple = fileMgr.buildAST("multiple", dir_path);
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", astmultiple));

                } catch (Exception e) {
                }
                mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hud.dismiss();
                context.startActivity(Intent.createChooser(mEmailIntent, "Email:"));
                S.increaseEmailTimes();
            }
        };
        task.execute();
    }

    /**
     * Supplies chromaticity points for the CIE 1931 chart. Values are interleaved as x then y for
     * each measurement, read from the static single or multiple state.
     */
    public static class DataSource1931 extends TwoDimentionalChartDataSource {
        @Override
        public int numberOfDataPoints(Chart me) {
            // Single mode plots one x/y pair; multiple mode plots one pair per list entry.
            if (emailSingleFlag) {
                return 2;
            }
            return mLists.size() * 2;
        }


        @Override
        public double valueAtIndex(Chart me, int index) {
            double newValue = 0;
            Measurement measure;
            if (emailSingleFlag) {
                measure = mMeasurement;
                if (index % 2 == 0) {
                    newValue = measure.getX();
                } else {
                    newValue = measure.getY();
                }
            } else {
                // Two indexes per measurement. For example, index 5 gives measurement 2 and, being
                // odd, its y.
                measure = mLists.get(index / 2);
                if (index % 2 == 0) {
                    newValue = measure.getX();
                } else {
                    newValue = measure.getY();
                }
            }
            return newValue;
        }

        /**
         * Returns the point indexes the chart treats as group 1 or the other group, based on the
         * emailSingleFlag mode.
         */
        @Override
        public ArrayList<Integer> indexesForSpecialGroup(Chart me, int group) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();

            if (emailSingleFlag) {
                if (group == 1) {
                    indexes.add(0);
                }
            } else {
                // In multiple mode, group 1 holds only index 1. Any other group holds 1 to size-1,
                // so with three measurements group 1 is [1] and group 0 is [1, 2].
                if (group == 1) {
                    indexes.add(group);

                } else {
                    for (int i = 0 ; i < mLists.size() ; i++) {
                        if (i != 0) {
                            indexes.add(i);
                        }
                    }
                }
            }
            return indexes;
        }

        @Override
        public int numberOfSpecialGroups(Chart me) {
            return 2;
        }

    }


    /**
     * Same interleaving as DataSource1931, but with the u and v coordinates for the CIE 1976
     * chart.
     */
    public static class DataSource1976 extends TwoDimentionalChartDataSource {
        @Override
        public int numberOfDataPoints(Chart me) {
            if (emailSingleFlag) {
                return 2;
            }
            return mLists.size() * 2;
        }


        @Override
        public double valueAtIndex(Chart me, int index) {
            double newValue = 0;
            Measurement measure;
            if (emailSingleFlag) {
                measure = mMeasurement;
                if (index % 2 == 0) {
                    newValue = measure.getU();
                } else {
                    newValue = measure.getV();
                }
            } else {
                // Index 2k gives measurement k's u and index 2k+1 gives its v.
                measure = mLists.get(index / 2);
                if (index % 2 == 0) {
                    newValue = measure.getU();
                } else {
                    newValue = measure.getV();
                }
            }
            return newValue;
        }

        @Override
        public ArrayList<Integer> indexesForSpecialGroup(Chart me, int group) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            if (emailSingleFlag) {
                if (group == 1) {
                    indexes.add(0);
                }
            } else {
                if (group == 1) {
                    // group 1 stays empty for multiple measurements
                } else {
                    // With three measurements the non-1 group is [1, 2], and group 1 is empty.
                    for (int i = 0 ; i < mLists.size() ; i++) {
                        if (i != 0) {
                            indexes.add(i);
                        }
                    }
                }
            }
            return indexes;
        }


        @Override
        public int numberOfSpecialGroups(Chart me) {
            return 2;
        }

    }

    /**
     * Feeds SpectrumComparisonChart with interleaved wavelength/value pairs. The first block comes
     * from mSpectrumPoints (group 0), followed by FULL_WAVE_LENGTH pairs from currentPar (group
     * 1).
     */
    public static class DataSourceSpectrum extends BaseChartDataSource {
        @Override
        public int numberOfDataPoints(Chart me) {
            // For a spectrum of n points this is 2n + 2·FULL_WAVE_LENGTH values. The size always
            // comes from mMeasurement.
            return (mMeasurement.getSpectrumPointList().size() * 2 + 2 * SpectrumDataProcessor.FULL_WAVE_LENGTH);
        }

        @Override
        public int groupOfDataPointIndex(int index) {
            // Indexes below 2n belong to the spectrum block and the rest to the PAR block.
            if (index < mMeasurement.getSpectrumPointList().size() * 2){
                return 0;
            }else {
                return 1;
            }
        }

        @Override
        public double valueAtIndex(Chart me, int index) {
            int size = mMeasurement.getSpectrumPointList().size() * 2;
            double newValue = 0;
            int dataIndex = 0;
            // Past the spectrum block, positions restart from zero in the PAR block. For example,
            // with n points, index 2n+3 gives dataIndex 3, which is odd and reads currentPar[1].
            if (index >= size) {
                dataIndex = index - size;
                if (dataIndex % 2 == 1) {
                    newValue = currentPar[dataIndex / 2];
                } else {
                    // Even positions carry the wavelength. Pair k is at C.MIN_WAVE + k, one unit
                    // per step.
                    newValue = dataIndex / 2 + C.MIN_WAVE;
                }
            } else {
                if (index % 2  == 1) {
                    // Odd positions read the array mSpectrumPoints points to at that moment, so it
                    // must already hold the intended spectrum.
                    newValue = mSpectrumPoints[index / 2];
                } else {
                    newValue = index / 2 + C.MIN_WAVE;
                }
            }
            return newValue;
        }
    }

    /**
     * Sets the shared chart options. The primary Y axis is scaled to the largest value in
     * mSpectrumPoints, and the secondary axis is fixed at 1.0.
     */
    public static void initialSpectrumChart(SpectrumComparisonChart spectrumChart) {
        // Writes a static in ComparisonResultActivity, so this affects that screen's later
        // rendering too.
        ComparisonResultActivity.DATA_GROUP_SIZE = 2;

        double scale = Double.MIN_VALUE;
        // Scans the whole array, not just the measured points. If every value is zero or negative,
        // the maximum stays at Double.MIN_VALUE, the smallest positive double.
        for (int i = 0 ; i < mSpectrumPoints.length ; i++) {
            scale = Math.max(scale, mSpectrumPoints[i]);
        }
        spectrumChart.maxY1 = scale;
        spectrumChart.maxY = spectrumChart.maxY1;
        spectrumChart.maxY2 = 1.0;
        spectrumChart.isNormalized = false;
        spectrumChart.drawGraph = true;
        spectrumChart.secondyLabel = true;

        spectrumChart.textColor = Color.BLACK;
        spectrumChart.gridColor = Color.BLACK;
        spectrumChart.firstTextColor =Color.BLACK;
        spectrumChart.secondTextColor =Color.BLACK;
    }
    /**
     * Opens a chooser for a question email with a fixed subject, recipient and HTML body and no
     * attachments. Unlike the export paths it shows no progress dialog.
     */
    public static void emailQuestion(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Intent mEmailIntent ;
            @Override
            protected Void doInBackground(Void... params) {
                mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mEmailIntent.setType("application/octet-stream");// MIME type

                String Subject = context.getString(R.string.label_question_for_sgal);
                mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
                String addressee[]={"service@vendor.example"};
                mEmailIntent.putExtra(Intent.EXTRA_EMAIL, addressee);
                String emailBody = ExportHtml.generateQuestionEmail();
                if (emailBody != null) {
                    mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                context.startActivity(Intent.createChooser(mEmailIntent, "Email:"));
            }
        };
        task.execute();
    }

    /**
     * Stacks s under c. The canvas is as wide as the wider image and as tall as both together. For
     * example, 100x50 over 80x30 gives 100x80, and areas no image covers stay transparent.
     */
    public static Bitmap combineImagesVertically(Bitmap c, Bitmap s) {
        Bitmap cs = null;
        int width, height;
        if(c.getWidth() > s.getWidth()) {
            width = c.getWidth();
            height = c.getHeight() + s.getHeight();
        } else {
            width = s.getWidth();
            height = c.getHeight() + s.getHeight();
        }
        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(c, 0f, 0f, null);
        // s starts at c's height, directly below it, with both left-aligned.
        comboImage.drawBitmap(s, 0f, c.getHeight(), null);
        Log.d("devuser","cs.height: "+ cs.getHeight());

        return cs;
    }

    /**
     * Returns the temp folder path under external storage, with a trailing slash. It creates the
     * folder if absent and otherwise deletes the plain files in it.
     */
    public static String GetTempPath() {
        String file_path_temp = Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/temp/";
        File file_temp = new File(file_path_temp);
        if (!file_temp.exists()) {
            // mkdir creates one level only, so the parent folder must already exist for this to
            // succeed.
            file_temp.mkdir();
        } else {
            File[] files = file_temp.listFiles();
            for (File myFile : files) {
                myFile.delete();
            }
        }
        return file_path_temp;
    }

    /**
     * Renders a view into a new bitmap of its current size. The view must be laid out with a
     * non-zero size, or createBitmap throws.
     */
    public static Bitmap getBitmapFromView (View view) {
        Bitmap mBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Drawable bgDrawable = view.getBackground();
        // The background, or white when there is none, is painted before the view draws itself.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);

        view.draw(canvas);
        return mBitmap;
    }

    /**
     * Builds the same attachments as emailSingle, but on the calling thread with no intent or
     * dialog, and returns their URIs. Charts get white data and background colours, and the titles
     * pass true.
     */
    public static ArrayList<Uri> GetImagesForMeasurement(Context context, Measurement measurement) {
        // Sets the same static state as emailSingle, which any later chart built from these data
        // sources will read.
        mMeasurement = measurement;
        emailSingleFlag = true;
        measureData2PPFD();
        boolean mShouldSaveImages = S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true);
        int saveImageSize = S.pref.getInt("PREF_SAVE_IMAGE_SIZE", SaveImageSettingActivity.SaveImageSize.Small.getValue());
        int scale = 100 / saveImageSize;
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yMMdd-HHmmss");
        String disk_path;
        List<Measurement> mList = new ArrayList<Measurement>();
        mList.add(measurement);
        final ArrayList<Uri> uris = new ArrayList<Uri>();

        //constant values
        final String TABLE_NAME = "table.png";
        final String LIGHT_PHOTO = S.currentBook.getProductName() + "-light.png";
        final String PLANT_PHOTO = S.currentBook.getProductName() + "-plant.png";
        final String METADATA_CIE1931 = "cie1931.png";
        final String METADATA_CIE1976 = "cie1976.png";
        final String METADATA_ORIGINAL = "original.png";
        final String METADATA_PPFD = "ppfd.png";
        final String METADATA_YPFD = "ypfd.png";
        final int WIDTH = 300;
        final int HEIGHT = 300;
        /** Clear the metadata directory, or create it */
        String dir_path = SpectrumDataProcessor.getStorageMetaPath("single", S.currentBook.getCreatedAt());
        File directory = new File(dir_path);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            for(File myFile:files) {
                myFile.delete();
            }
        } else {
            directory.mkdirs();
        }

        /** Email Attach measurement table */
        disk_path = dir_path + "/" + TABLE_NAME;
        Bitmap bm_table = ExportHtml.generateMeasureTable(true, mList, true);
        File file_table = UtilImageProcess.getAttachFile(disk_path, bm_table);
        uris.add(Util.UriFromFile(context, file_table));

        /** Email Attach light photo */
        String light_photo = S.currentBook.getLightPhoto();
        if (light_photo != null && light_photo.length() > 0) {
            Bitmap bm = UtilImageProcess.getBitmapAspectFill(context, light_photo, WIDTH, HEIGHT);
            Bitmap bm_light_photo = UtilImageProcess.getResizedBitmap(bm);
            disk_path = dir_path + "/" + LIGHT_PHOTO;
            File file_light_photo = UtilImageProcess.getAttachFile(disk_path, bm_light_photo);
            uris.add(Util.UriFromFile(context, file_light_photo));
        }

        /** Email Attach plant photo */
        String plant_photo = S.currentBook.getPlantPhoto();
        if (plant_photo != null && plant_photo.length() > 0) {
            Bitmap bm = UtilImageProcess.getBitmapAspectFill(context, plant_photo, WIDTH, HEIGHT);
            Bitmap bm_plant_photo = UtilImageProcess.getResizedBitmap(bm);
            disk_path = dir_path + "/" + PLANT_PHOTO;
            File file_plant_photo = UtilImageProcess.getAttachFile(disk_path, bm_plant_photo);
            uris.add(Util.UriFromFile(context, file_plant_photo));
        }

        /** Email Attach CIE 1931 chart */
        final int CIE1931_WIDTH = 800 / scale;
        final int CIE1931_HEIGHT = 860 / scale;
        try {
            if (mShouldSaveImages) {
                InputStream bgd_cie1931 = context.getAssets().open("bkg_cie1931_white.png");
                CIE1931Chart cieChart = new CIE1931Chart(CIE1931_WIDTH, CIE1931_HEIGHT, new DataSource1931(), BitmapFactory.decodeStream(bgd_cie1931), scale);
                cieChart.dataColor = Color.WHITE;
                cieChart.drawCharLabel = true;
                cieChart.drawCCTLabel = true;
                cieChart.drawEmail = true;
                cieChart.charLabel = "CIE1931";
                cieChart.dataCCT = mList.get(0).getTemperature();
                Bitmap bm_cieChart = cieChart.draw();
                disk_path = dir_path + "/" + METADATA_CIE1931;
                File file_cieChart = UtilImageProcess.getAttachFile(disk_path, bm_cieChart);
                uris.add(Util.UriFromFile(context, file_cieChart));
            }
        }catch (IOException e) {}

        /** Email Attach CIE 1976 chart */
        try {
            if (mShouldSaveImages) {
                InputStream bgd_cie1976 = context.getAssets().open("bkg_cie1976_white.png");
                CIE1976Chart cieChart = new CIE1976Chart(CIE1931_WIDTH, CIE1931_HEIGHT, new DataSource1976(), BitmapFactory.decodeStream(bgd_cie1976), scale);
                cieChart.dataColor = Color.WHITE;
                cieChart.drawCharLabel = true;
                cieChart.drawCCTLabel = true;
                cieChart.drawEmail = true;
                cieChart.charLabel = "CIE1976";
                cieChart.dataCCT = mList.get(0).getTemperature();

                Bitmap bm_cieChart = cieChart.draw();
                disk_path = dir_path + "/" + METADATA_CIE1976;
                File file_cieChart = UtilImageProcess.getAttachFile(disk_path, bm_cieChart);
                uris.add(Util.UriFromFile(context, file_cieChart));
            }
        }catch (IOException e) {}

        /** Email Attach Original Spectrum */
        final int MULTI_CHART_WIDTH = 900 / scale;
        final int MULTI_CHART_HEIGHT = 660 / scale;

        try {
            if (mShouldSaveImages) {
                List<SpectrumPoint> spectrumPoints = mList.get(0).getSpectrumPointList();
                for (int i = 0; i < spectrumPoints.size(); i++) {
                    defSpectrum[i] = spectrumPoints.get(i).getValue();
                }
                mSpectrumPoints = defSpectrum;
                DataSourceSpectrum p = new DataSourceSpectrum();
                SpectrumComparisonChart spectrumChart = new SpectrumComparisonChart(MULTI_CHART_WIDTH, MULTI_CHART_HEIGHT, p, scale);
                spectrumChart.bgColor = Color.WHITE;
                initialSpectrumChart(spectrumChart);
                // This asset stream is decoded without being closed here.
                spectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(context.getAssets().open("bkg_spectrum.jpg"));
                spectrumChart.ysecondLabel = context.getResources().getString(R.string.label_relative_intensity);
                spectrumChart.xAxisLabel = context.getResources().getString(R.string.label_wavelength);
                spectrumChart.yAxisLabel = context.getResources().getString(R.string.label_relative_intensity);

                Bitmap bm_spectrumChart = spectrumChart.draw();
                Bitmap spectrumChart_1 = UtilImageProcess.addTitleForBitmap(bm_spectrumChart, "Original Spectrum", scale, true);
                disk_path = dir_path + "/" + METADATA_ORIGINAL;
                File file_spectrumChart = UtilImageProcess.getAttachFile(disk_path, spectrumChart_1);
                uris.add(Util.UriFromFile(context, file_spectrumChart));
            }
        } catch (IOException e) {}

        /** Email Attach ppfd Spectrum */
        try {
            if (mShouldSaveImages) {
                mSpectrumPoints = origSpectrum;
                DataSourceSpectrum p = new DataSourceSpectrum();
                SpectrumComparisonChart spectrumChart = new SpectrumComparisonChart(MULTI_CHART_WIDTH, MULTI_CHART_HEIGHT, p, scale);
                spectrumChart.bgColor = Color.WHITE;
                initialSpectrumChart(spectrumChart);
                spectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(context.getAssets().open("bkg_spectrum.jpg"));
                spectrumChart.ysecondLabel = context.getResources().getString(R.string.label_relative_intensity);
                spectrumChart.xAxisLabel = context.getResources().getString(R.string.label_wavelength);
                spectrumChart.yAxisLabel = context.getResources().getString(R.string.label_ppfd);

                Bitmap bm_spectrumChart = spectrumChart.draw();
                Bitmap mMetaSpectrumChart = UtilImageProcess.addTitleForBitmap(bm_spectrumChart, "PPFD Spectrum", scale, true);

                disk_path = dir_path + "/" + METADATA_PPFD;
                File file_spectrumChart = UtilImageProcess.getAttachFile(disk_path, mMetaSpectrumChart);
                uris.add(Util.UriFromFile(context, file_spectrumChart));
            }
        } catch (IOException e) {}


        /** Email  Attach ypfd Spectrum */
        try {
            if (mShouldSaveImages) {
                mSpectrumPoints = weightedSpectrum;
                DataSourceSpectrum p = new DataSourceSpectrum();
                SpectrumComparisonChart spectrumChart = new SpectrumComparisonChart(MULTI_CHART_WIDTH, MULTI_CHART_HEIGHT, p, scale);
                spectrumChart.bgColor = Color.WHITE;
                initialSpectrumChart(spectrumChart);
                spectrumChart.mSpectrumBitmap = BitmapFactory.decodeStream(context.getAssets().open("bkg_spectrum.jpg"));
                spectrumChart.ysecondLabel = context.getResources().getString(R.string.label_relative_intensity);
                spectrumChart.xAxisLabel = context.getResources().getString(R.string.label_wavelength);
                spectrumChart.yAxisLabel = context.getResources().getString(R.string.label_ypfd);

                Bitmap bm_spectrumChart = spectrumChart.draw();
                Bitmap mMetaSpectrumChart = UtilImageProcess.addTitleForBitmap(bm_spectrumChart, "YPFD Spectrum", scale, true);

                disk_path = dir_path + "/" + METADATA_YPFD;
                File file_spectrumChart = UtilImageProcess.getAttachFile(disk_path, mMetaSpectrumChart);
                uris.add(Util.UriFromFile(context, file_spectrumChart));
            }
        } catch (IOException e) {}


        //CSV Export RawData
        String emailCSVBody = ExportHtml.generateCSVfile(mList);
        String fileName = String.format("%s-single-%s",
                S.currentBook.getProductName(),
                mDateFormat.format(S.currentBook.getCreatedAt()));
        fileName = fileName + ".csv";
        disk_path = dir_path + "/" + fileName;
        File csvsingle = UtilImageProcess.getAttachCSVFile(disk_path, emailCSVBody);
        uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", csvsingle));

        //AST file
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ASTFileManager fileMgr = new ASTFileManager();
            fileMgr.buildASTHeader("Single", "SGAL", pInfo.versionName, dir_path);
            fileMgr.buildASTData("Single",  mList, dir_path);
            File astsingle = fileMgr.buildAST("single", dir_path);
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", astsingle));
        } catch (Exception e) {
        }

        return uris;
    }

    /**
     * Rebuilds S.currentImportPar from the files in the Reference folder, one SpectrumParData per
     * entry. A missing folder makes listFiles return null, and the existing list is then left
     * unchanged.
     */
    public static void LoadImportParData() {
        String file_path = Environment.getExternalStorageDirectory().toString();

        File[] paths = new File(file_path + "/SpectrumGeniusAL/metadata/Reference/").listFiles();

        if (paths == null)  {
            return;
        }

        // Cleared before reloading so repeated calls do not add duplicate entries.
        if (S.currentImportPar != null && S.currentImportPar.size() > 0) {
            S.currentImportPar.clear();
        }

        for (File path: paths) {
            S.currentImportPar.add(new SpectrumParData(path));
        }
    }

    /**
     * Deletes the file at this position in a fresh listing. The index matches LoadImportParData's
     * list only while listFiles returns the entries in the same order.
     */
    public static void DeleteParData(int index) {
        String file_path = Environment.getExternalStorageDirectory().toString();
        File[] paths = new File(file_path + "/SpectrumGeniusAL/metadata/Reference/").listFiles();
        if (paths == null)  {
            return;
        }
        // index must be between 0 and the number of files minus 1, or this throws
        // ArrayIndexOutOfBoundsException.
        paths[index].delete();
    }

    /**
     * Returns the name of the indexed Reference file with ".par" removed. For example,
     * "tomato.par" gives "tomato". A missing or empty folder leaves the list empty, and get then
     * throws.
     */
    public static String LoadReferenceFileName(int index) {
        List<String> item = new ArrayList<String>();

        String path = Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/metadata/Reference";
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files.length != 0) {
                for (File f : files) {
                    String n = f.getName();
                    // replace removes every ".par" in the name, not just a trailing one.
                    item.add(n.replace(".par", ""));
                }
            }
        }
        return item.get(index);
    }

    /**
     * On Android 7 (API 24) and later, file URIs cannot be shared with other apps, so a MediaStore
     * content URI is used. Older versions get a plain file URI.
     */
    public static Uri UriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getImageContentUri(context, file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Looks up the image's MediaStore _ID by absolute path and returns the external images URI
     * with that id appended. If there is no row, it inserts one for an existing file, or returns
     * null when the file is missing.
     */
    private static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The cursor is closed before returning, because only the id is needed.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // The insert result is returned as is; a failed insert returns null.
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    public static int getSizeofInteger(){
        // Integer.SIZE is 32 bits and Byte.SIZE is 8, so this returns 4.
        return Integer.SIZE/ Byte.SIZE;
    }
}
