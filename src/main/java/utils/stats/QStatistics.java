package utils.stats;

/**
 * Running statistics of a run of values taken one sample period apart: count, min, max, sum, sum
 * of squares and the integral over time (trapezoids between consecutive values). Non-finite values
 * are left out and break the integral.
 */
public class QStatistics
{
	private final double dt_S;
	private long count;
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;
	private double sum;
	private double sumSqs;
	private double integral;
	private double lastValue = Double.NaN;

	public QStatistics(double dt_S)
	{
		this.dt_S = dt_S;
	}

	public void addValue(double value)
	{
		if (!Double.isFinite(value))
		{
			lastValue = Double.NaN;
			return;
		}
		count++;
		if (value < min) min = value;
		if (value > max) max = value;
		sum += value;
		sumSqs += value * value;
		if (Double.isFinite(lastValue))
		{
			integral += (lastValue + value) * 0.5 * dt_S;
		}
		lastValue = value;
	}

	/** adds a value held constant over numberRecords records (a sparse interval) */
	public void addHeldValue(double value, long numberRecords)
	{
		if (!Double.isFinite(value) || numberRecords <= 0) return;
		count += numberRecords;
		if (value < min) min = value;
		if (value > max) max = value;
		sum += value * numberRecords;
		sumSqs += value * value * numberRecords;
		integral += value * numberRecords * dt_S;
		lastValue = value;
	}

	/** sets all figures at once (as read back from a stats file) */
	public void set(long count, double min, double max, double sum, double sumSqs, double integral)
	{
		this.count = count;
		this.min = min;
		this.max = max;
		this.sum = sum;
		this.sumSqs = sumSqs;
		this.integral = integral;
	}

	public void clear()
	{
		count = 0;
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		sum = 0;
		sumSqs = 0;
		integral = 0;
		lastValue = Double.NaN;
	}

	public long getCount() { return count; }
	public double getMin() { return min; }
	public double getMax() { return max; }
	public double getSum() { return sum; }
	public double getSumSqs() { return sumSqs; }
	public double getIntegral() { return integral; }
	public double getMean() { return sum / count; }
	public double getRms() { return Math.sqrt(sumSqs / count); }
}
