package com.solraria.kaas.library.internal.session;

/**
 * What the backend's session response token carries, as JSON.
 */
public final class SessionResponseTokenJson {
    public ClearTextMessage clearTextMessage;
    public String backendPublicKey;

    /**
     * Where and how the SDK reaches the backend for this session.
     */
    public static final class ClearTextMessage {
        public String url;
        public String apiKey;
        public String secretKey;
    }
}
