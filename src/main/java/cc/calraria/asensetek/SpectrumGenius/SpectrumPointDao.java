/*
 * Maps SpectrumPoint objects to the SPECTRUM_POINT SQLite table for greenDAO's AbstractDao, which
 * calls the bind, read and key hooks below. Column order is fixed at id, value, wavelength,
 * measurementsId, and it must agree across the Properties ordinals, the CREATE TABLE text, the
 * 1-based bind indexes and the 0-based cursor offsets. When this DAO is built with a session, it
 * passes that session to each entity in attachEntity, which lets the entity's delete() work. It
 * also loads all points for one measurement key through a single cached, parameterised query.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "SPECTRUM_POINT".
*/
public class SpectrumPointDao extends AbstractDao<SpectrumPoint, Long> {

    public static final String TABLENAME = "SPECTRUM_POINT";

    /**
     * Properties of entity SpectrumPoint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Flagged as the primary key and mapped to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Value = new Property(1, Float.class, "value", false, "VALUE");
        public final static Property Wavelength = new Property(2, Float.class, "wavelength", false, "WAVELENGTH");
        public final static Property MeasurementsId = new Property(3, Long.class, "measurementsId", false, "MEASUREMENTS_ID");
    }

    private DaoSession daoSession;

    /**
     * Built on first use by _queryMeasurement_SpectrumPointList and reused afterwards, with the
     * measurement key as its only parameter.
     */
    private Query<SpectrumPoint> measurement_SpectrumPointListQuery;

    /**
     * Leaves daoSession null, so attachEntity gives entities a null session and their delete()
     * throws.
     */
    public SpectrumPointDao(DaoConfig config) {
        super(config);
    }
    
    public SpectrumPointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The '_id' INTEGER PRIMARY KEY column is SQLite's rowid alias, so a row inserted with a
        // NULL id is given a new key.
        db.execSQL("CREATE TABLE " + constraint + "'SPECTRUM_POINT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'VALUE' REAL," + // 1: value
                "'WAVELENGTH' REAL," + // 2: wavelength
                "'MEASUREMENTS_ID' INTEGER);"); // 3: measurementsId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SPECTRUM_POINT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SpectrumPoint entity) {
        // The statement is reused across entities and null fields are skipped below, so clearing
        // is what makes a skipped slot NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With a null id slot 1 stays NULL, and SQLite assigns the rowid on insert.
            stmt.bindLong(1, id);
        }
 
        Float value = entity.getValue();
        if (value != null) {
            // The Float is widened to a double for the REAL column; reading back with getFloat
            // narrows it to float again.
            stmt.bindDouble(2, value);
        }
 
        Float wavelength = entity.getWavelength();
        if (wavelength != null) {
            stmt.bindDouble(3, wavelength);
        }
 
        Long measurementsId = entity.getMeasurementsId();
        if (measurementsId != null) {
            stmt.bindLong(4, measurementsId);
        }
    }

    @Override
    protected void attachEntity(SpectrumPoint entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is read at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SpectrumPoint readEntity(Cursor cursor, int offset) {
        SpectrumPoint entity = new SpectrumPoint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getFloat(offset + 1), // value
            cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2), // wavelength
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // measurementsId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SpectrumPoint entity, int offset) {
        // Reloads an existing instance in place, overwriting every field, including with null
        // where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getFloat(offset + 1));
        entity.setWavelength(cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2));
        entity.setMeasurementsId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SpectrumPoint entity, long rowId) {
        // Writes the SQLite row id back, so a point inserted with a null id holds, for example, 42
        // afterwards if SQLite gave it rowid 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SpectrumPoint entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to run updates on existing rows of this table.
        return true;
    }
    
    /** Internal query to resolve the "spectrumPointList" to-many relationship of Measurement. */
    public List<SpectrumPoint> _queryMeasurement_SpectrumPointList(Long measurementsId) {
        // The lock only guards the lazy build, so two threads cannot both build and assign the
        // cached query.
        synchronized (this) {
            if (measurement_SpectrumPointListQuery == null) {
                QueryBuilder<SpectrumPoint> queryBuilder = queryBuilder();
                // eq(null) only creates the placeholder parameter; the real key is set on each
                // call below.
                queryBuilder.where(Properties.MeasurementsId.eq(null));
                measurement_SpectrumPointListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own instance, so setting the parameter here does
        // not disturb another thread's call.
        Query<SpectrumPoint> query = measurement_SpectrumPointListQuery.forCurrentThread();
        query.setParameter(0, measurementsId);
        return query.list();
    }

}
