package com.solraria.kaas.core.repository.net.response;

/**
 * The backend's public key, Base64 of its DER form.
 */
public final class GetMiddlewarePublicKeyJsonResponse {

    private String publicKey;

    public String getPublicKey() {
        return publicKey;
    }
}
