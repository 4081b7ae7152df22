package quataLio;

/**
 * A region boundary or length in records (start, end, duration), shown as a time; its value is the
 * record number (or count).
 */
public class RegionCellData extends CellDataBase
{
    private final long recordNumber;
    private final long samplePeriod_nS;

    public RegionCellData(long recordNumber, long samplePeriod_nS)
    {
        this.recordNumber = recordNumber;
        this.samplePeriod_nS = samplePeriod_nS;
    }

    @Override
    public double getValue()
    {
        return recordNumber;
    }

    /** The time (nS) of a record number at this region's sample period. */
    public long getRecNoAsTimeLong(long recNo)
    {
        return recNo * samplePeriod_nS;
    }

    @Override
    public String getText()
    {
        double seconds = getRecNoAsTimeLong(recordNumber) / 1e9;
        return String.format("%.6f s", seconds);
    }
}
