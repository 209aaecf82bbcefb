/*
 * Produces a new session request by first running CloseSession and only then asking the KAAS
 * operation for a request token. The offline-key flag it receives is passed through unchanged. A
 * failed close ends the chain with that error, and no token is requested.
 */
package com.solraria.kaas.library.e;

import io.reactivex.Single;

import javax.inject.Inject;

public class CreateSessionRequestToken
    extends ConnectionOperation
{
    /*===========================================================================
    | Member Variables
    ==========================================================================*/
    private final KAAS  getSessionToken;
    private final CloseSession closeSession;

    /*===========================================================================
    | Methods
    ==========================================================================*/
    /*===========================================================================
    | Public
    ==========================================================================*/

    /*---------------------------------------------------------------------------
    | Inherited
    --------------------------------------------------------------------------*/
    @Override
    protected final Single execute(Object o) {
        // The argument must be a Boolean, since the cast fails on any other type; null would fail
        // later when the token operation tests the flag.
        Boolean withOfflineKey = (Boolean) o;
        // flatMap fixes the order: the token request is not subscribed until the close emits, and
        // the value the close emits is ignored.
        return this.closeSession.execute(null).flatMap((s) ->
            this.getSessionToken.execute(withOfflineKey));
    }

    @Override
    protected final String tag() {
        return "CreateSessionRequestToken";
    }

    /*---------------------------------------------------------------------------
    | Constructor
    --------------------------------------------------------------------------*/
    @Inject
    public CreateSessionRequestToken(com.solraria.kaas.library.d.CallExecutor executor,
                              com.solraria.kaas.library.KAAS$1   kaas,
                             CloseSession closeSession,
                             KAAS getSessionToken)
    {
        super(executor);
        this.closeSession  = closeSession;
        this.getSessionToken         = getSessionToken;
    }
}
