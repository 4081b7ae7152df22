// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.pairs;

/**
 * One entry of a sparse file: a record number and its value (no-value markers already mapped to
 * the double marker).
 */
public class IndexValuePair {

    private final long index;
    private final double value;

    public IndexValuePair(long index, double value) {
        this.index = index;
        this.value = value;
    }

    public long getIndex() {
        return index;
    }

    public double getValueAsDouble() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + index + ", " + value + ")";
    }
}
