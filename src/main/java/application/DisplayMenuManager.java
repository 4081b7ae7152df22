package application;

import annotations.Annotation;

import java.time.Duration;
import java.util.Optional;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;

import utils.DurationUtils;

/**
 * The Display menu: annotations and comments on the chart and timeline, the chart's zoom, showing a
 * span between two times, saving or exporting the timeline's region, highlighting the main chart's
 * trace under the pointer, and resetting tab positions. The actions work on the chart window open
 * when they are chosen.
 */
public class DisplayMenuManager {

	private static final String[] ZOOMS = {"50mS", "100mS", "200mS", "500mS", "1S", "2S", "5S", "10S", "1min"};

	public DisplayMenuManager(Menu mnuDisplay, MenuItem mnuChartAddAnnotation, MenuItem mnuChartAddComment, Menu mnuChartScale,
			Menu mnuChartZoom, Menu mnuChartAxes, MenuItem mnuTimelineAddAnnotation, MenuItem mnuTimelineAddComment,
			MenuItem mnuTimelineBetweenTimes, MenuItem mnuTimelineSaveRegionAs, MenuItem mnuTimelineExportToCSV,
			CheckMenuItem hoverHighlightMenuItem, MenuItem resetTabPositions) {
		mnuChartAddAnnotation.setOnAction(e -> askText("Add Annotation", "Annotation text:")
				.ifPresent(text -> window().addChartAnnotation(Annotation.ANNOTATION, text)));
		mnuChartAddComment.setOnAction(e -> askText("Add Comment", "Comment:")
				.ifPresent(text -> window().addChartAnnotation(Annotation.COMMENT, text)));
		mnuTimelineAddAnnotation.setOnAction(e -> askText("Add Annotation", "Annotation text:")
				.ifPresent(text -> window().addTimelineAnnotation(Annotation.ANNOTATION, text)));
		mnuTimelineAddComment.setOnAction(e -> askText("Add Comment", "Comment:")
				.ifPresent(text -> window().addTimelineAnnotation(Annotation.COMMENT, text)));

		MenuItem fit = new MenuItem("Fit To Data");
		fit.setOnAction(e -> { if (window() != null) window().getMainChart2dCanvas().draw(); });
		mnuChartScale.getItems().setAll(fit);

		mnuChartZoom.getItems().clear();
		for (String zoom : ZOOMS) {
			MenuItem item = new MenuItem(zoom);
			item.setOnAction(e -> { if (window() != null) window().setMainChartDuration(DurationUtils.fromText(zoom)); });
			mnuChartZoom.getItems().add(item);
		}
		MenuItem all = new MenuItem("Show All");
		all.setOnAction(e -> { if (window() != null) window().showAll(); });
		mnuChartZoom.getItems().add(all);

		CheckMenuItem grid = new CheckMenuItem("Show Grid");
		grid.setSelected(true);
		grid.setOnAction(e -> { if (window() != null) window().getMainChart2dCanvas().setShowGrid(grid.isSelected()); });
		mnuChartAxes.getItems().setAll(grid);

		mnuTimelineBetweenTimes.setOnAction(e -> betweenTimes());
		mnuTimelineSaveRegionAs.setOnAction(e -> { if (Globals.timelineMenuClass != null) Globals.timelineMenuClass.saveTimelineRangeAction(); });
		mnuTimelineExportToCSV.setOnAction(e -> { if (Globals.timelineMenuClass != null) Globals.timelineMenuClass.exportTimelineRangeAction(); });

		hoverHighlightMenuItem.setOnAction(e -> { if (window() != null) window().getMainChart2dCanvas().setHoverHighlight(hoverHighlightMenuItem.isSelected()); });
		resetTabPositions.setOnAction(e -> { if (window() != null) window().getTabManager().resetTabPositions(); });

		// the menu's items only act on an open chart window
		mnuDisplay.setOnShowing(e -> {
			boolean noWindow = window() == null;
			mnuChartAddAnnotation.setDisable(noWindow);
			mnuChartAddComment.setDisable(noWindow);
			mnuTimelineAddAnnotation.setDisable(noWindow);
			mnuTimelineAddComment.setDisable(noWindow);
			mnuTimelineBetweenTimes.setDisable(noWindow);
			mnuTimelineSaveRegionAs.setDisable(noWindow || Globals.timelineMenuClass == null);
			mnuTimelineExportToCSV.setDisable(noWindow || Globals.timelineMenuClass == null);
			hoverHighlightMenuItem.setDisable(noWindow);
			hoverHighlightMenuItem.setSelected(!noWindow && window().getMainChart2dCanvas().isHoverHighlight());
			resetTabPositions.setDisable(noWindow);
		});
	}

	private static ChartWindowController window() {
		return Globals.chartWindowClass;
	}

	private static Optional<String> askText(String title, String prompt) {
		if (window() == null) return Optional.empty();
		TextInputDialog dialog = new TextInputDialog();
		dialog.initOwner(Globals.primaryStage);
		dialog.setTitle(title);
		dialog.setHeaderText(null);
		dialog.setContentText(prompt);
		return dialog.showAndWait().map(String::trim).filter(s -> !s.isEmpty());
	}

	// asks "start - end" (e.g. "1S - 2.5S") and shows that span on the chart
	private void betweenTimes() {
		askText("Show Between Times", "Start - end (e.g. 1S - 2S):").ifPresent(text -> {
			String[] parts = text.split("\\s+-\\s+|\\s*,\\s*");
			if (parts.length != 2) return;
			Duration start = DurationUtils.fromText(parts[0].trim());
			Duration end = DurationUtils.fromText(parts[1].trim());
			if (start != null && end != null && end.compareTo(start) > 0) {
				window().showBetweenTimes(start, end);
			}
		});
	}
}
