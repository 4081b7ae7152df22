// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.dense;

import com.elsano.qc.internal.DenseRecords;
import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Shifts a dense file by n records keeping its length: a positive offset puts n no-value records
 * first and drops the last n; a negative one drops the first n and ends with n no-value records.
 */
public class OffsetDenseFile extends OffsetFile {

    public OffsetDenseFile(File srcDataFile, File dstDataFile, DataType dataType, int dt_uS, int offset_uS) {
        super(srcDataFile, dstDataFile, dataType, dt_uS, offset_uS);
    }

    @Override
    public boolean offset() {
        if (dataType == null || dataType.isUnknown()) return false;
        try (RandomAccessFile reader = new RandomAccessFile(srcDataFile, "r");
             FileChannel src = reader.getChannel();
             RandomAccessFile writer = new RandomAccessFile(dstDataFile, "rw");
             FileChannel dst = writer.getChannel()) {
            dst.truncate(0);
            long total = DenseRecords.numberRecords(src, dataType);
            long n = Math.min(numberOffsetRecords(), total);
            long leadingGap = offset_uS > 0 ? n : 0;
            long firstSrc = offset_uS > 0 ? 0 : n;
            long lastSrc = offset_uS > 0 ? total - n - 1 : total - 1;
            writeGap(dst, leadingGap);
            for (long rec = firstSrc; rec <= lastSrc; ) {
                int count = (int) Math.min(DenseRecords.CHUNK_RECORDS, lastSrc - rec + 1);
                double[] values = DenseRecords.read(src, dataType, rec, count);
                if (values.length == 0) break;
                ByteBuffer out = ByteBuffer.allocate(values.length * dataType.dataSizeBytes());
                for (double value : values) ValueCodec.put(out, dataType, value);
                out.flip();
                while (out.hasRemaining()) dst.write(out);
                rec += values.length;
                progress(total == 0 ? 1.0 : (double) (rec - firstSrc) / total);
            }
            writeGap(dst, offset_uS > 0 ? 0 : n);
            progress(1.0);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private void writeGap(FileChannel dst, long records) throws IOException {
        for (long done = 0; done < records; ) {
            int count = (int) Math.min(DenseRecords.CHUNK_RECORDS, records - done);
            ByteBuffer out = ByteBuffer.allocate(count * dataType.dataSizeBytes());
            for (int i = 0; i < count; i++) ValueCodec.put(out, dataType, ValueCodec.NAV);
            out.flip();
            while (out.hasRemaining()) dst.write(out);
            done += count;
        }
    }
}
