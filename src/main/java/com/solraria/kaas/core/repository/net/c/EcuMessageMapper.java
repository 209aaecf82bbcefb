/*
 * Turns the backend's ECU message list into EcuMessage entities by copying id, shared device id,
 * serial number and the encoded message one field at a time. The mapper holds no state. Its
 * Parcelable part writes nothing and rebuilds a fresh instance. The mapping method is static, so
 * callers don't need the injected instance to use it.
 */
package com.solraria.kaas.core.repository.net.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.net.pojo.EcuMessageJson;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Maps the backend's ECU messages to entities.
 */
public final class EcuMessageMapper implements Parcelable {

    @Inject
    public EcuMessageMapper() {
    }

    public static List<EcuMessage> toEcuMessages(List<EcuMessageJson> jsons) {
        // The list is sized to the input so it never has to grow. A null input list throws
        // NullPointerException here.
        List<EcuMessage> ecuMessages = new ArrayList<>(jsons.size());
        for (EcuMessageJson json : jsons) {
            EcuMessage ecuMessage = new EcuMessage();
            ecuMessage.setId(json.getId());
            ecuMessage.setSharedDeviceId(json.getSharedDeviceId());
            ecuMessage.setSerialNumber(json.getSerialNumber());
            ecuMessage.setEncodedMessage(json.getEncodedMessage());
            ecuMessages.add(ecuMessage);
        }
        return ecuMessages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<EcuMessageMapper> CREATOR = new Creator<EcuMessageMapper>() {
        @Override
        public EcuMessageMapper createFromParcel(Parcel in) {
            return new EcuMessageMapper();
        }

        @Override
        public EcuMessageMapper[] newArray(int size) {
            return new EcuMessageMapper[size];
        }
    };
}
