package deviceUI;

import IOCommand.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.deviceXML.Identity;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The device of a live view: the Device menu's actions (reset to default or factory state, device
 * properties) and its configuration, as started and as changed since.
 */
public class Device
{
	private static final Logger LOGGER = LoggerFactory.getLogger(Device.class);

	/** Device commands that reset its settings. */
	static final String DEFAULT_STATE_COMMAND = "conf:def:state";
	static final String FACTORY_STATE_COMMAND = "conf:def:fact";

	private final VirtualDevice virtualDevice;
	private final DeviceConfigurationArchive deviceConfiguration = new DeviceConfigurationArchive();
	private final DeviceConfigurationArchive initialConfig = new DeviceConfigurationArchive();

	public Device(VirtualDevice virtualDevice)
	{
		this.virtualDevice = virtualDevice;
	}

	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}

	public DeviceConfigurationArchive getDeviceConfiguration()
	{
		return deviceConfiguration;
	}

	/** The configuration a recording from this device is saved with: the device's recording configuration. */
	public DeviceConfigurationArchive getInitialConfig()
	{
		if (initialConfig.getRecordingConfiguration() == null)
			initialConfig.setRecordingConfiguration(deviceConfiguration.getRecordingConfiguration());
		return initialConfig;
	}

	/** Whether the device switches its output power, so power settings belong in its configuration. */
	public boolean addPower()
	{
		return virtualDevice.getCommonController() != null && virtualDevice.getCommonController().isPowerControlRequired();
	}

	public void resetToDefaultState()
	{
		reset(DEFAULT_STATE_COMMAND, "default");
	}

	public void resetToFactoryState()
	{
		reset(FACTORY_STATE_COMMAND, "factory");
	}

	private void reset(String command, String what)
	{
		CompletableFuture.runAsync(() -> {
			DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
			if (!response.isSUCCESS)
			{
				LOGGER.error("Reset to {} state failed: {}", what, response.rawDeviceResponse);
				JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError("Device Error", "The device could not be reset to its " + what + " state."));
				return;
			}
			if (virtualDevice.getCommonController() != null)
				virtualDevice.getCommonController().refreshFullState();
			if (virtualDevice.supportsBreaker())
			{
				if (command.equals(DEFAULT_STATE_COMMAND))
					virtualDevice.getBreakerController().resetDeviceDefaultState();
				else
					virtualDevice.getBreakerController().resetDeviceFactoryState();
			}
			// the live view's tabs show the device's state after the reset
			JavaFXUtilities.runOnFxThread(() -> {
				if (Globals.chartWindowClass != null) {
					Globals.chartWindowClass.getTabManager().onSetToDefaultState();
					// the sample time boxes are built again from the device's times
					Globals.chartWindowClass.setUpSampleTimes();
				}
			});
		});
	}

	/** Shows who the device is. */
	public void deviceProperties()
	{
		Identity identity = virtualDevice.getIdentity();
		String text = "Connection: " + virtualDevice.getDeviceConnection().getRawDeviceName()
				+ "\nDescription: " + identity.Description
				+ "\nClass: " + identity.Class
				+ "\nPart: " + identity.Part
				+ "\nFirmware: " + identity.FwVersion;
		UserMessageDialog.showInfo("Device Properties", text);
	}
}
