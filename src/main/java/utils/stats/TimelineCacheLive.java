/*
 * Caches live values into timeline records only, one per channel, stored under its timeline key
 * and created on demand. Each call to cacheTimeline walks every non-status channel and adds its
 * buffered values to that channel's bins. Two limits apply. Once any record already holds more
 * than 100000 bins, a flag stops all further caching and makes saveToFile return false. When
 * limitMaxNumberBins is set, a record whose bins grow beyond twice maxNumBins is reduced to
 * maxNumBins. Saving is delegated to CacheStats, optionally after rescaling each record's bins to
 * the configured thresholds.
 */
package utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TimelineCacheLive extends CacheLive
							{
	/**
	 * Target bin count used when limitMaxNumberBins triggers a reduction; it is loaded from
	 * CacheConfig in the constructor.
	 */
	private int maxNumBins;
	/**
	 * Indexed from 0 to 2 by prepareBeforeSaving, so it needs at least three entries, in ascending
	 * order.
	 */
	private int[] binSizeThresholds;
	private boolean limitMaxNumberBins = false;
	private boolean prepareBeforeSaving = false;
	private final boolean stopCachingAfterMaxNumberBinsExceeded = true;
	private final int stopCachingBinLimit = 100000;
	/**
	 * Never cleared here; once set, every cacheTimeline call and every saveToFile call returns
	 * early.
	 */
	private boolean maxNumberBinsExceeded = false;


	public TimelineCacheLive()
		{
		initialise();
		}

	private void initialise ()
		{
		CacheConfig cacheConfig = new CacheConfig();
		maxNumBins       = cacheConfig.getMaxNumBins();
		binSizeThresholds = cacheConfig.getBinSizeThresholds();
		}

	public int getMaxNumBins()
		{
		return maxNumBins;
		}

	public void setMaxNumBins(int maxNumBins)
		{
		this.maxNumBins = maxNumBins;
		}

	public int[] getBinSizeThresholds()
		{
		return binSizeThresholds;
		}

	public void setBinSizeThresholds(int[] binSizeThresholds)
		{
		this.binSizeThresholds = binSizeThresholds;
		}

	public boolean isLimitMaxNumberBins()
		{
		return limitMaxNumberBins;
		}

	public void setLimitMaxNumberBins(boolean limitMaxNumberBins)
		{
		this.limitMaxNumberBins = limitMaxNumberBins;
		}

	public void cacheTimeline (SourceDataGroupList sourceDataGroupList)
		{
		if (this.maxNumberBinsExceeded)
			{
			return;
			}

		SourceDataBufferList[] sdbListArray = sourceDataGroupList.getOuterGroupBufferList();
		ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = sourceDataGroupList.getChannelGroupList();

		for (int i=0; i<sdbListArray.length; i++)
			{
			SourceDataBufferList sdbList = sdbListArray[i];
			// The i-th buffer list is paired by position with the i-th channel group, and buffer i
			// within it with enabled channel i.
			StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(i);
			ArrayList<ChannelInfoRecord> cirs = channelGroup.getDetailsDeviceEnabledList();
			addValues (sdbList, cirs);
			}
		}

	private void addValues (SourceDataBufferList sdbList, ArrayList<ChannelInfoRecord> cirs)
		{
		for (int i=0; i<sdbList.size(); i++)
			{
			SourceDataBuffer sdBuffer = sdbList.getSourceDataBuffer(i);
			ChannelInfoRecord cir = cirs.get(i);
			if (cir.getGroup().equalsIgnoreCase("status"))
				{
				continue;
				}

			// Unlike the stats cache, buffers with zero valid elements are still passed on. A
			// channel whose source type yields no record makes addValues return false, and that
			// result is ignored.
			int numValues     = sdBuffer.getValidDataElementLen();
			double[] values   = sdBuffer.getDataDouble();

			String cirKey      = CacheStats.getInstance().timelineCIRKey(cir);
			ChannelRecord chRecord = channelStats.get(cirKey);
			if (chRecord == null)
				{
				addChannel(cir);
				}

			addValues (cirKey, values, numValues);
			}
		}

	public boolean addValues (String cirKey, double[] values, int numValues)
		{
		ChannelRecord channelRecord = channelStats.get(cirKey);
		if (channelRecord == null)
			{
			return false;
			}

		// check the channelRecord for fast executing test to see if timeline caching stops ...
		StatsBins statsBins = channelRecord.getBins();
		int numBins = statsBins.numberBins();
		// The count is checked before adding, so the batch that pushes a record past the limit is
		// still stored. The next call sets the flag, drops its values and returns true.
		if (numBins > stopCachingBinLimit)
			{
			maxNumberBinsExceeded = true;
			return true;
			}

		boolean addOK = channelRecord.addValues(values, numValues);

		// if the max number of bins is exceeded, accumulate more values,
		// to ensure enough values to use a medium size bin (when reducing to maxNumBins) ...
		numBins = statsBins.numberBins();
		// Example: with maxNumBins = 500, nothing is reduced until a record holds more than 1000
		// bins, and it is then reduced to 500.
		if (limitMaxNumberBins && numBins > 2 * maxNumBins)
			{
			StatsBins reducedStatsBins = statsBins.reduceToNBins (maxNumBins);
			channelRecord.setBins(reducedStatsBins);
			}
		return addOK;
		}

	public boolean addValue (ChannelInfoRecord cir, long recNo, double value, boolean endMarker)
		{
		String cirKey      = CacheStats.getInstance().timelineCIRKey(cir);
		ChannelRecord channelRecord = channelStats.get(cirKey);
		if (channelRecord == null)
			{
			addChannel(cir);
			// The record is looked up again, because addChannel stores null for unsupported source
			// types.
			channelRecord = channelStats.get(cirKey);
			}
		if (channelRecord == null)
			{
			return false;
			}

		// check the channelRecord for fast executing test to see if timeline caching stops ...
		StatsBins statsBins = channelRecord.getBins();
		int numBins = statsBins.numberBins();
		if (numBins > stopCachingBinLimit)
			{
			maxNumberBinsExceeded = true;
			return true;
			}

		boolean addOK = channelRecord.addValue(recNo, value, endMarker);

		// if the max number of bins is exceeded, accumulate more values,
		// to ensure enough values to use a medium size bin (when reducing to maxNumBins) ...
		numBins = statsBins.numberBins();
		if (limitMaxNumberBins && (numBins > 2 * maxNumBins))
			{
			StatsBins reducedStatsBins = statsBins.reduceToNBins(maxNumBins);
			channelRecord.setBins(reducedStatsBins);
			}
		return addOK;
		}

	private void prepareBeforeSaving ()
		{
		Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
		while (it.hasNext())
			{
			Map.Entry<String, ChannelRecord> entry = it.next();
			ChannelRecord channelRecord = entry.getValue();
			StatsBins statsBins = channelRecord.getBins();
			// Example with thresholds {100, 1000, 10000}: 50 bins are expanded to 100, 500 are
			// reduced to 100, 5000 to 1000, and 20000 to 10000. A count exactly equal to a
			// threshold matches no branch and is left unchanged.
			int numBins = statsBins.numberBins();

			// increase number of bins, to at least the minimum
			if (numBins < binSizeThresholds[0])
				{
				StatsBins expandedStatsBins = statsBins.expandToNBins(binSizeThresholds[0]);
				channelRecord.setBins(expandedStatsBins);
				}
			else if (numBins > binSizeThresholds[0] && numBins < binSizeThresholds[1])
				{
				StatsBins reducedStatsBins = statsBins.reduceToNBins(binSizeThresholds[0]);
				channelRecord.setBins(reducedStatsBins);
				}
			else if (numBins > binSizeThresholds[1] && numBins < binSizeThresholds[2])
				{
				StatsBins reducedStatsBins = statsBins.reduceToNBins(binSizeThresholds[1]);
				channelRecord.setBins(reducedStatsBins);
				}
			else if (numBins > binSizeThresholds[2])
				{
				StatsBins reducedStatsBins = statsBins.reduceToNBins(binSizeThresholds[2]);
				channelRecord.setBins(reducedStatsBins);
				}
			}
		}

	public boolean saveToFile()
		{
		if (maxNumberBinsExceeded)
			{
			return false;
			}
		// The prepareBeforeSaving flag starts false, so this rescaling runs only when the flag is
		// true.
		if (prepareBeforeSaving)
			{
			prepareBeforeSaving();
			}
		return CacheStats.getInstance().saveTimelineCacheLiveToFile();
		}

	@Override
	public void addChannel (ChannelInfoRecord cir)
		{
		String cirKey      = CacheStats.getInstance().timelineCIRKey(cir);
		ChannelSourceType  channelSourceType = cir.getChannelSourceType();
		ChannelRecord chRecord;
		if (channelSourceType == ChannelSourceType.MAINSTREAM)
			{
			chRecord = new ChannelStats(cir, cirKey, null, binSize);
			}
		else if (channelSourceType == ChannelSourceType.USER_DATA)
			{
			chRecord = new SparseChannelStats(cir, cirKey, null, null, binSize);
			}
		else
			{
			chRecord = null;
			}
		channelStats.put(cirKey, chRecord);
		}
	}
