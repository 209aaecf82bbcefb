/*
 * Turns a non-2xx Retrofit response into an exception inside an Rx map, so only successful
 * responses travel further down the chain.
 */
package com.solraria.kaas.core.repository.net;

import com.solraria.kaas.core.repository.exception.ApiException;
import com.solraria.kaas.core.repository.exception.ApiUnauthorizedException;

import io.reactivex.functions.Function;

import retrofit2.Response;

/**
 * Passes a successful response on; an HTTP error status becomes an ApiException, 401 an
 * ApiUnauthorizedException.
 */
public final class ResponseMapper<T> implements Function<Response<T>, Response<T>> {

    @Override
    public Response<T> apply(Response<T> response) throws ApiException {
        if (response.isSuccessful()) {
            return response;
        }
        // For example, status 404 with reason Not Found gives "HTTP 404 Not Found".
        String message = "HTTP " + response.code() + " " + response.message();
        // Checked first because ApiUnauthorizedException is a subclass of ApiException.
        if (response.code() == 401) {
            throw new ApiUnauthorizedException(message);
        }
        throw new ApiException(message);
    }
}
