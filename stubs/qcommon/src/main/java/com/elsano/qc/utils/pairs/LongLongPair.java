// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.pairs;

public class LongLongPair {

    private final long p;
    private final long q;

    public LongLongPair(long p, long q) {
        this.p = p;
        this.q = q;
    }

    public long getP() {
        return p;
    }

    public long getQ() {
        return q;
    }

    @Override
    public String toString() {
        return "(" + p + ", " + q + ")";
    }
}
