/*
 * Creates, opens, writes, reads and shuts down one recording directory on disk. Each channel group
 * is held as its own IndexedFileSet, and the set's own stream index is taken from the first group.
 * A new recording builds its folder, its .qps identity file and per-group file sets. An existing
 * folder is opened from its header's list of index files. Writes go group by group through
 * writeDataList, and reads go channel by channel over the inherited inFiles, one async task per
 * channel. The inherited inFiles, outFiles and fileBaseDir lists are matched by position to
 * channel index. shutdown closes all writers, then all readers, then the index records and
 * indexes.
 */
package FileIO;

import annotations.Annotation;
import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import application.Globals;
import application.QPSFile;
import application.configuration.Configuration;

import com.elsano.qc.utils.Utilities;

import dataSource.DataStorage;
import dataSource.SourceDataGroupList;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import norroRen.DeviceInfoBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;
import utils.stats.CacheStats;

public class StreamFileSet extends FileSet
{
    private static final Logger LOGGER =
            LoggerFactory.getLogger(StreamFileSet.class);

    /**
     * Base name given to each per-group IndexedFileSet of a new recording.
     */
    private static final String defaultBaseDataName = "data";

    /**
     * Index name that an existing recording must have as a valid index before it is opened.
     */
    private static final String defaultIndexName = "data000";

    /**
     * Only its length is used: it sets how many leading characters of a data file name give that
     * file's directory.
     */
    private static final String defaultDataDirName = "data000";

    private static final String fileNameSeparator = "_";


    private String deviceName = null;
    private InternalIndexRecord currentIndexRecord;
    public InternalIndexRecord fileSetIndexRecord = null;

    /**
     * Records written to each output file since it was opened, by file position; the array is
     * allocated only by the index-and-file-names initialiser.
     */
    private int currentFileDataCount[];

    public String fullBaseDir = null;


    public List<IndexedFileSet> indexedFileSets = new ArrayList<>();

    private String fixtureNameString;
    private DeviceInfoBase deviceDetails;

    private boolean isLive;

