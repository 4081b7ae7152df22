package application;

import application.userMessages.UserMessageDialog;

import dataSource.LiveSource;
import dataSource.StreamSource;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import qis.QISManager;

/**
 * Device menu, Reset Faults: clears the device's fault state (over the stream source's live
 * link) and tells the user the outcome.
 */
public class ResetFaults {

    private final ChartWindowController chartWindowController;
    private final StreamSource streamSource;

    public ResetFaults(ChartWindowController chartWindowController, StreamSource streamSource) {
        this.chartWindowController = chartWindowController;
        this.streamSource = streamSource;
    }

    public void handle() {
        if (chartWindowController == null || !chartWindowController.isLiveConnection()
                || (streamSource == null && chartWindowController.getVirtualDevice() == null)) {
            UserMessageDialog.showWarning("Reset Faults", "Faults can only be reset on a connected device.");
            return;
        }
        // Before the first stream there is no stream source: the device's live link is made here
        Supplier<String> faultReset = streamSource != null ? streamSource::cmdSetFaultReset
                : new LiveSource(chartWindowController.getDeviceChannelsRef(), QISManager.getInstance().getQISIOServerBlocking(),
                        chartWindowController.getVirtualDevice().getDeviceConnection().getRawDeviceName())::cmdSetFaultReset;
        CompletableFuture.supplyAsync(faultReset).thenAccept(reply -> {
            if (reply == null || reply.trim().toUpperCase().startsWith("FAIL")) {
                UserMessageDialog.showWarning("Reset Faults", "The device did not reset its faults" + (reply == null ? "." : ": " + reply.trim()));
            } else {
                UserMessageDialog.showInfo("Reset Faults", "The device faults have been reset.");
            }
        });
    }
}
