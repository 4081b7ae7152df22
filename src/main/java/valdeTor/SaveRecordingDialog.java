/*
 * Shows a small application-modal progress dialog while a recording is saved from a source
 * directory to a destination directory, then reports the result. startSave shows the stage and
 * starts two background threads. The first runs a progress task bound to the progress bar. The
 * second runs a DataStorageCompressor that is given that same task. When compress returns,
 * RunSaver records any error message in errorMsg and passes the outcome to postSave on the JavaFX
 * thread. postSave hides the dialog and then either shows an error alert, or marks the destination
 * .qps as PERSIST, saves the loop recording and runs the completion callback.
 */
package valdeTor;

import appBase.AboutDialog;

import application.Globals;
import application.QPSFile;
import application.qpsMain;

import valdeTor.dsconverter.DataStorageCompressor;
import valdeTor.dsconverter.ProgressBarTask;
import valdeTor.dsconverter.SingleRecProgressBarTask;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Range;

import dataSource.LoopRecordingManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SaveRecordingDialog {

    private Stage stage;
    protected ProgressBar progressBar;
    private Button cancelButton;

    /**
     * These are the pane's preferred size, and they are also passed to centreStage, so centring
     * uses these fixed values rather than a measured window size.
     */
    private final double dialogW = 225;
    private final double dialogH = 65;

    protected String srcRecDir;
    protected String dstRecDir;
    protected boolean allRecords;
    protected Range recordRange;
    protected String errorMsg;

    private Runnable onSaveCompleted;

    /**
     * Saves every record: allRecords is true and no range is given.
     */
    public SaveRecordingDialog(String srcRecDir, String dstRecDir) {
        this(srcRecDir, dstRecDir, true, null);
    }

    public SaveRecordingDialog(String srcRecDir, String dstRecDir, boolean allRecords, Range recordRange) {
        this.srcRecDir = srcRecDir;
        this.dstRecDir = dstRecDir;
        this.allRecords = allRecords;
        this.recordRange = recordRange;

        // buildUI must run first because initialise uses the progressBar that buildUI creates.
        buildUI();
        initialise();
    }

    private void buildUI() {

        // dialog with border pane
        BorderPane pane = new BorderPane();
        pane.setPrefWidth(dialogW);
        pane.setPrefHeight(dialogH);

        // VBox container
        VBox container = new VBox();
        container.setPadding(new Insets(10));
        AnchorPane.setTopAnchor(container, 0.0);
        AnchorPane.setBottomAnchor(container, 0.0);
        AnchorPane.setRightAnchor(container, 0.0);
        AnchorPane.setLeftAnchor(container, 0.0);

        // progressBar
        progressBar = new ProgressBar(0.0);
        progressBar.setPadding(new Insets(5, 0, 0, 0));
        // The width leaves room for the container's 10-pixel padding on each side: 225 - 20 = 205.
        progressBar.setPrefWidth(dialogW - 20);

        // button bar
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.setPrefHeight(50);
        buttonBar.setMaxHeight(50);

        // Cancel button
        cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> {
            //cancel an save operation
            cancel();
        });
        buttonBar.getButtons().add(cancelButton);

        container.getChildren().add(progressBar);

        pane.setCenter(container);
        
        // Scene
        Scene scene = new Scene(pane);
        // requireNonNull makes a missing stylesheet fail here with a NullPointerException instead
        // of passing null to toExternalForm.
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Saving Recording");
        stage.setScene(scene);

        // initOwner and initModality must be set before the stage is first shown.
        // APPLICATION_MODAL blocks the application's other windows while the save runs.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        stage.initModality(Modality.APPLICATION_MODAL);
        // Showing the stage calls show() again, and this recentres the dialog once its window
        // exists.
        stage.setOnShown(event -> show());
        // Consuming the request stops the window's close button from dismissing the dialog, so it
        // is closed only through hide() in postSave.
        stage.setOnCloseRequest(event -> {
            //disable Close button
            event.consume();
        });
    }

    private void initialise() {
        progressBar.setProgress(0);
    }

    private void cancel() {
    }

    public void hide() {
        stage.hide();
    }

    public void show() {
        stage.show();

        // Centre the dialog
        Scene parentScene = Globals.primaryStage.getScene();
        JavaFXUtilities.centreStage(stage, dialogW, dialogH, parentScene);
    }

    public void setOnSaveCompleted(Runnable onSaveCompleted) {
        this.onSaveCompleted = onSaveCompleted;
    }

    /**
     * Must be called on the JavaFX thread because it shows the stage. The compressor receives the
     * same progress task that drives the bar, so it can report progress through it.
     */
    public void startSave() {
        show();

        // progressBar thread
        ProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        new Thread(progressTask).start();

        DataStorageCompressor save = new DataStorageCompressor(srcRecDir, dstRecDir, allRecords, recordRange, progressTask);
        new Thread(new RunSaver(save)).start();
    }



    /**
     * Runs on the JavaFX thread, scheduled by RunSaver. When saveOK is false, errorMsg has already
     * been set by the worker thread.
     */
    public void postSave(boolean saveOK) {
        hide();

        if (!saveOK) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Error Saving Recording");
            String userMsg = "An error occurred saving the recording.\n Error: " + errorMsg;
            alert.setContentText(userMsg);
            alert.showAndWait();
        }
        else {
            QPSFile qpsFile = QPSFile.fromQPSDir(dstRecDir);
            Map<String, String> values = qpsFile.read();
            // Map.replace only changes an existing key, so if the .qps has no State entry, nothing
            // is added before update.
            values.replace("State", "PERSIST");
            qpsFile.update(values);

            // An IOException from the loop recording save becomes a RuntimeException, and the
            // completion callback is then not run.
            saveLoopRecording();

            if (onSaveCompleted != null) {
                onSaveCompleted.run();
            }
        }
    }

    private void saveLoopRecording() {
        // When loop recording is disabled, nothing extra is written to the destination.
        if (!LoopRecordingManager.getInstance().isEnabled()) {
            return;
        }
        try {
            LoopRecordingManager.getInstance().save(new File(this.dstRecDir));
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    class RunSaver implements Runnable {

        private final DataStorageCompressor save;

        public RunSaver(DataStorageCompressor save) {
            this.save = save;
        }

        @Override
        public void run() {

            // compress blocks this worker thread until the save finishes or fails.
            boolean ok = save.compress();

            if(!ok)
                errorMsg = save.getErrorMsg();

            JavaFXUtilities.runOnFxThread(() -> postSave(ok));
        }
    }
}
