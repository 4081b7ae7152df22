package dataSource.buffers;

import Channels.ChannelInfoRecord;

import dataSource.SourceDataBufferListErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * One buffer per channel over the same run of records; buffer i belongs to channel i.
 * An empty list (no buffers) is the writer's shutdown marker.
 */
public class SourceDataBufferList
{
	public final ArrayList<SourceDataBuffer> bufferList = new ArrayList<>();
	public SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;
	public long datasetStartRecNo = -1;
	public long datasetFinalRecNo = -1;
	public long datasetPrevFinalRecNo = -1;

	/**
	 * @param channels one buffer is made per channel, in order
	 * @param startRecNo first record of every buffer
	 * @param len capacity of each buffer; the valid length starts at len
	 */
	public SourceDataBufferList(List<ChannelInfoRecord> channels, long startRecNo, int len)
	{
		for (ChannelInfoRecord cir : channels)
		{
			SourceDataBuffer sdb = new DoubleSourceDataBuffer(startRecNo, len);
			sdb.setChanelDefinition(cir);
			bufferList.add(sdb);
		}
	}

	private SourceDataBufferList()
	{
	}

	public int size()
	{
		return bufferList.size();
	}

	public SourceDataBuffer getSourceDataBuffer(int i)
	{
		return bufferList.get(i);
	}

	/** true when at least one buffer holds values */
	public boolean hasData()
	{
		for (SourceDataBuffer sdb : bufferList)
		{
			if (sdb.hasData()) return true;
		}
		return false;
	}

	/** numbers each buffer's tag with its position */
	public void setTags()
	{
		for (int i = 0; i < bufferList.size(); i++)
		{
			bufferList.get(i).tag = i;
		}
	}

	/**
	 * The last record this list holds: the first buffer's end record when set, otherwise its start
	 * plus its valid length. -1 for an empty list.
	 */
	public long getLastRecordRead()
	{
		if (bufferList.isEmpty()) return -1;
		SourceDataBuffer sdb = bufferList.getFirst();
		if (sdb.getEndRecNumber() >= 0) return sdb.getEndRecNumber();
		return sdb.getStartRecNumber() + sdb.getValidDataElementLen() - 1;
	}

	/**
	 * Hands the list back once its reader is done with it: the value arrays are released so that
	 * large reads do not stay in memory through lingering references.
	 */
	public void returnToQ()
	{
		for (SourceDataBuffer sdb : bufferList)
		{
			sdb.setDataToNull();
		}
	}

	public static SourceDataBufferList newNoDataForRangeBuffer()
	{
		SourceDataBufferList sdbl = new SourceDataBufferList();
		sdbl.errorCode = SourceDataBufferListErrorCode.NoDataForRange;
		return sdbl;
	}

	public static SourceDataBufferList newShutdownBuffer()
	{
		return new SourceDataBufferList();
	}
}
