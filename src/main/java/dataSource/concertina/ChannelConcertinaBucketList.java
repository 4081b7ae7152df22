package dataSource.concertina;

import java.util.ArrayList;
import java.util.List;

/**
 * The reduced stripes already computed for one channel at the current zoom and timeline width, in
 * the order they were read. A change of zoom or width empties the list.
 */
public class ChannelConcertinaBucketList
{
	private final List<ConcertinaBucket> buckets = new ArrayList<>();
	private int timelineW = -1;
	private double zoomLevel = -1;

	public synchronized void dealWithZoom(int timelineW, double zoomLevel)
	{
		if (timelineW != this.timelineW || zoomLevel != this.zoomLevel)
		{
			buckets.clear();
			this.timelineW = timelineW;
			this.zoomLevel = zoomLevel;
		}
	}

	public synchronized int numberBuckets()
	{
		return buckets.size();
	}

	public synchronized ConcertinaBucket getBucket(int index)
	{
		return buckets.get(index);
	}

	public synchronized void addBucket(long startRecNo, long endRecNo, double[] pprData)
	{
		buckets.add(new ConcertinaBucket(startRecNo, endRecNo, pprData.clone()));
	}

	/** index of the bucket covering exactly startRecNo..endRecNo, or -1 */
	public synchronized int findBucket(long startRecNo, long endRecNo)
	{
		for (int i = 0; i < buckets.size(); i++)
		{
			ConcertinaBucket b = buckets.get(i);
			if (b.startRecNo == startRecNo && b.endRecNo == endRecNo) return i;
		}
		return -1;
	}

	/** One reduced stripe: records startRecNo..endRecNo as {first, min, max, last}. */
	public static class ConcertinaBucket
	{
		public final long startRecNo;
		public final long endRecNo;
		public final double[] pprData;

		public ConcertinaBucket(long startRecNo, long endRecNo, double[] pprData)
		{
			this.startRecNo = startRecNo;
			this.endRecNo = endRecNo;
			this.pprData = pprData;
		}
	}
}
