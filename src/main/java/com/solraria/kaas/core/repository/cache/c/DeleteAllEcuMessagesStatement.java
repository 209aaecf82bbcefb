package com.solraria.kaas.core.repository.cache.c;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Empties the ECU message table, for {@link EcuCommandDaoImpl}.
 */
final class DeleteAllEcuMessagesStatement extends SharedSQLiteStatement {

    DeleteAllEcuMessagesStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    protected String createQuery() {
        return "DELETE FROM ecu_message";
    }
}
