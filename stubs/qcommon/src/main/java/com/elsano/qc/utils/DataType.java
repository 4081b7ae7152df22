// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

/**
 * Value types of channel data files. The declaration order (BYTE < SHORT < ... < DOUBLE) is
 * compared by callers, so keep it.
 */
public enum DataType {
    BYTE(1),
    SHORT(2),
    INT(4),
    LONG(8),
    FLOAT(4),
    DOUBLE(8),
    UNKNOWN(0);

    private final int sizeBytes;

    DataType(int sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public int dataSizeBytes() {
        return sizeBytes;
    }

    public String dataTypeString() {
        return name();
    }

    public boolean isByte() {
        return this == BYTE;
    }

    public boolean isShort() {
        return this == SHORT;
    }

    public boolean isInt() {
        return this == INT;
    }

    public boolean isLong() {
        return this == LONG;
    }

    public boolean isFloat() {
        return this == FLOAT;
    }

    public boolean isDouble() {
        return this == DOUBLE;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
