/*
 * Stores RadarPoint entities in the RADAR_POINT table through greenDAO's AbstractDao, mapping five
 * columns at indices 0 to 4 to the id, order, title, value and measurementsId fields. It keeps the
 * DaoSession it was built with and gives it to each entity it attaches, which lets
 * RadarPoint.delete() work. _queryMeasurement_RadarPointList lists the points whose
 * MEASUREMENTS_ID matches a given measurement id, reusing one query built on first use.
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
 * DAO for table "RADAR_POINT".
*/
public class RadarPointDao extends AbstractDao<RadarPoint, Long> {

    public static final String TABLENAME = "RADAR_POINT";

    /**
     * Properties of entity RadarPoint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Order = new Property(1, Integer.class, "order", false, "ORDER");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Value = new Property(3, Float.class, "value", false, "VALUE");
        public final static Property MeasurementsId = new Property(4, Long.class, "measurementsId", false, "MEASUREMENTS_ID");
    }

    /**
     * This is null when the one-argument constructor is used. Entities it attaches then get no
     * DAO, and their delete() throws.
     */
    private DaoSession daoSession;

    /**
     * Built once by _queryMeasurement_RadarPointList and kept for the life of this DAO.
     */
    private Query<RadarPoint> measurement_RadarPointListQuery;

    public RadarPointDao(DaoConfig config) {
        super(config);
    }
    
    public RadarPointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every name is single-quoted, which also lets ORDER, an SQL keyword, serve as a column
        // name here.
        db.execSQL("CREATE TABLE " + constraint + "'RADAR_POINT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ORDER' INTEGER," + // 1: order
                "'TITLE' TEXT," + // 2: title
                "'VALUE' REAL," + // 3: value
                "'MEASUREMENTS_ID' INTEGER);"); // 4: measurementsId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RADAR_POINT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RadarPoint entity) {
        // Clears earlier bindings so that null fields bind NULL. Bind positions run from 1 to 5,
        // one above the Property indices.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer order = entity.getOrder();
        if (order != null) {
            // The Integer order widens to long for the INTEGER column and is read back with
            // getInt.
            stmt.bindLong(2, order);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        Float value = entity.getValue();
        if (value != null) {
            // value widens from float to double for the REAL column and is read back with
            // getFloat.
            stmt.bindDouble(4, value);
        }
 
        Long measurementsId = entity.getMeasurementsId();
        if (measurementsId != null) {
            stmt.bindLong(5, measurementsId);
        }
    }

    @Override
    protected void attachEntity(RadarPoint entity) {
        // After the base class attaches the entity, the entity receives the session, from which it
        // takes this DAO for delete().
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RadarPoint readEntity(Cursor cursor, int offset) {
        RadarPoint entity = new RadarPoint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // order
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // measurementsId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RadarPoint entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setMeasurementsId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RadarPoint entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so a point inserted with a null
        // id gets its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RadarPoint entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "radarPointList" to-many relationship of Measurement. */
    public List<RadarPoint> _queryMeasurement_RadarPointList(Long measurementsId) {
        // Only the first call builds the query, under the DAO's lock; later calls reuse it.
        synchronized (this) {
            if (measurement_RadarPointListQuery == null) {
                QueryBuilder<RadarPoint> queryBuilder = queryBuilder();
                // eq(null) sets up a placeholder at parameter index 0, which each call fills with
                // the measurement id.
                queryBuilder.where(Properties.MeasurementsId.eq(null));
                measurement_RadarPointListQuery = queryBuilder.build();
            }
        }
        // Each thread works on its own copy from forCurrentThread, so setting the parameter cannot
        // clash with other threads. For example, a measurementsId of 12 returns every point with
        // MEASUREMENTS_ID 12; this query sets no ordering.
        Query<RadarPoint> query = measurement_RadarPointListQuery.forCurrentThread();
        query.setParameter(0, measurementsId);
        return query.list();
    }

}
