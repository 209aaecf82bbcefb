package com.solraria.kaas.library.e;

import io.reactivex.Single;

import javax.inject.Inject;

/**
 * Creates a session request token; the input must be the Boolean withOfflineKey flag.
 */
public class CreateSessionRequestToken
    extends connectionStateChanged
{
    /*===========================================================================
    | Member Variables
    ==========================================================================*/
    private final KAAS  kaas;
    private final reactivex tokenSource;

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
    protected final Single Callable(Object o) {
        Boolean withOfflineKey = (Boolean) o;
        // The token source runs first with a null input and its value is discarded; its failure
        // stops the chain before any key work starts.
        return this.tokenSource.Callable(null).flatMap((s) ->
            this.kaas.Callable(withOfflineKey));
    }

    @Override
    protected final String getState() {
        return "CreateSessionRequestToken";
    }

    /*---------------------------------------------------------------------------
    | Constructor
    --------------------------------------------------------------------------*/
    @Inject
    public CreateSessionRequestToken(com.solraria.kaas.library.d.async dependencies,
                              com.solraria.kaas.library.KAAS$1   retryFunction,
                             reactivex tokenSource,
                             KAAS kaas)
    {
        super(dependencies);
        this.tokenSource  = tokenSource;
        this.kaas         = kaas;
    }
}
