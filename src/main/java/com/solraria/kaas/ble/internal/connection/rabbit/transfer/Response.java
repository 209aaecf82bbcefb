package com.solraria.kaas.ble.internal.connection.rabbit.transfer;

import com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError;

/**
 * The device's answer to a request, or a resource it notified.
 */
public final class Response {

    private final SegProtocolError errorCode;
    private final byte[] content;
    private final String resource;

    public Response(SegProtocolError errorCode, byte[] content, String resource) {
        this.errorCode = errorCode;
        this.content = content;
        this.resource = resource;
    }

    public SegProtocolError getErrorCode() {
        return errorCode;
    }

    /**
     * The content, null when the request timed out.
     */
    public byte[] getContent() {
        return content;
    }

    public String getResource() {
        return resource;
    }
}
