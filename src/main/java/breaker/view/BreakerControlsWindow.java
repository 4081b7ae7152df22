package breaker.view;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The window in which each breaker signal is assigned to a source. It is built on first show.
 */
public class BreakerControlsWindow
{
  private final BreakerController breakerController;
  private final Stage owner;
  private Stage stage;
  private SignalSourcesPanel signalSourcesPanel;

  public BreakerControlsWindow( BreakerController breakerController, Stage owner )
  {
    this.breakerController = breakerController;
    this.owner = owner;
  }

  public void show()
  {
    if ( stage == null )
    {
      signalSourcesPanel = new SignalSourcesPanel( breakerController );
      ScrollPane scroll = new ScrollPane( signalSourcesPanel.getPane() );
      scroll.setPadding( new Insets( 10 ) );
      stage = new Stage();
      stage.setTitle( "Breaker Signals" );
      if ( owner != null )
        stage.initOwner( owner );
      stage.setScene( new Scene( scroll, 420, 400 ) );
    }
    stage.show();
    stage.toFront();
  }

  public void close()
  {
    if ( stage != null )
      stage.close();
  }

  /**
   * One row per signal: its group and the source it is on.
   */
  static class SignalSourcesPanel extends BreakerPanel
  {
    final Map<String, ComboBox<Integer>> sourceCombos = new LinkedHashMap<>();

    SignalSourcesPanel( BreakerController breakerController )
    {
      super( breakerController );
      init();
    }

    @Override
    protected void build( BreakerSupport support, VBox pane )
    {
      GridPane grid = new GridPane( 12.0, 6.0 );
      grid.addRow( 0, label( "Signal" ), label( "Group" ), label( "Source" ) );
      int row = 1;
      for ( BreakerSupport.Signal signal : support.getSignals() )
      {
        ComboBox<Integer> combo = new ComboBox<>();
        IntStream.rangeClosed( 1, support.getSourceCount() ).forEach( combo.getItems()::add );
        combo.valueProperty().addListener( ( obs, old, value ) -> {
          if ( value != null )
            send( () -> breakerController.setSignalSource( signal.name(), value ) );
        } );
        sourceCombos.put( signal.name(), combo );
        grid.addRow( row++, label( signal.name() ), label( signal.group() ), combo );
      }
      pane.getChildren().add( grid );
    }

    @Override
    protected void update( BreakerState state )
    {
      sourceCombos.forEach( ( signal, combo ) -> combo.setValue( state.getSignalSource( signal ) ) );
    }
  }
}
