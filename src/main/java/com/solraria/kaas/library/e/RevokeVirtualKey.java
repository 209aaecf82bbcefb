/*
 * Revokes one virtual key through the repository, but only while the SDK session is open, and
 * turns the repository's outcome into the public revocation result. The executor and the
 * CloseSession use case go only to the ConnectionOperation base class. The SESSION_OPEN flag in
 * SessionState decides whether any request is made.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.external.RevokeVirtualKeyRequest;
import com.solraria.kaas.library.external.RevokeVirtualKeyResult;

import io.reactivex.Single;

import javax.inject.Inject;

public class RevokeVirtualKey extends ConnectionOperation<RevokeVirtualKeyResult, RevokeVirtualKeyRequest> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final VirtualKeyRepository repository;

    @Inject
    public RevokeVirtualKey(com.solraria.kaas.library.d.CallExecutor executor,
                        com.solraria.kaas.library.KAAS$1 kaas,
                        com.solraria.kaas.library.c.SessionState sessionState,
                        VirtualKeyRepository virtualKeyRepository,
                        CloseSession closeSession) {
        super(executor, closeSession);
        this.sessionState = sessionState;
        this.repository = virtualKeyRepository;
    }

    /**
     * When the flag is unset, this fails at once with SessionClosedException and makes no
     * repository call. isFlagSet reads false for a missing entry, so the flag is also unset after
     * SessionState.clear.
     */
    @Override
    protected final Single<RevokeVirtualKeyResult> execute(RevokeVirtualKeyRequest params) {
        // check if session is open
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            // KAAS#openSession is not called
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        } else {
            // Only the key id from the public request goes into the repository request.
            RevokeVirtualKeyJsonRequest repositoryRequest = new RevokeVirtualKeyJsonRequest.Builder(params.getId()).build();
            return repository.revokeVirtualKey(repositoryRequest).map(result -> {
                // SUCCESSFUL maps to OK, and every other repository outcome maps to
                // REVOCATION_FAILED. An error signalled by the repository Single skips this map
                // and reaches the subscriber unchanged.
                switch (result) {
                    case SUCCESSFUL:
                        return RevokeVirtualKeyResult.OK;
                    default:
                        return RevokeVirtualKeyResult.REVOCATION_FAILED;
                }
            });
        }
    }

    @Override
    protected final String tag() {
        return "RevokeVirtualKey";
    }
}
