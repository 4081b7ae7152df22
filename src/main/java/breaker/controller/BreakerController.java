package breaker.controller;

import breaker.model.support.BreakerSupport;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Drives a breaker module: signal-to-source assignment, hot-swap, glitching, lane width,
 * triggering, power injection sync and measurements.
 */
public interface BreakerController
{
  /**
   * Read the breaker support (if not given) and the device's current settings. Blocks on device I/O.
   */
  void initialize();

  /**
   * Stop using the device; listeners are dropped.
   */
  void shutdown();

  /**
   * Act on the device's interrupt tokens (upper case); a BREAKER_* token re-reads the settings.
   *
   * @return true if the tokens were processed without error
   */
  boolean processInterruptStrings( List<String> interruptStrings );

  void resetDeviceDefaultState();

  void resetDeviceFactoryState();

  /**
   * @param annotationConsumer told of each annotation the breaker asks to place on the chart
   */
  void setAnnotationConsumer( Consumer<BreakerAnnotationConfig> annotationConsumer );

  /**
   * @return the support, or null before {@link #initialize()} when none was given
   */
  BreakerSupport getBreakerSupport();

  BreakerState getBreakerState();

  /**
   * @param listener told (on the thread that changed it) each time the state changes
   */
  void addStateListener( Consumer<BreakerState> listener );

  void removeStateListener( Consumer<BreakerState> listener );

  boolean setSignalSource( String signal, int source );

  boolean setSignalGlitchEnabled( String signal, boolean enabled );

  boolean setSourceDelay( int source, int delayMs );

  /**
   * Run a hot-swap: plug (connect) or pull (disconnect) the signals, each after its source's delay.
   */
  boolean runHotSwap( boolean plug );

  boolean setGlitchLength( String glitchLength );

  boolean setGlitchCycles( int cycles );

  /**
   * Glitch every glitch-enabled signal for the set length and number of cycles.
   */
  boolean runGlitch();

  boolean setLaneWidth( String laneWidth );

  boolean setTriggerInput( String triggerInput );

  boolean setTriggerOutput( String triggerOutput );

  boolean setPowerInjectionSync( boolean enabled );

  /**
   * Take one reading of each measurement. Measurements that could not be read are left out.
   */
  Map<BreakerSupport.Measurement, Double> readMeasurements( List<BreakerSupport.Measurement> measurements );
}
