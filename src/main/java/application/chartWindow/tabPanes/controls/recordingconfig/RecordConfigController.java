package application.chartWindow.tabPanes.controls.recordingconfig;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;

import deviceUI.DeviceConfigurationArchive;

import javafx.geometry.Insets;
import javafx.scene.control.TitledPane;

/**
 * The recording tab's "Recording Configuration" pane: it shows the configuration a recording is
 * made with and, for a recording on disk, loads the configuration saved with it.
 */
public class RecordConfigController {

	private final RecordingConfiguration recordingConfiguration;
	private final RecordConfigControl recordConfigControl;
	private final TitledPane titledPane = new TitledPane();
	private SyntheticChannelsControl syntheticChannelsControl;

	public RecordConfigController(RecordingConfiguration recordingConfiguration) {
		this.recordingConfiguration = recordingConfiguration;
		this.recordConfigControl = new RecordConfigControl(recordingConfiguration);
		recordConfigControl.getNode().setPadding(new Insets(5));
		titledPane.setText("Recording Configuration");
		titledPane.setAnimated(false);
		titledPane.setContent(recordConfigControl.getNode());
	}

	public TitledPane getTitledPane() {
		return titledPane;
	}

	public RecordConfigControl getRecordConfigControl() {
		return recordConfigControl;
	}

	public void setSyntheticChannelsControl(SyntheticChannelsControl syntheticChannelsControl) {
		this.syntheticChannelsControl = syntheticChannelsControl;
		syntheticChannelsControl.addListener(recordConfigControl);
	}

	/** For a recording on disk: shows (and gives the synthetic channels) the configuration saved with it. */
	public void loadArchiveConfig() {
		if (Globals.chartWindowClass == null) return;
		String recordingPath = Globals.chartWindowClass.recordingPath();
		if (recordingPath == null || recordingPath.isEmpty()) return;
		RecordingConfiguration saved = DeviceConfigurationArchive.load(recordingPath).getRecordingConfiguration();
		if (saved == null) return;
		if (syntheticChannelsControl != null) {
			syntheticChannelsControl.setEntries(saved.getSyntheticChannels());
		} else {
			recordConfigControl.syntheticChannelsChanged(saved.getSyntheticChannels());
		}
	}
}
