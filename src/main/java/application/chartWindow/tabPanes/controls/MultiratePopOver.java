package application.chartWindow.tabPanes.controls;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;

/**
 * The multi-rate sampling pop-over opened by a settings button, with one sample time box per device
 * group; the label beside the button reports the groups' sample times when they differ. Subclasses
 * build popOver and the boxes.
 */
public abstract class MultiratePopOver {

	protected final Button settingsButton;
	protected final Label groupSampleTimesLabel;
	protected PopOver popOver;

	protected MultiratePopOver(Button settingsButton, Label groupSampleTimesLabel) {
		this.settingsButton = settingsButton;
		this.groupSampleTimesLabel = groupSampleTimesLabel;
		settingsButton.setOnAction(event -> {
			if (popOver == null) return;
			if (popOver.isShowing()) popOver.hide();
			else popOver.show(settingsButton);
		});
	}

	public PopOver getPopOver() {
		return popOver;
	}

	/** The sample time boxes, one per group. */
	public abstract List<ComboBox<String>> comboBoxes();
}
