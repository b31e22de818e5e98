/*
 * Maps Record objects to rows of the RECORD SQLite table through greenDAO's AbstractDao, keyed by
 * a Long in the _id column. createTable and dropTable manage the schema. bindValues writes an
 * entity into a prepared statement, and the two readEntity methods read a cursor row back; both
 * use the 18-column order fixed by the Properties ordinals. SQLite assigns the key on insert, and
 * updateKeyAfterInsert copies it back into the entity. When the DAO is built with a DaoSession,
 * attachEntity hands that session to each entity it attaches.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "RECORD".
*/
public class RecordDao extends AbstractDao<Record, Long> {

    /**
     * createTable and dropTable write the literal 'RECORD' rather than using this constant, so a
     * rename has to change all three places.
     */
    public static final String TABLENAME = "RECORD";

    /**
     * Properties of entity Record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal (first argument) is the column's position: it equals the cursor offset used
         * in readEntity and is one less than the index used in bindValues. true marks Id as the
         * primary key, and the key's column is named _id rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A Date is kept in an INTEGER column as milliseconds since the epoch, and read back with
         * new Date(long).
         */
        public final static Property CreatedAt = new Property(1, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property DataString = new Property(2, String.class, "dataString", false, "DATA_STRING");
        public final static Property Distance = new Property(3, String.class, "distance", false, "DISTANCE");
        public final static Property GrowthHeight = new Property(4, String.class, "growthHeight", false, "GROWTH_HEIGHT");
        public final static Property Humidity = new Property(5, String.class, "humidity", false, "HUMIDITY");
        /**
         * Icon is an Integer stored as INTEGER and read with getInt, so it stays within int range.
         */
        public final static Property Icon = new Property(6, Integer.class, "icon", false, "ICON");
        public final static Property LampWarmUpPeriod = new Property(7, String.class, "lampWarmUpPeriod", false, "LAMP_WARM_UP_PERIOD");
        public final static Property LightPhoto = new Property(8, String.class, "lightPhoto", false, "LIGHT_PHOTO");
        public final static Property Manufacturer = new Property(9, String.class, "manufacturer", false, "MANUFACTURER");
        public final static Property Note = new Property(10, String.class, "note", false, "NOTE");
        /**
         * Params holds raw bytes stored in a BLOB column.
         */
        public final static Property Params = new Property(11, byte[].class, "params", false, "PARAMS");
        public final static Property PlantName = new Property(12, String.class, "plantName", false, "PLANT_NAME");
        public final static Property PlantPhoto = new Property(13, String.class, "plantPhoto", false, "PLANT_PHOTO");
        public final static Property ProductName = new Property(14, String.class, "productName", false, "PRODUCT_NAME");
        public final static Property Temperature = new Property(15, String.class, "temperature", false, "TEMPERATURE");
        public final static Property User = new Property(16, String.class, "user", false, "USER");
        /**
         * BookId is a plain INTEGER column; createTable declares no foreign-key constraint on it.
         */
        public final static Property BookId = new Property(17, Long.class, "bookId", false, "BOOK_ID");
    }

    /**
     * This stays null when the one-argument constructor is used, and attachEntity then passes null
     * to every entity.
     */
    private DaoSession daoSession;

    public RecordDao(DaoConfig config) {
        super(config);
    }
    
    public RecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table raises no
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order must match the Properties ordinals. In SQLite an INTEGER PRIMARY KEY
        // column aliases the rowid, so inserting a NULL _id gives the row a new key.
        db.execSQL("CREATE TABLE " + constraint + "'RECORD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CREATED_AT' INTEGER," + // 1: createdAt
                "'DATA_STRING' TEXT," + // 2: dataString
                "'DISTANCE' TEXT," + // 3: distance
                "'GROWTH_HEIGHT' TEXT," + // 4: growthHeight
                "'HUMIDITY' TEXT," + // 5: humidity
                "'ICON' INTEGER," + // 6: icon
                "'LAMP_WARM_UP_PERIOD' TEXT," + // 7: lampWarmUpPeriod
                "'LIGHT_PHOTO' TEXT," + // 8: lightPhoto
                "'MANUFACTURER' TEXT," + // 9: manufacturer
                "'NOTE' TEXT," + // 10: note
                "'PARAMS' BLOB," + // 11: params
                "'PLANT_NAME' TEXT," + // 12: plantName
                "'PLANT_PHOTO' TEXT," + // 13: plantPhoto
                "'PRODUCT_NAME' TEXT," + // 14: productName
                "'TEMPERATURE' TEXT," + // 15: temperature
                "'USER' TEXT," + // 16: user
                "'BOOK_ID' INTEGER);"); // 17: bookId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECORD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Record entity) {
        // The statement is reused across entities, and null fields below are skipped rather than
        // bound. Clearing first turns every skipped parameter into NULL instead of leaving the
        // previous entity's value in place.
        stmt.clearBindings();
 
