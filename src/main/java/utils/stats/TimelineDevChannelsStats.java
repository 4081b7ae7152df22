package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/**
 * Timeline bin statistics of a device channel (key type "tl").
 */
public class TimelineDevChannelsStats extends ChannelStats
{
	public TimelineDevChannelsStats(ChannelInfoRecord cir, File cirDataFile, int binSize)
	{
		super(cir, CacheStats.getInstance().timelineCIRKey(cir), cirDataFile, binSize);
	}
}
