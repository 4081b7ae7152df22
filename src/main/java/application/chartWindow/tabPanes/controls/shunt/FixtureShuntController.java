package application.chartWindow.tabPanes.controls.shunt;

import IOCommand.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The external shunt resistors of a fixture's channels: read from the device
 * ("fix:&lt;channel&gt;:shunt?", in ohms) and set on it ("fix:&lt;channel&gt;:shunt &lt;ohms&gt;").
 */
public class FixtureShuntController {

	private VirtualDevice virtualDevice;
	// channel name -> shunt (ohms as the device reports it), in fixture order
	private final Map<String, String> shunts = new LinkedHashMap<>();

	public FixtureShuntController(VirtualDevice virtualDevice) {
		refreshState(virtualDevice);
	}

	/** Re-reads the channels and their shunts (after a fixture change). */
	public void refreshState(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
		shunts.clear();
		Fixture fixture = virtualDevice.getFixture();
		if (fixture == null) return;
		for (FixtureGroup group : fixture.getFixtureGroups().getFixtureGroups()) {
			for (FixtureChannel channel : fixture.getFixtureChannels().groupFixtureChannels(group.getNumber())) {
				String value = "";
				if (virtualDevice.isDeviceResponding()) {
					DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, "fix:" + channel.name + ":shunt?");
					if (response.isSUCCESS) value = response.responseString.trim();
				}
				shunts.put(channel.name, value);
			}
		}
	}

	public Map<String, String> getShunts() {
		return new LinkedHashMap<>(shunts);
	}

	/** Sets a channel's shunt on the device; returns null when accepted, else the device's error. */
	public String setShunt(String channel, String ohms) {
		DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, "fix:" + channel + ":shunt " + ohms);
		if (response.isSUCCESS || response.isOK) {
			shunts.put(channel, ohms);
			return null;
		}
		return response.errorDescription.isEmpty() ? "The device refused the shunt value" : response.errorDescription;
	}
}
