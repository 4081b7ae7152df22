package FileIndex;

/**
 * A stream file index's entry for one set of data files.
 */
public class InternalIndexRecord
{
	public final FileIndexRecord fileIndexRecord;

	public InternalIndexRecord (FileIndexRecord fileIndexRecord)
	{
		this.fileIndexRecord = fileIndexRecord;
	}

	public String[] getFileNameStrs ()
	{
		return fileIndexRecord.getFileNameStrs ();
	}
}
