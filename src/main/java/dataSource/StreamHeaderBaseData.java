package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

/**
 * The values of a stream header: its channel groups and their sample periods.
 */
public class StreamHeaderBaseData
{
	/** In file group (sorted) order. */
	public ArrayList<ChannelGroup> channelGroupList = new ArrayList<> ();
	/** Sample period of each file group, indexed by sorted group id. */
	public long[] samplePeriods_nS = new long[0];
	/** The sample period of group 0, the fastest group. */
	public long samplePeriod_nS;
	/** -1 marks a multi-rate header. */
	public int deviceHeaderVersion;

	/**
	 * One group of channels: groupId is the device's group number, the sorted group id its file
	 * group (0 for data000, n for data1nn).
	 */
	public static class ChannelGroup
	{
		public int groupId;
		private int sortedGroupId;
		private final ArrayList<ChannelInfoRecord> detailsFullList = new ArrayList<> ();
		private ArrayList<ChannelInfoRecord> detailsDeviceEnabledList = new ArrayList<> ();

		public int getSortedGroupId ()
		{
			return sortedGroupId;
		}

		public void setSortedGroupId (int sortedGroupId)
		{
			this.sortedGroupId = sortedGroupId;
		}

		public ArrayList<ChannelInfoRecord> getDetailsFullList ()
		{
			return detailsFullList;
		}

		/** The channels the device streams, in stream order. */
		public ArrayList<ChannelInfoRecord> getDetailsDeviceEnabledList ()
		{
			return detailsDeviceEnabledList;
		}

		public void setDetailsDeviceEnabledList (ArrayList<ChannelInfoRecord> detailsDeviceEnabledList)
		{
			this.detailsDeviceEnabledList = detailsDeviceEnabledList;
		}
	}
}
