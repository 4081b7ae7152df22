package norroRen;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The poll thread for one device view and the updater that brings its results to the UI.
 */
public class DeviceUIController
{
	private final DeviceDataPoll deviceDataPoll;
	private final UIUpdater uiUpdater;

	public DeviceUIController(DeviceCommandInterface deviceCommandInterface)
	{
		ConcurrentLinkedQueue<DataPollEntry> responseQ = new ConcurrentLinkedQueue<>();
		deviceDataPoll = new DeviceDataPoll(deviceCommandInterface, responseQ);
		uiUpdater = new UIUpdater(responseQ, deviceDataPoll);
	}

	public DeviceDataPoll getDeviceDataPoll()
	{
		return deviceDataPoll;
	}

	public UIUpdater getUiUpdater()
	{
		return uiUpdater;
	}
}
