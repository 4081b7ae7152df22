package com.elsano.qps.reports;

import Channels.ChannelInfoRecord;

import calculate.DataFilesReader;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Min, max, mean and RMS of each enabled channel between two times, read from the data files.
 */
abstract class TraceStatsSection extends ReportSection {

    private final File recDir;
    private final ChannelManager channelManager;
    protected final Duration startTime;
    protected final Duration endTime;

    TraceStatsSection(File recDir, ChannelManager channelManager, Duration startTime, Duration endTime) {
        this.recDir = recDir;
        this.channelManager = channelManager;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    protected abstract String title();

    /** The records of the channel the section covers. */
    protected Range recordRange(ChannelInfoRecord cir) {
        long period = Math.max(1, cir.getSampleTime_nS());
        return new Range(startTime.toNanos() / period, endTime.toNanos() / period);
    }

    @Override
    public String html(Consumer<String> errorConsumer) {
        List<ChannelInfoRecord> channels = channelManager.enabledChannels();
        DataFilesReader reader = new DataFilesReader(recDir, channels);
        List<String[]> rows = new ArrayList<>();
        for (ChannelInfoRecord cir : channels) {
            double[] values = reader.valuesInRange(cir.grpCh(), recordRange(cir)).toDoubleArray();
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0, sumSqs = 0;
            int count = 0;
            for (double v : values) {
                if (Double.isFinite(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                    sum += v;
                    sumSqs += v * v;
                    count++;
                }
            }
            double mean = count == 0 ? Double.NaN : sum / count;
            double rms = count == 0 ? Double.NaN : Math.sqrt(sumSqs / count);
            rows.add(new String[]{cir.getGroup(), cir.getChannel(), cir.getUnits(), ReportUtils.formattedValue(min),
                    ReportUtils.formattedValue(max), ReportUtils.formattedValue(mean), ReportUtils.formattedValue(rms)});
        }
        return "<h2>" + escape(title()) + "</h2><p>" + escape(ReportBuilder.formatDuration(startTime)) + " to "
                + escape(ReportBuilder.formatDuration(endTime)) + "</p>"
                + table(new String[]{"Group", "Channel", "Units", "Min", "Max", "Mean", "RMS"}, rows);
    }
}
