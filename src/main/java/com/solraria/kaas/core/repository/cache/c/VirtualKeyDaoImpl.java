/*
 * Implements the virtual key queries on a Room database. Writes go through objects built once in
 * the constructor: an insertion adapter, a deletion adapter and an update adapter, plus a shared
 * DELETE statement. The deletion and update adapters match rows on the id and online-flag pair,
 * and each write runs in its own transaction. Every read goes through one cursor mapper, query,
 * which getAll's Flowable reruns on each virtual_key change and which the blocking lookups call
 * once. Insert and update both bind the fourteen columns through bindVirtualKey, in COLUMNS order.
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

import com.solraria.kaas.core.repository.entity.VirtualKey;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * Room database implementation for {@link VirtualKeyDao}
 */
public final class VirtualKeyDaoImpl implements VirtualKeyDao {

    /**
     * The fourteen column names in bind order. Both the INSERT and the UPDATE SQL are built from
     * this string, so a new column means changing it, the placeholder count and the bind positions
     * together.
     */
    private static final String COLUMNS = "`id`,`serial_number`,`interval_start_date`,`interval_end_date`,`shared_device_id`,`bluetooth_name`,`shared_device_public_key`,`shared_device_module_type`,`slot_id`,`ecu_message_version`,`flag_client_device_public_key_online`,`client_device_actions_allowed`,`client_device_number_of_actions_allowed`,`signature_middleware`";

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<VirtualKey> __insertionAdapterOfVirtualKey;

    private final EntityDeletionOrUpdateAdapter<VirtualKey> __deletionAdapterOfVirtualKey;

