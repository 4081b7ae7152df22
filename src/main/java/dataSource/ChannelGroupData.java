/*
 * Holds the channels of one group in a list parallel to their per-channel statistics, so index i
 * in channels matches index i in stats. add appends to both lists, which keeps them aligned;
 * setStats replaces a stats entry in place. Lookups find a channel by group and name, ignoring
 * case, and return its position, record or stats.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

/*===================================================================================================
 * ChannelGroupData handles the items that are common to all channels within a 
 * single group
 * 
 * Statistics count for each individual channel
 * 
 * This is an internal data structure used by the ChannelGroupList class
 */
public class ChannelGroupData
{
	public final ArrayList<ChannelInfoRecord> channels;
	public final ArrayList<BufferDataStats>   stats;
	
	
	/*============================================================
	 * Construction
	 */
	public ChannelGroupData()
	{
		channels = new ArrayList<>();
		stats    = new ArrayList<>();
	}
	
	
	/*============================================================
	 * Public methods
	 */
	public void add(ChannelInfoRecord cir, BufferDataStats bufferDataStats)
	{
		channels.add(cir);
		stats.add(bufferDataStats);
	}
	
	
	public void setStats(int index, BufferDataStats bdStats)
	{
		stats.set(index, bdStats);
	}
	
	
	/**
	 * Channels are compared position by position, so the same channels in a different order count
	 * as different.
	 */
	public boolean isSame(ArrayList<ChannelInfoRecord> chs)
	{
		if (this.channels.size() != chs.size())
		{
			return false;
		}
		
		for (int i=0; i<this.channels.size(); i++)
		{
			ChannelInfoRecord this_cir  = this.channels.get(i);
			ChannelInfoRecord other_cir = chs.get(i);
			
			if (this_cir.isSameGroupChannel(other_cir) == false)
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	
	public boolean isGroupChannel(final String group, final String channel)
	{
		int index = channelsListIndex(group, channel); 
		
		if (index  != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Scans in order and returns the first entry whose group and name both match, ignoring case,
	 * or -1 if none match.
	 */
	public int channelsListIndex(final String group, final String channel)
	{
		ChannelInfoRecord cir;
		                  
		for (int i=0; i < this.channels.size(); i++)
		{
			cir = this.channels.get(i);
			if (cir.getGroup().equalsIgnoreCase(group))
			{
				if (cir.name.equalsIgnoreCase(channel))
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	
	public ChannelInfoRecord channel(final String group, final String channel)
	{
		// When nothing matches, the -1 index makes ArrayList.get throw IndexOutOfBoundsException,
		// so check isGroupChannel first.
		int index = this.channelsListIndex(group, channel);
		return this.channels.get(index);
	}
	
	
	public BufferDataStats stats(final String group, final String channel)
	{
		// Has the same -1 behaviour as channel() when the pair is absent.
		int index = this.channelsListIndex(group, channel);
		return this.stats.get(index);
	}
	
	
	/**
	 * Does this group contain any user channels?
	 */
	public boolean isUserGroup()
	{
		// Returns true at the first user channel found; an empty group returns false.
		for (ChannelInfoRecord cir : this.channels)
		{
			if (cir.isUserChannel())
			{
				return true;
			}
		}
		return false;
	}

}
