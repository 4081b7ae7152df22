package dataSource;

import Channels.ChannelInfoRecord;

import IOCommand.CmdStruct;

import norroRen.DeviceInfoBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base of the data sources: the channels, the stream header, the record mode and the device the
 * data comes from. The stream commands answer "nothing done" here; sources that talk to a device
 * override them.
 */
public class Source
{
	public StreamHeader_V2 streamHeader = null;
	public boolean isLiveMode = false;
	public boolean isLiveConnection = false;
	public Consumer<Integer> fileCreatedIncrementConsumer = (count) -> {};

	private DeviceChannels deviceChannels;
	private StreamRecordModes streamRecordMode = StreamRecordModes.NONE;
	private DeviceInfoBase deviceDetails;

	public Source(DeviceChannels deviceChannels)
	{
		this.deviceChannels = (deviceChannels != null) ? deviceChannels : new DeviceChannels();
	}

	public DeviceChannels getDeviceChannels()
	{
		return deviceChannels;
	}

	public void setDeviceChannels(DeviceChannels deviceChannels)
	{
		this.deviceChannels = deviceChannels;
	}

	public StreamRecordModes getStreamRecordMode()
	{
		return streamRecordMode;
	}

	public void setStreamRecordMode(StreamRecordModes streamRecordMode)
	{
		this.streamRecordMode = streamRecordMode;
	}

	public DeviceInfoBase getDeviceDetails()
	{
		return deviceDetails;
	}

	public void setDeviceDetails(DeviceInfoBase deviceDetails)
	{
		this.deviceDetails = deviceDetails;
	}

	/**
	 * Makes the channel list the header's channels, in data group order, so that the channels the
	 * views read are the ones the files are written for.
	 */
	public void initFromHeader()
	{
		if (streamHeader == null) return;
		List<ChannelInfoRecord> headerChannels = new ArrayList<>();
		for (StreamDataGroup_V2 dataGroup : streamHeader.getDataGroups())
		{
			headerChannels.addAll(dataGroup.getDetailsList());
		}
		if (headerChannels.isEmpty())
		{
			headerChannels.addAll(streamHeader.getAllDetailsList());
		}
		deviceChannels.clear();
		for (ChannelInfoRecord cir : headerChannels)
		{
			deviceChannels.addInfoRecord(cir);
		}
	}

	public void shutdown()
	{
	}

	/*============================================================
	 * stream commands
	 */
	public String cmdSetStreamModePower(String param)
	{
		return null;
	}

	public boolean cmdStartStream()
	{
		return false;
	}

	public boolean cmdStopStream()
	{
		return false;
	}

	public boolean cmdTerminateStream()
	{
		return false;
	}

	public CmdStruct cmdQueryStream()
	{
		return new CmdStruct();
	}

	public CmdStruct cmdReadStreamHeader()
	{
		return new CmdStruct();
	}

	public CmdStruct cmdReadStreamData()
	{
		return new CmdStruct();
	}

	public String cmdGetConfRunTrigMode()
	{
		return null;
	}

	public String cmdGetRunPower()
	{
		return null;
	}

	public String cmdSetFaultReset()
	{
		return null;
	}

	public String cmdSetBitCount()
	{
		return null;
	}

	public boolean saveHeaderFromCmd(List<String> header)
	{
		return false;
	}

	public void startDataSource(String recordingPath, String recordingName, ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels,
			DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException
	{
	}
}
