/*
 * Robolectric tests of the database layer. They check the exact table set, then store books with
 * records and measurements, each measurement with 15 radar and 401 spectrum points. The data is
 * read back through queries and lazy relations, sent through a Parcel, and removed with a cascade
 * delete that must spare another book. Two further tests open databases at older schema states and
 * check what the upgrade keeps, adds or rebuilds.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Alphabetical, as tables() returns names sorted. The comparison is a list equality, so a
     * table added, missing or renamed fails it.
     */
    private static final List<String> TABLES = Arrays.asList("AGENT", "BOOK", "FILTER", "MANUFACTURER",
            "MEASUREMENT", "MULTIPLE_RECORD", "PARAMETER", "PARAM_SETTING", "PRODUCT", "RADAR_POINT", "RECORD",
            "SINGLE_RECORD", "SPECTRUM_POINT", "TRIAL");

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<String>();
        // SQLite's own bookkeeping tables are excluded so only the schema's tables remain.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN"
                + " ('android_metadata', 'sqlite_sequence') ORDER BY name", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** A book as SaveResultActivity creates it: inserted for an id, then filled and updated. */
    private static Book book(int type, String name) {
        // Inserting with a null id makes the DAO assign the row id, which getId() returns
        // afterwards. The fields set later reach the row only through the update.
        Book book = new Book(null);
        S.daoSession.getBookDao().insert(book);
        // A fixed instant, so the read-back date can be compared exactly.
        book.setCreatedAt(new Date(1500000000000L));
        book.setBookType(type);
        book.setName(name);
        book.setProductName("Lamp " + name);
        book.setIcon(R.drawable.mark_2_on);
        S.daoSession.getBookDao().update(book);
        return book;
    }

    /** A measurement stored as SpectrumMeter stores it, then filed in book and record as SaveResultActivity does. */
    private static Measurement measurement(Book book, long time) {
        // The cast picks the constructor taking a Long id.
        Measurement m = new Measurement((Long) null);
        m.setTimestamp(new Date(time));
        m.setLux(1000f);
        m.setSpratio(1.2f);
        S.daoSession.getMeasurementDao().insert(m);
        // Titles R1 to R15 with values 0.50 to 0.64. The first eight, 0.50 to 0.57, have a mean of
        // 0.535, the Ra value expected later, not the first value 0.50.
        for (int i = 0; i < 15; i++) {
            S.daoSession.getRadarPointDao().insert(new RadarPoint(null, i, "R" + (i + 1), 0.5f + i / 100f, m.getId()));
        }
        // Values run from 0 to 1 in steps of 1/400, and wavelengths from 380 to 780, so the last
        // point, index 400, is at 780.
        for (int i = 0; i < 401; i++) {
            S.daoSession.getSpectrumPointDao().insert(new SpectrumPoint(null, i / 400f, (float) 380 + i, m.getId()));
        }
        Record record = new Record(null);
        S.daoSession.getRecordDao().insert(record);
        // The record takes the measurement's timestamp, which the read-back test asserts. The note
        // differs per measurement through its time.
        record.setCreatedAt(m.getTimestamp());
        record.setBookId(book.getId());
        record.setNote("note " + time);
        S.daoSession.getRecordDao().update(record);
        // Set only after the record is inserted, since its id is needed.
        m.setRecordId(record.getId());
        m.setBookId(book.getId());
        S.daoSession.getMeasurementDao().update(m);
        return m;
    }

    private static long count(AbstractDao<?, ?> dao, Property p, Object v) {
        // Counts the rows of dao whose property p equals v.
        return dao.queryBuilder().where(p.eq(v)).count();
    }

    @Test
    public void bookIsStoredReadBackParcelledAndDeletedWithAllItHolds() throws JSONException {
        assertEquals(TABLES, tables(S.db));

        Book diary = book(DailyActivity.bookType.MTypeDiary.ordinal(), "diary");
        // Inserted before the earlier one, so only the ascending timestamp order can put early
        // first.
        Measurement late = measurement(diary, 2000);
        Measurement early = measurement(diary, 1000);
        Book other = book(DailyActivity.bookType.MTypeSingle.ordinal(), "other");
        Measurement kept = measurement(other, 3000);
        // Clears the session's cached entities, so the reads below come from the database.
        S.daoSession.clear();

        // DailyActivity's list, RecordsActivity's records, RecordMultipleActivity's time order
        List<Book> diaries = S.daoSession.getBookDao().queryBuilder()
                .where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeDiary.ordinal())).list();
        assertEquals(1, diaries.size());
        Book book = diaries.get(0);
        assertEquals("Lamp diary", book.getProductName());
        assertEquals(new Date(1500000000000L), book.getCreatedAt());
        assertEquals(Integer.valueOf(R.drawable.mark_2_on), book.getIcon());
        List<Record> records = S.daoSession.getRecordDao().queryBuilder()
                .where(RecordDao.Properties.BookId.eq(book.getId())).list();
        assertEquals(2, records.size());
        List<Measurement> inTime = S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.BookId.eq(book.getId())).orderAsc(MeasurementDao.Properties.Timestamp).list();
        assertEquals(Arrays.asList(early.getId(), late.getId()), Arrays.asList(inTime.get(0).getId(), inTime.get(1).getId()));

        // RecordsActivity / ASTFileManager: the record's one measurement, its points and export
        Record record = records.get(0);
        // unique() expects exactly one measurement for the record.
        Measurement m = S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique();
        assertEquals(record.getCreatedAt(), m.getTimestamp());
        assertEquals("diary", m.getBook().getName());
        assertEquals(record.getNote(), m.getRecord().getNote());
        assertEquals(15, m.getRadarPointList().size());
        assertEquals("R9", m.getRadarPointAtIndex(8).getTitle());
        assertEquals(401, m.getSpectrumPointList().size());
        assertEquals(780f, m.getSpectrumPointList().get(400).getWavelength(), 0);
        JSONObject raw = m.getRawData(Measurement.GET_DATA_MODE.All);
        assertEquals(401, raw.getJSONArray("spectrumPoints").length());
        assertEquals(0.535, raw.getJSONArray("radarPoints").getJSONObject(0).getDouble("Ra"), 1e-6);
        assertEquals(0f, m.getValueForKey("flickerIndex"), 0);   // never measured
        // loadDeep must return the same book and record. The trial is null because none was set.
        Measurement deep = S.daoSession.getMeasurementDao().loadDeep(m.getId());
        assertEquals(book.getName(), deep.getBook().getName());
        assertEquals(record.getNote(), deep.getRecord().getNote());
        assertNull(deep.getTrial());

        // Book and Measurement travel in intents by row id
        S.daoSession.clear();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(book, 0);
        parcel.writeParcelable(m, 0);
        parcel.setDataPosition(0);
        Book bookBack = parcel.readParcelable(Book.class.getClassLoader());
        Measurement mBack = parcel.readParcelable(Measurement.class.getClassLoader());
        parcel.recycle();
        assertNotSame(book, bookBack);
        assertEquals("Lamp diary", bookBack.getProductName());
        assertEquals(m.getTimestamp(), mBack.getTimestamp());
        assertEquals(15, mBack.getRadarPointList().size());

        // DailyActivity deletes a diary with book.deleteCascade() only
        List<Long> gone = Arrays.asList(early.getId(), late.getId());
        // Deleting through the parcelled copy must remove the book, its records, its measurements
        // and both kinds of their points.
        bookBack.deleteCascade();
        assertNull(S.daoSession.getBookDao().load(book.getId()));
        assertEquals(0, count(S.daoSession.getRecordDao(), RecordDao.Properties.BookId, book.getId()));
        assertEquals(0, count(S.daoSession.getMeasurementDao(), MeasurementDao.Properties.BookId, book.getId()));
        for (Long id : gone) {
            assertEquals(0, count(S.daoSession.getRadarPointDao(), RadarPointDao.Properties.MeasurementsId, id));
            assertEquals(0, count(S.daoSession.getSpectrumPointDao(), SpectrumPointDao.Properties.MeasurementsId, id));
        }
        // RecordsActivity deletes the measurement it loaded before again: no harm
        mBack.deleteCascade();

        // The other book, its one record and its measurement's 15 and 401 points must all survive,
        // including after the repeated delete.
        assertEquals("other", S.daoSession.getBookDao().load(other.getId()).getName());
        assertEquals(1, count(S.daoSession.getRecordDao(), RecordDao.Properties.BookId, other.getId()));
        assertEquals(15, count(S.daoSession.getRadarPointDao(), RadarPointDao.Properties.MeasurementsId, kept.getId()));
        assertEquals(401, count(S.daoSession.getSpectrumPointDao(), SpectrumPointDao.Properties.MeasurementsId, kept.getId()));
    }

    /** The app's upgrade from version 0 to 29 gives each filter an active parameter with its key's range. */
    @Test
    public void appUpgradeFrom0To29GivesEachFilterAParameter() {
        // A filter row must exist for the upgrade to attach a parameter to it.
        Filter filter = new Filter(null);
        S.daoSession.getFilterDao().insert(filter);
        S.upgradeTable(0, 29);
        List<Parameter> ps = S.daoSession.getParameterDao().queryBuilder()
                .where(ParameterDao.Properties.FilterId.eq(filter.getId())).list();
        assertEquals(1, ps.size());
        // The one parameter's name and its max and min must come from entry 15's key and that
        // key's Y range.
        String key = (String) S.ParameterConfigs[15][0];
        assertEquals(key, ps.get(0).getName());
        assertEquals(S.maxRangeYForParam(key), ps.get(0).getMax(), 0);
        assertEquals(S.minRangeYForParam(key), ps.get(0).getMin(), 0);
    }

    /** 1000 to 1001 adds Measurement's five columns and keeps the rows; below 1000 all is rebuilt empty. */
    @Test
    public void upgradeAddsColumnsFrom1000AndRebuildsBelow() {
        // Recreates an older schema: all current tables without Measurement's five newer columns,
        // one measurement and one book row, at version 1000.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("old", 0, null);
        DaoMaster.createAllTables(db, false);
        for (String column : new String[] {"ENVIORTEMPERATURE", "ENVIORHUMIDITY", "FLICKERPERCENT", "FLICKERINDEX", "FLICKERFREQUENCY"}) {
            db.execSQL("ALTER TABLE MEASUREMENT DROP COLUMN " + column);
        }
        db.execSQL("INSERT INTO MEASUREMENT (LUX, TIMESTAMP) VALUES (?, ?)", new Object[] {321.0, 5000L});
        db.execSQL("INSERT INTO BOOK (NAME) VALUES (?)", new Object[] {"kept"});
        db.setVersion(1000);
        db.close();

        // Opening through the helper runs the upgrade from 1000. The row must keep lux 321, and
        // the added columns must read 0.
        db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "old", null).getWritableDatabase();
        DaoSession session = new DaoMaster(db).newSession();
        Measurement m = session.getMeasurementDao().loadAll().get(0);
        assertEquals(321f, m.getLux(), 0);
        assertEquals(0f, m.getFlickerFrequency(), 0);
        assertEquals(0f, m.getEnviorHumidity(), 0);
        assertEquals("kept", session.getBookDao().loadAll().get(0).getName());

        // Forcing version 999 sends the next open down the path below 1000, expected to recreate
        // every table empty at SCHEMA_VERSION.
        db.setVersion(999);
        db.close();
        db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "old", null).getWritableDatabase();
        assertEquals(TABLES, tables(db));
        assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
        session = new DaoMaster(db).newSession();
        assertEquals(0, session.getBookDao().count());
        assertEquals(0, session.getMeasurementDao().count());
        db.close();
    }
}
