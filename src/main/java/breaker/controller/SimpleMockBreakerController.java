package breaker.controller;

import breaker.model.support.BreakerSupport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zenteRix.controller.CommonController;

/**
 * A breaker with no device behind it: every setting is accepted and kept, and measurements follow
 * a slow sine around a nominal value for their type. Used by the breaker demo and by the mock
 * breaker debug setting.
 */
public class SimpleMockBreakerController extends AbstractBreakerController
{
  /** Period of the mock measurement waveform. */
  private static final double WAVE_PERIOD_MS = 4000.0;

  private final long startNanos = System.nanoTime();

  public SimpleMockBreakerController( BreakerSupport breakerSupport, CommonController commonController, ErrorListener errorListener )
  {
    // The mock changes no power or output state, so the common controller is not needed.
    super( breakerSupport, errorListener );
  }

  public SimpleMockBreakerController( BreakerSupport breakerSupport )
  {
    super( breakerSupport );
  }

  @Override
  protected boolean send( String command )
  {
    return true;
  }

  @Override
  protected String query( String command )
  {
    return null;
  }

  @Override
  protected void refreshState()
  {
    // The state is all there is: nothing to read back.
  }

  @Override
  protected BreakerSupport loadBreakerSupport()
  {
    throw new IllegalStateException( "A mock breaker needs its breaker support" );
  }

  @Override
  public Map<BreakerSupport.Measurement, Double> readMeasurements( List<BreakerSupport.Measurement> measurements )
  {
    double phase = 2 * Math.PI * ( ( System.nanoTime() - startNanos ) / 1e6 ) / WAVE_PERIOD_MS;
    Map<BreakerSupport.Measurement, Double> values = new LinkedHashMap<>();
    for ( BreakerSupport.Measurement measurement : measurements )
    {
      double nominal = switch ( measurement.type().toLowerCase() )
      {
        case "voltage" -> breakerState.isPlugged() ? 12.0 : 0.0;
        case "current" -> breakerState.isPlugged() ? 1.0 : 0.0;
        case "selfvoltage" -> 3.3;
        default -> 1.0;
      };
      values.put( measurement, nominal * ( 1 + 0.05 * Math.sin( phase ) ) );
    }
    return values;
  }
}
