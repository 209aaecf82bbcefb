package com.solraria.kaas.core.repository.cache.c;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solraria.kaas.core.repository.entity.EcuMessage;

/**
 * Deletes ECU message rows by id, for {@link EcuCommandDaoImpl}.
 */
final class EcuMessageDeletionAdapter extends EntityDeletionOrUpdateAdapter<EcuMessage> {

    EcuMessageDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    protected String createQuery() {
        return "DELETE FROM `ecu_message` WHERE `id` = ?";
    }

    @Override
    protected void bind(SupportSQLiteStatement stmt, EcuMessage value) {
        stmt.bindLong(1, value.getId());
    }
}
