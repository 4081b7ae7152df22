package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/**
 * Timeline bin statistics of a sparse (user) channel (key type "tl").
 */
public class TimelineSparseChannelsStats extends SparseChannelStats
{
	public TimelineSparseChannelsStats(ChannelInfoRecord cir, File cirDataFile, int binSize)
	{
		super(cir, CacheStats.getInstance().timelineCIRKey(cir), cirDataFile, null, binSize);
	}
}
