/*
 * Wraps a Retrofit service, with an OkHttp client and RxJava 2 Singles, for a backend that handles
 * virtual keys, ECU messages and commands, server time, RTC sync and a middleware public key.
 * baseUrl(String) must run before any request method, because it builds the Retrofit service and
 * the connectivity-check spec that every request relies on. Each request follows the same steps:
 * make the call, then on failure check the last known connection state and possibly probe
 * connectivity, and translate the error. It then passes the response through ResponseMapper,
 * retries errors that pass a class filter, and unwraps the body. Every request shares the volatile
 * connection state, the credential-holding AuthInterceptor and the logging interceptor. The client
 * writes itself to a Parcel and rebuilds the Retrofit service from the stored base URL when read
 * back.
 */
package com.solraria.kaas.core.repository.net;

import android.os.Parcel;

import com.solraria.kaas.core.repository.CertificatePinner;
import com.solraria.kaas.core.repository.HttpLogLevel;
import com.solraria.kaas.core.repository.RtcSyncPrivate;
import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.exception.NetworkConnectionException;
import com.solraria.kaas.core.repository.net.c.EcuMessageMapper;
import com.solraria.kaas.core.repository.net.c.RtcSyncMapper;
import com.solraria.kaas.core.repository.net.c.VirtualKeyMapper;
import com.solraria.kaas.core.repository.net.internet.InternetConnectionChecker;
import com.solraria.kaas.core.repository.net.internet.InternetConnectionState;
import com.solraria.kaas.core.repository.net.pojo.VirtualKeyJson;
import com.solraria.kaas.core.repository.net.request.CreateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.EcuCommandJsonRequest;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.RtcSyncJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateClientDeviceJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.response.CreateVirtualKeyJsonResponse;
import com.solraria.kaas.core.repository.net.response.GetEcuMessagesJsonResponse;
import com.solraria.kaas.core.repository.net.response.GetMiddlewarePublicKeyJsonResponse;
import com.solraria.kaas.core.repository.net.response.GetVirtualKeysJsonResponse;
import com.solraria.kaas.core.repository.net.response.RevokeVirtualKeyJsonResponse;
import com.solraria.kaas.core.repository.net.response.RtcSyncJsonResponse;
import com.solraria.kaas.core.repository.net.response.ServerTimeJsonResponse;
import com.solraria.kaas.core.repository.net.response.UpdateVirtualKeyJsonResponse;
import timber.log.Timber;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.reactivex.Single;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.solraria.kaas.core.repository.net.internet.InternetConnectionState.CONNECTED;

/**
 * {@link RestApi} implementation based on retrofit for private backend
 */
@Singleton
public final class RestClient implements RestApi {

    /**
     * Injected but not read by the request methods, which call VirtualKeyMapper's static
     * toVirtualKey; it is still written to and read from the Parcel.
     */
    private final VirtualKeyMapper virtualKeyMapper;
    private final EcuMessageMapper ecuMessageMapper;
    /**
     * Used in milliseconds as the OkHttp call timeout, and narrowed to int for the
     * connectivity-check spec.
     */
    private final long timeout;
    /**
     * Passed as the times argument of Single.retry, so a value of 3 allows up to four
     * subscriptions of the whole chain, including the HTTP call and any connectivity probe.
     */
    private final int retryNumber;
    private final HttpLogLevel logLevel;
    private final CertificatePinner certificatePinner;
    /**
     * Retry filter matched by exact runtime class, not by subtype; a null or empty list retries
     * every error. The entries are compared with errors after translation, so an IOException on a
     * connected device must be listed as NetworkConnectionException to be retried.
     */
    private final List<Throwable> retryableExceptions;
    private final RtcSyncMapper rtcSyncMapper;

