package breaker.view.powerinject;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerPanel;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * Whether breaker actions are synchronised with a power injection module.
 */
public class PowerInjectionSyncPanel extends BreakerPanel
{
  final CheckBox syncCheck = new CheckBox( "Sync with power injection" );

  public PowerInjectionSyncPanel( BreakerController breakerController )
  {
    super( breakerController );
    init();
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    syncCheck.setDisable( !support.isPowerInjectionSync() );
    syncCheck.selectedProperty().addListener( ( obs, old, selected ) -> send(
      () -> breakerController.setPowerInjectionSync( selected ) ) );
    pane.getChildren().add( syncCheck );
  }

  @Override
  protected void update( BreakerState state )
  {
    syncCheck.setSelected( state.isPowerInjectionSync() );
  }
}
