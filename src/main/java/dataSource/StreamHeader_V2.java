package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A version 2 stream header. It is either read from a recording directory, where each dataNNN.dat
 * index file gives one channel group, or parsed from the text header a device sends:
 * <pre>
 * version=2                      (-1 for a multi-rate device)
 * group=&lt;device group id&gt;,&lt;sample period nS&gt;
 * &lt;group&gt;,&lt;channel&gt;,&lt;units&gt;[,&lt;usePrefix&gt;,&lt;maxTValue&gt;]   one line per channel of that group
 * </pre>
 * Groups are sorted by sample period, fastest first, into file groups (data000, data101, ...).
 */
public class StreamHeader_V2 extends StreamHeaderBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger (StreamHeader_V2.class);

	/**
	 * Reads the header of the recording in dir from its index files. A directory without index
	 * files gives a header with no groups.
	 */
	public StreamHeader_V2 (String dir)
	{
		File[] idxFiles = QPSIndexFiles.fromRecDir (new File (dir)).recDirIndexFiles ();
		List<RecordingMetaData> rmds = new ArrayList<> ();
		if (idxFiles != null)
		{
			for (File idxFile : idxFiles)
			{
				RecordingMetaData rmd = new RecordingMetaData (idxFile);
				if (rmd.read ())
				{
					rmds.add (rmd);
				} else
				{
					LOGGER.error ("Error reading index file {}: {}", idxFile, rmd.errorMsg);
				}
			}
		}
		rmds.sort (Comparator.comparingInt (rmd -> rmd.groupId));

		data.samplePeriods_nS = new long[rmds.size ()];
		for (int i = 0; i < rmds.size (); i++)
		{
			RecordingMetaData rmd = rmds.get (i);
			boolean isUserGroup = "data001".equalsIgnoreCase (rmd.fileName);
			long period_nS = rmd.deviceSamplePeriod_uS * 1000L;
			if (i == 0) data.deviceHeaderVersion = rmd.deviceHeaderVersion;
			data.samplePeriods_nS[i] = period_nS;

			StreamHeaderBaseData.ChannelGroup channelGroup = new StreamHeaderBaseData.ChannelGroup ();
			channelGroup.groupId = rmd.deviceChannelsInfo;
			channelGroup.setSortedGroupId (rmd.groupId);
			List<ChannelRecord> channelRecords = new ArrayList<> (rmd.channelRecords);
			channelRecords.sort (Comparator.comparingInt (channelRecord -> channelRecord.index));
			for (ChannelRecord channelRecord : channelRecords)
			{
				ChannelSourceType sourceType = isUserGroup ? ChannelSourceType.USER_DATA : ChannelSourceType.MAINSTREAM;
				ChannelInfoRecord cir = new ChannelInfoRecord (channelRecord.getChannel (), channelRecord.getChannel (),
						channelRecord.getUnits (), channelRecord.getGroup (), true, sourceType, channelRecord.isUsePrefix (), period_nS);
				cir.setChannelDataType (new ChannelDataType (channelRecord.dataType ()));
				cir.setChannelStorageType (channelRecord.storageType ());
				cir.setSortedGroupId (rmd.groupId);
				cir.setDeviceGroupId (rmd.deviceChannelsInfo);
				cir.maxTValue = parseMaxValue (channelRecord.getMaxValue ());
				cir.dataPosition = channelRecord.index + 1;
				channelGroup.getDetailsFullList ().add (cir);
			}
			channelGroup.setDetailsDeviceEnabledList (new ArrayList<> (channelGroup.getDetailsFullList ()));
			data.channelGroupList.add (channelGroup);
			dataGroups.add (new StreamDataGroup_V2 (period_nS / 1000, channelGroup.getDetailsDeviceEnabledList ()));
			indexFileNames.add (new File (rmd.idxFile).getName ());
		}
		if (!rmds.isEmpty ()) data.samplePeriod_nS = data.samplePeriods_nS[0];
	}

	/**
	 * Parses a device's text header (see the class comment). Lines it does not know are skipped.
	 */
	public StreamHeader_V2 (List<String> headerLines)
	{
		List<StreamHeaderBaseData.ChannelGroup> groups = new ArrayList<> ();
		List<Long> periods_nS = new ArrayList<> ();
		List<List<String[]>> groupChannels = new ArrayList<> ();
		data.deviceHeaderVersion = 2;
		for (String rawLine : headerLines)
		{
			String line = rawLine.trim ();
			if (line.startsWith ("version="))
			{
				data.deviceHeaderVersion = Integer.parseInt (line.substring ("version=".length ()).trim ());
			} else if (line.startsWith ("group="))
			{
				String[] fields = line.substring ("group=".length ()).split (",");
				StreamHeaderBaseData.ChannelGroup channelGroup = new StreamHeaderBaseData.ChannelGroup ();
				channelGroup.groupId = Integer.parseInt (fields[0].trim ());
				groups.add (channelGroup);
				periods_nS.add (Long.parseLong (fields[1].trim ()));
				groupChannels.add (new ArrayList<> ());
			} else if (!line.isEmpty () && !groups.isEmpty () && !line.contains ("="))
			{
				String[] fields = line.split (",");
				if (fields.length == 3 || fields.length == 5) groupChannels.getLast ().add (fields);
			}
		}

		// sort into file groups, fastest first
		List<Integer> order = new ArrayList<> ();
		for (int i = 0; i < groups.size (); i++) order.add (i);
		order.sort (Comparator.comparingLong (periods_nS::get));

		data.samplePeriods_nS = new long[groups.size ()];
		for (int sorted = 0; sorted < order.size (); sorted++)
		{
			int i = order.get (sorted);
			StreamHeaderBaseData.ChannelGroup channelGroup = groups.get (i);
			long period_nS = periods_nS.get (i);
			channelGroup.setSortedGroupId (sorted);
			data.samplePeriods_nS[sorted] = period_nS;
			int position = 0;
			for (String[] fields : groupChannels.get (i))
			{
				for (int f = 0; f < fields.length; f++) fields[f] = fields[f].trim ();
				boolean usePrefix = fields.length == 5 ? Boolean.parseBoolean (fields[3]) : true;
				ChannelInfoRecord cir = new ChannelInfoRecord (fields, fields.length, position, ChannelSourceType.MAINSTREAM,
						usePrefix, period_nS, sorted);
				cir.setDeviceGroupId (channelGroup.groupId);
				if (fields.length == 5) cir.maxTValue = parseMaxValue (fields[4]);
				cir.setDataTypeFromGroup (cir.getGroup ());
				cir.dataPosition = ++position;
				channelGroup.getDetailsFullList ().add (cir);
			}
			channelGroup.setDetailsDeviceEnabledList (new ArrayList<> (channelGroup.getDetailsFullList ()));
			data.channelGroupList.add (channelGroup);
			dataGroups.add (new StreamDataGroup_V2 (period_nS / 1000, channelGroup.getDetailsDeviceEnabledList ()));
			indexFileNames.add (QPSIndexFiles.dataDirFromGroupNumber (sorted) + ".dat");
		}
		if (!order.isEmpty ()) data.samplePeriod_nS = data.samplePeriods_nS[0];
	}

	private static long parseMaxValue (String maxValue)
	{
		try
		{
			return (long) Math.abs (Double.parseDouble (maxValue));
		} catch (NumberFormatException | NullPointerException e)
		{
			return 1000000L;
		}
	}
}
