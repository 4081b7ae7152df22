/*
 * Tracks the single most recent remote report generation in a static slot. reset replaces the slot
 * with a fresh, unfinished status, and complete marks the current one done with its end time and
 * errors. The static methods synchronize on the class. The result fields are volatile, so a status
 * already obtained through getLastResult shows later updates made by complete.
 */
package com.elsano.qps.reports;

import java.util.Date;
import java.util.List;

/**
 * The status of the last remote report generation result.
 */
public class RemoteGenerateStatus {

    /**
     * Null until the first reset, so getLastResult can return null.
     */
    private static RemoteGenerateStatus lastResult = null;

    private final Date startTime;
    private final String outputPath;

    private volatile boolean done = false;
    private volatile boolean success = false;
    private volatile List<String> errors;
    private volatile Date endTime;


    public RemoteGenerateStatus(Date startTime, String outputPath) {
        // Starts as an empty list, and complete never stores null, so getErrors never returns
        // null.
        this.errors = List.of();
        this.endTime = null;
        this.startTime = startTime;
        this.outputPath = outputPath;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isSuccess() {
        return success;
    }


    public List<String> getErrors() {
        return errors;
    }

    public Date getEndTime() {
        return endTime;
    }

    public static synchronized void reset(Date startTime, String outputPath) {
        lastResult = new RemoteGenerateStatus(startTime, outputPath);
    }

    /**
     * Calling this before any reset does nothing. A null or empty error list counts as success,
     * and a null list is stored as an empty one.
     */
    public static synchronized void complete(Date endTime, List<String> errors) {
        if( lastResult != null ) {
            lastResult.done = true;
            lastResult.success = errors == null || errors.isEmpty();
            lastResult.errors = errors == null ? List.of() : errors;
            lastResult.endTime = endTime;
        }
    }

    public static synchronized RemoteGenerateStatus getLastResult() {
        return lastResult;
    }

}
