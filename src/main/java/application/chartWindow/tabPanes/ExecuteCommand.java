/*
 * Sends text commands to a device through its connection's data poll, either directly as one-off
 * actions or through a poll handler registered with that data poll. The constructor builds and
 * registers the handlers only when the device is responding. The instance methods rely on those
 * handlers. Both handlers reuse a single CmdStruct each, so results returned from one call are
 * overwritten by the next. The static executeCommand builds its own CmdStruct and uses neither
 * handler.
 */
package application.chartWindow.tabPanes;

import IOCommand.CmdStruct;
import IOCommand.DeviceResponseObject;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class ExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteCommand.class);

    protected final DeviceConnection deviceConnection;
    /**
     * Shared with Poll, which reads it on every run; while it is null the poll sends nothing.
     */
    protected AtomicReference<String> pollCommand = new AtomicReference<>();
    private Poll poll;

    private Action action;

    public ExecuteCommand(VirtualDevice virtualDevice) {
        deviceConnection = virtualDevice.getDeviceConnection();
        if (virtualDevice.isDeviceResponding()) {
            init();
        }
    }

    /**
     * Only Poll is wrapped in a DataPollEntry and added to the device data poll; Action is kept
     * aside and run directly by executeAction.
     */
    private void init() {
        poll = new Poll();
        DataPollEntry pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
        action = new Action();
        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
    }

    /**
     * Returns the first response line only when isTwoLineResponseSuccess accepts the command
     * result, otherwise null. A null command returns null without sending anything.
     */
    public String executeAction(String aCommand) {
        if (aCommand == null) {
            return null;
        }

        action.cmdValue.set(aCommand);
        action.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());

        String response = null;

        if (DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(action.cmd)) {
            response = action.cmd.response.get(0);
        }

        return response;
    }

    /**
     * Returns Action's reused CmdStruct, so its command and response change on the next action
     * call.
     */
    public CmdStruct executeActionWithCmdStruct(String aCommand) {

        action.cmdValue.set(aCommand);
        action.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());

        return action.cmd;
    }

    /**
     * Runs the poll on the calling thread and returns its first response line, or an empty string
     * if there was none.
     */
    public String executePoll(String pCommand) {
        pollCommand.set(pCommand);
        poll.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());
        return poll.currentValue;
    }

    public CmdStruct executePollWithCmdStruct(String pCommand) {
        pollCommand.set(pCommand);
        poll.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());
        return poll.cmd;
    }


    private class Action implements DataPollEntry.DataPollEntryHandler {

        /**
         * One struct reused for every action; the response list is cleared before each send so
         * earlier lines don't mix in.
         */
        private final CmdStruct cmd = new CmdStruct();
        protected AtomicReference<String> cmdValue = new AtomicReference<>();

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnection.makeDeviceCmdString(cmdValue.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response;
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
        }
        
        @Override
        public void executeGUIUpdate() { /* not required */ }

        /**
         * Null because Action does no GUI update.
         */
        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
        
    }

    private class Poll implements DataPollEntry.DataPollEntryHandler {

        private final CmdStruct cmd = new CmdStruct();
        private final IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        private String currentValue;
        
        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // When no command is set, currentValue and cmd keep whatever the previous run left in
            // them.
            if (pollCommand.get() == null) {
                return;
            }

            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            currentValue = "";
            if (!cmd.response.isEmpty()) {
                currentValue = cmd.response.getFirst();
            }
            String msg = "Cmd: " + cmd.command + ", currentValue: " + currentValue;
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
        }
        
        @Override
        public void executeGUIUpdate() {
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
        
    }

    /**
     * A fresh CmdStruct per call means this needs no registered handler and shares no state with
     * instances.
     */
    public static DeviceResponseObject executeCommand(VirtualDevice virtualDevice, String command) {

        CmdStruct cmdStruct = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(command));
        virtualDevice.getDeviceConnection().getDeviceDataPoll().getDeviceCommandInterface().executeCommand(cmdStruct);

        return new DeviceResponseObject(cmdStruct);
    }

}
