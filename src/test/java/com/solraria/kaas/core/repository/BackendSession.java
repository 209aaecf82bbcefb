package com.solraria.kaas.core.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solraria.kaas.core.repository.net.RestClient;
import com.solraria.kaas.core.repository.net.c.EcuMessageMapper;
import com.solraria.kaas.core.repository.net.c.RtcSyncMapper;
import com.solraria.kaas.core.repository.net.c.VirtualKeyMapper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import standin.backend.BackendServer;

/**
 * Opens a session with the backend stand-in the way OpenSession does, for the repository tests.
 */
public final class BackendSession {

    private BackendSession() {
    }

    public static RestClient open(BackendServer server, int retryNumber, List<Throwable> retryable) {
        String request = "{\"version\":1,\"onlinePublicKey\":\"AQID\",\"offlinePublicKey\":\"\"}";
        String token = server.responseToken("1$" + Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8)));
        JsonObject clearText = JsonParser.parseString(new String(Base64.getDecoder().decode(token.substring(2)), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("clearTextMessage");
        RestClient restApi = new RestClient(new VirtualKeyMapper(), new EcuMessageMapper(), new RtcSyncMapper(),
                5000L, retryNumber, retryable, HttpLogLevel.BODY, new CertificatePinner(null));
        restApi.setAuthentication(clearText.get("apiKey").getAsString(), clearText.get("secretKey").getAsString());
        restApi.baseUrl("https://" + clearText.get("url").getAsString());
        return restApi;
    }

    /** Runs the call off the main thread, where Room refuses to run, and waits for it. */
    public static void run(Runnable call) {
        io(Single.fromCallable(() -> {
            call.run();
            return true;
        }));
    }

    /** Waits for the Single off the main thread, where Room refuses to run. */
    public static <T> T io(Single<T> single) {
        return single.subscribeOn(Schedulers.io()).blockingGet();
    }
}
