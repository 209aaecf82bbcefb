/*
 * Stores and reads ECU message rows in the ecu_message table of a Room database. Each write
 * (insert, delete by id, delete all) runs in its own transaction on the shared RoomDatabase,
 * through one of three helper statements built once in the constructor. Each read returns an
 * RxJava Flowable that runs its query again whenever Room reports a change to ecu_message, and
 * maps each cursor row to a new EcuMessage. The two reads differ only in the WHERE clause and its
 * one bound argument.
 */
package com.solraria.kaas.core.repository.cache.c;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solraria.kaas.core.repository.entity.EcuMessage;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room database implementation for {@link EcuMessageDao}
 *
 */
public final class EcuMessageDaoImpl implements EcuMessageDao {

    /**
     * The shared database. Every public method checks its transaction state here, and every helper
     * statement is compiled against it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<EcuMessage> __insertionAdapterOfEcuMessage;

    private final EntityDeletionOrUpdateAdapter<EcuMessage> __deletionAdapterOfEcuMessage;

    /**
     * One shared statement for the delete-all query. deleteAll must acquire it and release it as a
     * pair, so that later calls can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * The helpers are built once per DAO and hold the database, so each write reuses the same SQL
     * text.
     */
    public EcuMessageDaoImpl(RoomDatabase db) {
        this.__db = db;
        __insertionAdapterOfEcuMessage = new EcuMessageInsertionAdapter(db);
        __deletionAdapterOfEcuMessage = new EcuMessageDeletionAdapter(db);
        __preparedStmtOfDeleteAll = new DeleteAllEcuMessagesStatement(db);
    }

