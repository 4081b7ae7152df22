package utils.stats;

import java.util.Collection;

/**
 * The statistics of a record range of one channel.
 */
public class StatsProperties
{
	public long count;
	public double min = Double.POSITIVE_INFINITY;
	public double max = Double.NEGATIVE_INFINITY;
	public double sum;
	public double sumSqs;
	public double integral;

	/**
	 * From the first numValues values, taken dt_S seconds apart; non-finite values are left out.
	 */
	public StatsProperties(double[] values, int numValues, double dt_S)
	{
		QStatistics q = new QStatistics(dt_S);
		for (int i = 0; i < numValues && i < values.length; i++)
		{
			q.addValue(values[i]);
		}
		set(q);
	}

	public StatsProperties(QStatistics q)
	{
		set(q);
	}

	/** the statistics of several consecutive ranges together */
	public StatsProperties(Collection<StatsProperties> parts)
	{
		for (StatsProperties p : parts)
		{
			if (p == null || p.count == 0) continue;
			count += p.count;
			min = Math.min(min, p.min);
			max = Math.max(max, p.max);
			sum += p.sum;
			sumSqs += p.sumSqs;
			integral += p.integral;
		}
	}

	private void set(QStatistics q)
	{
		count = q.getCount();
		min = q.getMin();
		max = q.getMax();
		sum = q.getSum();
		sumSqs = q.getSumSqs();
		integral = q.getIntegral();
	}

	public double mean()
	{
		return sum / count;
	}

	public double rms()
	{
		return Math.sqrt(sumSqs / count);
	}
}
