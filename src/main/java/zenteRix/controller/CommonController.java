package zenteRix.controller;

import com.google.gson.JsonElement;
import com.elsano.qc.channelFunctions.ChannelPreviewDataMap;

import java.util.List;
import java.util.function.Consumer;

import zenteRix.model.CommonDeviceState;
import zenteRix.model.PowerState;

/**
 * This interface defines the common functionality for a controller.
 */
public interface CommonController {

    /**
     * The currently maintained device state.
     * 
     * @return the current state of the device. Note that this will be null until
     * the controller has been initialised.
     */
    public CommonDeviceState getCommonDeviceState();

    /**
     * Add a state listener to the controller.
     *
     * @param listener The object to be notified when the state is updated.
     */
    public void addStateListener(CommonDeviceStateListener listener);

    /**
     * Remove a state listener from the controller.
     *
     * @param listener The object to be removed from state updates.
     */
    public void removeStateListener(CommonDeviceStateListener listener);

    /**
     * Add an error listener to the device controller. This ensures that
     * any object that needs to know about errors in the controller (and any
     * connected devices) can do so.
     *
     * @param listener The object to be added to the list of error listeners for
     * the device.
     */
    public void addErrorListener(ErrorListener listener);

    /**
     * Remove an error listener from the device controller. This ensures that
     * any object that no longer needs to know about errors in the controller
     * don't get updated after they should.
     *
     * @param listener The object to be removed from the list of error listeners
     * for the device.
     */
    public void removeErrorListener(ErrorListener listener);

    /**
     * Set the desired power state to the device. This is only used if the
     * controller has specified that it supports power control.
     *
     * @param desiredState the desired power state to apply.
     *
     * @return true if power applied successfully and expected state change
     * is found. False otherwise.
     */
    public boolean runPowerEvent(PowerState desiredState);

    /**
     * Set the desired output state to the device. This is only used if the
     * controller has specified that it supports output mode control.
     *
     * @param desiredOutputMode the name of the output mode to apply.
     *
     * @return true if the output mode applied successfully and expected state
     * change is found. False otherwise.
     */
    public boolean applyOutputMode(String desiredOutputMode);

    /************************************** CONTROLLER SPECIFIC METHODS ************************/

    /**
     * Perform any initialisation required for the controller.
     */
    public void initialize();

    /**
     * Do a full state refresh, for example after a power or mode change.
     *
     * @return true if the state refresh completed without errors, false otherwise.
     */
    public boolean refreshFullState();

    /**
     * Process the specified interrupt strings.
     *
     * @param interruptStrings
     *             The list of interrupt strings
     * @return true if the processing completed without issue, false otherwise.
     */
    public boolean processInterruptStrings(List<String> interruptStrings);

    /**
     * Indicate whether an output mode check is required for the controller,
     * either as a direct query of the device, or as a property of the returned
     * state of the device.
     *
     * @return True if an output mode check is required, false otherwise.
     */
    public boolean isOutputModeCheckRequired();

    /**
     * Indicate whether power control is required on the controller.
     *
     * @return True if power control of a device is possible from the controller,
     * false otherwise.
     */
    public boolean isPowerControlRequired();

    /**
     * Indicate whether the controller supports specifying a pre-trigger value.
     * 
     * @return True if specifying a pre-trigger value is supported, false
     * otherwise.
     */
    public boolean isRecordTriggerPreRequired();

    /**
     * Get whether the previewing stream channel headers are supported.
     * 
     * @return True if supported
     */
    public boolean isStreamHeaderPreviewSupported();

    /** 
     * Get a list of the Stream Trigger Source Options supported by the connected device.
     * 
     * @return a list of the trigger options available.
     */
    public List<String> getRecordTriggerSources();

    /** 
     * Get a list of the Stream Trigger Type Options supported by the connected device.
     * 
     * @return a list of the trigger options available.
     */
    public List<String> getTriggerTypes();

    /**
     * Apply the specified trigger source to the controller.
     *
     * @param triggerSource
     *             the name of the trigger source to apply.
     * @return true if applied successfully, false otherwise.
     */
    public boolean applyRecordTriggerSource(String triggerSource);

    /**
     * Apply the specified trigger type to the controller.
     *
     * @param triggerType
     *             the name of the trigger type to apply.
     * @return true if applied successfully, false otherwise.
     */
    public boolean applyTriggerType(String triggerType);
   
    /**
     * Enable or disable TriggerChannel
     *
     * @param enabled
     *             true/false
     * @return true if applied successfully, false otherwise.
     */
    public boolean applyTriggerChannelEnabled(boolean enabled);

    /**
     * Apply the specified Record Trigger Pre Value.
     *
     * @param percentage
     *             The value of the Pre Trigger.
     * @return true if applied successfully, false otherwise.
     */
    public boolean applyRecordTriggerPreValue(int percentage);

    /**
     * Get all the trigger out events that are supported by the connected device.
     *
     * @return a list of the trigger out events available.
     */
    public List<String> getTriggerOutSources();

    /**
     * Apply the specified trigger out source to the controller.
     *
     * @param triggerOutSource
     *             the name of the trigger out source to apply.
     * @return true if applied successfully, false otherwise.
     */
    public boolean applyTriggerOutSource(String triggerOutSource);

    /**
     * Get stats about the performance of the device. These will normally be
     * returned asynchronously to the callback specified.
     *
     * @param callback
     *             The completion consumer to deliver the results to.
     */
    public void getDevicePerformanceStats(Consumer<JsonElement> callback);

    /**
     * Set whether device performance stats acquisition is enabled. This should
     * return false if the device doesn't support this capability.
     *
     * @param enabled
     *             True to enable stats acquisition, false to disable it.
     * 
     * @return true if stats acquisition is enabled, false otherwise.
     */
    public boolean setDevicePerformanceStatsEnabled(boolean enabled);

    /**
     * Set whether device stream validation is enabled. This should
     * return false if the device doesn't support this capability.
     *
     * @param enabled
     *             True to enable stream validation, false to disable it.
     * 
     * @return true if stream validation is enabled, false otherwise.
     */
    public boolean setDeviceStreamValidationEnabled(boolean enabled);

    /**
     * Get the stream validation results of the device. These will normally be
     * returned asynchronously to the callback specified. This should return
     * false if the device doesn't support this capability.
     *
     * @param callback
     *             The completion consumer to deliver the results to.
     * @return true if stream validation is enabled, false otherwise.
     */
    public boolean getDeviceStreamValidationResults(Consumer<JsonElement> callback);

    /**
     * Gets a preview of all the stream headers for the stream groups the device has.
     * These will normally be returned asynchronously to the callback specified. This 
     * should return false if the device doesn't support this capability.
     *
     * @param callback
     *             The completion consumer to deliver the results to.
     * @return true if the stream header preview is supported, false otherwise.
     */
    public boolean getStreamHeaderPreview(Consumer<ChannelPreviewDataMap> callback);

 
}
