package breaker.view.triggering;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerPanel;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * What starts a breaker action (trigger input) and what the breaker signals on its trigger output.
 */
public class TriggeringPanel extends BreakerPanel
{
  final ComboBox<String> inputCombo = new ComboBox<>();
  final ComboBox<String> outputCombo = new ComboBox<>();

  public TriggeringPanel( BreakerController breakerController )
  {
    super( breakerController );
    init();
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    inputCombo.getItems().setAll( support.getTriggerInputs() );
    inputCombo.setDisable( support.getTriggerInputs().isEmpty() );
    inputCombo.valueProperty().addListener( ( obs, old, value ) -> {
      if ( value != null )
        send( () -> breakerController.setTriggerInput( value ) );
    } );
    outputCombo.getItems().setAll( support.getTriggerOutputs() );
    outputCombo.setDisable( support.getTriggerOutputs().isEmpty() );
    outputCombo.valueProperty().addListener( ( obs, old, value ) -> {
      if ( value != null )
        send( () -> breakerController.setTriggerOutput( value ) );
    } );
    GridPane grid = new GridPane( 10.0, 6.0 );
    grid.addRow( 0, label( "Trigger in" ), inputCombo );
    grid.addRow( 1, label( "Trigger out" ), outputCombo );
    pane.getChildren().add( grid );
  }

  @Override
  protected void update( BreakerState state )
  {
    inputCombo.setValue( state.getTriggerInput() );
    outputCombo.setValue( state.getTriggerOutput() );
  }
}
