package application.notification.exceptions;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

/**
 * Tells the user of an uncaught exception and saves its report to the file named in the dialog's
 * file field (the log folder unless changed); View Report then shows that file.
 */
public class UncaughtExceptionDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(UncaughtExceptionDialog.class);

    private Stage stage;
    UncaughtExceptionDialogController controller;
    private final Thread thread;
    private final Throwable exception;

    public UncaughtExceptionDialog(Thread thread, Throwable exception) {
        this.thread = thread;
        this.exception = exception;
    }

    private void initialise() throws IOException {
        URL url = getClass().getResource("UncaughtExceptionDialog.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        AnchorPane root = fxmlLoader.load();
        controller = fxmlLoader.getController();

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Unexpected Application Exception");
        stage.setScene(new Scene(root));
        if (Globals.primaryStage != null) {
            stage.initOwner(Globals.primaryStage);
        }
        stage.initModality(Modality.NONE);

        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        controller.messageLabel.setText("An unexpected error occurred: " + exception + "\n"
                                        + "Save the exception report to a file and view it, or close this window.");
        controller.fileTextField.setText(new File(CommonFiles.getLoggingDirectory(), "exception-report_" + timestamp + ".txt").getPath());
        controller.statusLabel.setText("");
        controller.viewButton.setDisable(true);

        controller.browseButton.setOnAction(event -> browse());
        controller.saveButton.setOnAction(event -> saveReport(timestamp));
        controller.viewButton.setOnAction(event -> new ViewReportDialog(this).show());
        controller.closeButton.setOnAction(event -> stage.hide());
    }

    public void show() {
        try {
            initialise();
        } catch (IOException e) {
            LOGGER.error("Failed to open the exception dialog", e);
            return;
        }
        stage.show();
    }

    private void browse() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Exception Report");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Text Files", "*.txt"));
        File current = new File(controller.fileTextField.getText().trim());
        if (current.getParentFile() != null && current.getParentFile().isDirectory()) {
            fileChooser.setInitialDirectory(current.getParentFile());
            fileChooser.setInitialFileName(current.getName());
        }
        File selected = fileChooser.showSaveDialog(stage);
        if (selected != null) {
            controller.fileTextField.setText(selected.getPath());
        }
    }

    /**
     * Writes the report to the file in the file field, making its folder if needed. An empty path
     * or a path naming a folder is refused with a message in the dialog.
     *
     * @return true when the report was written
     */
    boolean saveReport(String timestamp) {
        String pathText = controller.fileTextField.getText().trim();
        if (pathText.isEmpty()) {
            return refuse("Enter the file to save the report to.");
        }
        Path path = Path.of(pathText);
        if (Files.isDirectory(path)) {
            return refuse("[" + pathText + "] is a folder; enter a file name.");
        }
        UncaughtExceptionLog log = new UncaughtExceptionLog(thread, exception);
        if (!log.generate(timestamp)) {
            return refuse("Failed to generate the exception report.");
        }
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(path, log.getReportText(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return refuse("Failed to save the report to [" + pathText + "]: " + e.getMessage());
        }
        controller.statusLabel.setText("Report saved to " + pathText);
        controller.viewButton.setDisable(false);
        return true;
    }

    private boolean refuse(String message) {
        controller.statusLabel.setText(message);
        controller.viewButton.setDisable(true);
        return false;
    }
}
