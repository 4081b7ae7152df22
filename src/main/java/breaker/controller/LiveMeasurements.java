package breaker.controller;

import breaker.model.support.BreakerSupport.Measurement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The latest breaker readings, and their running sums since they were last taken for a bin.
 */
public class LiveMeasurements
{
  private final Map<Measurement, Double> latest = new HashMap<>();
  private final Map<Measurement, double[]> sums = new HashMap<>();

  synchronized void update( Map<Measurement, Double> values )
  {
    values.forEach( ( measurement, value ) -> {
      latest.put( measurement, value );
      double[] sum = sums.computeIfAbsent( measurement, m -> new double[ 2 ] );
      sum[ 0 ] += value;
      sum[ 1 ]++;
    } );
  }

  /**
   * @return the last reading, or null if there is none
   */
  public synchronized Double getLatest( Measurement measurement )
  {
    return latest.get( measurement );
  }

  /**
   * @return the mean of each measurement's readings since the last call (the latest reading when
   * none came in since), and starts new sums
   */
  synchronized Map<Measurement, Double> takeAverages()
  {
    Map<Measurement, Double> averages = new LinkedHashMap<>( latest );
    sums.forEach( ( measurement, sum ) -> {
      if ( sum[ 1 ] > 0 )
        averages.put( measurement, sum[ 0 ] / sum[ 1 ] );
    } );
    sums.clear();
    return averages;
  }
}
