// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

public final class BinarySearchUtilities {

    private BinarySearchUtilities() {
    }

    /**
     * Searches ascending sortedIndices for the entry in force at key: the position of the last
     * element that is <= key (the leftward neighbour when key itself is absent), or -1 when every
     * element is greater than key.
     */
    public static long binarySearch_leftmost(long[] sortedIndices, long key) {
        int lo = 0;
        int hi = sortedIndices.length;
        // find the first element > key
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (sortedIndices[mid] <= key) lo = mid + 1;
            else hi = mid;
        }
        return lo - 1;
    }
}
