// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.sparse;

import com.elsano.qc.internal.SparseDense;
import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.arrays.IntermediateValueType;
import com.elsano.qc.utils.arrays.SparseArray;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A dense view of a sparse file: one value per record, taken from the (record number, value)
 * pairs. Records before the first pair have no value. After the last pair the value holds, except
 * for a live file (still being written), where records past the last pair are not yet known.
 */
public class CombinedSparseIndexValueFile {

    private final SparseFile indexValueFile;
    private final DataType valueType;
    private final boolean isLive;

    public CombinedSparseIndexValueFile(SparseFile indexValueFile, DataType valueType, boolean isLive) {
        this.indexValueFile = indexValueFile;
        this.valueType = valueType;
        this.isLive = isLive;
    }

    public boolean open() throws FileNotFoundException {
        indexValueFile.openOrThrow();
        return true;
    }

    public boolean close() {
        return indexValueFile.close();
    }

    public SparseFile getIndexValueFile() {
        return indexValueFile;
    }

    public int valueTypeSizeBytes() {
        return valueType.dataSizeBytes();
    }

    /** True when the file holds no whole pair. */
    public boolean isFileEmpty() throws IOException {
        return SparsePairs.numberPairs(indexValueFile.channel(), valueType) == 0;
    }

    /** The last pair of the file, or null when it is empty. */
    public IndexValuePair lastIndexValue() throws IOException {
        FileChannel channel = indexValueFile.channel();
        long total = SparsePairs.numberPairs(channel, valueType);
        if (total == 0) return null;
        SparseArray last = new SparseArray(valueType);
        SparsePairs.read(channel, valueType, total - 1, 1, last);
        return last.get(last.indices(), 0);
    }

    /** One value per record startIndex..endIndex (both included), no-value marker where unknown. */
    public double[] getDenseValuesAsDoubles(long startIndex, long endIndex, IntermediateValueType type) throws IOException {
        SparseArray pairs = SparsePairs.pairsAround(indexValueFile.channel(), valueType, startIndex, endIndex);
        long[] idx = pairs.indices();
        double[] values = new double[idx.length];
        for (int i = 0; i < idx.length; i++) {
            values[i] = pairs.get(idx, i).getValueAsDouble();
        }
        return SparseDense.fill(idx, values, idx.length, startIndex, endIndex, type, !isLive);
    }

    /**
     * Writes the values of records startIndex..endIndex into buffer (from its start, in the value
     * type) and returns the number of bytes written. Stops when the buffer is full, and for a
     * live file at the last pair written so far.
     */
    public int getDenseValuesAsBuffer(long startIndex, long endIndex, IntermediateValueType type, ByteBuffer buffer) throws IOException {
        int size = valueType.dataSizeBytes();
        long end = Math.min(endIndex, startIndex + buffer.capacity() / size - 1);
        if (isLive) {
            IndexValuePair last = lastIndexValue();
            if (last == null) return 0;
            end = Math.min(end, last.getIndex());
        }
        if (end < startIndex) return 0;
        double[] values = getDenseValuesAsDoubles(startIndex, end, type);
        buffer.clear();
        for (double value : values) {
            ValueCodec.put(buffer, valueType, value);
        }
        return values.length * size;
    }
}
