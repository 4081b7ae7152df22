// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.arrays;

/**
 * How records between two sparse entries get their value: VALUE holds the earlier entry's value
 * (digital channels), INTERPOLATED goes linearly towards the next entry (analogue channels).
 */
public enum IntermediateValueType {
    VALUE,
    INTERPOLATED
}
