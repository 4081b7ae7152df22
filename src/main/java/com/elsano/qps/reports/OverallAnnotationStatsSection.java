package com.elsano.qps.reports;

import annotations.Annotation;

import application.ChartWindowController;

import java.util.function.Predicate;

/**
 * All annotations of the recording.
 */
public class OverallAnnotationStatsSection extends AnnotationsSection {

    public OverallAnnotationStatsSection(ChartWindowController chartWindowController) {
        super(chartWindowController);
    }

    @Override
    protected String title() {
        return "Annotations";
    }

    @Override
    protected Predicate<Annotation> filter() {
        return a -> !Annotation.COMMENT.equals(a.getType());
    }
}
