package csvUtils.importer.user;

import IOCommand.CmdStruct;

import application.Globals;

import csvUtils.importer.recording.csvfile.AnalyseCSVFile;

import dataSource.StreamSource;

import externalInterface.CSVImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Import, CSV into Custom Channels: the columns of a CSV file ("<name> <time unit>" then
 * "<channel> <group> <unit>" columns, times from the recording start) become custom channels of
 * the open recording, holding the file's values between the chosen times.
 */
public class CSVUserDataImporter {

    private final Stage stage = new Stage();
    private final TextField fromField = new TextField();
    private final TextField toField = new TextField();
    private final TextField offsetField = new TextField("0");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label statusLabel = new Label();
    private final Button importButton = new Button("Import...");
    private TimeRanges timeRanges;

    public CSVUserDataImporter() {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.addRow(0, new Label("From (mS)"), fromField);
        grid.addRow(1, new Label("To (mS)"), toField);
        grid.addRow(2, new Label("Time offset (mS)"), offsetField);
        Button closeButton = new Button("Close");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(importButton, closeButton);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        VBox vbox = new VBox(8, grid, progressBar, statusLabel, buttonBar);
        vbox.setPadding(new Insets(10));
        stage.setTitle("Import CSV into Custom Channels");
        stage.setScene(new Scene(vbox));
        stage.initOwner(Globals.primaryStage);
        importButton.setOnAction(event -> chooseAndImport());
        closeButton.setOnAction(event -> stage.close());
    }

    public void show() {
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        if (streamSource == null) {
            new Alert(Alert.AlertType.WARNING, "Open a recording first.").showAndWait();
            return;
        }
        timeRanges = new TimeRanges();
        timeRanges.setRecordingStartEndTimes();
        timeRanges.setCustomChannelsStartEndTimes((long) timeRanges.getRecordingStartTime().getTime(),
                (long) timeRanges.getRecordingEndTime().getTime(), "nS");
        fromField.setText(String.valueOf(timeRanges.getRecordingStartTime().getTime() / 1e6));
        toField.setText(String.valueOf(timeRanges.getRecordingEndTime().getTime() / 1e6));
        stage.show();
    }

    private void chooseAndImport() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File csvFile = fileChooser.showOpenDialog(stage);
        if (csvFile == null) {
            return;
        }
        long from_uS;
        long to_uS;
        long offset_uS;
        try {
            timeRanges.setInputStartTime((long) (Double.parseDouble(fromField.getText().trim()) * 1e6), "nS");
            timeRanges.setInputEndTime((long) (Double.parseDouble(toField.getText().trim()) * 1e6), "nS");
            from_uS = (long) (timeRanges.getInputStartTime().getTime() / 1000);
            to_uS = (long) (timeRanges.getInputEndTime().getTime() / 1000);
            offset_uS = (long) (Double.parseDouble(offsetField.getText().trim()) * 1000);
        } catch (NumberFormatException e) {
            statusLabel.setText("The times must be numbers (mS)");
            return;
        }
        importButton.setDisable(true);
        statusLabel.setText("Importing " + csvFile.getName() + "...");
        int numberLines = new AnalyseCSVFile(null, csvFile).numberDataLinesInFile();
        CSVImportTask progressTask = new CSVImportTask(progressBar.progressProperty(), Math.max(1, numberLines));
        Thread thread = new Thread(() -> {
            String result = importFile(csvFile, from_uS + "uS", to_uS + "uS", offset_uS + "uS", progressTask);
            progressTask.run();
            Platform.runLater(() -> {
                progressBar.progressProperty().unbind();
                statusLabel.setText(result.equals("OK") ? "Imported " + csvFile.getName() : result);
                importButton.setDisable(false);
            });
        }, "CSV user data import");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates a custom channel for each channel column not already one, then imports the
     * values. Returns "OK" or the reason for the failure.
     */
    static String importFile(File csvFile, String minTime, String maxTime, String offsetTime, CSVImportTask progressTask) {
        String header;
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            header = reader.readLine();
        } catch (IOException e) {
            return e.getMessage();
        }
        if (header == null) {
            return "The file is empty";
        }
        String[] columns = header.replace("\"", "").split(",");
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        for (int i = 1; i < columns.length; i++) {
            String[] tokens = columns[i].trim().split(" ");
            if (tokens.length != 3) {
                return "Invalid header column detected not of form [channel <space> group <space> unit]";
            }
            if (!streamSource.getRwFileSource().isUserChannel(tokens[1], tokens[0])) {
                UserChannelHandler handler = new UserChannelHandler(tokens[1], tokens[0], tokens[2], true);
                if (!handler.createChannel()) {
                    return handler.getErrorMsg();
                }
            }
        }
        CSVImporter importer = new CSVImporter(csvFile.getAbsolutePath(), ",", minTime, maxTime, offsetTime, true,
                new String[]{"all"}, progressTask);
        CmdStruct result = importer.importFile();
        return result.response.getFirst();
    }
}
