package valdeTor.dsconverter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;

import com.elsano.qc.utils.Range;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sparse file cut to a record range keeps, at the range start, the last value before it.
 */
class SparseToSparseFileConversionTest {

    @TempDir
    Path dir;

    @Test
    void rangeConversionCarriesInTheLastValueBeforeTheRange() throws Exception {
        long[] indices = {50, 90, 150, 250};
        double[] values = {1.5, 2.5, 3.5, 4.5};
        ByteBuffer pairs = ByteBuffer.allocate(indices.length * 16);
        for (int i = 0; i < indices.length; i++) pairs.putLong(indices[i]).putDouble(values[i]);
        File src = dir.resolve("src.dat").toFile();
        Files.write(src.toPath(), pairs.array());
        File dst = dir.resolve("dst.dat").toFile();

        SparseToSparseFileConversion conversion = new SparseToSparseFileConversion(null, src, dst,
                ChannelDataType.makeDouble(), ChannelDataType.makeDouble(), false, new Range(100, 200));
        assertTrue(conversion.convert());

        ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(dst.toPath()));
        long[] outIndices = new long[out.remaining() / 16];
        double[] outValues = new double[outIndices.length];
        for (int i = 0; i < outIndices.length; i++) {
            outIndices[i] = out.getLong();
            outValues[i] = out.getDouble();
        }
        assertArrayEquals(new long[]{100, 150}, outIndices);
        assertArrayEquals(new double[]{2.5, 3.5}, outValues);
    }
}
