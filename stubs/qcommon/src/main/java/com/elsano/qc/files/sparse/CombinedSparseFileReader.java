// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.sparse;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.arrays.SparseArray;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;

/**
 * Reads a sparse file from the start in chunks of pairs.
 */
public class CombinedSparseFileReader {

    private final SparseFile sparseFile;
    private final DataType valueType;
    private long nextPair;

    public CombinedSparseFileReader(SparseFile sparseFile, DataType valueType) {
        this.sparseFile = sparseFile;
        this.valueType = valueType;
    }

    public boolean hasNext() {
        try {
            return nextPair < SparsePairs.numberPairs(sparseFile.channel(), valueType);
        } catch (IOException exception) {
            return false;
        }
    }

    /** The next chunk of pairs; an I/O failure is thrown as UncheckedIOException. */
    public SparseArray next() {
        try {
            FileChannel channel = sparseFile.channel();
            SparseArray array = new SparseArray(valueType);
            long remaining = SparsePairs.numberPairs(channel, valueType) - nextPair;
            nextPair += SparsePairs.read(channel, valueType, nextPair, (int) Math.min(SparsePairs.CHUNK_PAIRS, remaining), array);
            return array;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
