/*
 * Stores Parameter entities in the PARAMETER table through greenDAO's AbstractDao. There are six
 * columns at fixed indices 0 to 5, and the Properties constants, the CREATE statement, bindValues
 * and both readEntity methods must all agree on them. After an insert, updateKeyAfterInsert copies
 * the new row id into the entity. _queryFilter_ParameterList returns the parameters whose
 * FILTER_ID matches a given filter id, reusing one query that is built on first use.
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
 * DAO for table "PARAMETER".
*/
public class ParameterDao extends AbstractDao<Parameter, Long> {

    public static final String TABLENAME = "PARAMETER";

    /**
     * Properties of entity Parameter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property records its column index, Java type, field name, whether it is the key,
         * and its column name. Each index must match the binding and reading positions used below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Active = new Property(1, Boolean.class, "active", false, "ACTIVE");
        public final static Property Max = new Property(2, Float.class, "max", false, "MAX");
        public final static Property Min = new Property(3, Float.class, "min", false, "MIN");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property FilterId = new Property(5, Long.class, "filterId", false, "FILTER_ID");
    }

    /**
     * Built lazily by _queryFilter_ParameterList and then kept for the life of this DAO.
     */
    private Query<Parameter> filter_ParameterListQuery;

    public ParameterDao(DaoConfig config) {
        super(config);
    }
    
    public ParameterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PARAMETER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ACTIVE' INTEGER," + // 1: active
                "'MAX' REAL," + // 2: max
                "'MIN' REAL," + // 3: min
                "'NAME' TEXT," + // 4: name
                "'FILTER_ID' INTEGER);"); // 5: filterId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PARAMETER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Parameter entity) {
        // Clearing first stops a value bound for a previous entity from leaking into a column
        // whose field is now null. Each null field is left unbound and so is written as NULL. Bind
        // positions are one higher than the Property indices because SQLite parameters count from
        // 1.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean active = entity.getActive();
        if (active != null) {
            // The boolean is stored as INTEGER 1 or 0; readEntity turns any non-zero value back
            // into true.
            stmt.bindLong(2, active ? 1l: 0l);
        }
 
        Float max = entity.getMax();
        if (max != null) {
            // The Float widens to double for the REAL column; reading uses getFloat, which narrows
            // it back.
            stmt.bindDouble(3, max);
        }
 
        Float min = entity.getMin();
        if (min != null) {
            stmt.bindDouble(4, min);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        Long filterId = entity.getFilterId();
        if (filterId != null) {
            stmt.bindLong(6, filterId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Parameter readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL column becomes a null field rather
        // than a number or false.
        Parameter entity = new Parameter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // active
            cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2), // max
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // min
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // filterId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Parameter entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setActive(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setMax(cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2));
        entity.setMin(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFilterId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Parameter entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Parameter entity) {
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
    
    /** Internal query to resolve the "parameterList" to-many relationship of Filter. */
    public List<Parameter> _queryFilter_ParameterList(Long filterId) {
        // The lock lets a single thread build and store the shared query; later callers find it
        // already set.
        synchronized (this) {
            if (filter_ParameterListQuery == null) {
                QueryBuilder<Parameter> queryBuilder = queryBuilder();
                // eq(null) only reserves a placeholder parameter at index 0; the real filter id is
                // set on every call below.
                queryBuilder.where(Properties.FilterId.eq(null));
                filter_ParameterListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // here does not disturb another thread using it. For example, a filterId of 7 lists every
        // row with FILTER_ID 7.
        Query<Parameter> query = filter_ParameterListQuery.forCurrentThread();
        query.setParameter(0, filterId);
        return query.list();
    }

}
