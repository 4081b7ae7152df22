package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One block of live stream data: a buffer list per channel group, slot i for group i of the
 * channel group list (its sorted group id order), each holding that group's enabled channels.
 *
 * Stream data layout read by copyFromByteBuffer, group after group in list order: for each stripe
 * (record), one value per enabled channel in the channel's data type width, in the buffer's byte
 * order.
 */
public class SourceDataGroupList
{
	private final ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList;
	private final SourceDataBufferList[] outerGroupBufferList;
	private final int[] groupStripes;
	private final boolean shutdownList;

	/**
	 * @param channelGroupList the stream's channel groups
	 * @param startRecNo first record of the block, or a negative value to continue each group from
	 *                   its channels' most recent record number
	 * @param groupStripes number of stripes (records) per group, indexed by sorted group id
	 */
	public SourceDataGroupList(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList, long startRecNo, int[] groupStripes)
	{
		this.channelGroupList = channelGroupList;
		this.groupStripes = groupStripes;
		this.shutdownList = false;
		outerGroupBufferList = new SourceDataBufferList[channelGroupList.size()];
		for (int i = 0; i < channelGroupList.size(); i++)
		{
			StreamHeaderBaseData.ChannelGroup cg = channelGroupList.get(i);
			ArrayList<ChannelInfoRecord> cirs = cg.getDetailsDeviceEnabledList();
			long groupStart = startRecNo;
			if (groupStart < 0)
			{
				groupStart = cirs.isEmpty() ? 0 : cirs.getFirst().getMostRecentRecNo();
			}
			outerGroupBufferList[i] = new SourceDataBufferList(cirs, groupStart, stripesFor(i));
		}
	}

	private SourceDataGroupList(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList)
	{
		this.channelGroupList = channelGroupList;
		this.groupStripes = new int[0];
		this.shutdownList = true;
		outerGroupBufferList = new SourceDataBufferList[0];
	}

	public static SourceDataGroupList newShutdownBuffer(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList)
	{
		return new SourceDataGroupList(channelGroupList);
	}

	private int stripesFor(int listIndex)
	{
		int sortedId = channelGroupList.get(listIndex).getSortedGroupId();
		if (sortedId >= 0 && sortedId < groupStripes.length) return groupStripes[sortedId];
		if (listIndex < groupStripes.length) return groupStripes[listIndex];
		return 0;
	}

	/**
	 * Reads the stripes of the groups from the buffer's current position.
	 * @param groupIndex the one group slot to fill, or -1 to fill groups 0 to numberGroups-1
	 * @param numberGroups number of groups present in the buffer when groupIndex is -1
	 */
	public void copyFromByteBuffer(ByteBuffer bBuf, int groupIndex, int numberGroups)
	{
		int first = groupIndex < 0 ? 0 : groupIndex;
		int last = groupIndex < 0 ? Math.min(numberGroups, outerGroupBufferList.length) : groupIndex + 1;
		for (int g = first; g < last && g < outerGroupBufferList.length; g++)
		{
			copyGroup(bBuf, outerGroupBufferList[g]);
		}
	}

	private void copyGroup(ByteBuffer bBuf, SourceDataBufferList sdbl)
	{
		int nChannels = sdbl.size();
		if (nChannels == 0) return;
		int stripes = sdbl.getSourceDataBuffer(0).getNumberElements();
		double[][] values = new double[nChannels][stripes];
		for (int s = 0; s < stripes; s++)
		{
			for (int c = 0; c < nChannels; c++)
			{
				SourceDataBuffer sdb = sdbl.getSourceDataBuffer(c);
				ChannelInfoRecord cir = sdb.getChanelDefinition();
				double value = readValue(bBuf, cir.getChannelDataType());
				values[c][s] = value;
				cir.setMostRecentNewValue(value);
				cir.commitMostRecentValue();
			}
		}
		for (int c = 0; c < nChannels; c++)
		{
			SourceDataBuffer sdb = sdbl.getSourceDataBuffer(c);
			sdb.setData(values[c], 0, stripes);
			sdb.setValidDataElementLen(stripes);
			sdb.setEndRecNumber(sdb.getStartRecNumber() + stripes - 1);
		}
	}

	private static double readValue(ByteBuffer bBuf, ChannelDataType type)
	{
		if (type.isByte())
		{
			byte b = bBuf.get();
			return ChannelDataType.isNoValueAvailable(b) ? ChannelDataType.doubleNoValueAvailable() : b;
		}
		if (type.isShort())
		{
			short v = bBuf.getShort();
			return ChannelDataType.isNoValueAvailable(v) ? ChannelDataType.doubleNoValueAvailable() : v;
		}
		if (type.isInt())
		{
			int v = bBuf.getInt();
			return ChannelDataType.isNoValueAvailable(v) ? ChannelDataType.doubleNoValueAvailable() : v;
		}
		if (type.isLong())
		{
			long v = bBuf.getLong();
			return ChannelDataType.isNoValueAvailable(v) ? ChannelDataType.doubleNoValueAvailable() : v;
		}
		if (type.isFloat())
		{
			float v = bBuf.getFloat();
			return ChannelDataType.isNoValueAvailable(v) ? ChannelDataType.doubleNoValueAvailable() : v;
		}
		return bBuf.getDouble();
	}

	public SourceDataBufferList[] getOuterGroupBufferList()
	{
		return outerGroupBufferList;
	}

	public ArrayList<StreamHeaderBaseData.ChannelGroup> getChannelGroupList()
	{
		return channelGroupList;
	}

	public boolean isShutdownList()
	{
		return shutdownList;
	}
}
