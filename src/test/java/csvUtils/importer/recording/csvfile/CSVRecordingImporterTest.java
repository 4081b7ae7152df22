package csvUtils.importer.recording.csvfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import calculate.DataFilesReader;

import com.elsano.qc.utils.Range;

import dataSource.StreamHeader_V2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVRecordingImporterTest {

    @TempDir
    Path dir;

    private File csv(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static double[] values(File recDir, ChannelInfoRecord cir) {
        return new DataFilesReader(recDir, List.of(cir)).valuesInRange(cir.grpCh(), new Range(0, 100)).toDoubleArray();
    }

    @Test
    void csvFileBecomesARecordingWithItsChannelsAndValues() throws Exception {
        File csvFile = csv("run.csv", "Time mS,vdd supply V,idd supply mA\n0,1.5,10\n1,2.5,20\n2,3.5,30\n");
        CSVRecordingImporter importer = new CSVRecordingImporter();
        File recDir = importer.importFiles(List.of(csvFile), dir.toFile(), "run");
        assertNotNull(recDir, importer.getErrorMsg());
        assertTrue(new File(recDir, "run.qps").exists());

        StreamHeader_V2 header = new StreamHeader_V2(recDir.getPath());
        assertEquals(1_000_000L, header.getSamplePeriod_nS());
        List<ChannelInfoRecord> channels = header.getAllDetailsList();
        assertEquals(List.of("vdd", "idd"), channels.stream().map(ChannelInfoRecord::getChannel).toList());
        // shown with unit prefixes, as recorded channels are
        assertEquals("mV", channels.get(0).getScalableUnits().getUnitsStringFor(-1));
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(recDir, channels.get(0)));
        assertArrayEquals(new double[]{10, 20, 30}, values(recDir, channels.get(1)));
    }

    @Test
    void multiRateFileGivesTwoRateGroups() throws Exception {
        File csvFile = csv("mr.csv", "Time uS,v supply V,t temp C\n0,1,20\n100,2,\n200,3,21\n300,4,\n");
        CSVRecordingImporter importer = new CSVRecordingImporter();
        File recDir = importer.importFiles(List.of(csvFile), dir.toFile(), "mr");
        assertNotNull(recDir, importer.getErrorMsg());
        StreamHeader_V2 header = new StreamHeader_V2(recDir.getPath());
        assertTrue(header.isMultiRate());
        ChannelInfoRecord temp = header.getAllDetailsList().stream().filter(c -> c.getChannel().equals("t")).findFirst().orElseThrow();
        assertEquals(200_000L, temp.getSampleTime_nS());
        assertArrayEquals(new double[]{20, 21}, values(recDir, temp));
    }

    @Test
    void severalFilesBecomeOneRecording() throws Exception {
        File part1 = csv("p1.csv", "Time uS,v supply V\n0,1\n10,2\n");
        File part2 = csv("p2.csv", "Time uS,v supply V\n20,3\n30,4\n");
        CSVRecordingImporter importer = new CSVRecordingImporter();
        File recDir = importer.importFiles(List.of(part1, part2), dir.toFile(), "parts");
        assertNotNull(recDir, importer.getErrorMsg());
        ChannelInfoRecord v = new StreamHeader_V2(recDir.getPath()).getAllDetailsList().getFirst();
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(recDir, v));
    }

    @Test
    void badHeaderOrValueIsRefusedAndLeavesNoRecording() throws Exception {
        File csvFile = csv("bad.csv", "Time,vdd supply V\n0,1\n1,2\n");
        CSVRecordingImporter importer = new CSVRecordingImporter();
        assertNull(importer.importFiles(List.of(csvFile), dir.toFile(), "bad"));
        assertEquals("The first header column must be the time and its unit, e.g. \"Time uS\"", importer.getErrorMsg());
        assertFalse(new File(dir.toFile(), "bad").exists());
        // a bad value past the rows checked first: refused, and no part-made recording is left
        File lateValue = csv("late.csv", "Time mS,vdd supply V\n" + IntStream.range(0, 150).mapToObj(k -> k + ",1\n").collect(Collectors.joining()) + "150,x\n");
        assertNull(importer.importFiles(List.of(lateValue), dir.toFile(), "late"));
        assertFalse(new File(dir.toFile(), "late").exists());
        // a line short of the header's columns past the rows checked first: the same
        File shortLine = csv("short.csv", "Time mS,vdd supply V\n" + IntStream.range(0, 150).mapToObj(k -> k + ",1\n").collect(Collectors.joining()) + "150\n");
        assertNull(importer.importFiles(List.of(shortLine), dir.toFile(), "short"));
        assertFalse(new File(dir.toFile(), "short").exists());
    }
}
