/*
 * Implements EcuCommandRecordDao with Room adapters and raw SQL on the ecu_command table, whose
 * rows hold a shared device id and an encoded command. Each write runs in its own transaction that
 * commits only once setTransactionSuccessful is reached, so a failure part way rolls back the
 * whole batch; getAll reads a cursor into new EcuCommand objects.
 */
package com.solraria.kaas.core.repository.cache.c;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solraria.kaas.core.repository.entity.EcuCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Room database implementation for {@link EcuCommandRecordDao}
 */
public final class EcuCommandRecordDaoImpl implements EcuCommandRecordDao {

    private final RoomDatabase __db;

    /**
     * Compiles the INSERT OR REPLACE once and binds each command's two fields to it.
     */
    private final EntityInsertionAdapter<EcuCommand> __insertionAdapterOfEcuCommand;

    /**
     * Deletes by matching both columns, so only a row equal in both device id and command goes.
     */
    private final EntityDeletionOrUpdateAdapter<EcuCommand> __deletionAdapterOfEcuCommand;

    /**
     * Shared statement reused between calls to deleteAll; acquire and release must be paired.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public EcuCommandRecordDaoImpl(RoomDatabase db) {
        this.__db = db;
        __insertionAdapterOfEcuCommand = new EntityInsertionAdapter<EcuCommand>(db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `ecu_command` (`shared_device_id`,`encoded_command`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, EcuCommand value) {
                stmt.bindString(1, value.getSharedDeviceId());
                stmt.bindString(2, value.getEncodedCommand());
            }
        };
        __deletionAdapterOfEcuCommand = new EntityDeletionOrUpdateAdapter<EcuCommand>(db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `ecu_command` WHERE `shared_device_id` = ? AND `encoded_command` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, EcuCommand value) {
                stmt.bindString(1, value.getSharedDeviceId());
                stmt.bindString(2, value.getEncodedCommand());
            }
        };
        __preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM ecu_command";
            }
        };
    }

    @Override
    public void insert(EcuCommand... ecuCommands) {
        // Throws if called from inside a suspending Room transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfEcuCommand.insert(ecuCommands);
            // Without this mark endTransaction rolls back, so an exception from any one insert
            // leaves none stored.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(EcuCommand... ecuCommands) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the delete once per command; a command with no matching row is
            // skipped without error.
            __deletionAdapterOfEcuCommand.handleMultiple(ecuCommands);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released only after the transaction ends, so the next deleteAll can reuse the
            // statement.
            __preparedStmtOfDeleteAll.release(stmt);
        }
    }

    @Override
    public List<EcuCommand> getAll() {
        // Zero bind arguments, since the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ecu_command", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up once; a missing column throws IllegalArgumentException
            // before any row is read.
            final int _cursorIndexOfSharedDeviceId = _cursor.getColumnIndexOrThrow("shared_device_id");
            final int _cursorIndexOfEncodedCommand = _cursor.getColumnIndexOrThrow("encoded_command");
            // Sized from the row count; an empty table gives an empty list, not null.
            final List<EcuCommand> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new EcuCommand(_cursor.getString(_cursorIndexOfSharedDeviceId), _cursor.getString(_cursorIndexOfEncodedCommand)));
            }
            return _result;
        } finally {
            // Done in finally so the cursor and pooled statement are freed even when reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }
}
