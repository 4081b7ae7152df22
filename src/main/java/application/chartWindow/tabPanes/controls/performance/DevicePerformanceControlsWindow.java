package application.chartWindow.tabPanes.controls.performance;

import application.ChartWindowController;

import com.google.gson.JsonElement;

import java.util.function.Consumer;

import zenteRix.controller.CommonController;

/**
 * Debug, Device Performance: the stream performance statistics of a live PAM device.
 */
public class DevicePerformanceControlsWindow extends DeviceJsonPollWindow {

    public DevicePerformanceControlsWindow(ChartWindowController chartWindowController) {
        super(chartWindowController, "Device Performance", "Collect device performance statistics");
    }

    @Override
    protected boolean setEnabled(CommonController controller, boolean enabled) {
        return controller.setDevicePerformanceStatsEnabled(enabled);
    }

    @Override
    protected void request(CommonController controller, Consumer<JsonElement> callback) {
        controller.getDevicePerformanceStats(callback);
    }
}
