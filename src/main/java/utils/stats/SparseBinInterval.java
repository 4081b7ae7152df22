package utils.stats;

/**
 * A run of records startRecNo..endRecNo of a sparse channel inside one bin, over which the values
 * stay between min and max (one held value: min == max).
 */
public class SparseBinInterval
{
	public final SparseStatsBin bin;
	public long startRecNo;
	public long endRecNo;
	public final double min;
	public final double max;

	public SparseBinInterval(SparseStatsBin bin, long startRecNo, long endRecNo, double min, double max)
	{
		this.bin = bin;
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
		this.min = min;
		this.max = max;
	}

	public long numberRecords()
	{
		return Math.max(0, endRecNo - startRecNo + 1);
	}
}
