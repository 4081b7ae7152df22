package utils.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import dataSource.DeviceChannels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statistics cache of the current recording: per channel (key "group:channel:type"), the
 * statistics of binSize-record bins, so that range statistics need only read the data at the ends
 * of a range. For a recording opened from disk the bins come from its stats/stats.dat; for a live
 * stream they are built from the values as they arrive (addValue). Also gives the channels' data
 * type, storage type and data file from the recording's index files.
 */
public class CacheStats
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CacheStats.class);

	private static CacheStats instance;

	private volatile boolean enabled = false;
	private volatile boolean live = false;
	private volatile boolean initialised = false;
	private File recordingDir;
	private int binSize = CacheConfig.DEFAULT_BIN_SIZE;
	private int numberBinsFromFiles = 0;

	private final Map<String, ChannelRecord> records = Collections.synchronizedMap(new LinkedHashMap<>());
	private StatsTimelineCacheLive statsTimelineCacheLive;
	private TimelineCacheLive timelineCacheLive;

	private CacheStats()
	{
	}

	public static synchronized CacheStats getInstance()
	{
		if (instance == null)
		{
			instance = new CacheStats();
		}
		return instance;
	}

	/*============================================================
	 * state
	 */
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isLive() { return live; }
	public void setLive(boolean live) { this.live = live; }
	/** true once bins are held for the recording (loaded from file, or built live) */
	public boolean isInitialised() { return initialised; }

	public int getBinSize() { return binSize; }
	public void setBinSize(int binSize) { this.binSize = Math.max(1, binSize); }
	public int getNumberBinsFromFiles() { return numberBinsFromFiles; }

	public File getRecordingDir() { return recordingDir; }

	public void setRecordingDir(String recordingDir)
	{
		this.recordingDir = new File(recordingDir);
	}

	public File statsFile()
	{
		return new File(recordingDir, "stats" + File.separator + "stats.dat");
	}

	public File tlFile()
	{
		return new File(recordingDir, "timeline" + File.separator + "tl.dat");
	}

	public CachePropertiesFile statsPropertiesFile()
	{
		return new CachePropertiesFile(new File(statsFile().getParentFile(), "stats.properties"), "1.0", binSize, -1);
	}

	public CachePropertiesFile tlPropertiesFile()
	{
		return new CachePropertiesFile(new File(tlFile().getParentFile(), "tl.properties"), "2.0", binSize, -1);
	}

	public synchronized StatsTimelineCacheLive getStatsTimelineCacheLive()
	{
		if (statsTimelineCacheLive == null)
		{
			try
			{
				statsTimelineCacheLive = new StatsTimelineCacheLive();
			}
			catch (IOException exception)
			{
				throw new IllegalStateException("Live stats cache could not be created", exception);
			}
		}
		return statsTimelineCacheLive;
	}

	public synchronized TimelineCacheLive getTimelineCacheLive()
	{
		if (timelineCacheLive == null)
		{
			timelineCacheLive = new TimelineCacheLive();
			timelineCacheLive.setBinSize(binSize);
		}
		return timelineCacheLive;
	}

	/** releases the recording's bins and files */
	public void close()
	{
		synchronized (records)
		{
			for (ChannelRecord record : records.values())
			{
				if (record != null) record.close();
			}
			records.clear();
		}
		initialised = false;
		numberBinsFromFiles = 0;
	}

	/*============================================================
	 * keys
	 */
	public String groupFromKey(String cirKey)
	{
		return cirKey.split(":")[0];
	}

	public String channelFromKey(String cirKey)
	{
		String[] parts = cirKey.split(":");
		return parts.length > 1 ? parts[1] : "";
	}

	public String timelineCIRKey(ChannelInfoRecord cir)
	{
		return cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase() + ":tl";
	}

	/*============================================================
	 * live values
	 */
	private ChannelRecord record(ChannelInfoRecord cir)
	{
		String key = ChannelRecord.cirKey(cir);
		synchronized (records)
		{
			ChannelRecord record = records.get(key);
			if (record == null)
			{
				if (cir.getChannelSourceType() == ChannelSourceType.USER_DATA)
					record = new SparseChannelStats(cir, key, null, null, binSize);
				else
					record = new ChannelStats(cir, key, null, binSize);
				records.put(key, record);
			}
			initialised = true;
			return record;
		}
	}

	/** the next value of a device channel */
	public boolean addValue(ChannelInfoRecord cir, double value)
	{
		return record(cir).addValue(value);
	}

	/** a value of a sparse channel at record recNo; an end marker ends the held value */
	public boolean addValue(ChannelInfoRecord cir, long recNo, double value, boolean endMarker)
	{
		return record(cir).addValue(recNo, value, endMarker);
	}

	/** makes records for channels (new user channels) that have none yet */
	public void updateDeviceChannels(DeviceChannels deviceChannels)
	{
		for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
		{
			if (cir.getChannelSourceType() == ChannelSourceType.USER_DATA) record(cir);
		}
	}

	/**
	 * The records covered by full bins of every device channel: from the first bin's start to the
	 * end of the last full bin of the channel with the fewest. Null when there are none.
	 */
	public Range recordRange()
	{
		long start = Long.MIN_VALUE;
		long end = Long.MAX_VALUE;
		boolean any = false;
		synchronized (records)
		{
			for (ChannelRecord record : records.values())
			{
				if (record == null || !record.isDeviceRecord() || record.getBins().numberBins() == 0) continue;
				StatsBins bins = record.getBins();
				StatsBin last = bins.lastBin();
				long recordEnd = last.isFull() ? last.getEndRecNo() : last.getStartRecNo() - 1;
				start = Math.max(start, bins.firstBinStartRecNo());
				end = Math.min(end, recordEnd);
				any = true;
			}
		}
		if (!any || end < start) return null;
		return new Range(start, end);
	}

	/*============================================================
	 * range statistics
	 */
	public Map<String, StatsProperties> statsFromBinsOnly(long startRecNo, long endRecNo)
	{
		Map<String, StatsProperties> result = new LinkedHashMap<>();
		for (Map.Entry<String, ChannelRecord> e : snapshot().entrySet())
		{
			result.put(e.getKey(), e.getValue().statsFromBinsOnly(startRecNo, endRecNo));
		}
		return result;
	}

	public Map<String, StatsProperties> stats(long startRecNo, long endRecNo)
	{
		Map<String, StatsProperties> result = new LinkedHashMap<>();
		for (Map.Entry<String, ChannelRecord> e : snapshot().entrySet())
		{
			result.put(e.getKey(), e.getValue().stats(startRecNo, endRecNo));
		}
		return result;
	}

	private Map<String, ChannelRecord> snapshot()
	{
		Map<String, ChannelRecord> copy = new LinkedHashMap<>();
		synchronized (records)
		{
			for (Map.Entry<String, ChannelRecord> e : records.entrySet())
			{
				if (e.getValue() != null) copy.put(e.getKey(), e.getValue());
			}
		}
		return copy;
	}

	/*============================================================
	 * files
	 */

	/**
	 * Loads the bins of a stats cache file (see LinePropertiesWriter for the format) as the
	 * recording's records. The channel of each key is taken from the recording's index files.
	 */
	public boolean loadStatsFile(File statsDat)
	{
		Map<String, List<String[]>> lines = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(statsDat)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.isBlank() || line.contains("=")) continue;
				String[] fields = line.split(",");
				if (fields.length != 9) continue;
				lines.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
			}
		}
		catch (IOException exception)
		{
			LOGGER.error("Error reading stats cache {}", statsDat, exception);
			return false;
		}
		int maxBins = 0;
		for (Map.Entry<String, List<String[]>> e : lines.entrySet())
		{
			String key = e.getKey();
			FileIndex.ChannelRecord idxRecord = idxChannelRecord(key);
			if (idxRecord == null) continue;
			ChannelInfoRecord cir = new ChannelInfoRecord(idxRecord.getChannel(), idxRecord.getChannel(), idxRecord.getUnits(),
					idxRecord.getGroup(), true, key.endsWith(":user") ? ChannelSourceType.USER_DATA : ChannelSourceType.MAINSTREAM,
					idxRecord.isUsePrefix(), samplePeriod_nS(key));
			ChannelRecord record = key.endsWith(":user") ? new SparseChannelStats(cir, key, null, null, binSize)
					: new ChannelStats(cir, key, null, binSize);
			record.getBins().clear();
			for (String[] f : e.getValue())
			{
				StatsBin bin = key.endsWith(":user") ? new SparseStatsBin(record, Long.parseLong(f[1]), Long.parseLong(f[2]))
						: new StatsBin(record, Long.parseLong(f[1]), Long.parseLong(f[2]));
				bin.getStatistics().set(Long.parseLong(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
						Double.parseDouble(f[6]), Double.parseDouble(f[7]), Double.parseDouble(f[8]));
				record.getBins().addBin(bin);
			}
			maxBins = Math.max(maxBins, record.getBins().numberBins());
			records.put(key, record);
		}
		numberBinsFromFiles = maxBins;
		initialised = !records.isEmpty();
		return initialised;
	}

	public boolean saveTimelineCacheLiveToFile()
	{
		TimelineCacheLive tl = getTimelineCacheLive();
		LinePropertiesWriter writer = new LinePropertiesWriter(tlFile(), true, tl.getChannelStats(), -1, tl.getBinSize(), true);
		writer.setVersionNumber("2.0");
		writer.openFile();
		try
		{
			writer.writeAll();
		}
		catch (IOException exception)
		{
			LOGGER.error("Error saving the timeline cache", exception);
			return false;
		}
		finally
		{
			writer.closeFile();
		}
		return true;
	}

	/** writes the record range the cache covers to stats/range.properties of the recording */
	public boolean saveCacheStatsRangeFile()
	{
		Range range = recordRange();
		if (recordingDir == null || range == null) return false;
		File file = new File(statsFile().getParentFile(), "range.properties");
		Properties p = new Properties();
		p.setProperty("startRecNo", String.valueOf(range.getStart()));
		p.setProperty("endRecNo", String.valueOf(range.getEnd()));
		return CachePropertiesFile.store(file, p);
	}

	/*============================================================
	 * index file lookups (key "group:channel:type")
	 */
	private record IdxEntry(RecordingMetaData rmd, FileIndex.ChannelRecord channelRecord) {}

	private IdxEntry idxEntry(String cirKey)
	{
		if (recordingDir == null) return null;
		File[] idxFiles = QPSIndexFiles.fromRecDir(recordingDir).recDirIndexFiles();
		if (idxFiles == null) return null;
		String group = groupFromKey(cirKey);
		String channel = channelFromKey(cirKey);
		for (File idxFile : idxFiles)
		{
			RecordingMetaData rmd = new RecordingMetaData(idxFile);
			if (!rmd.read()) continue;
			FileIndex.ChannelRecord channelRecord = rmd.groupChannelChannelRecord(group, channel);
			if (channelRecord != null) return new IdxEntry(rmd, channelRecord);
		}
		return null;
	}

	private FileIndex.ChannelRecord idxChannelRecord(String cirKey)
	{
		IdxEntry entry = idxEntry(cirKey);
		return entry == null ? null : entry.channelRecord();
	}

	private long samplePeriod_nS(String cirKey)
	{
		IdxEntry entry = idxEntry(cirKey);
		return entry == null ? 0L : entry.rmd().deviceSamplePeriod_uS * 1000L;
	}

	public ChannelDataType channelDataTypeFromIdxFiles(String cirKey)
	{
		FileIndex.ChannelRecord channelRecord = idxChannelRecord(cirKey);
		return channelRecord == null ? null : new ChannelDataType(channelRecord.dataType());
	}

	public StorageType channelStorageTypeFromIdxFiles(String cirKey)
	{
		FileIndex.ChannelRecord channelRecord = idxChannelRecord(cirKey);
		return channelRecord == null ? null : channelRecord.storageType();
	}

	/** the channel's (first) data file name, e.g. data000_002_000000000 */
	public String dataFileNameFromIdxFiles(String cirKey)
	{
		IdxEntry entry = idxEntry(cirKey);
		if (entry == null) return null;
		int index = entry.channelRecord().index;
		List<String> fileNames = entry.rmd().fileNames;
		return (index >= 0 && index < fileNames.size()) ? fileNames.get(index) : null;
	}
}
