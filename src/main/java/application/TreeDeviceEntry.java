package application;

import breaker.model.support.BreakerSupport;

import norroRen.DeviceInfoBase;

/**
 * An open device: its raw QIS name and the name
 * shown to the user.
 */
public class TreeDeviceEntry extends TreeBaseEntry {
	public final String device;
	public final String user;
	public boolean isBreakerMeasureDevice = false;
	public BreakerSupport standaloneBreakerSupport;
	private DeviceInfoBase deviceInfo;

	public TreeDeviceEntry(String device, String user) {
		this.device = device;
		this.user = user;
	}

	public synchronized DeviceInfoBase getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new DeviceInfoBase(device, user);
		}
		return deviceInfo;
	}
}
