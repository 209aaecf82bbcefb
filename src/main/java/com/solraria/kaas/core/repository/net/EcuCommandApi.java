/*
 * Declares the backend endpoints for Retrofit, and each call yields a Single of the raw Response,
 * so an HTTP error status arrives as a value rather than an error and the caller must check it.
 * Paths have no leading slash, so they resolve under the base URL's own path.
 */
package com.solraria.kaas.core.repository.net;

import com.solraria.kaas.core.repository.net.request.CreateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.EcuCommandJsonRequest;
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

import io.reactivex.Single;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST calls, relative to the session's base URL.
 */
public interface EcuCommandApi {

    @GET("time")
    Single<Response<ServerTimeJsonResponse>> getServerTime();

    @GET("virtual-keys")
    Single<Response<GetVirtualKeysJsonResponse>> getVirtualKeys();

    @POST("virtual-keys")
    Single<Response<CreateVirtualKeyJsonResponse>> createVirtualKey(@Body CreateVirtualKeyJsonRequest body);

    /**
     * integratorId is placed into the path, and Retrofit URL-encodes it by default.
     */
    @PUT("integrators/{integratorId}/virtual-keys")
    Single<Response<UpdateVirtualKeyJsonResponse>> updateVirtualKey(@Path("integratorId") String integratorId, @Body UpdateVirtualKeyJsonRequest body);

    /**
     * The id goes into the path, and this DELETE carries no body.
     */
    @DELETE("virtual-keys/{id}")
    Single<Response<RevokeVirtualKeyJsonResponse>> revokeVirtualKey(@Path("id") String id);

    /**
     * Both overloads hit the same endpoint.
     */
    @GET("ecu-messages")
    Single<Response<GetEcuMessagesJsonResponse>> getEcuMessages(@Query("sharedDeviceId") String sharedDeviceId);

    /**
     * The list form repeats the query parameter once per element, for example
     * ?sharedDeviceId=a&sharedDeviceId=b, and an empty list adds no parameter.
     */
    @GET("ecu-messages")
    Single<Response<GetEcuMessagesJsonResponse>> getEcuMessages(@Query("sharedDeviceId") List<String> sharedDeviceIds);

    /**
     * Response<Void> carries only the status and headers, so any body is discarded.
     */
    @POST("ecu-commands")
    Single<Response<Void>> sendEcuCommands(@Body EcuCommandJsonRequest body);

    @PUT("client-device")
    Single<Response<Void>> updateClientDevice(@Body UpdateClientDeviceJsonRequest body);

    /**
     * Takes a path id plus two numeric query values, written in decimal.
     */
    @GET("rtc-sync/{sharedDeviceId}")
    Single<Response<RtcSyncJsonResponse>> getRtcSync(@Path("sharedDeviceId") String sharedDeviceId, @Query("rtcRequestId") long rtcRequestId, @Query("functionCode") int functionCode);

    @GET("middleware-public-key")
    Single<Response<GetMiddlewarePublicKeyJsonResponse>> getMiddlewarePublicKey();
}
