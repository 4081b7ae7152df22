package deviceUI;

import application.ChartWindowController;
import application.QPSFile;

import dataSource.StreamSource;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Device menu, Recording Properties (an opened recording): where it is, what its .qps file says
 * (started, saved, device, fixture, format), its length and size, and its channels.
 */
public class RecordingProperties {

    private final ChartWindowController chartWindowController;

    public RecordingProperties(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
    }

    PropertiesTable properties() {
        PropertiesTable table = new PropertiesTable();
        String recordingPath = chartWindowController.recordingPath();
        table.add("Recording", recordingPath);
        File recordingDir = recordingPath == null || recordingPath.isEmpty() ? null : new File(recordingPath);
        QPSFile qpsFile = recordingDir == null ? null : QPSFile.fromQPSDir(recordingDir);
        if (qpsFile != null) {
            table.add("Started", qpsFile.started());
            table.add("Saved", qpsFile.saved());
            table.add("Device", qpsFile.device());
            table.add("Fixture", qpsFile.fixture());
            table.add("Connection", qpsFile.connection());
            table.add("State", qpsFile.state());
            table.add("Data format version", qpsFile.dsVersion());
            table.add("Recorded with", qpsFile.qpsCaptureAppVersion());
        }
        StreamSource streamSource = chartWindowController.getStreamSource();
        if (streamSource != null && streamSource.getRwFileSource() != null) {
            long samplePeriod_nS = streamSource.getSamplePeriod_nS();
            long records = chartWindowController.lastRecordNumber() - chartWindowController.firstRecordNumber() + 1;
            table.add("Sample period", PropertiesTable.time_nS(samplePeriod_nS));
            table.add("Records", records);
            table.add("Length", PropertiesTable.time_nS(records * samplePeriod_nS));
        }
        if (recordingDir != null && recordingDir.isDirectory()) {
            table.add("Size on disk", FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(recordingDir)));
        }
        table.addChannels(chartWindowController.getChannelManager().knownChannels());
        return table;
    }

    public void show() {
        properties().show("Recording Properties");
    }
}
