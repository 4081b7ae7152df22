package zenteRix.virtualDevice;

/**
 * The stream of a {@link BreakerMeasureDevice}: a device stream whose stream commands its
 * overriding stream delegate answers with the breaker's binned measurements.
 */
public class BreakerMeasureDeviceStream extends DeviceStream
{
  public BreakerMeasureDeviceStream( BreakerMeasureDevice breakerMeasureDevice )
  {
    super( breakerMeasureDevice );
  }
}
