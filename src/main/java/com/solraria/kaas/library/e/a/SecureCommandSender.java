/*
 * Sends a command over the secure session and turns the first relevant event into a CommandResult.
 * That event is a decrypted answer whose first byte matches the command, or a failed write. A
 * matching answer {0x01, 0x00} to command {0x01} gives SUCCESSFUL, {0x01, 0x01} gives NOT_ALLOWED
 * and {0x01, 0x07} gives FAILED. Silence past the timeout gives TIMEOUT.
 */
package com.solraria.kaas.library.e.a;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.core.security.UnencryptedData;
import com.solraria.kaas.library.external.CommandResult;
import com.solraria.kaas.library.internal.e.CommandResultParser;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends one command through the secure session and waits, up to timeout seconds, for the vehicle's
 * answer: the command byte followed by its result code.
 */
public final class SecureCommandSender implements Function<VirtualKeyPrivate, SingleSource<CommandResult>>, CommandResultParser {

    /**
     * Counted in seconds, as applied in apply().
     */
    private final int timeout;
    /**
     * Must hold at least one byte, because the answer filter reads command[0].
     */
    private final byte[] command;
    private final SecurityController securityController;

    public SecureCommandSender(int timeout, byte[] command, SecurityController securityController) {
        this.timeout = timeout;
        this.command = command;
        this.securityController = securityController;
    }

    @Override
    public SingleSource<CommandResult> apply(VirtualKeyPrivate virtualKey) {
        // The answer stream is hot, so it is subscribed before the command is written.
        Flowable<CommandResult> answer = securityController.tlsDataReceived()
                .map(UnencryptedData::getData)
                .filter(data -> data.length >= 2 && data[0] == command[0])
                .concatMapSingle(data -> toCommandResult(data[1], Arrays.copyOfRange(data, 2, data.length)));
        // A successful write adds no item, so the answer stream decides; a closed TLS session maps
        // to SESSION_CLOSED and any other write result to FAILED.
        Flowable<CommandResult> written = securityController.tlsWriteData(command)
                .toFlowable()
                .concatMap(result -> {
                    switch (result) {
                        case SUCCESSFUL:
                            return Flowable.empty();
                        case TLS_SESSION_CLOSED:
                            return Flowable.just(CommandResult.SESSION_CLOSED);
                        default:
                            return Flowable.just(CommandResult.FAILED);
                    }
                });
        // The first item from either stream ends both subscriptions. If both complete without an
        // item, firstOrError's NoSuchElementException passes through, and only a TimeoutException
        // becomes TIMEOUT.
        return Flowable.merge(answer, written)
                .firstOrError()
                .timeout(timeout, TimeUnit.SECONDS)
                .onErrorResumeNext(throwable -> throwable instanceof TimeoutException
                        ? Single.just(CommandResult.TIMEOUT)
                        : Single.error(throwable));
    }

    /**
     * The state is the answer's second byte widened to int, so values from 0x80 arrive negative
     * and fall to FAILED; additionalData is ignored.
     */
    @Override
    public Single<CommandResult> toCommandResult(int state, byte[] additionalData) {
        switch (state) {
            case 0:
                return Single.just(CommandResult.SUCCESSFUL);
            case 1:
                return Single.just(CommandResult.NOT_ALLOWED);
            default:
                return Single.just(CommandResult.FAILED);
        }
    }
}
