/*
 * Imports a measurement file opened from another app into the local database, under an import
 * allowance kept in shared preferences. onCreate checks the allowance, then runs importData on a
 * background AsyncTask while a progress dialog shows. importData reads the file's display name to
 * classify it as a PAR or AST file and copies it to external storage through ASTFileManager. A PAR
 * copy is validated by SpectrumParData and kept or deleted. An AST copy is unzipped, its header
 * checked, and its text file parsed into Book, Record, Measurement, RadarPoint and SpectrumPoint
 * rows by one of three import modes. Every step reports through the shared errorCode field, which
 * importData returns to the task's onPostExecute for the result dialog.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One import runs per launch of this activity; the outcome is shown in a dialog whose button
 * finishes the activity.
 */
public class ImportDataActivity extends BaseActivity {
    /**
     * Copies, unzips and reads headers of AST archives; created in onCreate before the background
     * task starts, so it is ready when importData runs.
     */
    private ASTFileManager mAstManager;
    private ImportTrial mImportTrial;


    /**
     * Chosen in importData from the display name's extension; None matches no branch in OutPutPath
     * or importData's switch, so nothing is imported.
     */
    private enum FileType {
        AST, PAR, None
    }

    /**
     * onPostExecute treats only ImportFail as failure; None and DataExist both produce the success
     * message and advance the import counter.
     */
    private enum ErrorCode {
        ImportFail, DataExist, None
    }

    /**
     * Shared result of the whole import, written by the helpers below and returned by importData.
     * It starts as ImportFail, so any return before a helper sets None reports failure. Only
     * PARFile and ASTFile set None, and a later ImportFail from any importer overrides it.
     */
    private ErrorCode errorCode=ErrorCode.ImportFail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash layout stays behind the progress and result dialogs while the import runs.
        setContentView(R.layout.activity_splash);
        mAstManager = new ASTFileManager();
        mImportTrial = new ImportTrial();


        // Counts this attempt as well: a stored 4 gives 5, which is still allowed, while a stored
        // 5 gives 6, which is refused unless AST is enabled. The value is saved only after a
        // successful import, so failed attempts do not use up the allowance.
        final int importTimes= S.pref.getInt("PREF_IMPORT_TIMES", 0)+1;

        boolean isEnableAST = S.getIsEnableAST();
        Log.i("importData", "isEnableAST="+isEnableAST+" importTimes="+importTimes);

