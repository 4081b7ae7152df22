package utils.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * A bin of a sparse channel: its values are held between the records they were logged at, so the
 * bin is a list of intervals, each a held value. The statistics count every record an interval
 * covers.
 */
public class SparseStatsBin extends StatsBin
{
	private final List<SparseBinInterval> intervals = new ArrayList<>();

	public SparseStatsBin(ChannelRecord channelRecord, long startRecNo, long endRecNo)
	{
		super(channelRecord, startRecNo, endRecNo);
	}

	/** adds an interval (clipped to the bin) and its held value to the statistics */
	public void addInterval(SparseBinInterval interval)
	{
		interval.startRecNo = Math.max(interval.startRecNo, startRecNo);
		if (endRecNo >= 0) interval.endRecNo = Math.min(interval.endRecNo, endRecNo);
		intervals.add(interval);
		recompute();
	}

	/** the last interval, or null */
	public SparseBinInterval lastInterval()
	{
		return intervals.isEmpty() ? null : intervals.getLast();
	}

	/** ends the last interval at endRecNo (a new value arrived, or the value ended) */
	public void endLastInterval(long endRecNo)
	{
		SparseBinInterval last = lastInterval();
		if (last != null)
		{
			last.endRecNo = Math.max(last.startRecNo - 1, endRecNo);
			if (last.numberRecords() == 0) intervals.removeLast();
			recompute();
		}
	}

	private void recompute()
	{
		statistics.clear();
		for (SparseBinInterval interval : intervals)
		{
			statistics.addHeldValue(interval.min, interval.numberRecords());
		}
	}

	@Override
	public boolean isFull()
	{
		return false;   // a sparse bin covers its record range whatever number of values it holds
	}

	@Override
	public void clear()
	{
		intervals.clear();
		super.clear();
	}
}