    @Override
    public final void insert(final EcuMessage... entities) {
        // Room check that fails when the method is called from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Binds and runs the same insert statement once per entity. With zero entities the
            // transaction opens and commits with no row written.
            __insertionAdapterOfEcuMessage.insert(entities);
            __db.setTransactionSuccessful();
        } finally {
            // If any insert throws, setTransactionSuccessful was skipped and endTransaction rolls
            // back, so none of the entities from this call remain.
            __db.endTransaction();
        }
    }

    @Override
    public final void delete(final EcuMessage... entities) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletes each entity by its id alone. An id with no matching row removes nothing and
            // raises no error, and the returned count is discarded.
            __deletionAdapterOfEcuMessage.handleMultiple(entities);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public final void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after it ends in the
        // finally block, so it goes back to the shared slot even when the delete throws.
        final SupportSQLiteStatement stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(stmt);
        }
    }

    @Override
    public final Flowable<List<EcuMessage>> getAll() {
        // The query is acquired once per getAll call and reused by every rerun of the Callable, so
        // it must stay unreleased until finalize.
        final String _sql = "SELECT * FROM ecu_message";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The false argument runs the query outside a transaction. The table array names the table
        // whose invalidation makes Room call the Callable again.
        return RxRoom.createFlowable(__db, false, new String[]{"ecu_message"}, new Callable<List<EcuMessage>>() {
            @Override
            public final List<EcuMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // getColumnIndex returns -1 for an absent column. The matching field is then
                    // not set and keeps the default from new EcuMessage().
                    final int _cursorIndexOfId = _cursor.getColumnIndex("id");
                    final int _cursorIndexOfSharedDeviceId = _cursor.getColumnIndex("shared_device_id");
                    final int _cursorIndexOfSerialNumber = _cursor.getColumnIndex("serial_number");
                    final int _cursorIndexOfEncodedMessage = _cursor.getColumnIndex("encoded_message");
                    // The list is sized to the row count up front, so a query with no rows gives
                    // an empty list.
                    final List<EcuMessage> _result = new ArrayList<EcuMessage>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final EcuMessage _item;
                        _item = new EcuMessage();
                        final long _tmpId;
                        if (_cursorIndexOfId != -1) {
                            // Cursor.getLong on a NULL column returns 0, so a NULL id or serial
                            // number becomes 0 in the entity.
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                        }
                        final String _tmpSharedDeviceId;
                        if (_cursorIndexOfSharedDeviceId != -1) {
                            // getString returns null for a NULL column, and the entity receives
                            // that null.
                            _tmpSharedDeviceId = _cursor.getString(_cursorIndexOfSharedDeviceId);
                            _item.setSharedDeviceId(_tmpSharedDeviceId);
                        }
                        final long _tmpSerialNumber;
                        if (_cursorIndexOfSerialNumber != -1) {
                            _tmpSerialNumber = _cursor.getLong(_cursorIndexOfSerialNumber);
                            _item.setSerialNumber(_tmpSerialNumber);
                        }
                        final String _tmpEncodedMessage;
                        if (_cursorIndexOfEncodedMessage != -1) {
                            _tmpEncodedMessage = _cursor.getString(_cursorIndexOfEncodedMessage);
                            _item.setEncodedMessage(_tmpEncodedMessage);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even if mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected final void finalize() {
                // The pooled query is released only when the Callable is garbage collected,
                // because every table change reuses the same bound query.
                _statement.release();
            }
        });
    }

    @Override
    public final Flowable<List<EcuMessage>> getBySharedDeviceId(String showroomSharedDeviceId) {
        final String _sql = "SELECT * FROM ecu_message WHERE shared_device_id = ?";
        // One placeholder is bound. Index 1 is the first argument because SQLite arguments are
        // 1-based.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (showroomSharedDeviceId == null) {
            // A null argument binds SQL NULL. In SQL, shared_device_id = NULL is never true, so
            // the flowable then emits only empty lists.
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, showroomSharedDeviceId);
        }
        return RxRoom.createFlowable(__db, false, new String[]{"ecu_message"}, new Callable<List<EcuMessage>>() {
            @Override
            public final List<EcuMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndex("id");
                    final int _cursorIndexOfSharedDeviceId = _cursor.getColumnIndex("shared_device_id");
                    final int _cursorIndexOfSerialNumber = _cursor.getColumnIndex("serial_number");
                    final int _cursorIndexOfEncodedMessage = _cursor.getColumnIndex("encoded_message");
                    final List<EcuMessage> _result = new ArrayList<EcuMessage>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final EcuMessage _item;
                        _item = new EcuMessage();
                        final long _tmpId;
                        if (_cursorIndexOfId != -1) {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                        }
                        final String _tmpSharedDeviceId;
                        if (_cursorIndexOfSharedDeviceId != -1) {
                            _tmpSharedDeviceId = _cursor.getString(_cursorIndexOfSharedDeviceId);
                            _item.setSharedDeviceId(_tmpSharedDeviceId);
                        }
                        final long _tmpSerialNumber;
                        if (_cursorIndexOfSerialNumber != -1) {
                            _tmpSerialNumber = _cursor.getLong(_cursorIndexOfSerialNumber);
                            _item.setSerialNumber(_tmpSerialNumber);
                        }
                        final String _tmpEncodedMessage;
                        if (_cursorIndexOfEncodedMessage != -1) {
                            _tmpEncodedMessage = _cursor.getString(_cursorIndexOfEncodedMessage);
                            _item.setEncodedMessage(_tmpEncodedMessage);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected final void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Inserts ECU message rows. A row already stored is kept as it is,
     * so that storing the same list again changes nothing and wakes no observer of the table.
     */
    private static final class EcuMessageInsertionAdapter extends EntityInsertionAdapter<EcuMessage> {

        EcuMessageInsertionAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        protected String createQuery() {
            // Four placeholders matched by position to the four bind calls below. OR IGNORE makes
            // a row that breaks a table constraint get skipped instead of failing the batch.
            return "INSERT OR IGNORE INTO `ecu_message` (`id`,`shared_device_id`,`serial_number`,`encoded_message`) VALUES (?,?,?,?)";
        }

        @Override
        protected void bind(SupportSQLiteStatement stmt, EcuMessage value) {
            stmt.bindLong(1, value.getId());
            // Android's bindString rejects null, so null strings must go through bindNull to be
            // stored as SQL NULL.
            if (value.getSharedDeviceId() == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, value.getSharedDeviceId());
            }
            stmt.bindLong(3, value.getSerialNumber());
            if (value.getEncodedMessage() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, value.getEncodedMessage());
            }
        }
    }

    /**
     * Deletes ECU message rows by id.
     */
    private static final class EcuMessageDeletionAdapter extends EntityDeletionOrUpdateAdapter<EcuMessage> {

        EcuMessageDeletionAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        protected String createQuery() {
            // Only the id identifies the row, so an entity whose other fields differ from the
            // stored row still deletes it.
            return "DELETE FROM `ecu_message` WHERE `id` = ?";
        }

        @Override
        protected void bind(SupportSQLiteStatement stmt, EcuMessage value) {
            stmt.bindLong(1, value.getId());
        }
    }

    /**
     * Empties the ECU message table.
     */
    private static final class DeleteAllEcuMessagesStatement extends SharedSQLiteStatement {

        DeleteAllEcuMessagesStatement(RoomDatabase database) {
            super(database);
        }

        @Override
        protected String createQuery() {
            // No WHERE clause, so every row is removed whatever its shared device id.
            return "DELETE FROM ecu_message";
        }
    }
}
