/*
 * Converts a recording directory from one data-storage layout to another. It builds a
 * DataFileProperties entry for each data file from the source index files, picks each file's
 * destination data type and dense or sparse storage, converts the files in parallel, copies the
 * remaining files and sub-directories, rewrites the copied index metadata to match, and finally
 * stamps and renames the .qps file. convert runs these steps in a fixed order and stops at the
 * first failure. The errorMsg field is the shared status: several steps reset it to "OK", failures
 * overwrite it, and callers read it through getErrorMsg.
 */
package valdeTor.dsconverter;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.IdxFileReader;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import dataSource.DataStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.pairs.StringPair;

public class DataStorageConverter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStorageConverter.class);

    /**
     * Source recording directory. Its data000, data101, data001 and data1NN sub-directories and
     * their sibling index files are read, and its top-level files are copied.
     */
    protected String srcRecDir;
    /**
     * Destination recording directory. It is created with a single mkdir if absent, so its parent
     * must already exist.
     */
    protected String dstRecDir;
    /**
     * Compared exactly with 1.0 to choose the v1 (.idx) or v2 (.dat) reader; every other value
     * takes the v2 path.
     */
    protected double srcDSVersionNumber;
    protected double dstDSVersionNumber;
    /**
     * Optional progress sink; convert gives a file count only to a SingleRecProgressBarTask.
     */
    protected ProgressBarTask progressTask;
    /**
     * When true, every record is converted and recordRange passes through untouched. When false,
     * recordRange must be non-null, because the index rewrite reads its start and end.
     */
    protected boolean allRecords;
    /**
     * Records to keep, counted in the fastest group's records. groupRecordRange rescales it for
     * each group, and fileRecordRange also shifts it for each dense file.
     */
    protected Range recordRange;

    /**
     * Strict threshold for turning a dense source file sparse: a file that is 96% sparse becomes
     * sparse, while one that is exactly 95% stays dense.
     */
    protected double sparsenessThresholdPercentage = 95.0;

    /**
     * Status shared by every step and by the worker threads in convertDataFiles. It is null until
     * a properties method runs, "OK" while nothing has failed, and otherwise the message
     * explaining why convert returned false.
     */
    protected  String errorMsg;

    /** The source's fastest sample period (groupRecordRange); 0 until its index files are read. */
    private long fastestSamplePeriod_uS;

    /**
     * Stores the settings only; no files are touched until convert runs.
     */
    public DataStorageConverter(String srcRecDir,
                                String dstRecDir,
                                double srcDSVersionNumber,
                                double dstDSVersionNumber,
                                boolean allRecords,
                                Range recordRange,
                                ProgressBarTask progressTask)
    {
        this.srcRecDir = srcRecDir;
        this.dstRecDir = dstRecDir;
        this.srcDSVersionNumber = srcDSVersionNumber;
        this.dstDSVersionNumber = dstDSVersionNumber;
        this.progressTask = progressTask;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * Runs the whole conversion and returns true only when every step succeeds. The steps depend
     * on their order: the destination data directories must exist before files are written into
     * them, and the index rewrite edits the .idx or .dat copies that copyNonDataFiles places in
     * the destination.
     */
    public boolean convert()
    {
        // Collect data file properties
        DataFilesProperties dataFilesProperties = dataFilesProperties();
        // An index file that could not be read stops the conversion, with its message.
        if (!errorMsg.equals("OK"))
        {
            return false;
        }
        int numberDataFiles = dataFilesProperties.numberDataFiles();

        // Identify and set individual file data & storage type values
        int numberFilesToProcess = numberDataFiles * 2;

        if (progressTask != null && progressTask instanceof SingleRecProgressBarTask)
        {
            progressTask.setNumberFilesToProcess(numberFilesToProcess);
        }

        // Runs before the type and storage choices below. On failure, errorMsg gets a generic
        // message and nothing has yet been written to the destination.
        boolean ok = dataFilesProperties.determineProperties();

        if (!ok)
        {
            errorMsg = "Error determining the data file properties";
            return false;
        }

        List<DataFileProperties> dataFiles = dataFilesProperties.getDataFiles();

        for (DataFileProperties dataFileProperties : dataFiles)
        {
            ChannelDataType dstDataType;

            // Destination type precedence: digital channels become byte even when their source is
            // sparse, other sparse sources become double, and only dense non-digital files get a
            // type derived from their min/max values.
            if (dataFileProperties.isDigital)
            {
                dstDataType = ChannelDataType.makeByte();
            }
            else if (dataFileProperties.srcStorageType.isSparse())
            {
                dstDataType = ChannelDataType.makeDouble();
            }
            else
            {
                dstDataType = dataFileProperties.dataTypeFromMinMaxValues();
            }

            dataFileProperties.setDstDataType(dstDataType);

            // Use dense storage type unless dense and >sparseness % sparse
            StorageType dstStorageType = StorageType.DENSE;

            // Any non-dense source stays sparse. A dense source turns sparse only when its
            // sparseness percentage exceeds sparsenessThresholdPercentage; otherwise it stays
            // dense.
            if (dataFileProperties.srcStorageType.isDense())
            {
                // The library type is named in full because this package's own DataFileProperties
                // would otherwise be meant.
                com.elsano.qc.files.DataFileProperties fileProperties = dataFileProperties.fileProperties;
                if ( fileProperties.getSparsenessPercentage() > sparsenessThresholdPercentage )
                {
                    dstStorageType = StorageType.SPARSE;
                }
            }
            else
            {
                dstStorageType = StorageType.SPARSE;
            }

            dataFileProperties.setDstStorageType(dstStorageType);
        }

        File dstDir = new File(dstRecDir);

        // File.mkdir creates one level only, so a missing parent of dstRecDir makes this fail with
        // the message below.
        if (!dstDir.exists())
        {
            ok = dstDir.mkdir();

            if (!ok)
            {
                errorMsg = "Error creating destination directory: " + dstDir.getAbsolutePath();
                return false;
            }
        }

        // Several data files share one data directory, so the exists check keeps a repeated mkdir
        // of the same directory from counting as a failure.
        for (DataFileProperties dataFileProperties : dataFiles)
        {
            String dataDirName = dataFileProperties.dataDirName();
            String dstPath = dstRecDir + File.separator + dataDirName;
            File dstDataDir = new File(dstPath);

            if (!dstDataDir.exists())
            {
                ok = dstDataDir.mkdir();

                if (!ok)
                {
                    errorMsg = "Error creating destination data directory: " + dstDataDir.getAbsolutePath();
                    return false;
                }
            }
        }

        // Writes each data file into the directories just created; convertDataFiles runs these
        // conversions in parallel.
        ok = convertDataFiles(dataFilesProperties);

        if (!ok)
        {
            return false;
        }

        // Copies the top-level files, including the .qps and index files that the next two steps
        // rewrite in place, plus four fixed sub-directories.
        ok = copyNonDataFiles();

        if (!ok)
        {
            return false;
        }

        // Rewrites the destination index metadata with each file's new data type, storage type and
        // max value, and with new record numbers for partial conversions.
        ok = updateIdxFiles(dataFilesProperties);

        if (!ok)
        {
            return false;
        }

        // Runs last, so the destination .qps carries the new version only when every earlier step
        // succeeded.
        ok = updateQPSFile();

        if (!ok)
        {
            return false;
        }

        return true;
    }

    private DataFilesProperties dataFilesProperties()
    {
        DataFilesProperties dataFilesProperties;

        // Exact comparison: only a version of exactly 1.0 reads the .idx layout, and any other
        // value, such as 1.5 or 0, takes the v2 path.
        if ( srcDSVersionNumber == 1.0 )
        {
            dataFilesProperties = dataFilesProperties_v1();
        }
        else
        {
            dataFilesProperties = dataFilesProperties_v2();
        }

        return dataFilesProperties;
    }

    /**
     * Builds the v1 file list from data000 and data101 only, treating every file as dense double.
     * A missing data000 directory ends the scan, so data101 is not examined either. A failed .idx
     * read sets errorMsg and returns the files gathered so far.
     */
    private DataFilesProperties dataFilesProperties_v1()
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
        errorMsg = "OK";

        String data000Dir = srcRecDir + File.separator + "data000";
        File f = new File(data000Dir);

        // An absent data000 returns an empty list with errorMsg still "OK", which convert accepts.
        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String data000Idx = srcRecDir + File.separator + "data000.idx";

        IdxFileReader idxReader = new IdxFileReader(data000Idx);

        boolean readOK = idxReader.read();

        if (!readOK)
        {
            errorMsg = "Error reading the index files";
            return dataFilesProperties;
        }

        StringPair[] grpChs = idxReader.groupChannels();

        // A single group channel whose name contains "digital", in any letter case, marks every
        // file of the directory as digital.
        boolean isDigital = false;

        for (StringPair ch : grpChs)
        {
            if (ch.getKey().toLowerCase().contains("digital"))
            {
                isDigital = true;
                break;
            }
        }

        // With null extensions and no recursion, this returns every regular file directly inside
        // data000, whatever its extension, and none from sub-directories.
        Collection<File> data000DirFiles = FileUtils.listFiles(new File(data000Dir), null, false);

        for (File data000DirFile : data000DirFiles)
        {
            // v1 files carry the shared recordRange unchanged, with no per-file shift like the one
            // fileRecordRange applies to v2 dense files.
            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
            dataFileProperties.setFile(data000DirFile);
            dataFileProperties.setSrcDataType(ChannelDataType.makeDouble());
            dataFileProperties.setSrcStorageType(StorageType.DENSE);
            dataFileProperties.setDigital(isDigital);
            dataFilesProperties.addDataFile(dataFileProperties);
        }

        String data101Dir = srcRecDir + File.separator + "data101";

        f = new File(data101Dir);

        // Reached only when data000 exists; data101 is optional.
        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String data101Idx = srcRecDir + File.separator + "data101.idx";

        idxReader = new IdxFileReader(data101Idx);

        readOK = idxReader.read();

        if (!readOK)
        {
            errorMsg = "Error reading the index files";
            return dataFilesProperties;
        }

        grpChs = idxReader.groupChannels();

        isDigital = false;

        for (StringPair grpCh : grpChs)
        {
            if (grpCh.getKey().toLowerCase().contains("digital"))
            {
                isDigital = true;
                break;
            }
        }

        Collection<File> data101DirFiles = FileUtils.listFiles(new File(data101Dir), null, false);

        for (File data101DirFile : data101DirFiles)
        {
            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
            dataFileProperties.setFile(data101DirFile);
            dataFileProperties.setSrcDataType(ChannelDataType.makeDouble());
            dataFileProperties.setSrcStorageType(StorageType.DENSE);
            dataFileProperties.setDigital(isDigital);
            dataFilesProperties.addDataFile(dataFileProperties);
        }

        return dataFilesProperties;
    }

    /**
     * Merges the v2 data directories in the order data000, data101, data001, then data102 upward.
     * Each dataFilesPropertiesForDataDir call resets errorMsg first, so each check sees only that
     * directory's result. An empty result with "OK" means the directory is absent or empty and is
     * skipped; an error returns the files merged so far, and convert then stops on errorMsg.
     */
    private DataFilesProperties dataFilesProperties_v2()
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
        errorMsg = "OK";

        DataFilesProperties data000DirProps = dataFilesPropertiesForDataDir("data000");

        if (data000DirProps.getDataFiles().isEmpty())
        {
            // ignore unless error
            if (!errorMsg.equals("OK"))
            {
                return dataFilesProperties;
            }
        }
        else
        {
            dataFilesProperties.addDataFile(data000DirProps);
        }

        DataFilesProperties data101DirProps = dataFilesPropertiesForDataDir("data101");

        if (data101DirProps.getDataFiles().isEmpty())
        {
            // ignore unless error
            if (!errorMsg.equals("OK"))
            {
                return dataFilesProperties;
            }
        }
        else
        {
            dataFilesProperties.addDataFile(data101DirProps);
        }

        DataFilesProperties data001DirProps = dataFilesPropertiesForDataDir("data001");

        if (data001DirProps.getDataFiles().isEmpty())
        {
            // ignore unless error
            if (!errorMsg.equals("OK"))
            {
                return dataFilesProperties;
            }
        }
        else
        {
            dataFilesProperties.addDataFile(data001DirProps);
        }

        // Numbered directories are appended file by file. A read failure there leaves its message
        // in errorMsg for convert to see.
        DataFilesProperties dataFilesProperties_10n = dataFilesProperties_v2_10n();

        for ( DataFileProperties dataFileProperties : dataFilesProperties_10n.dataFiles )
        {
            dataFilesProperties.addDataFile(dataFileProperties);
        }


        return dataFilesProperties;
    }

    /**
     * Scans data102 through data199 in order and stops at the first missing directory, so a gap
     * hides every later one. For example, with data102 and data104 present but data103 absent,
     * only data102 is read.
     */
    private DataFilesProperties dataFilesProperties_v2_10n()
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
        errorMsg = "OK";

        for ( int i = 2 ; i < 100 ; i++ )
        {
            // paddedNumber keeps two digits, so 2 gives data102, 10 gives data110 and 99 gives
            // data199.
            String dataDir = "data1" + paddedNumber(i);
            String data10nDir = srcRecDir + File.separator + dataDir;
            File f = new File(data10nDir);

            if (!f.exists())
            {
                return dataFilesProperties;
            }

            // Each numbered directory's metadata sits beside it with a .dat extension, for example
            // data102.dat for data102.
            String data10nIdx = srcRecDir + File.separator + dataDir + ".dat";

            RecordingMetaData rmd = new RecordingMetaData(data10nIdx);

            boolean readOK = rmd.read();

            if (!readOK)
            {
                errorMsg = "Error reading the index files";
                return dataFilesProperties;
            }

            Collection<File> data10nDirFiles = FileUtils.listFiles(new File(data10nDir), null, false);


            for (File data10nDirFile : data10nDirFiles)
            {
                String dataFileName = data10nDirFile.getName();
                // Each data file is matched to its channel record by file name, which supplies the
                // source data type, storage type and digital flag.
                ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                String srcDataType = chRecord.getDataType();
                StorageType srcStorageType = chRecord.storageType();
                boolean isDigital = chRecord.isDigital();

                // Each file gets its own record range from fileRecordRange: rescaled to this group
                // and, for dense files, shifted by the group's first record.
                DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, fileRecordRange(rmd, srcStorageType));
                dataFileProperties.setFile(data10nDirFile);
                // Records the group's first record number with the file; this is the same offset
                // fileRecordRange subtracts for dense files.
                dataFileProperties.setSrcFirstRecordNumber(rmd.firstRecordNumber);
                dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
                dataFileProperties.setSrcStorageType(srcStorageType);
                dataFileProperties.setDigital(isDigital);
                dataFilesProperties.addDataFile(dataFileProperties);
            }
        }

        return dataFilesProperties;
    }

    /**
     * Collects one v2 data directory, for example data001, read with its sibling data001.dat
     * metadata. It resets errorMsg to "OK" first. A missing directory returns an empty list with
     * "OK", while an unreadable .dat returns an empty list with an error naming that file, so the
     * caller can tell the two apart.
     */
    private DataFilesProperties dataFilesPropertiesForDataDir(String dataDirName)
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
        errorMsg = "OK";

        String dataDir = srcRecDir + File.separator + dataDirName;

        File f = new File(dataDir);

        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String dataIdx = srcRecDir + File.separator + dataDirName + ".dat";

        RecordingMetaData rmd = new RecordingMetaData(dataIdx);

        boolean readOK = rmd.read();

        if (!readOK)
        {
            errorMsg = "Error reading the index file: " + dataIdx;
            return dataFilesProperties;
        }

        Collection<File> dataDirFiles = FileUtils.listFiles(new File(dataDir), null, false);

        for (File dataDirFile : dataDirFiles)
        {
            String dataFileName = dataDirFile.getName();
            ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
            String srcDataType = chRecord.getDataType();
            StorageType srcStorageType = chRecord.storageType();
            boolean isDigital = chRecord.isDigital();

            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, fileRecordRange(rmd, srcStorageType));
            dataFileProperties.setFile(dataDirFile);
            dataFileProperties.setSrcFirstRecordNumber(rmd.firstRecordNumber);
            dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
            dataFileProperties.setSrcStorageType(srcStorageType);
            dataFileProperties.setDigital(isDigital);

            dataFilesProperties.addDataFile(dataFileProperties);
        }

        return dataFilesProperties;
    }

    /**
     * Full-recording conversions and a null range get recordRange unchanged. Sparse files get it
     * in their group's records, dense files relative to the file as well.
     */
    private Range fileRecordRange(RecordingMetaData rmd,
                                  StorageType srcStorageType)
    {
        // Nothing to map: a full conversion or a null range leaves every file with recordRange as
        // given.
        if ( allRecords || recordRange == null )
        {
            return recordRange;
        }
        Range groupRange = groupRecordRange(rmd);
        // Non-dense files take the rescaled group range with no file offset.
        if ( ! srcStorageType.isDense() )
        {
            return groupRange;
        }

        // the record range needs to be converted to be specific to the file being processed

        long offset = rmd.firstRecordNumber;
        // Shifts the range into file-relative numbers. With group range 200..500 and first record
        // 100 this gives 100..400; with first record 300, the start clamps to 0 and the end
        // becomes 200.
        long start = Math.max(0, groupRange.getStart() - offset);
        // The end never falls below the start, so a group range lying wholly before the file's
        // first record, such as 50..80 with first record 100, collapses to 0..0.
        long end = Math.max(start, groupRange.getEnd() - offset);

        return new Range(start, end);
    }

    /**
     * recordRange counts records of the recording's fastest group; this is the same span in
     * records of rmd's group, up to its last. For example, 2000..5000 at 1 ms gives 200..500 at 10 ms.
     */
    private Range groupRecordRange(RecordingMetaData rmd)
    {
        // the source's index files are read once, for the first file converted
        if (fastestSamplePeriod_uS == 0)
        {
            // MAX_VALUE marks the scan as done even when no .dat file yields a positive period, so
            // the directory is listed only once. In that case the min below falls back to rmd's
            // own period and the numbers are not rescaled.
            fastestSamplePeriod_uS = Long.MAX_VALUE;
            // Every .dat directly in srcRecDir is read, not only those of the groups being
            // converted; unreadable files and non-positive periods are skipped.
            for (File datFile : FileUtils.listFiles(new File(srcRecDir), new String[] {"dat"}, false))
            {
                RecordingMetaData other = new RecordingMetaData(datFile);
                if (other.read() && other.deviceSamplePeriod_uS > 0) fastestSamplePeriod_uS = Math.min(fastestSamplePeriod_uS, other.deviceSamplePeriod_uS);
            }
        }
        // Including rmd's own period keeps the ratio at most 1, even when rmd's period is faster
        // than any scanned file.
        long fastest_uS = Math.min(fastestSamplePeriod_uS, rmd.deviceSamplePeriod_uS);
        // A period of zero or less for rmd makes fastest_uS non-positive too. That returns
        // recordRange unscaled and keeps the division below from dividing by zero.
        if (fastest_uS <= 0) return recordRange;
        // Multiplies before dividing, so integer truncation happens once: start 2005 at 1000
        // microseconds over a 10000-microsecond group gives 2005*1000/10000 = 200. The end is
        // capped at the group's lastRecordNumber, so an end scaled to 500 with a last record of
        // 450 becomes 450.
        return new Range(recordRange.getStart() * fastest_uS / rmd.deviceSamplePeriod_uS, Math.min(rmd.lastRecordNumber, recordRange.getEnd() * fastest_uS / rmd.deviceSamplePeriod_uS));
    }

    /**
     * The group's records a partial conversion writes: groupRecordRange, starting no earlier than the
     * group's first record (the records a dense file holds).
     */
    private Range keptGroupRecordRange(RecordingMetaData rmd)
    {
        // Used when rewriting destination metadata headers, where the first record may not precede
        // the group's own first record. Group range 200..500 with first record 300 gives 300..500,
        // and with first record 600 gives 600..600.
        Range groupRange = groupRecordRange(rmd);
        long groupFirst = Math.max(groupRange.getStart(), rmd.firstRecordNumber);
        return new Range(groupFirst, Math.max(groupFirst, groupRange.getEnd()));
    }

    /**
     * Left-pads single digits with one zero for the data1NN names, so 7 gives "07" and 42 gives
     * "42"; callers pass 2 to 99.
     */
    private String paddedNumber(int number)
    {
        return number < 10 ? "0"+number : String.valueOf(number);
    }

    /**
     * Converts every data file on a work-stealing pool and checks results in submission order.
     * Workers write errorMsg directly when a conversion returns false. The first false result,
     * interruption or worker exception makes this return false, but closing the executor at the
     * end of the try block still waits for the other submitted tasks.
     */
    private boolean convertDataFiles(DataFilesProperties dataFilesProperties)
    {
        errorMsg = "OK";

        List<DataFileProperties> dataFiles = dataFilesProperties.getDataFiles();

        List<Callable<Boolean>> callables = new ArrayList<>();

        for (DataFileProperties dataFile : dataFiles)
        {
            ChannelDataType srcDataType = dataFile.getSrcDataType();
            ChannelDataType dstDataType = dataFile.getDstDataType();
            StorageType srcStorageType = dataFile.getSrcStorageType();
            StorageType dstStorageType = dataFile.getDstStorageType();

            // Each converter gets the file's own record range, which for v2 files was computed by
            // fileRecordRange.
            DataFileConverter dataFileConverter = new DataFileConverter(this, dataFile, dstRecDir, srcDataType, dstDataType, srcStorageType, dstStorageType, allRecords, dataFile.recordRange);

            // The lambda captures per-iteration locals, so each task converts only its own file
            // and reports with its own types.
            callables.add(
                    () ->
                    {
                        try
                        {
                            boolean ok = dataFileConverter.convert();
                            if (!ok)
                            {
                                errorMsg = "Error converting data file " + dataFile.getFile().getAbsolutePath();
                            }
                            return ok;
                        }
                        catch (RuntimeException exception)
                        {
                            // The exception is logged with the file path and type change, then
                            // rethrown so that future.get reports it as an ExecutionException.
                            LOGGER.error("Exception converting data file {} ({} {} -> {} {})", dataFile.getFile().getAbsolutePath(), srcStorageType, srcDataType, dstStorageType, dstDataType, exception);
                            throw exception;
                        }
                    }
            );
        }

        // close on the ExecutorService waits for every submitted task, so no conversion is still
        // writing when this method returns, even after an early return.
        try (ExecutorService executor = Executors.newWorkStealingPool())
        {
            List<Future<Boolean>> futures = new ArrayList<>();

            for (Callable<Boolean> callable : callables)
            {
                futures.add(executor.submit(callable));
            }

            for (Future<Boolean> future : futures)
            {
                try
                {
                    boolean result = future.get();

                    if (!result)
                    {
                        // Returns on the first false result in list order. errorMsg then holds the
                        // message of whichever failing worker wrote last, which may be a later
                        // file.
                        return false;
                    }
                }
                catch (InterruptedException exception)
                {
                    errorMsg = "convertDataFiles() InterruptedException exception: " + exception.getMessage();
                    return false;
                }
                catch (ExecutionException exception)
                {
                    // A RuntimeException rethrown by a worker arrives here wrapped, and its
                    // message becomes the status.
                    errorMsg = "convertDataFiles() ExecutionException exception: " + exception.getMessage();
                    return false;
                }
            }
        }

        if (!errorMsg.equals("OK"))
        {
            LOGGER.error("Error converting data files: {}", errorMsg);
        }

        return true;
    }

    /**
     * Copies the top-level files and four known sub-directories. Data directories are not copied,
     * because convertDataFiles already wrote them. An IOException stops the copy and returns false
     * with a generic message, leaving whatever was copied before it.
     */
    private boolean copyNonDataFiles()
    {
        try
        {
            // Non-recursive and without an extension filter, so this covers .qps, .idx, .dat and
            // any other files at the top level only.
            Collection<File> srcDirFiles = FileUtils.listFiles(new File(srcRecDir), null, false);

            for (File srcDirFile : srcDirFiles)
            {
                if (srcDirFile.isFile())
                {
                    String srcFileName = srcDirFile.getName();
                    File dstDirFile = new File(dstRecDir + File.separator + srcFileName);

                    FileUtils.copyFile(srcDirFile, dstDirFile);
                }
            }

            File stateInfoSrcDir = new File(srcRecDir + File.separator + "state-information");
            File statsSrcDir = new File(srcRecDir + File.separator + "stats");
            File tlSrcDir = new File(srcRecDir + File.separator + "timeline");
            File userSrcDir = new File(srcRecDir + File.separator + "user_data");

            File stateInfoDstDir = new File(dstRecDir + File.separator + "state-information");
            File statsDstDir = new File(dstRecDir + File.separator + "stats");
            File tlDstDir = new File(dstRecDir + File.separator + "timeline");
            File userDstDir = new File(dstRecDir + File.separator + "user_data");

            // Each of these sub-directories is optional and is copied with its contents only when
            // present.
            if (stateInfoSrcDir.exists())
            {
                FileUtils.copyDirectory(stateInfoSrcDir, stateInfoDstDir);
            }

            if (statsSrcDir.exists())
            {
                FileUtils.copyDirectory(statsSrcDir, statsDstDir);
            }

            if (tlSrcDir.exists())
            {
                FileUtils.copyDirectory(tlSrcDir, tlDstDir);
            }

            if (userSrcDir.exists())
            {
                FileUtils.copyDirectory(userSrcDir, userDstDir);
            }

        }
        catch (IOException exception)
        {
            errorMsg = "Error copying data files and sub-directories to the destination recording directory";
            return false;
        }

        return true;
    }

    /**
     * Chooses the v1 or v2 rewrite from the version read from the source's .qps file; the local
     * variable shadows the srcDSVersionNumber field.
     */
    private boolean updateIdxFiles(DataFilesProperties dataFilesProperties)
    {
        QPSFile qpsFile = QPSFile.fromQPSDir(srcRecDir);
        double srcDSVersionNumber = qpsFile.dsVersionNumber();

        boolean updateOK;

        if ( srcDSVersionNumber == 1.0 )
        {
            updateOK = updateIdxFiles_v1(dataFilesProperties);
        }
        else
        {
            updateOK = updateIdxFiles_v2(dataFilesProperties);
        }

        return updateOK;
    }

    /**
     * Turns the copied data000.idx and data101.idx into data000.dat and data101.dat metadata in
     * the destination, then deletes the .idx copies. Each matched channel is marked dense with its
     * destination data type and max value. For partial conversions the header takes recordRange as
     * it is, without group rescaling. Either index may be absent; a read, write or delete failure
     * sets errorMsg and stops.
     */
    private boolean updateIdxFiles_v1(DataFilesProperties dataFilesProperties)
    {
        boolean ok;

        String data000Idx = dstRecDir + File.separator + "data000.idx";

        File data000IdxFile = new File(data000Idx);

        if (data000IdxFile.exists())
        {
            IdxFileReader data000IdxReader = new IdxFileReader(data000Idx);

            ok = data000IdxReader.read();

            if (!ok)
            {
                errorMsg = "Error reading data000.idx file";
                return false;
            }

            // The .idx content is carried over into a RecordingMetaData, which is saved under the
            // .dat name set next.
            RecordingMetaData rmd = data000IdxReader.toRecordingMetaData();

            rmd.setIdxFile(dstRecDir + File.separator + "data000.dat");

            if ( ! allRecords )
            {
                rmd.firstRecordNumber = recordRange.getStart();
                rmd.lastRecordNumber = recordRange.getEnd();
                rmd.numberRecords = recordRange.numberElements();
            }

            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();

                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();
                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();

                // The loop runs over files from both directories, and the null check skips any
                // file this index has no record for.
                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);

                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);
                    dataFileChannelRecord.setToDenseStorageType();
                }
            }

            // An index with no channel records produces no .dat file.
            boolean empty = rmd.channelRecords.isEmpty();

            if ( ! empty )
            {
                ok = rmd.write();

                if (!ok)
                {
                    errorMsg = "Error updating data000.dat";
                    return false;
                }
            }
        }

        String data101Idx = dstRecDir + File.separator + "data101.idx";

        File data101IdxFile = new File(data101Idx);

        if (data101IdxFile.exists())
        {
            IdxFileReader data101IdxReader = new IdxFileReader(data101Idx);

            ok = data101IdxReader.read();

            if (!ok)
            {
                errorMsg = "Error reading data101.idx file";
                return false;
            }

            RecordingMetaData rmd = data101IdxReader.toRecordingMetaData();

            rmd.setIdxFile(dstRecDir + File.separator + "data101.dat");

            if ( ! allRecords )
            {
                rmd.firstRecordNumber = recordRange.getStart();
                rmd.lastRecordNumber = recordRange.getEnd();
                rmd.numberRecords = recordRange.numberElements();
            }

            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();

                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();
                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();

                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);

                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);
                    dataFileChannelRecord.setToDenseStorageType();
                }
            }

            boolean empty = rmd.channelRecords.isEmpty();

            if ( ! empty )
            {
                ok = rmd.write();

                if (!ok)
                {
                    errorMsg = "Error updating data101.dat";
                    return false;
                }
            }
        }

        // delete idx files
        if (data000IdxFile.exists())
        {
            // The .idx copies are removed only after both .dat files are written, so a failure
            // above leaves them in place.
            boolean deleteOK = data000IdxFile.delete();

            if (!deleteOK)
            {
                errorMsg = "Error deleting no longer required data000.idx file";
                return false;
            }
        }

        if (data101IdxFile.exists())
        {
            boolean deleteOK = data101IdxFile.delete();

            if (!deleteOK)
            {
                errorMsg = "Error deleting no longer required data101.idx file";
                return false;
            }
        }

        return true;
    }

    /**
     * Rewrites data000.dat, data101.dat and data001.dat, then the numbered ones, stopping at the
     * first failure with the failing step's message. A failure in the numbered pass has its
     * message replaced with a generic one.
     */
    private boolean updateIdxFiles_v2(DataFilesProperties dataFilesProperties)
    {
        boolean updateOK = updateIdxFile_v2(dataFilesProperties, "data000.dat");

        if ( ! updateOK )
        {
            return false;
        }

        updateOK = updateIdxFile_v2(dataFilesProperties, "data101.dat");

        if ( ! updateOK )
        {
            return false;
        }

        updateOK = updateIdxFile_v2(dataFilesProperties, "data001.dat");

        if ( ! updateOK )
        {
            return false;
        }

        boolean ok = updateIdxFiles_v2_10n(dataFilesProperties);

        if ( ! ok )
        {
            errorMsg = "Error updating data10n.dat";
            return false;
        }

        return true;
    }

    /**
     * Updates one copied .dat in place. It reads the file, narrows its header to the kept group
     * records on partial conversions, and stamps each matched channel with its destination type,
     * storage type and max value. It then deletes the file and writes the new metadata to the same
     * path. A missing file is not an error.
     */
    private boolean updateIdxFile_v2(DataFilesProperties dataFilesProperties, String datFileNameExt)
    {
        boolean ok;

        String dataIdx = dstRecDir + File.separator + datFileNameExt;

        File dataIdxFile = new File(dataIdx);

        if (dataIdxFile.exists())
        {
            RecordingMetaData rmd = new RecordingMetaData(dataIdx);

            ok = rmd.read();

            if (!ok)
            {
                errorMsg = "Error reading " + datFileNameExt + " file";
                return false;
            }

            // This is the path the file was read from, so the write below replaces the deleted
            // file.
            rmd.setIdxFile(dstRecDir + File.separator + datFileNameExt);

            if ( ! allRecords )
            {
                // keptGroupRecordRange keeps the header from starting before the group's own first
                // record.
                Range groupRange = keptGroupRecordRange(rmd);
                rmd.firstRecordNumber = groupRange.getStart();
                rmd.lastRecordNumber = groupRange.getEnd();
                rmd.numberRecords = groupRange.numberElements();
            }

            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();

                StorageType storageType = dataFileProperties.getDstStorageType();

                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();

                // In data001.dat, any file written sparse is recorded as double, overriding a byte
                // type chosen for a digital file or a min/max type chosen for a dense file turned
                // sparse.
                if ( datFileNameExt.equalsIgnoreCase("data001.dat") && storageType.isSparse())
                {
                    dataType = ChannelDataType.makeDouble().dataTypeString();
                }

                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();

                // Files from other directories have no record here and are skipped by the null
                // check.
                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);

                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);

                    // Unlike v1, the storage type follows the dense or sparse choice convert made
                    // for the file.
                    if ( dataFileProperties.dstStorageType.isDense() )
                    {
                        dataFileChannelRecord.setToDenseStorageType();
                    }
                    else
                    {
                        dataFileChannelRecord.setToSparseStorageType();
                    }
                }
            }

            // delete original .idx file
            ok = dataIdxFile.delete();

            // The original is deleted before the write, so a write failure or an empty channel
            // list leaves no .dat at this path.
            if (!ok)
            {
                errorMsg = "Error replacing " + datFileNameExt;
                return false;
            }

            boolean empty = rmd.channelRecords.isEmpty();

            if ( ! empty )
            {
                ok = rmd.write();

                if (!ok)
                {
                    errorMsg = "Error updating " + datFileNameExt;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Applies the same update as updateIdxFile_v2 to data102.dat through data199.dat, without the
     * data001 double override. Unlike the source scan, it checks every number and does not stop at
     * a gap.
     */
    private boolean updateIdxFiles_v2_10n(DataFilesProperties dataFilesProperties)
    {
        for ( int i = 2 ; i < 100 ; i++ )
        {
            String datFile = "data1" + paddedNumber(i) + ".dat";

            String data10nIdx = dstRecDir + File.separator + datFile;

            File data10nIdxFile = new File(data10nIdx);

            if (data10nIdxFile.exists())
            {
                RecordingMetaData rmd = new RecordingMetaData(data10nIdxFile);

                boolean ok = rmd.read();

                if (!ok)
                {
                    errorMsg = "Error reading " + datFile;
                    return false;
                }

                rmd.setIdxFile(data10nIdx);

                // Partial conversions narrow each numbered group's header to its own rescaled,
                // first-record-clamped range.
                if ( ! allRecords )
                {
                    Range groupRange = keptGroupRecordRange(rmd);
                    rmd.firstRecordNumber = groupRange.getStart();
                    rmd.lastRecordNumber = groupRange.getEnd();
                    rmd.numberRecords = groupRange.numberElements();
                }

                for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
                {
                    File dataFile = dataFileProperties.getFile();

                    ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                    String dataType = channelDataType.dataTypeString();

                    DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                    String max = String.valueOf(minMax.getMax());

                    String dataFileName = dataFile.getName();

                    ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);

                    if (dataFileChannelRecord != null)
                    {
                        dataFileChannelRecord.setMaxValue(max);
                        dataFileChannelRecord.setDataType(dataType);

                        if (dataFileProperties.dstStorageType.isDense())
                        {
                            dataFileChannelRecord.setToDenseStorageType();
                        }
                        else
                        {
                            dataFileChannelRecord.setToSparseStorageType();
                        }
                    }
                }

                // delete original .idx file
                ok = data10nIdxFile.delete();

                // As with the named files, the .dat is gone before the new metadata is written.
                if (!ok)
                {
                    errorMsg = "Error replacing " + datFile;
                    return false;
                }

                boolean empty = rmd.channelRecords.isEmpty();

                if (!empty)
                {
                    ok = rmd.write();

                    if (!ok)
                    {
                        errorMsg = "Error updating " + datFile;
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Stamps the destination .qps with the version string of the running DataStorage instance's
     * data format, then renames the file after the destination directory.
     */
    private boolean updateQPSFile()
    {
        String dsVersionStr = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();

        QPSFile qpsFile = QPSFile.fromQPSDir(dstRecDir);

        if ( qpsFile == null)
        {
            errorMsg = "Error locating the .qps file in the destination directory";
            return false;
        }

        // Every existing key is read and written back; only dsVersion is replaced or added.
        Map<String, String> values = qpsFile.read();

        values.put("dsVersion", dsVersionStr);

        qpsFile.update(values);

        File dstRecDirFile = new File(dstRecDir);
        String dstRecDirName = dstRecDirFile.getName();
        // The .qps is named after the destination directory, so a destination ending in rec_new
        // gets rec_new.qps.
        File qpsFile_renamed = new File(dstRecDir + File.separator + dstRecDirName + ".qps");

        try
        {
            // Skips the move when the file already has that name, since FileUtils.moveFile fails
            // when the destination exists.
            if ( ! qpsFile.getQPSFile().equals(qpsFile_renamed) )
            {
                FileUtils.moveFile(qpsFile.getQPSFile(), qpsFile_renamed);
            }
        }
        catch (IOException exception)
        {
            errorMsg = "Error updating the .qps file in the destination directory";
            return false;
        }

        return true;
    }
}
