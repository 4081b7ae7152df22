// Small replacement for the maker's library qcommon: internal to this package.
package com.elsano.qc.files.sparse;

import com.elsano.qc.internal.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.arrays.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Positional reads of (record number, value) pairs from a sparse file's channel.
 */
final class SparsePairs {

    static final int CHUNK_PAIRS = 8192;

    private SparsePairs() {
    }

    static int pairSize(DataType type) {
        return Long.BYTES + type.dataSizeBytes();
    }

    static long numberPairs(FileChannel channel, DataType type) throws IOException {
        return channel.size() / pairSize(type);
    }

    /** Reads count pairs starting at pair number first into array (fewer at end of file). */
    static int read(FileChannel channel, DataType type, long first, int count, SparseArray array) throws IOException {
        int pairSize = pairSize(type);
        ByteBuffer buffer = ByteBuffer.allocate(count * pairSize);
        long pos = first * pairSize;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, pos);
            if (n <= 0) break;
            pos += n;
        }
        buffer.flip();
        int pairs = buffer.remaining() / pairSize;
        for (int i = 0; i < pairs; i++) {
            long index = buffer.getLong();
            array.add(index, ValueCodec.get(buffer, type));
        }
        return pairs;
    }

    static long indexAt(FileChannel channel, DataType type, long pair) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        long pos = pair * pairSize(type);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, pos + buffer.position()) <= 0) throw new IOException("Unexpected end of sparse file");
        }
        buffer.flip();
        return buffer.getLong();
    }

    /** Pair number of the last pair with record number <= key, or -1. */
    static long lastPairAtOrBefore(FileChannel channel, DataType type, long key) throws IOException {
        long lo = 0;
        long hi = numberPairs(channel, type);
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            if (indexAt(channel, type, mid) <= key) lo = mid + 1;
            else hi = mid;
        }
        return lo - 1;
    }

    /**
     * The pairs needed to expand records start..end: the last pair at or before start, those
     * inside, and the first one after end.
     */
    static SparseArray pairsAround(FileChannel channel, DataType type, long start, long end) throws IOException {
        SparseArray array = new SparseArray(type);
        long total = numberPairs(channel, type);
        long pair = Math.max(0, lastPairAtOrBefore(channel, type, start));
        while (pair < total) {
            SparseArray chunk = new SparseArray(type);
            int n = read(channel, type, pair, (int) Math.min(CHUNK_PAIRS, total - pair), chunk);
            if (n == 0) break;
            pair += n;
            array.add(chunk);
            long[] idx = chunk.indices();
            // indices ascend, so the chunk's last one tells whether end has been passed
            if (idx[idx.length - 1] > end) break;
        }
        return array;
    }
}
