/*
 * The outcomes onto which SecureCommandSender maps answers, write failures and timeouts.
 */
package com.solraria.kaas.library.external;

public enum CommandResult {
    SUCCESSFUL,
    NOT_ALLOWED,
    FAILED,
    TIMEOUT,
    SESSION_CLOSED
}
