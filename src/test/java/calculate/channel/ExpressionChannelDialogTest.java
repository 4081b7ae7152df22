package calculate.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static testsupport.FxTestSupport.recordingFromCsv;

import Channels.ChannelInfoRecord;

import application.Globals;

import calculate.DataFilesReader;

import com.elsano.qc.utils.Range;

import dataSource.DeviceChannels;
import dataSource.StreamSource;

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
        StreamSource source = new StreamSource(new DeviceChannels(), recDir.getPath());
        Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(source);
        List<ChannelInfoRecord> channels = List.of(source.channelInfoRecord("power", "v"), source.channelInfoRecord("power", "i"));

        String result = ExpressionChannelDialog.addChannel("calc", "p", "W", "volts * amps", channels, List.of("volts", "amps"),
                new DataFilesReader(recDir, channels));
        assertEquals("OK", result);
        source.getRwFileSource().flush();
        source.shutdown();

        StreamSource reopened = new StreamSource(new DeviceChannels(), recDir.getPath());
        ChannelInfoRecord p = reopened.channelInfoRecord("calc", "p");
        assertNotNull(p);
        double[] values = new DataFilesReader(recDir, List.of(p)).valuesInRange(p.grpCh(), new Range(0, 3)).toDoubleArray();
        assertArrayEquals(new double[]{2, 6, 12, 20}, values, 1e-9);
        reopened.shutdown();
    }
}