    /**
     * One instance is added to every OkHttpClient that createApi builds, so credentials set
     * through setAuthentication reach clients built both before and after the call.
     */
    private AuthInterceptor authInterceptor;
    /**
     * Null after the injecting constructor until baseUrl(String) runs; createApi hands it to
     * Retrofit.Builder.baseUrl.
     */
    private String baseUrl;
    /**
     * Rebuilt on every baseUrl call; the request methods dereference it directly, so calling one
     * before baseUrl has no service to call.
     */
    private EcuCommandApi api;
    /**
     * Built from the same base URL and timeout as the api and passed to InternetConnectionChecker
     * whenever a failed request triggers a connectivity probe.
     */
    private InternetConnectionChecker.Spec connectionSpec;

    /**
     * Logs each OkHttp log line after URL-decoding it as UTF-8, so percent-escaped query values
     * show as readable text. A line with a malformed escape sequence throws
     * IllegalArgumentException; that exception is logged as an error and the line itself is not
     * printed.
     */
    private HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
        try {
            Timber.d(URLDecoder.decode(message, "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Timber.e(e);
        }
    });
    /**
     * Shared by every request chain and written from whichever thread completes a request or
     * probe, hence volatile. It starts UNKNOWN so the first failure triggers a real connectivity
     * probe rather than a cached answer.
     */
    private volatile InternetConnectionState lastConnectionState = InternetConnectionState.UNKNOWN;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either method alone
     * shifts every later read onto the wrong value.
     */
    protected RestClient(Parcel in) {
        virtualKeyMapper = in.readParcelable(VirtualKeyMapper.class.getClassLoader());
        ecuMessageMapper = in.readParcelable(EcuMessageMapper.class.getClassLoader());
        rtcSyncMapper = in.readParcelable(RtcSyncMapper.class.getClassLoader());
        timeout = in.readLong();
        retryNumber = in.readInt();
        int tmpLogLevel = in.readInt();
        // -1 is the marker writeToParcel uses for a null level; any other value is taken as an
        // ordinal index into HttpLogLevel.values(), so reordering that enum changes what a
        // previously written parcel decodes to.
        logLevel = tmpLogLevel == -1 ? null : HttpLogLevel.values()[tmpLogLevel];
        certificatePinner = in.readParcelable(CertificatePinner.class.getClassLoader());
        retryableExceptions = new ArrayList<>();
        // Fills a fresh ArrayList instead of reusing the injected list, so a restored client owns
        // its own retry filter.
        in.readList(retryableExceptions, Throwable.class.getClassLoader());
        baseUrl = in.readString();
        authInterceptor = in.readParcelable(AuthInterceptor.class.getClassLoader());
        // Restores the cached state, so a client parcelled while offline skips the probe on its
        // first failure, just as the original would.
        lastConnectionState = (InternetConnectionState) in.readSerializable();
        // Repeats what baseUrl(String) does, so a restored client is ready for requests without a
        // further baseUrl call.
        api = createApi(baseUrl);
        connectionSpec = new InternetCheckSpec(baseUrl, (int) timeout);
    }

    /**
     * Used by dependency injection; it leaves baseUrl, api and connectionSpec unset, so callers
     * must invoke baseUrl(String) before any request. A fresh AuthInterceptor is created here
     * rather than injected, so each client has its own credentials.
     */
    @Inject
    public RestClient(VirtualKeyMapper virtualKeyMapper, EcuMessageMapper ecuMessageMapper,
                             RtcSyncMapper rtcSyncMapper, @Named("timeout_call") long timeoutCall,
                             @Named("retry_number") int retryNumber,
                             List<Throwable> retryableExceptions, HttpLogLevel logLevel,
                             CertificatePinner certificatePinner) {
        this.rtcSyncMapper = rtcSyncMapper;
        this.authInterceptor = new AuthInterceptor();
        this.virtualKeyMapper = virtualKeyMapper;
        this.ecuMessageMapper = ecuMessageMapper;
        this.timeout = timeoutCall;
        this.retryNumber = retryNumber;
        this.retryableExceptions = retryableExceptions;
        this.logLevel = logLevel;
        this.certificatePinner = certificatePinner;
    }

