package deviceUI;

import application.ChartWindowController;
import application.Globals;

import dataSource.StreamSource;


/**
 * Device menu, Stream Properties (a connected device): the device, the stream's state, where it
 * records, its sample period and records so far, and the channels it streams.
 */
public class StreamProperties {

    private final ChartWindowController chartWindowController;

    public StreamProperties(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
    }

    PropertiesTable properties() {
        PropertiesTable table = new PropertiesTable();
        table.add("Device", Globals.STREAM_CONTROL_PROPERTIES.getUserDeviceString());
        table.add("Device address", Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString());
        StreamSource streamSource = chartWindowController.getStreamSource();
        if (streamSource == null) {
            table.add("Stream", "not started");
        } else {
            table.add("Stream", streamSource.getStreamStateProperty().get());
            table.add("Recording", chartWindowController.recordingPath());
            if (streamSource.getRwFileSource() != null) {
                table.add("Sample period", PropertiesTable.time_nS(streamSource.getSamplePeriod_nS()));
                table.add("Records", chartWindowController.lastRecordNumber() + 1);
            }
        }
        table.addChannels(chartWindowController.getChannelManager().knownChannels());
        return table;
    }

    public void show() {
        properties().show("Stream Properties");
    }
}
