/*
 * Tells whether the device can actually reach the Internet, not just whether it has a network. The
 * one-shot instance Single first asks the ConnectivityManager whether the active network has the
 * Internet capability, and only then runs an HTTP probe. The Observable registers a network
 * callback and probes again each time a matching network appears or one is lost. Both paths end in
 * checkInternetConnection, which reports CONNECTED only when the Spec accepts the probe's response
 * code. Any IOException gives NOT_CONNECTED. The Spec holds the probe URL, a millisecond timeout
 * and the acceptance test, and the instance paths share the ConnectivityManager looked up once in
 * the constructor, which can be null.
 */
package com.solraria.kaas.core.repository.net.internet;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class for checking the availability of the Internet connection.
 */
public class InternetConnectionChecker {
    /**
     * Default URL for checking the Internet connection.
     */
    private static final String DEFAULT_CHECK_URL = "http://connectivitycheck.gstatic.com/generate_204";

    /**
     * Default timeout in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Default internet connection check specification.
     */
    public static final Spec DEFAULT_SPEC = new Spec(DEFAULT_CHECK_URL, DEFAULT_TIMEOUT) {
        // Only 204 No Content counts as reachable; a 200 page or a 301/302 answer (redirects are
        // not followed) gives NOT_CONNECTED.
        @Override
        public boolean checkResponse(int responseCode) {
            return responseCode == HttpURLConnection.HTTP_NO_CONTENT;
        }
    };

    /**
     * A subclass decides which response code proves reachability. The timeout is applied
     * separately to connect and to read, so with 10000 a probe can block for roughly 20 seconds in
     * the worst case.
     */
    public abstract static class Spec {
        private final String url;
        private final int timeout;

        public Spec(String url, int timeout) {
            this.url = url;
            this.timeout = timeout;
        }

        public String getUrl() {
            return url;
        }

        public int getTimeout() {
            return timeout;
        }

        public abstract boolean checkResponse(int responseCode);
    }

    private final ConnectivityManager connectivityManager;
    private final Spec spec;

    public InternetConnectionChecker(@NonNull Context context) {
        this(context, DEFAULT_SPEC);
    }

