package com.solraria.kaas.library.internal;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.library.c.sync;
import com.solraria.kaas.library.exception.NoSelectedVirtualKeyException;
import com.solraria.kaas.library.exception.VirtualKeyException;

import io.reactivex.Single;

import javax.inject.Inject;

public final class SelectedVirtualKeyProvider {

    private final sync synchronizer;
    private final VirtualKeyRepository virtualKeyRepository;

    @Inject
    public SelectedVirtualKeyProvider(sync synchronizer,
                                      VirtualKeyRepository virtualKeyRepository) {
        this.synchronizer = synchronizer;
        this.virtualKeyRepository = virtualKeyRepository;
    }

    public Single<VirtualKeyPrivate> selectedVirtualKey() {
        String virtualKeyId = synchronizer.sync(sync.getState.SELECTED_VIRTUAL_KEY_ID, "0");
        if (virtualKeyId.equals("0")) {
            return Single.error(new NoSelectedVirtualKeyException(""));
        }

        return virtualKeyRepository.getVirtualKey(virtualKeyId)
                .map(v -> v.get(0))
                .onErrorResumeNext(e -> {
                    throw new VirtualKeyException("Selected VirtualKey no longer exists");
                });
    }
}
