package valdeTor.edit;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.RestartQPS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import utils.javafx.controls.ChannelSelector;

import valdeTor.StartUpFile;

/**
 * Edit Recording, Delete Channels: the channels marked are written to the recording's start-up
 * file and QPS restarts on the recording, whose opening deletes them (ChannelsDeletor).
 */
public class DeleteChannelsDialog_SameProject {

    private final Stage stage = new Stage();
    final ChannelSelector channelSelector;
    private final File recDir;

    public DeleteChannelsDialog_SameProject() {
        ChartWindowController chartWindowController = Globals.chartWindowClass;
        recDir = new File(chartWindowController.recordingPath());
        List<ChannelInfoRecord> channels = new ArrayList<>(chartWindowController.getChannelManager().getDeviceChannels().getObservableList());
        channelSelector = new ChannelSelector(channels, false, true, 360, 240);

        Button deleteButton = new Button("Delete");
        Button closeButton = new Button("Close");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(deleteButton, closeButton);
        VBox vbox = new VBox(8, new Label("Channels to delete from " + recDir.getName()), channelSelector.getGridPaneContainer(), buttonBar);
        vbox.setPadding(new Insets(10));

        deleteButton.setOnAction(event -> delete());
        closeButton.setOnAction(event -> stage.close());
        stage.setTitle("Delete Channels");
        stage.setScene(new Scene(vbox));
        stage.initOwner(Globals.primaryStage);
    }

    /** Marks the selected channels for deletion; false if the start-up file cannot be written. */
    boolean markSelected() {
        return new StartUpFile(recDir).saveChannelsToDelete(channelSelector.selectedChannelInfoRecords());
    }

    private void delete() {
        if (!channelSelector.isChannelSelected()) {
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "The selected channels will be deleted from the recording and QPS will restart. Continue?",
                ButtonType.YES, ButtonType.NO);
        confirm.initOwner(stage);
        Optional<ButtonType> answer = confirm.showAndWait();
        if (answer.isEmpty() || answer.get() != ButtonType.YES) {
            return;
        }
        if (!markSelected()) {
            new Alert(Alert.AlertType.ERROR, "The channels to delete could not be saved.").showAndWait();
            return;
        }
        stage.close();
        QPSFile recFile = QPSFile.fromQPSDir(recDir);
        new RestartQPS(Globals.qpsMainController, recFile.getQPSFile(), new ArrayList<>()).restart();
    }

    public void show() {
        stage.show();
    }
}
