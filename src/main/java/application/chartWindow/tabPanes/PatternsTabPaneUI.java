/*
 * Holds the controls of a patterns tab, injected by FXMLLoader into the @FXML fields: buttons to
 * edit, run and stop a pattern, choices for repeat mode and count, and choices for trigger source
 * and type.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class PatternsTabPaneUI {

    protected Tab tabPatterns;

    @FXML protected AnchorPane tabAnchorPane;
    @FXML protected ScrollPane scrollPane;
    @FXML public VBox anchorPaneVBox;

    // -- Pattern Declarations
    @FXML protected Button patternEditBtn;
    @FXML protected Button patternRunPatternBtn;
    /**
     * A toggle, so unlike the other buttons it keeps a selected state.
     */
    @FXML protected ToggleButton patternStoppedBtn;
    @FXML protected Button patternStopNowBtn;
    @FXML protected Button patternStopAtEndBtn;
    @FXML protected ChoiceBox<String> patternRepeatModeCB;
    @FXML protected Spinner<Integer> patternRepeatCountSpin;
    @FXML protected ChoiceBox<String> patternTriggerSourceCB;
    @FXML protected ChoiceBox<String> patternTriggerTypeCB;  


}
