/*
 * Stores virtual keys through a DAO taken from the repository database. Reads come back as RxJava
 * Flowable or Single, while writes call the DAO directly and synchronously. Both the single and
 * the list put funnel through saveVirtualKey, which chooses update or insert by looking for a
 * stored row with the same id and online flag. As a Parcelable it carries no state, and a copy
 * read back from a parcel fetches its DAO again from the global RepositoryDatabaseInstance.
 */
package com.solraria.kaas.core.repository.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.solraria.kaas.core.repository.RepositoryDatabaseInstance;
import com.solraria.kaas.core.repository.cache.database.RepositoryDatabase;
import com.solraria.kaas.core.repository.exception.VirtualKeyNotFoundException;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class VirtualKeyCache implements VirtualKeyStore {

    /**
     * Set once by whichever constructor runs and shared by every read and write below.
     */
    private final com.solraria.kaas.core.repository.cache.c.VirtualKeyDao dao;

    @Inject
    public VirtualKeyCache(RepositoryDatabase database) {
        dao = database.virtualKeyDao();
    }

    @Override
    public final void putVirtualKeys(List<com.solraria.kaas.core.repository.entity.VirtualKey> virtualKeys) {
        // Each key is looked up and saved on its own, so two entries with the same id and online
        // flag lead to an insert followed by an update of that row.
        for (com.solraria.kaas.core.repository.entity.VirtualKey virtualKey : virtualKeys.toArray(new com.solraria.kaas.core.repository.entity.VirtualKey[virtualKeys.size()])) {
            saveVirtualKey(virtualKey);
        }
    }

    @Override
    public final Flowable<List<com.solraria.kaas.core.repository.entity.VirtualKey>> getVirtualKeys() {
        return dao.getAll();
    }

    @Override
    public final void evictAll() {
        dao.deleteAll();
    }

    @Override
    public final void putVirtualKey(com.solraria.kaas.core.repository.entity.VirtualKey virtualKey) {
        saveVirtualKey(virtualKey);
    }

    @Override
    public final void deleteVirtualKeys(List<com.solraria.kaas.core.repository.entity.VirtualKey> virtualKey) {
        dao.delete(virtualKey.toArray((new com.solraria.kaas.core.repository.entity.VirtualKey[virtualKey.size()])));
    }

    private  void saveVirtualKey(com.solraria.kaas.core.repository.entity.VirtualKey virtualKey) {
        // Looks up the stored row by the key's getId() and isFlagClientDevicePublicKeyOnline() values.
        // If no row is found, the key is inserted; otherwise it is updated.
        com.solraria.kaas.core.repository.entity.VirtualKey dbVirtualKey = dao.getByIdAndOnlineFlag(virtualKey.getId(), virtualKey.isFlagClientDevicePublicKeyOnline());
        if (dbVirtualKey != null) {
            // If the incoming version is null or negative, a stored non-negative version is passed
            // on before updating. For example, incoming null and stored 3 calls
            // setEcuMessageVersion(3), while incoming 2 is left untouched.
            if (virtualKey.getVirtualKeyVersion() == null || virtualKey.getVirtualKeyVersion() < 0) {
                if (dbVirtualKey.getVirtualKeyVersion() != null && dbVirtualKey.getVirtualKeyVersion() >= 0) {
                    virtualKey.setEcuMessageVersion(dbVirtualKey.getVirtualKeyVersion());
                }
            }

            dao.update(virtualKey);
        } else {
            dao.insert(virtualKey);
        }
    }

    @Override
    public final Single<List<com.solraria.kaas.core.repository.entity.VirtualKey>> getVirtualKeys(String virtualKeyId) {
        // fromCallable defers the query until subscription, so it runs on whatever scheduler the
        // subscriber uses.
        return Single.fromCallable(() -> dao.getById(virtualKeyId));
    }

    @Override
    public final Single<com.solraria.kaas.core.repository.entity.VirtualKey> getVirtualKey(String virtualKeyId, boolean onlyValid) {
        // A missing key is reported as an error because a Single cannot emit null.
        return Single.fromCallable(() -> {
            com.solraria.kaas.core.repository.entity.VirtualKey virtualKey = dao.getByIdAndOnlineFlag(virtualKeyId, onlyValid);
            if (virtualKey == null) {
                throw new VirtualKeyNotFoundException("No virtual key found");
            }

            return virtualKey;
        });

    }

    @Override
    public final void replaceVirtualKeys(List<com.solraria.kaas.core.repository.entity.VirtualKey> virtualKeys, List<com.solraria.kaas.core.repository.entity.VirtualKey> expiredVirtualKeyVehicles) {
        // Deletion and insertion are left to a single DAO method.
        dao.deleteAndInsert(virtualKeys, expiredVirtualKeyVehicles);
    }

    /**
     * Used by CREATOR, so RepositoryDatabaseInstance must already hold a database before a parcel
     * is read.
     */
    protected VirtualKeyCache() {
        dao = RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase().virtualKeyDao();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so createFromParcel has no state to restore.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    public static final Parcelable.Creator<VirtualKeyCache> CREATOR = new Parcelable.Creator<VirtualKeyCache>() {
        @Override
        public VirtualKeyCache createFromParcel(Parcel parcel) {
            return new VirtualKeyCache();
        }

        @Override
        public VirtualKeyCache[] newArray(int size) {
            return new VirtualKeyCache[size];
        }
    };
}
