package com.elsano.qps.reports;

import application.ChartWindowController;

import java.io.File;
import java.time.Duration;

import javafx.scene.Node;

/**
 * The main chart's window.
 */
public class ChartImageSection extends ChartSnapshotSection {

    private final ChartWindowController chartWindowController;

    public ChartImageSection(ChartWindowController chartWindowController, File imageFile, Duration startTime, Duration endTime) {
        super(imageFile, startTime, endTime);
        this.chartWindowController = chartWindowController;
    }

    @Override
    protected String title() {
        return "Chart";
    }

    @Override
    protected Node chart() {
        return chartWindowController.getMainChart2dCanvas();
    }
}
