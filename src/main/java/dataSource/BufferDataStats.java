package dataSource;

/**
 * Statistics gathered over the values of a buffer (or of a whole read). Subclasses decide what is
 * kept; the shorter calcStats forms start at offset 0, and the three-argument form has no sample
 * time (so no time-based totals).
 */
public abstract class BufferDataStats
{
	/** the max was preset (e.g. to the channel's lower display limit) and may only grow */
	public boolean isPreSet = false;
	private volatile boolean calcComplete = false;

	/**
	 * Clears the statistics and starts min and max at the given values.
	 */
	public abstract void initialise(double minStart, double maxStart);

	public abstract void calcStats(boolean isPPR, double[] data, int offset, int len, long sampleTime_nS);

	public abstract void clearStats();

	public abstract void clearAll();

	public void calcStats(boolean isPPR, double[] data, int len)
	{
		calcStats(isPPR, data, 0, len, 0L);
	}

	public void calcStats(boolean isPPR, double[] data, int len, long sampleTime_nS)
	{
		calcStats(isPPR, data, 0, len, sampleTime_nS);
	}

	public boolean isCalcComplete()
	{
		return calcComplete;
	}

	public void setCalcComplete(boolean calcComplete)
	{
		this.calcComplete = calcComplete;
	}
}
