/*
 * Maps Measurement objects to and from rows of the MEASUREMENT SQLite table through greenDAO's
 * AbstractDao, using the fixed column order 0 to 29 given by the Properties indices. That order is
 * repeated by hand in createTable, bindValues (shifted by one, since statement bind positions
 * start at 1) and both readEntity methods, so all four must change together. The class also
 * resolves a trial's measurement list with one cached, parameterised query. Its "deep" loads join
 * BOOK, TRIAL and RECORD onto each measurement row and read each part from its own column offset
 * in the same cursor. The DaoSession passed to the two-argument constructor is shared by
 * attachEntity and by the deep methods, which get the other DAOs' column lists from it.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keys are Long ids held in the '_id' column; a null id on insert lets SQLite pick the row id.
 */
public class MeasurementDao extends AbstractDao<Measurement, Long> {

    /**
     * The SQL strings in this class spell the table name literally rather than using this
     * constant, so a rename has to touch both.
     */
    public static final String TABLENAME = "MEASUREMENT";

    /**
     * Properties of entity Measurement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column's position in a full-row cursor; true marks
         * the primary key, and the last argument is the SQL column name that queries refer to.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Cqs = new Property(1, Float.class, "cqs", false, "CQS");
        public final static Property DominantWavelength = new Property(2, Float.class, "dominantWavelength", false, "DOMINANT_WAVELENGTH");
        public final static Property Duv = new Property(3, Float.class, "duv", false, "DUV");
        public final static Property FootCandle = new Property(4, Float.class, "footCandle", false, "FOOT_CANDLE");
        public final static Property IntegrationTime = new Property(5, Long.class, "integrationTime", false, "INTEGRATION_TIME");
        public final static Property Lux = new Property(6, Float.class, "lux", false, "LUX");
        public final static Property PeakWavelength = new Property(7, Float.class, "peakWavelength", false, "PEAK_WAVELENGTH");
        public final static Property Purity = new Property(8, Float.class, "purity", false, "PURITY");
        public final static Property RawPeak = new Property(9, Integer.class, "rawPeak", false, "RAW_PEAK");
        public final static Property Re = new Property(10, Float.class, "re", false, "RE");
        public final static Property SpectrumPeak = new Property(11, Float.class, "spectrumPeak", false, "SPECTRUM_PEAK");
        public final static Property Spratio = new Property(12, Float.class, "spratio", false, "SPRATIO");
        public final static Property Subbackground = new Property(13, Integer.class, "subbackground", false, "SUBBACKGROUND");
        public final static Property Temperature = new Property(14, Float.class, "temperature", false, "TEMPERATURE");
        /**
         * Stored as an INTEGER of epoch milliseconds via Date.getTime, and turned back into a Date
         * on read.
         */
        public final static Property Timestamp = new Property(15, Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Cri = new Property(16, Float.class, "cri", false, "CRI");
        public final static Property ParIndex = new Property(17, Integer.class, "parIndex", false, "PAR_INDEX");
        public final static Property U = new Property(18, Float.class, "u", false, "U");
        public final static Property V = new Property(19, Float.class, "v", false, "V");
        public final static Property X = new Property(20, Float.class, "x", false, "X");
        public final static Property Y = new Property(21, Float.class, "y", false, "Y");
        /**
         * Together with TrialId and RecordId, this column is the join key that getSelectDeep
         * matches against the '_id' of BOOK, TRIAL and RECORD.
         */
        public final static Property BookId = new Property(22, Long.class, "bookId", false, "BOOK_ID");
        public final static Property TrialId = new Property(23, Long.class, "trialId", false, "TRIAL_ID");
        public final static Property RecordId = new Property(24, Long.class, "recordId", false, "RECORD_ID");
        /**
         * Positions 25 to 29 have to stay last: upgradeTable adds these columns with ALTER TABLE,
         * which appends them after the older columns, so upgraded and freshly created tables share
         * the same positional order.
         */
        public final static Property EnviorTemperature = new Property(25, Float.class, "enviorTemperature", false, "ENVIORTEMPERATURE");
        public final static Property EnviorHumidity = new Property(26, Float.class, "enviorHumidity", false, "ENVIORHUMIDITY");
        public final static Property FlickerPercent = new Property(27, Float.class, "flickerPercent", false, "FLICKERPERCENT");
        public final static Property FlickerIndex = new Property(28, Float.class, "flickerIndex", false, "FLICKERINDEX");
        public final static Property FlickerFrequency = new Property(29, Float.class, "flickerFrequency", false, "FLICKERFREQUENCY");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity and the deep-loading
     * methods read it, so those paths depend on the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on first use and then shared by all threads; it is created inside
     * synchronized(this) so only one instance is built.
     */
    private Query<Measurement> trial_MeasurementListQuery;

    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix, built by the first call to getSelectDeep and
     * reused after that.
     */
    private String selectDeep;

    public MeasurementDao(DaoConfig config) {
        super(config);
    }
    
    public MeasurementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads "CREATE TABLE IF NOT EXISTS 'MEASUREMENT'
        // (...)", so calling it on an existing table is not an error; with false it fails if the
        // table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here has to match the Properties indices, because rows are read by
        // position.
        db.execSQL("CREATE TABLE " + constraint + "'MEASUREMENT' (" + //
                "'_id' INTEGER PRIMARY KEY  ," + // 0: id
                "'CQS' REAL," + // 1: cqs
                "'DOMINANT_WAVELENGTH' REAL," + // 2: dominantWavelength
                "'DUV' REAL," + // 3: duv
                "'FOOT_CANDLE' REAL," + // 4: footCandle
                "'INTEGRATION_TIME' INTEGER," + // 5: integrationTime
                "'LUX' REAL," + // 6: lux
                "'PEAK_WAVELENGTH' REAL," + // 7: peakWavelength
                "'PURITY' REAL," + // 8: purity
                "'RAW_PEAK' INTEGER," + // 9: rawPeak
                "'RE' REAL," + // 10: re
                "'SPECTRUM_PEAK' REAL," + // 11: spectrumPeak
                "'SPRATIO' REAL," + // 12: spratio
                "'SUBBACKGROUND' INTEGER," + // 13: subbackground
                "'TEMPERATURE' REAL," + // 14: temperature
                "'TIMESTAMP' INTEGER," + // 15: timestamp
                "'CRI' REAL," + // 16: cri
                "'PAR_INDEX' INTEGER," + // 17: parIndex
                "'U' REAL," + // 18: u
                "'V' REAL," + // 19: v
                "'X' REAL," + // 20: x
                "'Y' REAL," + // 21: y
                "'BOOK_ID' INTEGER," + // 22: bookId
                "'TRIAL_ID' INTEGER," + // 23: trialId
                "'RECORD_ID' INTEGER," + // 24: recordId
                " 'ENVIORTEMPERATURE' REAL," + // 25: enviorTemperature
                "'ENVIORHUMIDITY' REAL," + // 26: enviorHumidity
                "'FLICKERPERCENT' REAL," + // 27: flickerPerecnt
                "'FLICKERINDEX' REAL," + // 28: flickerIndex
                "'FLICKERFREQUENCY' REAL" + // 29: flickerFrequency
                ");");
    }

