package com.elsano.qps.reports;

import annotations.Annotation;

import application.ChartWindowController;

import com.elsano.qc.utils.Range;

import java.util.function.Predicate;

/**
 * The annotations that lie in a record range (wholly, or just touching it when not wholly).
 */
public class RangeAnnotationStatsSection extends AnnotationsSection {

    private final boolean wholly;
    private final Range recordRange;

    public RangeAnnotationStatsSection(ChartWindowController chartWindowController, boolean wholly, Range recordRange) {
        super(chartWindowController);
        this.wholly = wholly;
        this.recordRange = recordRange;
    }

    @Override
    protected String title() {
        return "Annotations in the Chart Window";
    }

    @Override
    protected Predicate<Annotation> filter() {
        return a -> !Annotation.COMMENT.equals(a.getType()) && (wholly
                ? recordRange.isInRange(a.getStartRecordNumber()) && recordRange.isInRange(a.getEndRecordNumber())
                : a.getStartRecordNumber() <= recordRange.getEnd() && a.getEndRecordNumber() >= recordRange.getStart());
    }
}
