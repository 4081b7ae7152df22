package breaker.controller;

import breaker.model.support.BreakerSupport.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * At a fixed rate, turns the live breaker readings into one bin: the mean of each enabled
 * measurement over the period, in the order of the enabled list (NaN when there is no reading).
 */
public class MeasurementBinWorker
{
  private final LiveMeasurements liveMeasurements;
  private volatile List<Measurement> enabledMeasurements = List.of();
  private final ConcurrentLinkedQueue<double[]> bins = new ConcurrentLinkedQueue<>();
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor( runnable -> {
    Thread thread = new Thread( runnable, "BreakerBin" );
    thread.setDaemon( true );
    return thread;
  } );
  private ScheduledFuture<?> binningFuture;

  public MeasurementBinWorker( LiveMeasurements liveMeasurements )
  {
    this.liveMeasurements = liveMeasurements;
  }

  public void setEnabledMeasurements( List<Measurement> enabledMeasurements )
  {
    this.enabledMeasurements = List.copyOf( enabledMeasurements );
  }

  public List<Measurement> getEnabledMeasurements()
  {
    return enabledMeasurements;
  }

  public synchronized void startBinning( long initialDelay, long period, TimeUnit unit )
  {
    if ( binningFuture != null )
      return;
    bins.clear();
    liveMeasurements.takeAverages();
    binningFuture = executor.scheduleAtFixedRate( this::bin, initialDelay, period, unit );
  }

  private void bin()
  {
    Map<Measurement, Double> averages = liveMeasurements.takeAverages();
    List<Measurement> enabled = enabledMeasurements;
    double[] bin = new double[ enabled.size() ];
    for ( int i = 0; i < bin.length; i++ )
      bin[ i ] = averages.getOrDefault( enabled.get( i ), Double.NaN );
    bins.add( bin );
  }

  /**
   * @return the bins made since the last call, oldest first
   */
  public List<double[]> drainBins()
  {
    List<double[]> drained = new ArrayList<>();
    double[] bin;
    while ( ( bin = bins.poll() ) != null )
      drained.add( bin );
    return drained;
  }

  public synchronized void stopBinning()
  {
    if ( binningFuture != null )
    {
      binningFuture.cancel( false );
      binningFuture = null;
    }
  }

  public void shutdown()
  {
    stopBinning();
    executor.shutdownNow();
  }
}
