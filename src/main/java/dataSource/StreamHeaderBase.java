package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

/**
 * A stream's channel groups and sample periods, with one data group and one index file name per
 * file group.
 */
public class StreamHeaderBase
{
	public StreamHeaderBaseData data = new StreamHeaderBaseData ();
	/** Index file names (e.g. data000.dat) in file group order. */
	public ArrayList<String> indexFileNames = new ArrayList<> ();
	protected final ArrayList<StreamDataGroup_V2> dataGroups = new ArrayList<> ();

	public int getChannelGroupCount ()
	{
		return data.channelGroupList.size ();
	}

	public ArrayList<StreamDataGroup_V2> getDataGroups ()
	{
		return dataGroups;
	}

	public ArrayList<StreamHeaderBaseData.ChannelGroup> getGroupList ()
	{
		return data.channelGroupList;
	}

	/**
	 * The groups the device streams: every group but those holding only user channels.
	 */
	public ArrayList<StreamHeaderBaseData.ChannelGroup> deviceGroupList ()
	{
		ArrayList<StreamHeaderBaseData.ChannelGroup> deviceGroups = new ArrayList<> ();
		for (StreamHeaderBaseData.ChannelGroup channelGroup : data.channelGroupList)
		{
			boolean userOnly = !channelGroup.getDetailsFullList ().isEmpty ()
					&& channelGroup.getDetailsFullList ().stream ().allMatch (ChannelInfoRecord::isUserChannel);
			if (!userOnly) deviceGroups.add (channelGroup);
		}
		return deviceGroups;
	}

	public int getHighestDeviceGroupId ()
	{
		int highest = 0;
		for (StreamHeaderBaseData.ChannelGroup channelGroup : deviceGroupList ())
		{
			highest = Math.max (highest, channelGroup.groupId);
		}
		return highest;
	}

	/**
	 * The channels of the file group with the given sorted id; an empty list when there is none.
	 */
	public ArrayList<ChannelInfoRecord> getDetailsList (int sortedGroupId)
	{
		for (StreamHeaderBaseData.ChannelGroup channelGroup : data.channelGroupList)
		{
			if (channelGroup.getSortedGroupId () == sortedGroupId) return channelGroup.getDetailsDeviceEnabledList ();
		}
		return new ArrayList<> ();
	}

	public ArrayList<ChannelInfoRecord> getAllDetailsList ()
	{
		ArrayList<ChannelInfoRecord> all = new ArrayList<> ();
		for (StreamHeaderBaseData.ChannelGroup channelGroup : data.channelGroupList)
		{
			all.addAll (channelGroup.getDetailsDeviceEnabledList ());
		}
		return all;
	}

	public long getSamplePeriod_nS ()
	{
		return data.samplePeriod_nS;
	}

	public long getSamplePeriod_uS ()
	{
		return data.samplePeriod_nS / 1000;
	}

	public double getSamplePeriod_mS ()
	{
		return data.samplePeriod_nS / 1.0e6;
	}

	/**
	 * The sample period of a file group; group 0's when the header has none for it.
	 */
	public long getSamplePeriod_nS (int sortedGroupId)
	{
		if (sortedGroupId >= 0 && sortedGroupId < data.samplePeriods_nS.length) return data.samplePeriods_nS[sortedGroupId];
		return data.samplePeriod_nS;
	}

	/**
	 * True when marked so by its version or when its groups run at different periods.
	 */
	public boolean isMultiRate ()
	{
		if (data.deviceHeaderVersion == -1) return true;
		for (long period : data.samplePeriods_nS)
		{
			if (period != data.samplePeriod_nS) return true;
		}
		return false;
	}
}
