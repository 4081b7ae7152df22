package dataSource;

import dataSource.buffers.SourceDataBufferList;

import java.util.Arrays;
import java.util.List;

/**
 * The answer to one read request: one buffer list per channel group (null where a group had no
 * data), with the overall error code and the fastest sample period among the groups.
 */
public class GroupedSourceDataBufferLists
{
	private final SourceDataBufferList[] groupedList;
	public SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;
	public long fastestSampleTime_nS;

	public GroupedSourceDataBufferLists(int numberGroups)
	{
		groupedList = new SourceDataBufferList[numberGroups];
	}

	public void set(int groupNo, SourceDataBufferList sdbl)
	{
		groupedList[groupNo] = sdbl;
	}

	public SourceDataBufferList get(int groupNo)
	{
		return groupedList[groupNo];
	}

	public int size()
	{
		return groupedList.length;
	}

	/** the non-null group lists, in group order */
	public List<SourceDataBufferList> getGroupedList()
	{
		return Arrays.stream(groupedList).filter(l -> l != null).toList();
	}
}
