package dataSource;

import FileIO.IndexListRangeRecord;

import FileIndex.InternalIndexRecord;

import java.util.List;

/**
 * Where a requested record range lies in the files of an index range list: the range actually
 * found (foundStart..foundEnd, inclusive) and, per file set of the list, the offset of its first
 * wanted record from the start of that file and the number of wanted records in it.
 */
public class ReadSolution
{
	public final IndexListRangeRecord rangeList;
	public final long[] noRecordsRemaining;
	public final long[] startRecordOffsets;
	public final long foundStart;
	public final long foundEnd;
	public final long startCorrected;
	public final double progressPercentage;

	/**
	 * @throws IndexOutOfBoundsException when the range list holds no index records
	 */
	public ReadSolution(IndexListRangeRecord rangeList, double progressPercentage)
	{
		this.rangeList = rangeList;
		this.progressPercentage = progressPercentage;
		List<InternalIndexRecord> records = rangeList.getRangeList();
		int n = records.size();
		InternalIndexRecord firstRecord = records.get(0);
		InternalIndexRecord lastRecord = records.get(n - 1);

		long dataStart = firstRecord.fileIndexRecord.getFirstRecNo();
		long dataEnd = lastRecordOf(lastRecord);

		long reqStart = rangeList.getReqStart();
		long reqEnd = rangeList.getReqEnd();
		if (reqEnd < 0 || reqEnd > dataEnd) reqEnd = dataEnd;

		foundStart = Math.max(reqStart, dataStart);
		foundEnd = reqEnd;
		startCorrected = foundStart;

		noRecordsRemaining = new long[n];
		startRecordOffsets = new long[n];
		for (int i = 0; i < n; i++)
		{
			InternalIndexRecord iir = records.get(i);
			long first = iir.fileIndexRecord.getFirstRecNo();
			long last = lastRecordOf(iir);
			long s = Math.max(foundStart, first);
			long e = Math.min(foundEnd, last);
			noRecordsRemaining[i] = Math.max(0, e - s + 1);
			startRecordOffsets[i] = Math.max(0, s - first);
		}
	}

	/** the last record of a file set, from its first record and record count */
	static long lastRecordOf(InternalIndexRecord iir)
	{
		return iir.fileIndexRecord.getFirstRecNo() + iir.fileIndexRecord.getNRecords() - 1;
	}

	public long numberRecords()
	{
		return Math.max(0, foundEnd - foundStart + 1);
	}
}
