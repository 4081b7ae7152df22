package zenteRix.virtualDevice;

/**
 * A control told of a device state change (key and value) made by another control.
 */
public interface VirtualDeviceStateChange
{
	void stateChange(Object sender, String key, String value);
}
