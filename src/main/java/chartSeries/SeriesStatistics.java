package chartSeries;

import dataSource.BufferDataStatsFull;

/**
 * The statistics of the range a series shows (min, max, mean, rms ...), as last read.
 */
public class SeriesStatistics
{
	private volatile BufferDataStatsFull stats;

	public void setStats(BufferDataStatsFull stats)
	{
		this.stats = stats;
	}

	public BufferDataStatsFull getStats()
	{
		return stats;
	}
}
