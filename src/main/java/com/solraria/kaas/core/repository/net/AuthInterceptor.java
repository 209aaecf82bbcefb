/*
 * Adds an HTTP Basic Authorization header to every request once credentials are set, and parcels
 * the encoded value so a restored instance keeps signing calls.
 */
package com.solraria.kaas.core.repository.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the session's credentials (HTTP Basic of API key and secret key) to every call, once they
 * are set.
 */
public final class AuthInterceptor implements Interceptor, Parcelable {

    /**
     * Volatile so OkHttp threads see a value set on another thread; while it is null, requests
     * pass through unchanged.
     */
    private volatile String authorization;

    public AuthInterceptor() {
    }

    public void setCredentials(String username, String password) {
        authorization = Credentials.basic(username, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once so the null check and the header use the same value if the credentials change
        // meanwhile.
        String value = authorization;
        // header() replaces any Authorization value already on the request.
        return chain.proceed(value == null ? request : request.newBuilder().header("Authorization", value).build());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorization);
    }

    public static final Creator<AuthInterceptor> CREATOR = new Creator<AuthInterceptor>() {
        @Override
        public AuthInterceptor createFromParcel(Parcel in) {
            AuthInterceptor interceptor = new AuthInterceptor();
            // A null written value reads back as null, which leaves the copy unsigned.
            interceptor.authorization = in.readString();
            return interceptor;
        }

        @Override
        public AuthInterceptor[] newArray(int size) {
            return new AuthInterceptor[size];
        }
    };
}