    /**
     * Switching the URL builds a whole new OkHttpClient and Retrofit service, but keeps the same
     * auth and logging interceptor objects and the cached connection state.
     */
    @Override
    public void baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        this.api = createApi(this.baseUrl);
        // The spec is replaced together with the api so connectivity probes always target the host
        // that requests are sent to.
        connectionSpec = new InternetCheckSpec(this.baseUrl, (int) timeout);
    }

    /**
     * Fetches the backend clock and emits it as epoch milliseconds. The timestamp string is parsed
     * with Joda's DateTime.parse, so an ISO value of "1970-01-01T00:00:01Z" yields 1000.
     */
    @Override
    public Single<Long> getServerTime() {
        // Any successful HTTP exchange, whatever its status code, marks the connection as
        // CONNECTED before ResponseMapper sees the response.
        final Single<Response<ServerTimeJsonResponse>> serverTimeSingle = api.getServerTime()
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    // Starts from the cached state instead of probing at once, so an error seen
                    // while the state is already neither CONNECTED nor UNKNOWN costs no extra
                    // network check.
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        // Only CONNECTED or UNKNOWN triggers a fresh probe through
                        // InternetConnectionChecker; any other cached state is reused as is and
                        // stays until a later request succeeds and sets CONNECTED again.
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        // Stores the probe result for every later request, so one failed probe
                        // lets the following failures skip probing until a success resets the
                        // state.
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        // With connectivity confirmed, an IOException becomes a
                        // NetworkConnectionException with it as the cause, while any other error
                        // passes through unchanged. Without connectivity, every error becomes a
                        // NetworkConnectionException. The same rules and order are repeated in
                        // each request method below.
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        // Retry sits after the error translation and ResponseMapper, so the filter sees translated
        // errors and also anything ResponseMapper raises. Each retry resubscribes from the api
        // call onward.
        return serverTimeSingle.retry(numOfRetries,
                throwable -> {
                    // With no filter configured, every failure is retried up to retryNumber times.
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        // Exact class equality: listing IOException does not match a
                        // SocketTimeoutException, and listing a superclass matches nothing but
                        // that class itself.
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::body)
                .map(body -> DateTime.parse(body.getTimestamp()).getMillis());
    }

    /**
     * Each call to the service returns a collection of JSON keys; the method emits only those the
     * mapper can turn into VirtualKey objects.
     */
    @Override
    public Single<List<VirtualKey>> getVirtualKeys() {

        // Same error path as getServerTime: a failure first consults the cached state, possibly
        // probes, and ends as a NetworkConnectionException or the original error.
        final Single<Response<GetVirtualKeysJsonResponse>> virtualKeyResponse = api.getVirtualKeys()
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        return virtualKeyResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::body)
                .map(response -> {
                    // A new list per emission; with three JSON keys of which one maps to null, the
                    // result holds two keys, and an empty collection gives an empty list.
                    List<VirtualKey> virtualKeys = new ArrayList<>();

                    // Read from the unwrapped body; the loop below assumes both the body and this
                    // collection are present.
                    final Collection<VirtualKeyJson> virtualKeysJson = response.getVirtualKeys();

                    for (VirtualKeyJson vk : virtualKeysJson) {
                        VirtualKey virtualKey = VirtualKeyMapper.toVirtualKey(vk);
                        // Entries the mapper returns as null are dropped silently rather than
                        // failing the whole list.
                        if (virtualKey != null) {
                            virtualKeys.add(virtualKey);
                        }
                    }

                    return virtualKeys;
                });
    }

    /**
     * Posts the creation request and emits the key mapped from the response's single virtualKey
     * field.
     */
    @Override
    public Single<VirtualKey> createVirtualKey(CreateVirtualKeyJsonRequest body) {

        // The request body is captured once, so each retry resends the same body.
        final Single<Response<CreateVirtualKeyJsonResponse>> createVirtualKeyResponse
                = api.createVirtualKey(body)
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        // Retries resend the same creation request, so a retried attempt reaches the backend again
        // even when an earlier attempt's effect is not known to the client.
        return createVirtualKeyResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::body)
                .map(response -> VirtualKeyMapper.toVirtualKey(response.getVirtualKey()));
    }

    /**
     * Sends the integrator id taken from the body as its own argument next to the full body, then
     * maps the returned key.
     */
    @Override
    public Single<VirtualKey> updateVirtualKey(UpdateVirtualKeyJsonRequest body) {

        // getIntegratorId is read while the chain is built, not when it is subscribed, so later
        // changes to the body do not alter the id used on retries.
        final Single<Response<UpdateVirtualKeyJsonResponse>> updateVirtualKeyResponse
                = api.updateVirtualKey(body.getIntegratorId(), body)
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        // Uses the same class-equality filter as every other request; the mapped key from the
        // response is the emitted value.
        return updateVirtualKeyResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        ).map(Response::body)
                .map(response -> VirtualKeyMapper.toVirtualKey(response.getVirtualKey()));
    }

    /**
     * Only the id from the request object reaches the service; the raw response body is emitted
     * without mapping.
     */
    @Override
    public Single<RevokeVirtualKeyJsonResponse> revokeVirtualKey(RevokeVirtualKeyJsonRequest body) {

        // The id is read once here and reused on every retry.
        final Single<Response<RevokeVirtualKeyJsonResponse>> revokeVirtualKeyResponse
                = api.revokeVirtualKey(body.getId())
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        return revokeVirtualKeyResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::body);
    }

    /**
     * Fetches the messages addressed to one recipient; EcuMessageMapper's static toEcuMessages
     * converts the whole list in one call.
     */
    @Override
    public Single<List<EcuMessage>> getEcuMessages(String recipient) {

        // Same chain as the other requests; only the service method and its recipient argument
        // differ.
        final Single<Response<GetEcuMessagesJsonResponse>> ecuMessagesResponse
                = api.getEcuMessages(recipient)
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        return ecuMessagesResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::body)
                .map(response -> EcuMessageMapper.toEcuMessages(response.getEcuMessages()));

    }

    /**
     * Overload that fetches messages by id rather than by recipient; the response type and mapping
     * are the same as the recipient form.
     */
    @Override
    public Single<List<EcuMessage>> getEcuMessages(List<String> messageIds) {

        // The id list is passed as given; its serialization into the request is decided by the
        // EcuCommandApi declaration.
        final Single<Response<GetEcuMessagesJsonResponse>> ecuMessagesResponse
                = api.getEcuMessages(messageIds)
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        return ecuMessagesResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::body)
                .map(response -> EcuMessageMapper.toEcuMessages(response.getEcuMessages()));
    }

    /**
     * Emits Response.isSuccessful(), which Retrofit defines as a status in the 200 to 299 range;
     * the response body is ignored.
     */
    @Override
    public Single<Boolean> sendEcuCommands(EcuCommandJsonRequest message) {

        // Declared with a wildcard response type because only the status matters here.
        final Single<? extends Response<?>> ecuCommandsResponse
                = api.sendEcuCommands(message)
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        // A retry resends the same command message; the emitted Boolean reflects only the last
        // attempt's status.
        return ecuCommandsResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::isSuccessful);
    }

    /**
     * Reports device-update success the same way sendEcuCommands does, through the HTTP status
     * alone.
     */
    @Override
    public Single<Boolean> updateClientDevice(UpdateClientDeviceJsonRequest body) {

        // Uses the shared error path, so a failure while the last known state is CONNECTED or
        // UNKNOWN may add a connectivity probe before the error reaches the caller.
        final Single<? extends Response<?>> updateDeviceResponse
                = api.updateClientDevice(body)
                .doOnSuccess(connectedState -> lastConnectionState = CONNECTED)
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());

        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        return updateDeviceResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        )
                .map(Response::isSuccessful);
    }

    /**
     * Updates the shared interceptor in place, so credentials apply to every later request without
     * rebuilding the api.
     */
    @Override
    public void setAuthentication(String username, String password) {
        // Nothing here checks the values; they are passed on as given.
        this.authInterceptor.setCredentials(username, password);
    }

    /**
     * Sends three values taken from the request and maps the body with the injected rtcSyncMapper
     * instance rather than a static mapper.
     */
    @Override
    public Single<RtcSyncPrivate> getRtcSync(RtcSyncJsonRequest request) {
        // Unlike most request methods, this chain has no success hook, so a completed call leaves
        // lastConnectionState unchanged; only the error path updates it here.
        final Single<Response<RtcSyncJsonResponse>> rtcSyncResponse
                = api.getRtcSync(request.getSharedDeviceId(), request.getRtcRequestId(), request.getFunctionCode())
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());
        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        // Retry and unwrap follow the same pattern, ending in rtcSyncMapper.toRtcSync on the body.
        return rtcSyncResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        ).map(Response::body).map(rtcSyncMapper::toRtcSync);
    }

    /**
     * Emits the raw response body with no mapping; like getRtcSync, a success does not set
     * lastConnectionState.
     */
    @Override
    public Single<GetMiddlewarePublicKeyJsonResponse> getMiddlewarePublicKey() {
        // The failure handling matches the other methods, including the
        // IOException-to-NetworkConnectionException rule when connectivity is confirmed.
        final Single<Response<GetMiddlewarePublicKeyJsonResponse>> middlewarePublicKeyResponse
                = api.getMiddlewarePublicKey()
                .onErrorResumeNext(error -> {
                    Timber.e(error);
                    return Single.just(lastConnectionState).doOnSuccess(state ->
                            Timber.d("Last known Internet connection state: %s", state)
                    ).flatMap(state -> {
                        switch (state) {
                            case CONNECTED:
                            case UNKNOWN:
                                return InternetConnectionChecker.getInternetConnectionState(connectionSpec);
                            default:
                                return Single.just(state);
                        }
                    }).doOnSuccess(state -> {
                        Timber.d("Updated Internet connection state: %s", state);
                        lastConnectionState = state;
                    }).flatMap(state -> {
                        if (state == CONNECTED) {
                            return error instanceof IOException
                                    ?
                                    Single.error(new NetworkConnectionException(error))
                                    : Single.error(error);
                        } else {
                            return Single.error(new NetworkConnectionException(error));
                        }
                    });
                })
                .map(new ResponseMapper<>());
        final long numOfRetries = retryNumber;
        final List<Throwable> causeExceptions = this.retryableExceptions;

        return middlewarePublicKeyResponse.retry(numOfRetries,
                throwable -> {
                    if (causeExceptions == null || causeExceptions.isEmpty()) {
                        // retry all if no ex. specified
                        return true;
                    }

                    for (Throwable causeException : causeExceptions) {
                        if (Objects.equals(causeException.getClass(), throwable.getClass())) {
                            return true;
                        }
                    }

                    return false;
                }
        ).map(Response::body);
    }

    /**
     * No file descriptors are written, so the content flags are zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them back: the three mappers,
     * timeout, retry count, log level, pinner, retry list, base URL, auth interceptor and
     * connection state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(virtualKeyMapper, flags);
        dest.writeParcelable(ecuMessageMapper, flags);
        dest.writeParcelable(rtcSyncMapper, flags);
        dest.writeLong(timeout);
        dest.writeInt(retryNumber);
        // Writes -1 for a null level, since an ordinal is never negative and the reader treats -1
        // as null.
        dest.writeInt(logLevel == null ? -1 : logLevel.ordinal());
        dest.writeParcelable(certificatePinner, flags);
        // writeList stores each Throwable by the Parcel's generic value rules; the reader rebuilds
        // them with Throwable's class loader.
        dest.writeList(retryableExceptions);
        dest.writeString(baseUrl);
        dest.writeParcelable(this.authInterceptor, flags);
        // Written as Serializable, so the enum value round-trips by name.
        dest.writeSerializable(lastConnectionState);
    }

    /**
     * Builds a new OkHttpClient and Retrofit service each time it is called; only the interceptor
     * objects are carried over between builds.
     */
    private EcuCommandApi createApi(final String baseUrl) {

        // The level is set on the shared interceptor, so rebuilding with a new URL reapplies the
        // configured level to the same instance.
        loggingInterceptor.setLevel(toOkHttpLevel(logLevel));

        // Logging is added before auth, so the logger sees the request as it stands before
        // AuthInterceptor modifies it. callTimeout bounds the whole call, from connect through
        // reading the body, at timeout milliseconds.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(authInterceptor)
                .certificatePinner(toOkHttpPinner(certificatePinner))
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        // The only custom adapter is for Joda DateTime, which is read and written as epoch
        // seconds; all other types use Gson defaults.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeAdapter())
                .create();

        // The RxJava 2 adapter lets the EcuCommandApi methods return Singles, and the Gson
        // converter uses the DateTime-aware Gson built above.
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .build()
                .create(EcuCommandApi.class);
    }

    /**
     * Android's Parcelable factory: createFromParcel delegates to the Parcel constructor, which
     * also rebuilds the api.
     */
    public static final Creator<RestClient> CREATOR = new Creator<RestClient>() {
        @Override
        public RestClient createFromParcel(Parcel p) {
            return new RestClient(p);
        }

        @Override
        public RestClient[] newArray(int size) {
            return new RestClient[size];
        }
    };

    /**
     * @param logLevel the one to convert
     * @return the Backend logging level to the okhttp
     */
    private static HttpLoggingInterceptor.Level toOkHttpLevel(final HttpLogLevel logLevel) {
        // Maps each HttpLogLevel to the OkHttp level of the same name.
        HttpLoggingInterceptor.Level level;
        switch (logLevel) {
            case NONE:
                level = HttpLoggingInterceptor.Level.NONE;
                break;
            case BASIC:
                level = HttpLoggingInterceptor.Level.BASIC;
                break;
            case HEADERS:
                level = HttpLoggingInterceptor.Level.HEADERS;
                break;
            case BODY:
                level = HttpLoggingInterceptor.Level.BODY;
                break;
            // Any level not listed falls back to NONE, so nothing is logged for it.
            default:
                level = HttpLoggingInterceptor.Level.NONE;
                break;
        }
        return level;
    }

    /**
     * @param certificatePinner backend cert pinner description
     * @return null object (default) or actual one who can do the pinning job, converter between
     * libs
     */
    private static okhttp3.CertificatePinner toOkHttpPinner(CertificatePinner certificatePinner) {
        // A null pinner, a null map or an empty map returns OkHttp's DEFAULT pinner, which places
        // no pins on any host.
        if (certificatePinner == null || certificatePinner.getPins() == null
                || certificatePinner.getPins().isEmpty()) {
            return okhttp3.CertificatePinner.DEFAULT;
        }
        // Each map key is the host pattern and its list holds that host's pins; a map with one key
        // and two pins makes one add call with a two-element array.
        okhttp3.CertificatePinner.Builder okHttpPinner = new okhttp3.CertificatePinner.Builder();
        for (Map.Entry<String, List<String>> certPins : certificatePinner.getPins().entrySet()) {
            String certName = certPins.getKey();
            List<String> certValues = certPins.getValue();
            int certValuesSize = certValues.size();
            // OkHttp's Builder.add takes varargs, so the list is copied to an array of exactly its
            // own size.
            String[] certValuesArray = certValues.toArray(new String[certValuesSize]);
            okHttpPinner.add(certName, certValuesArray);
        }
        return okHttpPinner.build();
    }

    /**
     * Converts {@link DateTime} to and from epoch seconds.
     */
    final class DateTimeAdapter implements JsonDeserializer, JsonSerializer {

        /**
         * Only this enclosing class can create the adapter, inside createApi.
         */
        private DateTimeAdapter() {
        }

        /**
         * Gson calls this only for values declared as DateTime, since the adapter is registered
         * for that exact type.
         */
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            DateTime d = (DateTime) src;
            // Integer division drops milliseconds: a DateTime at 1500 ms since the epoch becomes
            // 1, and reading 1 back gives 1000 ms.
            return new JsonPrimitive(d.getMillis() / 1000L);
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {
            // Treats the JSON number as whole epoch seconds and scales it to milliseconds, so 2
            // becomes a DateTime at 2000 ms in the default time zone.
            return new DateTime(json.getAsLong() * 1000L);
        }
    }
}
