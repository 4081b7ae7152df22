package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.base.TabContent;

import breaker.controller.BreakerController;
import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;
import breaker.view.lane.LanePanel;
import breaker.view.measurement.MeasurementPanel;
import breaker.view.powerinject.PowerInjectionSyncPanel;
import breaker.view.signals.SourcesPanel;
import breaker.view.triggering.TriggeringPanel;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The chart window's breaker tab: the breaker panels of a device that has a breaker.
 */
public class BreakerTabPane implements TabContent
{
  private final BreakerControlsWindow breakerControlsWindow;
  private final MeasurementPanel measurementPanel;
  private final VBox content;
  private final ScrollPane scrollPane;

  public BreakerTabPane( ChartWindowController chartWindowController, VirtualDevice virtualDevice )
  {
    BreakerController breakerController = virtualDevice.getBreakerController();
    this.breakerControlsWindow = new BreakerControlsWindow( breakerController, Globals.primaryStage );

    // A breaker measurement device already takes the readings for its stream: show those.
    this.measurementPanel = new MeasurementPanel( breakerController, virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice
                                                                     ? breakerMeasureDevice.getLiveMeasurementWorker() : null );

    this.content = new VBox( 8.0,
                             titled( "Signals and Sources", new SourcesPanel( breakerController, breakerControlsWindow ).getPane() ),
                             titled( "Hot-Swap", new HotSwapPanel( breakerController, breakerControlsWindow, false ).getPane() ),
                             titled( "Signal Glitching", new GlitchingPanel( breakerController ).getPane() ),
                             titled( "Lane Width", new LanePanel( breakerController ).getPane() ),
                             titled( "Triggering", new TriggeringPanel( breakerController ).getPane() ),
                             titled( "Power Injection Sync", new PowerInjectionSyncPanel( breakerController ).getPane() ),
                             titled( "Breaker Measurements", measurementPanel.getNode() ) );
    this.scrollPane = new ScrollPane( content );
    this.scrollPane.setFitToWidth( true );
  }

  private static TitledPane titled( String title, Node node )
  {
    TitledPane titledPane = new TitledPane( title, node );
    titledPane.setAnimated( false );
    return titledPane;
  }

  @Override
  public String getName()
  {
    return "Breaker";
  }

  @Override
  public Node getContentNode()
  {
    return scrollPane;
  }

  @Override
  public void onSetToDefaultState()
  {
    // The breaker settings are the device's own; a reset is done from the device menu.
  }

  @Override
  public void onTabSelected( boolean selected )
  {
    measurementPanel.onChangeVisible( selected );
  }

  @Override
  public void onControlsDisable( EnableType enableType, boolean disabled )
  {
    // Breaker actions stay available while streaming: hot-swapping during a recording is their use.
  }

  @Override
  public void disableAll()
  {
    content.setDisable( true );
  }

  @Override
  public void shutdown()
  {
    breakerControlsWindow.close();
    measurementPanel.onChangeVisible( false );
    measurementPanel.doStopCycle();
  }
}
