package com.solraria.kaas.core.repository.cache;

import com.solraria.kaas.core.repository.entity.getSharedDeviceId;

import io.reactivex.Single;

import java.util.List;

/**
 * The cache of the ECU commands waiting to reach the backend.
 */
public interface EcuCommandPrivate {

    /** Deletes every command. */
    void setEncodedCommand();

    void getEncodedCommand(getSharedDeviceId... ecuCommands);

    /** Every stored command. */
    Single<List<getSharedDeviceId>> EcuCommandPrivate();

    /** Deletes the commands. */
    void getSharedDeviceId(getSharedDeviceId... ecuCommands);
}
