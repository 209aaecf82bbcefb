/*
 * Opens an SDK session from a token: it parses a version-prefixed, Base64-encoded JSON token, then
 * stores the API and secret keys, the backend base URL and the backend public key, configures the
 * REST client and sets the SESSION_OPEN flag. Parse problems are reported as result values, not as
 * errors, so the Single succeeds with INVALID_SESSION_RESPONSE_TOKEN or UNKNOWN_ERROR. If the
 * session is already open, nothing is parsed or changed.
 */
package com.solraria.kaas.library.e;

import android.util.Base64;
import android.util.Pair;

import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.library.external.OpenSessionResult;
import com.solraria.kaas.library.internal.session.SessionResponseTokenJson;
import timber.log.Timber;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import javax.inject.Inject;

public class OpenSession extends ConnectionOperation<OpenSessionResult, OpenSession.SessionParams> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final com.solraria.kaas.library.c.SessionCredentials credentials;
    private final RestApi restApi;

    @Inject
    public OpenSession(com.solraria.kaas.library.d.CallExecutor executor,
                                     com.solraria.kaas.library.KAAS$1 kaas,
                                     com.solraria.kaas.library.c.SessionState sessionState,
                                     com.solraria.kaas.library.c.SessionCredentials credentials,
                                     RestApi restApi) {
        super(executor);
        this.sessionState = sessionState;
        this.credentials = credentials;
        this.restApi = restApi;
    }

    @Override
    protected final Single<OpenSessionResult> execute(SessionParams params) {
        // nothing to do if the session is already open
        if (sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            Timber.w("Session already open, nothing to do here!");
            return Single.just(OpenSessionResult.SUCCESSFUL);
        }

        return Single.create((SingleOnSubscribe<Pair<OpenSessionResult, SessionResponseTokenJson>>) emitter -> {
            // try to create SessionResponseTokenJson from provided String token
            String[] tokenParts = params.sessionResponseToken.split("\\$");
            if ("1".equals(tokenParts[0])) {
                try {
                    // Android's Base64.decode throws IllegalArgumentException on malformed input,
                    // which the catch turns into an invalid-token result.
                    byte[] dataBytes = Base64.decode(tokenParts[1], Base64.DEFAULT);
                    String dataStr = new String(dataBytes);
                    Gson gson = new Gson();
                    SessionResponseTokenJson responseTokenJson = gson.fromJson(dataStr, SessionResponseTokenJson.class);
                    if (responseTokenJson == null || responseTokenJson.clearTextMessage == null) {
                        Timber.e("Invalid SessionResponseToken! Please provide SessionResponseToken from the backend.");
                        emitter.onSuccess(new Pair<>(OpenSessionResult.INVALID_SESSION_RESPONSE_TOKEN, null));
                    } else {
                        emitter.onSuccess(new Pair<>(OpenSessionResult.SUCCESSFUL, responseTokenJson));
                    }
                } catch (JsonSyntaxException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    Timber.e(e, "Could not parse the SessionResponseToken!");
                    emitter.onSuccess(new Pair<>(OpenSessionResult.INVALID_SESSION_RESPONSE_TOKEN, null));
                }
            } else {
                Timber.e("Unsupported SessionResponseToken version! Check that you are using latest SDK version!");
                // Any version other than "1" ends as UNKNOWN_ERROR, not as an invalid token.
                emitter.onSuccess(new Pair<>(OpenSessionResult.UNKNOWN_ERROR, null));
            }
        }).flatMap((creator) -> {
            // Token data is read only when the result reports success; in the create step only the
            // SUCCESSFUL pair is built with a non-null token.
            if (creator.first.isSuccessful()) {
                SessionResponseTokenJson data = creator.second;
                if (data.clearTextMessage == null) {
                    return Single.just(OpenSessionResult.INVALID_SESSION_RESPONSE_TOKEN);
                }
                String url = String.format("%s%s", "https://", data.clearTextMessage.url);
                // save credentials
                credentials.put(com.solraria.kaas.library.c.SessionCredentials.Credential.API_KEY, data.clearTextMessage.apiKey);
                credentials.put(com.solraria.kaas.library.c.SessionCredentials.Credential.SECRET_KEY, data.clearTextMessage.secretKey);
                restApi.setAuthentication(data.clearTextMessage.apiKey, data.clearTextMessage.secretKey);
                // store base url
                sessionState.putString(com.solraria.kaas.library.c.SessionState.Entry.BASE_URL, url);
                restApi.baseUrl(url);
                Timber.d("SDK session configured with backend: %s", url);
                // store backend public key
                sessionState.putString(com.solraria.kaas.library.c.SessionState.Entry.MIDDLEWARE_PUBLIC, data.backendPublicKey);
                // mark the session as open
                sessionState.setFlag(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN);
                return Single.just(OpenSessionResult.SUCCESSFUL);
            } else {
                // return the result as-is
                return Single.just(creator.first);
            }
        });
    }

    @Override
    protected final String tag() {
        return "OpenSession";
    }

    public static final class SessionParams {
        private final String sessionResponseToken;

        private SessionParams(String sessionResponseToken) {
            this.sessionResponseToken = sessionResponseToken;
        }

        /**
         * The only way to build params; the token is kept as given and not checked until execute
         * parses it.
         */
        public static SessionParams of(String sessionResponseToken) {
            return new SessionParams(sessionResponseToken);
        }

        // the token carries credentials, so it is not printed
        @Override
        public final String toString() {
            return "Params{" +
                    "sessionResponseToken='" + "<redacted>" + '\'' +
                    '}';
        }
    }
}
