// Small replacement for the maker's library qcommon: internal helper, not exported.
package com.elsano.qc.internal;

import com.elsano.qc.utils.DataType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a dense file: headerless values of one data type, record k at byte k * size.
 */
public final class DenseRecords {

    public static final int CHUNK_RECORDS = 65536;

    private DenseRecords() {
    }

    public static long numberRecords(FileChannel channel, DataType type) throws IOException {
        return channel.size() / type.dataSizeBytes();
    }

    /** Values of count records from record first (fewer at end of file), as doubles. */
    public static double[] read(FileChannel channel, DataType type, long first, int count) throws IOException {
        int size = type.dataSizeBytes();
        ByteBuffer buffer = ByteBuffer.allocate(count * size);
        long pos = first * size;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, pos);
            if (n <= 0) break;
            pos += n;
        }
        buffer.flip();
        double[] values = new double[buffer.remaining() / size];
        for (int i = 0; i < values.length; i++) {
            values[i] = ValueCodec.get(buffer, type);
        }
        return values;
    }
}
