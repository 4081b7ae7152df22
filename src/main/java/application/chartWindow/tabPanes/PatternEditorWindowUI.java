package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The FXML controls of the pattern editor window - the toolbar, the pattern
 * tables laid out side by side, and the pattern preview.
 */

public class PatternEditorWindowUI {
    /**
     * FXMLLoader fills these from matching fx:id names, and same-package classes use them
     * directly.
     */
    @FXML protected VBox rootVBox;
    @FXML protected HBox toolbarHBox;
    //the pattern file save/load buttons, and the repeat display option
    @FXML protected Button patternSaveBtn;
    @FXML protected Button patternLoadBtn;
    @FXML protected CheckBox showRepeatsCB;
    /**
     * PatternDisplay is created with this pane and sized to it.
     */
    @FXML protected StackPane previewPane;
    @FXML protected ScrollPane tablesScrollPane;
    @FXML protected HBox tablesHBox;
}
