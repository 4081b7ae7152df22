package valdeTor.dsconverter.batchconverter;

import application.Globals;
import application.QPSFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import valdeTor.dsconverter.SingleRecProgressBarTask;

/**
 * Tools, Recordings Converter: converts (and compresses) recordings into the current data storage
 * format, each into a folder of the same name in the destination folder.
 */
public class BatchDataStorageConverterDialog {

    private final Stage stage = new Stage();
    final ListView<File> sourceList = new ListView<>();
    final TextField destinationField = new TextField();
    private final ProgressBar progressBar = new ProgressBar(0);
    final TextArea resultsArea = new TextArea();
    private final Button convertButton = new Button("Convert");

    public BatchDataStorageConverterDialog() {
        Button addButton = new Button("Add Recordings...");
        Button removeButton = new Button("Remove");
        Button browseButton = new Button("Browse...");
        Button closeButton = new Button("Close");
        sourceList.setPrefHeight(160);
        HBox.setHgrow(destinationField, Priority.ALWAYS);
        resultsArea.setEditable(false);
        resultsArea.setPrefRowCount(5);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(convertButton, closeButton);

        VBox vbox = new VBox(8, new Label("Recordings to convert"), sourceList, new HBox(6, addButton, removeButton),
                new Label("Destination folder"), new HBox(6, destinationField, browseButton), progressBar, resultsArea, buttonBar);
        vbox.setPadding(new Insets(10));
        vbox.setPrefWidth(520);

        addButton.setOnAction(event -> addRecordings());
        removeButton.setOnAction(event -> sourceList.getItems().removeAll(new ArrayList<>(sourceList.getSelectionModel().getSelectedItems())));
        browseButton.setOnAction(event -> {
            File dir = new DirectoryChooser().showDialog(stage);
            if (dir != null) {
                destinationField.setText(dir.getAbsolutePath());
            }
        });
        convertButton.setOnAction(event -> convert());
        closeButton.setOnAction(event -> stage.close());

        stage.setTitle("Recordings Converter");
        stage.setScene(new Scene(vbox));
        stage.initOwner(Globals.primaryStage);
    }

    /** A chosen recording folder is added; a folder of recordings adds each of them. */
    private void addRecordings() {
        File dir = new DirectoryChooser().showDialog(stage);
        if (dir == null) {
            return;
        }
        List<File> found = recordingsIn(dir);
        for (File recDir : found) {
            if (!sourceList.getItems().contains(recDir)) {
                sourceList.getItems().add(recDir);
            }
        }
    }

    static List<File> recordingsIn(File dir) {
        List<File> found = new ArrayList<>();
        if (QPSFile.fromQPSDir(dir) != null) {
            found.add(dir);
            return found;
        }
        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                if (QPSFile.fromQPSDir(subDir) != null) {
                    found.add(subDir);
                }
            }
        }
        return found;
    }

    void convert() {
        List<File> srcRecDirs = new ArrayList<>(sourceList.getItems());
        String destination = destinationField.getText() == null ? "" : destinationField.getText().trim();
        if (srcRecDirs.isEmpty() || destination.isEmpty()) {
            resultsArea.setText("Choose the recordings and the destination folder.");
            return;
        }
        File dstDir = new File(destination);
        if (!dstDir.isDirectory()) {
            resultsArea.setText("The destination folder does not exist.");
            return;
        }
        convertButton.setDisable(true);
        resultsArea.clear();
        SingleRecProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        BatchDataStorageConverter converter = new BatchDataStorageConverter(srcRecDirs, dstDir, progressTask);
        Thread thread = new Thread(() -> {
            new Thread(progressTask).start();
            converter.convert();
            StringBuilder sb = new StringBuilder();
            for (BatchConversionResult result : converter.batchConversionResults) {
                sb.append(result.isConvertOK() ? "Converted " : "Failed ").append(result.getSrcRecDir());
                sb.append(result.isConvertOK() ? " to " + result.getDstRecDir() : ": " + result.getErrorMsg()).append("\n");
            }
            Platform.runLater(() -> {
                progressBar.setProgress(1);
                resultsArea.setText(sb.toString());
                convertButton.setDisable(false);
            });
        }, "Recordings converter");
        thread.setDaemon(true);
        thread.start();
    }

    public void show() {
        stage.show();
    }
}
