/*
 * Tears down an SDK session: it first asks the vehicle to disconnect, then evicts the cached
 * virtual keys, ECU messages and ECU commands, resets the security controller and clears the
 * session state and stored credentials. It emits true once that clear-out has run. Callers reach
 * it through the base class's asSingle, which runs it on the call executor and logs the outcome.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.core.repository.EcuCommandRepository;
import com.solraria.kaas.core.repository.EcuMessageRepository;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.core.security.SecurityController;

import io.reactivex.Single;

import javax.inject.Inject;

public class CloseSession extends ConnectionOperation<Boolean, Object> {

    private final SecurityController securityController;
    private final VirtualKeyRepository virtualKeyRepository;
    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final com.solraria.kaas.library.c.SessionCredentials credentials;
    private final EcuMessageRepository ecuMessageRepository;
    private final EcuCommandRepository ecuCommandRepository;
    private final DisconnectVehicle disconnectVehicle;

    @Inject
    public CloseSession(com.solraria.kaas.library.d.CallExecutor executor,
                        com.solraria.kaas.library.KAAS$1 kaas,
                        SecurityController securityController,
                        VirtualKeyRepository virtualKeyRepository,
                        com.solraria.kaas.library.c.SessionState sessionState,
                        com.solraria.kaas.library.c.SessionCredentials credentials,
                        EcuMessageRepository ecuMessageRepository,
                        EcuCommandRepository ecuCommandRepository,
                        DisconnectVehicle disconnectVehicle) {
        // Built without a session handler, so an unauthorized error raised while closing is passed
        // on as it is rather than starting another close.
        super(executor);
        this.securityController = securityController;
        this.virtualKeyRepository = virtualKeyRepository;
        this.sessionState = sessionState;
        this.credentials = credentials;
        this.ecuMessageRepository = ecuMessageRepository;
        this.ecuCommandRepository = ecuCommandRepository;
        this.disconnectVehicle = disconnectVehicle;
    }

    @Override
    protected final Single<Boolean> execute(Object param) {
        // A failed disconnect does not prevent the session from being cleared
        return disconnectVehicle.execute(null)
                .onErrorResumeNext(Single.just(true))
                .flatMap(__ -> {
                    // If any evict or clear step throws, the later steps are skipped and the
                    // Single ends with that error instead of true.
                    virtualKeyRepository.evictAll();
                    ecuMessageRepository.evictAll();
                    ecuCommandRepository.evictAll();
                    securityController.reset();
                    sessionState.clear();
                    credentials.clear();
                    return Single.just(true);
                });

    }

    @Override
    protected final String tag() {
        // Used by the base class as the log tag for this operation's success, error and abort
        // lines.
        return CloseSession.class.getSimpleName();
    }
}
