package utils.stats;

/**
 * The statistics of one bin of records, startRecNo..endRecNo. A bin whose end is not yet known
 * (-1, a live bin) ends at its start plus its count, and is full at binSize values.
 */
public class StatsBin
{
	protected final ChannelRecord channelRecord;
	protected long startRecNo;
	protected long endRecNo;
	protected int binSize;
	protected final QStatistics statistics;

	public StatsBin(ChannelRecord channelRecord, long startRecNo, long endRecNo)
	{
		this.channelRecord = channelRecord;
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
		this.binSize = channelRecord.getBins() != null ? channelRecord.getBins().getBinSize()
				: (int) Math.max(1, endRecNo - startRecNo + 1);
		this.statistics = new QStatistics(channelRecord.getDt_S());
	}

	public QStatistics getStatistics()
	{
		return statistics;
	}

	public long getStartRecNo()
	{
		return startRecNo;
	}

	public long getEndRecNo()
	{
		if (endRecNo < 0) return startRecNo + statistics.getCount() - 1;
		return endRecNo;
	}

	public void setStartEndRecNos(long startRecNo, long endRecNo)
	{
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
	}

	public void setBinSize(int binSize)
	{
		this.binSize = binSize;
	}

	public int getBinSize()
	{
		return binSize;
	}

	public boolean isFull()
	{
		if (endRecNo >= 0) return statistics.getCount() >= endRecNo - startRecNo + 1;
		return statistics.getCount() >= binSize;
	}

	public boolean isInBin(long recNo)
	{
		long end = endRecNo >= 0 ? endRecNo : startRecNo + binSize - 1;
		return recNo >= startRecNo && recNo <= end;
	}

	public void clear()
	{
		statistics.clear();
	}

	public StatsProperties statsProperties()
	{
		return new StatsProperties(statistics);
	}
}
