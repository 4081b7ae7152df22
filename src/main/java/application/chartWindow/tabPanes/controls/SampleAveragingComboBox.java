package application.chartWindow.tabPanes.controls;

import java.util.List;

import javafx.scene.control.ComboBox;

/**
 * Makes a combo box the sample time chooser of one group: the usual sample times, or a typed time
 * (number and unit), clamped to the allowed range and sent to the device when chosen.
 */
public class SampleAveragingComboBox {

	public static final List<String> SAMPLE_TIMES = List.of("1uS", "10uS", "100uS", "1mS", "10mS", "100mS", "1S");

	private final ComboBox<String> comboBox;
	private final RecordingStreamSampling recordingStreamSampling;
	private boolean reverting = false;

	public SampleAveragingComboBox(ComboBox<String> comboBox, int preferredWidth, String initialSampleAveraging,
			RecordingStreamSampling recordingStreamSampling) {
		this.comboBox = comboBox;
		this.recordingStreamSampling = recordingStreamSampling;
		comboBox.getItems().setAll(SAMPLE_TIMES);
		comboBox.setEditable(true);
		comboBox.setPrefWidth(preferredWidth);
		comboBox.setValue(initialSampleAveraging);
		comboBox.valueProperty().addListener((obs, was, now) -> {
			if (!reverting && now != null && !now.equals(was)) choose(was, now);
		});
	}

	// clamps the choice and sends it; a choice that is not a time, or that the device refuses, is undone
	private void choose(String previous, String chosen) {
		String text = chosen.trim();
		int split = 0;
		while (split < text.length() && (Character.isDigit(text.charAt(split)) || text.charAt(split) == '.')) split++;
		String time;
		try {
			time = recordingStreamSampling.clampTime(text.substring(0, split), text.substring(split), true);
		} catch (RuntimeException e) {
			revert(previous);
			return;
		}
		if (!time.equals(chosen)) {
			comboBox.setValue(time);
			return;
		}
		int group = recordingStreamSampling instanceof MultiRecordingStreamSampling multi ? multi.getGroupNumber() : 0;
		if (!recordingStreamSampling.setStreamResampleForSpecificGroup(time, group)) {
			revert(previous);
		}
	}

	private void revert(String previous) {
		reverting = true;
		comboBox.setValue(previous);
		reverting = false;
	}
}
