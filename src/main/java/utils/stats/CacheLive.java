package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the caches kept while a stream records: the channel records by key and the bin size.
 */
public abstract class CacheLive
{
	/** channel records by key; a key of a channel that cannot be cached maps to null */
	protected final Map<String, ChannelRecord> channelStats = Collections.synchronizedMap(new LinkedHashMap<>());
	protected int binSize = CacheConfig.DEFAULT_BIN_SIZE;

	public abstract void addChannel(ChannelInfoRecord cir);

	public void setBinSize(int binSize)
	{
		this.binSize = binSize;
	}

	public int getBinSize()
	{
		return binSize;
	}

	public Map<String, ChannelRecord> getChannelStats()
	{
		return channelStats;
	}

	/** live caching is switched on in the cache settings */
	public boolean isEnabled()
	{
		return CacheConfig.isLiveCaching();
	}

	/**
	 * Makes sure the stats file (or, with isTimeline, the timeline file) of the current recording
	 * exists, empty if new.
	 */
	public boolean createFile(boolean isTimeline) throws IOException
	{
		File file = isTimeline ? CacheStats.getInstance().tlFile() : CacheStats.getInstance().statsFile();
		file.getParentFile().mkdirs();
		return file.exists() || file.createNewFile();
	}
}
