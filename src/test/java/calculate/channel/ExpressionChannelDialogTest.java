package calculate.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.recordingFromCsv;

import Channels.ChannelInfoRecord;

import FileIndex.RecordingMetaData;

import application.Globals;

import calculate.CalculateDependentChannel;
import calculate.DataFilesReader;

import com.elsano.qc.utils.Range;

import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.FxTestSupport;

/** An expression over two channels becomes a new channel of the recording. */
class ExpressionChannelDialogTest {

    @BeforeAll
    static void settings() {
        FxTestSupport.settings();
    }

    @AfterEach
    void closeRecording() {
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(null);
    }

    @Test
    void expressionChannelIsAdded(@TempDir Path dir) throws Exception {
        File recDir = recordingFromCsv(dir, "Time mS,v power V,i power A\n0,1,2\n1,2,3\n2,3,4\n3,4,5\n");
        // the recording already holds a user channel when it is opened
        StreamSource first = new StreamSource(new DeviceChannels(), recDir.getPath());
        assertTrue(first.createUserChannel("mark", "user", "V", "no"));
        assertTrue(first.logValueAt_nS(first.channelInfoRecord("user", "mark"), 0, 1.0));
        first.shutdown();

        StreamSource source = new StreamSource(new DeviceChannels(), recDir.getPath());
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(source);
        List<ChannelInfoRecord> channels = List.of(source.channelInfoRecord("power", "v"), source.channelInfoRecord("power", "i"));
        ChannelInfoRecord mark = source.channelInfoRecord("user", "mark");
        StreamSourceView view = source.createView(0);
        assertNotNull(view.read("stats", List.of(mark), 0, 3, 1, true));

        String result = ExpressionChannelDialog.addChannel("calc", "p", "W", "volts * amps", channels, List.of("volts", "amps"),
                new DataFilesReader(recDir, channels));
        assertEquals("OK", result);
        // the open recording reads the new channel's values at once
        ChannelInfoRecord added = source.channelInfoRecord("calc", "p");
        SourceDataBufferList userGroup = view.read("stats", List.of(mark, added), 0, 3, 1, true).get(added.getSortedGroupId());
        assertEquals(20.0, ((BufferDataStatsFull) userGroup.getSourceDataBuffer(1).bufferDataStats).getMeasuredDataMax(), 1e-9);
        source.shutdown();

        StreamSource reopened = new StreamSource(new DeviceChannels(), recDir.getPath());
        ChannelInfoRecord p = reopened.channelInfoRecord("calc", "p");
        assertNotNull(p);
        double[] values = new DataFilesReader(recDir, List.of(p)).valuesInRange(p.grpCh(), new Range(0, 3)).toDoubleArray();
        assertArrayEquals(new double[]{2, 6, 12, 20}, values, 1e-9);
        reopened.shutdown();
    }

    @Test
    void aSlowerGroupsChannelIsReadAtEachRecordsTime(@TempDir Path dir) throws Exception {
        // b is sampled every 2 mS (its own records 0, 1, 2), a every 1 mS
        File recDir = recordingFromCsv(dir, "Time mS,a power V,b slow V\n0,1,10\n1,2,\n2,3,30\n3,4,\n4,5,50\n5,6,\n");
        StreamSource source = new StreamSource(new DeviceChannels(), recDir.getPath());
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(source);
        List<ChannelInfoRecord> channels = List.of(source.channelInfoRecord("power", "a"), source.channelInfoRecord("slow", "b"));
        assertEquals("OK", ExpressionChannelDialog.addChannel("calc", "sum", "V", "a + b", channels, List.of("a", "b"),
                new DataFilesReader(recDir, channels)));
        ChannelInfoRecord sum = source.channelInfoRecord("calc", "sum");
        double[] values = new DataFilesReader(recDir, List.of(sum)).valuesInRange(sum.grpCh(), new Range(0, 5)).toDoubleArray();
        assertArrayEquals(new double[]{11, 12, 33, 34, 55, 56}, values, 1e-9);
        source.shutdown();

        // b's records held start at its record 1 (as in a region copy): record 0 has no value, and
        // record 1 is the first value held
        ChannelInfoRecord b = channels.get(1);
        RecordingMetaData slowIndex = RecordingMetaData.channelRMD(recDir, b);
        slowIndex.firstRecordNumber = 1;
        slowIndex.lastRecordNumber = 3;
        assertTrue(slowIndex.write());
        CalculateDependentChannel dependent = new CalculateDependentChannel("slow", "b", "V", new DataFilesReader(recDir, channels));
        dependent.setRecordNumber(0);
        assertTrue(Double.isNaN(dependent.value()));
        dependent.setRecordNumber(1);
        assertEquals(10.0, dependent.value(), 0.0);
    }
}
