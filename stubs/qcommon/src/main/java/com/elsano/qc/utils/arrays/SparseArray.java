// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.arrays;

import com.elsano.qc.internal.SparseDense;
import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-memory (record number, value) entries of one sparse channel, indices ascending. Values are
 * held as doubles with the no-value marker mapped to the double marker.
 */
public class SparseArray {

    private final DataType valueType;
    private long[] indices = new long[16];
    private double[] values = new double[16];
    private int size;

    public SparseArray(DataType valueType) {
        this.valueType = valueType;
    }

    public DataType getValueType() {
        return valueType;
    }

    public int size() {
        return size;
    }

    /** Appends one entry; index must not be below the last one. */
    public void add(long index, double value) {
        if (size == indices.length) {
            indices = Arrays.copyOf(indices, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        indices[size] = index;
        values[size] = value;
        size++;
    }

    /** Appends all entries of other (which follow this array's entries). */
    public void add(SparseArray other) {
        for (int i = 0; i < other.size; i++) {
            add(other.indices[i], other.values[i]);
        }
    }

    /** Records from 0 to the last entry's record number, 0 when empty. */
    public long numberDenseValues() {
        return size == 0 ? 0 : indices[size - 1] + 1;
    }

    /** One value per record start..end (both included); after the last entry its value holds. */
    public double[] getDenseValuesAsDoublesOpt(long start, long end, IntermediateValueType type) {
        return SparseDense.fill(indices, values, size, start, end, type, true);
    }

    /** A copy of the record numbers. */
    public long[] indices() {
        return Arrays.copyOf(indices, size);
    }

    /** The entries whose record number lies in range; sortedIndices is this array's indices(). */
    public List<IndexValuePair> getInRange(long[] sortedIndices, Range range) {
        List<IndexValuePair> list = new ArrayList<>();
        int i = SparseDense.lastAtOrBefore(sortedIndices, sortedIndices.length, range.getStart() - 1) + 1;
        for (; i < sortedIndices.length && sortedIndices[i] <= range.getEnd(); i++) {
            list.add(new IndexValuePair(sortedIndices[i], values[i]));
        }
        return list;
    }

    /**
     * The entry at position pos of sortedIndices (this array's indices()). A negative position
     * (no entry) gives record -1 with the no-value marker.
     */
    public IndexValuePair get(long[] sortedIndices, long pos) {
        if (pos < 0) return new IndexValuePair(-1, ValueCodec.NAV);
        int p = (int) pos;
        return new IndexValuePair(sortedIndices[p], values[p]);
    }
}
