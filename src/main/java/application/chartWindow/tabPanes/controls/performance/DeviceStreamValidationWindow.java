package application.chartWindow.tabPanes.controls.performance;

import application.ChartWindowController;

import com.google.gson.JsonElement;

import java.util.function.Consumer;

import zenteRix.controller.CommonController;

/**
 * Debug, Stream Validation: the device's check of its stream data, and the errors it found.
 */
public class DeviceStreamValidationWindow extends DeviceJsonPollWindow {

    public DeviceStreamValidationWindow(ChartWindowController chartWindowController) {
        super(chartWindowController, "Device Stream Validation", "Validate the device stream");
    }

    @Override
    protected boolean setEnabled(CommonController controller, boolean enabled) {
        return controller.setDeviceStreamValidationEnabled(enabled);
    }

    @Override
    protected void request(CommonController controller, Consumer<JsonElement> callback) {
        controller.getDeviceStreamValidationResults(callback);
    }
}
