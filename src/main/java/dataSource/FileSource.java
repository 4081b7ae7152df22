/*
 * Reads and writes recorded device data kept as stream file sets on disk, and adds user (sparse)
 * channels to a recording. The constructors either open an existing archive, create a new
 * recording, or share or derive state from another FileSource. readData splits a request into
 * channel groups and sends each group down one path: the ReadGroupData cache, a direct file read,
 * or a statistics pass. Small direct reads run one task per file on the executor and are then
 * stitched together; large ones are streamed and reduced to four-value pixel stripes. Per-group
 * StreamFileSet arrays are cached in streamFileSets and reused until a user group's file count
 * changes. logValue appends values for user channels created by createSparseDataFileSource under
 * the recording's "data001" folder.
 */
package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IndexListRangeRecord;
import FileIO.IndexedFileSet;
import FileIO.StreamFile;
import FileIO.StreamFileSet;
import FileIO.StreamFileSets;
import FileIO.StreamOutFile;
import FileIO.sparse.SparseStreamOutFile;

import FileIndex.ChannelRecord;
import FileIndex.InternalIndexRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import application.ChartWindowController;
import application.Globals;
import application.QPSIndexFiles;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.Utilities;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;
import dataSource.concertina.TimelineConcertina;

import norroRen.DeviceInfoBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;
import utils.FileNameUtils;
import utils.stats.CacheStats;
import utils.stats.StatsProperties;

/**
 * streamHeader, executor-free reads and initFromHeader come from Source; the executor used for
 * parallel file reads is a field of this class, so each instance, copies included, owns its own
 * pool.
 */
