package breaker.controller;

import breaker.model.support.BreakerSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The breaker settings as last read from or accepted by the device.
 */
public class BreakerState
{
  private final Map<String, Integer> signalSources = new ConcurrentHashMap<>();
  private final Map<String, Boolean> signalGlitchEnabled = new ConcurrentHashMap<>();
  private final Map<Integer, Integer> sourceDelaysMs = new ConcurrentHashMap<>();
  private volatile String glitchLength = "";
  private volatile int glitchCycles = 1;
  private volatile String laneWidth = "";
  private volatile String triggerInput = "";
  private volatile String triggerOutput = "";
  private volatile boolean powerInjectionSync;
  private volatile boolean plugged = true;

  /**
   * Set the defaults the support describes: each signal on its default source, no glitching,
   * zero delays, the first glitch length, lane width and trigger options.
   */
  void setDefaults( BreakerSupport support )
  {
    signalSources.clear();
    signalGlitchEnabled.clear();
    sourceDelaysMs.clear();
    for ( BreakerSupport.Signal signal : support.getSignals() )
    {
      signalSources.put( signal.name(), signal.defaultSource() );
      signalGlitchEnabled.put( signal.name(), false );
    }
    for ( int source = 1; source <= support.getSourceCount(); source++ )
      sourceDelaysMs.put( source, 0 );
    glitchLength = firstOf( support.getGlitchLengths() );
    glitchCycles = 1;
    laneWidth = support.getLaneWidths().isEmpty() ? "" : support.getLaneWidths().getLast();
    triggerInput = firstOf( support.getTriggerInputs() );
    triggerOutput = firstOf( support.getTriggerOutputs() );
    powerInjectionSync = false;
    plugged = true;
  }

  private static String firstOf( java.util.List<String> list )
  {
    return list.isEmpty() ? "" : list.getFirst();
  }

  public int getSignalSource( String signal )
  {
    return signalSources.getOrDefault( signal, 0 );
  }

  void setSignalSource( String signal, int source )
  {
    signalSources.put( signal, source );
  }

  public boolean isSignalGlitchEnabled( String signal )
  {
    return signalGlitchEnabled.getOrDefault( signal, false );
  }

  void setSignalGlitchEnabled( String signal, boolean enabled )
  {
    signalGlitchEnabled.put( signal, enabled );
  }

  public int getSourceDelayMs( int source )
  {
    return sourceDelaysMs.getOrDefault( source, 0 );
  }

  void setSourceDelayMs( int source, int delayMs )
  {
    sourceDelaysMs.put( source, delayMs );
  }

  public String getGlitchLength()
  {
    return glitchLength;
  }

  void setGlitchLength( String glitchLength )
  {
    this.glitchLength = glitchLength;
  }

  public int getGlitchCycles()
  {
    return glitchCycles;
  }

  void setGlitchCycles( int glitchCycles )
  {
    this.glitchCycles = glitchCycles;
  }

  public String getLaneWidth()
  {
    return laneWidth;
  }

  void setLaneWidth( String laneWidth )
  {
    this.laneWidth = laneWidth;
  }

  public String getTriggerInput()
  {
    return triggerInput;
  }

  void setTriggerInput( String triggerInput )
  {
    this.triggerInput = triggerInput;
  }

  public String getTriggerOutput()
  {
    return triggerOutput;
  }

  void setTriggerOutput( String triggerOutput )
  {
    this.triggerOutput = triggerOutput;
  }

  public boolean isPowerInjectionSync()
  {
    return powerInjectionSync;
  }

  void setPowerInjectionSync( boolean powerInjectionSync )
  {
    this.powerInjectionSync = powerInjectionSync;
  }

  public boolean isPlugged()
  {
    return plugged;
  }

  void setPlugged( boolean plugged )
  {
    this.plugged = plugged;
  }
}
