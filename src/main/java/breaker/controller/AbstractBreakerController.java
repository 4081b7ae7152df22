package breaker.controller;

import breaker.model.support.BreakerSupport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Keeps the breaker state and listeners, and turns each setting into a breaker command. The state
 * changes only when the device accepted the command. Subclasses say how a command reaches the
 * device.
 */
public abstract class AbstractBreakerController implements BreakerController
{
  /** Annotation type given to the breaker's chart annotations. */
  public static final String ANNOTATION_TYPE = "Breaker";

  protected BreakerSupport breakerSupport;
  protected final BreakerState breakerState = new BreakerState();

  private final List<Consumer<BreakerState>> stateListeners = new CopyOnWriteArrayList<>();
  private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
  private volatile Consumer<BreakerAnnotationConfig> annotationConsumer = config -> {};

  protected AbstractBreakerController( BreakerSupport breakerSupport, ErrorListener... errorListeners )
  {
    this.breakerSupport = breakerSupport;
    for ( ErrorListener errorListener : errorListeners )
      if ( errorListener != null )
        this.errorListeners.add( errorListener );
  }

  /**
   * Send a setting or action command. Failures are reported to the error listeners.
   *
   * @return true if the device accepted it
   */
  protected abstract boolean send( String command );

  /**
   * Send a query. Failures are reported to the error listeners.
   *
   * @return the trimmed reply, or null if the query failed
   */
  protected abstract String query( String command );

  /**
   * Re-read the settings from the device into the state.
   */
  protected abstract void refreshState();

  /**
   * @return the breaker support when none was given to the constructor
   */
  protected abstract BreakerSupport loadBreakerSupport();

  @Override
  public void initialize()
  {
    if ( breakerSupport == null )
      breakerSupport = loadBreakerSupport();
    breakerState.setDefaults( breakerSupport );
    refreshState();
    notifyStateListeners();
  }

  @Override
  public void shutdown()
  {
    stateListeners.clear();
    annotationConsumer = config -> {};
  }

  @Override
  public boolean processInterruptStrings( List<String> interruptStrings )
  {
    if ( breakerSupport != null && interruptStrings.stream().anyMatch( s -> s.trim().startsWith( "BREAKER" ) ) )
    {
      refreshState();
      notifyStateListeners();
    }
    return true;
  }

  @Override
  public void resetDeviceDefaultState()
  {
    reset( "conf:def:state" );
  }

  @Override
  public void resetDeviceFactoryState()
  {
    reset( "conf:def:fact" );
  }

  protected void reset( String command )
  {
    if ( send( command ) && breakerSupport != null )
    {
      breakerState.setDefaults( breakerSupport );
      refreshState();
      notifyStateListeners();
    }
  }

  @Override
  public void setAnnotationConsumer( Consumer<BreakerAnnotationConfig> annotationConsumer )
  {
    this.annotationConsumer = annotationConsumer;
  }

  @Override
  public BreakerSupport getBreakerSupport()
  {
    return breakerSupport;
  }

  @Override
  public BreakerState getBreakerState()
  {
    return breakerState;
  }

  @Override
  public void addStateListener( Consumer<BreakerState> listener )
  {
    stateListeners.add( listener );
  }

  @Override
  public void removeStateListener( Consumer<BreakerState> listener )
  {
    stateListeners.remove( listener );
  }

  protected void notifyStateListeners()
  {
    stateListeners.forEach( listener -> listener.accept( breakerState ) );
  }

  protected void notifyError( String error )
  {
    errorListeners.forEach( listener -> listener.notifyError( error ) );
  }

  private boolean apply( String command, Runnable onAccepted )
  {
    if ( !send( command ) )
      return false;
    onAccepted.run();
    notifyStateListeners();
    return true;
  }

  @Override
  public boolean setSignalSource( String signal, int source )
  {
    return apply( "sig:" + signal + ":sour " + source, () -> breakerState.setSignalSource( signal, source ) );
  }

  @Override
  public boolean setSignalGlitchEnabled( String signal, boolean enabled )
  {
    return apply( "sig:" + signal + ":glit:en " + onOff( enabled ), () -> breakerState.setSignalGlitchEnabled( signal, enabled ) );
  }

  @Override
  public boolean setSourceDelay( int source, int delayMs )
  {
    return apply( "sour:" + source + ":del " + delayMs, () -> breakerState.setSourceDelayMs( source, delayMs ) );
  }

  @Override
  public boolean runHotSwap( boolean plug )
  {
    boolean done = apply( "run:hotswap " + ( plug ? "plug" : "pull" ), () -> breakerState.setPlugged( plug ) );
    if ( done )
      annotate( plug ? "Hot-swap plug" : "Hot-swap pull" );
    return done;
  }

  @Override
  public boolean setGlitchLength( String glitchLength )
  {
    return apply( "glit:len " + glitchLength, () -> breakerState.setGlitchLength( glitchLength ) );
  }

  @Override
  public boolean setGlitchCycles( int cycles )
  {
    return apply( "glit:cyc " + cycles, () -> breakerState.setGlitchCycles( cycles ) );
  }

  @Override
  public boolean runGlitch()
  {
    boolean done = apply( "run:glit", () -> {} );
    if ( done )
      annotate( "Glitch " + breakerState.getGlitchLength() + " x" + breakerState.getGlitchCycles() );
    return done;
  }

  @Override
  public boolean setLaneWidth( String laneWidth )
  {
    return apply( "lane:width " + laneWidth, () -> breakerState.setLaneWidth( laneWidth ) );
  }

  @Override
  public boolean setTriggerInput( String triggerInput )
  {
    return apply( "trig:in " + triggerInput, () -> breakerState.setTriggerInput( triggerInput ) );
  }

  @Override
  public boolean setTriggerOutput( String triggerOutput )
  {
    return apply( "trig:out " + triggerOutput, () -> breakerState.setTriggerOutput( triggerOutput ) );
  }

  @Override
  public boolean setPowerInjectionSync( boolean enabled )
  {
    return apply( "pinj:sync " + onOff( enabled ), () -> breakerState.setPowerInjectionSync( enabled ) );
  }

  @Override
  public Map<BreakerSupport.Measurement, Double> readMeasurements( List<BreakerSupport.Measurement> measurements )
  {
    Map<BreakerSupport.Measurement, Double> values = new LinkedHashMap<>();
    for ( BreakerSupport.Measurement measurement : measurements )
    {
      String reply = query( measurementQuery( measurement ) );
      if ( reply == null )
        continue;
      try
      {
        values.put( measurement, Double.parseDouble( reply ) );
      }
      catch ( NumberFormatException e )
      {
        notifyError( "Unreadable " + measurement.name() + " measurement: " + reply );
      }
    }
    return values;
  }

  /**
   * @return the query for a measurement: meas:TYPE:SIGNAL? or meas:TYPE? when not tied to a signal
   */
  protected static String measurementQuery( BreakerSupport.Measurement measurement )
  {
    return "meas:" + measurement.type() + ( measurement.signal().isEmpty() ? "" : ":" + measurement.signal() ) + "?";
  }

  protected void annotate( String text )
  {
    annotationConsumer.accept( new BreakerAnnotationConfig( ANNOTATION_TYPE, text, 0.9, null ) );
  }

  protected static String onOff( boolean on )
  {
    return on ? "on" : "off";
  }
}
