package application.notification.exceptions;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Filled by FXMLLoader from matching fx:id values; read directly by UncaughtExceptionDialog and
 * ViewReportDialog.
 */
public class UncaughtExceptionDialogController {
    @FXML protected Label messageLabel;
    @FXML protected TextField fileTextField;
    @FXML protected Button browseButton;
    @FXML protected Button saveButton;
    @FXML protected Button viewButton;
    @FXML protected Button closeButton;
    @FXML protected Label statusLabel;
}