    public InternetConnectionChecker(@NonNull Context context, @NonNull Spec spec) {
        // getSystemService can return null, so each instance path tests connectivityManager before
        // use.
        this.connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager.class);
        this.spec = spec;
    }

    /**
     * Check the current status of Internet connection.
     *
     * @return A Single which reflects the state of the Internet connection after its subscription.
     */
    @NonNull
    public Single<InternetConnectionState> getInternetConnectionState() {
        // fromCallable defers the check to subscription, so each subscribe runs a fresh check. The
        // io scheduler is used because the probe blocks on network I/O.
        return Single.fromCallable(this::getCurrentInternetConnectionState)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Check the current status of Internet connection.
     *
     * @return A Single which reflects the state of the Internet connection after its subscription.
     */
    @NonNull
    public static Single<InternetConnectionState> getInternetConnectionState(@NonNull Spec spec) {
        // Unlike the instance variant, this skips the ConnectivityManager pre-check and goes
        // straight to the HTTP probe, so it needs no Context.
        return Single.fromCallable(() -> checkInternetConnection(spec))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Get an Observable which reflects the changes of the Internet connection state.
     *
     * @return An Observable of Internet connection state.
     */
    @NonNull
    public Observable<InternetConnectionState> getInternetConnectionObservable() {
        // The request matches only networks that have the Internet capability, so others never
        // reach the callback.
        final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // distinctUntilChanged folds repeats: two networks coming up that both probe CONNECTED
        // emit once. subscribeOn covers only the subscribe function; callback emissions, with
        // their blocking probes, run on the thread that delivers network callbacks.
        return Observable
                .create(registerNetworkCallback(requestBuilder.build()))
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io());
    }

    @NonNull
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private ObservableOnSubscribe<InternetConnectionState> registerNetworkCallback(@NonNull NetworkRequest request) {
        // This runs once per subscriber, so each subscriber gets its own callback registration.
        return emitter -> {
            if (connectivityManager == null) {
                Timber.e("connectivityManager is null");
                emitter.onError(new IllegalStateException("connectivityManager is null"));
                return;
            }

            // An initial NOT_CONNECTED is emitted only when offline. When online, the first value
            // comes from the callback's onAvailable probe once registration reports the current
            // network.
            if (!isConnectedToNetwork()) {
                emitter.onNext(InternetConnectionState.NOT_CONNECTED);
            }

            final ConnectivityCallback networkCallback = new ConnectivityCallback(emitter);
            connectivityManager.registerNetworkCallback(request, networkCallback);
            // Unregistering on dispose keeps the callback from outliving its subscriber.
            emitter.setCancellable(() -> connectivityManager.unregisterNetworkCallback(networkCallback));
        };
    }

    @NonNull
    private InternetConnectionState getCurrentInternetConnectionState() {
        // A missing manager is logged and reported as NOT_CONNECTED here, whereas the Observable
        // path fails with an error instead.
        if (connectivityManager == null) {
            Timber.w("connectivityManager is null");
            return InternetConnectionState.NOT_CONNECTED;
        } else if (isConnectedToNetwork()) {
            return checkInternetConnection(spec);
        } else {
            return InternetConnectionState.NOT_CONNECTED;
        }
    }

    /**
     * Both branches inspect only the active network, not every network the device has.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private boolean isConnectedToNetwork() {
        // API 23 and up reads capabilities of the active network. Older releases use NetworkInfo,
        // where a network still connecting already passes and the HTTP probe makes the final call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network activeNetwork = connectivityManager.getActiveNetwork();
            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        }
    }

    @NonNull
    public static InternetConnectionState checkInternetConnection(@NonNull Spec spec) {
        // Starting from NOT_CONNECTED means every path that doesn't reach an accepted response
        // code returns it: exceptions and rejected codes alike.
        InternetConnectionState state = InternetConnectionState.NOT_CONNECTED;

        HttpURLConnection urlConnection = null;
        Timber.d("Checking Internet connection using %s with a timeout of %d ms", spec.getUrl(), spec.getTimeout());

        try {
            // The cast needs an http or https URL. MalformedURLException is an IOException, so a
            // malformed URL ends as NOT_CONNECTED.
            urlConnection = (HttpURLConnection) new URL(spec.getUrl()).openConnection();
            // With redirects off, a redirect code reaches checkResponse unchanged instead of being
            // followed.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(spec.getTimeout());
            urlConnection.setReadTimeout(spec.getTimeout());
            // Caching is disabled so the answer reflects a real round trip.
            urlConnection.setUseCaches(false);

            // getResponseCode is what actually sends the request and waits, within the timeouts,
            // for the status line.
            if (spec.checkResponse(urlConnection.getResponseCode())) {
                state = InternetConnectionState.CONNECTED;
            }
        } catch (IOException exception) {
            Timber.w("Error while checking internet connection", exception);
        } finally {
            if (urlConnection != null) {
                // Disconnect runs on success and failure alike, releasing the connection opened
                // above.
                urlConnection.disconnect();
            }
        }

        return state;
    }

    /**
     * One instance exists per subscription. It tracks the networks currently reported available,
     * so a loss can be told apart from the loss of the last network.
     */
    private class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
        private final ObservableEmitter<InternetConnectionState> emitter;
        /**
         * The set is keyed by Network equality, so a repeated onAvailable for the same network
         * leaves a single entry.
         */
        private final Set<Network> networks = ConcurrentHashMap.newKeySet();

        public ConnectivityCallback(@NonNull ObservableEmitter<InternetConnectionState> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            networks.add(network);
            // Each new network triggers a blocking probe on the callback thread, even when another
            // network is already up; distinctUntilChanged then drops a repeated CONNECTED.
            emitter.onNext(checkInternetConnection(spec));
        }

        @Override
        public void onLost(@NonNull Network network) {
            // The loss of the last network is reported without a probe; while another network is
            // up, the probe tells whether the Internet is still reached.
            networks.remove(network);
            emitter.onNext(networks.isEmpty() ? InternetConnectionState.NOT_CONNECTED : checkInternetConnection(spec));
        }
    }
}
