package com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request;

/**
 * When the vehicle sends an item: on each change and/or every period seconds, and, when a
 * threshold is set, only while the value is at or above the high one or at or below the low one.
 */
public final class SubscriptionOptions {

    private Double highThreshold;
    private Double lowThreshold;
    private Boolean onChange;
    private Integer period;

    public static SubscriptionOptions buildOnChangeOption() {
        SubscriptionOptions options = new SubscriptionOptions();
        options.onChange = true;
        return options;
    }

    public Double getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(Double highThreshold) {
        this.highThreshold = highThreshold;
    }

    public Double getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(Double lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public Boolean getOnChange() {
        return onChange;
    }

    public void setOnChange(Boolean onChange) {
        this.onChange = onChange;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }
}
