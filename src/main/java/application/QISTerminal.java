package application;

import IOCommand.CmdStruct;
import IOCommand.DeviceResponseObject;

import appBase.AboutDialog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import qis.QISIOServer;
import qis.QISManager;

/**
 * Windows menu, QIS Terminal: a command typed here goes to QIS as it is ("$list", "$version", or
 * "&lt;device&gt; &lt;command&gt;" for a device) and its reply is shown under it. The menu item is
 * enabled once QIS is ready.
 */
public class QISTerminal {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "QISTerminal");
        thread.setDaemon(true);
        return thread;
    });

    final Stage stage = new Stage();
    final TextField commandField = new TextField();
    final TextArea outputArea = new TextArea();

    public QISTerminal(MenuItem menuItem) {
        commandField.setPromptText("Command, e.g. $list or <device> <command>");
        commandField.setOnAction(event -> send());
        HBox.setHgrow(commandField, Priority.ALWAYS);
        Button sendButton = new Button("Send");
        sendButton.setOnAction(event -> send());
        sendButton.disableProperty().bind(commandField.textProperty().isEmpty());
        Button clearButton = new Button("Clear");
        clearButton.setOnAction(event -> outputArea.clear());

        outputArea.setEditable(false);
        outputArea.setStyle("-fx-font-family: monospace;");

        HBox commandBox = new HBox(5, commandField, sendButton, clearButton);
        commandBox.setPadding(new Insets(5, 0, 0, 0));
        BorderPane pane = new BorderPane(outputArea);
        pane.setBottom(commandBox);
        pane.setPadding(new Insets(10));

        stage.setTitle("QIS Terminal");
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(new Scene(pane, 640, 400));

        if (menuItem != null && QISManager.isInstanceCreated()) {
            menuItem.setDisable(!QISManager.getInstance().isServerReady());
            QISManager.getInstance().getQISIOServerReadyFuture()
                    .thenRun(() -> Platform.runLater(() -> menuItem.setDisable(false)));
        }
    }

    public void show() {
        stage.show();
        stage.toFront();
        commandField.requestFocus();
    }

    /** Sends the typed command (off the FX thread: QIS may take its time) and shows the reply. */
    void send() {
        String command = commandField.getText().trim();
        if (command.isEmpty()) {
            return;
        }
        commandField.clear();
        outputArea.appendText("> " + command + "\n");
        executor.execute(() -> {
            String reply = execute(command);
            Platform.runLater(() -> outputArea.appendText(reply + "\n"));
        });
    }

    private static String execute(String command) {
        QISIOServer qisIO = QISManager.isInstanceCreated() ? QISManager.getInstance().getQISIOServer() : null;
        if (qisIO == null) {
            return "QIS is not running";
        }
        CmdStruct cmd = new CmdStruct(command);
        try {
            qisIO.executeCommand(cmd);
        } catch (RuntimeException e) {
            LOGGER.error("QIS terminal command {} failed", command, e);
            return "Error: " + e.getMessage();
        }
        DeviceResponseObject response = new DeviceResponseObject(cmd);
        if (response.isTIMEOUT && response.responseString.isEmpty()) {
            return "(no reply)";
        }
        return response.responseString;
    }

    public void shutdown() {
        executor.shutdownNow();
        Platform.runLater(stage::close);
    }
}
