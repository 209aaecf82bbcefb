/*
 * Resolves the session's selected virtual key to one key from the repository. It fails with a
 * library exception when nothing is selected or the stored id no longer resolves.
 */
package com.solraria.kaas.library.internal;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.library.c.SessionState;
import com.solraria.kaas.library.exception.NoSelectedVirtualKeyException;
import com.solraria.kaas.library.exception.VirtualKeyException;

import io.reactivex.Single;

import javax.inject.Inject;

public final class SelectedVirtualKeyProvider {

    private final SessionState sessionState;
    private final VirtualKeyRepository virtualKeyRepository;

    @Inject
    public SelectedVirtualKeyProvider(SessionState sessionState,
                                      VirtualKeyRepository virtualKeyRepository) {
        this.sessionState = sessionState;
        this.virtualKeyRepository = virtualKeyRepository;
    }

    public Single<VirtualKeyPrivate> selectedVirtualKey() {
        // A missing entry defaults to "0", so both an absent selection and a stored "0" end in
        // NoSelectedVirtualKeyException without a repository call.
        String virtualKeyId = sessionState.getString(SessionState.Entry.SELECTED_VIRTUAL_KEY_ID, "0");
        if (virtualKeyId.equals("0")) {
            return Single.error(new NoSelectedVirtualKeyException(""));
        }

        // Only the first key of the lookup is used; any error from the lookup or from reading that
        // element becomes a VirtualKeyException.
        return virtualKeyRepository.getVirtualKey(virtualKeyId)
                .map(v -> v.get(0))
                .onErrorResumeNext(e -> {
                    throw new VirtualKeyException("Selected VirtualKey no longer exists");
                });
    }
}