public class FileSource extends Source {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSource.class);
    /**
     * The first constructor stores the device with its first "::" replaced by "_", so
     * deviceAsFileName can split off the id at the first underscore. The child and archive-path
     * constructors leave this null.
     */
    public String device; //deviceID_shortName
    /**
     * Passed to every StreamFileSet this class builds. It also decides whether large reads stretch
     * to fill and whether rangeList substitutes the live out-file names for user groups.
     */
    private boolean isLive = false;

    /**
     * Stays null in the archive branch of the first constructor. recordingDirPath then falls back
     * to the index's directory, and deleteAll deletes nothing.
     */
    public String fullArchivePath;
    /**
     * Assigned on every constructor path. The copy constructor shares the same instance rather
     * than building a new one.
     */
    public final StreamFileSet fileSet;

    /**
     * Index of the whole file set. Per-group indexes come from getStreamFileIndex(int) instead. It
     * stays null in the archive branch of the first constructor, which is why getFirstRecordNumber
     * falls back to fileSet's index.
     */
    private StreamFileIndex streamFileIndex = null;

    /**
     * Used only for large live reads that allow stretch to fill. The copy constructor shares it.
     */
    private TimelineConcertina timelineConcertina = new TimelineConcertina();

    /**
     * Cache reader that readData consults before falling back to a direct file read. It receives
     * this source at construction and is shared by copies.
     */
    private final ReadGroupData readGroupData;

    public String deviceName;
    public String fixtureNameString;

    /**
     * Reused stream view for large reads. It is cleared after each large read that completes, so
     * it is kept only when one throws; the next large read then re-initialises it instead of
     * allocating.
     */
    private DataStreamView clDataStreamView = null;

    //streamFileSets[n] corresponds to indexedFileSets[n]
    protected StreamFileSets streamFileSets = new StreamFileSets();

    /**
     * A new recording gets a directory, a writable file set named with or without the recording
     * name, the set's index and this header. An archive is opened by the device-derived directory
     * name only, which leaves fullArchivePath and streamFileIndex unset.
     */
    public FileSource(DeviceChannels deviceChannels, boolean isArchive, StreamHeader_V2 streamHeader, String pathName, String recordingName, String device,
                      DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        super(deviceChannels);
        // replaceFirst changes only the first "::". For example "12::Probe" becomes "12_Probe",
        // which deviceAsFileName turns into "Probe" before sanitising.
        this.device = device.replaceFirst("::", "_");
        String directoryPath = deviceAsFileName();

        if (isArchive) {
            fileSet = new StreamFileSet(directoryPath);
        } else {
            // Creates pathName and any missing parents before the file set writes into it. An
            // existing directory is left alone, and the mkdirs result is not checked.
            prepareFileSystem(pathName + File.separator);

            if (recordingName.isEmpty()) {
                fileSet = new StreamFileSet(true, pathName, directoryPath, deviceInfoBase, streamHeader, 0, StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);
            } else {
                fileSet = new StreamFileSet(true, pathName, recordingName, directoryPath, deviceInfoBase, streamHeader, 0, StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);
            }

            fullArchivePath = fileSet.fullBaseDir;
            // The index must be set here too: record counts, last record and reads use it.
            setStreamFileIndex(fileSet.getStreamFileIndex());

            this.streamHeader = streamHeader;
            initFromHeader();
        }
        // Built last, after fileSet and the index are assigned, because it is handed this source.
        readGroupData = new ReadGroupData(this);
    }

    /**
     * Create a child file source, based on a parent archive data set
     * @param deviceChannels DeviceChannels for the child device
     * @param baseFileSource Parent file source
     * @param isLiveConnection true if this is a live child connection
     */
    public FileSource(DeviceChannels deviceChannels, FileSource baseFileSource, boolean isLiveConnection) {
        // The child reuses the parent's index and builds a file set derived from the parent's set,
        // with this source's live flag. device, deviceName and streamFileSets are not taken from
        // the parent.
        super(deviceChannels);
        isLive = isLiveConnection;

        setStreamFileIndex(baseFileSource.fileSet.getStreamFileIndex());

        fileSet = new StreamFileSet(isLive, baseFileSource.fileSet);
        fullArchivePath = fileSet.fullBaseDir;
        readGroupData = new ReadGroupData(this);
    }

    /**
     * Opens an existing archive by its full path. The index and the header are both taken from
     * that file set.
     */
    public FileSource(String fullArchivePath, DeviceChannels deviceChannels, boolean isLiveConnection) throws IOException {
        super(deviceChannels);
        isLive = isLiveConnection;
        fileSet = new StreamFileSet(fullArchivePath);
        this.fullArchivePath = fileSet.fullBaseDir;
        setStreamFileIndex(fileSet.getStreamFileIndex());
        streamHeader = getStreamFileIndex().header;
        readGroupData = new ReadGroupData(this);
    }

    /**
     * Create a FileSource sharing the file set of the given one
     * @param fileSource parent file source
     */
    public FileSource(FileSource fileSource) {
        // Shares, not copies, the file set, cache reader, concertina, stream view and per-group
        // file-set cache. Reads through either source therefore reuse and refresh the same cached
        // sets. The live flag is copied as a value, so setIsLive on one source leaves the other
        // unchanged.
        super(fileSource.getDeviceChannels());
        device = fileSource.device;
        isLive = fileSource.isLive;
        fullArchivePath = fileSource.fullArchivePath;
        fileSet = fileSource.fileSet;
        // Read from the shared file set, not from the other source's streamFileIndex field.
        streamFileIndex = fileSource.fileSet.getStreamFileIndex();
        timelineConcertina = fileSource.timelineConcertina;
        readGroupData = fileSource.readGroupData;
        deviceName = fileSource.deviceName;
        fixtureNameString = fileSource.fixtureNameString;
        clDataStreamView = fileSource.clDataStreamView;
        streamFileSets = fileSource.streamFileSets;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    /**
     * Make filename from deviceID_shortName
     */
    private String deviceAsFileName() {
        // If there is no underscore, the whole device string is used. Otherwise everything after
        // the first underscore is kept: "12_Probe_A" gives "Probe_A", which is then passed to
        // FileNameUtils.sanitize with "_" as the replacement argument.
        String rawFileName = device;

        int pos = device.indexOf("_");
        if (pos > -1) { //remove device id prefix
            rawFileName = device.substring(pos + 1);
        }

        return FileNameUtils.sanitize(rawFileName, "_");
    }

    private void prepareFileSystem(String topDirPath) {
    	File dir = new File(topDirPath);
    	dir.mkdirs();
    }

    public void flush() {
        fileSet.flush();
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts reads still running on the executor and makes later submits throw
        // RejectedExecutionException. readGroupData catches that, so reads after shutdown yield no
        // data rather than throwing out of readData.
        executor.shutdownNow();
        fileSet.shutdown();
    }

    public int getChannelCount() {
        return fileSet.getChannelCount();
    }

    public long getRecordCount() {
        return getStreamFileIndex().getNoRecords();
    }

    /**
     * Sums, over every channel, the per-record byte length in the index's group times the record
     * count. For example 3 channels of 8 bytes over 1000 records give 24000. The int length is
     * widened to long by the multiplication, and streamFileIndex must be non-null.
     */
    public long getSourceSize() {
        long retVal = 0;
        int groupId = streamFileIndex.getGroupId();
        int channelCount = 0;
        channelCount = getChannelCount();
        for (int i = 0; i < channelCount; i++) {
            int elementSize = 0;
            elementSize = fileSet.getDataByteLength(i, groupId);
            retVal += elementSize * getRecordCount();
        }
        return retVal;
    }

    /**
     * Falls back to the file set's index when the field was never set, as in the archive branch of
     * the first constructor.
     */
    public long getFirstRecordNumber() {
        if (getStreamFileIndex() != null) {
            return getStreamFileIndex().getFirstRecordNumber();
        }
        return fileSet.getStreamFileIndex().getFirstRecordNumber();
    }

    /**
     * Unlike getFirstRecordNumber, this has no fallback and needs streamFileIndex to be set.
     */
    public long getLastRecordNumber() {
        return getStreamFileIndex().getLastRecordNumber();
    }

    public long[] getLastRecNoStamp() {
        return getStreamFileIndex().getLastRecNoStamp();
    }

    /**
     * Both writeDataList overloads only delegate to the shared file set and return its result.
     */
    public long writeDataList(SourceDataBufferList dataList) {
        return fileSet.writeDataList(dataList);
    }

    public String getFullArchivePath() {
        return fullArchivePath;
    }

    public long writeDataList(SourceDataGroupList dataBufferGroupList) {
        return fileSet.writeDataList(dataBufferGroupList);
    }

    /**
     * Above this zoom, reads produce four values per pixel strip instead of raw samples.
     * readGroupData, both statistics readers and stitchBuffers all test against it.
     */
    protected final int magicZoomLevel = 4; //if zoom is >4, switch to min/max presentation

    /**
     * Builds a ChannelGroupList from the requested channels and reads each non-empty group in
     * turn, adjusting the shared rrb to that group. A plain read goes to the cache or to
     * readGroupData; a statistics read goes to the bins or to a full scan. The result, holding one
     * list per group, is always put on the request's return queue, even on error. The method then
     * reports partial reads and returns the disk bytes read.
     */
    public long readData(ReadRequestBlock rrb, String viewOwner, Consumer<Boolean> partialReadConsumer) {
        String requester = rrb.requester;
        ArrayList<ChannelInfoRecord> requestedChannels = rrb.requestedChannels;
        LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ = rrb.returnQueue;
        ChannelGroupList channelGroupList = new ChannelGroupList(requestedChannels, rrb.bufferDataStats);
        channelGroupList.createRRBTransforms(rrb);
        int noOfGroups = channelGroupList.numberGroups();

        GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(noOfGroups);
        SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;
        // -1 means read up to the latest record. The first successful group replaces it with the
        // record it actually reached.
        long lockedLastRecordRead = rrb.reqEndRecordNumber;
        long totalBytesRead = 0;

        // The lambda below needs a final holder. Flags from every group are ORed, so one partial
        // group marks the whole read as partial.
        AtomicBoolean partialReads = new AtomicBoolean(false);
        for (int groupNo = 0; groupNo < noOfGroups; groupNo++) {
            // rrb is changed per group and handed back to resetRRB after the loop, before the
            // caller sees it again.
            channelGroupList.modifyRRBToMatchGroupId(rrb, groupNo);
            SourceDataBufferList retSDBL = null;
            ChannelGroupData channelGroupData = channelGroupList.get(groupNo);
            // A group that no requested channel belongs to (a skipped group id) has nothing to read.
            if (channelGroupData.channels.isEmpty()) continue;

            //is this stats
            if (!rrb.statsFlag) {
                // All three cache tests use the same view owner and requested record range. Only
                // the chart-cache test also looks at the group and the request length.
                boolean isTimelineCacheInitialLoad = readGroupData.isTimelineCacheInitialLoad(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber);
                boolean isTimelineCache = readGroupData.isTimelineCache(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber);
                boolean isChartCache = readGroupData.isChartCache(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber, channelGroupData, groupNo, rrb.requestLength);

                // live repositioning - set for very long or short requested ranges
                ChartWindowController chartWindowController = Globals.chartWindowClass;
                // Counts records inclusively. 0..9,999,999 is 10,000,000 and sets the flag;
                // 0..1,999,999 is 2,000,000 and also sets it; 0..4,999,999 falls between the
                // limits and clears it. Globals.chartWindowClass must be set before any
                // non-statistics read.
                boolean liveRepositioning = ((rrb.reqEndRecordNumber - rrb.reqStartRecordNumber + 1) >= 10E6 ||
                        ((rrb.reqEndRecordNumber - rrb.reqStartRecordNumber + 1) <= 2E6));
                chartWindowController.liveRepositioningProperty().set(liveRepositioning);

                // During the initial timeline-cache load nothing is read. retSDBL stays null, and
                // the group is reported as NoDataForRange below.
                if (!isTimelineCacheInitialLoad) {
                    if (isTimelineCache) {
                        // Both cache kinds go through the same ReadGroupData call, which decides
                        // for itself which cache serves the range.
                        retSDBL = readGroupData.readGroupData(viewOwner, rrb, requester, channelGroupData, groupNo);
                    } else if (isChartCache) {
                        retSDBL = readGroupData.readGroupData(viewOwner, rrb, requester, channelGroupData, groupNo);
                    } else {
                        // Direct file read, used when neither cache covers the range.
                        retSDBL = readGroupData(rrb, requester, channelGroupData, groupNo,b -> {partialReads.set(partialReads.get() || b);});
                    }
                }
            } else {
                //Cache Statistics preferred processing if live and enabled
                if (CacheStats.getInstance().isLive() && CacheStats.getInstance().getStatsTimelineCacheLive().isEnabled()) {
                    boolean isrrbInCacheRange = false;
                    Range cacheRecordRange = CacheStats.getInstance().recordRange();
                    if (cacheRecordRange != null) {
                        long rrbStart = rrb.reqStartRecordNumber;
                        long rrbEnd = rrb.reqEndRecordNumber;

                        //handle end record = -1
                        if (rrbEnd == -1) {
                            StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupNo);
                            rrbEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                        }

                        if (cacheRecordRange.isInRange(rrbStart) && cacheRecordRange.isInRange(rrbEnd)) {
                            isrrbInCacheRange = true;
                        }
                    }

                    if (isrrbInCacheRange) {
                        retSDBL = readGroupData_stats_bins(rrb, requester, channelGroupData, groupNo);
                    } else {
                        retSDBL = readGroupData_stats(rrb, requester, channelGroupData, groupNo);
                    }
                } else {
                    // Cache Statistics calculation preferred if enabled and configured ok
                    if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {
                        retSDBL = readGroupData_stats_bins(rrb, requester, channelGroupData, groupNo);
                    } else {
                        retSDBL = readGroupData_stats(rrb, requester, channelGroupData, groupNo);
                    }
                }
            }
            // Null results are stored too, so the slot for each group keeps its position.
            retVal.set(groupNo, retSDBL);
            // A null from any path marks the whole result NoDataForRange. A later group with a
            // non-Ok code overwrites it, and Ok groups never reset it, so the last failing group's
            // code is the one reported.
            if (retSDBL == null) {
                errorCode = SourceDataBufferListErrorCode.NoDataForRange;
            } else {
                totalBytesRead += retSDBL.bufferList.stream().mapToLong(SourceDataBuffer::getDiskReadByteCount).sum();
                if (retSDBL.errorCode != SourceDataBufferListErrorCode.Ok) {
                    errorCode = retSDBL.errorCode;
                } else if (lockedLastRecordRead == -1) {
                    //get the last record recorded as the last read after first loop
                    lockedLastRecordRead = retSDBL.getLastRecordRead();
                    //rebuild channel group for final trimmed query
                    channelGroupList.resetRRB(rrb);
                    rrb.reqEndRecordNumber = lockedLastRecordRead;
                    channelGroupList.createRRBTransforms(rrb);
                }
            }
        }
        // Restores rrb after the per-group changes, so the caller does not see the last group's
        // adjustments.
        channelGroupList.resetRRB(rrb);

        retVal.errorCode = errorCode;
        // Taken from every group in the list, whether or not that group returned data.
        retVal.fastestSampleTime_nS = channelGroupList.fastestSampleTime_nS();
        returnQ.add(retVal);
        DebugUtil.devDebugMsgln("Exit readData");
        DebugUtil.devDebugMsgln("");
        partialReadConsumer.accept(partialReads.get());
        return totalBytesRead;
    }

    public DataStreamView getClDataStreamView() {
        return clDataStreamView;
    }

    /**
     * Get the Index file data for the given group create and return an IndexListRangeRecord
     *
     * @param groupId group id
     * @param reqStart start index
     * @param reqEnd end index
     * @param recordsToRead number records to read
     * @param pixelStripLength pixelStripe Length
     * @return IndexListRangeRecord
     */
    protected IndexListRangeRecord rangeList(ChannelGroupData channelGroupData, int groupId, long reqStart, long reqEnd,
                                             long recordsToRead, int pixelStripLength) {
        // For user groups this index already carries group 0's record range, copied in by
        // streamFileIndexLocal.
        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);
        IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, reqStart, reqEnd,
                recordsToRead);

        // On a live source, a user group's first range record gets the names of all current out
        // files of that group's indexed file set. Files added since the index was written are then
        // read too.
        if (isLive && channelGroupData.isUserGroup()) {   //FUDGE
            IndexedFileSet sparseFileSet = fileSet.indexedFileSets.get(groupId);
            List<StreamOutFile> outFiles = sparseFileSet.getOutFiles();
            String[] fileNames = new String[outFiles.size()];

            for (int i = 0; i < outFiles.size(); i++) {
                StreamOutFile streamOutFile = outFiles.get(i);
                fileNames[i] = streamOutFile.fileName();
            }
            InternalIndexRecord internalIndexRecord = rangeList.getRangeList().getFirst();
            internalIndexRecord.fileIndexRecord.setFileNameStrs(fileNames);
        }

        return rangeList;
    }

    /**
     * Compares the file count in the first range record with the size of the first cached set's
     * getFileBaseDir() list. On a mismatch, for example 2 cached files against 3 after a user
     * channel was added, it drops the group's cached sets and closes their read-only in-files, so
     * the read that follows rebuilds them.
     */
    private void refreshStaleUserFileSets(ChannelGroupData channelGroupData, int groupId, IndexListRangeRecord rangeList) {
        // Channels are appended to a user group of an opened recording too, not only live.
        if (channelGroupData.isUserGroup() && !rangeList.getRangeList().isEmpty()) {
            StreamFileSet[] cachedSets = streamFileSets.get(groupId);
            // There is nothing cached to refresh yet.
            if (cachedSets == null || cachedSets.length == 0 || cachedSets[0] == null) return;

            int currentFileCount = rangeList.getRangeList().getFirst().getFileNameStrs().length;
            if (cachedSets[0].getFileBaseDir().size() == currentFileCount) {
                return;
            }

            // Before removing, close the read-only in-files
            StreamFileSet[] staleSets = streamFileSets.remove(groupId);
            // remove can return null, so this is checked before the closing loop.
            if (staleSets == null) return;

            for (StreamFileSet staleSet : staleSets) {
                if (staleSet == null) continue;
                for (DataInFileBase inFile : staleSet.getInFiles()) {
                    // Holding the in-file's lock keeps closeRO from running alongside other code
                    // synchronized on the same file.
                    synchronized (inFile) {
                        inFile.closeRO();
                    }
                }
            }
        }
    }

    /**
     * For user groups, copy the record range of group 0 into the group's first index record.
     * If not a user group, just call standard method.
     * @param channelGroupData ChannelGroupData
     * @param groupId group id
     * @return StreamFileIndex
     */
    protected StreamFileIndex streamFileIndexLocal(ChannelGroupData channelGroupData, int groupId) {

        boolean isUserGroup = channelGroupData.isUserGroup();

        if (isUserGroup) {
            // A user group has no record range of its own here. Every call overwrites its first
            // index record's record count, first record and last record with group 0's values,
            // changing the shared index in place.
            StreamFileIndex streamFileIndexLocal0 = this.getStreamFileIndex(0);
            StreamFileIndex streamFileIndexLocal = this.getStreamFileIndex(groupId);
            streamFileIndexLocal.firstIndexRecord.fileIndexRecord.setNRecords(streamFileIndexLocal0.firstIndexRecord.fileIndexRecord.getNRecords());
            streamFileIndexLocal.firstIndexRecord.fileIndexRecord.setFirstRecNo(streamFileIndexLocal0.firstIndexRecord.fileIndexRecord.getFirstRecNo());
            streamFileIndexLocal.firstIndexRecord.fileIndexRecord.setLastRecNo(streamFileIndexLocal0.firstIndexRecord.fileIndexRecord.getLastRecNo());
            return streamFileIndexLocal;
        } else {
            return this.getStreamFileIndex(groupId);
        }
    }

    /**
     * Plain read of one group. It works out the zoom and how many records to read, gets an index
     * range list and a ReadSolution, and makes sure the group's file sets are cached. Large reads
     * are then streamed into pixel stripes; small reads are done in parallel and stitched. Most
     * failures give SourceDataBufferList.newNoDataForRangeBuffer(). A large read that throws
     * returns null instead, because the return value is fixed before the finally blocks reassign
     * the local.
     */
    private SourceDataBufferList readGroupData(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId, Consumer<Boolean> skippedReadsConsumer) {

        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);
        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;
        long minDisplayTimeNanos = rrb.minDisplayTimeNanos;
        long maxDisplayTimeNanos = rrb.maxDisplayTimeNanos;
        SourceDataBufferList retValSDBL = null;
        boolean expectLargeData = false;
        try {
            //support for fit operations, zoomLevel = -1
            if (reqZoomLevel == -1) {
                double groupRecordCount = streamFileIndexLocal.getNoRecords().longValue();
                // Fit mode fills the request width with the whole group. The zoom is 2 raised to a
                // whole number that grows with records per output element, so later integer casts
                // of the zoom lose nothing.
                reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2((groupRecordCount / reqLen) + 1)));
                // Fit mode always starts at the group's first record, whatever start was
                // requested.
                reqStart = streamFileIndexLocal.getFirstRecordNumber();
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
                // In fit mode only the zoom decides whether the data counts as large.
                expectLargeData = reqZoomLevel > magicZoomLevel;
            }

            // Adding 0.5 rounds to the nearest record. For example 1000 elements at zoom 2.5 give
            // 2500 records, and at zoom 1024 give 1,024,000.
            long recordsToRead = (long) ((reqLen * reqZoomLevel) + 0.5);

            //get index list
            if (!expectLargeData && (recordsToRead > 1000000 || reqZoomLevel > magicZoomLevel)) {
                expectLargeData = true;
            }

            int pixelStripLength;
            // The zoom is truncated, so zoom 6.7 gives strips of 6. This length goes to the index
            // lookup, while the streamed path later uses the ceiling.
            if (reqZoomLevel > magicZoomLevel) {
                pixelStripLength = (int) reqZoomLevel;
            } else {
                pixelStripLength = 1;
            }

            long start = reqStart;
            // Moves start down to a multiple of the truncated zoom and adds the count's remainder
            // to the count. For example start 1000 at zoom 64 becomes 960, and 64010 records
            // become 64020. Requiring zoom above 1 keeps the int divisor at 1 or more.
            if (start >= 0 && reqZoomLevel > 1) {
                long remainder = start % (int)reqZoomLevel;

                start = start - remainder;
                if (start < 0) {
                    start = 0;
                }
                remainder = (int)(recordsToRead % (int)reqZoomLevel);
                recordsToRead += (int)remainder;
            }

            //get list from first stage (indexing)
            IndexListRangeRecord rangeList = rangeList(channelGroupData, groupId, start, reqEnd, recordsToRead,
                                                        pixelStripLength);
            // These three dataset markers are copied onto whichever result list is built below.
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetPrevFinalRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            // An empty range list skips reading, and the finally block substitutes the no-data
            // buffer.
            if (rangeList.size() > 0) {
                ReadSolution solution = null;
                try {
                    // If building the solution throws IndexOutOfBoundsException, it is logged and
                    // solution stays null, giving a no-data result.
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                } catch (IndexOutOfBoundsException ex) {
                    LOGGER.error("IndexOutOfBoundsException in readGroupData", ex);
                    DebugUtil.debugMsgln("Solution Failed");
                }
                if (solution != null) {
                    boolean dataValid = false;
                    try {
                        int nChannels = channelGroupData.channels.size();

                        // Runs before the cache test, so sets made stale by a new user file are
                        // removed and rebuilt in the next step.
                        refreshStaleUserFileSets(channelGroupData, groupId, rangeList);

                        //set up file sets for the number of files in range if needed
                        if (!streamFileSets.isFileSet(groupId)) {
                            int rangeSize = solution.rangeList.getRangeList().size();
                            StreamFileSet[] sets = new StreamFileSet[rangeSize];

                            for (int i = 0; i < rangeSize; i++) {
                                InternalIndexRecord iir = solution.rangeList.getRangeList().get(i);

                                StreamFileSet streamFileSet = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                                streamFileSet.fileSetIndexRecord = iir;
                                sets[i] = streamFileSet;
                            }
                            streamFileSets.addFileSet(groupId, sets);
                        }
                        
                        if (expectLargeData) {
                        	boolean doConcertina;
                            // Stretch to fill runs only on a live source whose request allows it.
                            // Everything else takes the raw streamed path.
                            if (rrb.allowStretchToFill) {
                            	doConcertina = isLive;
                            } else {
                            	doConcertina = false;
                            }

                            // The view walks the solution's records across the group's cached file
                            // sets.
                            if (clDataStreamView == null) {
                                clDataStreamView = new DataStreamView(channelGroupData.channels, solution,
                                        streamFileSets.get(groupId));
                            } else {
                                clDataStreamView.initialise(channelGroupData.channels, solution,
                                        streamFileSets.get(groupId));
                            }

                            // Four output values per pixel strip, so 1000 requested elements give
                            // 4000 per channel.
                            retValSDBL = new SourceDataBufferList(channelGroupData.channels, solution.foundStart, reqLen * 4);
                            retValSDBL.datasetStartRecNo = datasetStartRecNo;
                            retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                            retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;
                            int[] validLengths = new int[nChannels];
                            long[] diskReadByteCounts = new long[nChannels];
                            Arrays.fill(diskReadByteCounts, 0L);

                            ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                            for (int i = 0; i < nChannels; i++) {
                                // Statistics are reset before streaming, so the reduction can
                                // accumulate into them for each channel.
                                bufferDataStats.get(i).initialise(Double.MAX_VALUE, channelGroupData.channels.get(i).getMaxLowerLimit());
                                bufferDataStats.get(i).isPreSet = true;
                            }

                            // Now the ceiling of the zoom is used, so zoom 6.2 streams strips of 7
                            // while the index lookup above used 6.
                            pixelStripLength = (int) Math.ceil(reqZoomLevel);
                            int accumulativeRecords = 0;
                            
                            //Raw data if not doing concertina
                            if (!doConcertina) {
                            	try {
                            		// On completion the view is dropped, so the next large read
                            		// allocates a fresh one.
                            		largeStreamedRead(channelGroupData.channels, reqZoomLevel, accumulativeRecords, retValSDBL, pixelStripLength, clDataStreamView, validLengths, bufferDataStats, diskReadByteCounts, skippedReadsConsumer);
                            		clDataStreamView = null;
                            		dataValid = true;
                            	} catch (Exception exception) {
                                    retValSDBL = null;
                            		LOGGER.error("Unexpected error", exception);
                                    return retValSDBL;
                            	}
                            }
                            
                            //Stretch to fill
                            if (doConcertina) {
                            	try {
                            		timelineConcertina.doConcertina(channelGroupData.channels, reqLen, reqZoomLevel, accumulativeRecords, retValSDBL, pixelStripLength, clDataStreamView, validLengths, bufferDataStats, diskReadByteCounts, skippedReadsConsumer);
                            		clDataStreamView = null;
                            		dataValid = true;
                            	} catch (Exception exception) {
                                    retValSDBL = null;
                            		LOGGER.error("Unexpected error", exception);
                                    return retValSDBL;
                            	}
                            }
                            
                            for (int i = 0; i < nChannels; i++) {
                                bufferDataStats.get(i).setCalcComplete(true);
                            }
                            int idx = 0;
                            // Each buffer holds four values per strip, covering the
                            // ceiling-of-zoom records of the strip. The start record is clamped at
                            // 0. Multi-rate recordings take the time per count from the first
                            // channel's sample time in nanoseconds; other recordings use the
                            // header's microsecond period.
                            for (SourceDataBuffer sdb : retValSDBL.bufferList) {
                                sdb.setZoomLevel(reqZoomLevel);
                                sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
                                sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
                                sdb.setAllowStretchToFill(rrb.allowStretchToFill);
                                sdb.pixelStripeLength = 4;
                                sdb.dataPerPixelStripe = pixelStripLength;
                                sdb.setValidDataElementLen(validLengths[idx]);
                                sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
                                sdb.setStartRecNumber(solution.startCorrected);
                                if (sdb.getStartRecNumber() < 0) {
                                    sdb.setStartRecNumber(0);
                                }
                                sdb.setEndRecNumber(solution.foundEnd);
                                sdb.setCalculatedEnd(rrb.calculatedEnd);
                                sdb.bufferDataStats = bufferDataStats.get(idx);
                                ChannelInfoRecord cd = channelGroupData.channels.get(idx);
                                sdb.setChanelDefinition(cd);
                                if (getStreamFileIndex().header.isMultiRate()) {
                                    sdb.setTimePerCount_nS(channelGroupData.channels.getFirst().getSampleTime_nS());
                                } else {
                                    sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
                                }
                                idx++;
                            }
                        } else {
                            // Small path: one slot per cached file set, filled by the parallel
                            // read.
                            SourceDataBufferList[] inBufferLists = new SourceDataBufferList[streamFileSets.get(groupId).length];
                            //read from the in files, produces inBufferList
                            dataValid = readDataFiles(channelGroupData.channels, solution, streamFileSets.get(groupId), inBufferLists);
                            if (dataValid) {
                            	try {
                                    // Stays false unless stitching yields a list, so a null from
                                    // stitchBuffers ends in the no-data buffer.
                                    dataValid = false;
                                    retValSDBL = stitchBuffers(channelGroupData, reqZoomLevel, solution, inBufferLists, rrb.allowStretchToFill, minDisplayTimeNanos, maxDisplayTimeNanos);
                                    if (retValSDBL != null) {
                                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                                        retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;
                                        dataValid = true;
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error("Unexpected error", exception);
                                }
                            }

                            // The per-file input lists are returned to their queue whether or not
                            // stitching worked.
                            for (SourceDataBufferList retireItem : inBufferLists) {
                                if (retireItem != null) {
                                    retireItem.returnToQ();
                                }
                            }
                        }
                    } catch (StringIndexOutOfBoundsException exception) {
                        LOGGER.error("Unexpected error", exception);
                    } finally {
                        if (!dataValid) {
                            retValSDBL = null;
                        }
                    }
                }
            }

        } catch (Exception exception) {
            LOGGER.error("Unexpected error", exception);
            retValSDBL = null;
        } finally {
            if (retValSDBL == null) {
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }
        return retValSDBL;
    }

	/**
	 * Pulls blocks of about one strip of source records from the view and reduces each channel's
	 * block to a four-value stripe at retValIdx. It stops on an empty block, a full output or the
	 * end of the data. The strip length is adjusted so that records consumed keep pace with zoom
	 * times strips. At zoom 6.5 starting from 7, the lengths run 7, 6, 6, 7, because the int += of
	 * a double truncates the difference. The length never drops below 4.
	 */
	private void largeStreamedRead(ArrayList<ChannelInfoRecord> chanIRList, double zoomLevel,
			int accumulativeRecords, SourceDataBufferList retValSDBL, int pixelStripLength,
			DataStreamView dataStreamView, int[] validLengths, ArrayList<BufferDataStats> bufferDataStats, long[] diskReadByteCounts, Consumer<Boolean> skippedReadsConsumer) {
		int pStripeLength = pixelStripLength;
		double stripeTotaliser = 0;
		double pStripeTotaliser = 0;
		int retValIdx = 0;
		long startMain = System.currentTimeMillis();
		SourceDataBufferList stripe;
		
		PixelPerfectReduction pixelPerfectReduction = new PixelPerfectReduction();
		while (true) {
			stripe = dataStreamView.getNextBlock(pStripeLength);
			// Only the first channel's block is tested, so an empty first channel ends the whole
			// read.
			if (stripe.getSourceDataBuffer(0).getValidDataElementLen() <= 0) {
				break;
			}
			int channel = 0;
			while(true) {
				if (channel >= chanIRList.size()) {
					break;
				}
				ChannelInfoRecord channelRef = chanIRList.get(channel);
				try {
					// A failed initialise is logged and the channel is still processed, with
					// whatever state the reduction holds.
					pixelPerfectReduction.initialise(stripe.bufferList.get(channel), pStripeLength, false, bufferDataStats.get(channel));
				} catch (Exception e) {
					LOGGER.error("Unexpected error", e);
				}

				try {
					// Writes only while this room check on the output buffer passes. When it
					// fails, the rest of this strip's channels are skipped.
					if ((retValIdx + 3) <= retValSDBL.bufferList.get(channel).getNumberElements()) {
						double[] pprStripe = pixelPerfectReduction.getNextPPStripe(channelRef.getSampleTime_nS());
						PixelPerfectReduction.stripeToBufferListData(retValSDBL.bufferList.get(channel), retValIdx, pprStripe);
					} else {
						break;
					}
				} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
					LOGGER.error("Unexpected error", e);
				}
				// Each channel's valid length grows by four for every strip it is processed in.
				validLengths[channel] += 4;
				channel++;
			}
			retValIdx += 4;
			
			// Compares against the first output buffer's valid length.
			if(retValIdx >= retValSDBL.bufferList.getFirst().getValidDataElementLen())
				break;

			// Makes the next length absorb the gap between the ideal total, strips times zoom, and
			// the records already taken.
			stripeTotaliser += zoomLevel;
			pStripeTotaliser += pStripeLength;
			pStripeLength += (stripeTotaliser - pStripeTotaliser);
			if(pStripeLength < 4)
				pStripeLength = 4;
			// Blocks go back to their queue before the next one is fetched.
			stripe.returnToQ();
			
			if (dataStreamView.isEndOfData()) {
				break;
			}
		}
		DebugUtil.devDebugMsgln("largeStreamedRead Time (ms): " + (System.currentTimeMillis()-startMain));
	}

    /**
     * Statistics by full scan. The whole range is streamed through a new DataStreamView in
     * 1024-record blocks, and each block's statistics are merged per channel. The returned buffers
     * have a valid length of zero and carry only the statistics, together with record-range and
     * timing metadata.
     */
    private SourceDataBufferList readGroupData_stats(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {

        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);

        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();
        // The first channel's sample time is used when computing statistics for every channel.
        long sampleTime_nS = requestedChannels.get(0).getSampleTime_nS();

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;

        SourceDataBufferList retValSDBL = null;
        try {
            //support for fit operations, zoomLevel = -1
            if (reqZoomLevel == -1) {
                double groupRecordCount = streamFileIndexLocal.getNoRecords().longValue();
                reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2((groupRecordCount / reqLen) + 1)));
                reqStart = streamFileIndexLocal.getFirstRecordNumber();
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
            }

            // With an open end the count comes from width times zoom. Otherwise it is the exact
            // inclusive span, for example 100 to 199 gives 100.
            long recordsToRead = reqEnd == -1 ? (long) ((reqLen * reqZoomLevel) + 0.5) : (reqEnd - reqStart + 1);

            int pixelStripLength;
            if (reqZoomLevel > magicZoomLevel) {
                pixelStripLength = (int) reqZoomLevel;
            } else {
                pixelStripLength = 1;
            }

            // Unlike readGroupData, the start is not aligned to the zoom.
            long start = reqStart;

            //get list from first stage (indexing)
            IndexListRangeRecord rangeList = rangeList(channelGroupData, groupId, start, reqEnd, recordsToRead, pixelStripLength);
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetFinalPrevRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            if (rangeList.size() > 0) {
                ReadSolution solution = null;
                try {
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                } catch (IndexOutOfBoundsException ex) {
                    DebugUtil.debugMsgln("Solution Failed");
                    LOGGER.error("Solution failed", ex);
                }
                if (solution != null) {
                    boolean dataValid = false;
                    try {
                        int rangeSize = solution.rangeList.size();

                        refreshStaleUserFileSets(channelGroupData, groupId, rangeList);

                        //set up file sets for the number of files in range if needed
                        if (!streamFileSets.isFileSet(groupId)) {
                            StreamFileSet[] sets = new StreamFileSet[rangeSize];

                            for (int i = 0; i < rangeSize; i++) {
                                InternalIndexRecord iir = solution.rangeList.get(i);

                                StreamFileSet streamFileSet = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                                sets[i] = streamFileSet;
                                streamFileSet.fileSetIndexRecord = iir;
                            }
                            streamFileSets.addFileSet(groupId, sets);

                        }

                        // A fresh view is built for each call; the shared clDataStreamView is not
                        // used.
                        DataStreamView dataStreamView = new DataStreamView(requestedChannels, solution, streamFileSets.get(groupId));

        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                        for (int i = 0; i < nChannels; i++) {
                            bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
            bufferDataStats.get(i).isPreSet = true;
                        }

                        int blockSize = 1024;      // arbitrary
                        for (; ; ) {

                            SourceDataBufferList sdbList = dataStreamView.getNextBlock(blockSize);
            int sdbListSize = sdbList.size();
           
                            for (int i = 0; i < sdbListSize; i++) {
                                SourceDataBuffer sdb = sdbList.getSourceDataBuffer(i);
                double[] data = sdb.getDataDouble();
                int dataLength = sdb.getValidDataElementLen();

                                // The group's statistics must be BufferDataStatsFull here. Any
                                // other subtype throws ClassCastException, which the outer catch
                                // turns into the no-data buffer.
                                BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull) bufferDataStats.get(i);

                // Each block is computed in a fresh object seeded with the previous block's last
                // value. The new last value is carried back and the block is merged into the
                // running statistics.
                BufferDataStatsFull fullStats = new BufferDataStatsFull();
                                fullStats.setLastValue(channelGroupDataStats.getLastValue());
                fullStats.calcStats(false, data, 0, dataLength, sampleTime_nS);
                channelGroupDataStats.setLastValue(fullStats.getLastValue());
                channelGroupDataStats.merge(fullStats);
                            }
                            // End of data is tested after the block is processed, so the final
                            // block is still counted.
                            if (dataStreamView.isEndOfData()) {
                                break;
            }
        }


        for (int i = 0; i < nChannels; i++) {
            bufferDataStats.get(i).setCalcComplete(true);
        }

                        // The buffers are sized to the request width but left with zero valid
                        // elements, since validLengths is never filled.
                        retValSDBL = new SourceDataBufferList(requestedChannels, solution.foundStart, reqLen);
                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                        retValSDBL.datasetPrevFinalRecNo = datasetFinalPrevRecNo;
                        int[] validLengths = new int[nChannels];

                        int bufferListSize = retValSDBL.bufferList.size();
                        for (int i = 0; i < bufferListSize; i++) {
            SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
            sdb.setZoomLevel(reqZoomLevel);
            sdb.setAllowStretchToFill(rrb.allowStretchToFill);
            sdb.pixelStripeLength = 4;
            sdb.dataPerPixelStripe = pixelStripLength;
            sdb.setValidDataElementLen(validLengths[i]);
            sdb.setStartRecNumber(solution.startCorrected);
            if (sdb.getStartRecNumber() < 0) {
                            sdb.setStartRecNumber(0);
            }
            sdb.setEndRecNumber(solution.foundEnd);
            sdb.bufferDataStats = bufferDataStats.get(i);
            ChannelInfoRecord cd = requestedChannels.get(i);
            sdb.setChanelDefinition(cd);

                            // The time per count follows the header: nanoseconds from the first
                            // channel when multi-rate, otherwise the microsecond period.
                            sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
                            if (sdb.isMultiRate()) {
                                sdb.setTimePerCount_nS(requestedChannels.get(0).getSampleTime_nS());
                            } else {
                                sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
                            }
                        }
                        dataValid = true;
                    } catch (StringIndexOutOfBoundsException exception) {
                        LOGGER.error("Unexpected error", exception);
                    } finally {
                        if (!dataValid) {
                            retValSDBL = null;
                        }
                    }
                }
            }

        } catch (Exception exception) {
            LOGGER.error("Unexpected error", exception);
            retValSDBL = null;
        } finally {
            if (retValSDBL == null) {
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }
        return retValSDBL;
    }

    /**
     * Statistics from cached bins. It sets up the range, solution and file sets like the scan,
     * then fills each group channel's statistics from CacheStats over [start, end] instead of
     * reading data. Throwable, not just Exception, is caught, and the result becomes the no-data
     * buffer.
     */
    private SourceDataBufferList readGroupData_stats_bins(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {

        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);

        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;

        SourceDataBufferList retValSDBL = null;
        try {
            //support for fit operations, zoomLevel = -1
            if (reqZoomLevel == -1) {
                double groupRecordCount = streamFileIndexLocal.getNoRecords().longValue();
                reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2((groupRecordCount / reqLen) + 1)));
                reqStart = streamFileIndexLocal.getFirstRecordNumber();
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
            }

            long recordsToRead = reqEnd == -1 ? (long) ((reqLen * reqZoomLevel) + 0.5) : (reqEnd - reqStart + 1);

            int pixelStripLength;
            if (reqZoomLevel > magicZoomLevel) {
                pixelStripLength = (int) reqZoomLevel;
            } else {
                pixelStripLength = 1;
            }

            long start = reqStart;

            //get list from first stage (indexing)
            IndexListRangeRecord rangeList = rangeList(channelGroupData, groupId, start, reqEnd, recordsToRead, pixelStripLength);
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetPrevFinalRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            if (rangeList.size() > 0) {
                ReadSolution solution = null;
                try {
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                } catch (IndexOutOfBoundsException ex) {
                    LOGGER.error("Solution failed", ex);
                }
                if (solution != null) {
                    boolean dataValid = false;
                    try {
                        refreshStaleUserFileSets(channelGroupData, groupId, rangeList);

                        //set up file sets for the number of files in range if needed
                        if (!streamFileSets.isFileSet(groupId)) {
                            int rangeSize = solution.rangeList.size();
                            StreamFileSet[] sets = new StreamFileSet[rangeSize];

                            for (int i = 0; i < rangeSize; i++) {
                                InternalIndexRecord iir = solution.rangeList.get(i);

                                StreamFileSet streamFileSet = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                                streamFileSet.fileSetIndexRecord = iir;
                                sets[i] = streamFileSet;
                            }
                            streamFileSets.addFileSet(groupId, sets);

                        }

                        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                        for (int i = 0; i < nChannels; i++) {
                            bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                            bufferDataStats.get(i).isPreSet = true;
                        }

                        // An open end becomes start plus count minus one. For example start 0,
                        // width 1000 at zoom 8 ends at 7999.
                        long startRecNo = reqStart;
                        long endRecNo = reqEnd;
                        if (endRecNo == -1) {
                            endRecNo = startRecNo + recordsToRead - 1;
                        }

                        Map<String, StatsProperties> channelStatsProperties;
                        // A live cache answers from its bins only; otherwise stats() is asked for
                        // the range.
                        if (CacheStats.getInstance().isLive()) {
                            channelStatsProperties =
                                    CacheStats.getInstance().statsFromBinsOnly(startRecNo, endRecNo);
                        } else {
                            channelStatsProperties =
                                    CacheStats.getInstance().stats(startRecNo, endRecNo);
                        }

                        // Each key names a group and channel. Entries for other groups are
                        // skipped, and group channels missing from the map keep their freshly
                        // reset, incomplete statistics.
                        for (Map.Entry<String,StatsProperties> entry : channelStatsProperties.entrySet()) {
                            String cirKey = entry.getKey();
                            StatsProperties statsProperties = entry.getValue();

                            String group = CacheStats.getInstance().groupFromKey(cirKey);
                            String channel = CacheStats.getInstance().channelFromKey(cirKey);
                            boolean isGroupChannel = channelGroupData.isGroupChannel(group, channel);
                            if (isGroupChannel) {
                // Minimum and maximum are written to both their stored and their working fields.
                // The sum and sum of squares go to total and totalSq, the integral is stored as
                // energy, and each channel is marked complete on its own.
                BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull) channelGroupData.stats(group, channel);
                                channelGroupDataStats.setCount(statsProperties.count);
                                channelGroupDataStats.min = statsProperties.min;
                                channelGroupDataStats.setWorkingDataMin(statsProperties.min);
                                channelGroupDataStats.calculatedMax = statsProperties.max;
                                channelGroupDataStats.setMax(statsProperties.max);
                                channelGroupDataStats.setWorkingDataMax(statsProperties.max);
                                channelGroupDataStats.setTotal(statsProperties.sum);
                                channelGroupDataStats.setTotalSq(statsProperties.sumSqs);
                                channelGroupDataStats.setEnergy(statsProperties.integral);
                                channelGroupDataStats.setCalcComplete(true);
                            }
                        }

                        retValSDBL = new SourceDataBufferList(requestedChannels, solution.foundStart, reqLen);
                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                        retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;
                        // All zeros: like the scan, the result carries statistics and no samples.
                        int[] validLengths = new int[nChannels];

                        int bufferListSize = retValSDBL.bufferList.size();
                        for (int i = 0; i < bufferListSize; i++) {
                            SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
                            sdb.setZoomLevel(reqZoomLevel);
                            sdb.setAllowStretchToFill(rrb.allowStretchToFill);
                            sdb.pixelStripeLength = 4;
                            sdb.dataPerPixelStripe = pixelStripLength;
                            sdb.setValidDataElementLen(validLengths[i]);
                            sdb.setStartRecNumber(solution.startCorrected);
                            if (sdb.getStartRecNumber() < 0) {
                                sdb.setStartRecNumber(0);
                            }
                            sdb.setEndRecNumber(solution.foundEnd);
                            sdb.bufferDataStats = bufferDataStats.get(i);
                            ChannelInfoRecord cd = requestedChannels.get(i);
                            sdb.setChanelDefinition(cd);

                            sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
                            if (sdb.isMultiRate()) {
                                sdb.setTimePerCount_nS(requestedChannels.getFirst().getSampleTime_nS());
                            } else {
                                sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
                            }
                        }
                        dataValid = true;
                    } catch (StringIndexOutOfBoundsException exception) {
                        LOGGER.error("Unexpected error", exception);
                    } finally {
                        if (!dataValid) {
                            retValSDBL = null;
                        }
                    }
                }
            }

        } catch (Throwable exception) {
            LOGGER.error("Unexpected error", exception);
            retValSDBL = null;
        } finally {
            if (retValSDBL == null) {
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }
        return retValSDBL;
    }

    //always returns true; failed reads leave null entries in inBufferLists
    private boolean readDataFiles(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList, SourceDataBufferList[] inBufferLists) {
        // One task per cached file set, run on this source's executor and collected in set order.
        // Each set must hold at least one in-file, because the first is used to test for sparse
        // storage.
        List<Callable<SourceDataBufferList>> callables = new ArrayList<>();
        for (int i = 0; i < inList.length; i++) {
            StreamFileSet streamFileSet = inList[i];
            List<DataInFileBase> inFiles = streamFileSet.getInFiles();
            // The sparse check reads the first in-file of each set.
            DataInFileBase inFile = inFiles.get(0);
            boolean isSparseFile = inFile.isSparseFile();
            int localIdx = i;
            callables.add(() -> {
                // A set with no records left in the solution yields null. stitchBuffers returns
                // null for any null slot.
                if (solution.noRecordsRemaining[localIdx] > 0) {
                	long start = solution.startRecordOffsets[localIdx];
                	long end = 0;
                	int len = (int) solution.noRecordsRemaining[localIdx];
                	// A sparse file is read from the solution's found start record instead of the
                	// file's own offset.
                	if (isSparseFile) {
                		start = solution.foundStart;
                	}
                    return inList[localIdx].readData(requestedChannels, start, len);
                } else {
                    return null;
                }
            });
        }

        List<Future<SourceDataBufferList>> futures = new ArrayList<>();
        for (Callable<SourceDataBufferList> callable : callables) {
            futures.add(executor.submit(callable));
        }

        // The first list is stamped with the solution's corrected start. Each later list gets the
        // first record number of its own set's index record.
        long recordNumber = solution.startCorrected;
        boolean first = true;
        for (int i = 0; i < futures.size(); i++) {
            Future<SourceDataBufferList> f = futures.get(i);
            try {
                if (first) {
                    first = false;
                } else {
                    recordNumber = inList[i].fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
                }
                // get() blocks, so results are taken strictly in file order even when a later file
                // finishes first.
                inBufferLists[i] = f.get();
                if (inBufferLists[i] != null) {
                    for (SourceDataBuffer sdb : inBufferLists[i].bufferList) {
                        sdb.setStartRecNumber(recordNumber);
                    }
                }
            } catch (InterruptedException e) {
                String logMsg = "FileSource - InterruptedException when reading data files";
                LOGGER.error(logMsg, e);
                inBufferLists[i] = null;
            } catch (ExecutionException e) {
                // with large data we could get out of memory errors
                if (e.getCause() instanceof OutOfMemoryError) {
                    String content = "A data read operation failed due to running out of memory. " +
                                     "Displayed chart data may be inaccurate.\n\n" +
                                     "The time period shown in the main chart affects the amount of memory required - reducing the visible period will reduce the required memory. " +
                                     "Contact support@vendor.example if this issue persists.";
                    UserMessageDialog.showError("Data Read Error", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
                }
                else {
                    String content = "A data read operation failed. Displayed chart data may be inaccurate. " +
                                     "Contact support@vendor.example if this issue persists.";
                    UserMessageDialog.showError("Data Read Error", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
                }
                String logMsg = "FileSource - ExecutionException when reading data files";
                LOGGER.error(logMsg, e);
                inBufferLists[i] = null;
            }
        }

        return true;
    }

    private final ExecutorService executor = Executors.newWorkStealingPool(); // "persistent" executor supplies worker tasks on demand

    /**
     * Joins the per-file lists into one list per channel, in file order. At zoom above 4 each file
     * is reduced to four-value stripes; otherwise raw samples are copied back to back and
     * statistics are computed over the joined data. A null input list or buffer makes the method
     * return null.
     */
    private SourceDataBufferList stitchBuffers(ChannelGroupData channelGroupData, double zoomLevel, ReadSolution solution,
                                               SourceDataBufferList[] inBufferLists, boolean allowStretchToFill, long minDisplayTimeNanos, long maxDisplayTimeNanos) {

        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();
        int[] validNElements = new int[nChannels];
        long[] diskReadByteCounts = new long[nChannels];
        double dataPerPixelStripe = zoomLevel;
        int maxNElements = 0;
        for (SourceDataBufferList sdbl : inBufferLists) {
            if (sdbl == null) {
                return null;
            }
            for (int idx = 0; idx < sdbl.bufferList.size(); idx++) {
                SourceDataBuffer sdb = sdbl.bufferList.get(idx);
                if (sdb == null) {
                    return null;
                }
                int validDataElementLen = sdb.getValidDataElementLen();
                maxNElements = Integer.max(maxNElements, validDataElementLen);
                // Position in each input list is treated as the channel index, so every list must
                // hold its buffers in the same channel order.
                validNElements[idx] += validDataElementLen;
                diskReadByteCounts[idx] += sdb.getDiskReadByteCount();
            }
        }
        if (zoomLevel > magicZoomLevel) {
            // The cast applies before the multiplication by four. A largest input of 100,000 at
            // zoom 64 gives (int)(1562.5 + 0.5) × 4 = 6252. If that comes out as zero, for example
            // 10 elements at zoom 64, the raw maximum is kept.
            int reducedElements = (int) (maxNElements / zoomLevel + 0.5) * 4;
            if (reducedElements > 0) {
                maxNElements = reducedElements;
            }
            Arrays.fill(validNElements, maxNElements);
        }
        SourceDataBufferList retValSDBL = new SourceDataBufferList(requestedChannels, solution.foundStart, maxNElements);

        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;

        if (zoomLevel > magicZoomLevel) {
            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                bufferDataStats.get(i).isPreSet = true;
            }

            int[] retBufferOffsets = new int[nChannels];
            for (SourceDataBufferList sdbl : inBufferLists) {
                // parallelBufferBuild picks the destination buffer, statistics and offset by each
                // buffer's tag, so tags are set on every list first.
                sdbl.setTags();
                // The offsets are shared across input lists, so each file's stripes land after the
                // previous file's.
                parallelBufferBuild(retValSDBL, bufferDataStats, zoomLevel, retBufferOffsets, sdbl, 0);
            }
            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).setCalcComplete(true);
            }
        }
        else {
            int[] retBufferOffsets = new int[nChannels];
            for (SourceDataBufferList sdbl : inBufferLists) {
                for (int idx = 0; idx < sdbl.bufferList.size(); idx++) {
                    SourceDataBuffer src = sdbl.bufferList.get(idx);
                    SourceDataBuffer dst = retValSDBL.bufferList.get(idx);

                    int len = src.getValidDataElementLen();
                    dst.setData(src.getDataDouble(), retBufferOffsets[idx], len);
                    retBufferOffsets[idx] += len;
                }
            }
            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                // The statistics cover the joined data, validNElements samples per channel.
                bufferDataStats.get(i).calcStats(false, retValSDBL.bufferList.get(i).getDataDouble(), validNElements[i]);
                bufferDataStats.get(i).isPreSet = true;
                bufferDataStats.get(i).setCalcComplete(true);
            }
        }

        for (int idx = 0; idx < retValSDBL.bufferList.size(); idx++) {
            SourceDataBuffer sdb = retValSDBL.bufferList.get(idx);
            sdb.setZoomLevel(zoomLevel);
            sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
            sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
            sdb.setAllowStretchToFill(allowStretchToFill);
            sdb.pixelStripeLength = 4; //max pixel data points
            sdb.dataPerPixelStripe = dataPerPixelStripe;
            sdb.setValidDataElementLen(validNElements[idx]);
            sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
            sdb.setStartRecNumber(solution.startCorrected);
            if (sdb.getStartRecNumber() < 0) {
                sdb.setStartRecNumber(0);
            }

            sdb.pixelStripeLength = 4; //max pixel data points
            sdb.dataPerPixelStripe = dataPerPixelStripe;
            sdb.setValidDataElementLen(validNElements[idx]);
            sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
            sdb.setStartRecNumber(solution.startCorrected);
            if (sdb.getStartRecNumber() < 0) {
                sdb.setStartRecNumber(0);
            }
            sdb.setEndRecNumber(solution.foundEnd);
            sdb.bufferDataStats = bufferDataStats.get(idx);
            ChannelInfoRecord cd = requestedChannels.get(idx);
            sdb.setChanelDefinition(cd);
            sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
            if (sdb.isMultiRate()) {
                sdb.setTimePerCount_nS(channelGroupData.channels.getFirst().getSampleTime_nS());
            } else {
                sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
            }
        }

        return retValSDBL;
    }

    /**
     * Reduces every buffer of one input list in parallel, with one PixelPerfectReduction per
     * buffer. Each task touches only the destination buffer, offset slot and statistics entry
     * picked by its tag, so tags must be distinct. They must also be below the list size plus
     * pprIndexOffset. Stripes are written four values at a time until the reduction returns null
     * or the offset reaches the destination's valid length.
     */
    public void parallelBufferBuild(SourceDataBufferList retVal, ArrayList<BufferDataStats> bufferDataStats, double zoom, int[] retBufferOffsets, SourceDataBufferList sdbl, int pprIndexOffset) {
    	// parallelStream here, with one PixelPerfectReduction per buffer so they can run in parallel
        List<PixelPerfectReduction> pprPersistent = new ArrayList<>();

        // provide enough PPRs to do one per channel per input SDBL
        while(sdbl.bufferList.size()+pprIndexOffset > pprPersistent.size()) {
            pprPersistent.add(new PixelPerfectReduction());
        }

        sdbl.bufferList.parallelStream().forEach(
            sdb -> {
        	    int localIdx = sdb.tag;
                int destlen = retVal.bufferList.get(localIdx).getValidDataElementLen();
        	    SourceDataBuffer destData = retVal.bufferList.get(localIdx);
        	    int destDataLength = destData.getNumberElements();
        	    
        	    PixelPerfectReduction ppr = pprPersistent.get(localIdx+pprIndexOffset);
                // The reduction is sized to the destination's element count and the zoom, and
                // accumulates into that channel's statistics.
                ppr.initialise(sdb, destDataLength, zoom, true, bufferDataStats.get(localIdx));
    			double[] pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
    			while (pixelStripe != null && retBufferOffsets[localIdx] < destlen) {
    				destData.setData(pixelStripe, retBufferOffsets[localIdx], 4); //always writes four...
    				retBufferOffsets[localIdx] += 4;
    				pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
    			}
        	}
        );
    }
    
    /**
     * Shuts down first, so reads and the file set stop before deletion. Files are closed and
     * deleted only when the archive path is known. CacheStats is a single shared instance, so
     * closing it affects every user of it.
     */
    public void deleteAll(){
        shutdown();
        if(fullArchivePath!=null){
            CacheStats.getInstance().close();
        	StreamFile.closeAndDeleteFiles(fullArchivePath);
        }
    }

    /**
     * Uses the group id as a position in the file set's list of indexed sets, so ids must match
     * list order.
     */
    protected StreamFileIndex getStreamFileIndex(int i) {
        IndexedFileSet indexedFileSet = fileSet.indexedFileSets.get(i);
        return indexedFileSet.getStreamFileIndex();
    }

    public StreamFileIndex getStreamFileIndex() {
        return streamFileIndex;
    }

    public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
        this.streamFileIndex = streamFileIndex;
    }

    /** The recording's folder, ending with a separator so that "data001" can be appended. */
    private String recordingDirPath() {
        // The fallback needs streamFileIndex to be set. For example a base folder "run1" becomes
        // "run1" plus a separator, then "data001" is appended.
        String recDirPath;
        if (fullArchivePath != null) {
            recDirPath = fullArchivePath;
        } else {
            recDirPath = this.streamFileIndex.directoryPath;
        }
        if (!recDirPath.endsWith(File.separator)) recDirPath += File.separator;
        return recDirPath;
    }

    /**
     *
     * @param cir  Channel Information Record for data group that the sparse data
     *             file is for
     * @return false if the sparse data directory could not be created, otherwise true
     */
    public boolean createSparseDataFileSource(ChannelInfoRecord cir) {
        String recDirPath = recordingDirPath();
        // Every user channel of a recording lives in this one "data001" folder.
        String sparseDataPath = recDirPath + "data001";

        boolean isNew = false;
        File f = new File(sparseDataPath);
        // A missing folder means this is the recording's first user channel: a new indexed file
        // set is created. Otherwise a sparse out file is added to the existing set. The only false
        // return is a failed mkdirs.
        if(!f.exists()){
            boolean makeOK = f.mkdirs();
            if (!makeOK) {
                return false;
            }
            isNew = true;
        }

        // The channel's own ids are set to its sorted group id, and its short name is set to its
        // full name.
        int cirGroupId = cir.getSortedGroupId();
        cir.setShortName(cir.getName());
        cir.setDeviceGroupId(cirGroupId);
        cir.maxTValue = Integer.MAX_VALUE;

        StreamHeaderBaseData.ChannelGroup userChannelGroup = null;
        ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = streamHeader.data.channelGroupList;
        // Looks for a header channel group with the same sorted id and appends a new one if there
        // is none. Either way the record is added to its full list.
        for(StreamHeaderBaseData.ChannelGroup channelGroup : channelGroupList) {
            int sortedGroupId = channelGroup.getSortedGroupId();
            if(sortedGroupId == cirGroupId) {
                userChannelGroup = channelGroup;
                break;
            }
        }
        if (userChannelGroup == null) {
            userChannelGroup = new StreamHeaderBaseData.ChannelGroup();
            userChannelGroup.groupId = cirGroupId;
            userChannelGroup.setSortedGroupId(cirGroupId);
            channelGroupList.add(userChannelGroup);
        }
        userChannelGroup.getDetailsFullList().add(cir);
        // The device-enabled list is set to the full list itself, which now includes the new
        // record.
        userChannelGroup.setDetailsDeviceEnabledList(userChannelGroup.getDetailsFullList());

        long cirSamplePeriods_nS;

        // The new period array has one slot per header group. It copies all but the last entry and
        // gives the last slot group 0's period: with 3 groups, entries 0 and 1 are kept and entry
        // 2 takes entry 0's value. If the group was found rather than appended, the count is
        // unchanged and the last existing period is replaced.
        if (streamHeader.isMultiRate()) {
            int n = channelGroupList.size();
            long[] samplePeriods_nS = new long[n];

            for (int i=0; i<n-1; i++) {
                samplePeriods_nS[i] = streamHeader.data.samplePeriods_nS[i];
            }

            samplePeriods_nS[n-1] = samplePeriods_nS[0];
            streamHeader.data.samplePeriods_nS = samplePeriods_nS;
            cirSamplePeriods_nS = samplePeriods_nS[(n-1)];
        } else {
            cirSamplePeriods_nS = streamHeader.getSamplePeriod_nS();
        }

        cir.setSampleTime_nS(cirSamplePeriods_nS);

        try {
            if (isNew) {
                //create a new index file set
                String fullBaseDir = recDirPath;
                String baseDataName = "data";
                String indexFileName = "data001";
                int groupId = cir.getSortedGroupId();
                Consumer<Integer> fileCreatedIncrementConsumer = null;
                // The new indexed set is named "data001" in the recording folder, carries the
                // channel's group id, and is appended after the existing sets. No file-created
                // callback is passed.
                IndexedFileSet indexFileSet = new IndexedFileSet(fullBaseDir, baseDataName, streamHeader, indexFileName, groupId, StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);
                fileSet.indexedFileSets.add(indexFileSet);

                long samplePeriod_nS = streamHeader.data.samplePeriod_nS;
                // Integer division truncates, so 1500 ns gives a 1 µs period.
                long samplePeriod_uS = samplePeriod_nS / 1000;

                List<ChannelInfoRecord> detailsList = new ArrayList<>();
                detailsList.add(cir);

                // A new header data group holding only this channel is appended to the header's
                // data groups.
                StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(samplePeriod_uS, detailsList);
                ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
                dataGroups.add(dataGroup);

                //get detail list position
                cir.dataPosition = 1;
            } else {
                // Looked up by group id as a list position, as in getStreamFileIndex(int).
                IndexedFileSet indexFileSet = fileSet.indexedFileSets.get(cirGroupId);

                File recDir = new File(recDirPath);
                QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
                File[] data001DataFiles = qpsIndexFiles.data001DataFiles();
                // The new file is numbered after the data files already in data001. With 2 there,
                // it gets index 2 and becomes the third file.
                int fileIndex = 0;
                if (data001DataFiles != null) {
                    fileIndex = data001DataFiles.length;
                }

                String fileBaseDir = sparseDataPath + File.separator;
                StreamOutFile streamOutFile = new SparseStreamOutFile(cir, fileBaseDir, "data001", fileIndex, 0);
                // Opened before it is added, so logValue only finds open files.
                streamOutFile.open();
                indexFileSet.getOutFiles().add(streamOutFile);

               //update header record for existing file
                StreamFileIndex streamFileIndex = indexFileSet.getStreamFileIndex();
                // An opened recording's index read a header of its own; its reads must find the
                // new channel in the header it is added to.
                streamFileIndex.header = streamHeader;

                RecordingMetaData recordingMetaData = streamFileIndex.getRecordingMetaData();
                int index = fileIndex;
                String group = cir.getGroup();
                String channel = cir.getChannel();
                String units = cir.getUnits();
                String usePrefix = String.valueOf(cir.isUsePrefixStr());
                String maxValue = String.valueOf(Integer.MAX_VALUE);
                ChannelDataType channelDataType = new ChannelDataType(DataType.DOUBLE);
                String dataType = channelDataType.dataTypeString();
                String storageType = ChannelRecord.SPARSE;

                //add a channel record for the user entry
                ChannelRecord channelRecord = new ChannelRecord(index, group, channel, units, usePrefix, maxValue, dataType, storageType);
                recordingMetaData.channelRecords.add(channelRecord);
                recordingMetaData.numChannelDescriptors++;
                // The index lists the new file at once, for reads and in the index file, which is
                // written as a live recording writes it.
                InternalIndexRecord indexRecord = streamFileIndex.firstIndexRecord;
                // copyOf extends the names array by one slot for the new file: 2 names with
                // fileIndex 2 give 3, the last being the new file. closeIndexRecord then writes
                // the updated record.
                String[] fileNames = Arrays.copyOf(indexRecord.getFileNameStrs(), fileIndex + 1);
                fileNames[fileIndex] = streamOutFile.fileName();
                indexRecord.fileIndexRecord.setFileNameStrs(fileNames);
                streamFileIndex.closeIndexRecord(indexRecord);

                //add to the last data group of the streamHeader
                ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
                // The channel joins the last header data group. Its position is the group's new
                // size, counted from 1.
                StreamDataGroup_V2 sparseDataGroup = dataGroups.getLast();
                sparseDataGroup.getDetailsList().add(cir);

                //get detail list position
                cir.dataPosition = sparseDataGroup.detailsList.size();
            }
        } catch(IOException exception) {
            LOGGER.error("Unexpected error", exception);
        }

        // Registered with the device channels on both the new and the existing path.
        getDeviceChannels().addInfoRecord(cir);

        return true;
    }

    //true if the group holds a user channel in the stream header or the file index header
    public boolean isUserGroup(String group) {
        // Group names match case-insensitively. The stream header is searched first and must be
        // set; the index header is searched only when an index exists.
        ArrayList<ChannelInfoRecord> CIRs = streamHeader.getAllDetailsList();
        for (ChannelInfoRecord cir : CIRs) {
            String cirGroup = cir.getGroup();
            if (cir.isUserChannel() && cirGroup.equalsIgnoreCase(group)) {
                return true;
            }
        }
        if (streamFileIndex != null) {
            StreamHeader_V2 header = streamFileIndex.header;
            CIRs = header.getAllDetailsList();

            for (ChannelInfoRecord cir : CIRs) {
                String cirGroup = cir.getGroup();
                if (cir.isUserChannel() && cirGroup.equalsIgnoreCase(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same search as isUserGroup, but the channel name must also match, case-insensitively.
     */
    public boolean isUserChannel(String group, String channel) {
        ArrayList<ChannelInfoRecord> CIRs = streamHeader.getAllDetailsList();
        for (ChannelInfoRecord cir : CIRs) {
            String cirGroup = cir.getGroup();
            String cirChannel = cir.getChannel();
            if (cir.isUserChannel() && cirGroup.equalsIgnoreCase(group) && cirChannel.equalsIgnoreCase(channel)) {
                return true;
            }
        }
        if (streamFileIndex != null) {
            StreamHeader_V2 header = streamFileIndex.header;
            CIRs = header.getAllDetailsList();

            for (ChannelInfoRecord cir : CIRs) {
                String cirGroup = cir.getGroup();
                String cirChannel = cir.getChannel();
                if (cir.isUserChannel() && cirGroup.equalsIgnoreCase(group) && cirChannel.equalsIgnoreCase(channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the indexed set named "data001", ignoring case, then the open sparse file for this
     * channel's group and channel. For a user channel of an opened recording, it opens that
     * channel's listed file and keeps it for later calls. It then writes the value at recNo. It
     * returns false when the set or file is missing or the open or write fails.
     */
    public boolean logValue(ChannelInfoRecord cir, long recNo, double value) {
        String group = cir.getGroup();
        String channel = cir.getChannel();
        IndexedFileSet sparseIndexedFileSet = null;

        List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();

        for (IndexedFileSet indexedFileSet : indexedFileSets) {
            String indexFileName = indexedFileSet.getIndexFileName();
            if (indexFileName.equalsIgnoreCase("data001")) {
                sparseIndexedFileSet = indexedFileSet;
                break;
            }
        }

        if (sparseIndexedFileSet == null) {
            return false;
        }

        List<StreamOutFile> outFiles = sparseIndexedFileSet.getOutFiles();

        SparseStreamOutFile sparseStreamOutFile = null;
        for (StreamOutFile outFile : outFiles) {
            // Only sparse out files are considered, matched on group and channel.
            if (outFile instanceof SparseStreamOutFile candidate) {
                if (candidate.getchannelInfoRecord().isSameGroupChannel(cir)) {
                    sparseStreamOutFile = candidate;
                    break;
                }
            }
        }

        // a user signal of an opened recording: its file, listed in the index, takes the values from its end
        ChannelRecord channelRecord = sparseStreamOutFile == null
                ? sparseIndexedFileSet.getStreamFileIndex().getRecordingMetaData().groupChannelChannelRecord(group, channel) : null;
        if (channelRecord != null) {
            sparseStreamOutFile = new SparseStreamOutFile(cir, recordingDirPath() + "data001" + File.separator, "data001", channelRecord.index, 0);
            try {
                sparseStreamOutFile.open();
                // Added to the set's out files, so the next value for this channel finds the open
                // file directly.
                outFiles.add(sparseStreamOutFile);
            } catch (IOException exception) {
                LOGGER.error("Cannot open the sparse data file {}", sparseStreamOutFile.file(), exception);
                return false;
            }
        }

        if (sparseStreamOutFile == null) {
            // a sparse data file should be added for every user signal during creation
            LOGGER.error("No sparse data file for (group,channel) = ({},{})", group, channel);
            return false;
        }

        try {
            sparseStreamOutFile.write(recNo, value);
        } catch(IOException exception) {
            String msg = "Error writing sparse data record (recNum,value) = (" + recNo + ","
                         + value + ") for (group,channel) = ("  + group + "," + channel + ")";
            LOGGER.error(msg);
            return false;
        }

        // The channel's most recent value and record are updated only after a successful write.
        cir.setMostRecentNewValue(value);
        cir.updateMostRecentValue();
        cir.setMostRecentRecNo(recNo);

        return true;
    }
}
