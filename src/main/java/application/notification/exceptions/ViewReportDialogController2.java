/*
 * Holds the report text area and four buttons, which FXMLLoader injects by field name;
 * ViewReportDialog2 reads them directly within the package.
 */
package application.notification.exceptions;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class ViewReportDialogController2 {
    @FXML protected TextArea reportTextArea;
    @FXML protected Button copyButton;
    @FXML protected Button saveButton;
    @FXML protected Button continueButton;
    @FXML protected Button exitAppButton;
}
