package application;

import application.chartWindow.tabPanes.base.TabManager;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The chart window's content: the left tabs (device controls), the charts (a toolbar with Record and
 * zoom, the main chart, the timeline below it) and the right tabs (statistics). The main window
 * shows pane in its centre.
 */
public class ChartWindow {

	public final BorderPane pane = new BorderPane();
	private final ChartWindowController chartWindowController;

	public ChartWindow(TreeBaseEntry treeEntry, ChartWindowPersistentData persistentData) {
		chartWindowController = new ChartWindowController(treeEntry, persistentData);

		HBox toolbar = new HBox(10, chartWindowController.getRecordButton(), chartWindowController.getZoomControl().getPane(),
				chartWindowController.getSampleTimeButton(), chartWindowController.getSampleTimeLabel());
		toolbar.setAlignment(Pos.CENTER_LEFT);
		toolbar.setPadding(new Insets(4));

		SplitPane charts = new SplitPane(chartWindowController.getMainChart2dCanvas(), chartWindowController.getTimelineCanvas());
		charts.setOrientation(Orientation.VERTICAL);
		charts.setDividerPositions(0.78);
		VBox centre = new VBox(toolbar, charts);
		VBox.setVgrow(charts, Priority.ALWAYS);

		TabManager tabManager = chartWindowController.getTabManager();
		SplitPane sides = new SplitPane(tabManager.getTabPane(TabManager.TabLocation.LEFT), centre,
				tabManager.getTabPane(TabManager.TabLocation.RIGHT));
		sides.setDividerPositions(0.22, 0.8);
		pane.setCenter(sides);
		pane.getStylesheets().add(ChartWindow.class.getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm());
	}

	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}

	/** Closes the window's source and panes; returns what the next window on this source starts from. */
	public ChartWindowPersistentData shutdown() {
		return chartWindowController.shutdown();
	}
}
