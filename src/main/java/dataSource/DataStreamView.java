package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;
import dataSource.concertina.ChannelConcertinaBucketList;

import java.util.ArrayList;

/**
 * Streams the records foundStart..foundEnd of a read solution in blocks, across the file sets of
 * the solution (set i holds the files of index record i). Each block is a buffer list with one
 * buffer per channel, starting at the block's first record number.
 */
public class DataStreamView
{
	private ArrayList<ChannelInfoRecord> channels;
	private ReadSolution solution;
	private StreamFileSet[] fileSets;
	private long nextRecord;

	public DataStreamView(ArrayList<ChannelInfoRecord> channels, ReadSolution solution, StreamFileSet[] fileSets)
	{
		initialise(channels, solution, fileSets);
	}

	public void initialise(ArrayList<ChannelInfoRecord> channels, ReadSolution solution, StreamFileSet[] fileSets)
	{
		this.channels = channels;
		this.solution = solution;
		this.fileSets = fileSets;
		this.nextRecord = solution.foundStart;
	}

	public boolean isEndOfData()
	{
		return nextRecord > solution.foundEnd;
	}

	/** the record number the next block starts at */
	public long getNextRangeStart()
	{
		return nextRecord;
	}

	public void skipBy(int numberRecords)
	{
		nextRecord += numberRecords;
	}

	/**
	 * Index of the bucket holding the reduced stripe of records rangeStart..rangeStart+stripeLength-1,
	 * or -1 when it is not in the list.
	 */
	public int getRangeCacheIndex(ChannelConcertinaBucketList bucketList, long rangeStart, int stripeLength)
	{
		return bucketList.findBucket(rangeStart, rangeStart + stripeLength - 1);
	}

	/**
	 * Reads the next numberRecords records (fewer at the end of the range; none past it) and moves on
	 * by the number asked for.
	 */
	public SourceDataBufferList getNextBlock(int numberRecords)
	{
		long start = nextRecord;
		long end = Math.min(solution.foundEnd, start + numberRecords - 1);
		int len = (int) Math.max(0, end - start + 1);
		SourceDataBufferList block = new SourceDataBufferList(channels, start, len);
		int filled = 0;
		long diskBytes[] = new long[channels.size()];
		long rec = start;
		while (rec <= end)
		{
			int setIndex = setIndexOf(rec);
			if (setIndex < 0) break;
			StreamFileSet set = fileSets[setIndex];
			long setFirst = set.fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
			long setLast = ReadSolution.lastRecordOf(set.fileSetIndexRecord);
			int partLen = (int) (Math.min(end, setLast) - rec + 1);
			boolean sparse = !set.getInFiles().isEmpty() && set.getInFiles().getFirst().isSparseFile();
			// dense files hold records from the start of their file; sparse files are indexed by the
			// absolute record number
			long readStart = sparse ? rec : rec - setFirst;
			SourceDataBufferList part = set.readData(channels, readStart, partLen);
			int partValid = partLen;
			for (int c = 0; c < channels.size(); c++)
			{
				SourceDataBuffer src = part.getSourceDataBuffer(c);
				int valid = Math.min(partLen, src.getValidDataElementLen());
				partValid = Math.min(partValid, valid);
				if (valid > 0)
				{
					block.getSourceDataBuffer(c).setData(src.getDataDouble(), filled, valid);
				}
				diskBytes[c] += src.getDiskReadByteCount();
			}
			filled += partValid;
			rec += partLen;
			if (partValid < partLen) break;    // the files end early
		}
		for (int c = 0; c < channels.size(); c++)
		{
			SourceDataBuffer sdb = block.getSourceDataBuffer(c);
			sdb.setValidDataElementLen(filled);
			sdb.setDiskReadByteCount(diskBytes[c]);
			sdb.setEndRecNumber(start + filled - 1);
		}
		nextRecord = start + Math.max(numberRecords, 0);
		return block;
	}

	private int setIndexOf(long rec)
	{
		for (int i = 0; i < fileSets.length; i++)
		{
			StreamFileSet set = fileSets[i];
			if (set == null || set.fileSetIndexRecord == null) continue;
			long first = set.fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
			long last = ReadSolution.lastRecordOf(set.fileSetIndexRecord);
			if (rec >= first && rec <= last) return i;
		}
		return -1;
	}
}
