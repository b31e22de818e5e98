/*
 * Packs spectrum measurements into .ast archives and reads them back. buildASTHeader writes
 * header.ini and buildASTDiary or buildASTData writes data.txt into a working directory; buildAST
 * then zips every entry of that directory into one .ast file named from S.currentBook. On import,
 * downloadAST copies a content URI to a local file, unzipAST or checkDataExist extract it, and
 * parseASTHeader reads header.ini, setting the static importMode and S.importParIndex. The data
 * builders read shared static state from S and ExportHtml, so S.currentBook (and for single data
 * S.currentRecord) must be set before they run.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASTFileManager {

    /**
     * JSON keys of header.ini; buildASTHeader writes them and parseASTHeader reads back
     * STR_AST_FORMAT, STR_PAR_INDEX and STR_APP_NAME.
     */
    private static final String STR_APP_NAME = "app_name";
    private static final String STR_APP_VERSION = "app_version";
    private static final String STR_AST_FORMAT = "ast_format";
    private static final String STR_AST_DEVICE = "device";
    private static final String STR_AST_VERSION = "ast_version";
    private static final short AST_VERSION = 1;
    private static final String STR_CN_CODE = "location";
    private static final String STR_CREATE_AT = "created_at";
    private static final String STR_PAR_INDEX = "par_idx";
    private static final String STR_LANGUAGE = "language";
    /**
     * Format string from the last parsed header, such as "single" or "multiple"; only
     * parseASTHeader assigns it, so it keeps its old value when no header is found or parsing
     * fails before the read.
     */
    public static String importMode;

    /**
     * Writes device, app, locale, time and PAR metadata as one JSON object to dirPath/header.ini,
     * with mode stored under ast_format for parseASTHeader to read back. Failures inside the try,
     * such as a missing directory, are only logged, so the caller gets no signal.
     */
    public void buildASTHeader(String mode, String appName, String appVersion, String dirPath) {
        // dirPath must contain a '/': otherwise lastIndexOf gives -1 and substring throws before
        // the try block, so that exception reaches the caller.
        String sbPath = dirPath.substring(0, dirPath.lastIndexOf('/'));
        String filename = sbPath.substring(sbPath.lastIndexOf('/') + 1);
        // save header to ini file
        try {
            JSONObject obj = new JSONObject();
            obj.put(STR_AST_DEVICE, getDeviceName());
            obj.put(STR_APP_VERSION, appVersion);
            obj.put(STR_CN_CODE, Locale.getDefault().getCountry());
            // Seconds since the epoch; integer division drops the milliseconds, e.g. 1700000000999
            // becomes 1700000000.
            obj.put(STR_CREATE_AT, System.currentTimeMillis()/1000);
            obj.put("os_version", Build.VERSION.RELEASE);
            obj.put(STR_LANGUAGE, Locale.getDefault().getLanguage());
            // An unselected PAR index of -1 is written as 0; any other value is written unchanged.
            obj.put(STR_PAR_INDEX, SpectrumDataProcessor.selectedPAR_G == -1 ? 0 : SpectrumDataProcessor.selectedPAR_G);
            obj.put(STR_APP_NAME, appName);
            obj.put(STR_AST_FORMAT, mode);

            File iniFile = new File(dirPath + "/header.ini");
            FileOutputStream iniFos = new FileOutputStream(iniFile);
            BufferedOutputStream iniBos = new BufferedOutputStream(iniFos);
            OutputStreamWriter iniOsw = new OutputStreamWriter(iniBos);
            iniOsw.write(obj.toString());
            // Closing the writer flushes its buffer and the buffered stream and closes the file
            // stream beneath; if write throws, close is skipped.
            iniOsw.close();

        } catch(Exception e){
            Log.i("ASTFileManager", "buildASTHeader exception=" + e.getMessage());
        }
    }

    /**
     * When the model already starts with the manufacturer string (case-sensitive), the model is
     * used alone; otherwise the capitalized manufacturer is prefixed, e.g. manufacturer "acme" and
     * model "X1" give "Acme X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input yields ""; only the first character is uppercased and the rest is left
     * as is, e.g. "acme" becomes "Acme".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Writes the current book's name and creation time, one JSON object per record and 32
     * statistics entries to dirPath/data.txt, and beside it a 300x300 PNG for each record's light
     * or plant photo. A JSONException while building propagates to the caller; a failed file write
     * is only logged.
     */
    public void buildASTDiary(Context context, List<Record> records, String dirPath) throws JSONException {

        String strDataPath = dirPath + "/" + "data.txt";

        // save data and records to txt file
        JSONObject obj = new JSONObject();
        JSONObject diaryObj = new JSONObject();
        // S.currentBook must be non-null here, since it is dereferenced without a check.
        diaryObj.put("name", S.currentBook.getName());
        diaryObj.put("createdAt", S.currentBook.getCreatedAt().getTime()/1000);
        obj.put("diary", diaryObj);

        JSONArray recordsArray = new JSONArray();

        // iterate all records
        for (Record record : records) {

            JSONObject rObj = new JSONObject();
            rObj.put(RecordDao.Properties.ProductName.name, record.getProductName());
            rObj.put(RecordDao.Properties.PlantName.name, record.getPlantName());
            rObj.put(RecordDao.Properties.Manufacturer.name, record.getManufacturer());
            rObj.put(RecordDao.Properties.User.name, record.getUser());
            rObj.put(RecordDao.Properties.CreatedAt.name, record.getCreatedAt().getTime()/1000);
            rObj.put(RecordDao.Properties.Temperature.name, record.getTemperature());
            rObj.put(RecordDao.Properties.Humidity.name, record.getHumidity());
            rObj.put(RecordDao.Properties.Distance.name, record.getDistance());
            rObj.put(RecordDao.Properties.LampWarmUpPeriod.name, record.getLampWarmUpPeriod());
            rObj.put(RecordDao.Properties.GrowthHeight.name, record.getGrowthHeight());
            rObj.put(RecordDao.Properties.Note.name, record.getNote());
            // The stored drawable resource id is mapped to a small number: mark_1_on to 1,
            // mark_2_on to 2, mark_3_on to 3, and any other id or a null icon to 0.
            int iconInt = 0;
            if (record.getIcon() != null) {
                iconInt = record.getIcon();
                if (iconInt == R.drawable.mark_1_on)
                    iconInt = 1;
                else if (iconInt == R.drawable.mark_2_on)
                    iconInt = 2;
                else if (iconInt == R.drawable.mark_3_on)
                    iconInt = 3;
                else
                    iconInt = 0;
            }
            rObj.put(RecordDao.Properties.Icon.name, iconInt);

            // get attach image file sets
            String fileLight = record.getLightPhoto();
            // Stamp shared by both image names of a record, e.g. <stamp>-light.png; two records
            // created in the same second get the same names, so the later record's images replace
            // the earlier ones.
            String fileStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(record.getCreatedAt());

            // A null or empty path skips both the JSON entry and the image file, so the stored
            // record then has no LightPhoto key.
            if (fileLight != null && fileLight.length() > 0) {
                rObj.put(RecordDao.Properties.LightPhoto.name, record.getLightPhoto());
                String strFileName = dirPath + "/" + fileStamp + "-light.png";
                // The photo is scaled to fill a 300x300 bitmap before being written as the
                // attachment.
                Bitmap iconLight = UtilImageProcess.getBitmapAspectFill(context, fileLight, 300, 300);
                UtilImageProcess.getAttachFile(strFileName, iconLight);
            }

            String filePlant = record.getPlantPhoto();
            if (filePlant != null && filePlant.length() > 0) {
                rObj.put(RecordDao.Properties.PlantPhoto.name, record.getPlantPhoto());
                String strFileName = dirPath + "/" + fileStamp + "-plant.png";
                Bitmap iconPlant = UtilImageProcess.getBitmapAspectFill(context, filePlant, 300, 300);
                UtilImageProcess.getAttachFile(strFileName, iconPlant);
            }

            // Finds the one Measurement whose RecordId is this record's id; greenDAO's unique()
            // gives null for no match and throws for several, and the calls below need a non-null
            // result.
            Measurement measure = S.daoSession.getMeasurementDao().queryBuilder().where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique();

            // measure raw data
            rObj.put("raw", measure.getRawData(Measurement.GET_DATA_MODE.All));
            // measure ppfd
            rObj.put("ppfd", ExportHtml.getSinglePPFDdata(measure,0));

            recordsArray.put(rObj);
        }

        obj.put("records", recordsArray);

        // Statistics are copied as they stand from ExportHtml's static max, min and sum arrays,
        // which must each hold at least 32 entries.
        JSONArray statArray = new JSONArray();
        for (int i=0; i<32; i++) {
            JSONObject statObj = new JSONObject();
            statObj.put("max", ExportHtml.max[i]);
            statObj.put("min", ExportHtml.min[i]);
            statObj.put("sum", ExportHtml.sum[i]);
            statArray.put(statObj);
        }

        obj.put("statistics", statArray);

        // An existing data.txt is overwritten; write errors are logged and printed but not
        // rethrown.
        try {
            File transFile = new File(strDataPath);
            FileOutputStream transFos = new FileOutputStream(transFile);
            BufferedOutputStream transBos = new BufferedOutputStream(transFos);
            OutputStreamWriter transOsw = new OutputStreamWriter(transBos);
            transOsw.write(obj.toString());
            transOsw.close();

        } catch(Exception e){
            Log.i("saveResults", "upgradeOldFile exception=" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Writes the current book's info and the given measurements to dirPath/data.txt. Mode
     * "multiple" takes measureTime from the book and also stores CreatedAt in seconds; any other
     * mode takes measureTime from S.currentRecord. A JSONException while building propagates;
     * write errors are only logged.
     */
    public void buildASTData(String mode, List<Measurement> measures, String dirPath) throws JSONException {
        String strDataPath = dirPath + "/data.txt";
        // save data and records to txt file
        JSONObject obj = new JSONObject();
        JSONObject infoObj = new JSONObject();
        infoObj.put(BookDao.Properties.Temperature.name, S.currentBook.getTemperature());
        infoObj.put(BookDao.Properties.Humidity.name, S.currentBook.getHumidity());
        infoObj.put(BookDao.Properties.LampWarmUpPeriod.name, S.currentBook.getLampWarmUpPeriod());
        infoObj.put(BookDao.Properties.Note.name, S.currentBook.getNote());
        infoObj.put(BookDao.Properties.ProductName.name, S.currentBook.getProductName());
        infoObj.put(BookDao.Properties.PlantName.name, S.currentBook.getPlantName());
        // HH is the 24-hour clock, so 01:00 and 13:00 format apart.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (mode.equals("multiple"))
            infoObj.put("measureTime", df.format(S.currentBook.getCreatedAt()));
        else
            infoObj.put("measureTime", df.format(S.currentRecord.getCreatedAt()));
        // Photos are stored here as 1 or 0 flags for present or null, whereas buildASTDiary stores
        // the photo paths themselves.
        infoObj.put(BookDao.Properties.LightPhoto.name, S.currentBook.getLightPhoto() != null ? 1:0);
        infoObj.put(BookDao.Properties.GrowthHeight.name, S.currentBook.getGrowthHeight());
        infoObj.put(BookDao.Properties.Manufacturer.name, S.currentBook.getManufacturer());
        infoObj.put(BookDao.Properties.PlantPhoto.name, S.currentBook.getPlantPhoto() != null ? 1:0);
        infoObj.put(BookDao.Properties.Distance.name, S.currentBook.getDistance());
        if (mode.equals("multiple")) {
            infoObj.put(BookDao.Properties.CreatedAt.name, S.currentBook.getCreatedAt().getTime() / 1000);
        }
        infoObj.put(BookDao.Properties.User.name, S.currentBook.getUser());
        int iconInt = 0;

        if (S.currentBook.getIcon() != null) {
            iconInt = S.currentBook.getIcon();
            if (iconInt == R.drawable.mark_1_on)
                iconInt = 1;
            else if (iconInt == R.drawable.mark_2_on)
                iconInt = 2;
            else if (iconInt == R.drawable.mark_3_on)
                iconInt = 3;
            else
                iconInt = 0;
        }

        infoObj.put(BookDao.Properties.Icon.name, iconInt);

        obj.put("info", infoObj);

        // Exactly one measurement goes under singular keys; any other count, including an empty
        // list, goes into arrays under plural keys.
        if (measures.size() == 1) {
            Measurement measure = measures.get(0);

            // measure raw data
            obj.put("measurement", measure.getRawData(Measurement.GET_DATA_MODE.All));
            // measure ppfd
            obj.put("ppfdInfo", ExportHtml.getSinglePPFDdata(measure,0));
        }
        else {
            // for multiple rawdata
            JSONArray measuresArray = new JSONArray();
            for (int i=0; i<measures.size(); i++)
                measuresArray.put(measures.get(i).getRawData(Measurement.GET_DATA_MODE.All));

            obj.put("measurements", measuresArray);
            obj.put("ppfdInfos", ExportHtml.getMultiplePPFDdata(measures));
        }

        // In "multiple" mode CreatedAt is stored both inside info and at the top level of the
        // object.
        if (mode.equals("multiple")) {
            obj.put(BookDao.Properties.CreatedAt.name, S.currentBook.getCreatedAt().getTime() / 1000);
        }

        try {
            File transFile = new File(strDataPath);
            FileOutputStream transFos = new FileOutputStream(transFile);
            BufferedOutputStream transBos = new BufferedOutputStream(transFos);
            OutputStreamWriter transOsw = new OutputStreamWriter(transBos);
            transOsw.write(obj.toString());
            transOsw.close();

        } catch(Exception e){
            Log.i("saveResults", "upgradeOldFile exception=" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Zips all entries of dirPath into dirPath/<name>.ast and returns that file, or null if
     * zipping throws. The name uses the product name for "multiple" and "single" and the book name
     * for any other mode, then the book's creation time; a single 'y' prints the full year,
     * followed by month, day, a hyphen and 24-hour time.
     */
    public File buildAST(String mode, String dirPath) {
        String fileName;

        SimpleDateFormat df = new SimpleDateFormat("yMMdd-HHmmss");
        if (mode.equals("multiple")) {
            fileName = String.format("%s-multiple-%s", S.currentBook.getProductName(), df.format(S.currentBook.getCreatedAt()));
        } else if (mode.equals("single")) {
            fileName = String.format("%s-single-%s", S.currentBook.getProductName(), df.format(S.currentBook.getCreatedAt()));
        } else {
            fileName = String.format("%s-daily-%s", S.currentBook.getName(), df.format(S.currentBook.getCreatedAt()));
        }

        File fZip = new File(dirPath);
        String strASTPath = dirPath + "/" + fileName + ".ast";

        File fASTFile = new File(strASTPath);

        try {
            ZipManager zip = new ZipManager();
            // The entry list is taken before the archive is written, so the new .ast is not packed
            // into itself, though any .ast already left in dirPath is.
            zip.zip(fZip.listFiles(), null, fASTFile.getPath());
            return fASTFile;

        } catch (Exception e) {
            Log.i("ASTFileManager", "buildAST exception=" + e.getMessage());
        }

        return null;

    }

    public File unzipAST(String path, String dPath) {
        ZipManager zip = new ZipManager();
        return zip.unzip(path, dPath);
    }

    /**
     * uri.getPath() gives a filesystem path only for file URIs, such as the one downloadAST
     * returns.
     */
    public File unzipAST(Uri uri, String dPath) {
        ZipManager zip = new ZipManager();
        return zip.unzip(uri.getPath(), dPath);
    }

    /**
     * Extracts the archive into dPath + "temp/", tests whether an entry named like the extracted
     * file already exists directly in dPath, deletes the temp folder and returns that test. dPath
     * needs a trailing '/' for temp to be a subfolder, e.g. "/data/x/" gives "/data/x/temp/".
     */
    public boolean checkDataExist(Uri path, String dPath) {
        String tPath = dPath + "temp/";
        ZipManager zip = new ZipManager();
        File fExtract = zip.unzip(path.getPath(), tPath);

        // check the file name
        File fCheck = new File(dPath, fExtract.getName());

        // remove unzip folder
        recursiveDelete(new File(tPath));

        return fCheck.exists();
    }

    /**
     * Looks only at the top level of fDir for a file whose extension contains ".ini", parses it as
     * JSON and returns whether its app_name equals appName. An empty or unlistable directory or
     * any read or parse error gives false; files present but no .ini among them gives true.
     */
    public boolean parseASTHeader(File fDir, String appName) {
        boolean ret = false;
        File[] files = fDir.listFiles();

        if (files == null || files.length <= 0)
            return false;

        for (File file : files) {
            String fileName;
            int mid;

            if (file.isFile()) {
                fileName = file.getName();
                mid= fileName.lastIndexOf(".");
                // A file name without a dot has no extension, so it is not the header.
                String extension=mid<0 ? "" : fileName.substring(mid);
                // Matched by containment, so "header.ini" (extension ".ini") matches and so would
                // an extension such as ".ini2".
                if(extension.contains(".ini")){

                    try {
                        FileInputStream fis = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                        StringBuilder builder = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            builder.append(line + "\n");
                        }

                        String jsonString = builder.toString();

                        JSONObject obj = new JSONObject(jsonString);

                        // importMode is set before the app name is compared, so it changes even
                        // when the method then returns false; a missing ast_format key throws and
                        // the method returns false.
                        importMode = obj.getString(STR_AST_FORMAT);
                        // par_idx is optional; buildASTHeader writes it as a number, which
                        // getString turns into text that parseInt reads back, e.g. 3 becomes "3"
                        // then 3.
                        if (!obj.isNull(STR_PAR_INDEX)) {
                            S.importParIndex = Integer.parseInt(obj.getString(STR_PAR_INDEX));
                        }
                        ret = obj.getString(STR_APP_NAME).equals(appName);

                        reader.close();

                    } catch (Exception e) {
                        Log.i("ASTFileManager", "parse exception=" + e.getMessage());
                        return false;
                    }

                    // Only the first .ini file found decides the result; listFiles gives no fixed
                    // order, so with several .ini files the choice is not predictable.
                    return ret;
                }
            }
        }

        // no header file found
        return true;
    }

    /**
     * Copies the content behind uri to strDownPath through the content resolver and returns a file
     * URI for the copy, or null if an IOException occurs. An existing file at strDownPath is
     * overwritten.
     */
    public Uri downloadAST(Context context, Uri uri, String strDownPath) {
        Uri ret = null;

        try {
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "r", null);

            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());

            File fFile = new File(strDownPath);
            FileOutputStream fos = new FileOutputStream(fFile);

            byte buf[] = new byte[4096];
            int len = fis.read(buf);
            // An empty source still creates and returns the (empty) output file.
            if (len > 0) {
              do {
                fos.write(buf, 0, len);
                len = fis.read(buf);
              } while (len > 0);
            }

            fos.close();
            fis.close();
            pfd.close();

            ret = Uri.fromFile(fFile);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Deletes files in path whose extension contains ".ast"; subdirectories are not searched and
     * failed deletions are ignored.
     */
    public void cleanCacheFile(String path) {
        File dir = new File(path);

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                int mid = name.lastIndexOf(".");
                // mid > 0 needs at least one character before the last dot, so "a.ast" is deleted
                // while a file named just ".ast" is kept.
                return mid > 0 && name.substring(mid).contains(".ast");
            }
        };

        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                if (file.delete())
                    continue;
            }
        }
    }

    /**
     * listFiles returns null for a plain file or a missing path, which is deleted directly; for a
     * directory each child is removed first, since File.delete fails on a non-empty directory.
     */
    private void recursiveDelete(File dirFile) {

        if (dirFile.listFiles() == null) {
            dirFile.delete();
        }
        else {
            File[] files = dirFile.listFiles();
            for (File file : files) {
                recursiveDelete(file);
            }

            dirFile.delete();
        }
    }
}
