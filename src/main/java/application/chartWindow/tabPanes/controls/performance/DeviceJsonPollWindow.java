package application.chartWindow.tabPanes.controls.performance;

import application.ChartWindowController;
import application.Globals;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import zenteRix.controller.CommonController;

/**
 * A window that, while its check box is ticked, switches a device report on and shows the JSON
 * the device gives each second.
 */
abstract class DeviceJsonPollWindow {

    private final ChartWindowController chartWindowController;
    private final Stage stage = new Stage();
    private final CheckBox enableBox;
    private final TextArea textArea = new TextArea();
    private final Timeline timeline;

    DeviceJsonPollWindow(ChartWindowController chartWindowController, String title, String enableText) {
        this.chartWindowController = chartWindowController;
        enableBox = new CheckBox(enableText);
        textArea.setEditable(false);
        textArea.setPrefSize(480, 420);
        textArea.setStyle("-fx-font-family: monospace;");
        BorderPane pane = new BorderPane(textArea, enableBox, null, null, null);
        pane.setPadding(new Insets(8));
        BorderPane.setMargin(enableBox, new Insets(0, 0, 6, 0));
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> poll()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        enableBox.selectedProperty().addListener((obs, wasOn, on) -> {
            CommonController controller = controller();
            boolean enabled = controller != null && setEnabled(controller, on);
            if (on && !enabled) {
                textArea.setText("The device does not support this.");
                enableBox.setSelected(false);
            } else if (on) {
                timeline.play();
            } else {
                timeline.stop();
            }
        });
        stage.setTitle(title);
        stage.setScene(new Scene(pane));
        stage.initOwner(Globals.primaryStage);
    }

    private CommonController controller() {
        return chartWindowController.getVirtualDevice() == null ? null : chartWindowController.getVirtualDevice().getCommonController();
    }

    protected abstract boolean setEnabled(CommonController controller, boolean enabled);

    protected abstract void request(CommonController controller, Consumer<JsonElement> callback);

    private void poll() {
        CommonController controller = controller();
        if (controller != null) {
            request(controller, json -> Platform.runLater(() ->
                    textArea.setText(json == null ? "No reply" : new GsonBuilder().setPrettyPrinting().create().toJson(json))));
        }
    }

    public void show() {
        stage.show();
        stage.toFront();
    }

    /** Stops polling and switches the device report off. */
    public void onShutdown() {
        timeline.stop();
        if (enableBox.isSelected()) {
            CommonController controller = controller();
            if (controller != null) {
                setEnabled(controller, false);
            }
        }
        stage.close();
    }
}
