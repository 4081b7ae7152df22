package application.chartWindow.tabPanes.controls.zoom;

import javafx.fxml.FXML;
import javafx.scene.layout.HBox;

/**
 * The FXML controls of the zoom control (ZoomControlLayout.fxml): the box the zoom combo goes in.
 */
public class ZoomControlLayout {
	@FXML protected HBox spinnerContainer;
}
