/*
 * Caches live channel values into two binned outputs per channel: a stats file and a timeline
 * file. cache() turns each incoming data group list into one batch of per-channel arrays, keyed by
 * both the stats key and the timeline key. The batch goes onto an unbounded queue drained by a
 * single background worker. The worker feeds each value into the channel's live bin; when the bin
 * fills, or a record number falls outside it, the worker writes the record through the matching
 * writer and resets the bin in place. initialise must run before start, cache or stop, because
 * those use the two writers it creates. channelStats is filled on the caller's thread and read on
 * the worker thread.
 */
package utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.arrays.DoubleDenseArray;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsTimelineCacheLive extends CacheLive
							{
	private static final Logger LOGGER = LoggerFactory.getLogger(StatsTimelineCacheLive.class);

	/**
	 * Writes only records built as non-timeline; tlWriter gets the timeline flag. Both stay null
	 * until initialise.
	 */
	private LinePropertiesWriter statsWriter;
	private LinePropertiesWriter tlWriter;

	/**
	 * One thread, so batches are applied one at a time, in the order they were queued.
	 */
	private final ExecutorService executorService;
	private final ProcessChannelValues process;

	// queued by stop() after the last batch; the worker ends when it takes this
	private static final ChannelValues STOP_MARKER = new ChannelValues();


	/**
	 * The worker starts at once and blocks on the empty queue; it touches the writers only when a
	 * bin is written.
	 */
	public StatsTimelineCacheLive() throws IOException
		{
		executorService = Executors.newSingleThreadExecutor();
		BlockingQueue<ChannelValues> blockingQueue = new LinkedBlockingDeque<ChannelValues>();
		process = new ProcessChannelValues(blockingQueue);
		executorService.execute(process);
		}

	public void initialise (File recDir) throws IOException
		{
		initialise(recDir.getAbsolutePath());
		}

	/**
	 * The recording directory must be set in CacheStats before statsFile() and tlFile() are read,
	 * since both files are taken from there.
	 */
	public void initialise (String recDir) throws IOException
		{
		// set the recording directory ...
		CacheStats.getInstance().setRecordingDir(recDir);

		// get the bin size ...
		binSize = CacheStats.getInstance().getBinSize();

		// ensure the stats file is created ...
		createFile(false);

		// ensure the timeline file is created ...
		createFile(true);

		File statsFile = CacheStats.getInstance().statsFile();
		File tlFile    = CacheStats.getInstance().tlFile();

		boolean isTextFile = true;
		int numberBins = -1;		// use -1 (to indicate unlimited number of bins)

		statsWriter = new LinePropertiesWriter (statsFile, isTextFile, channelStats, numberBins, binSize, false);
		tlWriter    = new LinePropertiesWriter (tlFile, isTextFile, channelStats, numberBins, binSize, true);

		// The two outputs use different format versions: "1.0" for stats and "2.0" for the
		// timeline.
		statsWriter.setVersionNumber("1.0");		// version 1.0 text files
		statsWriter.setBinSize(binSize);
		statsWriter.setNumberBins(-1);
		tlWriter.setVersionNumber("2.0");			// version 2.0 text files
		tlWriter.setBinSize(binSize);
		tlWriter.setNumberBins(-1);
		}

	@Override
	public void addChannel (ChannelInfoRecord cir)
		{
		String statsCirKey = ChannelRecord.cirKey(cir);
		String tlCirKey    = CacheStats.getInstance().timelineCIRKey(cir);

		ChannelSourceType channelSourceType = cir.getChannelSourceType();
		ChannelRecord statsChRecord,tlChRecord;
		if (channelSourceType == ChannelSourceType.MAINSTREAM)
			{
			statsChRecord      = new ChannelStats(cir, statsCirKey, null, binSize);
			tlChRecord         = new ChannelStats(cir, tlCirKey, null, binSize);
			}
		else if (channelSourceType == ChannelSourceType.USER_DATA)
			{
			statsChRecord      = new SparseChannelStats(cir, statsCirKey, null, null, binSize);
			tlChRecord         = new SparseChannelStats(cir, tlCirKey, null, null, binSize);
			}
		else
			{
			statsChRecord      = null;
			tlChRecord         = null;
			}

		channelStats.put(statsCirKey, statsChRecord);
		channelStats.put(tlCirKey, tlChRecord);
		}

	@Override
	public void setBinSize (int binSize)
		{
		super.setBinSize(binSize);

		// Before initialise the writers do not exist, so only the superclass setting changes.
		if ((statsWriter != null) && (tlWriter != null))
			{
			statsWriter.setBinSize(binSize);
			tlWriter.setBinSize(binSize);
			}
		}

	public void writeHeaders() throws IOException
		{
		// Does nothing if initialise has not run.
		if ((statsWriter != null) && (tlWriter != null))
			{
			statsWriter.writeHeader();
			tlWriter.writeHeader();
			}
		}

	public boolean isTextFile()
		{
		// Reports only the stats writer; initialise sets both writers to text.
		return statsWriter.isTextFile();
		}

	public File statsFile()
		{
		return statsWriter.getFile();
		}

	public File tlFile()
		{
		return tlWriter.getFile();
		}

	private void openFiles()
		{
		statsWriter.openFile();
		tlWriter.openFile();
		}

	private void closeFiles()
		{
		statsWriter.closeFile();
		tlWriter.closeFile();
		}

	public void start ()
		{
		openFiles();
		}

	public void stop ()
		{
		// The stop marker is queued after any waiting batches. The files are closed only once the
		// worker has processed them and ended.
		executorService.shutdown();
		process.addChannelValues(STOP_MARKER);
		try
			{
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			}
		catch (InterruptedException exception)
			{
			Thread.currentThread().interrupt();
			}
		closeFiles();
		// Both properties files are marked as generated once the writers are closed; the worker
		// only logs write errors.
		CacheStats.getInstance().statsPropertiesFile().setGenerateSuccess(true);
		CacheStats.getInstance().tlPropertiesFile().setGenerateSuccess(true);
		}

	public void cache (SourceDataGroupList sourceDataGroupList)
		{
		// After stop, incoming data is ignored instead of being queued to a worker that has ended.
		if (executorService.isShutdown())
			{
			return;
			}
		toChannelValues(sourceDataGroupList);
		}

	private void toChannelValues (SourceDataGroupList sourceDataGroupList)
		{
		// One batch per call, covering every outer group. It is queued even when no buffer held
		// values, and the worker then simply finds nothing to iterate.
		ChannelValues channelValues = new ChannelValues();

		SourceDataBufferList[] sdbListArray = sourceDataGroupList.getOuterGroupBufferList();
		ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = sourceDataGroupList.getChannelGroupList();

		for (int i=0; i<sdbListArray.length; i++)
			{
			SourceDataBufferList sdbList    = sdbListArray[i];
			// The i-th buffer list is paired by position with the i-th channel group.
			StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(i);
			ArrayList<ChannelInfoRecord> cirs = channelGroup.getDetailsDeviceEnabledList();
			sourceDataBufferListToArrays (sdbList, cirs, channelValues);
			}

		process.addChannelValues(channelValues);
		}

	private void sourceDataBufferListToArrays (SourceDataBufferList sdbList,
											   ArrayList<ChannelInfoRecord> cirs, ChannelValues channelValues)
		{
		for (int i=0; i<sdbList.size(); i++)
			{
			SourceDataBuffer sdBuffer = sdbList.getSourceDataBuffer(i);
			ChannelInfoRecord cir = cirs.get(i);
			if (cir.getGroup().equalsIgnoreCase("status"))
				{
				continue;
				}

			int numValues     = sdBuffer.getValidDataElementLen();
			if (numValues != 0)
				{
				double[] values   = sdBuffer.getDataDouble();

				String statsCirKey = ChannelRecord.cirKey(cir);
				String tlCirKey    = CacheStats.getInstance().timelineCIRKey(cir);

				ChannelRecord statsChRecord = channelStats.get(statsCirKey);
				if (statsChRecord == null)
					{
					// addChannel creates both the stats and the timeline record, so the worker
					// later finds a record under both keys used below.
					addChannel(cir);
					}

				// create a DoubleDenseArray object for the stats cir ...
				DoubleDenseArray statsDArray = channelValues.get(statsCirKey);
				// A channel that appears again in the same batch reuses its existing array instead
				// of getting a new one.
				if (statsDArray == null)
					{
					statsDArray = new DoubleDenseArray(numValues);
					channelValues.put(statsCirKey, statsDArray);
					}
				statsDArray.setValues(values, numValues);

				// create a DoubleDenseArray object for the timeline cir ...
				DoubleDenseArray tlDArray = channelValues.get(tlCirKey);
				if (tlDArray == null)
					{
					tlDArray = new DoubleDenseArray(numValues);
					channelValues.put(tlCirKey, tlDArray);
					}
				tlDArray.setValues(values, numValues);
				}
			}
		}

	/**
	 * Synchronous path that bypasses the queue. If the stats add fails, it returns false without
	 * touching the timeline record.
	 */
	public boolean addValue (ChannelInfoRecord cir, long recNo, double value, boolean endMarker)
		{
		String statsCirKey = ChannelRecord.cirKey(cir);
		ChannelRecord channelRecord = channelStats.get(statsCirKey);
		if (channelRecord == null)
			{
			addChannel(cir);
			}

		String tlCirKey = CacheStats.getInstance().timelineCIRKey(cir);

		boolean addOK = addValue (statsCirKey, recNo, value, endMarker);
		if (!addOK)
			{
			return false;
			}

		addOK = addValue (tlCirKey, recNo, value, endMarker);

		return addOK;
		}

	public boolean addValue (String cirKey, long recNo, double value, boolean endMarker)
		{
		// The key must already map to a non-null record; no channel is created here.
		ChannelRecord channelRecord = channelStats.get(cirKey);
		return channelRecord.addValue(recNo, value, endMarker);
		}

	public boolean saveToFile (File recordingDir)
		{
		// mkdirs returns false when the directory already exists, so saving into a recordingDir
		// that already has a stats or timeline folder fails here.
		File dstStatsDir = new File (recordingDir + File.separator + "stats");
		boolean created = dstStatsDir.mkdirs();
		if (!created)
			{
			return false;
			}

		File dstTimelineDir = new File (recordingDir + File.separator + "timeline");
		created = dstTimelineDir.mkdirs();
		if (!created)
			{
			return false;
			}

		// <recordingDir>/stats/stats.dat
		File srcStatsFile        = statsWriter.file;
		File dstStatsFile        = new File (recordingDir
										+ File.separator + "stats"
										+ File.separator + "stats.dat");

		// <recordingDir>/timeline/tl.dat
		File srcTimelineFile     = tlWriter.file;
		File dstTimelineFile     = new File (recordingDir
										+ File.separator + "timeline"
										+ File.separator + "tl.dat");

		// Only the data files are checked for existence. A missing properties file surfaces as a
		// failed copy, because copyFile returns false on IOException.
		if (!srcStatsFile.exists())
			{
			return false;
			}
		if (!srcTimelineFile.exists())
			{
			return false;
			}

		// Copies stop at the first failure; files already copied remain.
		boolean copyOK = copyFile (srcStatsFile, dstStatsFile);
		if (!copyOK)
			{
			return false;
			}
		copyOK = copyFile (srcTimelineFile, dstTimelineFile);
		if (!copyOK)
			{
			return false;
			}

		// Each properties file is expected in the same directory as its data file.
		File srcStatsPropertiesFile = new File (srcStatsFile.getParent() + File.separator + "stats.properties");
		File dstStatsPropertiesFile = new File (recordingDir
												+ File.separator + "stats"
												+ File.separator + "stats.properties");
		File srcTimelinePropertiesFile = new File (srcTimelineFile.getParent() + File.separator + "tl.properties");
		File dstTimelinePropertiesFile = new File (recordingDir
												+ File.separator + "timeline"
												+ File.separator + "tl.properties");
		copyOK = copyFile (srcStatsPropertiesFile, dstStatsPropertiesFile);
		if (!copyOK)
			{
			return false;
			}
		copyOK = copyFile (srcTimelinePropertiesFile, dstTimelinePropertiesFile);
		if (!copyOK)
			{
			return false;
			}
		return true;
		}

	private boolean copyFile (File srcFile, File dstFile)
		{
		try
			{
			// Overwrites an existing target; any IOException becomes false and is not logged.
			Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		catch (IOException exception)
			{
			return false;
			}

		return true;
		}

	// an inner class, which in most cases calls the outer class (eg. to save values to statistics files) ...
	private class ProcessChannelValues implements Runnable
		{
		/**
		 * Filled by cache() and stop() on the caller's thread and drained only by run().
		 */
		private final BlockingQueue <ChannelValues> valuesQueue;

		public ProcessChannelValues(BlockingQueue <ChannelValues> valuesQueue)
			{
			this.valuesQueue = valuesQueue;
			}

		public void addChannelValues (ChannelValues channelValues)
			{
			try
				{
				// The queue is unbounded, so put does not wait for space. If interrupted, the
				// batch is dropped and the flag is restored.
				valuesQueue.put(channelValues);
				}
			catch (InterruptedException exception)
				{
				Thread.currentThread().interrupt();
				}
			}

		@Override
		public void run()
			{
			// Runs until the stop marker is taken or interrupted; the interrupt ends the thread with
			// its flag restored.
			try
				{
				while (true)
					{
					ChannelValues channelValues = valuesQueue.take();
					// Compared by identity, so an ordinary batch that happens to be empty never
					// ends the worker.
					if (channelValues == STOP_MARKER)
						{
						return;
						}
					Iterator<Map.Entry<String, DoubleDenseArray>> it = channelValues.iterator();
					while (it.hasNext())
						{
						Map.Entry<String, DoubleDenseArray> entry = it.next();
						String cirKey = entry.getKey();
						DoubleDenseArray dArray = entry.getValue();
						addValues(cirKey, dArray);
						}
					}
				}
			catch (InterruptedException exception)
				{
				Thread.currentThread().interrupt();
				}
			}

		private boolean addValues(String cirKey, DoubleDenseArray dArray)
			{
			// An empty array is skipped. This guarantees that both add paths see at least one
			// value.
			if (dArray.isEmpty())
				{
				return true;
				}

			boolean addOK;
			ChannelRecord channelRecord = channelStats.get(cirKey);
			// Device records go through the dense path, which counts values per bin; all others go
			// through the sparse path, which places values by record number.
			if (channelRecord.isDeviceRecord())
				{
				addOK = addValues_dev(cirKey, dArray);
				}
			else
				{
				addOK = addValues_sparse (cirKey, dArray);
				}

			return addOK;
			}

		private boolean addValues_dev (String cirKey, DoubleDenseArray dArray)
			{
			// only called for device records
			boolean addOK = false;
			ChannelRecord channelRecord = channelStats.get(cirKey);
			StatsBin liveBin   = channelRecord.getBins().firstBin();
			ChannelInfoRecord cir = channelRecord.getCir();
			// Fullness is checked before each add, so no value goes into a full bin. Example with
			// a bin size of 4 and 2 values already held, batch of 5: values 1 and 2 fill the bin,
			// value 3 triggers a write and a reset, and the bin ends holding 3. The return value
			// reflects only the last add.
			for (int i=0; i<dArray.getNumberValues(); i++)
				{
				double value = dArray.getValue(i);
				if (liveBin.isFull())
					{
					ifFullLiveBin_dev(channelRecord);
					}
				addOK = channelRecord.addValue(value);
				CacheStats.getInstance().addValue(cir, value);
				}
			// A bin filled by the last value is written now rather than waiting for the next
			// batch.
			if (liveBin.isFull())
				{
				ifFullLiveBin_dev(channelRecord);
				}
			return addOK;
			}

		private void ifFullLiveBin_dev (ChannelRecord channelRecord)
			{
			// the live bin is full: write it out, then reuse it for the next bin ...
			StatsBin liveBin = channelRecord.getBins().firstBin();

			// write the bin data to the timeline file or to the stats file ...
			try
				{
				// The record's own timeline flag chooses the writer, since the stats and timeline
				// records of one channel arrive under different keys.
				if (channelRecord.isTimelineStats())
					{
					tlWriter.writeChannelRecord(channelRecord);
					}
				else
					{
					statsWriter.writeChannelRecord(channelRecord);
					}
				}
			catch (IOException exception)
				{
				// The bin is still cleared after a failed write, so its data is not retried.
				LOGGER.error("Error saving live stats cache data", exception);
				}

			// clear the old bin contents, ready for reuse ...
			long prevEndRecNo = liveBin.getEndRecNo();
			liveBin.clear();
			// Re-read on each reset, so a changed bin size takes effect from the next bin.
			liveBin.setBinSize(CacheStats.getInstance().getBinSize());
			// Example: a bin that ended at 99 is followed by one starting at 100. The end stays -1
			// until that bin fills.
			long startRecNo = prevEndRecNo + 1;
			long endRecNo = -1;			// we don't yet know the endRecNo at this point
			liveBin.setStartEndRecNos(startRecNo, endRecNo);
			}

		private boolean addValues_sparse (String cirKey, DoubleDenseArray dArray)
			{
			// only called for non-device (sparse) records
			boolean addOK = false;
			ChannelRecord channelRecord = channelStats.get(cirKey);
			ChannelInfoRecord cir = channelRecord.getCir();

			long cirMostRecentRecNo = cir.getMostRecentRecNo();
			// The batch is placed just before the channel's most recent record number. For
			// example, a most recent number of 50 and 5 values give 45 to 49. With a most recent
			// number of 3 and 5 values, the start of -2 is clamped to 0, giving 0 to 4.
			long startRecNo = cirMostRecentRecNo - dArray.getNumberValues();
			startRecNo = Utilities.clampToZero(startRecNo);

			StatsBin liveBin = channelRecord.getBins().firstBin();
			double value = dArray.getValue(0);
			long recNo = startRecNo;
			for (int i=0; i<dArray.getNumberValues(); i++)
				{
				value = dArray.getValue(i);
				recNo = startRecNo + i;
				boolean endMarker = false;
				// A NoValueAvailable value is passed on as an end marker instead of as a
				// measurement.
				if (value == ChannelInfoRecord.NoValueAvailable.doubleValue())
					{
					endMarker = true;
					}
				if (liveBin.isInBin(recNo))
					{
					addOK = channelRecord.addValue(recNo, value, endMarker);
					}
				else
					{
					// An out-of-bin value is not added through addValue. The old bin is written,
					// and a new bin containing recNo is seeded with this value as both its minimum
					// and its maximum.
					ifNewLiveBin_sparse(channelRecord, recNo, value);
					}
				CacheStats.getInstance().addValue(cir, recNo, value, endMarker);
				}

			// did we add value to last bin and move to a new bin ? write the stats of previous bin to stats file ...
			if (recNo == liveBin.getEndRecNo())
				{
				ifNewLiveBin_sparse(channelRecord, recNo + 1, value);
				}
			return addOK;
			}

		private void ifNewLiveBin_sparse (ChannelRecord channelRecord, long recNo, double value)
			{
			// sparse bins hold intervals, so the live bin is used as a SparseStatsBin
			SparseStatsBin liveBin = (SparseStatsBin)channelRecord.getBins().firstBin();

			// write the bin data to the timeline file or to the stats file ...
			try
				{
				if (channelRecord.isTimelineStats())
					{
					tlWriter.writeChannelRecord(channelRecord);
					}
				else
					{
					statsWriter.writeChannelRecord(channelRecord);
					}
				}
			catch (IOException exception)
				{
				LOGGER.error("Error saving live stats cache sparse data", exception);
				}

			// reset the live bin to the bin containing recNo ...
			SparseChannelStats sparseChannelStats = (SparseChannelStats) channelRecord;
			// Aligns to the bin holding recNo. With a bin size of 10 and a start of 40, the end is
			// 40 + 10 - 1 = 49.
			long startRecNo = sparseChannelStats.binStartRecNoFromRecNo (recNo);
			long endRecNo = startRecNo + CacheStats.getInstance().getBinSize() - 1;

			liveBin.clear();
			liveBin.setBinSize(CacheStats.getInstance().getBinSize());
			liveBin.setStartEndRecNos(startRecNo, endRecNo);

			// start the interval with minimum and maximum = value, to reset the bin min/max
			double minValue = value;
			double maxValue = value;

			// The first interval spans the whole bin, with the triggering value as both minimum
			// and maximum.
			SparseBinInterval interval = new SparseBinInterval(liveBin, startRecNo, endRecNo, minValue, maxValue);
			liveBin.addInterval(interval);
			}
		}

	/**
	 * One queued batch, mapping each stats or timeline key to its values. It is built on the
	 * caller's thread and read only by the worker after being queued.
	 */
	private static class ChannelValues
		{
		private final Map<String, DoubleDenseArray> channelValues;

		public ChannelValues()
			{
			channelValues = new ConcurrentHashMap<String, DoubleDenseArray>();
			}

		public DoubleDenseArray get (String cirKey)
			{
			return channelValues.get(cirKey);
			}

		public void put (String cirKey, DoubleDenseArray dArray)
			{
			channelValues.put(cirKey, dArray);
			}

		public Iterator<Map.Entry<String, DoubleDenseArray>> iterator ()
			{
			return channelValues.entrySet().iterator();
			}
		}
	}
