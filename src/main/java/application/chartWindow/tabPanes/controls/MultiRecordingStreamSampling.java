package application.chartWindow.tabPanes.controls;

import IOCommand.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The sample time of one device group of a multi-rate device: read with "stream:avg:&lt;group&gt;?"
 * and set with "stream:avg:&lt;group&gt; &lt;time&gt;" (e.g. "stream:avg:1 2mS").
 */
public class MultiRecordingStreamSampling extends RecordingStreamSampling {

	/** The sample time shown when the device does not report one. */
	public static final String DEFAULT_SAMPLE_TIME = "1mS";

	private final VirtualDevice virtualDevice;
	private final int groupNumber;
	private volatile String current;

	public MultiRecordingStreamSampling(VirtualDevice virtualDevice, int groupNumber) {
		this.virtualDevice = virtualDevice;
		this.groupNumber = groupNumber;
	}

	public int getGroupNumber() {
		return groupNumber;
	}

	@Override
	public String sampleAveraging() {
		if (current == null) {
			current = DEFAULT_SAMPLE_TIME;
			if (virtualDevice.isDeviceResponding()) {
				DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, "stream:avg:" + groupNumber + "?");
				if (response.isSUCCESS && !response.responseString.isBlank()) current = response.responseString.trim();
			}
		}
		return current;
	}

	@Override
	public boolean setStreamResampleForSpecificGroup(String sampleTime, int groupNumber) {
		if (!virtualDevice.isDeviceResponding()) return false;
		DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, "stream:avg:" + groupNumber + " " + sampleTime.trim());
		boolean accepted = response.isSUCCESS || response.isOK;
		if (accepted && groupNumber == this.groupNumber) current = sampleTime.trim();
		return accepted;
	}
}
