// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.dense;

import com.elsano.qc.internal.DenseRecords;
import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes a sparse file from a dense file: for each run of equal values (in the destination type)
 * a pair (record number, value) at its first record and, if longer, one at its last record. Both
 * held (VALUE) and interpolated reading then give back the dense values, and the last record
 * keeps the recording's extent. Dense record k becomes record number srcFirstRecordNumber + k.
 */
public class DenseFileToSparseFileConverter {

    private final File srcFile;
    private final File dstFile;
    private final DataType srcType;
    private final DataType dstType;
    private final boolean allRecords;
    private final Range recordRange;
    private final long srcFirstRecordNumber;
    private String errorMsg = "OK";

    public DenseFileToSparseFileConverter(File srcFile, File dstFile, DataType srcType, DataType dstType,
                                          boolean allRecords, Range recordRange, long srcFirstRecordNumber) {
        this.srcFile = srcFile;
        this.dstFile = dstFile;
        this.srcType = srcType;
        this.dstType = dstType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
        this.srcFirstRecordNumber = srcFirstRecordNumber;
    }

    private void putPair(ByteBuffer out, long record, double value) {
        out.putLong(srcFirstRecordNumber + record);
        ValueCodec.put(out, dstType, value);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean convert() {
        errorMsg = "OK";
        if (srcType == null || srcType.isUnknown() || dstType == null || dstType.isUnknown()) {
            errorMsg = "Invalid data type for data file: " + srcFile.getAbsolutePath();
            return false;
        }
        if (!allRecords && recordRange == null) {
            errorMsg = "No record range given for data file: " + srcFile.getAbsolutePath();
            return false;
        }
        int pairSize = Long.BYTES + dstType.dataSizeBytes();
        try (RandomAccessFile reader = new RandomAccessFile(srcFile, "r");
             FileChannel src = reader.getChannel();
             RandomAccessFile writer = new RandomAccessFile(dstFile, "rw");
             FileChannel dst = writer.getChannel()) {
            dst.truncate(0);
            long numberRecords = DenseRecords.numberRecords(src, srcType);
            long first = allRecords ? 0 : Math.max(0, recordRange.getStart());
            long last = allRecords ? numberRecords - 1 : Math.min(numberRecords - 1, recordRange.getEnd());
            long lastWritten = first - 1;
            double previous = 0;
            ByteBuffer out = ByteBuffer.allocate(2 * DenseRecords.CHUNK_RECORDS * pairSize + pairSize);
            for (long rec = first; rec <= last; ) {
                int count = (int) Math.min(DenseRecords.CHUNK_RECORDS, last - rec + 1);
                double[] values = DenseRecords.read(src, srcType, rec, count);
                if (values.length == 0) break;
                out.clear();
                for (int i = 0; i < values.length; i++) {
                    long k = rec + i;
                    double value = ValueCodec.asStored(dstType, values[i]);
                    if (k == first || !ValueCodec.same(value, previous)) {
                        // end of the previous run, then start of this one
                        if (k - 1 > lastWritten) putPair(out, k - 1, previous);
                        putPair(out, k, value);
                        lastWritten = k;
                    }
                    previous = value;
                }
                out.flip();
                while (out.hasRemaining()) dst.write(out);
                rec += values.length;
            }
            if (last > lastWritten) {
                out.clear();
                putPair(out, last, previous);
                out.flip();
                while (out.hasRemaining()) dst.write(out);
            }
            return true;
        } catch (IOException exception) {
            errorMsg = "Error converting dense data file " + srcFile.getAbsolutePath() + " to sparse: " + exception.getMessage();
            return false;
        }
    }
}
