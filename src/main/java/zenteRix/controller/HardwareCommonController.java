/*
 * Manages the common settings of one hardware device by sending text commands through the QIS IO
 * server and copying the replies into the inherited commonState. The constructor reads the
 * device's feature descriptions to decide which groups apply: power control, record triggering and
 * trigger out. It also collects the option lists each group offers. refreshFullState decides which
 * groups apply, reads each one in a fixed order with blocking commands, stops at the first failure
 * and then notifies state listeners once. Apply and set methods send a command only when the
 * requested value differs from the cached state, and the response handler updates the cache
 * through the superclass once the device replies.
 */
package zenteRix.controller;

import IOCommand.DeviceResponseObject;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elsano.qc.channelFunctions.ChannelPreviewDataMap;
import com.elsano.qc.channelFunctions.ChannelPreviewJson;

import fixtures.Fixture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISManager;

import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Identity;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.Supply;
import zenteRix.model.PowerState;

public class HardwareCommonController extends AbstractCommonController {
    private static final Logger LOGGER = LoggerFactory.getLogger(HardwareCommonController.class);

    /**
     * Sent to the error listeners whenever any read step inside refreshFullState fails, in
     * addition to any more specific message the failing reader already sent.
     */
    public static final String INITIALIZE_ERROR = "Failed to initialize common";

    /**
     * Passed with every command so the QIS IO server sends it to this device.
     */
    private final String deviceIdentifier;
    private final Supply supply;
    private final Identity identity;
    private final Fixture fixture;

    /**
     * Gates both the performance stats commands and the stream validation commands; the
     * constructor fixes its value.
     */
    private final boolean allowDevicePerformanceStats;

    /**
     * Both flags are set exactly once in the constructor and are false when the triggering
     * description is null or lacks the named feature.
     */
    private final boolean allowRecordTriggering;
    private final boolean allowTriggerOut;

    /**
     * Values of the first TriggerOptions parameter of the RecordTrigger feature; stays empty if
     * either is missing, even when record triggering is allowed.
     */
    private final List<String> recordTriggerOptions = new ArrayList<>();

    /**
     * Values of the first TriggerType parameter of the RecordTrigger feature, empty if absent.
     */
    private final List<String> triggerTypes = new ArrayList<>();

    /**
     * Values of the first TriggerOptions parameter of the TriggerOut feature, empty if absent.
     */
    private final List<String> triggerOutOptions = new ArrayList<>();

    /**
     * triggering may be null, which disables both trigger groups; recordPreTriggerRequired and the
     * error listeners are kept by the superclass.
     */
    public HardwareCommonController(String deviceIdentifier, Supply supply, Identity identity, Fixture fixture, boolean recordPreTriggerRequired, boolean allowDevicePerformanceStats, Features triggering, ErrorListener... errorListeners) {
        super(recordPreTriggerRequired, errorListeners);

        this.deviceIdentifier = deviceIdentifier;
        this.supply = supply;
        this.identity = identity;
        this.fixture = fixture;
        this.allowDevicePerformanceStats = allowDevicePerformanceStats;

        // Here powerControlRequired depends only on isAcPam, so it is true even for a supply
        // without a PowerControl feature until refreshFullState recomputes it.
        var acPam = isAcPam(supply, identity, fixture);
        powerControlRequired = !acPam;

        if(triggering != null) {
            // Feature names match case-insensitively, and only the first match is used, so a
            // duplicate RecordTrigger entry is ignored.
            var recordTrigger = triggering.features.stream()
                    .filter(feature -> feature.getName().equalsIgnoreCase("RecordTrigger"))
                    .findFirst();
            if(recordTrigger.isPresent()) {
                allowRecordTriggering = true;
                var paramList = recordTrigger.get().getParamList();
                // Parameter names also match case-insensitively, and only the first matching
                // parameter's value list is added.
                paramList.stream()
                        .filter(param -> param.getName().equalsIgnoreCase("TriggerOptions"))
                        .map(ParamList::getValueList)
                        .findFirst()
                        .ifPresent(recordTriggerOptions::addAll);
                paramList.stream()
                        .filter(param -> param.getName().equalsIgnoreCase("TriggerType"))
                        .map(ParamList::getValueList)
                        .findFirst()
                        .ifPresent(triggerTypes::addAll);
            } else {
                allowRecordTriggering = false;
            }
            // TriggerOut is looked up independently, so a device can allow trigger out without
            // record triggering or the other way round.
            var triggerOut = triggering.features.stream()
                    .filter(feature -> feature.getName().equalsIgnoreCase("TriggerOut"))
                    .findFirst();
            if(triggerOut.isPresent()) {
                allowTriggerOut = true;
                var paramList = triggerOut.get().getParamList();
                paramList.stream()
                        .filter(param -> param.getName().equalsIgnoreCase("TriggerOptions"))
                        .map(ParamList::getValueList)
                        .findFirst()
                        .ifPresent(triggerOutOptions::addAll);
            } else {
                allowTriggerOut = false;
            }
        } else {
            allowRecordTriggering = false;
            allowTriggerOut = false;
        }
    }

