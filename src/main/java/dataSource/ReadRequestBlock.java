package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A request to read a record range of some channels, reduced to requestLength points per channel
 * (or, with statsFlag, to statistics only). The answer is put on returnQueue.
 * reqEndRecordNumber -1 means "up to the last record written"; zoomLevel -1 means "fit the whole
 * recording".
 */
public class ReadRequestBlock
{
	public String requester = "";
	public ArrayList<ChannelInfoRecord> requestedChannels = new ArrayList<>();
	public LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQueue = new LinkedBlockingQueue<>();
	/** one stats object per requested channel, in the same order */
	public BufferDataStats[] bufferDataStats = new BufferDataStats[0];
	public boolean statsFlag = false;

	public long reqStartRecordNumber = 0;
	public long reqEndRecordNumber = -1;
	public int requestLength = 1;
	public double zoomLevel = 1.0;
	public long minDisplayTimeNanos = 0;
	public long maxDisplayTimeNanos = 0;
	public boolean allowStretchToFill = false;
	public long calculatedEnd = -1;

	/** how much of the requested range the requester already holds, in percent (0 = nothing) */
	public double progressPercentage = 0.0;

	public double getProgressPercentage()
	{
		return progressPercentage;
	}
}
