package measure;

import java.util.List;

import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The measurement features a device definition declares (its Measure block).
 */
public class Measure
{
	private final VirtualDevice virtualDevice;
	private final List<Feature> features;

	public Measure(VirtualDevice virtualDevice, Features measureFeatures)
	{
		this.virtualDevice = virtualDevice;
		this.features = measureFeatures == null ? List.of() : measureFeatures.features;
	}

	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}

	public List<Feature> getFeatures()
	{
		return features;
	}
}
