package breaker.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.runFx;

import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qis.StandInQis;

import zenteRix.controller.CommonController;

/**
 * Breaker settings made in the panels reach the device through the hardware controller and QIS
 * (the QIS stand-in, started on free local ports through the program's own QIS start-up).
 */
class HardwareBreakerControllerTest
{
  @BeforeAll
  static void connect() throws Exception
  {
    StandInQis.server();
  }

  private static HardwareBreakerController controller( List<String> errors )
  {
    // As on a device whose XML has a Breaker feature: the breaker support is read from the device.
    return new HardwareBreakerController( StandInQis.DEVICE, (CommonController) null, errors::add );
  }

  private static void awaitTrue( BooleanSupplier condition ) throws InterruptedException
  {
    for ( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
      Thread.sleep( 50 );
    assertTrue( condition.getAsBoolean() );
  }

  @Test
  void hotSwapAndGlitchSettingsGoFromPanelsToDeviceAndReadBack() throws Exception
  {
    List<String> errors = new CopyOnWriteArrayList<>();
    HardwareBreakerController controller = controller( errors );
    // The breaker support comes from the device.
    controller.initialize();
    assertEquals( 4, controller.getBreakerSupport().getSourceCount() );

    runFx( () -> {
      HotSwapPanel hotSwapPanel = new HotSwapPanel( controller, new BreakerControlsWindow( controller, null ), false );
      GlitchingPanel glitchingPanel = new GlitchingPanel( controller );
      List<Node> spinners = List.copyOf( hotSwapPanel.getPane().lookupAll( ".spinner" ) );
      @SuppressWarnings( "unchecked" )
      Spinner<Integer> source2Delay = (Spinner<Integer>) spinners.get( 1 );
      source2Delay.getValueFactory().setValue( 150 );
      @SuppressWarnings( "unchecked" )
      ComboBox<String> length = (ComboBox<String>) glitchingPanel.getPane().lookup( ".combo-box" );
      length.setValue( "10ms" );
    } );
    awaitTrue( () -> controller.getBreakerState().getSourceDelayMs( 2 ) == 150
                     && controller.getBreakerState().getGlitchLength().equals( "10ms" ) );

    // A second controller reads the settings back from the device.
    HardwareBreakerController reader = controller( errors );
    reader.initialize();
    assertEquals( 150, reader.getBreakerState().getSourceDelayMs( 2 ) );
    assertEquals( 0, reader.getBreakerState().getSourceDelayMs( 1 ) );
    assertEquals( "10ms", reader.getBreakerState().getGlitchLength() );
    assertEquals( List.of(), errors );
  }

  @Test
  void settingTheDeviceRefusesReachesErrorListenerAndLeavesState() throws Exception
  {
    List<String> errors = new CopyOnWriteArrayList<>();
    HardwareBreakerController controller = controller( errors );
    controller.initialize();

    assertFalse( controller.setSignalSource( "NO_SUCH_SIGNAL", 2 ) );
    assertEquals( 1, errors.size() );
    assertTrue( errors.getFirst().contains( "0x40" ), errors.getFirst() );
    assertEquals( 0, controller.getBreakerState().getSignalSource( "NO_SUCH_SIGNAL" ) );
  }
}
