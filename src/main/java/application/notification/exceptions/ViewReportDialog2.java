/*
 * Builds and shows the report window for an uncaught exception on a given thread. show records a
 * timestamp, then loads the FXML and generates the report through UncaughtExceptionLog using that
 * timestamp. It then fills the text area and wires up the buttons. Copy places the report without
 * its log entries on the clipboard, while save writes the full text area as UTF-8. Continue hides
 * the window, and exit hides it and then shuts the application down through the main controller.
 */
package application.notification.exceptions;

import application.Globals;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ViewReportDialog2 {
    private Stage stage;
    private ViewReportDialogController2 controller;
    private final Thread thread;
    private final Throwable exception;
    /**
     * This is set in show before initialise runs and passed to generate, with the pattern
     * year-month-day_hour-minute-second using only hyphens and an underscore.
     */
    private String timestampDialogShown;
    /**
     * This is filled only after the report generates successfully, and copyToClipboard reads it.
     */
    private String reportTextMinusLogEntries;

    public ViewReportDialog2(Thread thread, Throwable exception) {
        this.thread = thread;
        this.exception = exception;
    }

    private void initialise() {
        URL url = getClass().getResource("ViewReportDialog2.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            AnchorPane root = fxmlLoader.load();
            Scene scene = new Scene(root);

            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Unexpected Application Exception");
            stage.setScene(scene);
            stage.initOwner(Globals.primaryStage);
            stage.setResizable(true);
            stage.initModality(Modality.NONE);

            stage.setOnCloseRequest(event -> hide());

        } catch (IOException e) {
            // If loading fails, the method returns quietly and the controller stays unset.
            return;
        }

        controller = fxmlLoader.getController();

        initialiseTextArea();
    }

    private void initialiseTextArea() {
        // Copy and save stay disabled until a report exists; if generation fails they remain
        // disabled after the alert.
        controller.copyButton.setDisable(true);
        controller.saveButton.setDisable(true);

        UncaughtExceptionLog uncaughtExceptionLog = new UncaughtExceptionLog(thread, exception);

        boolean genOK = uncaughtExceptionLog.generate(timestampDialogShown);

        if (!genOK) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Generate Exception Report");
            alert.setHeaderText("Exception Report Error");

            String userMessage = "Failed to generate the exception report.";

            alert.setContentText(userMessage);
            // showAndWait blocks until the user dismisses the alert, then the text area is left
            // empty.
            alert.showAndWait();
            return;
        }

        controller.copyButton.setDisable(false);
        controller.saveButton.setDisable(false);

        controller.reportTextArea.setFont(Font.font("MONOSPACED", FontWeight.NORMAL, 11));

        String reportText = uncaughtExceptionLog.getReportText();
        controller.reportTextArea.setText(reportText);

        reportTextMinusLogEntries = uncaughtExceptionLog.getReportTextMinusLogEntries();

        // Has to be done after appending the text to the text area.
        controller.reportTextArea.setScrollTop(Double.MAX_VALUE);
    }

    private void addListeners() {
        controller.copyButton.setOnAction(event -> copyToClipboard());
        controller.saveButton.setOnAction(event -> saveToFile());
        controller.continueButton.setOnAction(event -> continueApp());
        controller.exitAppButton.setOnAction(event -> exitApp());
    }

    private void copyToClipboard() {
        // Copy uses the shorter text without log entries, whereas save writes the whole text area.
        String reportText = reportTextMinusLogEntries;

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();

        content.putString(reportText);
        clipboard.setContent(content);
    }

    private void saveToFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Exception Report");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Text Files", "*.txt")
        );

        // showSaveDialog returns null when the user cancels, and then nothing is written.
        File selectedFile = fileChooser.showSaveDialog(stage);

        if (selectedFile != null) {
            try {
                Path filePath = selectedFile.toPath();

                String reportText = controller.reportTextArea.getText();

                // writeString creates the file or overwrites an existing one.
                Files.writeString(filePath, reportText, StandardCharsets.UTF_8);
            }
            catch (IOException exception) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Generate Exception Report");
                alert.setHeaderText("Exception Report Error");

                String userMessage = "Failed to save the exception report to file.";

                alert.setContentText(userMessage);
                alert.showAndWait();
            }
        }
    }

    /**
     * Opens an email to support with the text area's report in the body, and shows any reported
     * error in a message dialog.
     */
    private void emailSupport() {
        String reportText = controller.reportTextArea.getText();

        String receiver = "support@vendor.example";
        String subject = "Example Studio - Support";
        String body = "Message:\r\n" + "\n" + "\n" +
                      "Example Studio Uncaught Exception Report:\r\n" + "\n" + reportText;

        OSErrorPair<Boolean> response = WebUtilities.startEmail(receiver, subject, body);

        if (response.isError()) {
            String responseError = response.getQ();
            // The error text is split at its first colon, so "Mail: no client" gives the header
            // "Mail" and the content "no client".
            String header = responseError.substring(0, responseError.indexOf(":")).trim();
            String content = responseError.substring(responseError.indexOf(":") + 1).trim();
            UserMessageDialog.showInfo(header, content);
        }
    }

    private void continueApp() {
        hide();
    }

    private void exitApp() {
        hide();
        // The window is hidden before the shutdown is requested.
        Globals.qpsMainController.shutdown();
    }

    public String reportText() {
        return controller.reportTextArea.getText();
    }

    public void show() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        timestampDialogShown = sdf.format(timestamp);

        initialise();
        addListeners();
        stage.show();

        // Binding both the max and min height to the current height locks the height, so only the
        // width can change; this comes after show so that the laid-out height is used.
        stage.maxHeightProperty().bind(stage.heightProperty());
        stage.minHeightProperty().bind(stage.heightProperty());

        // The width can shrink to no less than 820.
        stage.minWidthProperty().bind(new SimpleDoubleProperty(820.0));
    }

    public void hide() {
        stage.hide();
    }
}
