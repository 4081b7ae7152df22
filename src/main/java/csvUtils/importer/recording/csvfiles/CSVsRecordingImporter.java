package csvUtils.importer.recording.csvfiles;

import application.Globals;

import com.elsano.qc.utils.Utilities;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Import, CSV Files as New Recording: several CSV files with the same header (parts of one
 * recording, taken in file-name order) become one new recording, which is then opened.
 */
public class CSVsRecordingImporter {

    public CSVsRecordingImporter() {
    }

    public void show() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import CSV Files as New Recording");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        List<File> chosen = fileChooser.showOpenMultipleDialog(Globals.primaryStage);
        if (chosen == null || chosen.isEmpty()) {
            return;
        }
        List<File> csvFiles = new ArrayList<>(chosen);
        csvFiles.sort(Comparator.comparing(File::getName));
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Folder for the New Recording");
        directoryChooser.setInitialDirectory(csvFiles.getFirst().getParentFile());
        File parentDir = directoryChooser.showDialog(Globals.primaryStage);
        if (parentDir == null) {
            return;
        }
        new CSVRecordingImporter().runAndOpen(csvFiles, parentDir, Utilities.filenameNoExtension(csvFiles.getFirst().getName()));
    }
}
