package breaker.controller;

import IOCommand.CmdStruct;

import breaker.model.support.BreakerSupport.Measurement;

import dataSource.OverridingStreamDelegate;

import java.nio.ByteBuffer;
import java.util.List;

import zenteRix.virtualDevice.BreakerMeasureDevice;

/**
 * Delivers a breaker measurement device's binned measurements as its stream, in place of the
 * device stream.
 * <p>
 * Header (the device text header form, then "&gt;"): "version=3", "device=..", "part=..", "group=0,&lt;sample period nS&gt;",
 * then one "Breaker,&lt;measurement&gt;,&lt;units&gt;" line per enabled measurement.
 * <p>
 * Data (big endian): int 5, int total size in bytes (8 when there is no data), int stripe count
 * of group 0, then per stripe one 8-byte double per channel in header order.
 */
public class BreakerOverridingStreamDelegate implements OverridingStreamDelegate
{
  private static final int MOM_HEADER = 5;
  /** Channel group of the measurement channels. */
  private static final String CHANNEL_GROUP = "Breaker";

  private final String rawDeviceName;
  private final BreakerMeasureDevice device;
  private final MeasurementBinWorker measurementBinWorker;
  private final int samplePeriodUs;
  private volatile boolean running;
  private volatile List<Measurement> channels = List.of();

  public BreakerOverridingStreamDelegate( String rawDeviceName, BreakerMeasureDevice device, MeasurementBinWorker measurementBinWorker,
                                          int samplePeriodUs )
  {
    this.rawDeviceName = rawDeviceName;
    this.device = device;
    this.measurementBinWorker = measurementBinWorker;
    this.samplePeriodUs = samplePeriodUs;
  }

  @Override
  public boolean cmdStartStream()
  {
    channels = measurementBinWorker.getEnabledMeasurements();
    measurementBinWorker.drainBins();
    running = true;
    return true;
  }

  @Override
  public boolean cmdStopStream()
  {
    running = false;
    return true;
  }

  @Override
  public boolean cmdTerminateStream()
  {
    return cmdStopStream();
  }

  @Override
  public CmdStruct cmdQueryStream()
  {
    CmdStruct cmd = new CmdStruct();
    cmd.response.add( running ? "Running" : "Stopped: User" );
    cmd.response.add( ">" );
    return cmd;
  }

  @Override
  public CmdStruct cmdReadStreamHeader()
  {
    CmdStruct cmd = new CmdStruct();
    if ( !running )
    {
      cmd.response.add( "Header Not Available" );
      cmd.response.add( ">" );
      return cmd;
    }
    cmd.response.add( "version=3" );
    cmd.response.add( "device=" + rawDeviceName );
    cmd.response.add( "part=" + device.getBreakerSupport().getPart() );
    cmd.response.add( "group=0," + samplePeriodUs * 1000L );
    for ( Measurement m : channels )
      cmd.response.add( CHANNEL_GROUP + "," + m.name() + "," + m.units() );
    cmd.response.add( ">" );
    return cmd;
  }

  @Override
  public CmdStruct cmdReadStreamData()
  {
    CmdStruct cmd = new CmdStruct();
    List<double[]> bins = running ? measurementBinWorker.drainBins() : List.of();
    int channelCount = channels.size();
    if ( bins.isEmpty() || channelCount == 0 )
    {
      cmd.bBuffer = ByteBuffer.allocate( 8 ).putInt( MOM_HEADER ).putInt( 8 ).flip();
      return cmd;
    }
    int size = 12 + bins.size() * channelCount * Double.BYTES;
    ByteBuffer buffer = ByteBuffer.allocate( size ).putInt( MOM_HEADER ).putInt( size ).putInt( bins.size() );
    for ( double[] bin : bins )
      for ( int i = 0; i < channelCount; i++ )
        buffer.putDouble( i < bin.length ? bin[ i ] : Double.NaN );
    cmd.bBuffer = buffer.flip();
    return cmd;
  }
}
