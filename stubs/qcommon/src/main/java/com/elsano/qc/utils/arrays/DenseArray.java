// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.arrays;

import java.util.Arrays;

/**
 * The values of consecutive records, as doubles.
 */
public class DenseArray {

    private final double[] values;

    public DenseArray(double[] values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    /** A copy of the values. */
    public double[] toDoubleArray() {
        return Arrays.copyOf(values, values.length);
    }
}
