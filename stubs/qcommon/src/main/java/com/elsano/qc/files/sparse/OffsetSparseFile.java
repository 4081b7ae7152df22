// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.dense.OffsetFile;
import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.arrays.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Shifts the record numbers of a sparse file by n records. With a negative offset, pairs that
 * would fall before record 0 are dropped, except the last of them, which is kept at record 0 so
 * the value in force at the start survives.
 */
public class OffsetSparseFile extends OffsetFile {

    public OffsetSparseFile(File srcDataFile, File dstDataFile, DataType dataType, int dt_uS, int offset_uS) {
        super(srcDataFile, dstDataFile, dataType, dt_uS, offset_uS);
    }

    @Override
    public boolean offset() {
        if (dataType == null || dataType.isUnknown()) return false;
        long shift = offset_uS > 0 ? numberOffsetRecords() : -numberOffsetRecords();
        SparseFile sparseFile = new SparseFile(srcDataFile);
        try (RandomAccessFile writer = new RandomAccessFile(dstDataFile, "rw");
             FileChannel dst = writer.getChannel()) {
            dst.truncate(0);
            FileChannel src = sparseFile.channel();
            long total = SparsePairs.numberPairs(src, dataType);
            boolean carry = false;
            double carryValue = 0;
            boolean started = false;
            for (long pair = 0; pair < total; ) {
                SparseArray chunk = new SparseArray(dataType);
                int n = SparsePairs.read(src, dataType, pair, (int) Math.min(SparsePairs.CHUNK_PAIRS, total - pair), chunk);
                if (n == 0) break;
                pair += n;
                long[] idx = chunk.indices();
                ByteBuffer out = ByteBuffer.allocate((n + 1) * SparsePairs.pairSize(dataType));
                for (int i = 0; i < n; i++) {
                    long index = idx[i] + shift;
                    double value = chunk.get(idx, i).getValueAsDouble();
                    if (index < 0) {
                        carry = true;
                        carryValue = value;
                        continue;
                    }
                    if (!started) {
                        started = true;
                        if (carry && index > 0) {
                            out.putLong(0);
                            ValueCodec.put(out, dataType, carryValue);
                        }
                    }
                    out.putLong(index);
                    ValueCodec.put(out, dataType, value);
                }
                out.flip();
                while (out.hasRemaining()) dst.write(out);
                progress((double) pair / total);
            }
            if (!started && carry) {
                ByteBuffer out = ByteBuffer.allocate(SparsePairs.pairSize(dataType));
                out.putLong(0);
                ValueCodec.put(out, dataType, carryValue);
                out.flip();
                while (out.hasRemaining()) dst.write(out);
            }
            progress(1.0);
            return true;
        } catch (IOException exception) {
            return false;
        } finally {
            sparseFile.close();
        }
    }
}
