package dataSource;

/**
 * Timing details of a source shown in a chart: its sample period and the record range it holds.
 */
public class SourceDetails
{
	public long samplePeriod_nS;
	public long firstRecordNumber;
	public long lastRecordNumber;

	public SourceDetails(long samplePeriod_nS, long firstRecordNumber, long lastRecordNumber)
	{
		this.samplePeriod_nS = samplePeriod_nS;
		this.firstRecordNumber = firstRecordNumber;
		this.lastRecordNumber = lastRecordNumber;
	}
}
