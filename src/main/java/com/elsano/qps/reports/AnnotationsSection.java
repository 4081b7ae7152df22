package com.elsano.qps.reports;

import annotations.Annotation;

import application.ChartWindowController;
import application.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import location.WindowLocationManager;

/**
 * The annotations (or comments) of the recording that a filter keeps, with their times.
 */
abstract class AnnotationsSection extends ReportSection {

    private final ChartWindowController chartWindowController;

    AnnotationsSection(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
    }

    protected abstract String title();

    protected abstract Predicate<Annotation> filter();

    @Override
    public String html(Consumer<String> errorConsumer) {
        WindowLocationManager wlm = chartWindowController.getTimelineWindowLocationManager();
        List<String[]> rows = new ArrayList<>();
        for (Annotation annotation : new ArrayList<>(Globals.annotations)) {
            if (filter().test(annotation)) {
                rows.add(new String[]{ReportBuilder.formatDuration(wlm.toTime(annotation.getStartRecordNumber())),
                        ReportBuilder.formatDuration(wlm.toTime(annotation.getEndRecordNumber())), annotation.getText()});
            }
        }
        String body = rows.isEmpty() ? "<p>None</p>" : table(new String[]{"Start", "End", "Text"}, rows);
        return "<h2>" + escape(title()) + "</h2><p>Count: " + rows.size() + "</p>" + body;
    }
}