    private final EntityDeletionOrUpdateAdapter<VirtualKey> __updateAdapterOfVirtualKey;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public VirtualKeyDaoImpl(RoomDatabase db) {
        this.__db = db;
        __insertionAdapterOfVirtualKey = new EntityInsertionAdapter<VirtualKey>(db) {
            @Override
            protected String createQuery() {
                // Fourteen placeholders, one for each entry in COLUMNS. With OR REPLACE, a row
                // with the same id and flag overwrites the stored one, while the same id with the
                // other flag value becomes a second row.
                return "INSERT OR REPLACE INTO `virtual_key` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, VirtualKey value) {
                bindVirtualKey(stmt, value);
            }
        };
        __deletionAdapterOfVirtualKey = new EntityDeletionOrUpdateAdapter<VirtualKey>(db) {
            @Override
            protected String createQuery() {
                // Both key parts must match, so deleting id "k" with flag true leaves a stored row
                // "k" with flag false in place.
                return "DELETE FROM `virtual_key` WHERE `id` = ? AND `flag_client_device_public_key_online` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, VirtualKey value) {
                stmt.bindString(1, value.getId());
                stmt.bindLong(2, value.isFlagClientDevicePublicKeyOnline() ? 1 : 0);
            }
        };
        __updateAdapterOfVirtualKey = new EntityDeletionOrUpdateAdapter<VirtualKey>(db) {
            @Override
            protected String createQuery() {
                // The replace turns each separator into an assignment, so "`id`,`serial_number`"
                // becomes "`id` = ?,`serial_number`", and the appended " = ?" completes the last
                // column. This gives placeholders 1 to 14 for the new values and 15 and 16 for the
                // WHERE clause.
                return "UPDATE OR ABORT `virtual_key` SET " + COLUMNS.replace("`,", "` = ?,") + " = ? WHERE `id` = ? AND `flag_client_device_public_key_online` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, VirtualKey value) {
                bindVirtualKey(stmt, value);
                stmt.bindString(15, value.getId());
                // The WHERE values come from the same object as the SET values, so an update can
                // never move a row to a new id or flag. An object whose key pair is not stored
                // matches no row.
                stmt.bindLong(16, value.isFlagClientDevicePublicKeyOnline() ? 1 : 0);
            }
        };
        __preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM virtual_key";
            }
        };
    }

    @Override
    public Flowable<List<VirtualKey>> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM virtual_key", 0);
        // Runs outside a transaction. Each invalidation of virtual_key rereads the whole table and
        // emits it as a new list.
        return RxRoom.createFlowable(__db, false, new String[]{"virtual_key"}, () -> query(_statement, false));
    }

    @Override
    public List<VirtualKey> getById(String id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM virtual_key WHERE id = ?", 1);
        _statement.bindString(1, id);
        return query(_statement, true);
    }

    @Override
    public VirtualKey getByIdAndOnlineFlag(String id, boolean flagClientDevicePublicKeyOnline) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM virtual_key WHERE id = ? AND flag_client_device_public_key_online = ?", 2);
        _statement.bindString(1, id);
        _statement.bindLong(2, flagClientDevicePublicKeyOnline ? 1 : 0);
        final List<VirtualKey> _result = query(_statement, true);
        // The primary key is the id and flag pair, so at most one row matches. No match gives
        // null.
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public void insert(VirtualKey virtualKey) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfVirtualKey.insert(virtualKey);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(VirtualKey virtualKey) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The count returned by handle is dropped. When no row matches the id and flag,
            // nothing changes and no error is raised.
            __updateAdapterOfVirtualKey.handle(virtualKey);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(VirtualKey... virtualKeys) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // An empty array deletes nothing. A failure on any key rolls back the deletions
            // already made in this call.
            __deletionAdapterOfVirtualKey.handleMultiple(virtualKeys);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAndInsert(List<VirtualKey> deletedKeys, List<VirtualKey> savedKeys) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletions run before insertions, so a key that is in both lists ends up stored. An
            // exception in either step rolls back both steps and leaves the table as it was.
            __deletionAdapterOfVirtualKey.handleMultiple(deletedKeys);
            __insertionAdapterOfVirtualKey.insert(savedKeys);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after it ends, so it goes
        // back to the pool even when the delete throws.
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

    /**
     * Reads every row of the query. A one-shot query is released here; the Flowable's query stays
     * for its next run.
     */
    private List<VirtualKey> query(RoomSQLiteQuery statement, boolean release) {
        // This check also runs on every Flowable rerun, not only on the blocking lookups.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, statement, false, null);
        try {
            // The list is sized from the row count, so no rows give an empty list, which
            // getByIdAndOnlineFlag turns into null.
            final List<VirtualKey> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final VirtualKey _item = new VirtualKey();
                // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so a
                // result that lacks any mapped column fails the whole read.
                _item.setId(_cursor.getString(_cursor.getColumnIndexOrThrow("id")));
                _item.setSerialNumber(_cursor.getLong(_cursor.getColumnIndexOrThrow("serial_number")));
                _item.setIntervalStartDate(_cursor.getLong(_cursor.getColumnIndexOrThrow("interval_start_date")));
                _item.setIntervalEndDate(_cursor.getLong(_cursor.getColumnIndexOrThrow("interval_end_date")));
                _item.setSharedDeviceId(_cursor.getString(_cursor.getColumnIndexOrThrow("shared_device_id")));
                _item.setBluetoothName(_cursor.getString(_cursor.getColumnIndexOrThrow("bluetooth_name")));
                _item.setSharedDevicePublicKey(_cursor.getString(_cursor.getColumnIndexOrThrow("shared_device_public_key")));
                _item.setSharedDeviceModuleType(_cursor.getString(_cursor.getColumnIndexOrThrow("shared_device_module_type")));
                final int _slotId = _cursor.getColumnIndexOrThrow("slot_id");
                // The two nullable integer columns go through isNull so that SQL NULL becomes a
                // null Integer, where getInt alone would give 0.
                _item.setSlotId(_cursor.isNull(_slotId) ? null : _cursor.getInt(_slotId));
                final int _version = _cursor.getColumnIndexOrThrow("ecu_message_version");
                _item.setEcuMessageVersion(_cursor.isNull(_version) ? null : _cursor.getInt(_version));
                // The binders store 1 or 0 here, and any non-zero value reads back as true.
                _item.setFlagClientDevicePublicKeyOnline(_cursor.getInt(_cursor.getColumnIndexOrThrow("flag_client_device_public_key_online")) != 0);
                _item.setClientDeviceActionsAllowed(_cursor.getString(_cursor.getColumnIndexOrThrow("client_device_actions_allowed")));
                _item.setClientDeviceNumberOfActionsAllowed(_cursor.getInt(_cursor.getColumnIndexOrThrow("client_device_number_of_actions_allowed")));
                _item.setSignatureMiddleware(_cursor.getString(_cursor.getColumnIndexOrThrow("signature_middleware")));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The statement is released only after the cursor is closed, and only for one-shot
            // lookups.
            if (release) {
                statement.release();
            }
        }
    }

    /**
     * Fills positions 1 to 14 in COLUMNS order for both the insert and update adapters. The update
     * then adds positions 15 and 16 after these.
     */
    private static void bindVirtualKey(SupportSQLiteStatement stmt, VirtualKey value) {
        stmt.bindString(1, value.getId());
        stmt.bindLong(2, value.getSerialNumber());
        stmt.bindLong(3, value.getIntervalStartDate());
        stmt.bindLong(4, value.getIntervalEndDate());
        bindNullable(stmt, 5, value.getSharedDeviceId());
        bindNullable(stmt, 6, value.getBluetoothName());
        bindNullable(stmt, 7, value.getSharedDevicePublicKey());
        bindNullable(stmt, 8, value.getSharedDeviceModuleType());
        bindNullable(stmt, 9, value.getSlotId());
        bindNullable(stmt, 10, value.getVirtualKeyVersion());
        // true is stored as 1 and false as 0, the same encoding the delete, update and lookup
        // bindings use for the key's flag.
        stmt.bindLong(11, value.isFlagClientDevicePublicKeyOnline() ? 1 : 0);
        bindNullable(stmt, 12, value.getClientDeviceActionsAllowed());
        stmt.bindLong(13, value.getClientDeviceNumberOfActionsAllowed());
        bindNullable(stmt, 14, value.getSignatureMiddleware());
    }

    /**
     * Null binds SQL NULL and an Integer binds as a long. Any other value is cast to String, so an
     * argument of another type throws ClassCastException.
     */
    private static void bindNullable(SupportSQLiteStatement stmt, int index, Object value) {
        if (value == null) {
            stmt.bindNull(index);
        } else if (value instanceof Integer) {
            stmt.bindLong(index, (Integer) value);
        } else {
            stmt.bindString(index, (String) value);
        }
    }
}
