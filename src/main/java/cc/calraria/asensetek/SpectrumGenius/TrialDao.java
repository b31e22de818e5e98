/*
 * Maps Trial objects to the TRIAL SQLite table for greenDAO's AbstractDao, which calls the bind,
 * read and key hooks below. The eleven columns keep one order across the Properties ordinals, the
 * CREATE TABLE text, the 1-based bind indexes and the 0-based cursor offsets, so adding or moving
 * a column means changing all four together. Two values are encoded for SQLite: the Boolean
 * hasSavedImages as INTEGER 1 or 0, and the Date timestamp as epoch milliseconds. Inserts write
 * the new row id back to the entity, and when this DAO is built with a session, entities it
 * attaches receive that session.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TRIAL".
*/
public class TrialDao extends AbstractDao<Trial, Long> {

    public static final String TABLENAME = "TRIAL";

    /**
     * Properties of entity Trial.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Flagged as the primary key and mapped to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ActiveEllipse = new Property(1, Integer.class, "activeEllipse", false, "ACTIVE_ELLIPSE");
        public final static Property ActiveQuad = new Property(2, Integer.class, "activeQuad", false, "ACTIVE_QUAD");
        /**
         * A Boolean property backed by an INTEGER column; bindValues and readEntity convert
         * between the two.
         */
        public final static Property HasSavedImages = new Property(3, Boolean.class, "hasSavedImages", false, "HAS_SAVED_IMAGES");
        public final static Property ImagePath = new Property(4, String.class, "imagePath", false, "IMAGE_PATH");
        public final static Property Notes = new Property(5, String.class, "notes", false, "NOTES");
        public final static Property SelectedParams = new Property(6, String.class, "selectedParams", false, "SELECTED_PARAMS");
        /**
         * A Date property backed by an INTEGER column holding epoch milliseconds.
         */
        public final static Property Timestamp = new Property(7, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Type = new Property(8, Integer.class, "type", false, "TYPE");
        public final static Property AgentId = new Property(9, Long.class, "agentId", false, "AGENT_ID");
        public final static Property ProductId = new Property(10, Long.class, "productId", false, "PRODUCT_ID");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * each entity.
     */
    private DaoSession daoSession;

    public TrialDao(DaoConfig config) {
        super(config);
    }
    
    public TrialDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The '_id' INTEGER PRIMARY KEY column is SQLite's rowid alias, so a row inserted with a
        // NULL id is given a new key; the Boolean and Date columns are declared INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'TRIAL' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ACTIVE_ELLIPSE' INTEGER," + // 1: activeEllipse
                "'ACTIVE_QUAD' INTEGER," + // 2: activeQuad
                "'HAS_SAVED_IMAGES' INTEGER," + // 3: hasSavedImages
                "'IMAGE_PATH' TEXT," + // 4: imagePath
                "'NOTES' TEXT," + // 5: notes
                "'SELECTED_PARAMS' TEXT," + // 6: selectedParams
                "'TIMESTAMP' INTEGER," + // 7: timestamp
                "'TYPE' INTEGER," + // 8: type
                "'AGENT_ID' INTEGER," + // 9: agentId
                "'PRODUCT_ID' INTEGER);"); // 10: productId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRIAL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Trial entity) {
        // The statement is reused and every null field is skipped below, so clearing makes each
        // skipped slot NULL instead of a value left over from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer activeEllipse = entity.getActiveEllipse();
        if (activeEllipse != null) {
            // Integer values are bound with bindLong, the only integer binder SQLiteStatement
            // offers.
            stmt.bindLong(2, activeEllipse);
        }
 
        Integer activeQuad = entity.getActiveQuad();
        if (activeQuad != null) {
            stmt.bindLong(3, activeQuad);
        }
 
        Boolean hasSavedImages = entity.getHasSavedImages();
        if (hasSavedImages != null) {
            // true is stored as 1 and false as 0, and a null Boolean leaves the slot NULL, so the
            // column can hold three states.
            stmt.bindLong(4, hasSavedImages ? 1l: 0l);
        }
 
        String imagePath = entity.getImagePath();
        if (imagePath != null) {
            stmt.bindString(5, imagePath);
        }
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(6, notes);
        }
 
        String selectedParams = entity.getSelectedParams();
        if (selectedParams != null) {
            stmt.bindString(7, selectedParams);
        }
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // Stored as milliseconds since the epoch, so new Date(1000) is written as 1000 and
            // read back as the same instant.
            stmt.bindLong(8, timestamp.getTime());
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(9, type);
        }
 
        Long agentId = entity.getAgentId();
        if (agentId != null) {
            stmt.bindLong(10, agentId);
        }
 
        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(11, productId);
        }
    }

    @Override
    protected void attachEntity(Trial entity) {
        super.attachEntity(entity);
        // Hands the DAO's session, which may be null, to the entity so it can resolve relations
        // and act through the DAO.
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
    public Trial readEntity(Cursor cursor, int offset) {
        // Reads the columns in order into the eleven-argument constructor; NULL becomes null, any
        // non-zero hasSavedImages value becomes true (a stored 2 reads as true), and the timestamp
        // is rebuilt from its milliseconds.
        Trial entity = new Trial( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // activeEllipse
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // activeQuad
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // hasSavedImages
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imagePath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // notes
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // selectedParams
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // timestamp
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // agentId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // productId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Trial entity, int offset) {
        // Reloads an existing instance in place, overwriting every field, including with null
        // where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setActiveEllipse(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setActiveQuad(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        // The same rule as in the constructor path: NULL gives null, zero gives false, anything
        // else gives true.
        entity.setHasSavedImages(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setImagePath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNotes(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSelectedParams(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTimestamp(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setType(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setAgentId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setProductId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Trial entity, long rowId) {
        // Writes the SQLite row id back, so a trial inserted with a null id holds that new key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Trial entity) {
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
    
}
