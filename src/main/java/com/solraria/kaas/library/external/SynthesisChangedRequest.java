/*
 * Collects per-item options in a SparseArray keyed by each item's id cast to int; addItem returns
 * this, so calls chain.
 */
package com.solraria.kaas.library.external;

import android.util.SparseArray;

/**
 * The vehicle data items to follow, each with its options.
 */
public final class SynthesisChangedRequest {

    private final SparseArray<SynthesisChangedOptions> itemSynthesisChanged = new SparseArray<>();

    public SynthesisChangedRequest addItem(Item item, SynthesisChangedOptions options) {
        // Adding the same item twice replaces its earlier options; ODOMETER, for example, is
        // stored under key 1.
        itemSynthesisChanged.put((int) item.getId(), options);
        return this;
    }

    public SparseArray<SynthesisChangedOptions> getItemSynthesisChanged() {
        // Returns the internal array itself, so a caller's changes alter this request.
        return itemSynthesisChanged;
    }

    @Override
    public String toString() {
        return "SynthesisChangedRequest{itemSynthesisChanged=" + itemSynthesisChanged + '}';
    }
}
