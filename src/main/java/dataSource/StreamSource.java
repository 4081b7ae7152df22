/*
 * Records a device's data stream to disk, or opens an existing recording for reading, and serves
 * both through the same command and view methods. For a live stream, initiateStream sends the
 * start command and then starts a state-machine thread. That thread waits for the stream header,
 * creates the read-write FileSource and a writer thread, and then keeps pulling data buffers. It
 * turns each buffer into a group list and puts it on a queue, where the writer thread takes it,
 * writes it and reports bytes, time and rate. When the device reports it has stopped, or the
 * server connection drops, the state-machine thread flushes the recording and shuts down the
 * writer. For an archive, the constructors open a FileSource and rebuild the channel list from it,
 * and views are then created on that FileSource.
 */
package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.IndexedFileSet;

import IOCommand.CmdStruct;

import application.QPSFile;
import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationRecords;
import application.userMessages.UserMessageDialog;

import dataSource.buffers.SourceDataBufferList;

import norroRen.DeviceInfoBase;

import devices.IFStreamStartOptions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

import utils.javafx.QAnimationTimer;
import utils.stats.CacheStats;
import utils.stats.StatsTimelineCacheLive;

@SuppressWarnings({"unused", "UnusedReturnValue","WeakerAccess"})
public class StreamSource extends Source  {

