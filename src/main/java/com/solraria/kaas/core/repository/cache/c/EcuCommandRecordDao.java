/*
 * Declares the Room queries on the ecu_command table, which EcuCommandRecordDaoImpl implements and
 * EcuCommandCache calls.
 */
package com.solraria.kaas.core.repository.cache.c;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.solraria.kaas.core.repository.entity.EcuCommand;

import java.util.List;

/**
 * Data access object of the ECU commands waiting to reach the backend.
 */
@Dao
public interface EcuCommandRecordDao {

    /**
     * A new row that clashes with a unique key replaces the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EcuCommand... ecuCommands);

    @Delete
    void delete(EcuCommand... ecuCommands);

    @Query("DELETE FROM ecu_command")
    void deleteAll();

    @Query("SELECT * FROM ecu_command")
    List<EcuCommand> getAll();
}
