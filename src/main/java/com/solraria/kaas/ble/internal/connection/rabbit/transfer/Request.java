/*
 * Builder collects the URI, method and timeout into a Request whose fields cannot be reassigned;
 * get and post both set the same payload field, so whichever is called last decides the method.
 */
package com.solraria.kaas.ble.internal.connection.rabbit.transfer;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * A GET, or a POST with a payload, on a device resource, answered within its timeout (10 seconds
 * unless set).
 */
public final class Request {

    private final URI uri;
    private final byte[] payload;
    private final long timeoutMillis;

    private Request(URI uri, byte[] payload, long timeoutMillis) {
        this.uri = uri;
        this.payload = payload;
        this.timeoutMillis = timeoutMillis;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * The POST payload, or null for a GET.
     */
    public byte[] getPayload() {
        return payload;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public static final class Builder {

        private final URI uri;
        private byte[] payload;
        /**
         * Default in milliseconds, used when timeout is never called.
         */
        private long timeoutMillis = 10000;

        public Builder(URI uri) {
            this.uri = uri;
        }

        public Builder get() {
            payload = null;
            return this;
        }

        public Builder post(byte[] payload) {
            // post(null) leaves the request a GET.
            this.payload = payload;
            return this;
        }

        public Builder timeout(long timeout, TimeUnit timeUnit) {
            // TimeUnit truncates finer units and saturates on overflow: timeout(30, SECONDS) gives
            // 30000, timeout(500, MICROSECONDS) gives 0.
            timeoutMillis = timeUnit.toMillis(timeout);
            return this;
        }

        public Request build() {
            return new Request(uri, payload, timeoutMillis);
        }
    }
}