    // Finds the buffered-stripe count in a stream status line, in any letter case and with any
    // horizontal spacing. For example, "Stripes Buffered: 3 of 10" gives the named group "stripes"
    // the value 3, and the second number is not read.
    private static final Pattern STRIPE_COUNT_PATTERN = Pattern.compile("Stripes Buffered:\\h*(?<stripes>\\d+)\\h*of\\h*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamSource.class);

    // Holds the live device connection and is set only by the live constructor, so the command
    // methods use it only when isLiveMode is true.
    public LiveSource liveSource = null;
    // The recording written during a live stream or opened from an archive; views, record numbers,
    // file paths and user channels are all read through it.
    private FileSource rwFileSource = null;

    // Set by the writer threads after each write: the group writer stores 1, and the single-group
    // writer stores the valid element length of the list's first buffer.
    public AtomicInteger lastWriteRecordSize = new AtomicInteger(0);
    // Total bytes written, or the archive's size when opened from a file; writer threads add to
    // it, and clearStreamData resets it to zero.
    private final AtomicLong streamSize = new AtomicLong(0);
    // A copy of streamSize for JavaFX bindings, refreshed only by the timer started in initFXSync;
    // it stays at -1 until that timer first runs.
    public LongProperty streamSizeFXSynced = new SimpleLongProperty(-1);
    private volatile boolean isValid = false;

    public LinkedBlockingQueue<SourceDataBufferList> dataToFileQ = null;
    public LinkedBlockingQueue<SourceDataGroupList> groupDataToFileQ = null;
    // True until the first pass of the RUNNING state has logged its message, and set back to true
    // when the state-machine thread ends, so every new stream logs its first sample again.
    private boolean streamSampleReceived = true;
    private final List<StreamSourceView> viewList = new LinkedList<>();
    // The three consumers start as no-op lambdas, so the writer threads can call them without null
    // checks even when no listener has been set.
    private Consumer<Long> writeNanoTimeConsumer = (s) -> {};
    private Consumer<Long> diskBytesWrittenConsumer = (s) -> {};
    private Consumer<Double> rateConsumer = (s) -> {};
    // When set, live start, stop, terminate, query, header and data commands go to this delegate
    // instead of liveSource.
    private OverridingStreamDelegate overridingStreamDelegate = null;
    private DeviceStreamValidationRecords deviceStreamValidationRecords;
    // Makes the validation records get attached to the channels only once per stream, on the first
    // grouped buffer that arrives while validation records are set.
    private volatile boolean isValidationSetup = false;
    private QAnimationTimer fxSyncTimer;
    // Counts the extra read passes made after the device reports stopped but still has stripes
    // buffered; it is reset to zero at the start of each state-machine thread.
    private int postStopStripeReadAttempts = 0;

    public StreamSource(DeviceInfoBase deviceDetails, DeviceChannels devChannels,
                        QISIOServer serverConnection, String device, StreamRecordModes streamMode) {
        super(devChannels);
        // The live source builds its own stream header, and this object shares that reference
        // until saveHeaderFromCmd replaces it.
        liveSource = new LiveSource(getDeviceChannels(), serverConnection, device);
        isLiveMode = true;
        isLiveConnection = true;
        setStreamRecordMode(streamMode);
        streamHeader = liveSource.streamHeader;
        setDeviceDetails(deviceDetails);
        // A live source counts as valid only if the device answered its identity command well; it
        // is set valid again when the header is read.
        setValid(deviceDetails.isIdnCommandGoodReply());
    }

    public StreamSource(DeviceChannels devChannels, String archiveName) throws IOException {
        super(devChannels);
        // createFileSource also replaces streamHeader and rebuilds the channel list, so the header
        // is assigned again from the file source after it returns.
        setRwFileSource(createFileSource(archiveName, getDeviceChannels()));
        isLiveMode = false;
        isLiveConnection = false;
        setStreamRecordMode(StreamRecordModes.NONE);
        streamHeader = getRwFileSource().streamHeader;
        // For an archive the size is known at once, so no writer thread is needed to fill
        // streamSize.
        streamSize.set(getRwFileSource().getSourceSize());
        setValid(true);

    }

    // Builds the same archive-backed source as the constructor that takes a name, using the path
    // of the given file.
    public StreamSource(DeviceChannels devChannels, String device, File archive) throws IOException {
        super(devChannels);
        setRwFileSource(createFileSource(archive.getPath(), getDeviceChannels()));
        isLiveMode = false;
        isLiveConnection = false;
        setStreamRecordMode(StreamRecordModes.NONE);
        streamHeader = getRwFileSource().streamHeader;
        streamSize.set(getRwFileSource().getSourceSize());
        setValid(true);
    }

    // Also tells the live source to expect header version "V3", so it must be called after the
    // live constructor has created liveSource.
    public void setOverridingStreamDelegate(OverridingStreamDelegate overridingStreamDelegate) {
        this.overridingStreamDelegate = overridingStreamDelegate;
        liveSource.setExpectedHeaderVersion("V3");
    }

    public void setWriteNanoTimeConsumer(Consumer<Long> writeNanoTimeConsumer) {
        this.writeNanoTimeConsumer = writeNanoTimeConsumer;
    }

    public void setDiskBytesWrittenConsumer(Consumer<Long> diskBytesWrittenConsumer) {
        this.diskBytesWrittenConsumer = diskBytesWrittenConsumer;
    }

    public void setRateConsumer(Consumer<Double> rateConsumer) {
        this.rateConsumer = rateConsumer;
    }

    public void setFileCreatedIncrementConsumer(Consumer<Integer> fileCreatedIncrementConsumer) {
        this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;
    }

    private AtomicReference<OnDataAvailableEventListener> dataAvailableEvent = new AtomicReference<>(null);
    public OnDataAvailableEventListener getDataAvailableEvent() {
        return dataAvailableEvent.get();
    }
    public void setDataAvailableEvent(OnDataAvailableEventListener dataAvailableEvent) {
        this.dataAvailableEvent.set(dataAvailableEvent);
    }

    // Any earlier timer is stopped first, so only one timer copies the size at a time. The writer
    // threads change only the atomic streamSize, and each timer update copies it into
    // streamSizeFXSynced.
    public void initFXSync() {
        if (fxSyncTimer != null) {
            fxSyncTimer.stop();
        }
        fxSyncTimer = new QAnimationTimer(0.1) {
            @Override
            public void handleUpdate(long nowNS) {
                streamSizeFXSynced.set(streamSize.get());
            }
        };
        fxSyncTimer.start();
    }

    public long getFirstRecordNumber() {
        return getRwFileSource().getFirstRecordNumber();
    }

    public long getLastRecordNumber() {
        return getRwFileSource().getLastRecordNumber();
    }

    // Creates a view over the current recording at the given zoom level and adds it to viewList,
    // so shutdownAllViews and setDeleteOnClose reach it later. It returns null and logs the error
    // if the view cannot be built.
    public StreamSourceView createView(int zoomLevel) {
        boolean deleteOnClose = false;
        try {
            // Only a live preview stream asks its views to delete the recording on close; archives
            // and other live record modes keep their files.
            if (isLiveConnection && getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) {
                deleteOnClose = true;
            }
            StreamSourceView streamSourceView = new StreamSourceView(getDeviceChannels(), getRwFileSource(), zoomLevel, deleteOnClose, isLiveConnection);
            viewList.add(streamSourceView);
            return streamSourceView;
        } catch (Exception e) {
            LOGGER.error("Failed to create StreamView", e);
            return null;
        }
    }

    // Creates a view that is not tied to a recording, with the same delete-on-close rule as the
    // zoomed view, and adds it to viewList.
    public StreamSourceView createView() {
        boolean deleteOnClose = false;
        if (isLiveConnection && getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) {
            deleteOnClose = true;
        }
        StreamSourceView streamSourceView = new StreamSourceView(deleteOnClose);
        viewList.add(streamSourceView);
        return streamSourceView;
    }

    // Stops the size timer as well, then shuts down every view and empties the list so the views
    // are not shut down again by later calls.
    public void shutdownAllViews() {
        if (fxSyncTimer != null) {
            fxSyncTimer.stop();
        }
        viewList.forEach(StreamSourceView::shutdown);
        viewList.clear();
    }
    public void setDeleteOnClose(boolean deleteOnClose) {
        for (StreamSourceView ssv : viewList) {
            ssv.setDeleteOnClose(deleteOnClose);
        }
    }

    private Thread fileDataWriteTaskSingleGroup = null;
    private Thread fileDataWriteTaskGroup = null ;
    // Static, so it numbers the threads of every instance; each new writer or state-machine thread
    // takes the next value for its name.
    private static int threadNumber = 0;

    // Starts one writer thread for each queue that exists; the state machine creates only
    // groupDataToFileQ, so on that path only the group writer starts.
    private void createFileDataWriteTask() {
        if (dataToFileQ != null) {
            createSingleGroupFileDataWriteTask();
        }
        if (groupDataToFileQ != null) {
            createGroupFileDataWriteTask();
        }
    }
    // Writer loop for grouped data: it blocks on the queue until a list arrives. A list flagged as
    // a shutdown list ends the loop without being written. If no file source exists, the list is
    // taken but not written.
    public void createGroupFileDataWriteTask() {
        fileDataWriteTaskGroup = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean terminateThread = false;
                while(!terminateThread) {
                    try {
                        SourceDataGroupList dataBufferGroupList = groupDataToFileQ.take();
                        if (dataBufferGroupList.isShutdownList()) {
                            terminateThread = true;
                            continue;
                        }

                        if (rwFileSource != null) {
                            // write data file
                            long startTimeNanos = System.nanoTime();
                            // Times the write and reports bytes and nanoseconds for every list. A
                            // rate is reported only when bytes were written: for example,
                            // 1,000,000 bytes in 2,000,000 ns is 0.002 s, giving a rate of
                            // 500,000,000 bytes per second. A zero time reports NaN instead of
                            // dividing by zero.
                            long bytesWritten = rwFileSource.writeDataList(dataBufferGroupList);
                            long endTimeNanos = System.nanoTime();
                            StreamSource.this.diskBytesWrittenConsumer.accept(bytesWritten);
                            long timeNanos = endTimeNanos - startTimeNanos;
                            StreamSource.this.writeNanoTimeConsumer.accept(timeNanos);
                            if (bytesWritten > 0) {
                                if (timeNanos != 0) {
                                    double seconds = (double)timeNanos / 1e9;
                                    double writeRate = bytesWritten / seconds;
                                    StreamSource.this.rateConsumer.accept(writeRate);
                                }
                                else {
                                    StreamSource.this.rateConsumer.accept(Double.NaN);
                                }
                            }
                            streamSize.set(streamSize.get() + bytesWritten);
                            lastWriteRecordSize.set(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, "FDataWriteG-" + Integer.toString(threadNumber++));

        fileDataWriteTaskGroup.start();
    }
    // Writer loop for ungrouped buffer lists. A list whose bufferList is empty ends the loop.
    // Every list, written or not, is passed to returnToQ afterwards.
    public void createSingleGroupFileDataWriteTask() {
        fileDataWriteTaskSingleGroup = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean terminateThread = false;
                while(!terminateThread) {
                    try {
                        SourceDataBufferList dataBufferList = dataToFileQ.take();
                        if (dataBufferList.bufferList.isEmpty()){
                            terminateThread = true;
                        }
                        else {
                            if (getRwFileSource() != null) {
                                // write data file
                                long startTimeNanos = System.nanoTime();
                                long bytesWritten = getRwFileSource().writeDataList(dataBufferList);
                                long endTimeNanos = System.nanoTime();
                                StreamSource.this.diskBytesWrittenConsumer.accept(bytesWritten);
                                long timeNanos = endTimeNanos - startTimeNanos;
                                StreamSource.this.writeNanoTimeConsumer.accept(timeNanos);
                                if (bytesWritten > 0) {
                                    if (timeNanos != 0) {
                                        double seconds = (double)timeNanos / 1e9;
                                        double writeRate = bytesWritten / seconds;
                                        StreamSource.this.rateConsumer.accept(writeRate);
                                    }
                                    else {
                                        StreamSource.this.rateConsumer.accept(Double.NaN);
                                    }
                                }
                                streamSize.set(streamSize.get() + bytesWritten);
                                // Reads the first buffer of the list, which the empty check above
                                // ensures exists.
                                lastWriteRecordSize.set(dataBufferList.getSourceDataBuffer(0).getValidDataElementLen());
                            }

                        }
                        dataBufferList.returnToQ();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, "FDataWriteS-" + Integer.toString(threadNumber++));

        fileDataWriteTaskSingleGroup.start();
    }

    // Puts a shutdown marker on each queue that exists and waits for its writer thread to finish.
    // Because the markers go in after any queued data, every earlier list is written before the
    // writer stops. The writer thread for a queue must already have been started, or join is
    // called on null.
    private void terminate_FileDataInTask() {
        if (groupDataToFileQ != null) {
            // The shutdown list is built from the current header's group list, so streamHeader
            // must be set by this point.
            SourceDataGroupList closeIt = SourceDataGroupList.newShutdownBuffer(streamHeader.getGroupList());
            groupDataToFileQ.add(closeIt);
            try {
                fileDataWriteTaskGroup.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (dataToFileQ != null) {
            SourceDataBufferList closeIt = SourceDataBufferList.newShutdownBuffer();
            dataToFileQ.add(closeIt);
            try {
                fileDataWriteTaskSingleGroup.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Creates a recording for a live stream and then adopts the channel list that the new
    // FileSource reports, replacing the one this source held.
    private FileSource createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String recordingPath, String recordingName, String deviceUser, ArrayList<StreamHeaderBaseData.ChannelGroup> groupList, DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceUser, deviceInfoBase, fileCreatedIncrementConsumer);
        setDeviceChannels(retVal.getDeviceChannels());
        return retVal;
    }

    // Same as the overload above, but passes no device info to the FileSource; the channel-record
    // list parameter is not passed on.
    private FileSource createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String recordingPath, String recordingName, String deviceUser, ArrayList<ChannelInfoRecord> deviceChannelsList, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceUser, null, fileCreatedIncrementConsumer);
        setDeviceChannels(retVal.getDeviceChannels());
        return retVal;
    }

    // Opens an existing archive. The header and channel list are taken from the archive, so
    // callers read them back from this object afterwards.
    private FileSource createFileSource(String fullArchivePath, DeviceChannels deviceChannels) throws IOException {
        FileSource retVal = new FileSource(fullArchivePath, deviceChannels, isLiveConnection);
        streamHeader = retVal.streamHeader;
        initFromFileSource(retVal);
        return retVal;
    }

    // The channel list is cleared and rebuilt from the data groups of the first indexed file set,
    // leaving out a device group recorded with no records (unticked in Record Channels).
    // get(0) throws if there is none.
    private void initFromFileSource(FileSource fileSource) {
        getDeviceChannels().clear();
        IndexedFileSet ifs = fileSource.fileSet.indexedFileSets.get(0);
        int group = 0;
        for (StreamDataGroup_V2 dg : ifs.getStreamHeader().getDataGroups()) {
            // The data-group loop counter is also used as an index into indexedFileSets, so the
            // file set at each position is read as belonging to the data group at that position. A
            // group with a positive record count keeps all its channels, and any other group keeps
            // only its user channels.
            boolean recorded = fileSource.fileSet.indexedFileSets.get(group++).getStreamFileIndex().getNoRecords() > 0;
            for (ChannelInfoRecord ci : dg.detailsList) {
                if (recorded || ci.isUserChannel()) getDeviceChannels().addInfoRecord(ci);
            }
        }

    }

    private final StringProperty streamStateStr = new SimpleStringProperty();
    public StringProperty getStreamStateStrProperty() { return streamStateStr; }

    private final ObjectProperty<StreamStates> streamState = new SimpleObjectProperty<>(StreamStates.STOPPED);
    public ObjectProperty<StreamStates> getStreamStateProperty() { return streamState; }

    // Runs one step per call from the state-machine thread. STOPPED moves to WAITHEADER.
    // WAITHEADER asks for the header each step until it parses, then starts the recording and the
    // writer and moves to HEADERREAD. HEADERREAD marks the source valid and moves to RUNNING, and
    // RUNNING reads one data buffer per step. Any step that gets nothing useful sets queryStream,
    // and the status query after the switch decides whether to stop.
    private void streamStateMachine() {
        CmdStruct cmd = null;
        String firstLine = "";
        int bytesWritten;
        boolean queryStream = false;
        switch (streamState.get()) {
            case STOPPED: {
                streamStateStr.set("Await Header");
                streamState.set(StreamStates.WAITHEADER);
                break;
            }

            case WAITHEADER: {
                queryStream = true;
                cmd = cmdReadStreamHeader();
                // A header reply needs at least two lines, and a first line containing "Header Not
                // Available" leaves the state at WAITHEADER so the next step asks again.
                if (cmd.response.size() >= 2) {
                    if (!cmd.response.get(0).contains("Header Not Available")) {
                        if (saveHeaderFromCmd(cmd.response)) {
                            queryStream = false;
                            streamStateStr.set("Running");
                            try {
                                // The queue is created before the writer thread starts, because
                                // createFileDataWriteTask starts only writers whose queue is
                                // non-null. If the recording cannot be created, the error is
                                // logged and the state still advances to HEADERREAD.
                                groupDataToFileQ = new LinkedBlockingQueue<>();
                                startDataSource(getRecordingPath(), getRecordingName(), streamHeader.getGroupList(), getDeviceDetails(), fileCreatedIncrementConsumer);
                                createFileDataWriteTask();
                            } catch (IOException e) {
                                LOGGER.error("Failed to start data source", e);
                            }
                            streamState.set(StreamStates.HEADERREAD);
                        }
                    }
                }
                LOGGER.info("Waiting for streaming header");
                break;
            }
            case HEADERREAD: {
                setValid(true);
                streamState.set(StreamStates.RUNNING);
                LOGGER.info("Streaming header read");
                break;
            }
            case RUNNING: {
                cmd = cmdReadStreamData();
                if (cmd.bBuffer != null) {
                    ByteBuffer bBuf = cmd.bBuffer;
                    // The first int is read in the buffer's current order. Any value other than 5
                    // causes a rewind and a second read in little-endian order, so the switch
                    // always sees that second read. From then on the buffer stays little-endian
                    // for the rest of the parse.
                    int headerLength = bBuf.getInt();
                    if (headerLength != 5) {
                        // try other endian
                        bBuf.rewind();
                        bBuf.order(ByteOrder.LITTLE_ENDIAN);
                        headerLength = bBuf.getInt();
                    }
                    // A length of 5 selects the grouped parser and 4 selects the single-group
                    // parser; any other value logs the length and asks for the stream status
                    // instead. Either parser returning 0 also asks for the status.
                    switch (headerLength) {
                        case 5:
                             bytesWritten = momStreamBufferToFile(bBuf);
                             if (bytesWritten == 0) {
                                LOGGER.debug("No data received from stream, will query stream state");
                                queryStream = true;
                            }
                            break;
                        case 4:
                            bytesWritten = ppmStreamBufferToFile(bBuf, headerLength);
                            if (bytesWritten == 0) {
                                LOGGER.debug("No data received from stream, will query stream state");
                                queryStream = true;
                            }
                            break;
                        default:
                            LOGGER.debug("Unexpected stream header length: {}", headerLength);
                            queryStream = true;
                            break;
                    }

                }
                else {
                    LOGGER.debug("No data received from stream, will query stream state");
                    queryStream = true;
                }
                if (streamSampleReceived) {
                    LOGGER.debug("First streaming sample received");
                    streamSampleReceived = false;
                }
                break;
            }
            case STOPPING: {
                LOGGER.info("Streaming is stopping");
                // do nothing - wait for cmd
                break;
            }
            default:
                break;
        }

        // The status query is only trusted when it returns at least two lines. A first line
        // containing "stopped:" in any case ends the stream, after a check for buffered stripes. A
        // first line ending in "no longer valid" ends it as a connection failure.
        if (queryStream) {
            cmd = cmdQueryStream();
            if (cmd.response.size() >= 2) {
                firstLine = cmd.response.getFirst();
                if (firstLine.toLowerCase().contains("stopped:")) {
                    boolean stripesStillBuffered = cmd.response.stream()
                            .map(String::trim)
                            .anyMatch(line -> {
                                Matcher matcher = STRIPE_COUNT_PATTERN.matcher(line);
                                if (matcher.find()) {
                                    int stripesBuffered = Integer.parseInt(matcher.group("stripes"));
                                    return stripesBuffered > 0;
                                }

                                return false;
                            });

                    // Before we say we're stopped, make sure we've read all the remaining stripes
                    if (stripesStillBuffered && postStopStripeReadAttempts < 20) {
                        LOGGER.info("Stream stopped but there are still stripes buffered, continuing to read until all stripes are processed");
                        postStopStripeReadAttempts++;

                        // Continue reading
                        return;
                    }

                    streamStateStr.set(firstLine);
                    streamState.set(StreamStates.STOPPED);
                    terminate_StreamStateMachineTask = true;
                    // A stop with any reason other than "stopped: user" is shown to the user as an
                    // error. The message is the first line followed by each later line except a
                    // bare ">", each on its own line.
                    if (!firstLine.equalsIgnoreCase("stopped: user")) {
                        String msg = firstLine;
                        for (int i = 1; i < cmd.response.size(); i++) {
                            String cmdResponse = cmd.response.get(i);
                            if (!cmdResponse.equals(">")) {
                                msg = msg + "\n";
                                msg = msg + cmdResponse;
                            }
                        }
                        UserMessageDialog.showError("Stream Status", msg);
                    }
                }
                else if (firstLine.toLowerCase().endsWith("no longer valid")) {
                    String headerText = "Stopped: Device Connection Fail";
                    UserMessageDialog.showError(headerText, firstLine);
                    streamStateStr.set(headerText);
                    firstLine = headerText;
                    streamState.set(StreamStates.STOPPED);
                    terminate_StreamStateMachineTask = true;
                }
            }
        }
    }

    // Parses one grouped buffer. It reads a size word, one stripe count per device group id from 0
    // up to the highest id, and then the sample data. The data is copied into a new group list,
    // queued for the writer, passed to the data-available listener and cached for stats. It
    // returns 1 when a list is queued and 0 when the buffer is empty.
    private int momStreamBufferToFile(ByteBuffer bBuf) {
        // One count is read for each id from 0 through the highest, so a highest id of 2 reads
        // three counts even if some ids have no group.
        int deviceGroupCount = streamHeader.getHighestDeviceGroupId() + 1;
        int[] groupStripes = new int[deviceGroupCount];

        long startRecordNum = -999;
        if (!bBuf.hasRemaining()) {
            LOGGER.trace("No data in stream buffer");
            return 0;
        }

        // The size is framed big endian, as QISSocketConnection reads it, whatever the data's order.
        ByteOrder dataOrder = bBuf.order();
        // The order is switched to big-endian just for the size word and then put back, so the
        // counts and data after it are read in the order found by the caller.
        int bufferSizeBytes = bBuf.order(ByteOrder.BIG_ENDIAN).getInt(); // datafile group preamble
        bBuf.order(dataOrder);
        if (bufferSizeBytes == 8) {
            // empty buffer - nothing available in stream or cache
            LOGGER.trace("No data past preamble in stream buffer");
            return 0;
        }

        // get group stripes
        for (int i = 0; i < groupStripes.length; i++) {
            int groupStripeCount = bBuf.getInt();
            // convert from deviceGroupId to sorted fileGroupId
            int groupStripesIdx = 0;
            // Each count is stored at the sorted position of the group with that device id. If no
            // group has the id, the index stays 0 and the count is written at position 0.
            for (StreamHeaderBaseData.ChannelGroup cg : streamHeader.getGroupList()) {
                if (cg.groupId == i) {
                    groupStripesIdx = cg.getSortedGroupId();
                    break;
                }
            }
            groupStripes[groupStripesIdx] = groupStripeCount;
        }

        ArrayList<StreamHeaderBaseData.ChannelGroup> deviceGroupList = streamHeader.deviceGroupList();
        // The group list is built with a start record of -999.
        SourceDataGroupList sourceDataGroupList = new SourceDataGroupList(deviceGroupList, startRecordNum, groupStripes);

        // Validation records are given to every channel together with the number of digital
        // channels, once per stream; the flag stops this from repeating on later buffers.
        if (deviceStreamValidationRecords != null && !isValidationSetup) {
            int digitalChannelsCount = (int) getDeviceChannels().stream().filter(ChannelInfoRecord::isDigital).count();
            getDeviceChannels().forEach(channelInfoRecord -> channelInfoRecord.setDeviceStreamValidationRecords(deviceStreamValidationRecords, digitalChannelsCount));
            isValidationSetup = true;
        }
        sourceDataGroupList.copyFromByteBuffer(bBuf, -1, deviceGroupCount);
        groupDataToFileQ.add(sourceDataGroupList);
        // The listener is read once into a local variable, so a listener cleared by another thread
        // during this call is not dereferenced after the null check.
        OnDataAvailableEventListener safeReference = getDataAvailableEvent();
        if (safeReference != null) {
            safeReference.onDataAvailableEventListener(sourceDataGroupList);
        }
        cacheStatsTimeline(sourceDataGroupList);
        return 1;
    }

    // Parses a single-group buffer: it skips one int, then reads the stripe count and the starting
    // record number. Only a positive count builds a one-group list, for example {3} for three
    // stripes, copies the data and queues it. The count is returned, so zero or less tells the
    // state machine to query the stream.
    public int ppmStreamBufferToFile(ByteBuffer bBuf, int headerLength) {
        bBuf.getInt();  // skip leading word
        int numStripes = bBuf.getInt();
        int startRecordNum = bBuf.getInt();
        int retVal = numStripes;
        if (retVal > 0) {
            int[] groupStripes = new int[]{numStripes};
            SourceDataGroupList sourceDataGroupList = new SourceDataGroupList(streamHeader.getGroupList(), startRecordNum, groupStripes);
            sourceDataGroupList.copyFromByteBuffer(bBuf, 0, 1);
            groupDataToFileQ.add(sourceDataGroupList);
        }

        return retVal;
    }

    private Thread streamStateMachineTask = null;
    // Public and shared between threads: the state machine sets it when the device stops or the
    // connection drops, and terminateStream sets it to end the loop. The thread clears it again on
    // exit so a later stream can run.
    public boolean terminate_StreamStateMachineTask = false;
    private DeviceChannels debugDeviceChannels;
    private String recordingName;
    private String recordingPath;

    // The thread resets the stripe retry count and starts from STOPPED, then steps the state
    // machine until told to end. It pauses 20 ms between steps only once a header with a sample
    // period of at least 1 ms is known. It also ends if the server reports it is no longer
    // connected.
    private void createStreamStateMachineTask() {

        streamStateMachineTask = new Thread(new Runnable() {

            @Override
            public void run() {
                postStopStripeReadAttempts = 0;
                streamState.set(StreamStates.STOPPED);

                while (!terminate_StreamStateMachineTask){
                    streamStateMachine();
                    if (streamHeader != null && streamHeader.getSamplePeriod_mS() >= 1) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            terminate_StreamStateMachineTask = true;
                        }
                    }
                    if (!QISManager.getInstance().isServerConnected()) {
                        LOGGER.info("QIS connection lost - terminating");
                        terminate_StreamStateMachineTask = true;
                    }
                }
                // On exit, a recording that exists gets its save time recorded and is flushed
                // before the writer is shut down, so queued data is written before the source is
                // marked invalid.
                streamState.set(StreamStates.STOPPED);
                terminate_StreamStateMachineTask = false;
                if (getRwFileSource() != null) {
                    recordSaveDateTime();
                    getRwFileSource().flush();
                    terminate_FileDataInTask();
                }
                setValid(false);
                streamSampleReceived = true;
                LOGGER.info("Streaming complete");
            }
        }, "SSMTask-" + threadNumber++);

        streamStateMachineTask.start();
    }

    // Does nothing unless the live stats timeline cache is enabled.
    private void cacheStatsTimeline(SourceDataGroupList sourceDataGroupList) {
        StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();
        if (!statsTimelineCacheLive.isEnabled()) {
            return;
        }
        statsTimelineCacheLive.cache(sourceDataGroupList);
    }

    // Writes the save record only when the recording directory holds exactly one file accepted by
    // QPSFile.endsWithExt. A directory that cannot be listed, or that holds zero or several such
    // files, is skipped, and a failed write is ignored.
    private void recordSaveDateTime() {
        DeviceInfoBase deviceInfoBase = getRwFileSource().fileSet.getDeviceDetails();
        String fullBaseDir = getRwFileSource().fileSet.fullBaseDir;
        File fullBaseDirFile = new File(fullBaseDir);
        File[] dirFiles = fullBaseDirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return QPSFile.endsWithExt(file);
            }
        });
        if (dirFiles == null || dirFiles.length != 1) {
            return;
        }
        File fileSetId = new File(dirFiles[0].getAbsolutePath());
        try {
            deviceInfoBase.writeFileSetIdSaved(fileSetId);
        } catch (IOException ignored) {
        }
    }

    // The path, name and record mode are stored first, because the state machine reads them later
    // when it creates the recording. The start options are then applied and the bit count is set
    // before the start command is sent. The state-machine thread starts only if the start command
    // succeeds, which is also the only case that returns true.
    public boolean initiateStream(String recordingPath, String recordingName, DeviceChannels deviceChannelsRef, StreamRecordModes streamMode, IFStreamStartOptions ssOptions) {
        boolean retVal = false;
        setRecordingPath(recordingPath);
        setRecordingName(recordingName);
        setStreamRecordMode(streamMode);
        if (ssOptions != null) {
            ssOptions.sendOptionsTo(this);
        }
        cmdSetBitCount();
        debugDeviceChannels = deviceChannelsRef;
        if (cmdStartStream()) {
            createStreamStateMachineTask();
            retVal = true;
        }
        return retVal;
    }

    private String getRecordingName() {
        return recordingName;
    }
    private void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    private String getRecordingPath() {
        return recordingPath;
    }
    private void setRecordingPath(String recordingPath) {
        this.recordingPath = recordingPath;
    }

    // If the terminate command fails, a stop command is sent instead and the method returns
    // without waiting for the thread. Otherwise the thread is told to end and joined, and the flag
    // is then cleared for the next stream.
    public void terminateStream() {
        if (!cmdTerminateStream()) {
            cmdStopStream();
            return;
        }
        if (streamStateMachineTask != null) {
            terminate_StreamStateMachineTask = true;
            try {
                streamStateMachineTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            terminate_StreamStateMachineTask = false;
        }
        streamStateMachineTask = null;
    }

    public String buildFilePath(String fileName) {
        return getLiveFileBasePath() + fileName;
    }

    // Both path getters read the current recording, so they need one to be set.
    public String getLiveFileBasePath() {
        return getRwFileSource().fullArchivePath;
    }

    public String getArchiveFileBasePath() {
        return getRwFileSource().getStreamFileIndex().directoryPath;
    }

    public long getSamplePeriod_nS () {
        return getRwFileSource().fileSet.getStreamFileIndex().header.getSamplePeriod_nS();
    }

    // For a live source, a stream not yet stopped is terminated. The state-machine thread is then
    // joined, because it may still be saving. The interrupt flag is restored if that wait is
    // interrupted. The recording is then shut down and cleared, and every view is shut down.
    @Override
    public void shutdown() {
        if (isLiveMode) {
            if (streamState.get() != StreamStates.STOPPED) {
                terminateStream();
            }
            // A stream reported stopped may still be saving its recording (save time, flush, writer).
            Thread task = streamStateMachineTask;
            if (task != null) {
                try {
                    task.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            liveSource.shutdown();
            terminate_FileDataInTask();
        }
        if (getRwFileSource() != null) {
            getRwFileSource().shutdown();
            setRwFileSource(null);
        }
        if (viewList != null) {
            for (StreamSourceView ssv : viewList) {
                ssv.shutdown();
            }
        }
    }

    // The command methods act only in live mode. The stream commands send to the overriding
    // delegate when one is set, and otherwise to liveSource. In file mode they return false, an
    // empty CmdStruct or null.
    @Override
    public String cmdSetStreamModePower(String param) {
        if (isLiveMode) {
            return liveSource.cmdSetStreamModePower(param);
        }
        return null;
    }

    @Override
    public boolean cmdStartStream() {
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdStartStream();
            }
            return liveSource.cmdStartStream();
        }
        return false;
    }

    @Override
    public boolean cmdStopStream() {
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdStopStream();
            }

            return liveSource.cmdStopStream();
        }
        return false;
    }

