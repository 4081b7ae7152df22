/*
 * Opens a non-modal window, owned by the primary stage, that shows the text of a log file whose
 * path is read from an UncaughtExceptionDialog's file text field. The window offers copy and close
 * buttons. show must run initialise before addListeners, because the listeners use the controller
 * that loading the FXML produces. The file is read once to fill the text area and again on each
 * copy, so the clipboard gets the file's current contents.
 */
package application.notification.exceptions;

import application.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ViewReportDialog {
    private Stage stage;
    private ViewReportDialogController controller;
    /**
     * This dialog supplies the log path and is read both when the window is shown and on each
     * copy.
     */
    private final UncaughtExceptionDialog uncaughtExceptionDialog;

    public ViewReportDialog(UncaughtExceptionDialog uncaughtExceptionDialog) {
        this.uncaughtExceptionDialog = uncaughtExceptionDialog;
    }

    private void initialise() {
        URL url = getClass().getResource("ViewReportDialog.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        // A default class loader is set only when none exists, so the FXML can resolve classes
        // through this class's loader.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            AnchorPane root = fxmlLoader.load();
            Scene scene = new Scene(root);

            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("View Exception Report");
            stage.setScene(scene);
            stage.initOwner(Globals.primaryStage);
            stage.setResizable(true);
            stage.initModality(Modality.NONE);

            // Closing from the title bar only hides the stage.
            stage.setOnCloseRequest(event -> hide());

        } catch (IOException e) {
            // On a load failure the stack trace is printed and initialise returns before the
            // controller is set.
            e.printStackTrace();
            return;
        }

        controller = fxmlLoader.getController();

        initialiseTextArea();
    }

    private void initialiseTextArea() {
        // A monospaced font keeps stack-trace columns aligned.
        controller.reportTextArea.setFont(Font.font("MONOSPACED", FontWeight.NORMAL, 11));

        File logFile = new File(uncaughtExceptionDialog.controller.fileTextField.getText());

        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String currentLine = "";

            // The loop ends when readLine returns null at end of file; each line gets "\n" back
            // because readLine strips the terminator, so "a\r\nb" becomes "a\nb\n".
            while (currentLine != null) {
                currentLine = reader.readLine();
                if (currentLine != null)
                    controller.reportTextArea.appendText(currentLine + "\n");
            }

            reader.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Has to be done after appending the text to the text area.
        controller.reportTextArea.setScrollTop(Double.MAX_VALUE);
    }

    private void addListeners() {
        controller.copyButton.setOnAction(event -> copyToClipboard());
        controller.closeButton.setOnAction(event -> close());
    }

    /**
     * The file is re-read from disk rather than copied from the text area.
     */
    private void copyToClipboard() {
        File logFile = new File(uncaughtExceptionDialog.controller.fileTextField.getText());

        List<String> lines = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String currentLine = "";

            while (currentLine != null) {
                currentLine = reader.readLine();
                if (currentLine != null) {
                    lines.add(currentLine + "\n");
                }
            }

            reader.close();

        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Each line already ends in "\n", so joining with an empty separator rebuilds the file
        // text.
        String linesStr = String.join("", lines);

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();

        content.putString(linesStr);
        clipboard.setContent(content);
    }

    private void close() {
        hide();
    }

    /**
     * Each call reloads the FXML and builds a new Stage.
     */
    public void show() {
        initialise();
        addListeners();
        stage.show();
    }

    public void hide() {
        stage.hide();
    }
}
