/*
 * Sends one command to the vehicle of the selected virtual key and returns the CommandResult.
 * execute() checks the session, gets the selected key, and runs it through
 * ConnectedDeviceGuard.requireConnected. It then hands the key to a SecureCommandSender built with
 * the timeout, the command bytes and the SecurityController. Like ScanVehicle, it logs the elapsed
 * time from subscription to success.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.library.exception.SessionClosedException;
import timber.log.Timber;

import io.reactivex.Single;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class SendCommand extends ConnectionOperation<com.solraria.kaas.library.external.CommandResult, SendCommand.Params> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    private final SecurityController securityController;
    private final KaasBleClient bleClient;

    @Inject
    public SendCommand(com.solraria.kaas.library.d.CallExecutor executor,
                       com.solraria.kaas.library.KAAS$1 kaas,
                       com.solraria.kaas.library.c.SessionState sessionState,
                       com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource,
                       SecurityController securityController,
                       KaasBleClient bleClient) {
        super(executor);
        this.sessionState = sessionState;
        this.virtualKeySource = virtualKeySource;
        this.securityController = securityController;
        this.bleClient = bleClient;
    }

    @Override
    protected final Single<com.solraria.kaas.library.external.CommandResult> execute(Params params) {
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            // A closed session fails at once with SessionClosedException, before the key lookup or
            // any sending.
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }
        // Set on subscription and read on success. There is one reference per execute() call, so
        // re-subscribing the returned Single overwrites it.
        AtomicReference<DateTime> startDate = new AtomicReference<>();
        return virtualKeySource.selectedVirtualKey()
                .flatMap(com.solraria.kaas.library.e.a.ConnectedDeviceGuard.requireConnected(bleClient))
                .flatMap(new com.solraria.kaas.library.e.a.SecureCommandSender(params.timeout, new byte[]{params.command.getValue()}, securityController))
                .doOnSubscribe(__ -> startDate.set(new DateTime()))
                .doOnSuccess(__ -> Timber.d("[SPEED] [SEND COMMAND] [%s]", Utils.parseToIntervalTime(startDate.get(), new DateTime())));
    }

    @Override
    protected final String tag() {
        return SendCommand.class.getSimpleName();
    }

    public static final class Params {
        /**
         * Passed unchanged to SecureCommandSender, which decides its unit.
         */
        private final int timeout;
        private final com.solraria.kaas.library.external.Command command;

        private Params(com.solraria.kaas.library.external.Command command, int timeout) {
            this.command = command;
            this.timeout = timeout;
        }

        /**
         * The argument order is command first, then timeout, matching the private constructor.
         */
        public static Params of(com.solraria.kaas.library.external.Command command, int timeout) {
            return new Params(command, timeout);
        }

        @Override
        public final String toString() {
            // toString calls command.toString(), so a Params built with a null command throws
            // here.
            return "Params{" +
                    "timeout=" + timeout +
                    ", command=" + command.toString() +
                    '}';
        }
    }
}
