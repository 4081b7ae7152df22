/*
 * Provides static helpers that pick a recording's .qps file, bring its storage to the current
 * format, repair and validate it, and then switch the application to it. There are two entry
 * paths: one through a file chooser and one from a known file path. Both resolve the recording
 * directory with parseDirectoryPath, auto-convert version 1 storage, run repair and then
 * validation, and finally call openRecording. openRecording sets the global state change, loads
 * the startup, conf.xml and stats-grid files, and publishes the directory through
 * Globals.selectedArchive. The shared state is global: the DataStorage singleton's format version,
 * the user config's previous directory, and Globals. dataFiles separately lists a recording's
 * channel files, with types taken from its metadata.
 */
package valdeTor;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.QPSStateChange;
import application.configuration.Configuration;
import application.userMessages.UserMessageDialog;

import valdeTor.dsconverter.DataStorageAutoConverter;
import valdeTor.dsconverter.DataStorageConverterDialog;
import valdeTor.dsconverter.sparseconverter.ArchiveSparseConverter;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;

import dataSource.DataStorage;
import dataSource.FileSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.EndRecordingAction;
import properties.StatsGridConfigManager;
import properties.UserConfigManager;

import zenteRix.virtualDevice.VirtualDevice;

import utils.FileUtils;
import utils.stats.CacheConfig;

