package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * One data group of a stream header: the channels sampled together at one sample period.
 */
public class StreamDataGroup_V2
{
	private final long samplePeriod_uS;
	public final List<ChannelInfoRecord> detailsList;

	public StreamDataGroup_V2(long samplePeriod_uS, List<ChannelInfoRecord> detailsList)
	{
		this.samplePeriod_uS = samplePeriod_uS;
		this.detailsList = new ArrayList<>(detailsList);
	}

	public List<ChannelInfoRecord> getDetailsList()
	{
		return detailsList;
	}

	public long getSamplePeriod_uS()
	{
		return samplePeriod_uS;
	}
}