        if(isEnableAST || importTimes<=5) {

            // Shown on the UI thread before the task starts and dismissed first in onPostExecute.
            final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_import));
            new AsyncTask<Void, Void, Void>() {
                // Replaced by importData's return value, which onPostExecute reads on the UI
                // thread.
                private ErrorCode mErrorCode = ErrorCode.None;

                @Override
                protected Void doInBackground(Void... params) {
                    getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getIntent().addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Uri uri = getIntent().getData();
                    // The copy, unzip, parse and database inserts all run on the background
                    // thread, keeping that work off the UI thread.
                    mErrorCode = importData(uri);
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    hud.dismiss();
                    int resID= R.string.error_failed_to_import;
                    // Any result other than ImportFail counts as success and stores the
                    // incremented attempt count.
                    if (mErrorCode.equals(ErrorCode.ImportFail)) {
                        resID=R.string.error_failed_to_import;
                    } else {
                        resID=R.string.message_import_success;
                        SharedPreferences.Editor editor = S.pref.edit();
                        editor.putInt("PREF_IMPORT_TIMES", importTimes);
                        // commit writes synchronously, so the new count is stored before the
                        // dialog appears.
                        editor.commit();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImportDataActivity.this);
                    builder.setTitle("");
                    builder.setMessage(resID);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }.execute();
        }
        else{

            // Allowance used up and AST not enabled: no import is attempted, and only a notice is
            // shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(ImportDataActivity.this);
            builder.setTitle(R.string.label_attention);
            builder.setMessage(R.string.message_buy_ast);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and
                            // removes activities above it, instead of stacking another copy.
                            Intent intent = new Intent(ImportDataActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        }
                    });
            builder.show();

        }
    }

    /**
     * Returns the errorCode field rather than a local value, so the result is whatever the last
     * helper left there. A null uri returns the field's current value, ImportFail on a fresh
     * activity.
     */
    private ErrorCode importData(Uri uri) {
        FileType fileType = FileType.None;
        if(uri==null)
            return errorCode;

        String uriScheme = uri.getScheme();
        String displayName = "";
        String fileName = null;
        // For content URIs the file name comes from the provider's DISPLAY_NAME column, not from
        // the URI path.
        if (ContentResolver.SCHEME_CONTENT.equals(uriScheme)) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                // Only the first row is read; an empty cursor leaves displayName empty and
                // fileName null, so the extension check below returns ImportFail.
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(nameIndex);
                    fileName = cursor.getString(nameIndex);
                }
                cursor.close();
            }
            // fileName is appended to a storage directory later, so a name with a directory part
            // is refused: for "a/b.ast", File.getName gives "b.ast", which differs from the name,
            // and the import fails.
            if (fileName != null && !isPlainFileName(fileName)) {
                return errorCode;
            }
            // The match is a substring search that needs at least one character before the
            // extension, and .par is tested first. So ".par" alone fails, "x.par" is PAR, and
            // "data.parts.ast" is also PAR because ".par" is found at index 4.
            if (displayName.indexOf(".par") > 0) {
                fileType = FileType.PAR;
            } else if (displayName.indexOf(".ast") > 0) {
                fileType = FileType.AST;
            } else {
                return errorCode;
            }
        } else if (!ContentResolver.SCHEME_CONTENT.equals(uriScheme)) {
            Log.i("TAG", "!ContentResolver.SCHEME_CONTENT.equals(scheme)");
        }
        // The copy runs for every scheme. A null result sets ImportFail, and the later
        // mUri.getPath call then throws into the catch below.
        Uri mUri = DownloadDataContent(fileName, uri, fileType);
        // Only file and content URIs go on to unpacking or validation.
        if (ContentResolver.SCHEME_FILE.equals(uriScheme) || ContentResolver.SCHEME_CONTENT.equals(uriScheme)) {
            try {
                String path = OutPutPath(mUri, fileType);
                switch (fileType) {
                    case AST:
                        ASTFile(mUri, path);
                        break;
                    case PAR:
                        // The PAR copy was written to the reference folder under fileName, so the
                        // same folder plus name locates it for validation.
                        PARFile(path + "/" + fileName);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Log.i("importData", "exception="+e.getMessage() );
            }
        }
        return errorCode;
    }

    /**
     * True only for a bare name with no directory part that is not "." or "..": "x.ast" passes,
     * and "../x.ast" fails because getName returns "x.ast".
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName())
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Builds the destination for the copy: the external storage root for AST and the reference
     * folder for PAR. For None the path stays empty, giving "/" plus the name. It can set
     * ImportFail but never sets None.
     */
    private Uri DownloadDataContent(String fileName, Uri uri, FileType fileType) {
        String path = "";
        switch (fileType) {
            case AST:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            case PAR:
                path = Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/metadata/Reference/";
                break;
        }
        // The reference path already ends in "/", so PAR destinations contain a doubled separator.
        path += "/" + fileName;
        Uri mUri = mAstManager.downloadAST(this, uri, path);
        if (mUri == null) {
            errorCode = ErrorCode.ImportFail;
        }
        return mUri;
    }

    /**
     * Returns the directory an AST is unzipped into, or the directory a PAR copy sits in; None
     * returns null.
     */
    private String OutPutPath(Uri uri, FileType fileType) {
        String strExternalstoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String strPath = uri.getPath();
        // A URI path without a "." makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException, which importData's catch absorbs.
        String strTmp = strPath.substring(0, strPath.lastIndexOf("."));
        switch (fileType) {
            case AST:
                strTmp = strExternalstoragePath + "/SpectrumGeniusAL/metadata/";
                break;
            case PAR:
                strTmp = strExternalstoragePath + "/SpectrumGeniusAL/metadata/Reference/";
                break;
            default:
                strTmp = null;
                break;
        }
        return strTmp;
    }

    /**
     * Handles a single measurement: the text file holds an info object, a measurement object and a
     * ppfdInfo object. The same info fields fill one Book and one Record. The Book is inserted
     * first so its generated id can link the Record, and then importMeasurement stores the
     * measurement data under both ids. Any exception sets ImportFail, but rows already inserted
     * stay in the database.
     */
    public void importSingle(File[] files, File textFile) {
        if (textFile == null) {
            errorCode = ErrorCode.ImportFail;
            return;
        }
        try {

            FileInputStream fis = new FileInputStream(textFile);      //获得输入流
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) break;
                // Lines are joined with "\n", so the text passes to the JSON parser with its line
                // breaks intact.
                sb.append(line + "\n");
            }

            String str = sb.toString();
            JSONObject jObject = new JSONObject(str);
            // Android's getString turns a nested object into its JSON text, so these sections
            // parse whether they are stored as objects or as JSON strings.
            JSONObject infoJSON = new JSONObject(jObject.getString("info"));
            JSONObject measurementJSON = new JSONObject(jObject.getString("measurement"));
            JSONObject ppfdInfoJSON = new JSONObject(jObject.getString("ppfdInfo"));



            Record record = new Record(null);
            Book book = new Book(null);

            // JSON keys are taken from the DAO property names, so the file's keys must match the
            // entity property names exactly.
            record.setTemperature(infoJSON.getString(RecordDao.Properties.Temperature.name));
            record.setHumidity(infoJSON.getString(RecordDao.Properties.Humidity.name));
            record.setLampWarmUpPeriod(infoJSON.getString(RecordDao.Properties.LampWarmUpPeriod.name));
            record.setNote(infoJSON.getString(RecordDao.Properties.Note.name));
            record.setProductName(infoJSON.getString(RecordDao.Properties.ProductName.name));
            record.setPlantName(infoJSON.getString(RecordDao.Properties.PlantName.name));

            book.setTemperature(infoJSON.getString(BookDao.Properties.Temperature.name));
            book.setHumidity(infoJSON.getString(BookDao.Properties.Humidity.name));
            book.setLampWarmUpPeriod(infoJSON.getString(BookDao.Properties.LampWarmUpPeriod.name));
            book.setNote(infoJSON.getString(BookDao.Properties.Note.name));
            book.setProductName(infoJSON.getString(BookDao.Properties.ProductName.name));
            book.setPlantName(infoJSON.getString(BookDao.Properties.PlantName.name));

            // The timestamp is in seconds and may be fractional: "1500000000.5" parses to
            // 1500000000.5, and multiplying by 1000 gives 1500000000500 ms.
            record.setCreatedAt(new Date((long) (Double.parseDouble(measurementJSON.getString("timestamp")) * 1000)));
            // A photo is attached only when its flag is "1" and an unpacked file named
            // "<productName>-light.png" exists. The stored path is the one returned by
            // UtilImageProcess.createPNGFile, not the unpacked file's path.
            if (!infoJSON.isNull(BookDao.Properties.LightPhoto.name)) {
                if (infoJSON.getString(BookDao.Properties.LightPhoto.name).equals("1")) {
                    String name = String.format("%s-light.png", book.getProductName());
                    // Only the first file with a matching name is used.
                    for (File file : files) {
                        if (file.getName().equals(name)) {
                            file = UtilImageProcess.createPNGFile(this, file.getPath());
                            record.setLightPhoto(file.getAbsolutePath());
                            book.setLightPhoto(file.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
            record.setGrowthHeight(infoJSON.getString(RecordDao.Properties.GrowthHeight.name));
            record.setManufacturer(infoJSON.getString(RecordDao.Properties.Manufacturer.name));

            book.setGrowthHeight(infoJSON.getString(BookDao.Properties.GrowthHeight.name));
            book.setManufacturer(infoJSON.getString(BookDao.Properties.Manufacturer.name));
            if (!infoJSON.isNull(BookDao.Properties.PlantPhoto.name)) {
                if (infoJSON.getString(BookDao.Properties.PlantPhoto.name).equals("1")) {
                    String name = String.format("%s-plant.png", book.getProductName());
                    for (File file : files) {
                        if (file.getName().equals(name)) {
                            file = UtilImageProcess.createPNGFile(this, file.getPath());
                            record.setPlantPhoto(file.getAbsolutePath());
                            book.setPlantPhoto(file.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
            record.setDistance(infoJSON.getString(RecordDao.Properties.Distance.name));
            record.setUser(infoJSON.getString(RecordDao.Properties.User.name));

            book.setDistance(infoJSON.getString(BookDao.Properties.Distance.name));
            book.setUser(infoJSON.getString(BookDao.Properties.User.name));


            // Icon codes 1 to 3 become drawable resource ids, and any other number stores 0.
            // Record and Book share the value.
            if (!infoJSON.isNull(BookDao.Properties.Icon.name)) {
                int intImportIcon = infoJSON.getInt(BookDao.Properties.Icon.name);
                int intIcon = 0;
                switch (intImportIcon) {
                    case 1:
                        intIcon = R.drawable.mark_1_on;
                        break;
                    case 2:
                        intIcon = R.drawable.mark_2_on;
                        break;
                    case 3:
                        intIcon = R.drawable.mark_3_on;
                        break;
                    default:
                        break;
                }
                record.setIcon(intIcon);
                book.setIcon(intIcon);
            }
            // The Book has no name field of its own in the info object, so the product name serves
            // as its display name.
            book.setName(record.getProductName());

            book.setCreatedAt(record.getCreatedAt());

            book.setBookType(DailyActivity.bookType.MTypeSingle.ordinal());
            // The Book must be inserted before the Record: insert assigns the generated key, which
            // setBookId then copies into the Record.
            S.daoSession.getBookDao().insert(book);
            record.setBookId(book.getId());
            S.daoSession.getRecordDao().insert(record);
            JSONObject ppfdJSON = null;

            // The PAR entry of ppfdInfo is passed on, and importMeasurement falls back to its name
            // for the PAR index.
            ppfdJSON = new JSONObject(ppfdInfoJSON.getString("PAR"));
            importMeasurement(measurementJSON, ppfdJSON, book, record);


        } catch (FileNotFoundException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (IOException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (Exception e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        }
    }

    /**
     * Handles several measurements that share one Book. The Book is inserted empty to obtain its
     * id, filled from info and updated. Each entry of the measurements array then gets its own
     * Record linked to that id and is passed to importMeasurement together with the ppfdInfos
     * entry at the same index.
     */
    public void importMultiple(File[] files, File textFile) {
        try {
            FileInputStream fis = new FileInputStream(textFile);      //获得输入流
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) break;
                sb.append(line + "\n");
            }

            String str = sb.toString();
            JSONObject jObject = new JSONObject(str);
            JSONObject bookJSON = new JSONObject(jObject.getString("info"));

            Book book = new Book(null);
            // Inserted before any field is set, so its id exists early. The update call below
            // writes the fields.
            S.daoSession.getBookDao().insert(book);

            book.setTemperature(bookJSON.getString(BookDao.Properties.Temperature.name));
            book.setHumidity(bookJSON.getString(BookDao.Properties.Humidity.name));
            book.setLampWarmUpPeriod(bookJSON.getString(BookDao.Properties.LampWarmUpPeriod.name));
            book.setNote(bookJSON.getString(BookDao.Properties.Note.name));
            book.setProductName(bookJSON.getString(BookDao.Properties.ProductName.name));
            book.setPlantName(bookJSON.getString(BookDao.Properties.PlantName.name));

            // The Book's creation time comes from info's createdAt in seconds, multiplied by 1000
            // to milliseconds.
            book.setCreatedAt(new Date((long) (Double.parseDouble(bookJSON.getString(BookDao.Properties.CreatedAt.name)) * 1000)));
            if (!bookJSON.isNull(BookDao.Properties.LightPhoto.name)) {
                if (bookJSON.getString(BookDao.Properties.LightPhoto.name).equals("1")) {
                    String name = String.format("%s-light.png", book.getProductName());
                    for (File file : files) {
                        if (file.getName().equals(name)) {
                            file = UtilImageProcess.createPNGFile(this, file.getPath());
                            book.setLightPhoto(file.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
            book.setGrowthHeight(bookJSON.getString(BookDao.Properties.GrowthHeight.name));
            book.setManufacturer(bookJSON.getString(BookDao.Properties.Manufacturer.name));

            if (!bookJSON.isNull(BookDao.Properties.PlantPhoto.name)) {
                if (bookJSON.getString(BookDao.Properties.PlantPhoto.name).equals("1")) {
                    String name = String.format("%s-plant.png", book.getProductName());
                    for (File file : files) {
                        if (file.getName().equals(name)) {
                            file = UtilImageProcess.createPNGFile(this, file.getPath());
                            book.setPlantPhoto(file.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
            book.setDistance(bookJSON.getString(BookDao.Properties.Distance.name));
            book.setUser(bookJSON.getString(BookDao.Properties.User.name));

            if (!bookJSON.isNull(BookDao.Properties.Icon.name)) {
                int intImportIcon = bookJSON.getInt(BookDao.Properties.Icon.name);
                int intIcon = 0;
                switch (intImportIcon) {
                    case 1:
                        intIcon = R.drawable.mark_1_on;
                        break;
                    case 2:
                        intIcon = R.drawable.mark_2_on;
                        break;
                    case 3:
                        intIcon = R.drawable.mark_3_on;
                        break;
                    default:
                        break;
                }
                book.setIcon(intIcon);
            }
            book.setBookType(DailyActivity.bookType.MTypeMultiple.ordinal());
            S.daoSession.getBookDao().update(book);

            // The two arrays are paired by index. If ppfdInfos is shorter, getJSONObject throws,
            // and the loop stops with the earlier records kept.
            JSONArray measurementsJSON = new JSONArray(jObject.getString("measurements"));
            JSONArray ppfdInfoJSON = new JSONArray(jObject.getString("ppfdInfos"));

            for (int i = 0; i < measurementsJSON.length(); i++) {
                JSONObject measurementJSON = measurementsJSON.getJSONObject(i);
                JSONObject ppfdJSON = ppfdInfoJSON.getJSONObject(i).getJSONObject("PAR");

                Record record = new Record(null);
                S.daoSession.getRecordDao().insert(record);
                // Here the timestamp is read with getLong, so a fractional value such as
                // 1500000000.9 becomes 1500000000 seconds before the multiplication.
                record.setCreatedAt(new Date(measurementJSON.getLong("timestamp") * 1000));
                // Records in this mode take only the Book's product name and id. Their other info
                // fields stay unset.
                record.setProductName(book.getProductName());
                record.setBookId(book.getId());
                S.daoSession.getRecordDao().update(record);
                importMeasurement(measurementJSON, ppfdJSON, book, record);
            }
        } catch (FileNotFoundException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (IOException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (Exception e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        }
    }

    /**
     * Handles a diary: one Book from the diary object, plus one Record per entry of the records
     * array, each with its own info fields, a raw measurement and a ppfd object. Each Record is
     * inserted empty to get its id, then updated with its fields before importMeasurement stores
     * its measurement.
     */
    public void importDiary(File[] files, File textFile) {
        try {
            FileInputStream fis = new FileInputStream(textFile);      //获得输入流
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) break;
                sb.append(line + "\n");
            }

            String str = sb.toString();
            JSONObject jObject = new JSONObject(str);

            JSONObject diaryJSON = new JSONObject(jObject.getString("diary"));

            Book bookDiary = new Book(null);
            S.daoSession.getBookDao().insert(bookDiary);
            bookDiary.setName(diaryJSON.getString(BookDao.Properties.Name.name));
            bookDiary.setCreatedAt(new Date((long) (Double.parseDouble(diaryJSON.getString("createdAt")) * 1000)));
            bookDiary.setBookType(DailyActivity.bookType.MTypeDiary.ordinal());

            S.daoSession.getBookDao().update(bookDiary);

            // Photo names for diary records are built from the record's createdAt in this pattern,
            // formatted in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
            JSONArray recordsJSON = new JSONArray(jObject.getString("records"));
            for (int i = 0; i < recordsJSON.length(); i++) {
                JSONObject recordJSON = recordsJSON.getJSONObject(i);
                Record record = new Record(null);

                S.daoSession.getRecordDao().insert(record);

                record.setTemperature(recordJSON.getString(RecordDao.Properties.Temperature.name));
                record.setHumidity(recordJSON.getString(RecordDao.Properties.Humidity.name));
                record.setLampWarmUpPeriod(recordJSON.getString(RecordDao.Properties.LampWarmUpPeriod.name));
                record.setNote(recordJSON.getString(RecordDao.Properties.Note.name));
                record.setProductName(recordJSON.getString(RecordDao.Properties.ProductName.name));
                record.setPlantName(recordJSON.getString(RecordDao.Properties.PlantName.name));

                // createdAt must be a whole number of seconds: Long.parseLong rejects "1.5" with
                // NumberFormatException, which ends the whole diary import through the generic
                // catch.
                String strTemp = formatter.format(new Date(Long.parseLong(recordJSON.getString(RecordDao.Properties.CreatedAt.name)) * 1000));
                // Here a non-null photo key is enough to look for the file; the value is not
                // compared with "1".
                if (!recordJSON.isNull(BookDao.Properties.LightPhoto.name)) {

                    String name = String.format("%s-light.png", strTemp);
                    for (File file : files) {
                        if (file.getName().equals(name)) {
                            file = UtilImageProcess.createPNGFile(this, file.getPath());
                            record.setLightPhoto(file.getAbsolutePath());
                            break;
                        }
                    }
                }
                record.setGrowthHeight(recordJSON.getString(RecordDao.Properties.GrowthHeight.name));
                record.setManufacturer(recordJSON.getString(RecordDao.Properties.Manufacturer.name));

                if (!recordJSON.isNull(BookDao.Properties.PlantPhoto.name)) {
                    String name = String.format("%s-plant.png", strTemp);
                    for (File file : files) {
                        if (file.getName().equals(name)) {
                            file = UtilImageProcess.createPNGFile(this, file.getPath());
                            record.setPlantPhoto(file.getAbsolutePath());
                            break;
                        }
                    }
                }

                record.setDistance(recordJSON.getString(RecordDao.Properties.Distance.name));
                record.setUser(recordJSON.getString(RecordDao.Properties.User.name));

                if (!recordJSON.isNull(BookDao.Properties.Icon.name)) {
                    int intImportIcon = recordJSON.getInt(RecordDao.Properties.Icon.name);
                    int intIcon = 0;
                    switch (intImportIcon) {
                        case 1:
                            intIcon = R.drawable.mark_1_on;
                            break;
                        case 2:
                            intIcon = R.drawable.mark_2_on;
                            break;
                        case 3:
                            intIcon = R.drawable.mark_3_on;
                            break;
                        default:
                            break;
                    }
                    record.setIcon(intIcon);
                }

                JSONObject measurementJSON = recordJSON.getJSONObject("raw");
                JSONObject ppfdJSON = recordJSON.getJSONObject("ppfd").getJSONObject("PAR");
                // The stored creation time comes from the raw measurement's timestamp; createdAt
                // is used only for matching photo names.
                record.setCreatedAt(new Date(measurementJSON.getLong("timestamp") * 1000));
                record.setBookId(bookDiary.getId());
                S.daoSession.getRecordDao().update(record);

                importMeasurement(measurementJSON, ppfdJSON, bookDiary, record);
            }
        } catch (FileNotFoundException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (IOException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (Exception e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        }
    }

    /**
     * Builds one Measurement from the JSON fields and inserts it. It then inserts 15 radar points
     * and C.FULL_WAVE_LENGTH spectrum points keyed by the new measurement id. Failures are caught
     * here and set ImportFail, so a calling loop goes on to its next record.
     */
    public void importMeasurement(JSONObject measurementJSON, JSONObject ppfdJSON, Book book, Record record) {
        try {
            // The test searches the whole JSON text, so the key counts as present wherever it
            // appears. When it is absent, both environment fields get -9999 so the reads below do
            // not throw.
            if (measurementJSON.toString().contains("enviorment_temperature") == false) {
                measurementJSON.put("enviorment_temperature", -9999);
                measurementJSON.put("enviorment_humidity", -9999);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject cie1931PointJSON = new JSONObject(measurementJSON.getString("cie1931Point"));
            JSONObject cie1976PointJSON = new JSONObject(measurementJSON.getString("cie1976Point"));
            JSONObject waveLengthInfoJSON = new JSONObject(measurementJSON.getString("waveLengthInfo"));
            JSONArray spectrumPointsArray = new JSONArray(measurementJSON.getString("spectrumPoints"));
            JSONArray radarPointsArray = new JSONArray(measurementJSON.getString("radarPoints"));

            // The cast to Long selects the constructor that takes a nullable id, leaving the key
            // to be assigned on insert.
            Measurement measurement = new Measurement((Long) null);
            measurement.setIntegrationTime((long) measurementJSON.getInt("integrationTime"));
            measurement.setTimestamp(new Date(measurementJSON.getLong("timestamp") * 1000));
            measurement.setRawPeak(measurementJSON.getInt("rawPeak"));
            measurement.setSpectrumPeak((float) measurementJSON.getDouble("spectrumPeak"));
            measurement.setTemperature((float) measurementJSON.getDouble("temperature"));
            measurement.setCri((float) measurementJSON.getDouble("cri"));
            measurement.setLux((float) measurementJSON.getDouble("lux"));
            measurement.setFootCandle((float) measurementJSON.getDouble("footCandle"));
            measurement.setPurity((float) measurementJSON.getDouble("purity"));
            measurement.setRe((float) measurementJSON.getDouble("re"));
            measurement.setCqs((float) measurementJSON.getDouble("cqs"));
            // An explicit parindex wins; otherwise SpectrumDataProcessor derives the index from
            // the PAR entry's name.
            if (!measurementJSON.isNull("parindex")) {
                measurement.setParIndex(measurementJSON.getInt("parindex"));
            } else {
                measurement.setParIndex(SpectrumDataProcessor.GetSamplePARfromString(ppfdJSON.getString("name")));
            }

            measurement.setDuv((float) measurementJSON.getDouble("duv"));
            measurement.setSpratio((float) measurementJSON.getDouble("spratio"));
            // Casting to Number accepts integer or decimal JSON values; a value stored as a string
            // throws ClassCastException, which the generic catch handles.
            measurement.setX(((Number) cie1931PointJSON.get("x")).floatValue());
            measurement.setY(((Number) cie1931PointJSON.get("y")).floatValue());
            measurement.setU(((Number) cie1976PointJSON.get("u")).floatValue());
            measurement.setV(((Number) cie1976PointJSON.get("v")).floatValue());
            measurement.setDominantWavelength(((Number) waveLengthInfoJSON.get("dominant")).floatValue());
            measurement.setPeakWavelength(((Number) waveLengthInfoJSON.get("peak")).floatValue());

            measurement.setEnviorTemperature((float) measurementJSON.getDouble("enviorment_temperature"));
            measurement.setEnviorHumidity((float) measurementJSON.getDouble("enviorment_humidity"));

            measurement.setBookId(book.getId());
            measurement.setRecordId(record.getId());
            // The measurement is inserted before its points so getId returns the key they
            // reference.
            S.daoSession.getMeasurementDao().insert(measurement);

            // Reads array elements 1 to 15, skipping element 0, each under the key "R" plus its
            // number, and stores them at positions 0 to 14. For example, i = 1 reads element 1's
            // "R1" into position 0. The array therefore needs at least 16 elements.
            for (int i = 1; i <= 15; i++) {
                float value = ((Number) radarPointsArray.getJSONObject(i).get("R" + i)).floatValue();
                RadarPoint radarPoint = new RadarPoint(
                        null,
                        i - 1,
                        "R" + i,
                        value,
                        measurement.getId()
                );
                S.daoSession.getRadarPointDao().insert(radarPoint);
            }


            // Reads exactly the first C.FULL_WAVE_LENGTH entries. A shorter array throws
            // JSONException after the earlier points are already inserted.
            for (int i = 0; i < C.FULL_WAVE_LENGTH; i++) {
                float waveLength = ((Number) spectrumPointsArray.getJSONObject(i).get("waveLength")).floatValue();
                float value = ((Number) spectrumPointsArray.getJSONObject(i).get(SpectrumPointDao.Properties.Value.name)).floatValue();
                SpectrumPoint spectrumPoint = new SpectrumPoint(
                        null,
                        value,
                        waveLength,
                        measurement.getId()
                );
                S.daoSession.getSpectrumPointDao().insert(spectrumPoint);
            }
        } catch (JSONException e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        } catch (Exception e) {
            Log.i("ImportTrial", "import exception=" + e.getMessage());
            errorCode = ErrorCode.ImportFail;
        }
    }


    /**
     * Validates the copied PAR file. A failed spec check or any exception marks failure and
     * deletes the copy; a passing check sets None and keeps it.
     */
    private void PARFile(String strPath) {
        File file = new File(strPath);
        try {
            SpectrumParData spectrumParData = new SpectrumParData(file);
            if (!spectrumParData.CheckFileSpec()) {
                errorCode = ErrorCode.ImportFail;
                file.delete();
            } else {
                errorCode = ErrorCode.None;
            }
        } catch (Exception e) {
            errorCode = ErrorCode.ImportFail;
            file.delete();
        }
    }

    /**
     * Unzips the copied AST into the metadata folder and, if the folder has files and
     * parseASTHeader accepts it against "SGAL", picks the import by the static
     * ASTFileManager.importMode. An empty folder or a rejected header returns without touching
     * errorCode.
     */
    private void ASTFile(Uri mUri, String strPath) {
        // A null return from unzipAST makes listFiles throw NullPointerException, which
        // importData's catch absorbs.
        File metaDataRoot = mAstManager.unzipAST(mUri.getPath(), strPath);
        File files[] = metaDataRoot.listFiles();
        if (files != null && files.length > 0) {

            if (mAstManager.parseASTHeader(metaDataRoot, "SGAL")) {
                File textFile = null;
                for (File file : files) {
                    if (file.isFile()) {
                        // The extension runs from the last dot, and a name without a dot gets an
                        // empty one. If several .txt files exist, the last one listed becomes
                        // textFile.
                        int index = file.getName().lastIndexOf('.');
                        String ext = index < 0 ? "" : file.getName().substring(index);
                        if (ext.contains(".txt")) {
                            textFile = file;
                        } else if (ext.contains(".png")) {
                        } else if (ext.contains(".ini")) {
                        }
                    }
                }
                // Set to None before the dispatch, so each importer only has to set ImportFail
                // when it fails.
                errorCode = ErrorCode.None;
                if (ASTFileManager.importMode.equals("Diary")) {
                    importDiary(files, textFile);
                } else if (ASTFileManager.importMode.equals("Single")) {
                    importSingle(files, textFile);
                } else if (ASTFileManager.importMode.equals("Multiple")) {
                    importMultiple(files, textFile);
                } else {
                    // An unrecognised mode imports nothing and reports failure.
                    errorCode = ErrorCode.ImportFail;
                }
            }
        }
    }
}
