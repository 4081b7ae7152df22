// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files;

/**
 * Min/max of the values of a data file (no-value markers left out). Both read 0 when there
 * were no values.
 */
public class DataFileStats {

    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;
    private long count;

    public void addValue(double value) {
        if (value < min) min = value;
        if (value > max) max = value;
        count++;
    }

    public long count() {
        return count;
    }

    public double min() {
        return count == 0 && min == Double.MAX_VALUE ? 0.0 : min;
    }

    public double max() {
        return count == 0 && max == -Double.MAX_VALUE ? 0.0 : max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }
}
