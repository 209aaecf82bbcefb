/*
 * Builds and opens the SQLite database behind RepositoryDatabase and hands out its DAOs.
 * createOpenHelper wires a RoomOpenHelper delegate that creates the three tables and the Room
 * master table in a new file. On every open, the delegate keeps the handle and starts the
 * invalidation tracker that drives the DAOs' Flowables. The TABLES list is shared by the tracker,
 * table dropping and clearAllTables. Each DAO is built lazily, once per database instance.
 */
package com.solraria.kaas.core.repository.cache.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.solraria.kaas.core.repository.cache.c.EcuMessageDaoImpl;
import com.solraria.kaas.core.repository.cache.c.EcuCommandRecordDao;
import com.solraria.kaas.core.repository.cache.c.EcuCommandRecordDaoImpl;
import com.solraria.kaas.core.repository.cache.c.VirtualKeyDaoImpl;
import com.solraria.kaas.core.repository.cache.c.VirtualKeyDao;
import com.solraria.kaas.core.repository.cache.c.EcuMessageDao;

/**
 * Room's implementation of {@link RepositoryDatabase}, found by Room.databaseBuilder by its name.
 * It creates the schema itself.
 */
public final class RepositoryDatabase_Impl extends RepositoryDatabase {

    /**
     * Written into the Room master table when the tables are created, and passed as both expected
     * hashes. RoomOpenHelper checks this value against the stored one when it opens an existing
     * file.
     */
    private static final String IDENTITY_HASH = "5d1c0e3a9b7f4c2e8a6d1f0b3c5e7a91";

    /**
     * Names every table the invalidation tracker watches and that dropAllTables and clearAllTables
     * touch, so a new entity table must be added here too.
     */
    private static final String[] TABLES = {"virtual_key", "ecu_message", "ecu_command"};

    private volatile VirtualKeyDao _virtualKeyDao;

    private volatile EcuMessageDao _ecuMessageDao;

    private volatile EcuCommandRecordDao _ecuCommandDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate version 1 matches the version declared on RepositoryDatabase.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The primary key is the id plus the online flag, so one id can fill two rows.
                // slot_id and ecu_message_version are the only nullable integer columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `virtual_key` (`id` TEXT NOT NULL, `serial_number` INTEGER NOT NULL, `interval_start_date` INTEGER NOT NULL, `interval_end_date` INTEGER NOT NULL, `shared_device_id` TEXT, `bluetooth_name` TEXT, `shared_device_public_key` TEXT, `shared_device_module_type` TEXT, `slot_id` INTEGER, `ecu_message_version` INTEGER, `flag_client_device_public_key_online` INTEGER NOT NULL, `client_device_actions_allowed` TEXT, `client_device_number_of_actions_allowed` INTEGER NOT NULL, `signature_middleware` TEXT, PRIMARY KEY(`id`, `flag_client_device_public_key_online`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `ecu_message` (`id` INTEGER NOT NULL, `shared_device_id` TEXT, `serial_number` INTEGER NOT NULL, `encoded_message` TEXT, PRIMARY KEY(`id`))");
                // Both columns form the key, so the same command for the same device is stored
                // only once.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ecu_command` (`shared_device_id` TEXT NOT NULL, `encoded_command` TEXT NOT NULL, PRIMARY KEY(`shared_device_id`, `encoded_command`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only the listed tables are dropped, and the Room master table stays.
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the open handle and then starts change tracking on it, which makes the
                // DAOs' Flowables emit again after writes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        assertNotMainThread();
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            // The three tables are emptied in one transaction, so a failure on any of them leaves
            // every table as it was.
            for (String table : TABLES) {
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public VirtualKeyDao virtualKeyDao() {
        // Double-checked locking on the volatile field: the first caller builds the DAO under the
        // lock, later callers read the field without locking, and each database instance gets a
        // single VirtualKeyDaoImpl.
        if (_virtualKeyDao == null) {
            synchronized (this) {
                if (_virtualKeyDao == null) {
                    _virtualKeyDao = new VirtualKeyDaoImpl(this);
                }
            }
        }
        return _virtualKeyDao;
    }

    @Override
    public EcuMessageDao ecuMessageDao() {
        // Uses the same lazy single-instance pattern as virtualKeyDao.
        if (_ecuMessageDao == null) {
            synchronized (this) {
                if (_ecuMessageDao == null) {
                    _ecuMessageDao = new EcuMessageDaoImpl(this);
                }
            }
        }
        return _ecuMessageDao;
    }

    @Override
    public EcuCommandRecordDao ecuCommandDao() {
        // Uses the same pattern again, so the command DAO is built once per database.
        if (_ecuCommandDao == null) {
            synchronized (this) {
                if (_ecuCommandDao == null) {
                    _ecuCommandDao = new EcuCommandRecordDaoImpl(this);
                }
            }
        }
        return _ecuCommandDao;
    }
}
