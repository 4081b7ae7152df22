package application.chartWindow.tabPanes.triggering;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * The FXML controls of the triggering tab (TriggeringTabPaneUI.fxml).
 */
public class TriggeringTabPaneUI {
	@FXML public VBox titledPanesVBox;
	@FXML public TitledPane triggerTableTitledPane;
	@FXML public GridPane thresholdTriggerPane;
	@FXML public TitledPane triggerOutTitledPane;
	@FXML public ChoiceBox<String> triggerOutActionCB;
}
