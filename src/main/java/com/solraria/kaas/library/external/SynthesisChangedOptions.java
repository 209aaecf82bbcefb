/*
 * Mutable options with fluent setters that return this, so calls chain, as in new
 * SynthesisChangedOptions().setPeriod(10).setOnChange(false). The fields are boxed, so null means
 * unset.
 */
package com.solraria.kaas.library.external;

/**
 * When the vehicle reports an item: on each change, past a threshold, or every period (seconds).
 */
public final class SynthesisChangedOptions {

    private Double highThreshold;
    private Double lowThreshold;
    /**
     * onChange starts as true, and the other three fields start null.
     */
    private Boolean onChange = true;
    private Integer period;

    public Double getHighThreshold() {
        return highThreshold;
    }

    public SynthesisChangedOptions setHighThreshold(Double highThreshold) {
        this.highThreshold = highThreshold;
        return this;
    }

    public Double getLowThreshold() {
        return lowThreshold;
    }

    public SynthesisChangedOptions setLowThreshold(Double lowThreshold) {
        this.lowThreshold = lowThreshold;
        return this;
    }

    public Boolean getOnChange() {
        return onChange;
    }

    public SynthesisChangedOptions setOnChange(Boolean onChange) {
        this.onChange = onChange;
        return this;
    }

    public Integer getPeriod() {
        return period;
    }

    /**
     * No setter validates its input: a period of -1, or a low threshold above the high one, is
     * stored as given.
     */
    public SynthesisChangedOptions setPeriod(Integer period) {
        this.period = period;
        return this;
    }

    @Override
    public String toString() {
        return "SynthesisChangedOptions{highThreshold=" + highThreshold + ", lowThreshold=" + lowThreshold
                + ", onChange=" + onChange + ", period=" + period + '}';
    }
}
