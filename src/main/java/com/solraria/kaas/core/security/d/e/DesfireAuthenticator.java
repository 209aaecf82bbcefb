package com.solraria.kaas.core.security.d.e;

import com.solraria.kaas.core.security.DesfireAuthenticationState;
import com.solraria.kaas.core.security.DesfireCommunication;

import io.reactivex.Single;

/**
 * Desfire card authentication.
 */
public interface DesfireAuthenticator {

    /** Authenticates with the card's public key, own private key and a diversification key. */
    Single<DesfireAuthenticationState> authenticate(byte[] cardPublicKey, byte[] privateKey,
                                                         byte[] diversificationKey, DesfireCommunication communication);

    /** Ends the authentication. */
    void endAuthentication();
}
