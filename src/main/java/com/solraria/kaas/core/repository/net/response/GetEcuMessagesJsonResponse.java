package com.solraria.kaas.core.repository.net.response;

import com.solraria.kaas.core.repository.net.pojo.EcuMessageJson;

import java.util.List;

/**
 * The ECU messages of the shared devices asked for.
 */
public final class GetEcuMessagesJsonResponse {

    private List<EcuMessageJson> ecuMessages;

    public List<EcuMessageJson> getEcuMessages() {
        return ecuMessages;
    }
}
