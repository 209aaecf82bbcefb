package com.solraria.kaas.core.repository.cache.c;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solraria.kaas.core.repository.entity.EcuMessage;

/**
 * Inserts ECU message rows, for {@link EcuCommandDaoImpl}. A row already stored is kept as it is,
 * so that storing the same list again changes nothing and wakes no observer of the table.
 */
final class EcuMessageInsertionAdapter extends EntityInsertionAdapter<EcuMessage> {

    EcuMessageInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    protected String createQuery() {
        return "INSERT OR IGNORE INTO `ecu_message` (`id`,`shared_device_id`,`serial_number`,`encoded_message`) VALUES (?,?,?,?)";
    }

    @Override
    protected void bind(SupportSQLiteStatement stmt, EcuMessage value) {
        stmt.bindLong(1, value.getId());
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
