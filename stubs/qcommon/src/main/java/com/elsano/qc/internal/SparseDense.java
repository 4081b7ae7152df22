// Small replacement for the maker's library qcommon: internal helper, not exported.
package com.elsano.qc.internal;

import com.elsano.qc.utils.arrays.IntermediateValueType;

/**
 * Expands ascending (index, value) entries into one value per record.
 */
public final class SparseDense {

    private SparseDense() {
    }

    /** Position of the last entry with index <= key, or -1. */
    public static int lastAtOrBefore(long[] indices, int n, long key) {
        int lo = 0;
        int hi = n;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (indices[mid] <= key) lo = mid + 1;
            else hi = mid;
        }
        return lo - 1;
    }

    /**
     * Values of records start..end. A record takes the value of the last entry at or before it
     * (VALUE), or the straight line to the next entry (INTERPOLATED, not across a no-value
     * marker). Records before the first entry have no value; records after the last entry keep
     * its value when holdAfterLast, else have no value.
     */
    public static double[] fill(long[] indices, double[] values, int n, long start, long end,
                                IntermediateValueType type, boolean holdAfterLast) {
        int len = (int) Math.max(0, end - start + 1);
        double[] out = new double[len];
        int j = lastAtOrBefore(indices, n, start);
        for (int k = 0; k < len; k++) {
            long r = start + k;
            while (j + 1 < n && indices[j + 1] <= r) j++;
            if (j < 0) {
                out[k] = ValueCodec.NAV;
            } else if (j == n - 1) {
                out[k] = (r == indices[j] || holdAfterLast) ? values[j] : ValueCodec.NAV;
            } else if (type == IntermediateValueType.INTERPOLATED
                    && !ValueCodec.isNAV(values[j]) && !ValueCodec.isNAV(values[j + 1])) {
                double t = (double) (r - indices[j]) / (double) (indices[j + 1] - indices[j]);
                out[k] = values[j] + (values[j + 1] - values[j]) * t;
            } else {
                out[k] = values[j];
            }
        }
        return out;
    }
}
