// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

/**
 * A closed interval of doubles.
 */
public class Interval {

    private final double min;
    private final double max;

    public Interval(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public boolean contains(double value) {
        return value >= min && value <= max;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
