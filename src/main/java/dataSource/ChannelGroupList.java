package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*===================================================================================================
 * A list of ChannelGroupData objects
 */
public class ChannelGroupList
{
	private final static Logger LOGGER = LoggerFactory.getLogger(ChannelGroupList.class);
	
	private final List<ChannelGroupData> dataList = new ArrayList<>();
	private long[]                       sampleTimes;
	private long                         fastestSampleTime_nS;
	private int                          fastestSampleTimeGroupId;
	private RRBTransformData[]           transformArray;
	
	
	/*============================================================
	 * Construction
	 */
	protected ChannelGroupList(List<ChannelInfoRecord> requestedChannels,
			                   BufferDataStats[] bufferDataStats)
	{
		build(requestedChannels, bufferDataStats);
	}
	
	
	protected void build(List<ChannelInfoRecord> requestedChannels,
			             BufferDataStats[] bufferDataStats)
	{
		// Rebuilds from scratch, so repeated calls do not accumulate groups.
		dataList.clear();
		
		for (int i=0; i < requestedChannels.size(); i++)
		{
			ChannelInfoRecord cir = requestedChannels.get(i);
			int thisGroupId = cir.getSortedGroupId();
			
			// The sorted group id is used directly as the list index. Ids that are skipped become
			// empty groups.
			while (thisGroupId >= dataList.size())
			{
				dataList.add(new ChannelGroupData());
			}
			
			try 
			{
				// bufferDataStats runs parallel to requestedChannels. A channel with no stats
				// entry is logged and left out of its group.
				BufferDataStats bds = bufferDataStats[i];
				dataList.get(thisGroupId).add(cir, bds);
			}
			catch (ArrayIndexOutOfBoundsException exception)
			{
				LOGGER.error("ArrayIndexOutOfBoundsException in ChannelGroupList constructor", exception);
			}
		}
		
		
		// One slot per group. Empty groups keep a sample time of 0.
		sampleTimes = new long[this.numberGroups()];
		
		// If every group is empty, the fastest time stays Long.MAX_VALUE and the fastest group
		// stays 0.
		long fastSampleTime = Long.MAX_VALUE;
		int  fastGroupId    = 0;
		for (ChannelGroupData group : dataList)
		{
			if (group.channels.isEmpty()) 
			{
				continue;
			}
			
			// A group's sample time is taken from its first channel, so all channels in a group
			// are taken to share it.
			final ChannelInfoRecord cir0 = group.channels.getFirst();
			int groupId                  = cir0.getSortedGroupId();
			long sampleTime              = cir0.getSampleTime_nS();
			
			sampleTimes[groupId] = sampleTime;
			
			if (sampleTime < fastSampleTime)
			{
				fastSampleTime   = sampleTime;
				fastGroupId      = groupId;
			}
		}
		
		// save the fastest sample time
		this.fastestSampleTime_nS = fastSampleTime;
		this.fastestSampleTimeGroupId = fastGroupId;
	}
	
	
	protected ChannelGroupData get(int groupNo)
	{
		return dataList.get(groupNo);
	}

	
	protected int numberGroups()
	{
		return dataList.size();
	}
	
	
	protected long fastestSampleTime_nS()
	{
		return fastestSampleTime_nS;
	}

	
	/* ============================================================================
	 * createRRBTransforms()
	 * 
	 * When we create a multi-channel RRB that needs to fetch from multiple groups, the
	 * RRB has to account for the fact that each group has a different sampling period.
	 * 
	 * The supplied RRB is taken as the request for the group with the fastest sample
	 * time; for every other group the start/end record numbers are scaled by the ratio
	 * of that group's sample time to the fastest one, and the zoom is recalculated
	 * from the new record span over the same request length.
	 */
	protected void createRRBTransforms(ReadRequestBlock rrb)
	{
		// This must run before modifyRRBToMatchGroupId or resetRRB, which index into this array.
		transformArray = new RRBTransformData[sampleTimes.length];
		
		RRBTransformData baseRRBData = new RRBTransformData(
				rrb.reqStartRecordNumber,
				rrb.reqEndRecordNumber,
				rrb.requestLength,
				rrb.zoomLevel);
		transformArray[fastestSampleTimeGroupId] = baseRRBData;
		
		for (int i=0; i < transformArray.length; i++)
		{
			if (i != fastestSampleTimeGroupId)
			{
				// For a fastest time of 1000 nS and a group at 4000 nS, the factor is 4.
				double factor = (double)sampleTimes[i] / fastestSampleTime_nS;
				transformArray[i] = new RRBTransformData(baseRRBData, factor);
			}
		}
	}
	
	
	protected void modifyRRBToMatchGroupId(ReadRequestBlock rrb, int groupId)
	{
		transformArray[groupId].modifyRRB(rrb);
	}
	
	
	protected void resetRRB(ReadRequestBlock rrb)
	{
		// Restores the fastest group's original start, end, length and zoom.
		transformArray[fastestSampleTimeGroupId].modifyRRB(rrb);
	}
	
	
	/* =====================================================================
	 * Inner class that is simply used to store start record, end record, 
	 * request length, and zoom for a group, so that we can very quickly
	 * swap then in and out of a group-specific RRB
	 */
	private static class RRBTransformData
	{
		private final long   startRecNo;
		private final long   endRecNo;
		private final int    len;
		private final double zoom;
		
		
		protected RRBTransformData(long startRecNo, 
				                   long endRecNo, 
				                   int len, 
				                   double zoom)
		{
			this.startRecNo = startRecNo;
			this.endRecNo   = endRecNo;
			this.len        = len;
			this.zoom       = zoom;
		}
		
		
		protected RRBTransformData(RRBTransformData base, double factor)
		{
			// -1 marks an unset bound and is kept as -1.
			if (base.startRecNo == -1)
			{
				this.startRecNo = -1;
			}
			else
			{
				// The start is floored and the end ceiled so the slower group's span covers the
				// base span. With start 10, end 21 and factor 4, the span becomes 2..6.
				this.startRecNo = (long)Math.floor((double)base.startRecNo / (double)factor);
			}
			
			if (base.endRecNo == -1)
			{
				this.endRecNo = -1;
			}
			else
			{
				this.endRecNo = (long)Math.ceil((double)base.endRecNo / (double)factor);
			}
			
			this.len = base.len;
			
			// If either bound is unset, the base zoom is divided by the factor. Otherwise zoom is
			// span over length: (6 - 2) / 100 gives 0.04.
			if (base.zoom == -1)
			{
				this.zoom = -1;
			}
			else if ((startRecNo == -1) || (endRecNo == -1))
			{
				this.zoom = base.zoom / factor;
			}
			else
			{
				long recordSpan = this.endRecNo - this.startRecNo;
				this.zoom       = (double)recordSpan / (double)this.len;
			}
		}
		
		
		protected void modifyRRB(ReadRequestBlock rrb)
		{
			rrb.reqStartRecordNumber = this.startRecNo;
			rrb.reqEndRecordNumber   = this.endRecNo;
			// calculatedEnd is forced to the group's end record as well.
			rrb.calculatedEnd        = endRecNo;
			rrb.requestLength        = this.len;
			rrb.zoomLevel            = this.zoom;
		}
	}
}
