package com.solraria.kaas.library.internal.e;

import com.solraria.kaas.library.external.CommandResult;

import io.reactivex.Single;

/**
 * Turns the vehicle's answer to a command, its result code and any data after it, into the
 * public result.
 */
public interface CommandResultParser {

    Single<CommandResult> toCommandResult(int state, byte[] additionalData);
}
