package breaker.view;

import breaker.controller.BreakerController;
import breaker.controller.BreakerState;
import breaker.model.support.BreakerSupport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Base of the breaker panels. The content is built from the breaker support (once the controller
 * has it) and follows the breaker state; a control the user changes sends its setting through the
 * controller off the FX thread, one command at a time.
 */
public abstract class BreakerPanel
{
  /** Device commands from every breaker panel, in the order the user made them. */
  private static final ExecutorService COMMANDS = Executors.newSingleThreadExecutor( runnable -> {
    Thread thread = new Thread( runnable, "BreakerCommands" );
    thread.setDaemon( true );
    return thread;
  } );

  protected final BreakerController breakerController;
  private final VBox pane = new VBox( 8.0 );
  private boolean built;
  /** True while controls are set from the state, so their listeners send nothing. */
  protected boolean updating;

  protected BreakerPanel( BreakerController breakerController )
  {
    this.breakerController = breakerController;
    breakerController.addStateListener( state -> runOnFx( () -> refresh( state ) ) );
    // Built by the subclass constructor's call to init(), once its own fields are set.
  }

  /**
   * Build now if the support is known; otherwise on the first state update.
   */
  protected final void init()
  {
    refresh( breakerController.getBreakerState() );
  }

  private void refresh( BreakerState state )
  {
    BreakerSupport support = breakerController.getBreakerSupport();
    if ( support == null )
      return;
    if ( !built )
    {
      build( support, pane );
      built = true;
    }
    updating = true;
    try
    {
      update( state );
    }
    finally
    {
      updating = false;
    }
  }

  /**
   * Add the panel's controls to the pane.
   */
  protected abstract void build( BreakerSupport support, VBox pane );

  /**
   * Show the state in the controls.
   */
  protected abstract void update( BreakerState state );

  /**
   * Send a setting through the controller, unless the control is being set from the state.
   */
  protected void send( Runnable command )
  {
    if ( updating )
      return;
    COMMANDS.execute( () -> {
      command.run();
      // A refused setting leaves the state as it was: show that again.
      runOnFx( () -> refresh( breakerController.getBreakerState() ) );
    } );
  }

  /**
   * A label that keeps its full text in a grid.
   */
  protected static Label label( String text )
  {
    Label label = new Label( text );
    label.setMinWidth( Region.USE_PREF_SIZE );
    return label;
  }

  protected static void runOnFx( Runnable runnable )
  {
    if ( Platform.isFxApplicationThread() )
      runnable.run();
    else
      Platform.runLater( runnable );
  }

  public Node getPane()
  {
    return pane;
  }
}
