/*
 * Collects the ids of the given items into a list, in argument order and with duplicates kept.
 * getItemList hands out that list itself, so changing it changes the request.
 */
package com.solraria.kaas.library.external;

import java.util.ArrayList;
import java.util.List;

/**
 * The vehicle data items to read once.
 */
public final class SynthesisRequest {

    private final List<Long> itemList = new ArrayList<>();

    public SynthesisRequest(Item... items) {
        for (Item item : items) {
            itemList.add(item.getId());
        }
    }

    public List<Long> getItemList() {
        return itemList;
    }

    @Override
    public String toString() {
        return "SynthesisRequest{itemList=" + itemList + '}';
    }
}