        // Bind indexes are the ordinal plus one because SQLite parameters start at 1; for example
        // id goes to 1 and bookId (ordinal 17) goes to 18. A null id leaves _id NULL, so SQLite
        // picks the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // The Date becomes epoch milliseconds, matching the INTEGER column that readEntity
            // turns back into a Date.
            stmt.bindLong(2, createdAt.getTime());
        }
 
        String dataString = entity.getDataString();
        if (dataString != null) {
            stmt.bindString(3, dataString);
        }
 
        String distance = entity.getDistance();
        if (distance != null) {
            stmt.bindString(4, distance);
        }
 
        String growthHeight = entity.getGrowthHeight();
        if (growthHeight != null) {
            stmt.bindString(5, growthHeight);
        }
 
        String humidity = entity.getHumidity();
        if (humidity != null) {
            stmt.bindString(6, humidity);
        }
 
        Integer icon = entity.getIcon();
        if (icon != null) {
            // The Integer is widened to long, because SQLiteStatement has no int binder.
            stmt.bindLong(7, icon);
        }
 
        String lampWarmUpPeriod = entity.getLampWarmUpPeriod();
        if (lampWarmUpPeriod != null) {
            stmt.bindString(8, lampWarmUpPeriod);
        }
 
        String lightPhoto = entity.getLightPhoto();
        if (lightPhoto != null) {
            stmt.bindString(9, lightPhoto);
        }
 
        String manufacturer = entity.getManufacturer();
        if (manufacturer != null) {
            stmt.bindString(10, manufacturer);
        }
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(11, note);
        }
 
        byte[] params = entity.getParams();
        if (params != null) {
            // Blob parameter at index 12 matches PARAMS at ordinal 11.
            stmt.bindBlob(12, params);
        }
 
        String plantName = entity.getPlantName();
        if (plantName != null) {
            stmt.bindString(13, plantName);
        }
 
        String plantPhoto = entity.getPlantPhoto();
        if (plantPhoto != null) {
            stmt.bindString(14, plantPhoto);
        }
 
        String productName = entity.getProductName();
        if (productName != null) {
            stmt.bindString(15, productName);
        }
 
        String temperature = entity.getTemperature();
        if (temperature != null) {
            stmt.bindString(16, temperature);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(17, user);
        }
 
        Long bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindLong(18, bookId);
        }
    }

    @Override
    protected void attachEntity(Record entity) {
        // The base class is called first, then the stored session (which may be null) is handed to
        // the entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity within the cursor row, so with joined queries
        // the key sits at offset + 0 rather than at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Record readEntity(Cursor cursor, int offset) {
        // The arguments go to Record's constructor in ordinal order, 0 to 17. Each SQL NULL
        // becomes a Java null, so no primitive default such as 0 is ever substituted.
        Record entity = new Record( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // createdAt
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // dataString
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // distance
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // growthHeight
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // humidity
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // icon
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lampWarmUpPeriod
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lightPhoto
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // manufacturer
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // note
            cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11), // params
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // plantName
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // plantPhoto
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // productName
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // temperature
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // user
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // bookId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Record entity, int offset) {
        // Fills an existing entity in place, overwriting every field. A NULL column sets the field
        // to null, so fields not in the row do not keep their old values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCreatedAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setDataString(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDistance(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGrowthHeight(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHumidity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIcon(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLampWarmUpPeriod(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLightPhoto(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setManufacturer(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setNote(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setParams(cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11));
        entity.setPlantName(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPlantPhoto(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setProductName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTemperature(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUser(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setBookId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Record entity, long rowId) {
        // The insert's rowid becomes the entity's id. For example, inserting an entity with a null
        // id into an empty table gives both the row and the entity the key 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Record entity) {
        // A null entity yields a null key rather than a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run UPDATE statements on existing rows for this
        // entity.
        return true;
    }
    
}