    /**
     * Acts only on the exact pair oldVersion 1000 and newVersion 1001, adding the five environment
     * and flicker columns; any other version pair leaves the table unchanged.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion){
        if(oldVersion==1000 && newVersion==1001){
            // DEFAULT 0 fills these columns for rows that already exist, so after the upgrade
            // those rows read back as 0 rather than null.
            db.execSQL("ALTER TABLE 'MEASUREMENT' ADD COLUMN ENVIORTEMPERATURE REAL DEFAULT 0");
            db.execSQL("ALTER TABLE 'MEASUREMENT' ADD COLUMN ENVIORHUMIDITY REAL DEFAULT 0");
            db.execSQL("ALTER TABLE 'MEASUREMENT' ADD COLUMN FLICKERPERCENT REAL DEFAULT 0");
            db.execSQL("ALTER TABLE 'MEASUREMENT' ADD COLUMN FLICKERINDEX REAL DEFAULT 0");
            db.execSQL("ALTER TABLE 'MEASUREMENT' ADD COLUMN FLICKERFREQUENCY REAL DEFAULT 0");
        }
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent succeeds silently; with false,
        // SQLite reports an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEASUREMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Measurement entity) {
        // The statement can be reused across entities, and null fields are skipped rather than
        // bound below, so clearing first makes every skipped parameter NULL instead of the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL; on insert SQLite then assigns the row id, which
        // updateKeyAfterInsert writes back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Float cqs = entity.getCqs();
        if (cqs != null) {
            // Each Float is widened to double for bindDouble and read back with getFloat, so REAL
            // values round-trip at float precision.
            stmt.bindDouble(2, cqs);
        }
 
        Float dominantWavelength = entity.getDominantWavelength();
        if (dominantWavelength != null) {
            stmt.bindDouble(3, dominantWavelength);
        }
 
        Float duv = entity.getDuv();
        if (duv != null) {
            stmt.bindDouble(4, duv);
        }
 
        Float footCandle = entity.getFootCandle();
        if (footCandle != null) {
            stmt.bindDouble(5, footCandle);
        }
 
        Long integrationTime = entity.getIntegrationTime();
        if (integrationTime != null) {
            stmt.bindLong(6, integrationTime);
        }
 
        Float lux = entity.getLux();
        if (lux != null) {
            stmt.bindDouble(7, lux);
        }
 
        Float peakWavelength = entity.getPeakWavelength();
        if (peakWavelength != null) {
            stmt.bindDouble(8, peakWavelength);
        }
 
        Float purity = entity.getPurity();
        if (purity != null) {
            stmt.bindDouble(9, purity);
        }
 
        Integer rawPeak = entity.getRawPeak();
        if (rawPeak != null) {
            // Integer fields are widened to long for bindLong; they are read back with getInt.
            stmt.bindLong(10, rawPeak);
        }
 
        Float re = entity.getRe();
        if (re != null) {
            stmt.bindDouble(11, re);
        }
 
        Float spectrumPeak = entity.getSpectrumPeak();
        if (spectrumPeak != null) {
            stmt.bindDouble(12, spectrumPeak);
        }
 
        Float spratio = entity.getSpratio();
        if (spratio != null) {
            stmt.bindDouble(13, spratio);
        }
 
        Integer subbackground = entity.getSubbackground();
        if (subbackground != null) {
            stmt.bindLong(14, subbackground);
        }
 
        Float temperature = entity.getTemperature();
        if (temperature != null) {
            stmt.bindDouble(15, temperature);
        }
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from that same
            // long.
            stmt.bindLong(16, timestamp.getTime());
        }
 
        Float cri = entity.getCri();
        if (cri != null) {
            stmt.bindDouble(17, cri);
        }
 
        Integer parIndex = entity.getParIndex();
        if (parIndex != null) {
            stmt.bindLong(18, parIndex);
        }
 
        Float u = entity.getU();
        if (u != null) {
            stmt.bindDouble(19, u);
        }
 
        Float v = entity.getV();
        if (v != null) {
            stmt.bindDouble(20, v);
        }
 
        Float x = entity.getX();
        if (x != null) {
            stmt.bindDouble(21, x);
        }
 
        Float y = entity.getY();
        if (y != null) {
            stmt.bindDouble(22, y);
        }
 
        Long bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindLong(23, bookId);
        }
 
        Long trialId = entity.getTrialId();
        if (trialId != null) {
            stmt.bindLong(24, trialId);
        }
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.bindLong(25, recordId);
        }
        // Bind positions 26 to 30 belong to properties 25 to 29, always one higher than the
        // property index.
        Float enviorTemp=entity.getEnviorTemperature();
        if(enviorTemp!=null){
            stmt.bindDouble(26,enviorTemp);
        }
        Float enviorHumidity=entity.getEnviorHumidity();
        if(enviorHumidity!=null){
            stmt.bindDouble(27,enviorHumidity);
        }
        Float flickerPercent=entity.getFlickerPercent();
        if(flickerPercent!=null){
            stmt.bindDouble(28,flickerPercent);
        }
        Float flickerIndex=entity.getFlickerIndex();
        if(flickerIndex!=null){
            stmt.bindDouble(29,flickerIndex);
        }
        Float flickerFrequency=entity.getFlickerFrequency();
        if(flickerFrequency!=null){
            stmt.bindDouble(30,flickerFrequency);
        }

    }

    @Override
    protected void attachEntity(Measurement entity) {
        // The base class registers the entity first, and only then is the session handed to the
        // entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; it is 0 for a plain query and
        // larger when the row is part of a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Measurement readEntity(Cursor cursor, int offset) {
        // Arguments follow column positions 0 to 29; a SQL NULL becomes a null field rather than
        // 0. With offset 0, for example, LUX is read from column 6.
        Measurement entity = new Measurement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getFloat(offset + 1), // cqs
            cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2), // dominantWavelength
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // duv
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // footCandle
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // integrationTime
            cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6), // lux
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // peakWavelength
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // purity
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // rawPeak
            cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10), // re
            cursor.isNull(offset + 11) ? null : cursor.getFloat(offset + 11), // spectrumPeak
            cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12), // spratio
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // subbackground
            cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14), // temperature
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // timestamp
            cursor.isNull(offset + 16) ? null : cursor.getFloat(offset + 16), // cri
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // parIndex
            cursor.isNull(offset + 18) ? null : cursor.getFloat(offset + 18), // u
            cursor.isNull(offset + 19) ? null : cursor.getFloat(offset + 19), // v
            cursor.isNull(offset + 20) ? null : cursor.getFloat(offset + 20), // x
            cursor.isNull(offset + 21) ? null : cursor.getFloat(offset + 21), // y
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22), // bookId
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // trialId
            cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24), // recordId
           cursor.isNull(offset + 25) ? null : cursor.getFloat(offset + 25),// enviornment Temperature
            cursor.isNull(offset + 26) ? null : cursor.getFloat(offset + 26) ,// enviornment Humidity
            cursor.isNull(offset + 27) ? null : cursor.getFloat(offset + 27) ,// flicker Percent
            cursor.isNull(offset + 28) ? null : cursor.getFloat(offset + 28), // flicker index
            cursor.isNull(offset + 29) ? null : cursor.getFloat(offset + 29) // flicker frequency
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Measurement entity, int offset) {
        // Overwrites every field of an existing instance in place from the same positions,
        // including setting fields to null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCqs(cursor.isNull(offset + 1) ? null : cursor.getFloat(offset + 1));
        entity.setDominantWavelength(cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2));
        entity.setDuv(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setFootCandle(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setIntegrationTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setLux(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
        entity.setPeakWavelength(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setPurity(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setRawPeak(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setRe(cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10));
        entity.setSpectrumPeak(cursor.isNull(offset + 11) ? null : cursor.getFloat(offset + 11));
        entity.setSpratio(cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12));
        entity.setSubbackground(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setTemperature(cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14));
        // A NULL timestamp stays null here instead of becoming the epoch.
        entity.setTimestamp(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setCri(cursor.isNull(offset + 16) ? null : cursor.getFloat(offset + 16));
        entity.setParIndex(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setU(cursor.isNull(offset + 18) ? null : cursor.getFloat(offset + 18));
        entity.setV(cursor.isNull(offset + 19) ? null : cursor.getFloat(offset + 19));
        entity.setX(cursor.isNull(offset + 20) ? null : cursor.getFloat(offset + 20));
        entity.setY(cursor.isNull(offset + 21) ? null : cursor.getFloat(offset + 21));
        entity.setBookId(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22));
        entity.setTrialId(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setRecordId(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
        entity.setEnviorTemperature(cursor.isNull(offset+25) ? null :cursor.getFloat(offset +25));
        entity.setEnviorHumidity(cursor.isNull(offset+26) ? null :cursor.getFloat(offset +26));
        entity.setFlickerPercent(cursor.isNull(offset+27) ? null :cursor.getFloat(offset +27));
        entity.setFlickerIndex(cursor.isNull(offset+28) ? null :cursor.getFloat(offset +28));
        entity.setFlickerFrequency(cursor.isNull(offset+29) ? null :cursor.getFloat(offset +29));
    }
     
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Measurement entity, long rowId) {
        // The row id returned by the insert becomes the entity's id; for example rowId 42 sets id
        // to 42 and also returns 42 as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Measurement entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows updates to existing rows through this DAO.
        return true;
    }
    
    /** Internal query to resolve the "measurementList" to-many relationship of Trial. */
    public List<Measurement> _queryTrial_MeasurementList(Long trialId) {
        // The lock only guards creating the shared query; running it happens outside the lock.
        synchronized (this) {
            if (trial_MeasurementListQuery == null) {
                QueryBuilder<Measurement> queryBuilder = queryBuilder();
                // eq(null) only creates parameter slot 0; each call fills in the real trialId
                // before running.
                queryBuilder.where(Properties.TrialId.eq(null));
                trial_MeasurementListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setParameter here cannot change the
        // parameter of a query running on another thread.
        Query<Measurement> query = trial_MeasurementListQuery.forCurrentThread();
        query.setParameter(0, trialId);
        // Gives every measurement whose TRIAL_ID equals trialId, or an empty list when none match.
        return query.list();
    }

    /**
     * Selects the columns in the order Measurement (T), Book (T0), Trial (T1), Record (T2);
     * loadCurrentDeep reads them back in that same order, so the two have to change together.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getBookDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getTrialDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getRecordDao().getAllColumns());
            builder.append(" FROM MEASUREMENT T");
            // LEFT JOIN keeps a measurement row even when its BOOK_ID is null or matches no book;
            // the T0 columns are then NULL.
            builder.append(" LEFT JOIN BOOK T0 ON T.'BOOK_ID'=T0.'_id'");
            builder.append(" LEFT JOIN TRIAL T1 ON T.'TRIAL_ID'=T1.'_id'");
            builder.append(" LEFT JOIN RECORD T2 ON T.'RECORD_ID'=T2.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads one joined row: the Measurement comes first, then each related entity from the columns
     * that follow it.
     */
    protected Measurement loadCurrentDeep(Cursor cursor, boolean lock) {
        Measurement entity = loadCurrent(cursor, 0, lock);
        // Measurement has 30 columns, so Book's columns start at position 30; Trial's start at 30
        // plus Book's column count, and Record's start after Trial's.
        int offset = getAllColumns().length;

        Book book = loadCurrentOther(daoSession.getBookDao(), cursor, offset);
        entity.setBook(book);
        offset += daoSession.getBookDao().getAllColumns().length;

        Trial trial = loadCurrentOther(daoSession.getTrialDao(), cursor, offset);
        entity.setTrial(trial);
        offset += daoSession.getTrialDao().getAllColumns().length;

        // Record is the last block, so no further offset step is needed.
        Record record = loadCurrentOther(daoSession.getRecordDao(), cursor, offset);
        entity.setRecord(record);

        return entity;    
    }

    public Measurement loadDeep(Long key) {
        // Requires the table to have exactly one primary key column, since the WHERE below matches
        // a single key.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }
    
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends a condition of the form T.'_id'=? so the key is matched on the measurement
        // alias.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument for the ? placeholder.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No matching row gives null; more than one row raises IllegalStateException with the
            // row count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock true, because this single load is not already inside an identity-scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Measurement objects. */
    public List<Measurement> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Sized to the row count so adding rows does not resize the list.
        List<Measurement> list = new ArrayList<Measurement>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and pre-sized for count
            // entries; that is why loadCurrentDeep is called with lock false below.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                // A do-while loop is used because moveToFirst has already positioned the cursor on
                // the first row.
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // The unlock is in finally, so a failure on any row still releases the scope.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list and never touches the identity scope.
        return list;
    }
    
    /**
     * Closes the cursor whether or not reading succeeds, so callers must not use it afterwards.
     */
    protected List<Measurement> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Measurement> queryDeep(String where, String... selectionArg) {
        // where is appended right after the prefix's trailing space, so it has to begin with its
        // own keyword and use the T/T0/T1/T2 aliases, for example "WHERE T.'TRIAL_ID'=?" with one
        // selectionArg holding the trial id.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
