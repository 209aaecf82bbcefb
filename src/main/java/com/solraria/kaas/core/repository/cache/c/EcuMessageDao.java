/*
 * Declares the Room queries for the ecu_message table: batch insert and delete, emptying the
 * table, and two Flowable reads that emit again whenever the table changes.
 */
package com.solraria.kaas.core.repository.cache.c;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.solraria.kaas.core.repository.entity.EcuMessage;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Data access object of the ECU messages.
 */
@Dao
public interface EcuMessageDao {

    /**
     * A message whose id is already stored is skipped, and the stored row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(EcuMessage... entities);

    @Delete
    void delete(EcuMessage... entities);

    @Query("DELETE FROM ecu_message")
    void deleteAll();

    @Query("SELECT * FROM ecu_message")
    Flowable<List<EcuMessage>> getAll();

    @Query("SELECT * FROM ecu_message WHERE shared_device_id = ?")
    Flowable<List<EcuMessage>> getBySharedDeviceId(String sharedDeviceId);
}
