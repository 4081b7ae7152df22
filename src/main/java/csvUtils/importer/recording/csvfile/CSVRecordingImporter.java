package csvUtils.importer.recording.csvfile;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import appBase.AppVersion;

import application.Globals;
import application.QPSFile;
import application.QPSIndexFiles;

import com.elsano.qc.utils.Utilities;

import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import dataSource.DataStorage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import valdeTor.ValdeTor;

/**
 * Import, CSV as New Recording: a CSV recording ("Time <unit>" then "<channel> <group> <unit>"
 * columns; slow channels of a multi-rate file are empty between their samples) becomes a new
 * recording folder (dense double data files per rate group), which is then opened.
 */
public class CSVRecordingImporter {

    private static final Logger LOGGER = LogManager.getLogger();

    private String errorMsg = "OK";

    public CSVRecordingImporter() {
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** Asks for the CSV file and the folder to put the recording in, then imports and opens it. */
    public void show() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import CSV File as New Recording");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File csvFile = fileChooser.showOpenDialog(Globals.primaryStage);
        if (csvFile == null) {
            return;
        }
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Folder for the New Recording");
        directoryChooser.setInitialDirectory(csvFile.getParentFile());
        File parentDir = directoryChooser.showDialog(Globals.primaryStage);
        if (parentDir == null) {
            return;
        }
        runAndOpen(List.of(csvFile), parentDir, Utilities.filenameNoExtension(csvFile.getName()));
    }

    /** Imports off the FX thread, then opens the recording or shows why it failed. */
    public void runAndOpen(List<File> csvFiles, File parentDir, String name) {
        Task<File> task = new Task<>() {
            @Override
            protected File call() {
                return importFiles(csvFiles, parentDir, name);
            }
        };
        task.setOnSucceeded(event -> {
            File recDir = task.getValue();
            if (recDir == null) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(Globals.primaryStage);
                alert.setHeaderText("Error Importing CSV");
                alert.setContentText(errorMsg);
                alert.showAndWait();
            } else {
                ValdeTor.selectValdeTor(new File(recDir, name + "." + QPSFile.EXT).getAbsolutePath(), true);
            }
        });
        Thread thread = new Thread(task, "CSV import");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Writes one recording from the CSV files (same header, rows taken in the order of the
     * files) as the folder name in parentDir. Returns the folder, or null (errorMsg says why).
     */
    public File importFiles(List<File> csvFiles, File parentDir, String name) {
        errorMsg = "OK";
        File recDir = new File(parentDir, name);
        CSVConfig config = new CSVConfig(csvFiles.getFirst(), parentDir, name);
        if (!config.build()) {
            errorMsg = config.getErrorMsg();
            return null;
        }
        String headerLine = config.csvReader.getHeader().getLine(true);
        for (File csvFile : csvFiles.subList(1, csvFiles.size())) {
            CSVReader reader = new CSVReader(2);
            if (!reader.readFile(csvFile.getAbsolutePath())) {
                errorMsg = csvFile.getName() + ": " + reader.getErrorMsg();
                return null;
            }
            if (!reader.getHeader().getLine(true).equals(headerLine)) {
                errorMsg = csvFile.getName() + ": the header differs from that of " + csvFiles.getFirst().getName();
                return null;
            }
        }
        if (recDir.exists()) {
            errorMsg = "A recording named " + name + " already exists in " + parentDir;
            return null;
        }
        for (long dt_nS : config.sampleTimes_nS) {
            if (dt_nS < 1000 || dt_nS % 1000 != 0) {
                errorMsg = "The sample period must be a whole number of microseconds";
                return null;
            }
        }
        if (!recDir.mkdirs()) {
            errorMsg = "Cannot create " + recDir;
            return null;
        }
        try {
            writeData(config, csvFiles, recDir, headerLine.split(","));
            writeQPSFile(recDir, name, csvFiles.getFirst().getName());
            return recDir;
        } catch (IOException | NumberFormatException | IndexOutOfBoundsException | NoSuchElementException e) {
            LOGGER.error("CSV import into {} failed", recDir, e);
            errorMsg = "Error importing the CSV data: " + e.getMessage();
            // no part-made recording is left, as for the errors found before the folder is made
            FileUtils.deleteQuietly(recDir);
            return null;
        }
    }

    /** One rate group of the new recording: its columns and data files. */
    private static class RateGroup {
        final int groupNumber;
        final long dt_nS;
        final List<Integer> columns = new ArrayList<>();
        final List<DataOutputStream> outs = new ArrayList<>();
        final List<Double> maxValues = new ArrayList<>();
        long numberRecords;

