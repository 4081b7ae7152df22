// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.pairs;

/**
 * A mutable min/max pair of doubles.
 */
public class DoubleMinMax {

    private double min;
    private double max;

    /**
     * Starts empty: min is +MAX_VALUE and max is -MAX_VALUE, so the first updateMinMax sets both.
     */
    public DoubleMinMax() {
        this(Double.MAX_VALUE, -Double.MAX_VALUE);
    }

    public DoubleMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void setMinMax(DoubleMinMax other) {
        this.min = other.min;
        this.max = other.max;
    }

    /** Widens the range to include value. */
    public void updateMinMax(double value) {
        if (value < min) min = value;
        if (value > max) max = value;
    }

    public double range() {
        return max - min;
    }

    @Override
    public String toString() {
        return "DoubleMinMax{min=" + min + ", max=" + max + "}";
    }
}
