/*
 * Exercises import of .par and .ast files opened from other apps through ImportDataActivity, the
 * e-mail export from the single, multiple, diary and continuous result screens, and the gate that
 * stops imports after five until three e-mails have been sent. Files are written under external
 * storage's Download folder and offered through a test ContentProvider whose URI path is the
 * file's absolute path; importFile builds the activity and polls the main looper until the result
 * alert shows. Export tests insert a book and records tied to the sample measurements, press
 * e-mail, and checkEmail inspects the chooser and the metadata folder and returns the .ast, which
 * is imported back and compared. Shared state lives in S.pref, S.daoSession and S.currentBook.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.calraria.asensetek.SpectrumGenius.standin.StandInMediaStore;

/** J10 import of .par/.ast files sent by another app, J13 e-mail export, and the AST gate. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * A minimal reference: name and note rows, then a Reference Spectrum row holding the first
     * point at 400 and one more row at 401.
     */
    private static final String PAR = "Reference Name,Lettuce\nReference Note,leafy\nReference Spectrum,400,0.5\n401,0.75\n";

    /** Another app's provider: serves any file by path, naming it in column 0 as DISPLAY_NAME. */
    public static class Files extends ContentProvider {
        /**
         * Returning true reports the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The URI path is the file's absolute path, so the last segment is the file name, for
         * example lettuce.par, served as DISPLAY_NAME with the file's length as SIZE.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), new File(uri.getPath()).length()});
            return c;
        }
        /**
         * Files are handed out read-only; a missing file throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        /**
         * Writes are not supported, so insert, delete and update do nothing and return null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The same files from a provider that lists the size before the name. */
    public static class SizeFirst extends Files {
        /**
         * With the columns swapped, an importer that takes the name from column 0 would get the
         * size, so the name must be looked up by column name.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {new File(uri.getPath()).length(), uri.getLastPathSegment()});
            return c;
        }
    }

    /**
     * The external storage root under which the tests write their input files and find the app's
     * folders.
     */
    private final String ext = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Before
    public void setUp() throws Exception {
        // The test providers are registered under the authorities the view URIs name; the third is
        // registered under the MediaStore authority.
        Robolectric.setupContentProvider(Files.class, "test.files");
        Robolectric.setupContentProvider(SizeFirst.class, "test.sizefirst");
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        // MainActivity.CheckFolder made these on the app's first start.
        new File(ext + "/SpectrumGeniusAL/metadata/Reference").mkdirs();
        // Let the sample data task finish, so that row counts hold still.
        TestSpectrumGeniusApplication.awaitBackgroundTasks();
        // Three sample measurements with 401 spectrum points each give 1203 rows; the count shows
        // the sample data is complete before rows are counted.
        assertEquals(3 * 401, S.daoSession.getSpectrumPointDao().count());
    }

    @Test
    public void parReferenceIsImportedAndListed() throws Exception {
        // Importing a well-formed .par shows the success message and copies the file into the
        // Reference folder.
        AlertDialog result = importFile(write("lettuce.par", PAR));

        assertEquals(str(R.string.message_import_success), shadowOf(result).getMessage().toString());
        assertTrue(new File(ext + "/SpectrumGeniusAL/metadata/Reference/lettuce.par").exists());
        // A successful import adds one to PREF_IMPORT_TIMES.
        assertEquals(1, S.pref.getInt("PREF_IMPORT_TIMES", 0));
        // Reloading reads the copied .par files into S.currentImportPar, so the name from its
        // first row can be checked.
        Util.LoadImportParData();
        assertEquals(1, S.currentImportPar.size());
        assertEquals("Lettuce", S.currentImportPar.get(0).getName());

        result.dismiss();
        // The second import goes through the size-first provider and must still store the file as
        // basil.par.
        Robolectric.buildActivity(ImportDataActivity.class, view(write("basil.par", PAR), "test.sizefirst")).setup();
        assertEquals(str(R.string.message_import_success), shadowOf(awaitAlert()).getMessage().toString());
        assertTrue(new File(ext + "/SpectrumGeniusAL/metadata/Reference/basil.par").exists());
    }

    @Test
    public void singleEmailAttachesItsFilesAndItsAstImportsBack() throws Exception {
        Measurement m = samples().get(0);
        // An 8 by 8 bitmap is saved as the record's light photo so the export has a photo to
        // attach.
        File photo = UtilImageProcess.getAttachFile(ext + "/DCIM/light.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The subject prefix and the photo name both come from this book and record, so they are
        // put into S before the screen is built.
        S.currentBook = book(DailyActivity.bookType.MTypeSingle, "Lamp", new Date(1500000000000L));
        S.currentRecord = record(S.currentBook, m);
        S.currentRecord.setLightPhoto(photo.getPath());

        Intent show = new Intent(RuntimeEnvironment.getApplication(), SingleResultActivity.class);
        show.putExtra("measurementMode", "single");
        show.putExtra("measurement", m);
        // The selected parameters are the saved choice for single mode.
        show.putStringArrayListExtra("selectedParameters", new ArrayList<String>(Arrays.asList(S.getChooseParameters("single"))));
        SingleResultActivity activity = Robolectric.buildActivity(SingleResultActivity.class, show).setup().get();
        activity.findViewById(R.id.btn_email).performClick();

        // The subject must start with Lamp-single- and the folder must hold the table image, the
        // photo copy and a file named like the subject.
        File ast = checkEmail(activity, "Lamp-single-", "table.png", "Lamp-light.png", "Lamp-single-");
        // Records imported later come after the existing ones, so the first new record sits at
        // index records in loadAll's list.
        long records = S.daoSession.getRecordDao().count();
        importFile(ast);
        Record back = S.daoSession.getRecordDao().loadAll().get((int) records);
        assertEquals("Lamp", back.getProductName());
        // The imported record's photo path points to a file that exists.
        assertTrue(new File(back.getLightPhoto()).exists());
        assertSameMeasurement(m, back);
    }

    @Test
    public void multipleEmailAttachesItsFilesAndItsAstImportsBack() throws Exception {
        List<Measurement> ms = samples().subList(0, 2);
        S.currentBook = book(DailyActivity.bookType.MTypeMultiple, "Pair", new Date(1500000100000L));
        // Both measurements go into the same book, as two records.
        for (Measurement m : ms) record(S.currentBook, m);

        Intent show = new Intent(RuntimeEnvironment.getApplication(), RecordMultipleActivity.class);
        show.putExtra("measurementMode", "recordmultiple");
        RecordMultipleActivity activity = Robolectric.buildActivity(RecordMultipleActivity.class, show).setup().get();
        activity.findViewById(R.id.btn_email).performClick();

        File ast = checkEmail(activity, "Pair-multiple-", "table.png", "Pair-multiple-");
        // the CSV's last row puts each test's reference name under that test's first column
        File csv = ast.getParentFile().listFiles((d, n) -> n.endsWith(".csv"))[0];
        // The CSV is read as UTF-16LE and split into rows on newlines.
        String[] rows = new String(java.nio.file.Files.readAllBytes(csv.toPath()), C.STRING_CHARSET_UTF16LE).split("\n");
        String[] ref = rows[rows.length - 1].split(",");
        // Column 6 and column 8 are the first columns of the two tests; both hold reference 0,
        // since samples() set every parIndex to 0.
        assertEquals(S.getCurrentPARName(0), ref[6]);
        assertEquals(S.getCurrentPARName(0), ref[8]);
        // Counts taken before the import locate the imported book and records in loadAll's lists.
        long books = S.daoSession.getBookDao().count(), records = S.daoSession.getRecordDao().count();
        importFile(ast);
        Book back = S.daoSession.getBookDao().loadAll().get((int) books);
        assertEquals(DailyActivity.bookType.MTypeMultiple.ordinal(), back.getBookType().intValue());
        // Exactly two records come back, one per exported test.
        assertEquals(records + 2, S.daoSession.getRecordDao().count());
        // The second imported record is compared with the second measurement.
        assertSameMeasurement(ms.get(1), S.daoSession.getRecordDao().loadAll().get((int) records + 1));
    }

    @Test
    public void diaryEmailAttachesItsFilesAndItsAstImportsBack() throws Exception {
        List<Measurement> ms = samples();
        S.currentBook = book(DailyActivity.bookType.MTypeDiary, "Tomatoes", new Date(1500000200000L));
        // The diary is given samples 1 and 2 as its two records.
        record(S.currentBook, ms.get(1));
        record(S.currentBook, ms.get(2));

        Intent show = new Intent(RuntimeEnvironment.getApplication(), RecordsActivity.class);
        show.putExtra("translateToRecord", RecordsActivity.translateType.FromDiary.ordinal());
        RecordsActivity activity = Robolectric.buildActivity(RecordsActivity.class, show).setup().get();
        activity.findViewById(R.id.btn_email).performClick();

        File ast = checkEmail(activity, "Tomatoes-daily-", "table.png", "Tomatoes-daily-");
        long books = S.daoSession.getBookDao().count(), records = S.daoSession.getRecordDao().count();
        importFile(ast);
        Book back = S.daoSession.getBookDao().loadAll().get((int) books);
        assertEquals("Tomatoes", back.getName());
        assertEquals(DailyActivity.bookType.MTypeDiary.ordinal(), back.getBookType().intValue());
        // records + 1 is the second imported record, which came from sample 2.
        assertSameMeasurement(ms.get(2), S.daoSession.getRecordDao().loadAll().get((int) records + 1));
    }

    @Test
    public void continuousEmailOfRecordsWithNoTrialGivesTheirOwnMinimum() throws Exception {
        List<Measurement> ms = samples().subList(0, 2);
        // With 20000 and 30000 lux the body must show max 30000, min 20000 and average (20000 +
        // 30000) / 2 = 25000.
        ms.get(0).setLux(20000f);
        ms.get(1).setLux(30000f);
        for (Measurement m : ms) {
            m.setTrial(null);  // as records saved through the books keep them
            // The change is written to the database as well as to the objects passed to the
            // screen.
            S.daoSession.getMeasurementDao().update(m);
        }

        Intent show = new Intent(RuntimeEnvironment.getApplication(), ContinuousResultActivity.class);
        show.putStringArrayListExtra("selectedParameters", new ArrayList<String>(Arrays.asList("Illuminance")));
        show.putExtra("hideSaveButton", true);
        show.putExtra("measurements", ms.toArray(new Measurement[0]));
        ContinuousResultActivity activity = Robolectric.buildActivity(ContinuousResultActivity.class, show).setup().get();
        // email is called directly with a null View, as the button would call it.
        activity.email(null);

        Intent chooser = awaitChooser(activity);
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body itself is the failure message, so a mismatch shows what was actually written.
        assertTrue(body, body.contains("MAX - 30000 lux, AVG - 25000 lux, MIN - 20000 lux"));
    }

    @Test
    public void afterFiveImportsTheBuyDialogShowsUntilThreeEmailsUnlockIt() throws Exception {
        // Five earlier imports make the next one show the buy dialog instead of importing.
        S.pref.edit().putInt("PREF_IMPORT_TIMES", 5).commit();
        File par = write("basil.par", PAR);
        Activity activity = Robolectric.buildActivity(ImportDataActivity.class, view(par)).setup().get();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.message_buy_ast), shadowOf(buy).getMessage().toString());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leads to MainActivity, and the file is not copied.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(ext + "/SpectrumGeniusAL/metadata/Reference/basil.par").exists());

        // Two e-mails leave the gate closed; the third opens it and the same file then imports.
        S.increaseEmailTimes();
        S.increaseEmailTimes();
        assertFalse(S.getIsEnableAST());
        S.increaseEmailTimes();
        assertTrue(S.getIsEnableAST());
        importFile(par);
        assertTrue(new File(ext + "/SpectrumGeniusAL/metadata/Reference/basil.par").exists());
    }

    @Test
    public void badParAndForeignAstAreRefused() throws Exception {
        // A .par whose spectrum has only one point is refused and not copied.
        AlertDialog result = importFile(write("empty.par", "Reference Name,Nothing\nReference Spectrum,400,1\n"));
        assertEquals(str(R.string.error_failed_to_import), shadowOf(result).getMessage().toString());
        assertFalse(new File(ext + "/SpectrumGeniusAL/metadata/Reference/empty.par").exists());

        // Its header names an app other than SGAL, the name the well-formed headers below use.
        File ast = zip("other.ast", "{\"app_name\":\"OTHER\",\"ast_format\":\"Diary\"}",
                "{\"diary\":{\"name\":\"x\",\"createdAt\":1},\"records\":[]}");
        long books = S.daoSession.getBookDao().count();
        result = importFile(ast);
        assertEquals(str(R.string.error_failed_to_import), shadowOf(result).getMessage().toString());
        // A refused .ast adds no book and leaves PREF_IMPORT_TIMES at 0.
        assertEquals(books, S.daoSession.getBookDao().count());
        assertEquals(0, S.pref.getInt("PREF_IMPORT_TIMES", 0));
    }

    @Test
    public void singleAstWithMissingFieldsIsReportedFailed() throws Exception {
        String header = "{\"app_name\":\"SGAL\",\"ast_format\":\"Single\"}";
        // An .ast with no measurement section fails.
        AlertDialog result = importFile(zip("noMeasurement.ast", header, "{\"info\":{}}"));
        assertEquals(str(R.string.error_failed_to_import), shadowOf(result).getMessage().toString());

        result.dismiss();
        String info = "{\"temperature\":\"\",\"humidity\":\"\",\"lampWarmUpPeriod\":\"\",\"note\":\"\",\"productName\":\"P\","
                + "\"plantName\":\"\",\"growthHeight\":\"\",\"manufacturer\":\"\",\"distance\":\"\",\"user\":\"\"}";
        // A measurement with only a timestamp and an empty PAR section fails as well, and no
        // import is counted.
        result = importFile(zip("noPoints.ast", header,
                "{\"info\":" + info + ",\"measurement\":{\"timestamp\":1},\"ppfdInfo\":{\"PAR\":{}}}"));
        assertEquals(str(R.string.error_failed_to_import), shadowOf(result).getMessage().toString());
        assertEquals(0, S.pref.getInt("PREF_IMPORT_TIMES", 0));
    }

    // ------------------------------------------------------------------ helpers

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private File write(String name, String text) throws IOException {
        // Input files go into Download, away from the folders the import copies into.
        File dir = new File(ext, "Download");
        dir.mkdirs();
        File f = new File(dir, name);
        // FileWriter uses the platform default charset.
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    private File zip(String name, String header, String text) throws IOException {
        File ast = write(name, "");   // in Download, not where the import copies it to
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ast));
        // An .ast here is a zip with two entries, header.ini and data.txt, each written as UTF-8.
        zip.putNextEntry(new ZipEntry("header.ini"));
        zip.write(header.getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("data.txt"));
        zip.write(text.getBytes("UTF-8"));
        zip.close();
        return ast;
    }

    private static Intent view(File file) {
        return view(file, "test.files");
    }

    private static Intent view(File file, String authority) {
        // The absolute path is appended to the authority, so a provider's uri.getPath() gives back
        // the file path.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + authority + file.getAbsolutePath()));
        intent.setClass(RuntimeEnvironment.getApplication(), ImportDataActivity.class);
        return intent;
    }

    /** Opens the file in ImportDataActivity as another app would and returns the result alert. */
    private static AlertDialog importFile(File file) throws InterruptedException {
        // setup runs the import, and the result alert is awaited.
        Robolectric.buildActivity(ImportDataActivity.class, view(file)).setup();
        return awaitAlert();
    }

    private static AlertDialog awaitAlert() throws InterruptedException {
        // Polls up to 2000 times with 10 ms sleeps, about 20 seconds; ProgressDialog extends
        // AlertDialog, so it is skipped, and only a dialog still showing counts.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && !(d instanceof ProgressDialog) && d.isShowing()) return d;
            Thread.sleep(10);
        }
        throw new AssertionError("no result dialog");
    }

    private static Intent awaitChooser(Activity activity) throws InterruptedException {
        Intent chooser = null;
        // Polls up to 3000 times, about 30 seconds, because the export finishes some time after
        // the click.
        for (int i = 0; i < 3000 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) Thread.sleep(10);
        }
        assertNotNull("no e-mail chooser", chooser);
        return chooser;
    }

    /** Waits for the e-mail chooser; checks its body and attachments and returns the .ast written. */
    private static File checkEmail(Activity activity, String subject, String... files) throws InterruptedException {
        Intent chooser = awaitChooser(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(subject));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).length() > 0);
        ArrayList<Uri> streams = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        // A -multiple- subject selects the multiple folder and any other the single one, dated by
        // the current book's creation time.
        File dir = new File(SpectrumDataProcessor.getStorageMetaPath(
                subject.contains("-multiple-") ? "multiple" : "single", S.currentBook.getCreatedAt()));
        List<String> names = Arrays.asList(dir.list());
        File ast = null;
        // If several .ast files are present the last one listed is used.
        for (String name : names) if (name.endsWith(".ast")) ast = new File(dir, name);
        assertNotNull("no .ast in " + names, ast);
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith(".csv")));
        for (String f : files) assertTrue(f + " in " + names, names.stream().anyMatch(n -> n.startsWith(f)));
        // Every file in the folder except header.ini and data.txt must be attached: a folder of
        // table.png, a .csv, an .ast and the two entries gives 5 - 2 = 3 streams.
        assertEquals(names.size() - 2 /* header.ini, data.txt */, streams.size());
        // One e-mail sent in a fresh test must leave the counter at 1.
        assertEquals(1, S.pref.getInt("PREF_EMAIL_TIMES", 0));
        return ast;
    }

    private static List<Measurement> samples() {
        List<Measurement> ms = S.daoSession.getMeasurementDao().loadAll();
        for (int i = 0; i < ms.size(); i++) {
            // parIndex 0 gives every sample reference 0, and timestamps one minute apart keep the
            // samples distinct even when compared in whole seconds.
            ms.get(i).setParIndex(0);
            ms.get(i).setTimestamp(new Date(1500000000000L + i * 60000L));
        }
        return ms;
    }

    private static Book book(DailyActivity.bookType type, String product, Date at) {
        // Positional greenDAO constructor; the null id lets insert assign one, which records link
        // to.
        Book b = new Book(null, type.ordinal(), at, "1", "2", "50", null, "3", null, "Maker", product, "note", "Basil", null, product, "25", "Me");
        S.daoSession.getBookDao().insert(b);
        return b;
    }

    private static Record record(Book b, Measurement m) {
        Record r = new Record(null, m.getTimestamp(), null, "1", "2", "50", null, "3", null, "Maker", "note", null,
                "Basil", null, b.getProductName(), "25", "Me", b.getId());
        S.daoSession.getRecordDao().insert(r);
        // The measurement is linked by both book and record id and updated so the export can find
        // it.
        m.setBookId(b.getId());
        m.setRecordId(r.getId());
        S.daoSession.getMeasurementDao().update(m);
        return r;
    }

    private static void assertSameMeasurement(Measurement m, Record back) {
        Measurement got = S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.RecordId.eq(back.getId())).unique();
        assertEquals(m.getLux(), got.getLux(), 1e-3);
        assertEquals(m.getX(), got.getX(), 1e-6);
        assertEquals(m.getTemperature(), got.getTemperature(), 1e-2);
        // Timestamps are compared in whole seconds: 61000 ms and 61999 ms both give 61.
        assertEquals(m.getTimestamp().getTime() / 1000, got.getTimestamp().getTime() / 1000);
        // The imported measurement must have 15 radar points and 401 spectrum points, with point
        // 200 matching the original.
        assertEquals(15, got.getRadarPointList().size());
        assertEquals(401, got.getSpectrumPointList().size());
        assertEquals(m.getSpectrumPointList().get(200).getValue(), got.getSpectrumPointList().get(200).getValue(), 1e-6);
    }
}
