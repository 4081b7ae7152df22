// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.arrays;

/**
 * A reusable buffer of double values: setValues replaces the contents, growing the buffer when
 * needed.
 */
public class DoubleDenseArray {

    private double[] values;
    private int numberValues;

    public DoubleDenseArray(int capacity) {
        this.values = new double[Math.max(0, capacity)];
    }

    /** Replaces the contents with the first n values of src. */
    public void setValues(double[] src, int n) {
        if (values.length < n) values = new double[n];
        System.arraycopy(src, 0, values, 0, n);
        numberValues = n;
    }

    public boolean isEmpty() {
        return numberValues == 0;
    }

    public int getNumberValues() {
        return numberValues;
    }

    public double getValue(int i) {
        if (i < 0 || i >= numberValues) throw new IndexOutOfBoundsException(i);
        return values[i];
    }
}
