package com.elsano.qps.reports;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import utils.pairs.StringPair;

/**
 * The device, fixture and connection that made the recording.
 */
public class DeviceIdentityReportSection extends ReportSection {

    private final Supplier<List<StringPair>> device;
    private final Supplier<List<StringPair>> fixture;
    private final Supplier<List<StringPair>> connection;

    public DeviceIdentityReportSection(Supplier<List<StringPair>> device, Supplier<List<StringPair>> fixture, Supplier<List<StringPair>> connection) {
        this.device = device;
        this.fixture = fixture;
        this.connection = connection;
    }

    @Override
    public String html(Consumer<String> errorConsumer) {
        List<String[]> rows = new ArrayList<>();
        for (Supplier<List<StringPair>> supplier : List.of(device, fixture, connection)) {
            for (StringPair pair : supplier.get()) {
                rows.add(new String[]{pair.getKey().trim(), pair.getValue() == null ? "" : pair.getValue().trim()});
            }
        }
        return "<h2>Device Identity</h2>" + table(null, rows);
    }
}
