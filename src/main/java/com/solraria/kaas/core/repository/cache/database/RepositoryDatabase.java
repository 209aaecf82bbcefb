/*
 * Declares the Room database for virtual keys, ECU messages and ECU commands at schema version 1,
 * with no exported schema. Its abstract accessors each hand out the DAO for one table.
 */
package com.solraria.kaas.core.repository.cache.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.solraria.kaas.core.repository.cache.c.EcuCommandRecordDao;
import com.solraria.kaas.core.repository.cache.c.VirtualKeyDao;
import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.entity.EcuCommand;

/**
 * The repository's Room database: virtual keys, ECU messages and pending ECU commands.
 */
@Database(entities = {VirtualKey.class, EcuMessage.class, EcuCommand.class}, version = 1, exportSchema = false)
public abstract class RepositoryDatabase extends RoomDatabase {

    /** The virtual key dao. */
    public abstract VirtualKeyDao virtualKeyDao();

    // Gives the DAO whose Flowables watch the ecu_message table.
    public abstract com.solraria.kaas.core.repository.cache.c.EcuMessageDao ecuMessageDao();

    // Gives the DAO for the ecu_command table.
    public abstract EcuCommandRecordDao ecuCommandDao();
}
