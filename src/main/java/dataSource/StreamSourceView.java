package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One reader's view of a stream source's recording: it asks the file source for a record range of
 * some channels, reduced to a number of points (or, as stats, to min/max/mean/rms), and hands back
 * the grouped buffers. A view of a live preview stream deletes the preview files when it closes.
 */
public class StreamSourceView {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamSourceView.class);
	private static int viewCount = 0;

	private final String viewOwner;
	private final DeviceChannels deviceChannels;
	private FileSource fileSource;
	private final int zoomLevel;
	private final boolean isLiveConnection;
	private volatile boolean deleteOnClose;
	private volatile boolean shutdown = false;

	public StreamSourceView(DeviceChannels deviceChannels, FileSource fileSource, int zoomLevel, boolean deleteOnClose, boolean isLiveConnection) {
		this.viewOwner = nextOwnerName();
		this.deviceChannels = deviceChannels;
		this.fileSource = fileSource;
		this.zoomLevel = zoomLevel;
		this.deleteOnClose = deleteOnClose;
		this.isLiveConnection = isLiveConnection;
	}

	/** A view without a file source yet (one is attached when a recording starts). */
	public StreamSourceView(boolean deleteOnClose) {
		this(null, null, 0, deleteOnClose, false);
	}

	private static synchronized String nextOwnerName() {
		return "view" + (viewCount++);
	}

	public String getViewOwner() {
		return viewOwner;
	}

	public DeviceChannels getDeviceChannels() {
		return deviceChannels;
	}

	public FileSource getFileSource() {
		return fileSource;
	}

	public void setFileSource(FileSource fileSource) {
		this.fileSource = fileSource;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public boolean isLiveConnection() {
		return isLiveConnection;
	}

	/**
	 * Reads the records [startRecord, endRecord] (endRecord -1 = to the last written) of the given
	 * channels, reduced to about points values per channel; with stats true each buffer carries the
	 * range's statistics instead. Returns null when there is no file source, the view is closed or
	 * the read gives nothing.
	 */
	public GroupedSourceDataBufferLists read(String requester, List<ChannelInfoRecord> channels, long startRecord, long endRecord, int points, boolean stats) {
		if (fileSource == null || shutdown || channels.isEmpty()) {
			return null;
		}
		ReadRequestBlock rrb = new ReadRequestBlock();
		rrb.requester = requester;
		rrb.requestedChannels = new ArrayList<>(channels);
		// a group's files are read in their order in the recording: its channels are asked for in that order
		rrb.requestedChannels.sort(Comparator.comparingInt(cir -> cir.dataPosition));
		rrb.returnQueue = new LinkedBlockingQueue<>();
		// the records asked for are the recording's (its first group's period); the file source takes
		// them in the records of the fastest group asked for (a slower one when the first is unticked)
		double factor = (double) channels.stream().mapToLong(ChannelInfoRecord::getSampleTime_nS).min().getAsLong()
				/ fileSource.getStreamFileIndex().header.getSamplePeriod_nS();
		if (factor > 1) {
			startRecord = (long) Math.floor(startRecord / factor);
			if (endRecord >= 0) endRecord = (long) Math.ceil(endRecord / factor);
		}
		BufferDataStats[] bufferDataStats = new BufferDataStats[channels.size()];
		for (int i = 0; i < bufferDataStats.length; i++) {
			bufferDataStats[i] = new BufferDataStatsFull();
		}
		rrb.bufferDataStats = bufferDataStats;
		rrb.statsFlag = stats;
		rrb.reqStartRecordNumber = startRecord;
		rrb.reqEndRecordNumber = endRecord;
		rrb.calculatedEnd = endRecord;
		rrb.requestLength = Math.max(1, points);
		// an open end fits the whole recording (zoom -1: the file source works the zoom out)
		rrb.zoomLevel = endRecord < 0 ? -1 : Math.max(1.0, (double) (endRecord - startRecord + 1) / Math.max(1, points));
		try {
			fileSource.readData(rrb, viewOwner, partial -> { });
			return rrb.returnQueue.poll();
		} catch (RuntimeException e) {
			LOGGER.error("Read of records {}..{} failed", startRecord, endRecord, e);
			return null;
		}
	}

	public void setDeleteOnClose(boolean deleteOnClose) {
		this.deleteOnClose = deleteOnClose;
	}

	public boolean isDeleteOnClose() {
		return deleteOnClose;
	}

	public void shutdown() {
		shutdown = true;
		if (deleteOnClose && fileSource != null) {
			fileSource.deleteAll();
		}
	}
}
