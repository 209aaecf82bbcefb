/*
 * Connects to the vehicle device tied to the currently selected virtual key and emits
 * ConnectionResult.SUCCESSFUL once a link exists. stream first rejects the call when the
 * session-open flag is not set. It then resolves the selected key and scans for the key's
 * Bluetooth name. A device that is already connected yields success at once; otherwise an
 * authenticator matching the key's module type is built and the connection is established. One
 * timeout bounds the scan and connection together, and failures are mapped onto the library's own
 * BLE exceptions. The deviceScanned field is what separates a device never found from a connection
 * that stalled.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.ble.KaasDeviceConfig;
import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.ble.exception.BleAuthenticationException;
import com.solraria.kaas.ble.internal.authentication.AuthenticationController;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.core.repository.entity.ModuleType;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.exception.ble.KaaSBleAuthenticationException;
import com.solraria.kaas.library.exception.ble.KaaSBleConnectionTimeoutException;
import com.solraria.kaas.library.exception.ble.KaaSBleDisconnectedException;
import com.solraria.kaas.library.exception.ble.KaaSBleException;
import com.solraria.kaas.library.exception.ble.KaaSBleScanDeviceNotFoundException;
import com.solraria.kaas.library.external.ConnectionResult;
import timber.log.Timber;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class ConnectVehicle
    extends ConnectionOperation
{
    /*===============================================================================
    | Member Variables
    | ==========================================================================*/
    private final KaasBleClient                        bleClient;
    private final VirtualKeyRepository                 virtualKeyRepository;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider      selectedKeyProvider;
    /**
     * virtualKeyRepository, timeSynchronisation, ecuMessageSync, ecuCommandForwarder and
     * securityController are used only as constructor arguments for the authenticator built for
     * each connection attempt.
     */
    private final com.solraria.kaas.library.internal.d.d.RabbitTimeSynchronisationController       timeSynchronisation;
    private final com.solraria.kaas.library.internal.d.EcuMessageSync ecuMessageSync;
    private final com.solraria.kaas.library.internal.d.EcuCommandForwarder ecuCommandForwarder;
    private final AuthenticationController             authenticationController;
    /**
     * Read at the start of every stream call to check that a session is open.
     */
    private final com.solraria.kaas.library.c.SessionState sessionState;
    /**
     * Held on the instance rather than per call. It is reset when a scan is subscribed and set
     * when the scan succeeds. The error mapper then reads it to choose between a connection
     * timeout and a device-not-found error.
     */
    private       boolean                              deviceScanned = false;
    // Security part
    private final SecurityController                   securityController;

    /*===========================================================================
    | Methods
    ==========================================================================*/
    /*===========================================================================
    | Public
    ==========================================================================*/

    /*---------------------------------------------------------------------------
    | Inherited
    --------------------------------------------------------------------------*/
    @Override
    public final Flowable stream(Object o) {
        // The argument must be a ConnectParams; anything else fails this cast with a
        // ClassCastException before any stream is built.
        ConnectVehicle.ConnectParams connectParams = (ConnectVehicle.ConnectParams) o;
        // we check first if a session is opened
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            // A closed session is reported as an error of the returned Flowable rather than
            // thrown, so the caller sees it on subscription.
            return Flowable.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        // Start time of the whole operation. It is set when the outer stream is subscribed and
        // read when the result is emitted, giving the COMPLETE CONNECTION interval in the log.
        AtomicReference connectionTime = new AtomicReference();

        return selectedKeyProvider.selectedVirtualKey()
            .toFlowable()
            .flatMap(selectedKey -> {
                // A new holder for each selected key, so each scan logs its own duration from
                // subscription to result.
                AtomicReference scanTime = new AtomicReference();

                // The scan and the connection after it form one chain, bounded by the timeout
                // below. The timer starts on subscription; if it fires before the first item, the
                // chain ends with a TimeoutException. After the first item, Flowable.never means
                // later items are not timed.
                return bleClient.scanKaasDevice(selectedKey.getBluetoothName())
                    .doOnSubscribe(subscription -> {
                        // Reset before every scan, so a success from an earlier call cannot turn a
                        // missing device into a connection timeout.
                        deviceScanned = false;
                        scanTime.set(new DateTime());
                    })
                    .doOnSuccess(scanResult -> {
                        // From here on, a timeout means the device was found but the connection
                        // did not complete in time.
                        deviceScanned = true;
                        Timber.d("[SPEED] [SCAN VEHICLE BEFORE CONNECTION] [%s]", Utils.parseToIntervalTime((DateTime) scanTime.get(), new DateTime()));
                    })
                    .toFlowable()
                    .flatMap(scanResult -> {
                        KaasDevice kaasDevice = scanResult.getKaasDevice();
                        // An already connected device is reused: no authenticator is built, no
                        // connection is opened and success is emitted at once.
                        if (kaasDevice.getConnectionState().isConnected()) {
                            return Flowable.just(ConnectionResult.SUCCESSFUL);
                        } else {
                            boolean disableDeviceTimeSynchronization = connectParams.disableDeviceTimeSynchronization;
                            KaasDeviceConfig deviceConfig;
                            if (this.authenticationController != null) {
                                deviceConfig = (new KaasDeviceConfig.Builder(this.authenticationController, 244)).build();
                            }
                            // RCK_2 keys authenticate without the time-sync flag; every other
                            // module type passes disableDeviceTimeSynchronization.
                            if (selectedKey.getSharedDeviceModuleType() == ModuleType.RCK_2) {
                                // A new authenticator object is created for each connection
                                // attempt and bound to the selected key; both branches pass the
                                // same 244 to the config builder.
                                com.solraria.kaas.library.internal.c.RckTwoAuthenticator rckTwoAuthenticator = new com.solraria.kaas.library.internal.c.RckTwoAuthenticator(this.ecuMessageSync, this.ecuCommandForwarder, this.timeSynchronisation, this.securityController, this.virtualKeyRepository, selectedKey);
                                deviceConfig = (new KaasDeviceConfig.Builder(rckTwoAuthenticator, 244)).build();
                            } else {
                                com.solraria.kaas.library.internal.c.SessionAuthenticationController sessionAuthenticator = new com.solraria.kaas.library.internal.c.SessionAuthenticationController(this.ecuMessageSync, this.ecuCommandForwarder, this.timeSynchronisation, this.securityController, this.virtualKeyRepository, selectedKey, disableDeviceTimeSynchronization);
                                deviceConfig = (new KaasDeviceConfig.Builder(sessionAuthenticator, 244)).build();
                            }
                            // Each value from establishConnection is mapped to SUCCESSFUL, so the
                            // caller sees the outcome, not the connection object.
                            return kaasDevice.establishConnection(deviceConfig)
                                .map(connection -> ConnectionResult.SUCCESSFUL);
                        }
                    })
                    .timeout(Flowable.timer(connectParams.timeout, connectParams.timeUnit), t -> Flowable.never())
                    .onErrorResumeNext(throwable -> {
                        // The BLE authentication error is replaced by a newly created library
                        // exception; the original throwable is not passed to it.
                        if (throwable instanceof BleAuthenticationException) {
                            return Flowable.error(KaaSBleAuthenticationException::new);
                        } else if (throwable instanceof BleDisconnectedException) {
                            return Flowable.error(KaaSBleDisconnectedException::new);
                        } else if (throwable instanceof TimeoutException) {
                            // Example: with a 10-second timeout, suppose the scan succeeds at
                            // second 3 and the connection is still pending at second 10.
                            // deviceScanned is true, so the caller gets a connection timeout
                            // carrying 10. Had the scan still been running, the caller would get
                            // device-not-found instead.
                            if (deviceScanned) {
                                return Flowable.error(new KaaSBleConnectionTimeoutException(connectParams.timeout));
                            } else {
                                return Flowable.error(KaaSBleScanDeviceNotFoundException::new);
                            }
                        } else {
                            // Any other failure is wrapped with the original throwable, so callers
                            // only ever receive library exception types from this chain.
                            return Flowable.error(new KaaSBleException(throwable));
                        }
                    });
            })
            .doOnSubscribe(subscription -> connectionTime.set(new DateTime()))
            .doOnNext(connectionResult -> Timber.d("[SPEED] [COMPLETE CONNECTION] [%s]", Utils.parseToIntervalTime((DateTime) connectionTime.get(), new DateTime())));
    }

    /**
     * The executor goes to the superclass; the remaining collaborators are kept for use in stream.
     */
    @Inject
    ConnectVehicle(com.solraria.kaas.library.d.CallExecutor executor,
                   com.solraria.kaas.library.KAAS$1 kaas,
                   com.solraria.kaas.library.c.SessionState            sessionState,
                   KaasBleClient bleClient,
                   VirtualKeyRepository virtualKeyRepository,
                   com.solraria.kaas.library.internal.SelectedVirtualKeyProvider selectedKeyProvider,
                   com.solraria.kaas.library.internal.d.d.RabbitTimeSynchronisationController timeSynchronisation,
                   SecurityController securityController,
                   com.solraria.kaas.library.internal.d.EcuMessageSync ecuMessageSync,
                   com.solraria.kaas.library.internal.d.EcuCommandForwarder ecuCommandForwarder) {
        super(executor);
        this.selectedKeyProvider           = selectedKeyProvider;
        this.timeSynchronisation                    = timeSynchronisation;
        this.sessionState         = sessionState;
        this.bleClient                      = bleClient;
        this.virtualKeyRepository           = virtualKeyRepository;
        this.securityController             = securityController;
        this.ecuMessageSync                       = ecuMessageSync;
        this.ecuCommandForwarder                   = ecuCommandForwarder;
        this.authenticationController       = null;
    }

    /*---------------------------------------------------------------------------
    | Inherited
    --------------------------------------------------------------------------*/
    @Override
    protected final String tag() {
        return "ConnectVehicle";
    }

    /*===============================================================================
    | Internal Inner Classes
    | ==========================================================================*/

    /**
     * Parameters for connecting to a vehicle.
     * Use {@link Builder} to build params.
     */
    public static final class ConnectParams {
        /**
         * timeout and timeUnit together set how long the scan plus connection may take before the
         * first result. The Builder leaves them at 0 and null unless its timeout method is called.
         */
        private final long              timeout;
        private final TimeUnit          timeUnit;
        /**
         * Defaults to false when the Builder setter is not called. It is consulted only when a
         * connection is actually opened, not for an already connected device.
         */
        private final boolean           disableDeviceTimeSynchronization;

        /**
         * Builder for a ConnectVehicle.ConnectParams.
         */
        public static final class Builder {
            private long     timeout;
            private TimeUnit timeUnit;
            private boolean disableDeviceTimeSynchronization;

            /**
             * Builder constructor
             */
            public Builder() {
            }

            /**
             * Set the timeout for the connection.
             *
             * @param timeout  the timeout values
             * @param timeUnit the timeout time unit
             * @return the Builder
             */
            public final Builder timeout(long timeout, TimeUnit timeUnit) {
                this.timeout = timeout;
                this.timeUnit = timeUnit;
                return this;
            }

            /**
             * disable device time synchronization
             *
             * @param disableDeviceTimeSynchronization <ul><li><b>true</b> disable KaaS Device time synchronization</li><li><b>false</b> allow KaaS Device time synchronization</li></ul>
             * @return the Builder
             */
            public final Builder disableDeviceTimeSynchronization(boolean disableDeviceTimeSynchronization) {
                this.disableDeviceTimeSynchronization = disableDeviceTimeSynchronization;
                return this;
            }

            /**
             * Builds the params.
             *
             * @return the params
             */
            public final ConnectParams build() {
                // Each call makes a new params object from the Builder's current values, so one
                // Builder can be changed and built again without affecting earlier params.
                return new ConnectParams(timeout, timeUnit, disableDeviceTimeSynchronization);
            }
        }

        /**
         * Private, so instances can only be created through Builder.build.
         */
        private ConnectParams(long timeout, TimeUnit timeUnit, boolean disableDeviceTimeSynchronization) {
            this.timeout = timeout;
            this.timeUnit = timeUnit;
            this.disableDeviceTimeSynchronization = disableDeviceTimeSynchronization;
        }

        @Override
        public final String toString() {
            // Example: a 10-second timeout without disabling sync gives Params{timeout=10,
            // timeUnit=SECONDS, disableDeviceTimeSynchronization=false}.
            final StringBuilder builder = new StringBuilder();
            builder.append("Params");
            builder.append("{timeout=").append(timeout);
            builder.append(", timeUnit=").append(timeUnit);
            builder.append(", disableDeviceTimeSynchronization=").append(disableDeviceTimeSynchronization);
            builder.append('}');
            return builder.toString();
        }
    }
}
