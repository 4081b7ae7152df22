package application.chartWindow.tabPanes.controls.recordingconfig;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelListener;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannelEntry;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The summary of the recording configuration: which synthetic channels will be recorded. It keeps
 * the configuration in step with the synthetic channel entries.
 */
public class RecordConfigControl implements SyntheticChannelListener {

	private final RecordingConfiguration recordingConfiguration;
	private final VBox box = new VBox(3);

	public RecordConfigControl(RecordingConfiguration recordingConfiguration) {
		this.recordingConfiguration = recordingConfiguration;
		show(recordingConfiguration.getSyntheticChannels());
	}

	public VBox getNode() {
		return box;
	}

	@Override
	public void syntheticChannelsChanged(List<SyntheticChannelEntry> entries) {
		recordingConfiguration.setSyntheticChannels(entries);
		if (Platform.isFxApplicationThread()) show(entries);
		else Platform.runLater(() -> show(entries));
	}

	private void show(List<SyntheticChannelEntry> entries) {
		box.getChildren().clear();
		long on = entries.stream().filter(e -> e.enabled).count();
		box.getChildren().add(new Label(on == 0 ? "No synthetic channels" : "Synthetic channels recorded: " + on));
		entries.stream().filter(e -> e.enabled).forEach(e -> box.getChildren().add(new Label("  " + e.name + " = " + e.expression)));
	}
}
