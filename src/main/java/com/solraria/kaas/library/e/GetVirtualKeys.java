/*
 * Lists the stored virtual keys, keeps them only if every middleware signature checks out, and
 * returns them as external VirtualKey objects. stream rejects the call when no session is open and
 * records the selected key if it has a Bluetooth name. It loads all stored keys and, when any have
 * a shared device id, fetches ECU messages for those ids first. Each key's fields are then packed
 * into one byte array and verified against its signature using the middleware public key from the
 * session state. Finally, if re-reading the selected key fails with a VirtualKeyException, the
 * device of the recorded key is disconnected, but the list is still returned.
 */
package com.solraria.kaas.library.e;

import android.util.Base64;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.EcuMessageRepository;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.exception.VirtualKeyException;
import com.solraria.kaas.library.external.VirtualKey;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class GetVirtualKeys
    extends ConnectionOperation<List<VirtualKey>, Object>
{
    /*===============================================================================
    | Member Variables
    | ==========================================================================*/
    private final SecurityController            securityController;
    private final EcuMessageRepository          ecuMessageRepository;
    private final VirtualKeyRepository          virtualKeyRepository;
    private final com.solraria.kaas.library.c.SessionState  sessionState;
    private final com.solraria.kaas.library.a.VirtualKeyMapper  virtualKeyMapper;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider selectedKeyProvider;
    private final KaasBleClient                 kaasBleClient;
    /**
     * Assigned only when the selected key has a Bluetooth name. It keeps its last value across
     * calls and is read at the end to find which device to disconnect.
     */
    private       VirtualKeyPrivate              selectedKey;

    /*===========================================================================
    | Methods
    ==========================================================================*/
    /*===========================================================================
    | Public
    ==========================================================================*/
    @Inject
    public GetVirtualKeys(com.solraria.kaas.library.d.CallExecutor executor,
                          com.solraria.kaas.library.KAAS$1 kaas,
                          SecurityController securityController,
                          com.solraria.kaas.library.c.SessionState sessionState,
                          com.solraria.kaas.library.a.VirtualKeyMapper virtualKeyMapper,
                          VirtualKeyRepository virtualKeyRepository,
                          EcuMessageRepository ecuMessageRepository,
                          CloseSession closeSession,
                          com.solraria.kaas.library.internal.SelectedVirtualKeyProvider selectedKeyProvider,
                          KaasBleClient kaasBleClient) {
        // Unlike ConnectVehicle, this operation hands CloseSession to the superclass along with
        // the executor.
        super(executor, closeSession);
        this.securityController     = securityController;
        this.sessionState = sessionState;
        this.virtualKeyMapper          = virtualKeyMapper;
        this.virtualKeyRepository   = virtualKeyRepository;
        this.ecuMessageRepository   = ecuMessageRepository;
        this.selectedKeyProvider    = selectedKeyProvider;
        this.kaasBleClient = kaasBleClient;
    }

    /*---------------------------------------------------------------------------
    | Inherited
    --------------------------------------------------------------------------*/
    @Override
    protected final Flowable<List<VirtualKey>> stream(final Object o) {
        // we check first if a session is opened
        if (!this.sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Flowable.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        // Any error while reading the selected key is replaced by an empty VirtualKeyPrivate, so
        // the key list is still loaded. That replacement is recorded only if it has a Bluetooth
        // name.
        Flowable<VirtualKeyPrivate> flowableSource = this
            .selectedKeyProvider.selectedVirtualKey()
            .onErrorResumeNext((Throwable t) -> Single.just(new VirtualKeyPrivate()))
            .flatMap(s -> {
                if (s.getBluetoothName() != null) {
                    this.selectedKey = s;
                }
                // Only the first emission of the repository's key stream is used; if the stream
                // completes without one, firstOrError fails with NoSuchElementException.
                return this.virtualKeyRepository.getVirtualKeys().firstOrError();
            })
            .flatMap(virtualKeyPrivateList -> {
                // Collects distinct, non-empty shared device ids. Example: keys with ids A, A,
                // null and an empty string give [A].
                List<String> stringList = new ArrayList();
                Iterator sourceIterator = virtualKeyPrivateList.iterator();

                VirtualKeyPrivate virtualKeyPrivate;
                boolean emptyCheck;
                String sharedDeviceId;
                while(sourceIterator.hasNext()) {
                    virtualKeyPrivate = (VirtualKeyPrivate)sourceIterator.next();
                    if (!stringList.contains(virtualKeyPrivate.getSharedDeviceId())) {
                        sharedDeviceId = virtualKeyPrivate.getSharedDeviceId();
                        if (sharedDeviceId == null || sharedDeviceId.length() == 0) {
                            emptyCheck = true;
                        } else {
                            emptyCheck = false;
                        }

                        if (!emptyCheck) {
                            stringList.add(virtualKeyPrivate.getSharedDeviceId());
                        }
                    }
                }

                // With no ids, the ECU message lookup is skipped and the key list goes straight
                // on.
                if (stringList.size() == 0) {
                    emptyCheck = true;
                } else {
                    emptyCheck = false;
                }

                if (emptyCheck) {
                    return Single.just(virtualKeyPrivateList);
                } else {
                    // The fetched messages are dropped and the unchanged key list continues; a
                    // failed fetch fails the whole stream.
                    return this.ecuMessageRepository.getEcuMessages(stringList).map( (ecuMessagesList) ->
                        virtualKeyPrivateList);
                }
            })
            .flattenAsFlowable(virtualKeyPrivateList2 -> virtualKeyPrivateList2);

        // Copied into locals for the per-key lambda below; every key reads the middleware public
        // key from this same session state.
        com.solraria.kaas.library.c.SessionState sessionController = this.sessionState;
        SecurityController controller = this.securityController;

        return flowableSource.flatMap((key) -> {
            // The public key is read and decoded again for each key; flag 0 is Base64.DEFAULT, as
            // in the other decode calls.
            byte[] middlewarePublicKey = Base64.decode(sessionController.getString(com.solraria.kaas.library.c.SessionState.Entry.MIDDLEWARE_PUBLIC, null), 0);
            // The order and sizes of these entries define the bytes checked against the signature.
            // They are: id, serial number, interval start and end, shared device id, Bluetooth
            // name, shared device public key, ECU message version, online flag, allowed actions
            // and number of allowed actions. Changing either the order or a size changes what is
            // verified.
            List<byte[]> bytesList = new ArrayList();
            bytesList.add(key.getId().getBytes());
            bytesList.add(com.solraria.kaas.library.KAAS$1.intToByteArray((int)key.getSerialNumber(), 4));
            // Interval dates are reduced from milliseconds to whole seconds before being packed
            // into 4 bytes; example: 1500000000500 ms becomes 1500000000.
            bytesList.add(com.solraria.kaas.library.KAAS$1.intToByteArray((int)(key.getIntervalStartDate().getMillis() / (long)1000), 4));
            bytesList.add(com.solraria.kaas.library.KAAS$1.intToByteArray((int)(key.getIntervalEndDate().getMillis() / (long)1000), 4));
            // A missing shared device id adds a null entry, which both loops below skip, so it
            // contributes no bytes.
            bytesList.add(key.getSharedDeviceId() == null ? null : key.getSharedDeviceId().getBytes());
            bytesList.add(key.getBluetoothName().getBytes());
            bytesList.add(Base64.decode(key.getSharedDevicePublicKey(), 0));
            bytesList.add(com.solraria.kaas.library.KAAS$1.intToByteArray((int)key.getEcuMessageVersion(), 1));
            // The online flag takes a single byte: 1 when set, 0 otherwise.
            bytesList.add(!key.isFlagClientDevicePublicKeyOnline() ? new byte[]{0} : new byte[]{1});
            bytesList.add(key.getClientDeviceActionsAllowed().getBytes());
            bytesList.add(com.solraria.kaas.library.KAAS$1.intToByteArray(key.getClientDeviceNumberOfActionsAllowed(), 4));
            // This takes two passes: the first sums the entry lengths to size the buffer, and the
            // second copies each entry at a running offset. Example: entries of 36, 4 and 4 bytes
            // give a 44-byte buffer with copies at offsets 0, 36 and 40.
            int totalSize = 0;
            Iterator bytesListIterator = bytesList.iterator();

            byte[] data;
            while(bytesListIterator.hasNext()) {
                data = (byte[])bytesListIterator.next();
                if (data != null) {
                    totalSize += data.length;
                }
            }

            data = new byte[totalSize];
            totalSize = 0;
            Iterator dataIterator = bytesList.iterator();

            while(dataIterator.hasNext()) {
                final byte[] dataTemp = (byte[])dataIterator.next();
                if (dataTemp != null) {
                    System.arraycopy(dataTemp, 0, data, totalSize, dataTemp.length);
                    totalSize += dataTemp.length;
                }
            }

            final byte[] signature = Base64.decode(key.getSignatureMiddleware(), 0);

            // A false result becomes a SecurityException. Because the per-key results are merged
            // and then collected with toList, one bad signature fails the whole list.
            return controller.verifyData(middlewarePublicKey, data, signature).flatMap((result) -> {
                if (result) {
                    return Single.just(key);
                } else {
                    return Single.error(new com.solraria.kaas.core.security.exception.SecurityException("Invalid virtual key signature"));
                }
            }).toFlowable();
        }).toList().flatMap(keys -> {
            // The selected key is read again after verification; on success the verified keys pass
            // through unchanged.
            return this.selectedKeyProvider.selectedVirtualKey().map(s -> keys)
                .onErrorResumeNext(t -> {
                    // Only a VirtualKeyException triggers a disconnect. That also needs a recorded
                    // key with a Bluetooth name and a device returned by the client. Errors of any
                    // other type are swallowed the same way, and the keys are still returned.
                    if (t instanceof VirtualKeyException) {
                        Timber.w("Virtual key selected is no more available.");
                        if (this.selectedKey != null && this.selectedKey.getBluetoothName() != null) {
                            KaasDevice kaasDevice = kaasBleClient.getKaasDevice(this.selectedKey.getBluetoothName());
                            if (kaasDevice != null) {
                                    Timber.w("KaaS SDK will be disconnected from KaaS Device as the selected key is no more available.");
                                    kaasDevice.disconnect();
                                }

                        }
                    }

                    return Single.just(keys);
                });
        }).map(virtualKeyList ->
            this.virtualKeyMapper.toVirtualKeys(virtualKeyList))
            .toFlowable();
    }

    /*---------------------------------------------------------------------------
    | Inherited
    --------------------------------------------------------------------------*/
    @Override
    protected final String tag() {
        return "GetVirtualKeys";
    }
}
