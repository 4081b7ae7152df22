package application.chartWindow.tabPanes.controls.performance;

import application.Globals;

import QChart.ChartUIStats;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Debug, Performance: the chart window's read and redraw settings (bound both ways) and its
 * update timings, refreshed each second.
 */
public class PerformanceControlsWindow {

    private final Stage stage = new Stage();
    private final Timeline timeline;
    private final ChartUIStats[] stats;
    private final Label[] statsLabels;

    public PerformanceControlsWindow(DoubleProperty updateMinDelayPeriodSeconds, BooleanProperty pauseAllReads,
                                     BooleanProperty pauseMainChartReads, IntegerProperty mainChartReadMinDelayMs,
                                     BooleanProperty pauseTimelineReads, IntegerProperty timelineReadMinDelayMs,
                                     BooleanProperty allowSimultaneousReads, IntegerProperty statSampleCount,
                                     ChartUIStats mainChartUIStats, ChartUIStats timelineChartUIStats,
                                     ChartUIStats overallUpdateLoop, ChartUIStats writeStats,
                                     boolean isLiveConnection, ReadOnlyBooleanProperty isStreamRunning) {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        grid.setPadding(new Insets(10));
        int row = 0;

        Spinner<Double> updateSpinner = new Spinner<>(0.0, 10.0, updateMinDelayPeriodSeconds.get(), 0.05);
        updateSpinner.setEditable(true);
        updateSpinner.valueProperty().addListener((obs, old, value) -> updateMinDelayPeriodSeconds.set(value));
        grid.addRow(row++, new Label("Minimum update period (s)"), updateSpinner);
        grid.addRow(row++, new Label("Pause all reads"), bound(pauseAllReads));
        grid.addRow(row++, new Label("Pause main chart reads"), bound(pauseMainChartReads));
        grid.addRow(row++, new Label("Main chart read min delay (ms)"), spinner(mainChartReadMinDelayMs, 0, 10_000));
        grid.addRow(row++, new Label("Pause timeline reads"), bound(pauseTimelineReads));
        grid.addRow(row++, new Label("Timeline read min delay (ms)"), spinner(timelineReadMinDelayMs, 0, 10_000));
        grid.addRow(row++, new Label("Allow simultaneous reads"), bound(allowSimultaneousReads));
        grid.addRow(row++, new Label("Stat sample count"), spinner(statSampleCount, 1, 100_000));

        stats = new ChartUIStats[]{mainChartUIStats, timelineChartUIStats, overallUpdateLoop, writeStats};
        String[] names = {"Main chart", "Timeline", "Update loop", "Writes"};
        statsLabels = new Label[stats.length];
        for (int i = 0; i < stats.length; i++) {
            statsLabels[i] = new Label();
            grid.addRow(row++, new Label(names[i]), statsLabels[i]);
        }
        Label streamLabel = new Label();
        streamLabel.textProperty().bind(isStreamRunning.asString().concat(isLiveConnection ? " (live)" : " (recording)"));
        grid.addRow(row++, new Label("Stream running"), streamLabel);
        Button resetButton = new Button("Reset timings");
        resetButton.setOnAction(event -> {
            for (ChartUIStats s : stats) {
                if (s != null) {
                    s.reset();
                }
            }
        });
        grid.add(resetButton, 1, row);

        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> refresh()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        stage.setOnShown(event -> timeline.play());
        stage.setOnHidden(event -> timeline.stop());
        stage.setTitle("Performance");
        stage.setScene(new Scene(grid));
        stage.initOwner(Globals.primaryStage);
    }

    private static CheckBox bound(BooleanProperty property) {
        CheckBox box = new CheckBox();
        box.selectedProperty().bindBidirectional(property);
        return box;
    }

    private static Spinner<Integer> spinner(IntegerProperty property, int min, int max) {
        Spinner<Integer> spinner = new Spinner<>(min, max, property.get());
        spinner.setEditable(true);
        spinner.valueProperty().addListener((obs, old, value) -> property.set(value));
        return spinner;
    }

    private void refresh() {
        for (int i = 0; i < stats.length; i++) {
            ChartUIStats s = stats[i];
            statsLabels[i].setText(s == null ? "-" : String.format("count %d, last %.2f ms, mean %.2f ms", s.getCount(), s.getLastMs(), s.getMeanMs()));
        }
    }

    public void show() {
        stage.show();
        stage.toFront();
    }

    public void shutdown() {
        timeline.stop();
        stage.close();
    }
}
