package breaker.view.standalone;

import javafx.fxml.FXML;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;

/**
 * FXML controller of the standalone breaker window (BreakerOnlyMainLayout.fxml). It only holds the
 * nodes; {@link BreakerOnlyMain} fills the content and sets every menu action.
 */
public class BreakerOnlyMainLayout
{
  @FXML
  ScrollPane mainContentScroll;
  @FXML
  ToolBar bottomButtonBar;

  @FXML
  MenuItem mnuDeviceProperties;
  @FXML
  MenuItem mnuNewConnection;
  @FXML
  MenuItem mnuExit;
  @FXML
  MenuItem mnuPreferences;
  @FXML
  MenuItem mnuLogDir;
  @FXML
  MenuItem mnuResetDeviceDefault;
  @FXML
  MenuItem mnuResetDeviceFactory;

  @FXML
  MenuItem menuHelpAbout;
  @FXML
  MenuItem menuHelpOpenDocQPSAutomationManual;
  @FXML
  MenuItem menuHelpOpenDocCommandReference;
  @FXML
  MenuItem menuHelpWhatsNew;
  @FXML
  MenuItem menuHelpUpdates;
}
