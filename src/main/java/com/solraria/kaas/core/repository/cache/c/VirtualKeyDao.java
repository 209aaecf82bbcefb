/*
 * Declares Room access to the virtual_key table, whose rows are keyed by the id together with the
 * online flag. It offers a Flowable of all keys, blocking lookups, single-row insert and update,
 * and batch delete. It also has a combined delete-then-store that runs in one transaction.
 */
package com.solraria.kaas.core.repository.cache.c;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.solraria.kaas.core.repository.entity.VirtualKey;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Data access object of the virtual keys.
 */
@Dao
public interface VirtualKeyDao {

    @Query("SELECT * FROM virtual_key")
    Flowable<List<VirtualKey>> getAll();

    /**
     * Returns a list because the same id can be stored twice, once for each online flag value.
     */
    @Query("SELECT * FROM virtual_key WHERE id = ?")
    List<VirtualKey> getById(String id);

    @Query("SELECT * FROM virtual_key WHERE id = ? AND flag_client_device_public_key_online = ?")
    VirtualKey getByIdAndOnlineFlag(String id, boolean flagClientDevicePublicKeyOnline);

    /**
     * A row with the same id and online flag is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VirtualKey virtualKey);

    @Update
    void update(VirtualKey virtualKey);

    @Delete
    void delete(VirtualKey... virtualKeys);

    /** Deletes deletedKeys and stores (inserts or replaces) savedKeys, in one transaction. */
    @Transaction
    void deleteAndInsert(List<VirtualKey> deletedKeys, List<VirtualKey> savedKeys);

    @Query("DELETE FROM virtual_key")
    void deleteAll();
}
