/*
 * Immutable request holding either a key object or a key id, chosen by the constructor, with the
 * other field left null.
 */
package com.solraria.kaas.library.external;

/**
 * Names the key to select, by the key itself or by its id.
 */
public final class SelectVirtualKeyRequest {

    private final VirtualKey virtualKey;
    private final String virtualKeyId;

    /**
     * A null argument leaves both fields null, so neither form is present.
     */
    public SelectVirtualKeyRequest(VirtualKey virtualKey) {
        this.virtualKey = virtualKey;
        this.virtualKeyId = null;
    }

    public SelectVirtualKeyRequest(String virtualKeyId) {
        this.virtualKey = null;
        this.virtualKeyId = virtualKeyId;
    }

    public VirtualKey getVirtualKey() {
        return virtualKey;
    }

    public String getVirtualKeyId() {
        return virtualKeyId;
    }

    @Override
    public String toString() {
        // A field that is null prints as "null", so the id form shows virtualKey=null.
        return "SelectVirtualKeyRequest{virtualKey=" + virtualKey + ", virtualKeyId='" + virtualKeyId + "'}";
    }
}
