/*
 * Maps each item to its list of readings, in the order the items were added. Adding an item again
 * replaces its list but keeps its first position, and getItems returns the map itself, not a copy.
 */
package com.solraria.kaas.library.external;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values the vehicle gave, by item.
 */
public final class SynthesisResponse {

    private final Map<Item, List<SynthesisObject>> items = new LinkedHashMap<>();

    public void addItem(Item item, List<SynthesisObject> synthesisObjects) {
        items.put(item, synthesisObjects);
    }

    public Map<Item, List<SynthesisObject>> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "SynthesisResponse{items=" + items + '}';
    }
}
