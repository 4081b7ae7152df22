package application.chartWindow.tabPanes.controls.performance;

import application.ChartWindowController;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dataSource.StreamSource;

import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;

import zenteRix.controller.CommonController;

/**
 * Debug, Stream Validation: the device's check of its stream data, and the errors it found. While
 * on, the current stream and each stream started get fresh DeviceStreamValidationRecords, so the
 * channels check each value as it is committed; the window shows both results.
 */
public class DeviceStreamValidationWindow extends DeviceJsonPollWindow {

    private final ChartWindowController chartWindowController;
    private volatile DeviceStreamValidationRecords records;
    private final ChangeListener<Boolean> streamRunningListener = (obs, was, running) -> {
        if (running && records != null) {
            attachRecords();
        }
    };

    public DeviceStreamValidationWindow(ChartWindowController chartWindowController) {
        super(chartWindowController, "Device Stream Validation", "Validate the device stream");
        this.chartWindowController = chartWindowController;
        chartWindowController.getIsStreamRunningProperty().addListener(streamRunningListener);
    }

    @Override
    protected boolean setEnabled(CommonController controller, boolean enabled) {
        boolean done = controller.setDeviceStreamValidationEnabled(enabled);
        if (enabled && done) {
            attachRecords();
        } else if (!enabled) {
            records = null;
        }
        return done;
    }

    // A stream source takes the records at its next buffer
    private void attachRecords() {
        records = new DeviceStreamValidationRecords();
        StreamSource streamSource = chartWindowController.getStreamSource();
        if (streamSource != null) {
            streamSource.setDeviceStreamValidationRecords(records);
        }
    }

    @Override
    protected void request(CommonController controller, Consumer<JsonElement> callback) {
        controller.getDeviceStreamValidationResults(json -> {
            JsonObject results = new JsonObject();
            results.add("device", json);
            results.add("channels", channelResults());
            callback.accept(results);
        });
    }

    private JsonArray channelResults() {
        JsonArray array = new JsonArray();
        DeviceStreamValidationRecords current = records;
        if (current != null) {
            for (DeviceStreamValidationRecords.ChannelRecords channel : current.getChannelRecords()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("channel", channel.getName());
                entry.addProperty("values", channel.getValuesProcessed());
                entry.addProperty("errors", channel.getErrorCount());
                JsonArray recNos = new JsonArray();
                channel.getErrorRecNos().forEach(recNos::add);
                entry.add("errorRecords", recNos);
                array.add(entry);
            }
        }
        return array;
    }

    @Override
    public void onShutdown() {
        chartWindowController.getIsStreamRunningProperty().removeListener(streamRunningListener);
        super.onShutdown();
    }
}
