package application;

import application.userMessages.UserMessageDialog;

import dataSource.StreamSource;

import java.util.concurrent.CompletableFuture;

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
        if (chartWindowController == null || streamSource == null || !chartWindowController.isLiveConnection()) {
            UserMessageDialog.showWarning("Reset Faults", "Faults can only be reset on a connected device.");
            return;
        }
        CompletableFuture.supplyAsync(streamSource::cmdSetFaultReset).thenAccept(reply -> {
            if (reply == null || reply.trim().toUpperCase().startsWith("FAIL")) {
                UserMessageDialog.showWarning("Reset Faults", "The device did not reset its faults" + (reply == null ? "." : ": " + reply.trim()));
            } else {
                UserMessageDialog.showInfo("Reset Faults", "The device faults have been reset.");
            }
        });
    }
}
