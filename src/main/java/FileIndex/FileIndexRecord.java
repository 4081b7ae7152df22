package FileIndex;

/**
 * One span of records held in one set of data files (one file per channel): its first and last
 * record numbers and record count. The writer thread moves the end while readers look at it.
 */
public class FileIndexRecord
{
	private long firstRecNo;
	private long lastRecNo;
	private long nRecords;
	private String[] fileNameStrs;

	public FileIndexRecord (long firstRecNo, long lastRecNo, long nRecords, String[] fileNameStrs)
	{
		this.firstRecNo = firstRecNo;
		this.lastRecNo = lastRecNo;
		this.nRecords = nRecords;
		this.fileNameStrs = fileNameStrs;
	}

	public synchronized long getFirstRecNo ()
	{
		return firstRecNo;
	}

	public synchronized void setFirstRecNo (long firstRecNo)
	{
		this.firstRecNo = firstRecNo;
	}

	public synchronized long getLastRecNo ()
	{
		return lastRecNo;
	}

	public synchronized void setLastRecNo (long lastRecNo)
	{
		this.lastRecNo = lastRecNo;
	}

	public synchronized long getNRecords ()
	{
		return nRecords;
	}

	public synchronized void setNRecords (long nRecords)
	{
		this.nRecords = nRecords;
	}

	public synchronized String[] getFileNameStrs ()
	{
		return fileNameStrs;
	}

	public synchronized void setFileNameStrs (String[] fileNameStrs)
	{
		this.fileNameStrs = fileNameStrs;
	}
}