        RateGroup(int groupNumber, long dt_nS) {
            this.groupNumber = groupNumber;
            this.dt_nS = dt_nS;
        }

        String dataDir() {
            return QPSIndexFiles.dataDirFromGroupNumber(groupNumber);
        }

        String fileName(int index) {
            return dataDir() + "_" + String.format("%03d", index) + "_000000000";
        }
    }

    private void writeData(CSVConfig config, List<File> csvFiles, File recDir, String[] columnHeaders) throws IOException {
        List<RateGroup> groups = new ArrayList<>();
        RateGroup group0 = new RateGroup(0, config.sampleTimes_nS[0]);
        groups.add(group0);
        RateGroup group1 = config.isMultiRate ? new RateGroup(1, config.sampleTimes_nS[1]) : null;
        if (group1 != null) {
            groups.add(group1);
        }
        for (int c = 1; c < columnHeaders.length; c++) {
            if (config.deviceGroup0Channels.contains(columnHeaders[c])) {
                group0.columns.add(c);
            } else if (group1 != null && config.deviceGroup1Channels.contains(columnHeaders[c])) {
                group1.columns.add(c);
            }
        }
        for (RateGroup group : groups) {
            File dataDir = new File(recDir, group.dataDir());
            dataDir.mkdirs();
            for (int i = 0; i < group.columns.size(); i++) {
                group.outs.add(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dataDir, group.fileName(i))))));
                group.maxValues.add(0.0);
            }
        }
        try {
            for (File csvFile : csvFiles) {
                try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
                    reader.readLine();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.isBlank()) {
                            continue;
                        }
                        String[] fields = line.split(",", -1);
                        for (RateGroup group : groups) {
                            // a slow group's row is one where its first channel has a value
                            if (group != group0 && fields[group.columns.getFirst()].isBlank()) {
                                continue;
                            }
                            for (int i = 0; i < group.columns.size(); i++) {
                                String field = fields[group.columns.get(i)].trim();
                                double value = field.isEmpty() ? Double.NaN : Double.parseDouble(field);
                                group.outs.get(i).writeDouble(value);
                                if (Math.abs(value) > group.maxValues.get(i)) {
                                    group.maxValues.set(i, Math.abs(value));
                                }
                            }
                            group.numberRecords++;
                        }
                    }
                }
            }
        } finally {
            for (RateGroup group : groups) {
                for (DataOutputStream out : group.outs) {
                    out.close();
                }
            }
        }
        for (RateGroup group : groups) {
            writeMetaData(recDir, group, columnHeaders, config.isMultiRate);
        }
    }

    private void writeMetaData(File recDir, RateGroup group, String[] columnHeaders, boolean isMultiRate) throws IOException {
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, group.dataDir() + ".dat"));
        rmd.groupId = group.groupNumber;
        rmd.deviceHeaderVersion = isMultiRate ? -1 : 2;
        rmd.deviceChannelsInfo = group.groupNumber;
        rmd.deviceSamplePeriod_uS = (int) (group.dt_nS / 1000);
        rmd.firstRecordNumber = 0;
        rmd.lastRecordNumber = group.numberRecords - 1;
        rmd.numberRecords = group.numberRecords;
        rmd.numChannelDescriptors = group.columns.size();
        rmd.fileName = group.dataDir();
        for (int i = 0; i < group.columns.size(); i++) {
            String[] tokens = columnHeaders[group.columns.get(i)].split(" ");
            rmd.channelRecords.add(new ChannelRecord(i, tokens[1], tokens[0], tokens[2], "true",
                    String.valueOf(group.maxValues.get(i)), "DOUBLE", ChannelRecord.DENSE));
            rmd.fileNames.add(group.fileName(i));
        }
        if (!rmd.write()) {
            throw new IOException(rmd.errorMsg);
        }
    }

    private static void writeQPSFile(File recDir, String name, String source) throws IOException {
        QPSFile qpsFile = QPSFile.fromQPSFile(new File(recDir, name + "." + QPSFile.EXT));
        if (qpsFile == null) {
            throw new IOException("Cannot create the .qps file");
        }
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss"));
        Instant instant = Instant.now();
        Map<String, String> values = new HashMap<>();
        values.put("Started", now);
        values.put("Started_nS", String.valueOf(instant.getEpochSecond() * 1_000_000_000L + instant.getNano()));
        values.put("Device", "CSV import " + source);
        values.put("Fixture", "");
        values.put("State", "PERSIST");
        values.put("Saved", now);
        values.put("dsVersion", DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString());
        values.put("Connection", "CSV");
        values.put("CaptureAppVersion", AppVersion.getAppVersion());
        qpsFile.update(values);
    }
}
