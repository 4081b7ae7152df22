/*
 * Keeps one shared CommonDeviceState and two listener lists for concrete controllers. Each apply
 * or set call updates that one state object and then passes the same object to every registered
 * state listener. Callers must run initialize first, since it creates the state object and then
 * calls refreshFullState, which concrete controllers supply. Until then commonState is null, and
 * every setter here throws a NullPointerException. The feature flags default to false, except the
 * pre-trigger flag, which the constructor fixes.
 */
package zenteRix.controller;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.model.CommonDeviceState;
import zenteRix.model.PowerState;

/**
 * A basic implementation of a common controller.
 */
public abstract class AbstractCommonController implements CommonController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCommonController.class.getName());

    // Features supported by the controller. The implementation should assign "true"
    // to any supported features.
    protected final boolean recordPreTriggerRequired;
    /**
     * These flags are not final, so subclass constructors can switch a feature on, and the
     * matching is...Supported or is...Required getter reports it.
     */
    protected boolean streamHeaderPreviewSupported = false;
    protected boolean outputModeCheckRequired = false;
    protected boolean powerControlRequired = false;

    // This holds the information about the device state. Created on
    // initialisation.
    protected CommonDeviceState commonState;

    // This is used for notifying some parent component of any changes to the
    // common device state.
    private final List<CommonDeviceStateListener> stateListeners = new ArrayList<>();

    // For objects that want to be informed when any errors occur on the device
    // or in the controller.
    private final List<ErrorListener> errorListeners = new ArrayList<>();

    /**
     * The varargs may be empty, which gives a controller with no error listeners. Each listener
     * that is given is registered in order through addErrorListener.
     */
    public AbstractCommonController(boolean recordPreTriggerRequired, ErrorListener... errorListeners) {

        for (ErrorListener errorListener : errorListeners) {
            addErrorListener(errorListener);
        }

        this.recordPreTriggerRequired = recordPreTriggerRequired;
    }

    @Override
    public CommonDeviceState getCommonDeviceState() {
        return commonState;
    }

    @Override
    public void addStateListener(CommonDeviceStateListener listener) {
        // The list is an ArrayList, so adding the same listener twice makes it receive every
        // update twice, and remove drops only one occurrence.
        stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(CommonDeviceStateListener listener) {
        stateListeners.remove(listener);
    }

    protected void notifyAllStateListeners(CommonDeviceState state) {
        // Listeners run synchronously in registration order and all get the same live state
        // object, so a listener that keeps a reference also sees later changes.
        stateListeners.forEach(listener -> listener.notifyStateUpdated(state));
    }

    @Override
    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void removeErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    protected void notifyAllErrorListeners(String error) {
        // Errors go out as plain strings, and if one listener throws, the listeners registered
        // after it get nothing.
        errorListeners.forEach(listener -> listener.notifyError(error));
    }

    @Override
    public void initialize() {
        // Each call creates a new state object, so calling initialize again discards the earlier
        // state, and listeners holding the old object stop seeing changes.
        commonState = new CommonDeviceState();
        // The boolean result of the refresh is ignored here.
        refreshFullState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean runPowerEvent(PowerState desiredState) {
        setPowerState(desiredState);
        // This base version contacts no device, so it reports success unconditionally once the
        // state is recorded and broadcast.
        return true;
    }

    /**
     * Set the desired state and notify any listeners.
     * 
     * @param desiredState
     */
    protected void setPowerState(PowerState desiredState) {
        commonState.setPowerState(desiredState);
        notifyAllStateListeners(commonState);
    }

    /**
     * Set the desired state and notify any listeners.
     * 
     * @param desiredOutputMode
     */
    protected void setOutputMode(String desiredOutputMode) {
        commonState.setOutputMode(desiredOutputMode);
        notifyAllStateListeners(commonState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyOutputMode(String desiredOutputMode) {
        setOutputMode(desiredOutputMode);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processInterruptStrings(List<String> interruptStrings) {
        // The interrupt strings are ignored and success is always reported.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOutputModeCheckRequired() {
        return outputModeCheckRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPowerControlRequired() {
        return powerControlRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRecordTriggerPreRequired() {
        return recordPreTriggerRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStreamHeaderPreviewSupported() {
        return streamHeaderPreviewSupported;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyRecordTriggerPreValue(int percentage) {
        // The percentage is stored exactly as given, with no range check, and then broadcast to
        // state listeners.
        commonState.setRecordTriggerPrePercentage(percentage);
        notifyAllStateListeners(commonState);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setDevicePerformanceStatsEnabled(boolean enabled) {
        commonState.setDevicePerformanceStatsEnabled(enabled);
        notifyAllStateListeners(commonState);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setDeviceStreamValidationEnabled(boolean enabled) {
        commonState.setDeviceStreamValidationEnabled(enabled);
        notifyAllStateListeners(commonState);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyRecordTriggerSource(String triggerSource) {
        commonState.setRecordTriggerSource(triggerSource);
        notifyAllStateListeners(commonState);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyTriggerType(String triggerType) {
        commonState.setTriggerType(triggerType);
        notifyAllStateListeners(commonState);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyTriggerChannelEnabled(boolean enabled) {
        commonState.setTriggerChannelEnabled(enabled);
        notifyAllStateListeners(commonState);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyTriggerOutSource(String triggerOutSource) {
        // The value is stored in the state's output trigger source field.
        commonState.setOutputTriggerSource(triggerOutSource);
        notifyAllStateListeners(commonState);
        return true;
    }

}
