package application.logging;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import utils.CommonFiles;

/**
 * Help, Real Time Log Viewer: the program's log (qps.log in the log folder), followed as it grows.
 */
public class LogViewerDialog {

    static final String LOG_FILE_NAME = "qps.log";
    private static LogViewerDialog instance;

    private final File logFile;
    private final Stage stage = new Stage();
    private final TextArea textArea = new TextArea();
    private final CheckBox followBox = new CheckBox("Follow");
    private final Timeline timeline;
    private long position;

    LogViewerDialog(File logFile) {
        this.logFile = logFile;
        textArea.setEditable(false);
        textArea.setStyle("-fx-font-family: monospace;");
        textArea.setPrefSize(900, 500);
        followBox.setSelected(true);
        BorderPane pane = new BorderPane(textArea, null, null, followBox, null);
        pane.setPadding(new Insets(6));
        BorderPane.setMargin(followBox, new Insets(6, 0, 0, 0));
        stage.setTitle("Log Viewer - " + logFile.getAbsolutePath());
        stage.setScene(new Scene(pane));
        if (Globals.applicationIcons != null) {
            stage.getIcons().addAll(Globals.applicationIcons);
        }
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> readNewText()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        stage.setOnShown(event -> timeline.play());
        stage.setOnHidden(event -> timeline.stop());
    }

    public static void showWindow() {
        if (instance == null) {
            instance = new LogViewerDialog(new File(CommonFiles.getLoggingDirectory(), LOG_FILE_NAME));
        }
        instance.readNewText();
        instance.stage.show();
        instance.stage.toFront();
    }

    /** Appends what the log gained since the last read (all of it after the log restarted). */
    void readNewText() {
        if (!logFile.exists()) {
            textArea.setText("No log file at " + logFile.getAbsolutePath());
            position = 0;
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            long length = raf.length();
            if (length < position) {
                textArea.clear();
                position = 0;
            }
            if (length == position) {
                return;
            }
            byte[] bytes = new byte[(int) (length - position)];
            raf.seek(position);
            raf.readFully(bytes);
            if (position == 0 && textArea.getText().startsWith("No log file")) {
                textArea.clear();
            }
            position = length;
            textArea.appendText(new String(bytes, StandardCharsets.UTF_8));
            if (followBox.isSelected()) {
                textArea.positionCaret(textArea.getLength());
            }
        } catch (IOException e) {
            textArea.appendText("\nError reading the log: " + e.getMessage() + "\n");
        }
    }

    String getText() {
        return textArea.getText();
    }
}
