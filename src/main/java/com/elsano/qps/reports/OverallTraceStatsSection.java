package com.elsano.qps.reports;

import com.elsano.channels.ChannelManager;

import java.io.File;
import java.time.Duration;

/**
 * Statistics of each enabled channel over the whole trace.
 */
public class OverallTraceStatsSection extends TraceStatsSection {

    public OverallTraceStatsSection(File recDir, ChannelManager channelManager, Duration traceStartTime, Duration traceEndTime) {
        super(recDir, channelManager, traceStartTime, traceEndTime);
    }

    @Override
    protected String title() {
        return "Trace Statistics";
    }
}
