package zenteRix.controller;

import zenteRix.model.CommonDeviceState;

/**
 * Told each time a controller's device state changes.
 */
@FunctionalInterface
public interface CommonDeviceStateListener
{
	void notifyStateUpdated(CommonDeviceState state);
}
