/*
 * Copies each SDK command's shared device id and encoded command into a new EcuCommand, keeping
 * the list order.
 */
package com.solraria.kaas.core.repository.mapper;

import com.solraria.kaas.core.EcuCommandPrivate;
import com.solraria.kaas.core.repository.entity.EcuCommand;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Maps the SDK's ECU commands to the entities the cache stores.
 */
public final class EcuCommandPrivateDataMapper {

    @Inject
    public EcuCommandPrivateDataMapper() {
    }

    public List<EcuCommand> transform(List<EcuCommandPrivate> ecuCommands) {
        // An empty list gives an empty result; duplicate pairs are not merged here even though
        // they map to the same ecu_command primary key.
        List<EcuCommand> entities = new ArrayList<>(ecuCommands.size());
        for (EcuCommandPrivate ecuCommand : ecuCommands) {
            entities.add(new EcuCommand(ecuCommand.getSharedDeviceId(), ecuCommand.getEncodedCommand()));
        }
        return entities;
    }
}
