package FileIndex;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;

import dataSource.StreamHeaderBaseData;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The index of one channel group of a recording: the spans of records held in each set of the
 * group's data files. The index is kept in memory and saved as the group's dataNNN.dat metadata
 * (see RecordingMetaData) in the recording directory, whenever a span starts or closes.
 */
public class StreamFileIndex
{
	public StreamHeader_V2 header;
	/** The recording directory, ending with a separator. */
	public String directoryPath;
	public InternalIndexRecord firstIndexRecord;

	private final int groupId;
	private final RecordingMetaData recordingMetaData;
	private final List<InternalIndexRecord> indexRecords = new ArrayList<> ();
	private final boolean valid;
	private boolean open;
	private long prevFinalRecNo = -1;

	/**
	 * Starts the index of file group groupId of a new recording, writing dir/name.dat at once.
	 */
	public StreamFileIndex (String dir, String name, StreamHeader_V2 header, int groupId, StreamFileIndexType type) throws IOException
	{
		this.directoryPath = withSeparator (dir);
		this.header = header;
		this.groupId = groupId;
		new File (directoryPath).mkdirs ();

		recordingMetaData = new RecordingMetaData (directoryPath + name + ".dat");
		recordingMetaData.groupId = groupId;
		recordingMetaData.deviceHeaderVersion = header.data.deviceHeaderVersion;
		recordingMetaData.deviceChannelsInfo = groupId;
		for (StreamHeaderBaseData.ChannelGroup channelGroup : header.getGroupList ())
		{
			if (channelGroup.getSortedGroupId () == groupId) recordingMetaData.deviceChannelsInfo = channelGroup.groupId;
		}
		recordingMetaData.deviceSamplePeriod_uS = (int) (header.getSamplePeriod_nS (groupId) / 1000);
		recordingMetaData.fileName = name;
		recordingMetaData.firstRecordNumber = 0;
		recordingMetaData.lastRecordNumber = -1;
		recordingMetaData.numberRecords = 0;
		if (!recordingMetaData.write ()) throw new IOException (recordingMetaData.errorMsg);
		valid = true;
		open = true;
	}

	/**
	 * Opens the index of an existing recording from dir/name.dat; isValid() tells whether it could
	 * be read. The header is read from the recording's index files.
	 */
	public StreamFileIndex (String name, String dir)
	{
		this.directoryPath = withSeparator (dir);
		header = new StreamHeader_V2 (directoryPath);
		recordingMetaData = new RecordingMetaData (directoryPath + name + ".dat");
		valid = recordingMetaData.read ();
		groupId = recordingMetaData.groupId;
		open = false;
		if (valid)
		{
			String[] fileNames = recordingMetaData.fileNames.toArray (new String[0]);
			addRecord (new InternalIndexRecord (new FileIndexRecord (recordingMetaData.firstRecordNumber,
					recordingMetaData.lastRecordNumber, recordingMetaData.numberRecords, fileNames)));
		}
	}

	private static String withSeparator (String dir)
	{
		return dir.endsWith (File.separator) ? dir : dir + File.separator;
	}

	private synchronized void addRecord (InternalIndexRecord record)
	{
		indexRecords.add (record);
		if (firstIndexRecord == null) firstIndexRecord = record;
	}

	public boolean isValid ()
	{
		return valid;
	}

	public synchronized boolean isOpen ()
	{
		return open;
	}

	/**
	 * Saves the metadata a last time; the index is then no longer open.
	 */
	public synchronized void close () throws IOException
	{
		if (open && !save ()) throw new IOException (recordingMetaData.errorMsg);
		open = false;
	}

