// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.arrays.SparseArray;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Analyses a sparse file over all its pairs or over an inclusive record range (record numbers).
 * For a range, the value in force at its start (the last pair before it) counts too. Sparseness
 * is the percentage of records in the span that have no pair of their own.
 */
public class SparseFileProperties {

    private final File file;
    private final DataType valueType;
    private final boolean allRecords;
    private final Range recordRange;
    private final DataFileProperties fileProperties = new DataFileProperties();

    public SparseFileProperties(File file, DataType valueType, boolean allRecords, Range recordRange) {
        this.file = file;
        this.valueType = valueType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
        fileProperties.setFile(file);
        fileProperties.setValueType(valueType);
        fileProperties.setStorageType(StorageType.SPARSE);
    }

    public boolean analyse() {
        if (valueType == null || valueType.isUnknown()) return false;
        SparseFile sparseFile = new SparseFile(file);
        try {
            FileChannel channel = sparseFile.channel();
            long total = SparsePairs.numberPairs(channel, valueType);
            long start = allRecords ? Long.MIN_VALUE : recordRange.getStart();
            long end = allRecords ? Long.MAX_VALUE : recordRange.getEnd();
            long firstIndex = Long.MAX_VALUE;
            long lastIndex = Long.MIN_VALUE;
            long pairsInSpan = 0;
            boolean carry = false;
            double carryValue = 0;
            boolean pastEnd = false;
            for (long pair = 0; pair < total && !pastEnd; ) {
                SparseArray chunk = new SparseArray(valueType);
                int n = SparsePairs.read(channel, valueType, pair, (int) Math.min(SparsePairs.CHUNK_PAIRS, total - pair), chunk);
                if (n == 0) break;
                pair += n;
                long[] idx = chunk.indices();
                for (int i = 0; i < n; i++) {
                    double value = chunk.get(idx, i).getValueAsDouble();
                    if (idx[i] < start) {
                        carry = true;
                        carryValue = value;
                        continue;
                    }
                    if (idx[i] > end) {
                        pastEnd = true;
                        break;
                    }
                    fileProperties.addValue(value);
                    firstIndex = Math.min(firstIndex, idx[i]);
                    lastIndex = Math.max(lastIndex, idx[i]);
                    pairsInSpan++;
                }
            }
            if (carry) fileProperties.addValue(carryValue);
            long spanRecords;
            if (allRecords) {
                spanRecords = pairsInSpan == 0 ? 0 : lastIndex - firstIndex + 1;
            } else {
                spanRecords = recordRange.numberElements();
            }
            double sparseness = spanRecords <= 0 ? 0.0 : 100.0 * (spanRecords - Math.min(spanRecords, pairsInSpan)) / spanRecords;
            fileProperties.setSparsenessPercentage(sparseness);
            return true;
        } catch (IOException exception) {
            return false;
        } finally {
            sparseFile.close();
        }
    }

    public DataFileProperties getFileProperties() {
        return fileProperties;
    }
}
