package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/**
 * Base of the bin statistics: an array of values is added one value after another through
 * addValue(double).
 */
abstract class BinnedChannelRecord extends ChannelRecord
{
	BinnedChannelRecord(ChannelInfoRecord cir, String cirKey, File cirDataFile)
	{
		super(cir, cirKey, cirDataFile);
	}

	@Override
	public boolean addValues(double[] values)
	{
		return addValues(values, 0, values.length);
	}

	@Override
	public boolean addValues(double[] values, int numValues)
	{
		return addValues(values, 0, numValues);
	}

	@Override
	public boolean addValues(double[] values, int offset, int length)
	{
		for (int i = offset; i < offset + length && i < values.length; i++)
		{
			addValue(values[i]);
		}
		return true;
	}
}
