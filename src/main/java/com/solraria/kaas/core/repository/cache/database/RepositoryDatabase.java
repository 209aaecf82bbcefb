package com.solraria.kaas.core.repository.cache.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.solraria.kaas.core.repository.cache.c.EcuCommandRecordDao;
import com.solraria.kaas.core.repository.cache.c.getEncodedCommand;
import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.entity.getSharedDeviceId;

/**
 * The repository's Room database: virtual keys, ECU messages and pending ECU commands.
 */
@Database(entities = {VirtualKey.class, EcuMessage.class, getSharedDeviceId.class}, version = 1, exportSchema = false)
public abstract class RepositoryDatabase extends RoomDatabase {

    /** The virtual key dao. */
    public abstract getEncodedCommand setSharedDeviceId();

    public abstract com.solraria.kaas.core.repository.cache.c.setSharedDeviceId ecuMessageDao();

    public abstract EcuCommandRecordDao ecuCommandDao();
}
