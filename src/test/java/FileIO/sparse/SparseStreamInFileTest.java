package FileIO.sparse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Between two sparse points a digital channel holds the earlier value, an analogue one goes
 * linearly to the next; before the first point there is no value.
 */
class SparseStreamInFileTest {

    @TempDir
    Path dir;

    @Test
    void digitalHoldsAndAnalogueInterpolatesBetweenPoints() throws Exception {
        // points (2, 0) and (6, 100) of a double channel
        ByteBuffer pairs = ByteBuffer.allocate(32).putLong(2).putDouble(0).putLong(6).putDouble(100);
        Files.write(dir.resolve("ch.dat"), pairs.array());
        double nav = ChannelDataType.doubleNoValueAvailable();

        assertArrayEquals(new double[]{nav, nav, 0, 0, 0, 0, 100, 100}, read("Digital"));
        assertArrayEquals(new double[]{nav, nav, 0, 25, 50, 75, 100, 100}, read("Analogue"));
    }

    @Test
    void closingLeavesNoHandleOnTheFile() throws Exception {
        Path fds = Path.of("/proc/self/fd");
        assumeTrue(Files.isDirectory(fds));
        Files.write(dir.resolve("ch.dat"), ByteBuffer.allocate(16).putLong(2).putDouble(1).array());
        read("Analogue");
        long handles;
        try (var links = Files.list(fds)) {
            handles = links.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).endsWith("ch.dat");
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
        assertEquals(0, handles);
    }

    private double[] read(String group) throws Exception {
        ChannelInfoRecord cir = new ChannelInfoRecord("ch", "V", group, 0, ChannelSourceType.MAINSTREAM, true, 1000L);
        cir.setChannelDataType(ChannelDataType.makeDouble());
        SparseStreamInFile in = new SparseStreamInFile(cir, dir + File.separator, "ch.dat", false);
        in.open();
        try {
            in.position(0);
            ByteBuffer buffer = ByteBuffer.allocate(8 * 8);
            in.read(buffer);
            buffer.rewind();
            double[] values = new double[8];
            buffer.asDoubleBuffer().get(values);
            return values;
        } finally {
            in.closeRO();
        }
    }
}
