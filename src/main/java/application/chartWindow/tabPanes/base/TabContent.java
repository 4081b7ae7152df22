package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.EnableType;

import javafx.scene.Node;

/**
 * What a pane placed in a chart-window tab offers the tab manager.
 */
public interface TabContent {

	/** The tab's title. */
	String getName();

	/** The node shown in the tab. */
	Node getContentNode();

	/** Puts the pane's controls back to their default state. */
	void onSetToDefaultState();

	void onTabSelected(boolean selected);

	void onControlsDisable(EnableType enableType, boolean disabled);

	void disableAll();

	void shutdown();
}
