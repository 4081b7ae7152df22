package application.chartWindow.tabPanes;

import dataSource.LoopRecordingManager;

import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

/**
 * The recording tab's loop-recording notice: when loop recording is on, the tab says that only the
 * last loop of data is kept.
 */
public class LoopRecording {

	public LoopRecording(RecordingTabPane recordingTabPane) {
		if (LoopRecordingManager.getInstance().isEnabled()) {
			Label label = new Label("Loop recording is on: only the most recent loop of data is kept.");
			label.setWrapText(true);
			TitledPane pane = new TitledPane("Loop Recording", label);
			pane.setAnimated(false);
			recordingTabPane.getController().anchorPaneVBox.getChildren().add(pane);
		}
	}
}
