package dataSource;

import dataSource.buffers.SourceDataBuffer;

/**
 * Reduces runs of records ("stripes") of a source buffer to four values each: the first value, the
 * minimum, the maximum and the last value, so a chart pixel column can draw the run exactly.
 * As stripes pass, the statistics object given at initialise takes in their records (or, with
 * stripeStats, only the reduced stripes).
 */
public class PixelPerfectReduction
{
	private double[] data;
	private int validLen;
	private int position;
	private double stripeLength;
	private double stripeTotaliser;
	private int singleStripeLength;
	private boolean stripeStats;
	private BufferDataStats stats;

	/**
	 * The next stripe is the first stripeLength records of the buffer (one stripe only).
	 */
	public void initialise(SourceDataBuffer src, int stripeLength, boolean stripeStats, BufferDataStats stats)
	{
		set(src, stripeStats, stats);
		this.singleStripeLength = stripeLength;
		this.stripeLength = 0;
	}

	/**
	 * Stripes of zoom records each (a fractional zoom alternates the stripe lengths so they average
	 * out) until the buffer or destLen output values (four per stripe) run out.
	 */
	public void initialise(SourceDataBuffer src, int destLen, double zoom, boolean stripeStats, BufferDataStats stats)
	{
		set(src, stripeStats, stats);
		this.singleStripeLength = -1;
		this.stripeLength = Math.max(1.0, zoom);
		int maxRecords = (int) Math.min((long) validLen, (long) Math.ceil((destLen / 4.0) * this.stripeLength));
		this.validLen = maxRecords;
	}

	private void set(SourceDataBuffer src, boolean stripeStats, BufferDataStats stats)
	{
		this.data = src.getDataDouble();
		this.validLen = data == null ? 0 : Math.min(src.getValidDataElementLen(), data.length);
		this.position = 0;
		this.stripeTotaliser = 0;
		this.stripeStats = stripeStats;
		this.stats = stats;
	}

	/**
	 * @return {first, min, max, last} of the next stripe, or null when no records are left
	 */
	public double[] getNextPPStripe(long sampleTime_nS)
	{
		if (data == null || position >= validLen) return null;
		int len;
		if (singleStripeLength >= 0)
		{
			len = Math.min(singleStripeLength, validLen - position);
			singleStripeLength = 0;
		}
		else
		{
			stripeTotaliser += stripeLength;
			len = (int) Math.round(stripeTotaliser) - position;
			len = Math.max(1, Math.min(len, validLen - position));
		}
		if (len <= 0) return null;

		double first = data[position];
		double last = data[position + len - 1];
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = position; i < position + len; i++)
		{
			double d = data[i];
			if (!Double.isFinite(d)) continue;
			if (d < min) min = d;
			if (d > max) max = d;
		}
		if (min == Double.POSITIVE_INFINITY)
		{
			// no finite value in the stripe: it carries the no-value marker throughout
			min = first;
			max = first;
		}
		double[] stripe = new double[] {first, min, max, last};

		if (stats != null)
		{
			if (stripeStats)
				stats.calcStats(true, stripe, 0, 4, sampleTime_nS);
			else
				stats.calcStats(false, data, position, len, sampleTime_nS);
		}
		position += len;
		return stripe;
	}

	/** writes the four stripe values into the buffer at index idx */
	public static void stripeToBufferListData(SourceDataBuffer dest, int idx, double[] stripe)
	{
		dest.setData(stripe, idx, 4);
	}
}
