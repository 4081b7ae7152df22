// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.dense;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.internal.DenseRecords;
import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Analyses a dense file over all its records or over an inclusive record range (file-relative).
 * Sparseness is the percentage of records a sparse copy leaves out (see
 * DenseFileToSparseFileConverter: it keeps the first and last record of each run of equal values).
 */
public class DenseFileProperties {

    private final File file;
    private final DataType valueType;
    private final boolean allRecords;
    private final Range recordRange;
    private final DataFileProperties fileProperties = new DataFileProperties();

    public DenseFileProperties(File file, DataType valueType, boolean allRecords, Range recordRange) {
        this.file = file;
        this.valueType = valueType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
        fileProperties.setFile(file);
        fileProperties.setValueType(valueType);
        fileProperties.setStorageType(StorageType.DENSE);
    }

    /** Returns false if the file can't be read or the type is unknown. */
    public boolean analyse() {
        if (valueType == null || valueType.isUnknown()) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
            long numberRecords = DenseRecords.numberRecords(channel, valueType);
            long first = allRecords ? 0 : Math.max(0, recordRange.getStart());
            long last = allRecords ? numberRecords - 1 : Math.min(numberRecords - 1, recordRange.getEnd());
            long records = 0;
            long pairs = 0; // pairs a sparse copy needs: first and (if longer) last record of each run
            long runLength = 0;
            double previous = 0;
            for (long rec = first; rec <= last; ) {
                int count = (int) Math.min(DenseRecords.CHUNK_RECORDS, last - rec + 1);
                double[] values = DenseRecords.read(channel, valueType, rec, count);
                if (values.length == 0) break;
                for (double value : values) {
                    fileProperties.addValue(value);
                    if (records > 0 && ValueCodec.same(value, previous)) {
                        runLength++;
                    } else {
                        pairs += runLength > 1 ? 2 : runLength;
                        runLength = 1;
                    }
                    previous = value;
                    records++;
                }
                rec += values.length;
            }
            pairs += runLength > 1 ? 2 : runLength;
            fileProperties.setSparsenessPercentage(records == 0 ? 0.0 : 100.0 * (records - pairs) / records);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    public DataFileProperties getFileProperties() {
        return fileProperties;
    }
}
