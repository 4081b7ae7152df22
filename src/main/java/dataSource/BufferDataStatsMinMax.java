package dataSource;

/**
 * Min and max of buffer values. min and calculatedMax hold the extremes found; max is the display
 * max (it may be preset and then only grows); workingDataMin/Max are the running values of a
 * calculation; measuredDataMin/Max are the extremes of the values actually seen.
 * PPR data is packed four doubles per stripe: first, min, max, last.
 */
public class BufferDataStatsMinMax extends BufferDataStats
{
	public double min = Double.MAX_VALUE;
	public double calculatedMax = -Double.MAX_VALUE;
	public double workingDataMin = Double.MAX_VALUE;
	public double workingDataMax = -Double.MAX_VALUE;
	public double measuredDataMin = Double.POSITIVE_INFINITY;
	public double measuredDataMax = Double.NEGATIVE_INFINITY;
	public boolean isEmpty = true;
	private double max = -Double.MAX_VALUE;

	@Override
	public void initialise(double minStart, double maxStart)
	{
		clearAll();
		min = minStart;
		max = maxStart;
	}

	@Override
	public void clearStats()
	{
		min = Double.MAX_VALUE;
		calculatedMax = -Double.MAX_VALUE;
		workingDataMin = Double.MAX_VALUE;
		workingDataMax = -Double.MAX_VALUE;
		measuredDataMin = Double.POSITIVE_INFINITY;
		measuredDataMax = Double.NEGATIVE_INFINITY;
		isEmpty = true;
		setCalcComplete(false);
	}

	@Override
	public void clearAll()
	{
		clearStats();
		max = -Double.MAX_VALUE;
		isPreSet = false;
	}

	@Override
	public synchronized void calcStats(boolean isPPR, double[] data, int offset, int len, long sampleTime_nS)
	{
		if (data == null || len <= 0) return;
		int end = Math.min(data.length, offset + len);
		int step = isPPR ? 4 : 1;
		for (int i = offset; i < end; i += step)
		{
			double lo = isPPR ? (i + 1 < end ? data[i + 1] : data[i]) : data[i];
			double hi = isPPR ? (i + 2 < end ? data[i + 2] : data[i]) : data[i];
			if (!Double.isFinite(lo) || !Double.isFinite(hi)) continue;
			if (isEmpty)
			{
				setWorkingDataMin(lo);
				setWorkingDataMax(hi);
				isEmpty = false;
			}
			setWorkingDataMin(lo, workingDataMin);
			setWorkingDataMax(hi, workingDataMax);
		}
		if (isEmpty) return;
		min = Math.min(min, workingDataMin);
		calculatedMax = Math.max(calculatedMax, workingDataMax);
		setMax(isPreSet ? Math.max(workingDataMax, getMax()) : workingDataMax);
	}

	/** Seeds the running min; a seed taken while still empty is a data value and counts as measured. */
	public void setWorkingDataMin(double value)
	{
		if (Double.isFinite(value)) workingDataMin = value;
		if (isEmpty && Double.isFinite(value)) measuredDataMin = Math.min(measuredDataMin, value);
	}

	public void setWorkingDataMax(double value)
	{
		if (Double.isFinite(value)) workingDataMax = value;
		if (isEmpty && Double.isFinite(value)) measuredDataMax = Math.max(measuredDataMax, value);
	}

	/** Folds a data value into the running min. */
	public void setWorkingDataMin(double value, double current)
	{
		workingDataMin = Double.isFinite(value) ? Math.min(value, current) : current;
		if (Double.isFinite(value)) measuredDataMin = Math.min(measuredDataMin, value);
	}

	public void setWorkingDataMax(double value, double current)
	{
		workingDataMax = Double.isFinite(value) ? Math.max(value, current) : current;
		if (Double.isFinite(value)) measuredDataMax = Math.max(measuredDataMax, value);
	}

	public double getMax()
	{
		return max;
	}

	public void setMax(double max)
	{
		this.max = max;
	}

	public double getMin()
	{
		return min;
	}

	/** min also counts: it is always taken from data, and merging stats carries it (not measuredDataMin) */
	public double getMeasuredDataMin()
	{
		return (min == Double.MAX_VALUE) ? measuredDataMin : Math.min(measuredDataMin, min);
	}

	public double getMeasuredDataMax()
	{
		return measuredDataMax;
	}
}
