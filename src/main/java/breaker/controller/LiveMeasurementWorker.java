package breaker.controller;

import breaker.model.support.BreakerSupport.Measurement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the enabled breaker measurements at a fixed rate into {@link LiveMeasurements}.
 */
public class LiveMeasurementWorker
{
  private static final Logger LOGGER = LoggerFactory.getLogger( LiveMeasurementWorker.class );

  private final BreakerController breakerController;
  private final LiveMeasurements liveMeasurements = new LiveMeasurements();
  private final List<Measurement> enabledMeasurements = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor( runnable -> {
    Thread thread = new Thread( runnable, "BreakerMeasure" );
    thread.setDaemon( true );
    return thread;
  } );
  private ScheduledFuture<?> measuringFuture;
  private boolean enabledSet;

  public LiveMeasurementWorker( BreakerController breakerController )
  {
    this.breakerController = breakerController;
  }

  public LiveMeasurements getLiveMeasurements()
  {
    return liveMeasurements;
  }

  /**
   * @return the measurements being read; all of the breaker's measurements until one is switched
   * off
   */
  public synchronized List<Measurement> getEnabledMeasurements()
  {
    if ( !enabledSet && breakerController.getBreakerSupport() != null )
    {
      enabledMeasurements.addAll( breakerController.getBreakerSupport().getMeasurementsAsList() );
      enabledSet = true;
    }
    return enabledMeasurements;
  }

  public synchronized void setMeasurementEnabled( Measurement measurement, boolean enabled )
  {
    getEnabledMeasurements().remove( measurement );
    if ( enabled )
    {
      // Keep the support's order.
      List<Measurement> all = breakerController.getBreakerSupport().getMeasurementsAsList();
      int index = 0;
      while ( index < enabledMeasurements.size() && all.indexOf( enabledMeasurements.get( index ) ) < all.indexOf( measurement ) )
        index++;
      enabledMeasurements.add( index, measurement );
    }
  }

  public synchronized void startMeasuring( long initialDelay, long period, TimeUnit unit )
  {
    if ( measuringFuture != null )
      return;
    measuringFuture = executor.scheduleAtFixedRate( () -> {
      try
      {
        List<Measurement> enabled = getEnabledMeasurements();
        if ( !enabled.isEmpty() )
          liveMeasurements.update( breakerController.readMeasurements( enabled ) );
      }
      catch ( Exception e )
      {
        LOGGER.error( "Breaker measurement failed", e );
      }
    }, initialDelay, period, unit );
  }

  public synchronized void stopMeasuring()
  {
    if ( measuringFuture != null )
    {
      measuringFuture.cancel( false );
      measuringFuture = null;
    }
  }

  public boolean isMeasuring()
  {
    return measuringFuture != null;
  }

  public void shutdown()
  {
    stopMeasuring();
    executor.shutdownNow();
  }
}
