/*
 * A mutable holder for one reading: the vehicle's error code or its value, when it was taken and
 * in which unit. Every field is a boxed number or an object, so a field never set stays null, and
 * nothing stops both error and value from being set at once.
 */
package com.solraria.kaas.library.external;

import org.joda.time.DateTime;

/**
 * One value of a vehicle data item, or the error the vehicle gave for it.
 */
public final class SynthesisObject {

    private Integer error;
    private Double value;
    private DateTime timestamp;
    private Unit unit;

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "SynthesisObject{error=" + error + ", value=" + value + ", timestamp=" + timestamp + ", unit=" + unit + '}';
    }
}
