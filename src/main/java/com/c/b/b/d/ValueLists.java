/*
 * Holds an index and two string lists fixed at construction and returns them through getters. Each
 * getter also rewrites at least one of two private static counters kept modulo 128, and those
 * counters never change what is returned.
 */
package com.c.b.b.d;

import java.util.List;

public final class ValueLists {

    private final int index;
    private final List<String> categoryIds;
    private final List<String> arrayValueIds;

    private static int value;
    private static int pendingValue = 1;

    public ValueLists(int index, List<String> categoryIds, List<String> arrayValueIds) {
        this.index = index;
        this.categoryIds = categoryIds;
        this.arrayValueIds = arrayValueIds;
    }

    public final int getIndex() {
        int next = pendingValue + 31;
        value = next % 128;
        int result = index;
        value = (pendingValue + 81) % 128;
        return result;
    }

    public final List<String> getFirst() {
        // Both branches return categoryIds, so the parity of the updated counter has no effect on
        // the result.
        pendingValue = (value + 25) % 128;
        if (pendingValue % 2 != 0) {
            return categoryIds;
        }
        return categoryIds;
    }

    public final List<String> getSecond() {
        pendingValue = (value + 93) % 128;
        if (pendingValue % 2 != 0) {
            return arrayValueIds;
        }
        return arrayValueIds;
    }
}
