// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

/**
 * A mutable range of longs, inclusive at both ends.
 */
public class Range {

    private long start;
    private long end;

    public Range() {
        this(0, 0);
    }

    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setStartEnd(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /** Number of values from start to end, both included. */
    public long numberElements() {
        return end - start + 1;
    }

    public boolean isInRange(long value) {
        return value >= start && value <= end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
