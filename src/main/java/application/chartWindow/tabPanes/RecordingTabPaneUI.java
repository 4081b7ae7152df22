package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The FXML controls of the recording tab (RecordingTabPaneUI.fxml).
 */
public class RecordingTabPaneUI {
	@FXML public VBox anchorPaneVBox;

	// memory: pre-trigger and maximum recording time
	@FXML protected TitledPane tpMemory;
	@FXML protected Spinner<Integer> preTriggerSpin;
	@FXML protected CheckBox cbSetMaxRecordingTime;
	@FXML protected TextField tfRecordingTime;
	@FXML protected ChoiceBox<String> cbMaxRecordingTimeUnits;

	// record trigger
	@FXML protected TitledPane tpRecordTrigger;
	@FXML protected ChoiceBox<String> recordTriggerSelectorCB;
	@FXML protected ChoiceBox<String> recordTriggerTypeCB;
	@FXML protected CheckBox recordTriggerStateCB;
	@FXML protected HBox triggerChannelEnableContainer;
}
