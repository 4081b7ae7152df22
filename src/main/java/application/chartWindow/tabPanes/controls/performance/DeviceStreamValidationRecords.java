package application.chartWindow.tabPanes.controls.performance;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The results of validating one device stream: per channel, how many values were checked and the
 * record numbers where a value broke the channel's test pattern (ChannelInfoRecord does the
 * checks as each value is committed, on the stream's thread). The stream source hands this to
 * each channel once, at the stream's first buffer.
 */
public class DeviceStreamValidationRecords {

    /** The error record numbers kept per channel (the count goes on beyond). */
    public static final int MAX_ERROR_RECORDS = 100;

    private final Map<ChannelInfoRecord, ChannelRecords> channelRecords = new ConcurrentHashMap<>();

    /**
     * A channel is validated when the device gives it a greatest step between consecutive values
     * (the wrap of its counter): without it its values can't be judged.
     */
    public boolean allowChannel(ChannelInfoRecord channelInfoRecord) {
        if (channelInfoRecord.isUserChannel() || channelInfoRecord.getMaxPossibleDataDiff() == null) {
            return false;
        }
        channelRecords.computeIfAbsent(channelInfoRecord, ChannelRecords::new);
        return true;
    }

    public void incrementValuesProcessedCount(ChannelInfoRecord channelInfoRecord) {
        records(channelInfoRecord).valuesProcessed.incrementAndGet();
    }

    public void addErrorRecord(ChannelInfoRecord channelInfoRecord, long recNo) {
        ChannelRecords records = records(channelInfoRecord);
        records.errorCount.incrementAndGet();
        synchronized (records.errorRecNos) {
            if (records.errorRecNos.size() < MAX_ERROR_RECORDS) {
                records.errorRecNos.add(recNo);
            }
        }
    }

    private ChannelRecords records(ChannelInfoRecord channelInfoRecord) {
        return channelRecords.computeIfAbsent(channelInfoRecord, ChannelRecords::new);
    }

    /** The validated channels' results, in group and channel order. */
    public List<ChannelRecords> getChannelRecords() {
        List<ChannelRecords> list = new ArrayList<>(channelRecords.values());
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    public long getTotalErrorCount() {
        return channelRecords.values().stream().mapToLong(ChannelRecords::getErrorCount).sum();
    }

    /** One channel's results. */
    public static class ChannelRecords {

        private final ChannelInfoRecord channelInfoRecord;
        private final AtomicLong valuesProcessed = new AtomicLong();
        private final AtomicLong errorCount = new AtomicLong();
        private final List<Long> errorRecNos = new ArrayList<>();

        ChannelRecords(ChannelInfoRecord channelInfoRecord) {
            this.channelInfoRecord = channelInfoRecord;
        }

        public String getName() {
            return channelInfoRecord.getGroup() + ":" + channelInfoRecord.getName();
        }

        public long getValuesProcessed() {
            return valuesProcessed.get();
        }

        public long getErrorCount() {
            return errorCount.get();
        }

        /** The first error record numbers (at most MAX_ERROR_RECORDS). */
        public List<Long> getErrorRecNos() {
            synchronized (errorRecNos) {
                return Collections.unmodifiableList(new ArrayList<>(errorRecNos));
            }
        }
    }
}
