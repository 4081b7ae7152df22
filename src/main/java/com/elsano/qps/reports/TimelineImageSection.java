package com.elsano.qps.reports;

import application.ChartWindowController;

import java.io.File;
import java.time.Duration;

import javafx.scene.Node;

/**
 * The timeline of the whole trace.
 */
public class TimelineImageSection extends ChartSnapshotSection {

    private final ChartWindowController chartWindowController;

    public TimelineImageSection(ChartWindowController chartWindowController, File imageFile, Duration startTime, Duration endTime) {
        super(imageFile, startTime, endTime);
        this.chartWindowController = chartWindowController;
    }

    @Override
    protected String title() {
        return "Timeline";
    }

    @Override
    protected Node chart() {
        return chartWindowController.getTimelineCanvas();
    }
}
