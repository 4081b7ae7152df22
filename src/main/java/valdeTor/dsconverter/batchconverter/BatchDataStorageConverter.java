/*
 * Converts each source recording directory into a directory of the same name under one destination
 * directory, moving its data storage from the version read out of the source to the current
 * application's data storage version. convert() first sizes the progress bar from the data000 and
 * data101 files found across all sources. It then runs one DataStorageConverter per directory and
 * records a BatchConversionResult for each. A failed directory does not stop the batch. The
 * results list is never cleared, so a second convert() call on the same instance appends another
 * set.
 */
package valdeTor.dsconverter.batchconverter;

import application.QPSFile;
import application.QPSIndexFiles;

import valdeTor.dsconverter.DataStorageConverter;
import valdeTor.dsconverter.ProgressBarTask;

import com.elsano.qc.utils.Range;

import dataSource.DataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BatchDataStorageConverter {

    protected List<File> srcRecDirs;
    protected File dstDir;
    protected ProgressBarTask progressTask;
    protected List<BatchConversionResult> batchConversionResults; //results of conversion

    public BatchDataStorageConverter(List<File> srcRecDirs,
                                     File dstDir,
                                     ProgressBarTask progressTask) {
        this.srcRecDirs = srcRecDirs;
        this.dstDir = dstDir;
        this.progressTask = progressTask;
        this.batchConversionResults = new ArrayList<>();
    }

    public boolean convert() {

        //set the number of files to process in the progress bar
        int numberSrcRecDirsToProcess = srcRecDirs.size();
        // Each data file counts as two progress units; for example, 5 data000 files and 3 data101
        // files give 16.
        int totalNumberFilesToProcess = 2 * totalNumberFilesToConvert();
        progressTask.setNumberFilesToProcess(totalNumberFilesToProcess);
        progressTask.setNumberDirsToProcess(numberSrcRecDirsToProcess);

        boolean convertAllOK = true;
        for (File srcRecDir : srcRecDirs) {
            String srcRecDirStr = srcRecDir.getAbsolutePath();
            String srcRecDirName = srcRecDir.getName();
            String dstRecDirStr = dstDir.getAbsolutePath() + File.separator + srcRecDirName;

            //determine the version of source data storage
            QPSFile srcQPSFile = QPSFile.fromQPSDir(srcRecDirStr);
            double srcDSVersionNumber = srcQPSFile.dsVersionNumber();

            //dst version number is the version number of the application creating the data
            double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

            // With allRecords set, no record range is needed, so the range stays null and the
            // whole recording is converted.
            boolean allRecords = true;
            Range recordRange = null;
            DataStorageConverter dataStorageConverter = new DataStorageConverter(srcRecDirStr,
                    dstRecDirStr,
                    srcDSVersionNumber,
                    dstDSVersionNumber,
                    allRecords,
                    recordRange,
                    progressTask);

            boolean convertOK = dataStorageConverter.convert();
            // Once any directory fails, the overall result stays false even if later directories
            // succeed.
            if (!convertOK) convertAllOK = false;
            // Successful entries carry the literal "OK" in place of an error message.
            String errorMsg = convertOK ? "OK" : dataStorageConverter.getErrorMsg();

            BatchConversionResult batchConversionResult = new BatchConversionResult(srcRecDirStr,
                    dstRecDirStr,
                    convertOK,
                    errorMsg);
            batchConversionResults.add(batchConversionResult);

            progressTask.incrementNumberProcessedDirs();
        }

        return convertAllOK;
    }

    /**
     * Gathers the data000 and data101 data files of every source directory; a null listing for
     * either group is skipped instead of being added.
     */
    private List<File> allFilesToConvert() {
        List<File> allFiles = new ArrayList<>();

        for (File srcRecDir : srcRecDirs) {
            QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(srcRecDir);
            File[] data000DirFiles = qpsIndexFiles.data000DataFiles();
            if (data000DirFiles != null) {
                allFiles.addAll(Arrays.asList(data000DirFiles));
            }
            File[] data101DirFiles = qpsIndexFiles.data101DataFiles();
            if (data101DirFiles != null) {
                allFiles.addAll(Arrays.asList(data101DirFiles));
            }
        }

        return allFiles;
    }

    /**
     * Rescans every source directory on each call and builds a new list rather than caching the
     * count.
     */
    private int totalNumberFilesToConvert() {
        return allFilesToConvert().size();
    }

}
