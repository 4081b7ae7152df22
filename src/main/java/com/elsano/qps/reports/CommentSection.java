package com.elsano.qps.reports;

import annotations.Annotation;

import application.ChartWindowController;

import java.util.function.Predicate;

/**
 * The comments added to the recording.
 */
public class CommentSection extends AnnotationsSection {

    public CommentSection(ChartWindowController chartWindowController) {
        super(chartWindowController);
    }

    @Override
    protected String title() {
        return "Comments";
    }

    @Override
    protected Predicate<Annotation> filter() {
        return a -> Annotation.COMMENT.equals(a.getType());
    }
}
