/*
 * Holds the list of virtual keys from the backend's answer. The list stays null if deserialization
 * doesn't set it.
 */
package com.solraria.kaas.core.repository.net.response;

import com.solraria.kaas.core.repository.net.pojo.VirtualKeyJson;

import java.util.List;

/**
 * The session's virtual keys.
 */
public final class GetVirtualKeysJsonResponse {

    private List<VirtualKeyJson> virtualKeys;

    public List<VirtualKeyJson> getVirtualKeys() {
        return virtualKeys;
    }
}
