package breaker.view.measurement;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.controller.LiveMeasurementWorker;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerPanel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * The breaker's live measurements, refreshed every 200 ms while visible, with a pop-over to choose
 * which measurements are taken.
 */
public class MeasurementPanel extends BreakerPanel
{
  private static final long PERIOD_MS = 200;

  /** Null when the panel runs its own worker. */
  private final LiveMeasurementWorker givenWorker;
  private LiveMeasurementWorker ownWorker;
  final Map<BreakerSupport.Measurement, Label> valueLabels = new LinkedHashMap<>();
  private final VBox popOverContent = new VBox( 6.0 );
  private PopOver popOver;
  private final Timeline refreshTimeline = new Timeline( new KeyFrame( Duration.millis( PERIOD_MS ), event -> showValues() ) );

  /**
   * @param liveMeasurementWorker the worker whose readings to show, or null for the panel to take
   *                              its own readings while it is visible
   */
  public MeasurementPanel( BreakerController breakerController, LiveMeasurementWorker liveMeasurementWorker )
  {
    super( breakerController );
    this.givenWorker = liveMeasurementWorker;
    refreshTimeline.setCycleCount( Timeline.INDEFINITE );
    popOverContent.setPadding( new Insets( 10 ) );
    init();
  }

  private LiveMeasurementWorker worker()
  {
    if ( givenWorker != null )
      return givenWorker;
    if ( ownWorker == null )
      ownWorker = new LiveMeasurementWorker( breakerController );
    return ownWorker;
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    GridPane grid = new GridPane( 12.0, 6.0 );
    int row = 0;
    for ( BreakerSupport.Measurement measurement : support.getMeasurementsAsList() )
    {
      Label value = label( "-" );
      valueLabels.put( measurement, value );
      grid.addRow( row++, label( measurement.name() ), value );

      CheckBox enabled = new CheckBox( measurement.name() );
      enabled.setMnemonicParsing( false );
      enabled.setSelected( worker().getEnabledMeasurements().contains( measurement ) );
      enabled.selectedProperty().addListener( ( obs, old, selected ) -> worker().setMeasurementEnabled( measurement, selected ) );
      popOverContent.getChildren().add( enabled );
    }
    pane.getChildren().add( grid );
  }

  @Override
  protected void update( BreakerState state )
  {
    // The values follow the measurements, not the settings.
  }

  private void showValues()
  {
    valueLabels.forEach( ( measurement, label ) -> {
      Double value = worker().getEnabledMeasurements().contains( measurement ) ? worker().getLiveMeasurements().getLatest( measurement ) : null;
      label.setText( value == null ? "-" : String.format( "%.3f %s", value, measurement.units() ) );
    } );
  }

  public PopOver getMeasurementPanelPopOver()
  {
    if ( popOver == null )
    {
      popOver = new PopOver( popOverContent );
      popOver.setTitle( "Measurements" );
      popOver.setHeaderAlwaysVisible( true );
      popOver.setDetachable( false );
    }
    return popOver;
  }

  public Node getNode()
  {
    return getPane();
  }

  /**
   * Start or stop showing (and, with its own worker, taking) measurements.
   */
  public void onChangeVisible( boolean visible )
  {
    if ( visible )
    {
      if ( givenWorker == null )
        worker().startMeasuring( 0, PERIOD_MS, TimeUnit.MILLISECONDS );
      refreshTimeline.play();
    }
    else
    {
      refreshTimeline.stop();
      if ( ownWorker != null )
        ownWorker.stopMeasuring();
    }
  }

  /**
   * End the measurement cycle: stop the display and release the panel's own worker.
   */
  public void doStopCycle()
  {
    refreshTimeline.stop();
    if ( ownWorker != null )
    {
      ownWorker.shutdown();
      ownWorker = null;
    }
  }
}
