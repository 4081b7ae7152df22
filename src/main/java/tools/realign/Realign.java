/*
 * Shifts the data files of one sample-rate group of a recording by a time offset and writes the
 * shifted copies into recDir/tmp/<dat file name without extension>. realign first checks the
 * offset against the group's record count in performChecks. It then finds the group's metadata by
 * matching the device sample period, prepares the destination directory, and builds one dense or
 * sparse OffsetFile per source file. Their offset() calls run in parallel on a work-stealing pool.
 * The shared errorMsg field is reset to "OK" before the tasks start, and a task whose offset()
 * returns false overwrites it; the first false or exception seen while collecting futures in
 * submission order ends the method with that message.
 */
package tools.realign;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.files.dense.OffsetDenseFile;
import com.elsano.qc.files.dense.OffsetFile;
import com.elsano.qc.files.sparse.OffsetSparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.beans.property.DoubleProperty;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Realign
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Realign.class);

    private final File recDir;
    private final File datFile;
    /**
     * Sample period of the selected group in microseconds. It is used to find the group's .dat
     * file by matching deviceSamplePeriod_uS, and as the divisor when converting the offset to
     * records.
     */
    private final int selectedGroup_dt_uS;
    /**
     * Signed shift in microseconds; performChecks rejects zero.
     */
    private final int offset_uS;
    /**
     * Handed only to the first OffsetFile, so the caller's progress display is connected to that
     * one file.
     */
    private final DoubleProperty progressState;
    /**
     * Written by worker tasks and by the exception handlers in realign; it holds "OK" until
     * something fails.
     */
    private String errorMsg;

    //----------------------------------------------------------------------------------------------
    //                              constructor

    public Realign(File recDir, File datFile, int selectedGroup_dt_uS, int offset_uS,
                   DoubleProperty progressState)
    {
        this.recDir = recDir;
        this.datFile = datFile;
        this.selectedGroup_dt_uS = selectedGroup_dt_uS;
        this.offset_uS = offset_uS;
        this.progressState = progressState;
    }

    //----------------------------------------------------------------------------------------------
    //                              datFileFromSampleRate

    private File datFileFromSampleRate(int dt_uS)
    {
        // Look for the data file belonging to the specified group using the group sample rate
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        // Scans the recording's index files in the order recDirIndexFiles returns them and returns
        // the first whose metadata sample period equals dt_uS exactly. A metadata read failure on
        // any file scanned before the match ends the search with null, as does finding no match.
        File[] datFiles = qpsIndexFiles.recDirIndexFiles();
        for (File datFile : datFiles)
        {
            RecordingMetaData rmd = new RecordingMetaData(datFile);

            boolean readOK = rmd.read();
            if (!readOK) return null;

            if (rmd.deviceSamplePeriod_uS == dt_uS)
            {
                return datFile;
            }
        }

        return null;  // datFile not located
    }

    //----------------------------------------------------------------------------------------------
    //                              recordingMetaDataFromSampleRate

    private RecordingMetaData recordingMetaDataFromSampleRate(int dt_uS)
    {
        // Look for the data file belonging to the specified group using the group sample rate
        File datFile = datFileFromSampleRate(dt_uS);
        // The matched file's metadata is read again here because datFileFromSampleRate returns
        // only the file, so null means either no matching file or a failed read.
        if (datFile == null) return null;

        RecordingMetaData rmd = new RecordingMetaData(datFile);

        boolean readOK = rmd.read();

        if (!readOK) return null;

        return rmd;
    }

    //----------------------------------------------------------------------------------------------
    //                              performChecks

    private ObjectObjectPair<Boolean, String> performChecks()
    {
        // Zero is refused before any file access, so this class rejects it even when used without
        // the dialog.
        if (offset_uS == 0)
        {
            return new ObjectObjectPair<>(false, "An zero offset was entered. Enter either " +
                    "positive or negative non-zero numerical value");
        }

        int dt_uS = selectedGroup_dt_uS;

        // Get the RecordingMetaData instance for the selected group
        RecordingMetaData rmd = recordingMetaDataFromSampleRate(dt_uS);
        if (rmd == null)
            return new ObjectObjectPair<>(false, "Error reading the recording meta data for the selected group");
        // Whole records covered by the shift, truncated and sign ignored: -2500 uS on a 1000 uS
        // group gives 2. The shift must leave at least one record, so a group of 2 records refuses
        // any offset of 2000 uS or more, while 1999 uS gives 1 and passes.
        int numberOffsetRecords = Math.abs(offset_uS) / dt_uS;
        long numberGroupRecords = rmd.numberRecords;

        if (numberOffsetRecords >= numberGroupRecords)
        {
            String msg1 = "The offset exceeds the length of the group recording records.";
            String msg2 = "Choose an offset that is less than the total recording duration";
            // This local shadows the field, so a failed check leaves the field's value unchanged.
            String errorMsg = msg1 + "\n\n" + msg2;

            return new ObjectObjectPair<>(false, errorMsg);
        }

        return new ObjectObjectPair<>(true, "OK");
    }

    //----------------------------------------------------------------------------------------------
    //                              realign
    //
    // Returns True if the group data files were realigned, False otherwise
    //
    //----------------------------------------------------------------------------------------------

    public ObjectObjectPair<Boolean, String> realign()
    {
        ObjectObjectPair<Boolean, String> checksOK = performChecks();
        // A failed check is returned unchanged, so its message reaches the caller as written.
        if (!checksOK.getP()) return checksOK;

        String dataFileName = datFile.getName();
        String dataFileNameNoExt = Utilities.filenameNoExtension(dataFileName);

        // Obtain the current group data files
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        // Source files are looked up by the .dat file's base name; only a null result is treated
        // as a lookup failure here.
        File[] srcDataFiles = qpsIndexFiles.dataFiles(dataFileNameNoExt);

        if (srcDataFiles == null)
            return new ObjectObjectPair<>(false, "Error locating sample rate group data files");

        // Create the tmp directory for the aligned group data files - use this tmp directory for all re-aligned groups
        File tmpDir = new File(recDir + File.separator + "tmp");
        // All groups share recDir/tmp, and each group gets its own subdirectory named after its
        // .dat base name, so realigning one group never clears another group's output.
        File dstDataFilesDir = new File(recDir + File.separator + "tmp" +
                File.separator + dataFileNameNoExt);

        if (!tmpDir.exists())
        {
            boolean makeOK = tmpDir.mkdirs();

            if (!makeOK)
                return new ObjectObjectPair<>(false, "Error creating " + tmpDir.getName() + " directory");
        }

        // Delete any existing files located in the specific tmp group directory
        if (dstDataFilesDir.exists())
        {
            try
            {
                // Removes leftovers from an earlier run of the same group, so the destination
                // holds only this run's output; the directory itself is kept.
                FileUtils.cleanDirectory(dstDataFilesDir);
            }
            catch (IOException exception)
            {
                return new ObjectObjectPair<>(false, "Error removing old files from "
                        + dstDataFilesDir.getName() + " directory");
            }
        }
        else
        {
            boolean makeOK = dstDataFilesDir.mkdirs();
            if (!makeOK) return new ObjectObjectPair<>(false, "Error creating " + dstDataFilesDir.getName() + " directory");
        }

        // Build the list of destination data files
        List<File> dstDataFiles = new ArrayList<>();

        // Destination files keep their source names and their positions, so dstDataFiles.get(i)
        // pairs with srcDataFiles[i].
        for (File srcDataFile : srcDataFiles)
        {
            String srcDataFileName = srcDataFile.getName();
            File dstDataFile = new File(dstDataFilesDir.getAbsolutePath() + File.separator + srcDataFileName);
            dstDataFiles.add(dstDataFile);
        }

        // Get the recording meta data
        RecordingMetaData rmd = recordingMetaDataFromSampleRate(selectedGroup_dt_uS);
        // Channel records are matched to data files by position: the i-th source file is taken to
        // hold the i-th channel. A channel list shorter than the file array makes get(i) throw.
        List<ChannelRecord> channelRecords = rmd.channelRecords;

        // Build the list of offset worker data files
        List<OffsetFile> offsetDataFiles = new ArrayList<>();

        // Now create the OffsetFile instances, one for each data file
        int numberDataFiles = srcDataFiles.length;

        for (int i = 0; i < numberDataFiles; i++)
        {
            File srcDataFile = srcDataFiles[i];
            File dstDataFile = dstDataFiles.get(i);
            ChannelRecord channelRecord = channelRecords.get(i);
            StorageType storageType = channelRecord.storageType();
            DataType dataType = channelRecord.dataType();
            OffsetFile offsetDataFile;

            // Both branches receive the same arguments; the channel's storage type only picks the
            // OffsetFile subtype.
            if (storageType.isDense())
            {
                offsetDataFile = new OffsetDenseFile(srcDataFile, dstDataFile,
                        dataType, selectedGroup_dt_uS, offset_uS);
            }
            else
            {
                offsetDataFile = new OffsetSparseFile(srcDataFile, dstDataFile,
                        dataType, selectedGroup_dt_uS, offset_uS);
            }

            offsetDataFiles.add(offsetDataFile);

            if (i == 0)
            {
                // Connect a progress display to the first file for display
                offsetDataFile.setProgressState(progressState);
            }
        }

        // Reset the error message; a failing task overwrites it
        errorMsg = "OK";

        // Create a list of callable tasks, one for each data file, and pass to the executor service
        List<Callable<Boolean>> callables = new ArrayList<>();
        for (OffsetFile offsetFile : offsetDataFiles)
        {
            // Each task captures its own OffsetFile. A false result writes the source file name
            // into the shared errorMsg, and a later failing task overwrites an earlier one.
            callables.add(() ->
            {
                boolean offsetOK = offsetFile.offset();
                if (!offsetOK) errorMsg = "Error offsetting data file " + offsetFile.getSrcDataFile().getName();

                return offsetOK;
            });
        }

        // Try-with-resources closes the executor on every exit, including the early returns below.
        // ExecutorService.close waits for submitted tasks, so returning does not leave workers
        // running.
        try (ExecutorService executor = Executors.newWorkStealingPool())
        {
            List<Future<Boolean>> futures = new ArrayList<>();

            // Submit the tasks (callables) to the executor
            for (Callable<Boolean> callable : callables)
            {
                futures.add(executor.submit(callable));
            }

            // Obtain the future objects, blocking as we wait for the tasks to complete
            for (Future<Boolean> future : futures)
            {
                try
                {
                    // Futures are read in submission order, so a failure in a later file is seen
                    // only after the earlier files have finished.
                    boolean result = future.get();

                    // Check for an error (which file failed doesn't matter, simply that one did fail)
                    if (!result) return new ObjectObjectPair<>(false, errorMsg);
                }
                catch (InterruptedException exception)
                {
                    errorMsg = "Error realigning data files; exception: " + exception.getMessage();
                    LOGGER.error("InterruptedException exception thrown in realign()", exception);
                    return new ObjectObjectPair<>(false, errorMsg);
                }
                catch (ExecutionException exception)
                {
                    // ExecutionException wraps an exception thrown by a task's offset() call; its
                    // message is copied into the returned text.
                    errorMsg = "Error realigning data files; exception: " + exception.getMessage();
                    LOGGER.error("ExecutionException exception thrown in realign()", exception);
                    return new ObjectObjectPair<>(false, errorMsg);
                }
            }
        }

        // Reached only after every future returned true; any leftover message is only logged, and
        // the result is still success.
        if (!errorMsg.equals("OK")) LOGGER.debug("Error encountered offsetting data files: " + errorMsg);

        // Success leaves the shifted files in dstDataFilesDir; pointing the recording at them is
        // done by the caller.
        return new ObjectObjectPair<>(true, "OK");
    }

}
