package com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response;

/**
 * One value of an item, or its error (then no value, timestamp or unit).
 */
public final class VehicleDataItemResponse {

    private final Integer error;
    private final Double value;
    private final Long timestamp;
    private final String unit;

    public VehicleDataItemResponse(Integer error, Double value, Long timestamp, String unit) {
        this.error = error;
        this.value = value;
        this.timestamp = timestamp;
        this.unit = unit;
    }

    public Integer getError() {
        return error;
    }

    public Double getValue() {
        return value;
    }

    /**
     * Epoch seconds of the vehicle's clock.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * The unit's name, e.g. KILOMETER.
     */
    public String getUnit() {
        return unit;
    }
}
