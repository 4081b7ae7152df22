package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/**
 * Bin statistics of a device (dense) channel: values arrive one record after another and fill
 * binSize-record bins in turn.
 */
public class ChannelStats extends BinnedChannelRecord
{
	public ChannelStats(ChannelInfoRecord cir, String cirKey, File cirDataFile, int binSize)
	{
		super(cir, cirKey, cirDataFile);
		setBinSize(binSize);
		bins.addBin(new StatsBin(this, 0, -1));
	}

	/** the bin the next value goes to: the last one, or a new one after it when it is full */
	private StatsBin currentBin()
	{
		StatsBin bin = bins.lastBin();
		if (bin == null)
		{
			bin = new StatsBin(this, 0, -1);
			bins.addBin(bin);
		}
		else if (bin.isFull())
		{
			long start = bin.getEndRecNo() + 1;
			bin = new StatsBin(this, start, -1);
			bins.addBin(bin);
		}
		return bin;
	}

	@Override
	public boolean addValue(double value)
	{
		currentBin().getStatistics().addValue(value);
		return true;
	}

	/**
	 * Callers pass an end marker as the third argument: a marked value ends the data and is not
	 * counted. Values must come in record order; a gap before index is skipped by starting the bin
	 * that holds index.
	 */
	@Override
	public boolean addValue(long index, double value, boolean endMarker)
	{
		if (endMarker) return true;
		StatsBin bin = bins.lastBin();
		if (bin != null && !bin.isFull() && index <= bin.getStartRecNo() + getBinSize() - 1 && index >= bin.getStartRecNo())
		{
			bin.getStatistics().addValue(value);
			return true;
		}
		long start = (index / getBinSize()) * getBinSize();
		StatsBin newBin = new StatsBin(this, start, -1);
		bins.addBin(newBin);
		newBin.getStatistics().addValue(value);
		return true;
	}
}
