/*
 * Holds a host-to-pins map and makes it Parcelable: writeToParcel writes the entry count (or -1
 * for a null map) then each host with its pin list, and CREATOR reads them back in that same
 * order.
 */
package com.solraria.kaas.core.repository;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The certificate pins of the backend: host pattern to its pins ("sha256/<Base64>"). No pins
 * means no pinning.
 */
public final class CertificatePinner implements Parcelable {

    private final Map<String, List<String>> pins;

    public CertificatePinner(Map<String, List<String>> pins) {
        this.pins = pins;
    }

    public Map<String, List<String>> getPins() {
        return pins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a null map so the reader can tell it apart from an empty one.
        dest.writeInt(pins == null ? -1 : pins.size());
        if (pins != null) {
            for (Map.Entry<String, List<String>> entry : pins.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeStringList(entry.getValue());
            }
        }
    }

    public static final Creator<CertificatePinner> CREATOR = new Creator<CertificatePinner>() {
        @Override
        public CertificatePinner createFromParcel(Parcel in) {
            int size = in.readInt();
            // For size -1 the loop does not run and the map stays null; otherwise a HashMap is
            // rebuilt, so entry order may differ from the writer's map.
            Map<String, List<String>> pins = size < 0 ? null : new HashMap<>();
            for (int i = 0; i < size; i++) {
                String host = in.readString();
                List<String> hostPins = new ArrayList<>();
                in.readStringList(hostPins);
                pins.put(host, hostPins);
            }
            return new CertificatePinner(pins);
        }

        @Override
        public CertificatePinner[] newArray(int size) {
            return new CertificatePinner[size];
        }
    };
}
