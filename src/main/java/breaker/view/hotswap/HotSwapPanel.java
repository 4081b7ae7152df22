package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerControlsWindow;
import breaker.view.BreakerPanel;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Hot-swap: the delay of each source (ms) and the plug / pull actions.
 */
public class HotSwapPanel extends BreakerPanel
{
  private final BreakerControlsWindow breakerControlsWindow;
  private final boolean showSignalsButton;
  final Map<Integer, Spinner<Integer>> delaySpinners = new LinkedHashMap<>();
  final Label stateLabel = new Label();
  final Button plugButton = new Button( "Plug" );
  final Button pullButton = new Button( "Pull" );

  /**
   * @param showSignalsButton whether the panel offers the button that opens the controls window
   */
  public HotSwapPanel( BreakerController breakerController, BreakerControlsWindow breakerControlsWindow, boolean showSignalsButton )
  {
    super( breakerController );
    this.breakerControlsWindow = breakerControlsWindow;
    this.showSignalsButton = showSignalsButton;
    init();
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    GridPane grid = new GridPane( 10.0, 6.0 );
    for ( int source = 1; source <= support.getSourceCount(); source++ )
    {
      final int sourceNumber = source;
      Spinner<Integer> spinner = new Spinner<>( new SpinnerValueFactory.IntegerSpinnerValueFactory( 0, support.getMaxDelayMs(), 0,
                                                                                                    support.getDelayStepMs() ) );
      spinner.setEditable( true );
      spinner.setPrefWidth( 100 );
      spinner.valueProperty().addListener( ( obs, old, value ) -> {
        if ( value != null )
          send( () -> breakerController.setSourceDelay( sourceNumber, value ) );
      } );
      delaySpinners.put( source, spinner );
      grid.addRow( source - 1, label( "Source " + source + " (ms)" ), spinner );
    }
    plugButton.setOnAction( event -> send( () -> breakerController.runHotSwap( true ) ) );
    pullButton.setOnAction( event -> send( () -> breakerController.runHotSwap( false ) ) );
    HBox buttons = new HBox( 8.0, plugButton, pullButton, stateLabel );
    buttons.setAlignment( Pos.CENTER_LEFT );
    pane.getChildren().addAll( grid, buttons );
    if ( showSignalsButton )
    {
      Button signals = new Button( "Signals..." );
      signals.setOnAction( event -> breakerControlsWindow.show() );
      pane.getChildren().add( signals );
    }
  }

  @Override
  protected void update( BreakerState state )
  {
    delaySpinners.forEach( ( source, spinner ) -> spinner.getValueFactory().setValue( state.getSourceDelayMs( source ) ) );
    stateLabel.setText( state.isPlugged() ? "Plugged" : "Pulled" );
  }
}
