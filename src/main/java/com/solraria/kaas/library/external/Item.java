/*
 * Vehicle data items, each with a fixed numeric id; valueOf(long) finds the constant for an id by
 * scanning values().
 */
package com.solraria.kaas.library.external;

/**
 * A vehicle data item, known to the vehicle by its id.
 */
public enum Item {
    ODOMETER(1),
    FUEL_LEVEL(2),
    BATTERY_VOLTAGE(3),
    DOORS_LOCKED(4),
    SPEED(5),
    OUTSIDE_TEMPERATURE(6);

    private final long id;

    Item(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Overloads the generated valueOf(String); an unknown id such as 0 or 7 throws
     * IllegalArgumentException instead of returning null.
     */
    public static Item valueOf(long id) {
        for (Item item : values()) {
            if (item.id == id) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown vehicle data item " + id);
    }
}
