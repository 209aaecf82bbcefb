package com.solraria.kaas.library;

/**
 * Receives the result of an asynchronous SDK call.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
