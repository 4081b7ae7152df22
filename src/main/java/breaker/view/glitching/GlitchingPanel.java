package breaker.view.glitching;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerPanel;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Signal glitching: the glitch length, the number of cycles, the signals to glitch, and the run.
 */
public class GlitchingPanel extends BreakerPanel
{
  final ComboBox<String> lengthCombo = new ComboBox<>();
  final Spinner<Integer> cyclesSpinner = new Spinner<>();
  final Map<String, CheckBox> signalChecks = new LinkedHashMap<>();
  final Button runButton = new Button( "Glitch" );

  public GlitchingPanel( BreakerController breakerController )
  {
    super( breakerController );
    init();
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    lengthCombo.getItems().setAll( support.getGlitchLengths() );
    lengthCombo.valueProperty().addListener( ( obs, old, value ) -> {
      if ( value != null )
        send( () -> breakerController.setGlitchLength( value ) );
    } );
    cyclesSpinner.setValueFactory( new SpinnerValueFactory.IntegerSpinnerValueFactory( 1, Math.max( 1, support.getMaxGlitchCycles() ), 1 ) );
    cyclesSpinner.setEditable( true );
    cyclesSpinner.setPrefWidth( 100 );
    cyclesSpinner.valueProperty().addListener( ( obs, old, value ) -> {
      if ( value != null )
        send( () -> breakerController.setGlitchCycles( value ) );
    } );
    GridPane grid = new GridPane( 10.0, 6.0 );
    grid.addRow( 0, label( "Length" ), lengthCombo );
    grid.addRow( 1, label( "Cycles" ), cyclesSpinner );

    FlowPane signals = new FlowPane( 8.0, 4.0 );
    for ( BreakerSupport.Signal signal : support.getSignals() )
    {
      CheckBox check = new CheckBox( signal.name() );
      check.setMnemonicParsing( false );
      check.selectedProperty().addListener( ( obs, old, selected ) -> send(
        () -> breakerController.setSignalGlitchEnabled( signal.name(), selected ) ) );
      signalChecks.put( signal.name(), check );
      signals.getChildren().add( check );
    }
    runButton.setOnAction( event -> send( breakerController::runGlitch ) );
    pane.getChildren().addAll( grid, label( "Glitch signals" ), signals, runButton );
  }

  @Override
  protected void update( BreakerState state )
  {
    lengthCombo.setValue( state.getGlitchLength() );
    cyclesSpinner.getValueFactory().setValue( state.getGlitchCycles() );
    signalChecks.forEach( ( signal, check ) -> check.setSelected( state.isSignalGlitchEnabled( signal ) ) );
  }
}