	/**
	 * Starts a span at record firstRecNo held in the given files (one per channel, in channel
	 * order). The first span also fills the metadata's channel records from the header.
	 */
	public synchronized InternalIndexRecord getNewIndexRecord (String[] fileNames, long firstRecNo)
	{
		InternalIndexRecord record = new InternalIndexRecord (new FileIndexRecord (firstRecNo, firstRecNo - 1, 0, fileNames));
		addRecord (record);
		if (recordingMetaData.channelRecords.isEmpty ())
		{
			List<ChannelInfoRecord> cirs = header.getDetailsList (groupId);
			for (int i = 0; i < cirs.size (); i++)
			{
				ChannelInfoRecord cir = cirs.get (i);
				String storage = cir.getChannelStorageType ().isSparse () ? ChannelRecord.SPARSE : ChannelRecord.DENSE;
				recordingMetaData.channelRecords.add (new ChannelRecord (i, cir.getGroup (), cir.getChannel (), cir.getUnits (),
						String.valueOf (cir.isUsePrefixStr ()), String.valueOf (cir.maxTValue),
						cir.getChannelDataType ().dataTypeString (), storage));
			}
			recordingMetaData.numChannelDescriptors = recordingMetaData.channelRecords.size ();
		}
		if (record == firstIndexRecord)
		{
			recordingMetaData.fileNames = new ArrayList<> ();
			for (String fileName : fileNames) recordingMetaData.fileNames.add (String.valueOf (fileName));
		}
		save ();
		return record;
	}

	/**
	 * Saves the span's end. The metadata always describes all spans of this index, whichever record
	 * is passed.
	 */
	public synchronized void closeIndexRecord (InternalIndexRecord record)
	{
		save ();
	}

	/**
	 * Writes the metadata. The record range is taken from the spans once they hold records (a user
	 * group's range is set by its owner). Channels added after the first span get the file name
	 * their out file has: &lt;dir&gt;_&lt;index&gt;_000000000.
	 */
	private boolean save ()
	{
		if (getNoRecords () > 0)
		{
			recordingMetaData.firstRecordNumber = indexRecords.getFirst ().fileIndexRecord.getFirstRecNo ();
			recordingMetaData.lastRecordNumber = indexRecords.getLast ().fileIndexRecord.getLastRecNo ();
			recordingMetaData.numberRecords = getNoRecords ();
		}
		if (!recordingMetaData.fileNames.isEmpty ())
		{
			for (int i = recordingMetaData.fileNames.size (); i < recordingMetaData.channelRecords.size (); i++)
			{
				recordingMetaData.fileNames.add (recordingMetaData.fileName + "_" + String.format ("%03d", i) + "_000000000");
			}
		}
		return recordingMetaData.write ();
	}

	public int getNumDataElements (int groupId)
	{
		return header.getDetailsList (groupId).size ();
	}

	public int getGroupId ()
	{
		return groupId;
	}

	public synchronized Long getNoRecords ()
	{
		long count = 0;
		for (InternalIndexRecord record : indexRecords) count += record.fileIndexRecord.getNRecords ();
		return count;
	}

	public synchronized long getFirstRecordNumber ()
	{
		return firstIndexRecord == null ? 0 : firstIndexRecord.fileIndexRecord.getFirstRecNo ();
	}

	public synchronized long getLastRecordNumber ()
	{
		return indexRecords.isEmpty () ? -1 : indexRecords.getLast ().fileIndexRecord.getLastRecNo ();
	}

	/**
	 * The last record number and the time (ms since the epoch) it was read.
	 */
	public long[] getLastRecNoStamp ()
	{
		return new long[] { getLastRecordNumber (), System.currentTimeMillis () };
	}

	public synchronized InternalIndexRecord getLastIndexRecord ()
	{
		return indexRecords.isEmpty () ? null : indexRecords.getLast ();
	}

	/**
	 * The spans holding records start to the lesser of end (when not -1) and start + n - 1, in
	 * record order, together with the request and the whole set's span.
	 */
	public synchronized IndexListRangeRecord getIndexListForRange (int pixelStripLength, long start, long end, long n)
	{
		long reqEnd = start + n - 1;
		if (end != -1 && end < reqEnd) reqEnd = end;
		List<InternalIndexRecord> inRange = new ArrayList<> ();
		for (InternalIndexRecord record : indexRecords)
		{
			FileIndexRecord fir = record.fileIndexRecord;
			if (fir.getNRecords () > 0 && fir.getLastRecNo () >= start && fir.getFirstRecNo () <= reqEnd) inRange.add (record);
		}
		long finalRecNo = getLastRecordNumber ();
		IndexListRangeRecord rangeRecord = new IndexListRangeRecord (inRange, pixelStripLength, start, reqEnd, n,
				getFirstRecordNumber (), finalRecNo, prevFinalRecNo);
		prevFinalRecNo = finalRecNo;
		return rangeRecord;
	}

	public RecordingMetaData getRecordingMetaData ()
	{
		return recordingMetaData;
	}

	public StreamHeader_V2 getHeader ()
	{
		return header;
	}
}
