// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

/**
 * How a channel data file stores its values: DENSE (one value per record) or SPARSE (record
 * number and value pairs).
 */
public enum StorageType {
    DENSE,
    SPARSE,
    UNKNOWN;

    public boolean isDense() {
        return this == DENSE;
    }

    public boolean isSparse() {
        return this == SPARSE;
    }
}
