package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

/**
 * The FXML controls of the statistics tab (StatsTabPaneUI.fxml).
 */
public class StatsTabPaneUI {
	@FXML public VBox anchorPaneVBox;

	/** Pads the content and lets it fill the tab's width. */
	public void initialiseAnchorPane() {
		anchorPaneVBox.setPadding(new Insets(10));
		anchorPaneVBox.setFillWidth(true);
		anchorPaneVBox.setSpacing(5.0);
	}
}