    /**
     * Starts a new recording named after the current local time; the folder becomes the device
     * name, an underscore and the timestamp. On IOException the error is only logged, so the
     * object can be left with fewer indexed file sets than the header has groups.
     */
    public StreamFileSet(boolean isLive, String directoryPath, String deviceName, DeviceInfoBase deviceInfoBase,
                         StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer)
    {
        this.isLive=isLive;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String dateTime = df.format(new Date(System.currentTimeMillis()));

            initialise(directoryPath, "", dateTime, deviceName, deviceInfoBase, streamHeader, useHeaderEntry, startingIndexType, fileCreatedIncrementConsumer);
        } catch (
                IOException exception)
        {
            LOGGER.error("Failed to create stream file structure", exception);
        }
    }

    /**
     * Starts a new recording under an explicit name. An empty recordingName makes initialise take
     * its timestamp branch with an empty dateTime, which gives a folder named after the device
     * followed by an underscore.
     */
    public StreamFileSet(boolean isLive, String directoryPath, String recordingName, String deviceName, DeviceInfoBase deviceInfoBase,
                         StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer)
    {
        this.isLive=isLive;
        try
        {
            String dateTime = "";
            initialise(directoryPath, recordingName, dateTime, deviceName, deviceInfoBase, streamHeader, useHeaderEntry, startingIndexType, fileCreatedIncrementConsumer);
        } catch (IOException exception)
        {
            LOGGER.error("Failed to create stream file structure", exception);
        }
    }

    /**
     * deviceDetails is assigned first because createFileStructure writes the identity file through
     * it. The recording path is then handed to the main controller and the live stats cache before
     * any group file sets exist. If the header reports zero channel groups, getFirst throws
     * NoSuchElementException.
     */
    public void initialise(String directoryPath, String recordingName, String dateTime, String deviceName, DeviceInfoBase deviceInfoBase,
                           StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {

        deviceDetails = deviceInfoBase;

        if (recordingName.isEmpty())
        {
            // Example: directoryPath "rec", deviceName "devA" and timestamp T give "rec" + sep +
            // "devA_T" + sep, where sep is the inherited fileSeparator.
            fullBaseDir = directoryPath + fileSeparator + deviceName + "_" + dateTime + fileSeparator;
            // The recording name also names the .qps identity file, so in this branch that file is
            // named after the timestamp.
            recordingName = dateTime;
        }
        else
        {
           fullBaseDir = directoryPath + fileSeparator + recordingName + fileSeparator;
        }

        setDeviceName(deviceName);

        createFileStructure(fullBaseDir, recordingName);
        Globals.qpsMainController.getDevice().getInitialConfig().setRecordingPath(fullBaseDir);

        if (CacheStats.getInstance().getStatsTimelineCacheLive().isEnabled()) {
            CacheStats.getInstance().getStatsTimelineCacheLive().initialise(fullBaseDir);
            CacheStats.getInstance().getStatsTimelineCacheLive().start();
        }

        // The recording configuration is saved only when the archive config already holds one.
        if (Globals.qpsMainController.getArchiveConfig().getRecordingConfiguration() != null)
            Globals.qpsMainController.getArchiveConfig().saveRecordingConfiguration();

        for (int i = 0; i < streamHeader.getChannelGroupCount(); i++)
        {
            // Group i gets its own index and data files under the shared base folder, and new
            // files are reported through the consumer.
            indexedFileSets.add(new IndexedFileSet(fullBaseDir, defaultBaseDataName, streamHeader, i, startingIndexType, fileCreatedIncrementConsumer));
        }
        setStreamFileIndex(getIndexedFileSets().getFirst().getStreamFileIndex());
    }

    /**
     * Opens an already recorded folder. The base "data000" index is opened only to check that the
     * folder is a valid recording, and it throws a bare IOException if it is not. One
     * IndexedFileSet is built per index file named in the header, with the extension stripped, in
     * header order.
     */
    public StreamFileSet(String directoryPath) throws IOException
    {
        fullBaseDir = directoryPath;
        StreamHeaderBase streamHeader = new StreamHeader_V2(directoryPath);
        final String baseIndexName = defaultIndexName;
        StreamFileIndex baseFileIndex = new StreamFileIndex(baseIndexName, directoryPath);
        if (!baseFileIndex.isValid())
        {
            throw new IOException();
        }
        for (int i = 0; i < streamHeader.indexFileNames.size(); i++)
        {
            String indexFileName = streamHeader.indexFileNames.get(i);
            String indexFileNameNoExt = Utilities.filenameNoExtension(indexFileName);
            indexedFileSets.add(new IndexedFileSet(fullBaseDir, indexFileNameNoExt, streamHeader));
        }
        setStreamFileIndex(getIndexedFileSets().getFirst().getStreamFileIndex());
    }

    /**
     * Read-only view built from an existing index and explicit data file names, without per-group
     * file sets.
     */
    public StreamFileSet(boolean isLive, StreamFileIndex baseFileIndex, String[] fileNames) {
        this.isLive=isLive;
        initialise(baseFileIndex, fileNames);
    }

    /**
     * Copies another set. readFileSetIdInfo runs first because it may fill the source's device and
     * fixture names from its .qps file, and those names are copied just after. A group whose copy
     * throws IOException is logged and left out.
     */
    public StreamFileSet(boolean isLive, StreamFileSet fileSet)
    {
        this.isLive=isLive;
        readFileSetIdInfo(fileSet);
        fullBaseDir = fileSet.fullBaseDir;
        setDeviceName(fileSet.getDeviceName());
        setFixtureName(fileSet.getFixtureName());
        int nGroups = fileSet.getIndexedFileSets().size();
        for (int i = 0; i < nGroups; i++)
        {
            try
            {
                indexedFileSets.add(new IndexedFileSet(fileSet.getIndexedFileSets().get(i)));
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to create StreamFileSet", e);
            }
        }
        setStreamFileIndex(getIndexedFileSets().getFirst().getStreamFileIndex());
    }

    /**
     * fileBaseDir gets one entry per name, and openDataFilesRO pairs fileNames[i] with
     * fileBaseDir.get(i), so these entries must sit at the same positions. A name shorter than
     * seven characters makes substring throw StringIndexOutOfBoundsException.
     */
    private void initialise(StreamFileIndex baseFileIndex, String[] fileNames)
    {
        streamFileIndex = baseFileIndex;
        int numFiles = fileNames.length;
        currentFileDataCount = new int[numFiles];
        currentIndexRecord = null;
        // This local shadows the field. The index's directoryPath is joined without adding a
        // separator, so it is expected to end with one.
        String fullBaseDir = streamFileIndex.directoryPath;
        for (int i = 0; i < numFiles; i++)
        {
            currentFileDataCount[i] = 0;
            // Example: a file name beginning "data002" maps to the directory "<index dir>data002"
            // plus a separator.
            String dataDirName = fileNames[i].substring(0, defaultDataDirName.length());
            fileBaseDir.add(fullBaseDir + dataDirName + fileSeparator);
        }
        openDataFilesRO(fileNames);
    }


    public boolean isLive()
    {
        return isLive;
    }

    /**
     * mkdirs returns false when the folder already exists, so a false result does not on its own
     * mean the files failed. createNewFile leaves any existing file untouched. The configuration
     * is created and loaded from this folder before the device identity is written into the .qps
     * file.
     */
    private boolean createFileStructure(String fullBaseDir, String recordingName)
    {
        File dir = new File(fullBaseDir);
        boolean fileIOSuccess = dir.mkdirs();
        File triggers = new File(fullBaseDir + Annotation.FILE_NAME);

        File fileSetId = new File(fullBaseDir + recordingName + ".qps");
        File windowProperties = new File(fullBaseDir, "window.properties");
        File traceColors = new File(fullBaseDir, "trace-colors.properties");

        try
        {
            fileSetId.createNewFile();
            triggers.createNewFile();
            windowProperties.createNewFile();
            traceColors.createNewFile();
            Configuration.getInstance().createNewFile(fullBaseDir);
            Configuration.getInstance().loadConfig();
            deviceDetails.writeFileSetIdInfo(fileSetId);
        }
        catch (IOException e)
        {
            fileIOSuccess = false;
            LOGGER.error("Failed to create stream file structure", e);
        }
        return fileIOSuccess;
    }

    /**
     * Runs only when the source has no device name. It finds the identity file through QPSFile,
     * then reads it as: line one ignored, line two the device, line three the fixture. Results are
     * stored on the source set, not on this one.
     */
    private void readFileSetIdInfo(StreamFileSet fileSet)
    {
        if (fileSet.getDeviceName() == null) {
            QPSFile qpsFile = QPSFile.fromQPSDir(fileSet.fullBaseDir);
            String archiveName = qpsFile.archiveName();

            // build the filename...
            String fullFilePath = fileSet.fullBaseDir;
            // Adds a separator only when the stored base folder lacks a trailing one, so both
            // forms give the same path.
            if (!fullFilePath.endsWith(fileSeparator))
                fullFilePath += fileSeparator;
            fullFilePath += archiveName;

            File fileSetIdFile = new File(fullFilePath);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(fileSetIdFile));
                // first line is skipped
                reader.readLine();
                String deviceNameString = reader.readLine();
                String fixtureNameString = reader.readLine();
                reader.close();

                if (deviceNameString != null) {
                    // The device name is the text after the first underscore, so "X_devA" gives
                    // "devA" and "a_b_c" gives "b_c". With no underscore, indexOf returns -1 and
                    // pos becomes 0, which keeps the whole line.
                    int pos = deviceNameString.indexOf("_") + 1;
                    fileSet.setDeviceName(deviceNameString.substring(pos));
                } else
                    fileSet.setDeviceName(deviceNameString);

                // A file with no third line gives an empty fixture name rather than null.
                if (fixtureNameString != null)
                    fileSet.setFixtureName(fixtureNameString);
                else
                    fileSet.setFixtureName("");
            } catch (IOException e) {
                LOGGER.error("Failed to read file set ID info", e);
            }
        }
    }

    /**
     * Replaces any open readers with one reader per existing data file, using the header's sample
     * period. A missing file is skipped without a log, so positions in inFiles shift down past it
     * while the factory still receives the original index i.
     */
    public void openDataFilesRO(String[] fileNames)
    {
        inFiles.clear();
        long dt_nS = streamFileIndex.header.getSamplePeriod_nS();
        for (int i = 0; i < fileNames.length; i++)
        {
            String fileName = fileNames[i];
            try
            {
                File dataFile = new File(Paths.get(fileBaseDir.get(i), fileName).toString());

                if (dataFile.exists()) {
                    DataInFileBase dataInFile = DataInFileFactory.newDataInFile(this, i, fileBaseDir.get(i), fileName, (int) dt_nS);
                    dataInFile.open();
                    inFiles.add(dataInFile);
                }
            }
            catch (FileNotFoundException e)
            {
                LOGGER.error("Failed to open data file read-only: " + fileName, e);
            }
        }
    }

    /**
     * Closes only readers still marked open, first those of each group and then the set's own.
     */
    public void closeDataFilesRO()
    {
        //Close files in each IndexedFileSet
        for (IndexedFileSet iFileSet : indexedFileSets)
        {
            for (DataInFileBase iFile : iFileSet.inFiles)
            {
                if (iFile.isOpen) iFile.closeRO();
            }
        }
        //Close files in global set
        for (DataInFileBase inFile : inFiles)
        {
            if(inFile.isOpen) inFile.closeRO();
        }
    }

    /*
    * Write a given SourceDataBuffer to file number 'fileIdx'
    * */
    @Deprecated
    private long writeToFile(int fileIdx, int startIdx, int numElements, SourceDataBuffer dataBuffer)
    {
        ChannelInfoRecord cir = dataBuffer.getChanelDefinition();
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataByteLength = channelDataType.dataSizeBytes();
        int numBytes = numElements * dataByteLength;
        try
        {
            ByteBuffer fileWriteByteBuffer = fileWriteByteBuffer(fileIdx, numBytes);

            if (channelDataType.isByte())
            {
                fileWriteByteBuffer.put(dataBuffer.getDataByte(), startIdx, numElements);
            }
            else if (channelDataType.isShort())
            {
                fileWriteByteBuffer.asShortBuffer().put(dataBuffer.getDataShort(), startIdx, numElements);
            }
            else if (channelDataType.isInt())
            {
                fileWriteByteBuffer.asIntBuffer().put(dataBuffer.getDataInt(), startIdx, numElements);
            }
            else if (channelDataType.isLong())
            {
                fileWriteByteBuffer.asLongBuffer().put(dataBuffer.getDataLong(), startIdx, numElements);
            }
            else if (channelDataType.isFloat())
            {
                fileWriteByteBuffer.asFloatBuffer().put(dataBuffer.getDataFloat(), startIdx, numElements);
            }
            else if (channelDataType.isDouble())
            {
                fileWriteByteBuffer.asDoubleBuffer().put(dataBuffer.getDataDouble(), startIdx, numElements);
            }
            // Rewinding makes the channel write start at the first staged byte; a byte put
            // advances the buffer's position, while typed views leave it unchanged.
            fileWriteByteBuffer.rewind();

            outFiles.get(fileIdx).write(fileWriteByteBuffer);
        }
        catch (IOException | java.lang.NullPointerException e)
        {
            LOGGER.error("Failed to write to file index {}", fileIdx, e);
        }
        return numBytes;
    } // writeToFile()

    /*
    * Write a set of SourceDataBuffer objects to file.
    * Here we assume each buffer has the same number of elements and start record number and that there is one channel per file.
    * */
    @Deprecated
    public long writeDataList(SourceDataBufferList dataList)
    {
        long retVal = 0;
        SourceDataBuffer firstSDB = dataList.getSourceDataBuffer(0);
        if (currentFileDataCount[0] + firstSDB.getValidDataElementLen() >= Long.MAX_VALUE)
        {
            int splitFirst = (int) (Long.MAX_VALUE - currentFileDataCount[0]);
            int secondLen = firstSDB.getValidDataElementLen() - splitFirst;
            for (int i = 0; i < dataList.size(); i++)
            {
                SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, 0, splitFirst, sdb);
            }
            // In this branch the first part is written to the current files and counted on the
            // current index record. That record is closed, then each output file is rotated, then
            // a new index record is opened one past the last written record (last 999 gives a
            // start of 1000), and the remainder is written to the new files.
            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirst);
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirst);
            long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
            getStreamFileIndex().closeIndexRecord(currentIndexRecord);
            currentIndexRecord = null;

            String fileNames[] = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++)
            {
                openNextOutFile(i);
                fileNames[i] = outFiles.get(i).fileName();
                currentFileDataCount[i] = 0;
            }
            currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo+1);
            for (int i = 0; i < dataList.size(); i++)
            {
                SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, splitFirst, secondLen, sdb);
                currentFileDataCount[i] += secondLen;
            }
            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondLen);
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondLen);
        } else
        {
            for (int i = 0; i < dataList.size(); i++)
            {
                SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, 0, sdb.getValidDataElementLen(), sdb);
                currentFileDataCount[i] += sdb.getValidDataElementLen();
            }
            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataElementLen());
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataElementLen());
        }
        return retVal;
    }

    /**
     * Sends each group's buffer list, matched by position, to that group's file set and totals the
     * bytes written. Sparse groups are skipped here; flush copies the first group's record range
     * into them instead.
     */
    public long writeDataList(SourceDataGroupList dataBufferGroupList)
    {
        long retVal = 0;
        for (int i=0; i<indexedFileSets.size(); i++)
        {
            IndexedFileSet indexedFileSet = indexedFileSets.get(i);
            boolean isSparseDataSet = indexedFileSet.isSparseDataSet();
            if (!isSparseDataSet)
            {
                try
                {
                    SourceDataBufferList sdbList = dataBufferGroupList.getOuterGroupBufferList()[i];
                    // A group unticked in Record Channels is not written; the first, whose index
                    // is the set's own (the recording's record count), always is.
                    if (sdbList.hasData() && (i == 0 || sdbList.bufferList.stream().anyMatch(sdb -> sdb.getChanelDefinition().isEnabled())))
                        retVal += indexedFileSet.writeDataList(sdbList);
                }
                catch (ArrayIndexOutOfBoundsException exception)
                {
                    // A group list shorter than the indexed sets ends in this catch for the
                    // missing groups, while groups already written keep their data.
                    LOGGER.error("Array index exception when writing data list", exception);
                }
            }
        }
        return retVal;
    }

    /*
    * Close outFile fileIdx
    * */
    @Deprecated
    private void closeOutFile(int fileIdx)
    {
        outFiles.get(fileIdx).closeRW();
    }

    /*
    * Advances file numbering and then opens an out file.
    * */
    @Deprecated
    private void openNextOutFile(int fileIdx)
    {
        try
        {
            closeOutFile(fileIdx);
            outFiles.get(fileIdx).incFileNumber();
            outFiles.get(fileIdx).open();
        }
        catch (FileNotFoundException e)
        {
            LOGGER.error("Failed to open next output file for index " + fileIdx, e);
        }
    }

    /*
    * Call closeRW() on outFiles(fileIdx)
    * */
    @Deprecated
    private void _closeOutFile(int fileIdx)
    {
        closeOutFile(fileIdx);
    }

    /**
     * Order matters: every writer is closed first, then every reader, then each group's open index
     * record and index, and finally the set's own. Global output files are closed without checking
     * isOpen.
     */
    public void shutdown()
    {
        //CLOSE FILES IN GLOBAL SET
        for (int i = 0; i < outFiles.size(); i++)
        {
            _closeOutFile(i); // this has a call to close the outfile
        }

        //CLOSE FILES IN EACH INDEXED FILE SET
        for (IndexedFileSet ifs : indexedFileSets) {
            for (DataInFileBase outFile : ifs.outFiles)
                if (outFile.isOpen)
                    outFile.closeRW();
        }

        closeDataFilesRO();
        //SHUTDOWN INDEXED FILESETS
        for (IndexedFileSet ifs : indexedFileSets)
        {
            if (ifs.currentIndexRecord != null)
                ifs.getStreamFileIndex().closeIndexRecord(ifs.currentIndexRecord);
            ifs.currentIndexRecord = null;
            try
            {
                if (ifs.getStreamFileIndex() != null)
                {
                    if (ifs.getStreamFileIndex().isOpen())
                    {
                        ifs.getStreamFileIndex().close();
                    }
                    ifs.setStreamFileIndex(null);
                }
            } catch (Exception e)
            {
                LOGGER.error("Error during stream file set shutdown", e);
            }
        }
        //SHUTDOWN FILE SET
        if (currentIndexRecord != null)
            getStreamFileIndex().closeIndexRecord(currentIndexRecord);
        currentIndexRecord = null;
        if (getStreamFileIndex() != null)
        {
            try
            {
                if (getStreamFileIndex().isOpen())
                {
                    getStreamFileIndex().close();
                }
                setStreamFileIndex(null);
            }
            catch (IOException e)
            {
                LOGGER.error("Error during stream file set shutdown", e);
            }
        }
    }

    /**
     * Read details for a single channel from file starting at record 'startRecNo'
     * If the channel definition in 'dataBuffer' has no data size, the data type is resolved from its group.
     */
    @Deprecated
    private void readFromFile(int fileIdx, final long startRecNo, int numElements, SourceDataBuffer dataBuffer) {

        ChannelInfoRecord cir = dataBuffer.getChanelDefinition();
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataByteLength = channelDataType.dataSizeBytes();
        if (dataByteLength == -1) {
            ChannelDataType dataType = DataStorage.getInstance().getDataFormatVersion().dataTypeFromGroup(cir.getGroup());
            dataByteLength = dataType.dataSizeBytes();
            channelDataType = dataType;
            cir.setChannelDataType(dataType);
        }
        if (fileIdx >= inFiles.size())
        {
            LOGGER.debug("readFromFile() - invalid file index: {}", fileIdx);
            return;
        }
        try {
            // The byte offset is record number times element size: record 50 of a short channel
            // starts at byte 100.
            final long seekPos = Utilities.clampToZero(startRecNo);

            int numBytes = numElements * dataByteLength;
            ByteBuffer bBuffer = fileReadByteBuffer(fileIdx, numBytes);
            int bytesRead;
            DataInFileBase inFile = inFiles.get(fileIdx);
            // Position and read are kept together so that another thread using the same file
            // object cannot move the position between them.
            synchronized (inFile) {
                inFile.position(seekPos * dataByteLength);
                bytesRead = inFile.read(bBuffer);
            }
            bBuffer.rewind();

            // A read of -1 at end of file, or of 0 bytes, is treated as zero elements.
            if (bytesRead <= 0) {
                LOGGER.debug("readFromFile() - the number of bytes read <= 0");
                bytesRead = 0;
            }
            // A partial trailing element is dropped: 7 bytes read from an int channel give 1
            // element.
            int numElementsRead = bytesRead / dataByteLength;
            dataBuffer.setDiskReadByteCount(bytesRead);
            dataBuffer.setValidDataElementLen(numElementsRead);
            if (channelDataType.isByte()) {
                // The array holds the buffer's full capacity, but only the first numElementsRead
                // entries come from the file.
                byte[] bArray = new byte[dataBuffer.getNumberElements()];
                bBuffer.get(bArray, 0, numElementsRead);
                dataBuffer.setData(bArray, 0, numElementsRead);
            } else if (channelDataType.isShort()) {
                short[] sArray = new short[dataBuffer.getNumberElements()];
                bBuffer.asShortBuffer().get(sArray, 0, numElementsRead);
                dataBuffer.setData(sArray, 0, numElementsRead);
            } else if (channelDataType.isInt()) {
                int[] iArray = new int[dataBuffer.getNumberElements()];
                bBuffer.asIntBuffer().get(iArray, 0, numElementsRead);
                dataBuffer.setData(iArray, 0, numElementsRead);
            } else if (channelDataType.isLong()) {
                long[] lArray = new long[dataBuffer.getNumberElements()];
                bBuffer.asLongBuffer().get(lArray, 0, numElementsRead);
                dataBuffer.setData(lArray, 0, numElementsRead);
            } else if (channelDataType.isFloat()) {
                float[] fArray = new float[dataBuffer.getNumberElements()];
                bBuffer.asFloatBuffer().get(fArray, 0, numElementsRead);
                dataBuffer.setData(fArray, 0, numElementsRead);
            } else if (channelDataType.isDouble()) {
                double[] dArray = new double[dataBuffer.getNumberElements()];
                bBuffer.asDoubleBuffer().get(dArray, 0, numElementsRead);
                dataBuffer.setData(dArray, 0, numElementsRead);
            }
        } catch (Exception exception)
        {
            LOGGER.error("Failed to read from file index {}", fileIdx, exception);
        }
    } // readFromFile()

    /**
     * Top level function to request a read of channel 'fileIdx'
     * starting from the buffer's start record and for its number of valid elements
     */
    @Deprecated
    private void readData(int fileIdx, SourceDataBuffer dataBuffer)
    {
        readFromFile(fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataElementLen(), dataBuffer);
    }

    /**
     * Reads every buffer in the list, one read per file.
     */
    @Deprecated
    public void readDataList(SourceDataBufferList dataList)
    {
        List<CompletableFuture<Void>> readFutures = new ArrayList<>();
        if ( DebugUtil.isEnableSimpleFileIO() )
        {
            //SINGLE THREADED APPROACH FOR DEBUGGING
            for (int i = 0; i < dataList.size(); i++) {
                SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
                if (sdb != null) {
                    readData(i, sdb);
                }
            }
        }
        else {
            //ASYNCHRONOUS APPROACH FOR PERFORMANCE
            for (int i = 0; i < dataList.size(); i++) {
                SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
                if (sdb != null) {
                    int localIdx = i;
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        readData(localIdx, sdb);
                    });
                    readFutures.add(future);
                }
            }
            // Every future is awaited even after one fails, and failures are only logged, so the
            // method returns only when all reads have ended.
            for (CompletableFuture<Void> future : readFutures) {
                //Wait for each file channel read to complete
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("Error during asynchronous data read", e);
                }
            }
        }
    }

    /*
    * Creates and reads a SourceDataBufferList containing data from each channel from a specific stream index
    * Returns the generated read buffer data in a new SourceDataBufferList
    * */
    public SourceDataBufferList readData(ArrayList<ChannelInfoRecord> requestedChannels, long start, int len)
    {
        SourceDataBufferList dataList = new SourceDataBufferList(requestedChannels, start, len);
        for (int i=0; i<dataList.bufferList.size(); i++)
        {
            SourceDataBuffer sdb = dataList.bufferList.get(i);
            ChannelInfoRecord cir = requestedChannels.get(i);
            sdb.setChanelDefinition(cir);
        }
        readDataList(dataList);
        return dataList;
    }

    /*
    * Returns the number of input channel files. Equal to the number of channels we have.
    * */
    public int getChannelCount()
    {
        // Counts only readers that opened, so data files missing from disk lower this count.
        return inFiles.size();
    }

    /**
     * Each group's open index record is closed first. The last sparse group found then receives
     * the first group's record count and first and last record numbers, and those are written out.
     */
    public void flush()
    {
        IndexedFileSet sparseIndexedFileSet = null;
        //Close internal indexRecords - for each IndexedFileSet
        for (IndexedFileSet indexedFileSet : indexedFileSets)
        {
            if (indexedFileSet.currentIndexRecord != null)
            {
                indexedFileSet.closeIndexRecord();
            }
            if (indexedFileSet.isSparseDataSet())
                sparseIndexedFileSet = indexedFileSet;
        }
        if (sparseIndexedFileSet != null)
        {
            IndexedFileSet indexedFileSet0 = indexedFileSets.getFirst();
            StreamFileIndex streamFileIndex0 = indexedFileSet0.getStreamFileIndex();
            RecordingMetaData recordingMetaData0 = streamFileIndex0.getRecordingMetaData();
            long numberRecords = recordingMetaData0.numberRecords;
            long firstRecordNumber = recordingMetaData0.firstRecordNumber;
            long lastRecordNumber = recordingMetaData0.lastRecordNumber;

            StreamFileIndex sparseStreamFileIndex = sparseIndexedFileSet.getStreamFileIndex();
            RecordingMetaData sparseRecordingMetaData = sparseStreamFileIndex.getRecordingMetaData();

            sparseRecordingMetaData.numberRecords = numberRecords;
            sparseRecordingMetaData.firstRecordNumber = firstRecordNumber;
            sparseRecordingMetaData.lastRecordNumber = lastRecordNumber;
            sparseRecordingMetaData.write();
        }
    }

    public List<IndexedFileSet> getIndexedFileSets()
    {
        return indexedFileSets;
    }

    public void setIndexedFileSets(List<IndexedFileSet> indexedFileSets)
    {
        this.indexedFileSets = indexedFileSets;
    }

    /**
     * A group index outside the list throws IndexOutOfBoundsException.
     */
    public StreamFileIndex getStreamFileIndexForGroup(int groupIdx)
    {
        return indexedFileSets.get(groupIdx).getStreamFileIndex();
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    private void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public DeviceInfoBase getDeviceDetails()
    {
        return deviceDetails;
    }

    private void setFixtureName(String fixtureNameString)
    {
        this.fixtureNameString = fixtureNameString;
    }

    public String getFixtureName()
    {
        return this.fixtureNameString;
    }

    /**
     * Groups channels from every group's header by sample period in nanoseconds. The TreeMap
     * iterates keys in ascending order, so periods of 1000 and 2000 ns give two lists with 1000
     * first. contains uses equals, so a channel listed in several headers is kept once per period.
     */
    public Map<Long, List<ChannelInfoRecord>> sampleTimeChannels()
    {
        Map<Long, List<ChannelInfoRecord>> sampleTimeChannels = new TreeMap<>();

        for (IndexedFileSet indexedFileSet : indexedFileSets)
        {
            StreamHeaderBase streamHeader = indexedFileSet.getStreamHeader();
            ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
            for (StreamDataGroup_V2 dataGroup : dataGroups)
            {
                List<ChannelInfoRecord> groupCIRs = dataGroup.getDetailsList();
                for (ChannelInfoRecord cir : groupCIRs)
                {
                    long dt_nS = cir.getSampleTime_nS();
                    List<ChannelInfoRecord> dtCIRs = sampleTimeChannels.get(dt_nS);
                    if (dtCIRs == null)
                    {
                        dtCIRs = new ArrayList<>();
                        dtCIRs.add(cir);
                        sampleTimeChannels.put(dt_nS, dtCIRs);
                    }
                    else
                    {
                        if (!dtCIRs.contains(cir)) dtCIRs.add(cir);
                    }
                }
            }
        }
        return sampleTimeChannels;
    }

    /**
     * Only the first group's header is read, and one list is returned per data group in header
     * order, whatever the sample periods are.
     */
    public List<List<ChannelInfoRecord>> groupSampleTimeChannels()
    {
        List<List<ChannelInfoRecord>> sampleTimeChannels = new ArrayList<List<ChannelInfoRecord>>();
        IndexedFileSet indexedFileSet0 = indexedFileSets.getFirst();
            StreamHeaderBase streamHeader = indexedFileSet0.getStreamHeader();
            ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
            for (StreamDataGroup_V2 dataGroup : dataGroups)
            {
                List<ChannelInfoRecord> groupCIRs = dataGroup.getDetailsList();
                sampleTimeChannels.add(groupCIRs);
            }
        return sampleTimeChannels;
    }

}
