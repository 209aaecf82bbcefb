package com.solraria.kaas.core.repository.cache;

import android.os.Parcelable;

import com.solraria.kaas.core.repository.entity.VirtualKey;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * The cache of the virtual keys.
 */
public interface VirtualKeyStore extends Parcelable {

    /** Saves each key, keeping a stored version the key lacks. */
    void putVirtualKeys(List<VirtualKey> virtualKeys);

    /** Every stored key, again on each change. */
    Flowable<List<VirtualKey>> getVirtualKeys();

    /** Deletes every key. */
    void evictAll();

    /** Saves one key, keeping a stored version the key lacks. */
    void putVirtualKey(VirtualKey virtualKey);

    /** Deletes the keys. */
    void deleteVirtualKeys(List<VirtualKey> virtualKeys);

    /** The stored keys of that id. */
    Single<List<VirtualKey>> getVirtualKeys(String virtualKeyId);

    /** The stored key of that id for the online (or offline) client key. */
    Single<VirtualKey> getVirtualKey(String virtualKeyId, boolean flagClientDevicePublicKeyOnline);

    /** Deletes deletedKeys and stores savedKeys in one transaction. */
    void replaceVirtualKeys(List<VirtualKey> deletedKeys, List<VirtualKey> savedKeys);
}
