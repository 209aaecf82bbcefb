package com.solraria.kaas.core.repository.net;

import com.solraria.kaas.core.repository.net.internet.InternetConnectionChecker;

/**
 * Probes the backend itself: any HTTP answer from its base URL means it can be reached.
 */
public final class InternetCheckSpec extends InternetConnectionChecker.Spec {

    public InternetCheckSpec(String baseUrl, int timeout) {
        super(baseUrl, timeout);
    }

    @Override
    public boolean checkResponse(int responseCode) {
        return responseCode > 0;
    }
}
