package deviceUI;

import norroRen.DeviceDataPoll;

/**
 * A device as QIS names it, and the poll thread its commands go through. Device commands are sent
 * to QIS as "<raw device name> <command>".
 */
public class DeviceConnection
{
	private final String rawDeviceName;
	private final DeviceDataPoll deviceDataPoll;

	public DeviceConnection(String rawDeviceName, DeviceDataPoll deviceDataPoll)
	{
		this.rawDeviceName = rawDeviceName;
		this.deviceDataPoll = deviceDataPoll;
	}

	public String getRawDeviceName()
	{
		return rawDeviceName;
	}

	public DeviceDataPoll getDeviceDataPoll()
	{
		return deviceDataPoll;
	}

	public String makeDeviceCmdString(String command)
	{
		return rawDeviceName + " " + command;
	}
}
