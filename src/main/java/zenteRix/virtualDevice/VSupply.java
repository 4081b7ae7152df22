package zenteRix.virtualDevice;

import zenteRix.deviceXML.Supply;

/**
 * The live view of a device's supply: its definition and the output mode last reported.
 */
public class VSupply
{
	private final VirtualDevice virtualDevice;
	private final Supply supply;
	private String currentOPMode;

	public VSupply(VirtualDevice virtualDevice, Supply supply)
	{
		this.virtualDevice = virtualDevice;
		this.supply = supply;
	}

	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}

	public String getCurrentOPMode()
	{
		return currentOPMode;
	}

	public void setCurrentOPMode(String currentOPMode)
	{
		this.currentOPMode = currentOPMode;
	}

	/** True when the supply definition has a PatternGenerator feature that is not switched off. */
	public boolean isPatternGenerator()
	{
		return supply != null && supply.getFeatures().stream()
				.anyMatch(f -> "PatternGenerator".equalsIgnoreCase(f.getName())
						&& !"0".equals(f.getValue()) && !"false".equalsIgnoreCase(f.getValue()));
	}
}
