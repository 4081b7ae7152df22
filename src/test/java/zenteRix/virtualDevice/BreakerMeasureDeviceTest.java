package zenteRix.virtualDevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataSource.OverridingStreamDelegate;

import deviceUI.ChartMode;

import java.io.File;
import java.nio.ByteBuffer;

import norroRen.DeviceUIController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.FxTestSupport;

class BreakerMeasureDeviceTest
{
  @BeforeAll
  static void startFx()
  {
    FxTestSupport.startFx();
  }

  @Test
  void breakerMeasurementsAreDeliveredInPlaceOfTheStream() throws Exception
  {
    File supportFile = new File( getClass().getResource( "/breaker/model/support/test_breaker_support_2.xml" ).toURI() );
    BreakerMeasureDevice device = new BreakerMeasureDevice( "QTL2999-01-001", new DeviceUIController( cmd -> {} ),
                                                            ChartMode.LiveIdle, supportFile );
    try
    {
      assertTrue( device.hasOverridingStreamDelegate() );
      OverridingStreamDelegate delegate = device.getOverridingStreamDelegate();
      device.onStreamStart( null );
      assertTrue( delegate.cmdStartStream() );
      assertTrue( delegate.cmdReadStreamHeader().response.contains( "Breaker,12V Voltage,V" ) );

      ByteBuffer data = null;
      for ( int i = 0; i < 30; i++ )
      {
        Thread.sleep( 100 );
        data = delegate.cmdReadStreamData().bBuffer;
        if ( data.limit() > 8 )
          break;
      }
      assertEquals( 5, data.getInt() );
      assertEquals( data.limit(), data.getInt() );
      int stripes = data.getInt();
      assertTrue( stripes > 0 );
      assertEquals( 12 + stripes * 3 * Double.BYTES, data.limit() );
      // First channel: the mock's 12 V signal (a sine within 5 %).
      double voltage = data.getDouble();
      assertTrue( voltage > 11.3 && voltage < 12.7, "voltage " + voltage );

      device.onStreamStop();
      assertTrue( delegate.cmdStopStream() );
      assertEquals( "Stopped: User", delegate.cmdQueryStream().response.getFirst() );
    }
    finally
    {
      device.shutdown();
    }
  }
}
