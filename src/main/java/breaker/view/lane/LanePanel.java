package breaker.view.lane;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerPanel;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The lane width the breaker lets the link train to.
 */
public class LanePanel extends BreakerPanel
{
  final ComboBox<String> widthCombo = new ComboBox<>();

  public LanePanel( BreakerController breakerController )
  {
    super( breakerController );
    init();
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    widthCombo.getItems().setAll( support.getLaneWidths() );
    widthCombo.setDisable( support.getLaneWidths().isEmpty() );
    widthCombo.valueProperty().addListener( ( obs, old, value ) -> {
      if ( value != null )
        send( () -> breakerController.setLaneWidth( value ) );
    } );
    pane.getChildren().add( new HBox( 10.0, label( "Lane width" ), widthCombo ) );
  }

  @Override
  protected void update( BreakerState state )
  {
    widthCombo.setValue( state.getLaneWidth() );
  }
}
