package breaker.view.signals;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerControlsWindow;
import breaker.view.BreakerPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Shows which signals each source drives; the signals are assigned in the breaker controls window.
 */
public class SourcesPanel extends BreakerPanel
{
  private final BreakerControlsWindow breakerControlsWindow;
  final Map<Integer, Label> sourceSignalLabels = new LinkedHashMap<>();

  public SourcesPanel( BreakerController breakerController, BreakerControlsWindow breakerControlsWindow )
  {
    super( breakerController );
    this.breakerControlsWindow = breakerControlsWindow;
    init();
  }

  @Override
  protected void build( BreakerSupport support, VBox pane )
  {
    GridPane grid = new GridPane( 10.0, 6.0 );
    for ( int source = 1; source <= support.getSourceCount(); source++ )
    {
      Label signals = new Label();
      signals.setWrapText( true );
      sourceSignalLabels.put( source, signals );
      grid.addRow( source - 1, label( "Source " + source ), signals );
    }
    Button configure = new Button( "Signals..." );
    configure.setOnAction( event -> breakerControlsWindow.show() );
    pane.getChildren().addAll( grid, configure );
  }

  @Override
  protected void update( BreakerState state )
  {
    sourceSignalLabels.forEach( ( source, label ) -> {
      List<String> names = new ArrayList<>();
      breakerController.getBreakerSupport().getSignals().forEach( signal -> {
        if ( state.getSignalSource( signal.name() ) == source )
          names.add( signal.name() );
      } );
      label.setText( names.isEmpty() ? "-" : String.join( ", ", names ) );
    } );
  }
}
