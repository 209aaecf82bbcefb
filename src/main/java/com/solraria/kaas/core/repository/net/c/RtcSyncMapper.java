/*
 * Wraps the message string of the backend's RTC sync answer in an RtcSyncPrivate. The class has no
 * fields, so its Parcelable methods write nothing and read nothing back.
 */
package com.solraria.kaas.core.repository.net.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.solraria.kaas.core.repository.RtcSyncPrivate;
import com.solraria.kaas.core.repository.net.response.RtcSyncJsonResponse;

import javax.inject.Inject;

/**
 * Maps the backend's RTC sync answer.
 */
public final class RtcSyncMapper implements Parcelable {

    @Inject
    public RtcSyncMapper() {
    }

    /**
     * Unlike the static mappers next to it, this is an instance method. It passes the message
     * through unchanged, and a null response throws NullPointerException.
     */
    public RtcSyncPrivate toRtcSync(RtcSyncJsonResponse response) {
        return new RtcSyncPrivate(response.getMessage());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<RtcSyncMapper> CREATOR = new Creator<RtcSyncMapper>() {
        @Override
        public RtcSyncMapper createFromParcel(Parcel in) {
            return new RtcSyncMapper();
        }

        @Override
        public RtcSyncMapper[] newArray(int size) {
            return new RtcSyncMapper[size];
        }
    };
}
