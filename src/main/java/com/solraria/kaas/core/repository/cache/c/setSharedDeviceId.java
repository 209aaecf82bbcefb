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
public interface setSharedDeviceId {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void setEncodedCommand(EcuMessage... entities);

    @Delete
    void setSharedDeviceId(EcuMessage... entities);

    @Query("DELETE FROM ecu_message")
    void setEncodedCommand();

    @Query("SELECT * FROM ecu_message")
    Flowable<List<EcuMessage>> getSharedDeviceId();

    @Query("SELECT * FROM ecu_message WHERE shared_device_id = ?")
    Flowable<List<EcuMessage>> setEncodedCommand(String sharedDeviceId);
}
