package valdeTor.dsconverter;

import application.QPSFile;

import dataSource.DataStorage;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import valdeTor.ValdeTor;

/**
 * Converts a recording of an older data storage format into a new folder beside it
 * ("<name>_converted", the original stays as it is) and, in the main application, opens the
 * converted recording.
 */
public class DataStorageConverterDialog {

    private final String srcRecDir;
    private final boolean mainApplication;
    private final Stage stage = new Stage();
    private final ProgressBar progressBar = new ProgressBar(0);

    public DataStorageConverterDialog(String srcRecDir, Stage owner, boolean mainApplication) {
        this.srcRecDir = srcRecDir;
        this.mainApplication = mainApplication;
        progressBar.setPrefWidth(300);
        VBox vbox = new VBox(8, new Label("Converting " + new File(srcRecDir).getName()), progressBar);
        vbox.setPadding(new Insets(12));
        stage.setTitle("Converting Recording");
        stage.setScene(new Scene(vbox));
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
    }

    /** The folder the converted recording goes to. */
    String dstRecDir() {
        return srcRecDir + "_converted";
    }

    public void show() {
        stage.show();
        SingleRecProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        double srcVersion = QPSFile.fromQPSDir(srcRecDir).dsVersionNumber();
        double dstVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
        DataStorageConverter converter = new DataStorageConverter(srcRecDir, dstRecDir(), srcVersion, dstVersion, true, null, progressTask);
        Thread thread = new Thread(() -> {
            new Thread(progressTask).start();
            boolean ok = converter.convert();
            Platform.runLater(() -> {
                stage.close();
                if (!ok) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setHeaderText("Error Converting Recording");
                    alert.setContentText(converter.getErrorMsg());
                    alert.showAndWait();
                } else if (mainApplication) {
                    QPSFile converted = QPSFile.fromQPSDir(dstRecDir());
                    if (converted != null) {
                        ValdeTor.selectValdeTor(converted.getQPSFile().getAbsolutePath(), true);
                    }
                }
            });
        }, "Recording converter");
        thread.setDaemon(true);
        thread.start();
    }
}
