package application.notification.exceptions;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

/**
 * Filled by FXMLLoader from matching fx:id values; read directly by ViewReportDialog.
 */
public class ViewReportDialogController {
    @FXML protected TextArea reportTextArea;
    @FXML protected Button copyButton;
    @FXML protected Button closeButton;
}
