/*
 * Defines the database schema for greenDAO by listing the same fourteen entity DAOs, in one order,
 * for creating tables, dropping tables and registering with the master. The open helpers pass
 * SCHEMA_VERSION to SQLiteOpenHelper, which calls onCreate for a new database and onUpgrade when
 * the stored version is lower. The constructor fills daoConfigMap, which each new DaoSession
 * clones.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, and DevOpenHelper handles only a
     * start below 1000 or the exact step 1000 to 1001.
     */
    public static final int SCHEMA_VERSION = 1001;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // An entity added later has to appear here, in dropAllTables, in the constructor and in
        // DaoSession.
        BookDao.createTable(db, ifNotExists);
        MeasurementDao.createTable(db, ifNotExists);
        MultipleRecordDao.createTable(db, ifNotExists);
        SingleRecordDao.createTable(db, ifNotExists);
        ParamSettingDao.createTable(db, ifNotExists);
        RecordDao.createTable(db, ifNotExists);
        RadarPointDao.createTable(db, ifNotExists);
        ProductDao.createTable(db, ifNotExists);
        ManufacturerDao.createTable(db, ifNotExists);
        FilterDao.createTable(db, ifNotExists);
        AgentDao.createTable(db, ifNotExists);
        SpectrumPointDao.createTable(db, ifNotExists);
        ParameterDao.createTable(db, ifNotExists);
        TrialDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        BookDao.dropTable(db, ifExists);
        MeasurementDao.dropTable(db, ifExists);
        MultipleRecordDao.dropTable(db, ifExists);
        SingleRecordDao.dropTable(db, ifExists);
        ParamSettingDao.dropTable(db, ifExists);
        RecordDao.dropTable(db, ifExists);
        RadarPointDao.dropTable(db, ifExists);
        ProductDao.dropTable(db, ifExists);
        ManufacturerDao.dropTable(db, ifExists);
        FilterDao.dropTable(db, ifExists);
        AgentDao.dropTable(db, ifExists);
        SpectrumPointDao.dropTable(db, ifExists);
        ParameterDao.dropTable(db, ifExists);
        TrialDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade abstract, so each concrete helper chooses its own migration.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate is only called for a database that has no schema yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops and recreates all tables when upgrading from a version before 1000. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // For example oldVersion 999 loses all data and gets fresh tables, oldVersion 1000 to
            // newVersion 1001 changes only the Measurement table, and any other pair falls through
            // unchanged.
            if (oldVersion < 1000) {
                dropAllTables(db, true);
                onCreate(db);

            } else if (oldVersion == 1000 && newVersion == 1001) {
                MeasurementDao.upgradeTable(db, oldVersion, newVersion);

            }
        }
    }

    /**
     * Each registration adds a DaoConfig for that DAO to daoConfigMap, which newSession hands to
     * DaoSession to clone.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(BookDao.class);
        registerDaoClass(MeasurementDao.class);
        registerDaoClass(MultipleRecordDao.class);
        registerDaoClass(SingleRecordDao.class);
        registerDaoClass(ParamSettingDao.class);
        registerDaoClass(RecordDao.class);
        registerDaoClass(RadarPointDao.class);
        registerDaoClass(ProductDao.class);
        registerDaoClass(ManufacturerDao.class);
        registerDaoClass(FilterDao.class);
        registerDaoClass(AgentDao.class);
        registerDaoClass(SpectrumPointDao.class);
        registerDaoClass(ParameterDao.class);
        registerDaoClass(TrialDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The default session caches entities per session; the overload below lets the caller pick
        // another identity scope type.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
