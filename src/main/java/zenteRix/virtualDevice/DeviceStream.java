package zenteRix.virtualDevice;

/**
 * The stream side of a virtual device. The stream commands themselves go through the chart
 * window's live source; a subclass (BreakerMeasureDeviceStream) stands in measurements instead.
 */
public class DeviceStream
{
	protected final VirtualDevice virtualDevice;

	public DeviceStream(VirtualDevice virtualDevice)
	{
		this.virtualDevice = virtualDevice;
	}

	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}
}