public class ValdeTor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValdeTor.class);

    /**
     * Returns the absolute path of the chosen .qps file. It returns null when the chooser is
     * cancelled, when conversion stops the open, or when any check rejects the recording.
     */
    public static String selectValdeTor(Stage stage, boolean mainApplication) {
        return selectRecordingDirectory(stage, mainApplication);
    }

    /**
     * Opens a known .qps path without a chooser. On success it returns the parent directory rather
     * than the file path.
     */
    public static String selectValdeTor(String recordingFile, boolean mainApplication) {
        return selectRecording(recordingFile, mainApplication);
    }

    private static String selectRecordingDirectory(Stage stage, boolean mainApplication) {

        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        // Read before the chooser runs, because the previous directory is overwritten below.
        // openRecording uses this value to tell a new archive from a change of archive.
        String currentRecDir = userProperties.getPreviousUserDirectory();

        FileChooser fileChooser = new FileChooser();

        String nextRecordingRootPath = ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath();
        // A non-empty next-recording root takes priority over the archive root.
        String archiveRoot = (nextRecordingRootPath != null && !nextRecordingRootPath.isEmpty())
                ? nextRecordingRootPath
                : ConfigManager.getInstance().getUserConfigManager().getArchiveRoot();

        // Falls back from the previous directory, to the archive root, to the user's home. If all
        // three resolve to null, the chooser opens in its own default location.
        File initialDir = FileUtils.resolveInitialDirectory(userProperties.getPreviousUserDirectory());
        if (initialDir == null) {
            initialDir = FileUtils.resolveInitialDirectory(archiveRoot);
        }
        if (initialDir == null) {
            initialDir = FileUtils.resolveInitialDirectory(System.getProperty("user.home"));
        }
        fileChooser.setInitialDirectory(initialDir);

        String[] extFilters = {"*.qps"};
        FileChooser.ExtensionFilter qpsFilter = new FileChooser.ExtensionFilter("QPS Recording", extFilters);
        fileChooser.getExtensionFilters().add(qpsFilter);
        File selectedFile;
        // showOpenDialog can reject a bad initial directory with IllegalArgumentException. In that
        // case it retries once with no initial directory.
        try {
            selectedFile = fileChooser.showOpenDialog(stage);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid initial directory [{}], retrying without it",
                fileChooser.getInitialDirectory(), e);
            fileChooser.setInitialDirectory(null);
            selectedFile = fileChooser.showOpenDialog(stage);
        }
        if (selectedFile == null) {
            return null;
        }

        // Version 1 storage is converted before the directory is parsed. The helper returns false
        // when opening should stop.
        boolean isV1DataStorage = isV1DataStorage(selectedFile);
        if (isV1DataStorage) {
            boolean continueOpeningRec = selectRecordingDirectory_v1(selectedFile, stage, mainApplication);
            if (!continueOpeningRec) {
                return null;
            }
        }

        File selectedPath = selectedFile.getParentFile();
        // The previous directory is stored even if the directory later turns out not to hold a
        // recording.
        userProperties.setPreviousUserDirectory(selectedPath.getPath());
        String selected = parseDirectoryPath(selectedPath);

        LOGGER.debug("User selected recording to open");

        // Null means the folder is an archive root or lacks data000.dat and data000.idx.
        if (selected == null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("Recording Not Found");
            alert.setContentText("The selected directory does not contain a valid recording.");
            LOGGER.debug("The selected directory does not contain a valid recording");
            alert.showAndWait();
            return null;
        }

        // validateDataStorageVersion also sets the DataStorage version, so the version strings
        // read for the message reflect the selected recording.
        if (!validateDataStorageVersion(selectedFile)) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            String dsVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();
            String dsVersionMax = DataStorage.getInstance().getDataFormatVersion().getMaxAcceptableDataStorageVersionString();

            String userMsgLog = "This recording is not compatible with your version of QPS";
            String userMsg = userMsgLog + "\n";
            userMsg += "The selected analysis version is inferred to be " + dsVersion + ", but this version of QPS only supports up to " + dsVersionMax + "\n\n";
            userMsg += "Please upgrade to the latest version at: www.vendor.example";
            alert.setHeaderText("Incompatible Recording");
            alert.setContentText(userMsg);
            LOGGER.debug(userMsgLog);
            alert.showAndWait();
            return null;
        }

        ArchiveSparseConverter archiveSparseConverter = new ArchiveSparseConverter(selected);
        // A failed sparse conversion only shows an alert, and opening continues.
        boolean convertOK = archiveSparseConverter.convert();
        if (!convertOK) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("Error Converting User Channel Data");
            String msg = "An error occurred converting user/custom channel data from the previously used" +
                    " format to the new format.";
            String userMsg = msg + "\nError message: " + archiveSparseConverter.getErrorMsg();
            alert.setContentText(userMsg);
            LOGGER.debug(msg);
            alert.showAndWait();
        }

        // The repair result is not checked here. Validation follows and may still let the user
        // stop.
        repairRecording(selected);
        if (!validateRecording(selected)) {
            return null;
        }

        openRecording(selected, currentRecDir);

        return selectedFile.getAbsolutePath();
    }

    private static boolean selectRecordingDirectory_v1(File selectedFile, Stage stage, boolean mainApplication) {

        // With this fixed to false, the auto-conversion branch is the one taken.
        boolean userPromptedConversion = false;

        boolean continueOpeningRec;
        if (userPromptedConversion) {
            continueOpeningRec = selectRecordingDirectory_v1_user_prompted_conversion(selectedFile, stage, mainApplication);
        }
        else {
            continueOpeningRec = selectRecordingDirectory_v1_auto_conversion(selectedFile);
        }
        return continueOpeningRec;
    }

    /**
     * Shows a Yes/No prompt with No as the default button. On Yes it opens the converter dialog.
     * It returns false in both cases, so the caller stops opening the recording.
     */
    private static boolean selectRecordingDirectory_v1_user_prompted_conversion(File selectedFile, Stage stage, boolean mainApplication) {
        LOGGER.debug("The selected recording directory contains a previous data storage format that is no longer supported");
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText("Incompatible Recording");
        String msg = "An incompatible recording was selected for this version of QPS\n\n";
        msg += "Would you like to convert the selected recording to the latest format?\n\n";
        msg += "Your original recording will remain unaltered after the conversion.";
        alert.setContentText(msg);

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);

        Optional<ButtonType> selection = alert.showAndWait();
        if (selection.isPresent() && (selection.get() == ButtonType.YES)) {
            DataStorageConverterDialog dsConverterDialog = new DataStorageConverterDialog(selectedFile.getParent(), stage, mainApplication);
            dsConverterDialog.show();
        }

        return false;
    }

    /**
     * Reads dsVersion from the .qps in the selected file's parent directory and converts from that
     * version to the current DataStorage version. It returns the converter's result as the
     * decision to keep opening.
     */
    private static boolean selectRecordingDirectory_v1_auto_conversion(File selectedFile) {
        LOGGER.debug("The selected recording directory contains a previous data storage format that is no longer supported");

        String srcRecDir = selectedFile.getParent();
        QPSFile qpsFile = QPSFile.fromQPSDir(srcRecDir);
        Map<String, String> qpsProps = qpsFile.read();
        String dsVersionStr = qpsProps.get("dsVersion");

        double srcDSVersionNumber;
        try {
            // For example, "1.5" parses to 1.5. A missing key gives null, and parseDouble(null)
            // throws the NullPointerException caught below.
            srcDSVersionNumber = Double.parseDouble(dsVersionStr);
        }
        catch (NumberFormatException | NullPointerException exception) {
            // A missing (version 1) or unparsable dsVersion is treated as version 2.0.
            srcDSVersionNumber = 2.0;
        }

        double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

        DataStorageAutoConverter dataStorageAutoConverter = new DataStorageAutoConverter(srcRecDir, srcDSVersionNumber, dstDSVersionNumber);
        return dataStorageAutoConverter.convert();
    }

    /**
     * Switches the application to recDir. If a responding device is attached and the end-recording
     * action is DELETE, the current read/write file source's files are deleted first, unless they
     * are recDir itself.
     */
    public static void openRecording(String recDir, String currentRecDir) {
        ChartWindowController chartWindowController = Globals.chartWindowClass;
        if (chartWindowController != null) {
            VirtualDevice virtualDev = chartWindowController.getVirtualDevice();
            // A live view holds a stream source only once a stream has started
            if (virtualDev != null && chartWindowController.getStreamSource() != null) {
                // Files are deleted only when a stream source exists, the device responds and the
                // configured end action is DELETE.
                if (virtualDev.isDeviceResponding() && ConfigManager.getInstance().getAppConfigManager().getEndRecordingAction().equals(EndRecordingAction.DELETE)) {
                    FileSource fileSource = chartWindowController.getStreamSource().getRwFileSource();
                    // Comparing File objects stops the deletion when the recording about to open
                    // is the one currently being written.
                    if (fileSource != null && !new File(recDir).equals(new File(chartWindowController.recordingPath()))) {
                        fileSource.deleteAll();
                    }
                }
            }
        }

        // With no previous directory, or when reopening the same one, the state is NEW_ARCHIVE.
        // For example, "/a" after "/b" gives CHANGING_ARCHIVE.
        Globals.qpsStateChange =  QPSStateChange.NEW_ARCHIVE;
        if (currentRecDir != null) {
            if (recDir.equals(currentRecDir) == false) {
                Globals.qpsStateChange =  QPSStateChange.CHANGING_ARCHIVE;
            }
        }

        // The startup file is loaded before conf.xml and the stats-grid settings.
        StartUpFile startUpFile = new StartUpFile(recDir);
        startUpFile.load();

        readConfFile(recDir);
        readRecStatsFile(recDir);

        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        userProperties.setPreviousUserDirectory(recDir);
        // Set after the configuration is loaded, so anything observing selectedArchive sees a
        // directory whose settings are already in place.
        Globals.selectedArchive.set(recDir);
        UserMessageDialog.getInstance().clearAll();
    }

    private static String selectRecording(String recordingFile, boolean mainApplication) {
        File selectedFile = new File(recordingFile);
        String selectedPath = selectedFile.getParent();

        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        userProperties.setPreviousUserDirectory(selectedPath);
        String selected = parseDirectoryPath(new File(selectedPath));

        if (selected == null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("Recording Not Found");
            alert.setContentText("The selected directory did not contain a valid recording");
            // The alert is given the main window as owner only when that window already has a
            // scene.
            Scene primaryStageScene = Globals.primaryStage.getScene();
            if (primaryStageScene != null) {
                alert.initOwner(Globals.primaryStage);
            }
            alert.showAndWait();
            // Clearing the selection signals that no recording was opened.
            Globals.selectedArchive.set(null);
            return null;
        }

        boolean isV1DataStorage = isV1DataStorage(selectedFile);
        if (isV1DataStorage) {
            // The stage may be null here because the auto-conversion branch does not use it.
            boolean continueOpeningRec = selectRecordingDirectory_v1(selectedFile, null, mainApplication);
            if (!continueOpeningRec) {
                return null;
            }
        }

        // This path does not call validateDataStorageVersion, so the DataStorage version is set
        // explicitly from the .qps.
        setDataStorageVersion(selectedFile);
        repairRecording(selected);
        if (!validateRecording(selected)) {
            return null;
        }

        openRecording(selected, selectedPath);

        return selectedPath;
    }

    /**
     * Returns the directory path when data000.dat, or failing that data000.idx, exists in it. A
     * folder holding qpsArchive.txt is treated as an archive marker instead: its parent becomes
     * the archive root and the method returns null. For example, "/data/arch" gives the root
     * "/data".
     */
    private static String parseDirectoryPath(File selectedDirectory) {

        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        String retVal = null;

        if (selectedDirectory.exists()) {
            // Check if this is a root archive directory
            if (new File(selectedDirectory.getPath() + AppConfigManager.fileSeparator + "qpsArchive.txt").exists()) {
                // This is an archive parent path, try to retrieve the root archive path
                int pos = selectedDirectory.getPath().lastIndexOf(AppConfigManager.fileSeparator);
                // A path with no separator leaves the archive root unchanged.
                if (pos >= 0) {
                    String archPathName = selectedDirectory.getPath().substring(0, pos);
                    userProperties.setArchiveRoot(archPathName);
                }
            }
            // Check if there is a data file
            else {
                String path = selectedDirectory.getPath() + AppConfigManager.fileSeparator + "data000.dat";
                if (new File(path).exists()) {
                    retVal = selectedDirectory.getPath();
                } else {
                    // Check if there is a data file
                    path = selectedDirectory.getPath() + AppConfigManager.fileSeparator + "data000.idx";
                    if (new File(path).exists()) {
                        retVal = selectedDirectory.getPath();
                    }
                }
            }
        }

        return retVal;
    }

    private static void setDataStorageVersion(File qpsRecordingFile) {
        QPSFile qpsFile = QPSFile.fromQPSFile(qpsRecordingFile);
        // A null QPSFile means the file is not a .qps. That case and a rejected version string are
        // only logged, and the open continues.
        if (qpsFile == null) {
            LOGGER.warn("Unable to set data-storage version, not a .qps file: {}", qpsRecordingFile);
            return;
        }

        String dsVersion = qpsFile.dsVersion();
        if (!DataStorage.getInstance().getDataFormatVersion().setDataStorageVersion(dsVersion)) {
            LOGGER.warn("Unable to set data-storage version '{}' for {}", dsVersion, qpsRecordingFile);
        }
    }

    /**
     * Sets the DataStorage version as a side effect. It returns false when the dsVersion string is
     * rejected or when the set version is not valid for this build.
     */
    public static boolean validateDataStorageVersion(File selectedRecording) {
        QPSFile qpsFile = QPSFile.fromQPSFile(selectedRecording);
        String dsVersion = qpsFile.dsVersion();
        boolean dsVersionStringOK = DataStorage.getInstance().getDataFormatVersion().setDataStorageVersion(dsVersion);
        if (!dsVersionStringOK) {
            return false;
        }
        return DataStorage.getInstance().getDataFormatVersion().isValidDataStorageVersion();
    }

    /**
     * Returns true when the recording is valid or when the user chooses to continue anyway. On
     * refusal it clears the selected archive and returns false.
     */
    public static boolean validateRecording(String selectedRecordingDir) {

        ArchiveValidation archiveValidation = new ArchiveValidation(selectedRecordingDir);
        boolean isValid = archiveValidation.validate();

        if (!isValid) {
            boolean userResponseToContinue = archiveValidation.showAndWaitAlert();
            if (!userResponseToContinue) {
                Globals.selectedArchive.set(null);

                return false;
            }
        }

        return true;
    }

    public static boolean repairRecording(String selectedRecordingDir) {
        ArchiveRepair archiveRepair = new ArchiveRepair(selectedRecordingDir);
        // Returns true when no repair is needed, and otherwise returns the repair's own result.
        if (archiveRepair.inNeedOfRepair()) {
            return archiveRepair.repair();
        }
        return true;
    }

    public static void readConfFile(String recordingDir) {
        File confFile = new File(recordingDir + File.separator  + "conf.xml");
        // An existing conf.xml is loaded. Otherwise a new configuration file is created in the
        // recording directory.
        if (confFile.exists()) {
            Configuration.getInstance().setConfFileDir(recordingDir);
            Configuration.getInstance().loadConfig();
        } else {
            Configuration.getInstance().createNewFile(recordingDir);
        }
    }

    public static void readStatsFile(String recordingDir) {
        // Builds the cache configuration for this recording directory and applies it.
        CacheConfig cacheConfig = new CacheConfig(recordingDir);
        cacheConfig.configure();
    }

    public static void readRecStatsFile(String recordingDir) {
        File statsGridConfigFile = new File(recordingDir + File.separator + "stats-grid.properties");

        // An empty file is created so the manager has a file to point at. A creation failure is
        // only logged, and loading is still attempted.
        if (!statsGridConfigFile.exists()) {
            try {
                Files.createFile(statsGridConfigFile.toPath());
            } catch (IOException exception) {
                LOGGER.error("Error creating the stats-grid.properties file");
            }
        }

        // point the stats grid configuration at the recording's stats-grid.properties file
        StatsGridConfigManager statsGridConfigManager = ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
        statsGridConfigManager.setPropertiesFile(statsGridConfigFile);
        statsGridConfigManager.load();
    }

    /**
     * A .qps with no dsVersion entry beside old-format index files (data000.idx), or a version of
     * exactly 1, counts as version 1 storage.
     */
    public static boolean isV1DataStorage(File selectedFile) {
        // For example, dsVersion "1" or "1.0" gives true and "2.0" gives false. With the key
        // absent, the answer depends only on whether data000.idx exists beside the .qps.
        QPSFile qpsFile = QPSFile.fromQPSFileOrDir(selectedFile);
        Map<String, String> qpsProps = qpsFile.read();
        String dsVersionStr = qpsProps.get("dsVersion");
        if (dsVersionStr == null) {
            return new File(qpsFile.parentDir(), "data000.idx").exists();
        }
        double dsVersion = qpsFile.dsVersionNumber();

        return (dsVersion == 1);
    }

    public static void checkAndConvertOldRecording(File recordingFile) {
        // Converts without any prompt, using the same auto-conversion as opening a recording.
        if (isV1DataStorage(recordingFile)) {
            selectRecordingDirectory_v1_auto_conversion(recordingFile);
        }
    }

    /**
     * Pairs each .dat file with the subdirectory of the same base name. Each file in that
     * subdirectory takes its data type, storage type and digital flag from the channel record at
     * the same position in the .dat file's metadata.
     */
    public static List<DataFileProperties> dataFiles(File recDir) {

        List<DataFileProperties> dataFiles = new ArrayList<>();

        // get all the .dat files in the directory, e.g. data000.dat
        File[] datFiles = recDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".dat");
            }
        });

        // listFiles returns null when recDir is not a directory or cannot be read, and then the
        // list is empty.
        if (datFiles == null) {
            return dataFiles;
        }

        for (File datFile : datFiles) {

            RecordingMetaData rmd = new RecordingMetaData(datFile);
            boolean readOK = rmd.read();
            // A metadata read failure ends the whole scan and returns only the entries gathered so
            // far.
            if (!readOK) {
                LOGGER.error("Error reading {}", datFile.getAbsolutePath());
                return dataFiles;
            }

            // for each dat file, identify the corresponding data directory
            String fileNameExt = datFile.getName();
            String fileName = Utilities.filenameNoExtension(fileNameExt);
            File dataDir = new File(recDir.getAbsolutePath() + File.separator + fileName);
            File[] dataDirFiles = dataDir.listFiles();

            // A .dat file with no readable matching directory is skipped.
            if (dataDirFiles == null) {
                continue;
            }

            // order the data files e.g. chan001.ts, chan002.ts etc
            Arrays.sort(dataDirFiles);

            int numberDataDirFiles = dataDirFiles.length;

            for (int i=0; i<numberDataDirFiles; i++) {
                File dataDirFile = dataDirFiles[i];

                // get the type of data in the file and add it to the list
                ChannelRecord chRecord = rmd.channelRecords.get(i);
                DataType dataType = chRecord.dataType();
                StorageType storageType = chRecord.storageType();
                boolean isDigital = chRecord.isDigital();

                DataFileProperties fileProperties = new DataFileProperties();
                fileProperties.setFile(dataDirFile);
                fileProperties.setValueType(dataType);
                fileProperties.setStorageType(storageType);
                fileProperties.setDigital(isDigital);

                dataFiles.add(fileProperties);
            }
        }

        return dataFiles;
    }
}
