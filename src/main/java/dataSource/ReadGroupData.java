package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;
import FileIO.StreamFileSet;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chart cache of a recording opened from disk: a group's records read at full resolution for one
 * view owner are kept, so later requests of that owner inside the cached range (scrolling at one
 * record per point or finer) are answered from memory. Live sources are never cached (their data
 * grows). While a cache load runs for an owner, a further request of the same owner is reported as
 * an initial load and answered with no data; the owner asks again.
 */
public class ReadGroupData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ReadGroupData.class);

	/** a group is cached whole only up to this many values (records x channels) */
	private static final long MAX_CACHED_VALUES = 4_000_000L;

	private final FileSource fileSource;
	private final Map<String, CachedGroup> cache = new HashMap<>();
	private final Set<String> loadingOwners = ConcurrentHashMap.newKeySet();

	public ReadGroupData(FileSource fileSource)
	{
		this.fileSource = fileSource;
	}

	private static String key(String viewOwner, int groupNo)
	{
		return viewOwner + "#" + groupNo;
	}

	public boolean isTimelineCacheInitialLoad(String viewOwner, long startRecNo, long endRecNo)
	{
		return loadingOwners.contains(viewOwner);
	}

	/**
	 * false: no cache at the timeline's resolution is kept. The chart cache holds one value per
	 * record, so it answers only requests at one record per point or finer (isChartCache).
	 */
	public boolean isTimelineCache(String viewOwner, long startRecNo, long endRecNo)
	{
		return false;
	}

	/**
	 * true when the request can be answered from the chart cache: a recording from disk, a closed
	 * range at one record per point or finer, and the group either cached over the range or small
	 * enough to be cached whole.
	 */
	public synchronized boolean isChartCache(String viewOwner, long startRecNo, long endRecNo, ChannelGroupData channelGroupData, int groupNo, int requestLength)
	{
		if (fileSource.isLive() || endRecNo < 0 || startRecNo < 0) return false;
		if (endRecNo - startRecNo + 1 > requestLength) return false;
		CachedGroup cached = cache.get(key(viewOwner, groupNo));
		if (cached != null && channelGroupData.isSame(cached.channels)) return cached.covers(startRecNo, endRecNo);
		StreamFileIndex index = fileSource.getStreamFileIndex(groupNo);
		if (index == null || index.getNoRecords() == null) return false;
		return index.getNoRecords() * channelGroupData.channels.size() <= MAX_CACHED_VALUES;
	}

	public SourceDataBufferList readGroupData(String viewOwner, ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupNo)
	{
		CachedGroup cached;
		synchronized (this)
		{
			cached = cache.get(key(viewOwner, groupNo));
		}
		if (cached == null || !channelGroupData.isSame(cached.channels) || !cached.covers(rrb.reqStartRecordNumber, rrb.reqEndRecordNumber))
		{
			loadingOwners.add(viewOwner);
			try
			{
				cached = load(channelGroupData, groupNo);
			}
			finally
			{
				loadingOwners.remove(viewOwner);
			}
			if (cached == null) return SourceDataBufferList.newNoDataForRangeBuffer();
			synchronized (this)
			{
				cache.put(key(viewOwner, groupNo), cached);
			}
		}
		return cached.slice(rrb, channelGroupData, fileSource);
	}

	private CachedGroup load(ChannelGroupData channelGroupData, int groupNo)
	{
		try
		{
			StreamFileIndex index = fileSource.streamFileIndexLocal(channelGroupData, groupNo);
			long first = index.getFirstRecordNumber();
			long last = index.getLastRecordNumber();
			long n = last - first + 1;
			if (n <= 0) return null;
			IndexListRangeRecord rangeList = fileSource.rangeList(channelGroupData, groupNo, first, last, n, 1);
			if (rangeList.size() == 0) return null;
			ReadSolution solution = new ReadSolution(rangeList, 0.0);
			StreamFileSet[] sets = new StreamFileSet[rangeList.size()];
			for (int i = 0; i < sets.length; i++)
			{
				InternalIndexRecord iir = rangeList.get(i);
				sets[i] = new StreamFileSet(false, index, iir.getFileNameStrs());
				sets[i].fileSetIndexRecord = iir;
			}
			DataStreamView view = new DataStreamView(channelGroupData.channels, solution, sets);
			SourceDataBufferList all = view.getNextBlock((int) solution.numberRecords());
			for (StreamFileSet set : sets)
			{
				set.closeDataFilesRO();
			}
			return new CachedGroup(new ArrayList<>(channelGroupData.channels), solution.foundStart, all,
					rangeList.getDatasetStartRecNo(), rangeList.getDatasetFinalRecNo(), rangeList.getDatasetPrevFinalRecNo());
		}
		catch (Exception exception)
		{
			LOGGER.error("Chart cache load failed", exception);
			return null;
		}
	}

	private static class CachedGroup
	{
		final ArrayList<ChannelInfoRecord> channels;
		final long firstRecNo;
		final SourceDataBufferList data;
		final long datasetStart, datasetFinal, datasetPrevFinal;

		CachedGroup(ArrayList<ChannelInfoRecord> channels, long firstRecNo, SourceDataBufferList data, long datasetStart, long datasetFinal, long datasetPrevFinal)
		{
			this.channels = channels;
			this.firstRecNo = firstRecNo;
			this.data = data;
			this.datasetStart = datasetStart;
			this.datasetFinal = datasetFinal;
			this.datasetPrevFinal = datasetPrevFinal;
		}

		long lastRecNo()
		{
			return firstRecNo + (data.size() == 0 ? 0 : data.getSourceDataBuffer(0).getValidDataElementLen()) - 1;
		}

		boolean covers(long start, long end)
		{
			return start >= firstRecNo && end >= 0 && end <= lastRecNo();
		}

		SourceDataBufferList slice(ReadRequestBlock rrb, ChannelGroupData channelGroupData, FileSource fileSource)
		{
			long start = Math.max(rrb.reqStartRecordNumber, firstRecNo);
			long end = Math.min(rrb.reqEndRecordNumber, lastRecNo());
			int len = (int) Math.max(0, end - start + 1);
			int offset = (int) (start - firstRecNo);
			SourceDataBufferList out = new SourceDataBufferList(channels, start, len);
			out.datasetStartRecNo = datasetStart;
			out.datasetFinalRecNo = datasetFinal;
			out.datasetPrevFinalRecNo = datasetPrevFinal;
			for (int c = 0; c < channels.size(); c++)
			{
				SourceDataBuffer src = data.getSourceDataBuffer(c);
				SourceDataBuffer dst = out.getSourceDataBuffer(c);
				double[] values = new double[len];
				System.arraycopy(src.getDataDouble(), offset, values, 0, len);
				dst.setData(values, 0, len);
				dst.setValidDataElementLen(len);
				dst.setStartRecNumber(start);
				dst.setEndRecNumber(end);
				dst.setZoomLevel(rrb.zoomLevel);
				dst.setMinDisplayTimeNanos(rrb.minDisplayTimeNanos);
				dst.setMaxDisplayTimeNanos(rrb.maxDisplayTimeNanos);
				dst.setAllowStretchToFill(rrb.allowStretchToFill);
				dst.setCalculatedEnd(rrb.calculatedEnd);
				dst.pixelStripeLength = 4;
				dst.dataPerPixelStripe = rrb.zoomLevel;
				BufferDataStats stats = channelGroupData.stats.get(c);
				stats.initialise(Double.MAX_VALUE, channels.get(c).getMaxLowerLimit());
				stats.calcStats(false, values, 0, len, channels.get(c).getSampleTime_nS());
				stats.isPreSet = true;
				stats.setCalcComplete(true);
				dst.bufferDataStats = stats;
				boolean multiRate = fileSource.getStreamFileIndex().header.isMultiRate();
				dst.setMultiRate(multiRate);
				if (multiRate)
					dst.setTimePerCount_nS(channels.getFirst().getSampleTime_nS());
				else
					dst.setTimePerCount_uS(fileSource.getStreamFileIndex().header.getSamplePeriod_uS());
			}
			return out;
		}
	}
}
