package breaker.view.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.runFx;

import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.FxTestSupport;

class BreakerOnlyMainTest
{
  @BeforeAll
  static void startFx()
  {
    FxTestSupport.startFx();
  }

  private static List<Node> shownNodes( String selector )
  {
    return Window.getWindows().stream().filter( Window::isShowing )
                 .flatMap( window -> window.getScene().getRoot().lookupAll( selector ).stream() ).toList();
  }

  @Test
  void standaloneWindowOpensOnMockControllerWithItsPanels() throws Exception
  {
    File supportFile = new File( getClass().getResource( "/breaker/model/support/test_breaker_support_2.xml" ).toURI() );
    SimpleMockBreakerController controller = new SimpleMockBreakerController( BreakerSupport.fromFile( supportFile ) );
    controller.initialize();

    BreakerOnlyMain main = onFx( () -> {
      BreakerOnlyMain window = new BreakerOnlyMain( controller, () -> {}, () -> {} );
      window.show();
      return window;
    } );
    try
    {
      Set<String> expected = Set.of( "Signals and Sources", "Hot-Swap", "Signal Glitching", "Lane Width", "Triggering",
                                     "Power Injection Sync", "Breaker Measurements" );
      Set<String> titles = Set.of();
      String measured = null;
      for ( int i = 0; i < 50 && ( !titles.equals( expected ) || measured == null ); i++ )
      {
        Thread.sleep( 100 );
        titles = onFx( () -> shownNodes( ".titled-pane" ).stream().map( node -> ( (TitledPane) node ).getText() )
                                                          .collect( Collectors.toSet() ) );
        // The measurement panel shows the mock's readings, e.g. "12.345 V".
        measured = onFx( () -> shownNodes( ".label" ).stream().map( node -> ( (Label) node ).getText() )
                                                      .filter( text -> text != null && text.matches( "\\d+\\.\\d{3} V" ) )
                                                      .findFirst().orElse( null ) );
      }
      assertEquals( expected, titles );
      assertTrue( measured != null, "no breaker measurement shown" );
    }
    finally
    {
      runFx( main::close );
    }
  }
}
