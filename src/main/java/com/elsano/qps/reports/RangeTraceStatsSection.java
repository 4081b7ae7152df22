package com.elsano.qps.reports;

import Channels.ChannelInfoRecord;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.time.Duration;

/**
 * Statistics of each enabled channel over the main chart's window (the timeline's record range).
 */
public class RangeTraceStatsSection extends TraceStatsSection {

    private final Range recordRange;

    public RangeTraceStatsSection(File recDir, Range recordRange, ChannelManager channelManager, Duration chartStartTime, Duration chartEndTime) {
        super(recDir, channelManager, chartStartTime, chartEndTime);
        this.recordRange = recordRange;
    }

    @Override
    protected String title() {
        return "Chart Window Statistics";
    }

    @Override
    protected Range recordRange(ChannelInfoRecord cir) {
        // the range is in timeline records; channels of other sample rates go by time
        Range byTime = super.recordRange(cir);
        return byTime.numberElements() > 0 ? byTime : recordRange;
    }
}
