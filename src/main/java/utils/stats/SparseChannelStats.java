package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/**
 * Bin statistics of a sparse (user) channel: a logged value holds until the next one, so each bin
 * is a list of held-value intervals. Bins are binSize records long, counted from firstRecNo.
 */
public class SparseChannelStats extends BinnedChannelRecord
{
	private final long firstRecNo;

	/**
	 * @param firstRecNo record number the bins are counted from; null for 0
	 */
	public SparseChannelStats(ChannelInfoRecord cir, String cirKey, File cirDataFile, Long firstRecNo, int binSize)
	{
		super(cir, cirKey, cirDataFile);
		this.firstRecNo = firstRecNo == null ? 0L : firstRecNo;
		setBinSize(binSize);
		long start = this.firstRecNo;
		bins.addBin(new SparseStatsBin(this, start, start + getBinSize() - 1));
	}

	public long binStartRecNoFromRecNo(long recNo)
	{
		long binSize = getBinSize();
		return firstRecNo + Math.floorDiv(recNo - firstRecNo, binSize) * binSize;
	}

	/**
	 * The value holds from index on; an end marker ends the value held before it.
	 */
	@Override
	public boolean addValue(long index, double value, boolean endMarker)
	{
		SparseStatsBin bin = (SparseStatsBin) bins.lastBin();
		long binStart = binStartRecNoFromRecNo(index);
		if (bin == null || binStart > bin.getStartRecNo())
		{
			// carry the value held so far through the bins up to the one holding index
			SparseBinInterval held = (bin == null) ? null : bin.lastInterval();
			long s = (bin == null) ? binStart : bin.getStartRecNo() + getBinSize();
			while (s <= binStart)
			{
				SparseStatsBin next = new SparseStatsBin(this, s, s + getBinSize() - 1);
				if (held != null && held.endRecNo >= next.getStartRecNo() - 1)
				{
					held = new SparseBinInterval(next, s, s + getBinSize() - 1, held.min, held.max);
					next.addInterval(held);
				}
				bins.addBin(next);
				bin = next;
				s += getBinSize();
			}
		}
		if (index < bin.getStartRecNo()) return false;    // out of order
		bin.endLastInterval(index - 1);
		if (!endMarker && Double.isFinite(value))
		{
			bin.addInterval(new SparseBinInterval(bin, index, bin.getStartRecNo() + getBinSize() - 1, value, value));
		}
		return true;
	}

	private long nextRecNo()
	{
		SparseStatsBin bin = (SparseStatsBin) bins.lastBin();
		if (bin == null || bin.lastInterval() == null) return firstRecNo;
		return bin.lastInterval().startRecNo + 1;
	}

	@Override
	public boolean addValue(double value)
	{
		return addValue(nextRecNo(), value, false);
	}
}
