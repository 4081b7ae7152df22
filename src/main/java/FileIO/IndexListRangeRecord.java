package FileIO;

import FileIndex.InternalIndexRecord;

import java.util.List;

/**
 * The index records that hold a requested record range, in record order, with the request and the
 * record span of the whole data set.
 */
public class IndexListRangeRecord
{
	private final List<InternalIndexRecord> rangeList;
	private final int pixelStripLength;
	private final long reqStart;
	private final long reqEnd;
	private final long reqNumberRecords;
	private final long datasetStartRecNo;
	private final long datasetFinalRecNo;
	private final long datasetPrevFinalRecNo;

	public IndexListRangeRecord (List<InternalIndexRecord> rangeList, int pixelStripLength, long reqStart, long reqEnd,
								 long reqNumberRecords, long datasetStartRecNo, long datasetFinalRecNo, long datasetPrevFinalRecNo)
	{
		this.rangeList = rangeList;
		this.pixelStripLength = pixelStripLength;
		this.reqStart = reqStart;
		this.reqEnd = reqEnd;
		this.reqNumberRecords = reqNumberRecords;
		this.datasetStartRecNo = datasetStartRecNo;
		this.datasetFinalRecNo = datasetFinalRecNo;
		this.datasetPrevFinalRecNo = datasetPrevFinalRecNo;
	}

	public List<InternalIndexRecord> getRangeList ()
	{
		return rangeList;
	}

	public int size ()
	{
		return rangeList.size ();
	}

	public InternalIndexRecord get (int i)
	{
		return rangeList.get (i);
	}

	public int getPixelStripLength ()
	{
		return pixelStripLength;
	}

	/** First record asked for. */
	public long getReqStart ()
	{
		return reqStart;
	}

	/** Last record asked for: the lesser of the request's end (when not -1) and start + count - 1. */
	public long getReqEnd ()
	{
		return reqEnd;
	}

	public long getReqNumberRecords ()
	{
		return reqNumberRecords;
	}

	public long getDatasetStartRecNo ()
	{
		return datasetStartRecNo;
	}

	public long getDatasetFinalRecNo ()
	{
		return datasetFinalRecNo;
	}

	/** The data set's final record number at the previous request. */
	public long getDatasetPrevFinalRecNo ()
	{
		return datasetPrevFinalRecNo;
	}
}
