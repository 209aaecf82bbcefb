package com.solraria.kaas.library.internal.session;

/**
 * What the session request token carries, as JSON.
 */
public final class SessionRequestTokenJson {
    public int version;
    public String onlinePublicKey;
    public String offlinePublicKey;
    public String phoneBrand;
    public String phoneModel;
    public String phoneOS;
    public String phoneOSVersion;
    public String sdkVersion;
    public String pushProviderToken;
}
