package valdeTor.dsconverter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.sparse.SparseStreamInFile;

import com.elsano.qc.utils.Range;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A dense channel file compressed to sparse by the converter and read back, as the program reads
 * sparse channels, through SparseStreamInFile.
 */
class DenseToSparseFileConversionTest {

    @TempDir
    Path dir;

    /** Runs of values with a no-value gap (Short.MIN_VALUE) in the middle. */
    private static final short[] DENSE = {3, 3, 3, 3, 10, 10, Short.MIN_VALUE, -4, -4, -4, -4, -4, 8, 8, 8, 8};

    @Test
    void denseFileCompressedToSparseReadsBackTheSameValues() throws Exception {
        File src = writeDense("ch.dat");
        File dstDir = Files.createDirectory(dir.resolve("sparse")).toFile();

        DenseToSparseFileConversion conversion = new DenseToSparseFileConversion(null, src, new File(dstDir, "ch.dat"),
                ChannelDataType.makeShort(), ChannelDataType.makeShort(), true, null, 0L);
        assertTrue(conversion.convert());

        assertArrayEquals(DENSE, readSparse(dstDir, 0, DENSE.length));
    }

    /**
     * A file whose record 0 is recording record 1000, cut to its records 4..11: the sparse file is
     * indexed by recording record number, so records 1004..1011 read back as file records 4..11.
     */
    @Test
    void rangeOfALaterFileIsIndexedByRecordingRecordNumber() throws Exception {
        File src = writeDense("ch.dat");
        File dstDir = Files.createDirectory(dir.resolve("sparse")).toFile();

        DenseToSparseFileConversion conversion = new DenseToSparseFileConversion(null, src, new File(dstDir, "ch.dat"),
                ChannelDataType.makeShort(), ChannelDataType.makeShort(), false, new Range(4, 11), 1000L);
        assertTrue(conversion.convert());

        assertArrayEquals(Arrays.copyOfRange(DENSE, 4, 12), readSparse(dstDir, 1004, 8));
    }

    private File writeDense(String name) throws Exception {
        File src = dir.resolve(name).toFile();
        ByteBuffer dense = ByteBuffer.allocate(DENSE.length * 2);
        for (short value : DENSE) dense.putShort(value);
        Files.write(src.toPath(), dense.array());
        return src;
    }

    /** Reads n records from record first of an analogue channel's sparse file, as the program does. */
    private short[] readSparse(File dataDir, long first, int n) throws Exception {
        ChannelInfoRecord cir = new ChannelInfoRecord("ch", "V", "Analogue", 0, ChannelSourceType.MAINSTREAM, true, 1000L);
        cir.setChannelDataType(ChannelDataType.makeShort());
        SparseStreamInFile in = new SparseStreamInFile(cir, dataDir.getPath() + File.separator, "ch.dat", false);
        in.open();
        try {
            in.position(first * 2);
            ByteBuffer buffer = ByteBuffer.allocate(n * 2);
            assertEquals(n * 2, in.read(buffer));
            buffer.rewind();
            short[] read = new short[n];
            buffer.asShortBuffer().get(read);
            return read;
        } finally {
            in.closeRO();
        }
    }
}
