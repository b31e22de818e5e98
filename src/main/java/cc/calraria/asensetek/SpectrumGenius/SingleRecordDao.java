/*
 * Maps SingleRecord entities to the SINGLE_RECORD table through the greenDAO AbstractDao base
 * class. The table has fourteen nullable columns and no declared key, so the key type is Void.
 * Properties gives each column an ordinal and a name, createTable and dropTable issue the DDL, and
 * bindValues writes an entity into a statement using bind index = ordinal + 1. The two readEntity
 * methods read column ordinal i from cursor position offset + i. The Properties ordinals, the
 * CREATE column order, the bind indices and the cursor offsets must all list the columns in the
 * same order, or values land in the wrong fields.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "SINGLE_RECORD".
*/
public class SingleRecordDao extends AbstractDao<SingleRecord, Void> {

    /**
     * The same name is written quoted inside the DDL strings below.
     */
    public static final String TABLENAME = "SINGLE_RECORD";

    /**
     * Properties of entity SingleRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag (false for every column)
         * and column name. The Date is stored as an INTEGER of epoch milliseconds.
         */
        public final static Property CreatedAt = new Property(0, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property Icon = new Property(1, Integer.class, "icon", false, "ICON");
        /**
         * byte[] properties such as the photos and measurement data map to BLOB columns.
         */
        public final static Property LightPhoto = new Property(2, byte[].class, "lightPhoto", false, "LIGHT_PHOTO");
        public final static Property Manufacturer = new Property(3, String.class, "manufacturer", false, "MANUFACTURER");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Note = new Property(5, String.class, "note", false, "NOTE");
        public final static Property Params = new Property(6, byte[].class, "params", false, "PARAMS");
        public final static Property ParamSetting = new Property(7, byte[].class, "paramSetting", false, "PARAM_SETTING");
        public final static Property PlantName = new Property(8, String.class, "plantName", false, "PLANT_NAME");
        public final static Property PlantPhoto = new Property(9, byte[].class, "plantPhoto", false, "PLANT_PHOTO");
        public final static Property Ppfd = new Property(10, byte[].class, "ppfd", false, "PPFD");
        public final static Property ProductName = new Property(11, String.class, "productName", false, "PRODUCT_NAME");
        public final static Property User = new Property(12, String.class, "user", false, "USER");
        public final static Property Uuid = new Property(13, String.class, "uuid", false, "UUID");
    }


    public SingleRecordDao(DaoConfig config) {
        super(config);
    }
    
    public SingleRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, the CREATE does not fail when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No primary key column is declared, which is why readKey, getKey and updateKeyAfterInsert
        // all return null.
        db.execSQL("CREATE TABLE " + constraint + "'SINGLE_RECORD' (" + //
                "'CREATED_AT' INTEGER," + // 0: createdAt
                "'ICON' INTEGER," + // 1: icon
                "'LIGHT_PHOTO' BLOB," + // 2: lightPhoto
                "'MANUFACTURER' TEXT," + // 3: manufacturer
                "'NAME' TEXT," + // 4: name
                "'NOTE' TEXT," + // 5: note
                "'PARAMS' BLOB," + // 6: params
                "'PARAM_SETTING' BLOB," + // 7: paramSetting
                "'PLANT_NAME' TEXT," + // 8: plantName
                "'PLANT_PHOTO' BLOB," + // 9: plantPhoto
                "'PPFD' BLOB," + // 10: ppfd
                "'PRODUCT_NAME' TEXT," + // 11: productName
                "'USER' TEXT," + // 12: user
                "'UUID' TEXT);"); // 13: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SINGLE_RECORD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SingleRecord entity) {
        // The statement can be reused across entities. Clearing first makes each field skipped
        // below a SQL NULL instead of a value left from the previous entity.
        stmt.clearBindings();
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Bind index 1 holds ordinal 0. The Date is stored as milliseconds from getTime() and
            // read back with new Date(long).
            stmt.bindLong(1, createdAt.getTime());
        }
 
        Integer icon = entity.getIcon();
        if (icon != null) {
            // The Integer is unboxed to a long only after the null check.
            stmt.bindLong(2, icon);
        }
 
        byte[] lightPhoto = entity.getLightPhoto();
        if (lightPhoto != null) {
            stmt.bindBlob(3, lightPhoto);
        }
 
        String manufacturer = entity.getManufacturer();
        if (manufacturer != null) {
            stmt.bindString(4, manufacturer);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(6, note);
        }
 
        byte[] params = entity.getParams();
        if (params != null) {
            stmt.bindBlob(7, params);
        }
 
        byte[] paramSetting = entity.getParamSetting();
        if (paramSetting != null) {
            stmt.bindBlob(8, paramSetting);
        }
 
        String plantName = entity.getPlantName();
        if (plantName != null) {
            stmt.bindString(9, plantName);
        }
 
        byte[] plantPhoto = entity.getPlantPhoto();
        if (plantPhoto != null) {
            stmt.bindBlob(10, plantPhoto);
        }
 
        byte[] ppfd = entity.getPpfd();
        if (ppfd != null) {
            stmt.bindBlob(11, ppfd);
        }
 
        String productName = entity.getProductName();
        if (productName != null) {
            stmt.bindString(12, productName);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(13, user);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            // uuid is ordinal 13, so it uses bind index 14, the last parameter.
            stmt.bindString(14, uuid);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With a Void key, no key can be read from a row.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public SingleRecord readEntity(Cursor cursor, int offset) {
        // offset lets these columns start partway through a cursor row, with column i read at
        // offset + i. Each isNull check keeps SQL NULL as Java null; without it, getInt and
        // getLong would give 0 and getString or getBlob would give null.
        SingleRecord entity = new SingleRecord( //
            cursor.isNull(offset + 0) ? null : new java.util.Date(cursor.getLong(offset + 0)), // createdAt
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // icon
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // lightPhoto
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // manufacturer
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // note
            cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6), // params
            cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7), // paramSetting
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // plantName
            cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9), // plantPhoto
            cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10), // ppfd
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // productName
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // user
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // uuid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SingleRecord entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same offsets and null
        // handling as the constructor form above.
        entity.setCreatedAt(cursor.isNull(offset + 0) ? null : new java.util.Date(cursor.getLong(offset + 0)));
        entity.setIcon(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLightPhoto(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setManufacturer(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNote(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setParams(cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6));
        entity.setParamSetting(cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7));
        entity.setPlantName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPlantPhoto(cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9));
        entity.setPpfd(cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10));
        entity.setProductName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUser(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUuid(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(SingleRecord entity, long rowId) {
        // There is no key field to copy rowId into, so the new row id is discarded.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(SingleRecord entity) {
        // Entities of this table expose no key, so key-based lookups and identity tracking have
        // nothing to work with.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
