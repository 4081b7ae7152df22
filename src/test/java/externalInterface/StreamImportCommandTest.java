package externalInterface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.recordingFromCsv;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.Globals;
import application.QPSFile;

import calculate.DataFilesReader;

import com.elsano.qc.utils.Range;

import dataSource.DeviceChannels;
import dataSource.StreamSource;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.FxTestSupport;

/** "$stream import" puts a CSV file's values into a custom channel of the open recording. */
class StreamImportCommandTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void settings() {
        FxTestSupport.settings();
    }

    @AfterEach
    void closeRecording() {
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(null);
    }

    @Test
    void csvValuesLandInTheRecordingsUserChannel() throws Exception {
        // a recording of 8 records of 1 mS
        File recDir = recordingFromCsv(dir, "Time mS,v power V\n0,1\n1,2\n2,3\n3,4\n4,5\n5,6\n6,7\n7,8\n");
        StreamSource source = new StreamSource(new DeviceChannels(), recDir.getPath());
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(source);

        QPSCommandHandler handler = new QPSCommandHandler(null);
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream create channel user mark V no"));
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream create channel user level V no"));
        // a device group takes no custom channel
        assertEquals(List.of("Fail: A custom channel group name must be distinct from device group names", ">"),
                handler.handleCommand("$stream create channel power extra V no"));
        // both channels are in the recording's index at once
        RecordingMetaData index = new RecordingMetaData(new File(recDir, "data001.dat"));
        assertTrue(index.read());
        assertEquals(List.of("mark", "level"), index.channelRecords.stream().map(ChannelRecord::getChannel).toList());
        File values = dir.resolve("values.csv").toFile();
        // fractional times of the time column's unit: 0.002 S is record 2
        Files.writeString(values.toPath(), "Time S,mark user V,level user V\n0.002,5.0,1.0\n0.005,7.0,4.0\n");
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream import \"" + values.getPath() + "\" channels=user:mark,user:level"));
        // a channel the file lacks is refused with the importer's message
        assertEquals(List.of("Fail: user:other not located in the CSV header", ">"),
                handler.handleCommand("$stream import \"" + values.getPath() + "\" channels=user:other"));
        // a unix time lands at its time from the recording's start: 6.5 mS is record 6
        long started_nS = QPSFile.fromQPSDir(recDir).startedTime_nS();
        Files.writeString(values.toPath(), "Time S,mark user V\n" + BigDecimal.valueOf(started_nS + 6_500_000, 9).toPlainString() + ",9.0\n");
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream import \"" + values.getPath() + "\" time=unix"));
        // a column of a group whose name starts with the requested one is not taken for it
        Files.writeString(values.toPath(), "Time S,mark user2 V,mark user V\n0.007,99.0,6.0\n");
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream import \"" + values.getPath() + "\" channels=user:mark"));
        source.getRwFileSource().flush();
        source.shutdown();

        StreamSource reopened = new StreamSource(new DeviceChannels(), recDir.getPath());
        ChannelInfoRecord mark = reopened.channelInfoRecord("user", "mark");
        assertNotNull(mark);
        double[] logged = new DataFilesReader(recDir, List.of(mark)).valuesInRange(mark.grpCh(), new Range(2, 5)).toDoubleArray();
        assertEquals(4, logged.length);
        assertEquals(5.0, logged[0], 0.0);
        assertEquals(7.0, logged[3], 0.0);
        assertArrayEquals(new double[]{9.0, 6.0}, new DataFilesReader(recDir, List.of(mark)).valuesInRange(mark.grpCh(), new Range(6, 7)).toDoubleArray());
        ChannelInfoRecord level = reopened.channelInfoRecord("user", "level");
        assertArrayEquals(new double[]{1, 2, 3, 4},
                new DataFilesReader(recDir, List.of(level)).valuesInRange(level.grpCh(), new Range(2, 5)).toDoubleArray(), 1e-9);
        // the recording opened again: its channel takes more values; fractional offset, min and max
        // in seconds move the rows to 6.5, 7.5 and 8.5 mS and keep only the second
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(reopened);
        Files.writeString(values.toPath(), "Time mS,level user V\n-1,0.0\n0,6.0\n1,9.0\n");
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream import \"" + values.getPath() + "\" offset=0.0075S min=0.007S max=0.0081S"));
        reopened.getRwFileSource().flush();
        assertArrayEquals(new double[]{5.0, 6.0}, new DataFilesReader(recDir, List.of(level)).valuesInRange(level.grpCh(), new Range(6, 7)).toDoubleArray(), 1e-9);
        reopened.shutdown();
    }

    @Test
    void aBadRowIsReportedByItsFileLineNumber() throws Exception {
        // line 2 lies before min and is skipped; line 3 has no time
        File values = dir.resolve("bad.csv").toFile();
        Files.writeString(values.toPath(), "Time mS,mark user V\n0,1.0\nx,2.0\n");
        CSVImporter importer = new CSVImporter(values.getPath(), ",", "5mS", "-1nS", "0nS", true, new String[]{"all"});
        importer.importFile();
        assertEquals("Error parsing the time value on line number 3", importer.getErrorMsg());
        // the same rows separated by semicolons, the header too
        Files.writeString(values.toPath(), "Time mS;mark user V\n0;1.0\nx;2.0\n");
        importer = new CSVImporter(values.getPath(), ";", "5mS", "-1nS", "0nS", true, new String[]{"all"});
        importer.importFile();
        assertEquals("Error parsing the time value on line number 3", importer.getErrorMsg());
        // line 2 ends before the level column
        Files.writeString(values.toPath(), "Time mS,mark user V,level user V\n1,3.0\n");
        importer = new CSVImporter(values.getPath(), ",", "0nS", "-1nS", "0nS", true, new String[]{"user:level"});
        importer.importFile();
        assertEquals("Invalid line detected on line number 2", importer.getErrorMsg());
    }
}
