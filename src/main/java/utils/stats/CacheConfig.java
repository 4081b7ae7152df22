package utils.stats;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the stats and timeline caches: the bin size, the bin count limits, the record range
 * from which a recording counts as large, and whether a live stream is cached while it records.
 * Built for a recording directory, it reads the recording's stats/stats.properties (written with
 * the cache) and configure() hands the cache of that recording to CacheStats.
 */
public class CacheConfig
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CacheConfig.class);

	public static final int DEFAULT_BIN_SIZE = 1000;
	public static final int DEFAULT_MAX_NUM_BINS = 1000;
	public static final int DEFAULT_LARGE_DATASET_REC_RANGE = 10_000_000;

	private static volatile boolean liveCaching = false;

	private final String recordingDir;
	private int binSize = DEFAULT_BIN_SIZE;
	private int maxNumBins = DEFAULT_MAX_NUM_BINS;
	private int largeDatasetRecRange = DEFAULT_LARGE_DATASET_REC_RANGE;
	private int[] binSizeThresholds = {100, 1000, 10000};
	private boolean cacheFileComplete = false;

	public CacheConfig()
	{
		this.recordingDir = null;
	}

	public CacheConfig(String recordingDir)
	{
		this.recordingDir = recordingDir;
		File statsProperties = new File(recordingDir + File.separator + "stats" + File.separator + "stats.properties");
		if (statsProperties.isFile())
		{
			Properties p = new Properties();
			try (Reader reader = new FileReader(statsProperties))
			{
				p.load(reader);
				binSize = Integer.parseInt(p.getProperty(CachePropertiesFile.BIN_SIZE, String.valueOf(DEFAULT_BIN_SIZE)).trim());
				cacheFileComplete = Boolean.parseBoolean(p.getProperty(CachePropertiesFile.GENERATE_SUCCESS, "false").trim());
			}
			catch (IOException | NumberFormatException exception)
			{
				LOGGER.error("Error reading {}", statsProperties, exception);
			}
		}
	}

	/**
	 * Points CacheStats at this recording; when the recording has a complete stats cache file, its
	 * bins are loaded.
	 */
	public void configure()
	{
		if (recordingDir == null) return;
		CacheStats cacheStats = CacheStats.getInstance();
		cacheStats.close();
		cacheStats.setRecordingDir(recordingDir);
		cacheStats.setBinSize(binSize);
		if (cacheFileComplete)
		{
			cacheStats.loadStatsFile(cacheStats.statsFile());
		}
	}

	public static boolean isLiveCaching()
	{
		return liveCaching;
	}

	public static void setIsLiveCaching(boolean isLiveCaching)
	{
		liveCaching = isLiveCaching;
	}

	public int getBinSize()
	{
		return binSize;
	}

	public int getMaxNumBins()
	{
		return maxNumBins;
	}

	public int getLargeDatasetRecRange()
	{
		return largeDatasetRecRange;
	}

	public int[] getBinSizeThresholds()
	{
		return binSizeThresholds;
	}
}