    // A PAM whose fixture has no power control channel is treated as AC, so power control is not needed
    private static boolean isAcPam(Supply supply, Identity identity, Fixture fixture) {
        boolean acPam = false;
        // A missing identity, fixture or fixture channel set leaves the result false, so power
        // control stays required. Example: a PAM whose supply lists PowerControl and whose fixture
        // reports power control channel 0 gives true, which makes powerControlRequired false.
        if (identity != null && fixture != null && fixture.getFixtureChannels() != null) {
            var powerControlFeature = supply.getFeatures().stream()
                    .filter(feature -> feature.getName().equalsIgnoreCase("PowerControl"))
                    .findFirst();
            if(powerControlFeature.isPresent()) {
                boolean isPAM = identity.isPAM();
                int powerControl = fixture.getFixtureChannels().getPowerControl();
                acPam = isPAM && powerControl == 0;
            }
        }
        return acPam;
    }

    @Override
    public boolean refreshFullState() {
        boolean success = true;

        // The supply features are searched again on every refresh rather than cached, so the
        // required flags always reflect the current supply and fixture objects.
        var powerControlFeature = supply.getFeatures().stream()
                .filter(feature -> feature.getName().equalsIgnoreCase("PowerControl"))
                .findFirst();
        if(powerControlFeature.isPresent()) {
            powerControlRequired = !isAcPam(supply, identity, fixture);
            // Unlike the feature name, the parameter name must equal "OutputModeCheck" exactly,
            // including case.
            outputModeCheckRequired = powerControlFeature
                    .map(feature -> feature.getParam().stream()
                            .anyMatch(param -> param.getName().equals("OutputModeCheck")))
                    .orElse(false);
        } else {
            powerControlRequired = false;
            outputModeCheckRequired = false;
        }

        // getStreamHeaderPreview checks this flag, so the preview is refused until a refresh has
        // run.
        streamHeaderPreviewSupported = identity.isPAM() || identity.isPAM_AC();

        // Power state is read before output mode because readOutputMode may overwrite the power
        // state with OUTPUT_DISABLED. In the reverse order the power read would replace that
        // value.
        if(powerControlRequired) {
            success = readPowerState();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }
        if(outputModeCheckRequired) {
            success = readOutputMode();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }
        // Each step returns at its first failure, so later groups are not read and state listeners
        // are not notified of the partial state.
        if(recordPreTriggerRequired) {
            success = readRecordTriggerPreValue();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }
        if(allowDevicePerformanceStats) {
            success = readDeviceStatsEnabled();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
            success = readDeviceStreamValidationEnabled();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }
        if(allowRecordTriggering) {
            success = readTriggerSource();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
            success = readTriggerType();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
            success = readTriggerChannelEnabled();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }
        if(allowTriggerOut) {
            success = readTriggerOutSource();
            if(!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }
        // State listeners get one notification with the whole state only after every applicable
        // read succeeded.
        notifyAllStateListeners(commonState);
        return success;
    }

    /**
     * The reply is trimmed and lowercased before mapping. A reply that maps to UNKNOWN is reported
     * and returns false, which aborts refreshFullState.
     */
    private boolean readPowerState() {
        String command = "run:pow?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim().toLowerCase();
            PowerState powerState = PowerState.fromDeviceString(responseString);
            if(powerState == PowerState.UNKNOWN) {
                LOGGER.error("Invalid power state returned from device");
                String error = "Could not determine power state from device";
                notifyAllErrorListeners(error);
                return false;
            }
            setPowerState(powerState);
            return true;
        });
    }

    /**
     * Returns true without sending anything when the cached state already matches. Only OUTPUT_OFF
     * and OUTPUT_ON are accepted; any other target, such as OUTPUT_DISABLED, is reported and
     * returns false.
     */
    @Override
    public boolean runPowerEvent(PowerState desiredState) {
        if(commonState.getPowerState() != desiredState) {
            String command;
            switch (desiredState) {
                case OUTPUT_OFF -> command = "run:pow down";
                case OUTPUT_ON -> command = "run:pow up";
                default -> {
                    LOGGER.error("Invalid power state for run event " + desiredState);
                    String error = "Could not set the required power state on the device";
                    notifyAllErrorListeners(error);
                    return false;
                }
            }
            // The command is asynchronous, so this method returns true before the device answers,
            // and the cached power state changes only when the handler calls super.runPowerEvent.
            sendCommand(command, object -> super.runPowerEvent(desiredState));
        }
        return true;
    }

    /**
     * The raw reply is stored as the output mode. If it contains UNKNOWN or DISABLED in any case,
     * the power state is also set to OUTPUT_DISABLED; for example, a reply of "Disabled" does
     * this. A null or empty reply fails.
     */
    private boolean readOutputMode() {
        String command = "conf:out:mode?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            var responseString = deviceResponseObject.responseString;
            if(responseString != null && !responseString.isEmpty()) {
                setOutputMode(responseString);
                if(responseString.toUpperCase().contains("UNKNOWN".toUpperCase()) || responseString.toUpperCase().contains("DISABLED")) {
                    setPowerState(PowerState.OUTPUT_DISABLED);
                }
                return true;
            }
            LOGGER.error("Invalid output mode returned from device");
            String error = "Could not determine output mode from device";
            notifyAllErrorListeners(error);
            return false;
        });
    }

    /**
     * Unlike most apply methods this one blocks and returns the superclass result from the
     * handler. The comparison ignores case, so a target that differs from the cached mode only in
     * letter case sends nothing.
     */
    @Override
    public boolean applyOutputMode(String desiredOutputMode) {
        if(!commonState.getOutputMode().equalsIgnoreCase(desiredOutputMode)) {
            String command = "conf:out:mode " + desiredOutputMode;
            return sendCommandBlocking(command, object -> super.applyOutputMode(desiredOutputMode));
        }
        return true;
    }

    private boolean readRecordTriggerPreValue() {
        String command = "record:trigger:pre?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim().toLowerCase();
            // The whole trimmed reply must be one to three digits, optionally followed by spaces
            // and a percent sign. For example, "25%" and "25 %" give 25, while "1000", "-5" and
            // "25.5" fail. The value is not clamped, so up to 999 is accepted.
            var matcher = Pattern.compile("(?<number>\\d{1,3})\\s*%?").matcher(responseString);
            if(!matcher.matches()) {
                LOGGER.error("Could not parse result of record:trigger:pre? " + responseString + " as a percentage");
                notifyAllErrorListeners("Could not determine Memory Pre Trigger % from device");
                return false;
            }
            int percentage = Integer.parseInt(matcher.group("number"));
            commonState.setRecordTriggerPrePercentage(percentage);
            return true;
        });
    }

    /**
     * Sends only when the pre-trigger feature is required and the value differs, and it always
     * returns true, even before the device confirms.
     */
    @Override
    public boolean applyRecordTriggerPreValue(int percentage) {
        if(recordPreTriggerRequired && commonState.getRecordTriggerPrePercentage() != percentage) {
            String command = "record:trigger:pre " + percentage;
            sendCommand(command, object -> super.applyRecordTriggerPreValue(percentage));
        }
        return true;
    }

    /**
     * Only a FIX_CHANGE interrupt has an effect; it reruns refreshFullState, which notifies state
     * listeners itself on success. True is returned whatever the refresh result.
     */
    @Override
    public boolean processInterruptStrings(List<String> interruptStrings) {
        boolean notify = false;

        if (interruptStrings.contains("FIX_CHANGE")) {
            refreshFullState();
        }

        if (notify) {
            notifyAllStateListeners(commonState);
        }

        return true;
    }

    /**
     * A reply of ON in any case means enabled. Any other reply, including an empty one, is stored
     * as disabled and still counts as success.
     */
    private boolean readDeviceStatsEnabled() {
        if(!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to read device performance stats enabled when not allowed");
            notifyAllErrorListeners("Device performance stats are not available for this device");
            return false;
        }
        String command = "stream stats enabled?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            boolean enabled = responseString.equalsIgnoreCase("ON");
            commonState.setDevicePerformanceStatsEnabled(enabled);
            return true;
        });
    }

    /**
     * Sends only when the requested value differs from the cache and returns true immediately; the
     * cache changes in the handler after the reply. This command uses the words enable and
     * disable, while stream validation uses on and off.
     */
    @Override
    public boolean setDevicePerformanceStatsEnabled(boolean enabled) {
        if(!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to set device performance stats enabled when not allowed");
            notifyAllErrorListeners("Device performance stats are not available for this device");
            return false;
        }
        if(commonState.isDevicePerformanceStatsEnabled() != enabled) {
            String command = "stream stats " + (enabled ? "enable" : "disable");
            sendCommand(command, object -> super.setDevicePerformanceStatsEnabled(enabled));
        }
        return true;
    }

    /**
     * The consumer is called from the response handler only if the reply is flagged as JSON and
     * parses. A non-JSON reply just makes the handler return false, with no error notification.
     */
    @Override
    public void getDevicePerformanceStats(Consumer<JsonElement> responseConsumer) {
        if(!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to get device performance stats when not allowed");
            notifyAllErrorListeners("Device performance stats are not available for this device");
            return;
        }
        String command = "stream stats?";
        sendCommand(command, deviceResponseObject -> {
            if(!deviceResponseObject.isJson) {
                return false;
            }
            try {
                // A parse failure and an exception thrown by the consumer are both caught here and
                // reported as a parse failure.
                var jsonElement = JsonParser.parseString(deviceResponseObject.responseJsonRaw);
                responseConsumer.accept(jsonElement);
            } catch (Exception e) {
                LOGGER.error("Could not parse performance stats response as JSON: " + deviceResponseObject.responseString, e);
                notifyAllErrorListeners("Could not retrieve performance stats from device");
                return false;
            }
            return true;
        });
    }

    /**
     * The reply is read the same way as the stats flag: ON in any case means enabled, and
     * everything else means disabled.
     */
    private boolean readDeviceStreamValidationEnabled() {
        if(!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to read device stream validation enabled when not allowed");
            notifyAllErrorListeners("Device stream validation is not available for this device");
            return false;
        }
        String command = "validation stream?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            boolean enabled = responseString.equalsIgnoreCase("ON");
            commonState.setDeviceStreamValidationEnabled(enabled);
            return true;
        });
    }

    @Override
    public boolean setDeviceStreamValidationEnabled(boolean enabled) {
        if(!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to set device stream validation enabled when not allowed");
            notifyAllErrorListeners("Device stream validation is not available for this device");
            return false;
        }
        if(commonState.isDeviceStreamValidationEnabled() != enabled) {
            String command = "validation stream " + (enabled ? "on" : "off");
            sendCommand(command, object -> super.setDeviceStreamValidationEnabled(enabled));
        }
        return true;
    }

    /**
     * Returns true as soon as the command is queued, so the result says nothing about whether the
     * device replied or the JSON parsed.
     */
    @Override
    public boolean getDeviceStreamValidationResults(Consumer<JsonElement> responseConsumer) {
        if(!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to get device stream validation results when not allowed");
            notifyAllErrorListeners("Device stream validation is not available for this device");
            return false;
        }
        String command = "validation stream errors?";
        sendCommand(command, deviceResponseObject -> {
            if(!deviceResponseObject.isJson) {
                return false;
            }

            try {
                var jsonElement = JsonParser.parseString(deviceResponseObject.responseJsonRaw);
                responseConsumer.accept(jsonElement);
            } catch (Exception e) {
                LOGGER.error("Could not parse stream validation results response as JSON: " + deviceResponseObject.responseString, e);
                notifyAllErrorListeners("Could not retrieve stream validation results from device");
                return false;
            }
            return true;
        });
        return true;
    }

    /**
     * This call blocks, so its result is true only if the reply was JSON, converted to a channel
     * map and was accepted by the consumer without throwing.
     */
    @Override
    public boolean getStreamHeaderPreview(Consumer<ChannelPreviewDataMap> responseConsumer) {
        if(!streamHeaderPreviewSupported) {
            LOGGER.error("Attempted to get stream header preview when not supported");
            notifyAllErrorListeners("Stream header preview is not available for this device");
            return false;
        }
        String command = "stream text header preview";
        return sendCommandBlocking(command, deviceResponseObject -> {
            if(!deviceResponseObject.isJson) {
                LOGGER.error("Stream header preview response was not JSON");
                return false;
            }
            try {
                var map = ChannelPreviewJson.getInstance().fromJsonToMap(deviceResponseObject.responseJsonRaw);
                responseConsumer.accept(map);
            } catch (Exception e) {
                LOGGER.error("Could not parse stream header preview response as JSON: " + deviceResponseObject.responseString, e);
                notifyAllErrorListeners("Could not retrieve stream header preview from device");
                return false;
            }
            return true;
        });
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes the options this
     * controller reports.
     */
    @Override
    public List<String> getRecordTriggerSources() {
        return recordTriggerOptions;
    }

    @Override
    public List<String> getTriggerTypes() {
        return triggerTypes;
    }

    /**
     * The reply is stored as trimmed text without checking it against recordTriggerOptions.
     */
    private boolean readTriggerSource() {
        if(!allowRecordTriggering) {
            LOGGER.error("Attempted to read trigger source when not allowed");
            notifyAllErrorListeners("Triggering is not available for this device");
            return false;
        }
        String command = "record:trigger:MODE?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            commonState.setRecordTriggerSource(responseString);
            return true;
        });
    }

    /**
     * The requested source is not checked against recordTriggerOptions. The comparison with the
     * cached source ignores case, and the method returns true even when triggering is not allowed
     * and nothing is sent.
     */
    @Override
    public boolean applyRecordTriggerSource(String triggerSource) {
        if(allowRecordTriggering && !triggerSource.equalsIgnoreCase(commonState.getRecordTriggerSource())) {
            String command = "record:trigger:MODE " + triggerSource;
            sendCommand(command, object -> super.applyRecordTriggerSource(triggerSource));
        }
        return true;
    }

    /**
     * The trigger type reply is stored as trimmed text without checking it against triggerTypes.
     */
    private boolean readTriggerType() {
        if(!allowRecordTriggering) {
            LOGGER.error("Attempted to read trigger type when not allowed");
            notifyAllErrorListeners("Triggering is not available for this device");
            return false;
        }
        String command = "record:trigger:TYPE?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            commonState.setTriggerType(responseString);
            return true;
        });
    }

    /**
     * The comparison ignores case, and the method returns true whether or not a command is sent;
     * the cache changes only after the device replies.
     */
    @Override
    public boolean applyTriggerType(String triggerType) {
        if(allowRecordTriggering && !triggerType.equalsIgnoreCase(commonState.getTriggerType())) {
            String command = "record:trigger:TYPE " + triggerType;
            sendCommand(command, object -> super.applyTriggerType(triggerType));
        }
        return true;
    }

    /**
     * ON in any case means the trigger channel is streamed, and any other reply means it is not.
     */
    private boolean readTriggerChannelEnabled() {
        if(!allowRecordTriggering) {
            LOGGER.error("Attempted to read trigger channel enabled when not allowed");
            notifyAllErrorListeners("Triggering is not available for this device");
            return false;
        }
        String command = "stream mode trigger?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            boolean enabled = responseString.equalsIgnoreCase("ON");
            commonState.setTriggerChannelEnabled(enabled);
            return true;
        });
    }

    /**
     * Does nothing unless record triggering is allowed and the requested value differs from the
     * cache; the device gets on or off.
     */
    @Override
    public boolean applyTriggerChannelEnabled(boolean enabled) {
        if(allowRecordTriggering && commonState.isTriggerChannelEnabled() != enabled) {
            String command = "stream mode trigger " + (enabled ? "on" : "off");
            sendCommand(command, object -> super.applyTriggerChannelEnabled(enabled));
        }
        return true;
    }

    @Override
    public List<String> getTriggerOutSources() {
        return triggerOutOptions;
    }

    /**
     * Gated by allowTriggerOut rather than allowRecordTriggering, although the error text is the
     * same as for the record trigger readers.
     */
    private boolean readTriggerOutSource() {
        if(!allowTriggerOut) {
            LOGGER.error("Attempted to read trigger out source when not allowed");
            notifyAllErrorListeners("Triggering is not available for this device");
            return false;
        }
        String command = "TRIGger:OUT:MODE?";
        return sendCommandBlocking(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            commonState.setOutputTriggerSource(responseString);
            return true;
        });
    }

    /**
     * The requested source is not checked against triggerOutOptions. The comparison ignores case,
     * and the method returns true whether or not a command is sent.
     */
    @Override
    public boolean applyTriggerOutSource(String triggerOutSource) {
        if(allowTriggerOut && !triggerOutSource.equalsIgnoreCase(commonState.getOutputTriggerSource())) {
            String command = "TRIGger:OUT:MODE " + triggerOutSource;
            sendCommand(command, object -> super.applyTriggerOutSource(triggerOutSource));
        }
        return true;
    }

    // Waits for the device response and returns the result of the response handler
    private boolean sendCommandBlocking(String command, Function<DeviceResponseObject, Boolean> responseHandler) {
        // The calling thread blocks twice: first until the server instance is available, then in
        // get() until the handler has run. The future's value is the handler's Boolean, and an
        // interrupt or execution failure is reported and returns false.
        var qisioServer = QISManager.getInstance().getQISIOServerBlocking();
        try {
            return qisioServer.sendCommandAsync(deviceIdentifier, command, responseHandler, this::notifyAllErrorListeners).get();
        }
        catch (InterruptedException | ExecutionException e) {
            LOGGER.error("Error sending command", e);
            notifyAllErrorListeners("Error sending command " + command);
            return false;
        }
    }

    /**
     * The returned future is discarded, so the caller never sees the handler's result. Failures
     * reach the error listeners only through the error callback passed to the server.
     */
    private void sendCommand(String command, Function<DeviceResponseObject, Boolean> responseHandler) {
        var qisioServer = QISManager.getInstance().getQISIOServerBlocking();
        qisioServer.sendCommandAsync(deviceIdentifier, command, responseHandler, this::notifyAllErrorListeners);
    }
}