    @Override
    public boolean cmdTerminateStream() {
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdTerminateStream();
            }
            return liveSource.cmdTerminateStream();
        }

        return false;
    }

    @Override
    public CmdStruct cmdQueryStream(){
        CmdStruct cmd = new CmdStruct();
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdQueryStream();
            }
            cmd = liveSource.cmdQueryStream();
        }
        return cmd;
    }

    @Override
    public CmdStruct cmdReadStreamHeader() {
        CmdStruct cmd = new CmdStruct();
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdReadStreamHeader();
            }
            cmd = liveSource.cmdReadStreamHeader();
        }
        return cmd;
    }

    @Override
    public CmdStruct cmdReadStreamData() {
        CmdStruct cmd = new CmdStruct();
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdReadStreamData();
            }
            cmd = liveSource.cmdReadStreamData();
        }
        return cmd;
    }


    @Override
    public String cmdGetConfRunTrigMode() {
        if (isLiveMode) {
            return liveSource.cmdGetConfRunTrigMode();
        }
        return null;
    }

    @Override
    public String cmdGetRunPower() {
        if (isLiveMode) {
            return liveSource.cmdGetRunPower();
        }
        return null;
    }

    @Override
    public String cmdSetFaultReset() {
        if (isLiveMode) {
            return liveSource.cmdSetFaultReset();
        }
        return null;
    }

    @Override
    public String cmdSetBitCount() {
        if (isLiveMode) {
            return liveSource.cmdSetBitCount();
        }
        return null;

    }

    // On success the parsed header from the live source becomes this source's header, which the
    // parsers and the recording rely on.
    @Override
    public boolean saveHeaderFromCmd(List<String> header) {
        boolean retVal = false;
        if (isLiveMode) {
            retVal = liveSource.saveHeaderFromCmd(header);
            if (retVal) {
                streamHeader = liveSource.streamHeader;
            }
            return retVal;
        }
        return false;
    }

    // Creates the recording for a live stream from the current header's group list and the live
    // source's device user; in file mode it does nothing.
    @Override
    public void startDataSource(String recordingPath, String recordingName, ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels, DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        if (isLiveMode) {
            setRwFileSource(createFileSource(false, streamHeader, recordingPath, recordingName, liveSource.getDeviceUser(), streamHeader.getGroupList(), deviceInfoBase, fileCreatedIncrementConsumer));
        }
    }

    // Resets only the counters; the FX copy changes on the next timer update.
    public void clearStreamData() {
        lastWriteRecordSize.set(0);
        streamSize.set(0);
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    // usePrefixStr must be "yes" or "no" in any case; any other value returns false and creates
    // nothing. The new user channel stores doubles and takes the user-data group id that
    // DataStorage gives for the recording directory. Its base units are forced only when the
    // prefix is used, and it is then added to the recording as a sparse data source.
    public boolean createUserChannel(String channelNameStr, String channelGroupStr, String baseUnitsStr, String usePrefixStr) {
        boolean usePrefix;
        if (usePrefixStr.equalsIgnoreCase("yes")) {
            usePrefix = true;
        }
        else if (usePrefixStr.equalsIgnoreCase("no")) {
            usePrefix = false;
        }
        else {
            return false;
        }
        ChannelInfoRecord cir = new ChannelInfoRecord(channelNameStr, "", baseUnitsStr, channelGroupStr, true, ChannelSourceType.USER_DATA, usePrefix, -1L);
        cir.setMaxLowerLimit(1.0);
        String recPath = rwFileSource.getFullArchivePath();
        File recDir = new File(recPath);
        int groupId = DataStorage.getInstance().userDataGroupId(recDir);
        cir.setSortedGroupId(groupId);
        cir.setChannelDataType(ChannelDataType.makeDouble());
        cir.setChannelSourceType(ChannelSourceType.USER_DATA);
        if (usePrefix) {
            cir.forceBaseUnits(baseUnitsStr);
        }
        rwFileSource.createSparseDataFileSource(cir);
        return true;
    }

    // Converts the time to a sample index by integer division, so 5,500,000 ns at a 1,000,000 ns
    // period logs at index 5.
    public boolean logValueAt_nS(ChannelInfoRecord cir, long time_nS, double value) {
        return rwFileSource.logValue(cir, (time_nS / getSamplePeriod_nS()), value);
    }

    public FileSource getRwFileSource() {
        return rwFileSource;
    }

    public void setRwFileSource(FileSource rwFileSource) {
        this.rwFileSource = rwFileSource;
    }

    // Matches the channel and group names ignoring case and returns the first match, or null if
    // none match. It loops over a copy of the channel list.
    public ChannelInfoRecord channelInfoRecord(String group, String channel) {
        ChannelInfoRecord retVal = null;
        DeviceChannels sourceDeviceChannels = getDeviceChannels();
        if (sourceDeviceChannels != null) {
            for (ChannelInfoRecord cir : new ArrayList<>(sourceDeviceChannels)) {
                if (cir.name.equalsIgnoreCase(channel) && cir.getGroup().equalsIgnoreCase(group)) {
                    retVal = cir;
                    break;
                }
            }
        }
        return retVal;
    }

    public void setDeviceStreamValidationRecords(DeviceStreamValidationRecords deviceStreamValidationRecords) {
        this.deviceStreamValidationRecords = deviceStreamValidationRecords;
    }

    // Called from the state-machine thread with each grouped list right after it is queued for
    // writing.
    public interface OnDataAvailableEventListener {
        public void onDataAvailableEventListener(SourceDataGroupList sourceDataGroupList);
    }
}
