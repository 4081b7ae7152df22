/*
 * Holds the nodes of an About dialog (layout panes, OK and details buttons, a text flow and two
 * hyperlinks) as JavaFX FXML fields, with no logic of its own.
 */
package appBase;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Controller class for the "About" dialog.
  */
public class AboutController
{
    /**
     * The FXML loader fills each field by matching its fx:id to the field name, so every field
     * stays null until the FXML is loaded and any field without a match stays null.
     */
    @FXML
    protected AnchorPane anchorPane;

    @FXML
    protected VBox vbox;

    @FXML
    protected Button btnOK;

    @FXML
    protected Button btnDetails;

    @FXML
    protected HBox contentHBox;

    @FXML
    protected AnchorPane splitPaneLHS;

    @FXML
    protected AnchorPane splitPaneRHS;

    @FXML
    protected TextFlow textFlowRHS;

    @FXML
    protected Hyperlink hlEmail;

    @FXML
    protected Hyperlink hlWebsite;
}
