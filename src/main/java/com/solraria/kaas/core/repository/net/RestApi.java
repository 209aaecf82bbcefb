/*
 * Each call returns a Single that maps backend JSON to entities, flags or response objects.
 * RestClient implements it, and because the interface is Parcelable, a configured client,
 * including its base URL and credentials, can pass through a Parcel.
 */
package com.solraria.kaas.core.repository.net;

import android.os.Parcelable;

import com.solraria.kaas.core.repository.RtcSyncPrivate;
import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.net.request.CreateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.EcuCommandJsonRequest;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.RtcSyncJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateClientDeviceJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.response.GetMiddlewarePublicKeyJsonResponse;
import com.solraria.kaas.core.repository.net.response.RevokeVirtualKeyJsonResponse;

import io.reactivex.Single;

import java.util.List;

/**
 * The backend as the repositories see it. baseUrl must be set before any call.
 */
public interface RestApi extends Parcelable {

    /**
     * Must run before any request method; RestClient rebuilds its HTTP client here, so calling it
     * again switches the backend for later requests.
     */
    void baseUrl(String baseUrl);

    /** The API key and secret key every later call carries. */
    void setAuthentication(String username, String password);

    /** The backend's clock, epoch milliseconds. */
    Single<Long> getServerTime();

    Single<List<VirtualKey>> getVirtualKeys();

    Single<VirtualKey> createVirtualKey(CreateVirtualKeyJsonRequest body);

    Single<VirtualKey> updateVirtualKey(UpdateVirtualKeyJsonRequest body);

    /**
     * Takes a whole request, but RestClient sends only its id.
     */
    Single<RevokeVirtualKeyJsonResponse> revokeVirtualKey(RevokeVirtualKeyJsonRequest body);

    /**
     * Both overloads fetch messages by shared device id; the list form asks for several devices in
     * one call.
     */
    Single<List<EcuMessage>> getEcuMessages(String sharedDeviceId);

    Single<List<EcuMessage>> getEcuMessages(List<String> sharedDeviceIds);

    /**
     * In RestClient, other statuses surface as errors from ResponseMapper before the Boolean is
     * emitted.
     */
    Single<Boolean> sendEcuCommands(EcuCommandJsonRequest message);

    Single<Boolean> updateClientDevice(UpdateClientDeviceJsonRequest body);

    Single<RtcSyncPrivate> getRtcSync(RtcSyncJsonRequest request);

    Single<GetMiddlewarePublicKeyJsonResponse> getMiddlewarePublicKey();
}
