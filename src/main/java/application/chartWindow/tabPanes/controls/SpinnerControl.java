/*
 * Binds a JavaFX integer spinner to one device value in both directions. When the device is
 * responding at construction, init registers a poll entry that reads pollCommand, and the result
 * is pushed into the spinner on GUI update. Spinner changes are queued as interactive commands
 * that send actionCommand with the new value and then publish it to the shared virtual device
 * state. State changes from other senders for the same key come back through stateChange into
 * setValue, and the isActionEnabled flag decides whether a value change is sent to the device.
 */
package application.chartWindow.tabPanes.controls;

import IOCommand.CmdStruct;

import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.Utilities;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import utils.DebugUtil;
import utils.javafx.AlphaNumericTextFormatter;

/**
 * This chart control is designed to represent spinners which display and set a device value.
 * */
public class SpinnerControl implements VirtualDeviceStateChange {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpinnerControl.class);


    protected final DeviceConnection deviceConnection;
    private final VirtualDevice virtualDevice;
    protected Spinner<Integer> spinner;
    protected boolean isEditable;
    protected String pollCommand;
    protected String actionCommand;
    /**
     * Both action fields are set only in init, so they stay null when the device was not
     * responding at construction.
     */
    private SpinnerControlAction action;
    private DataPollEntry actionHandler;
    private boolean isActionEnabled;
    private boolean isPollEnabled;

    public SpinnerControl(VirtualDevice virtualDevice, Spinner<Integer> spinner, int initialValue, boolean isEditable
            , String pollCommand, String actionCommand, boolean isPollEnabled, boolean isActionEnabled) {

        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.virtualDevice = virtualDevice;
        this.spinner = spinner;
        // The initial value is set before init attaches the value listener, so it never queues a
        // device command.
        this.spinner.getValueFactory().setValue(initialValue);
        this.isEditable = isEditable;
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.isPollEnabled = isPollEnabled;
        this.isActionEnabled = isActionEnabled;

        // Polling, listeners and state registration exist only after init; it is protected so it
        // can be run once the device responds.
        if (virtualDevice.isDeviceResponding())
            init();
    }

    protected void init() {

        SpinnerControlPoll poll = new SpinnerControlPoll();
        DataPollEntry pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
        action = new SpinnerControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);

        DataPollEntry guiUpdateHandler = new DataPollEntry(poll, false, null);

        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

        // A null value is sent as 0. The value goes into an atomic field and the handler is
        // queued, so several quick changes before it runs send only the latest value.
        spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!isActionEnabled)
                return;
            if (newValue == null)
                newValue = 0;
            int value = newValue.intValue();
            action.requestedValue.set(value);
            deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
        });

        if (isEditable) {

            if (!spinner.isEditable())
                spinner.setEditable(true);

            spinner.focusedProperty().addListener((observableValue, oldValue, newValue) -> {

                // On focus loss an empty editor becomes 0, and stepping by zero passes the current
                // value through the value factory again without changing the number.
                if (!newValue) {
                    Integer value = spinner.getValue();
                    if (value == null)
                        spinner.getValueFactory().setValue(0);
                    spinner.increment(0);
                }
            });
        }

        spinner.getEditor().setTextFormatter(new AlphaNumericTextFormatter());

        // Registers this control so that stateChange receives updates from the shared device
        // state.
        this.virtualDevice.getVirtualDeviceState().addListener(this);

    }

    /**
     * This method can be used to set the Spinner.
     */
    public void setValue(int newValue) {
        int currentValue = spinner.getValueFactory().getValue();
        // Skipping equal values keeps the value listener silent, so an unchanged poll result
        // queues no command.
        if (newValue != currentValue)   //only update value if it's different.
            spinner.getValueFactory().setValue(newValue);
    }

    /**
     * This method can be used to suppress action callbacks for a following setValue call.
     */
    public void setValueNoAction(int newValue) {
        // While the flag is false the value listener returns early, so this update sends nothing
        // to the device. The flag is true afterwards.
        isActionEnabled = false;
        setValue(newValue);
        isActionEnabled = true;
    }

    public boolean isActionEnabled() {
        return isActionEnabled;
    }

    public void setActionEnabled(boolean isActionEnabled) {
        this.isActionEnabled = isActionEnabled;
    }

    @Override
    public void stateChange(Object sender, String key, String value) {
        // SpinnerControlAction publishes with this control as sender, so our own writes are
        // skipped. Keys match pollCommand ignoring case, and values that are not integers are
        // dropped.
        if (this != sender  //Ignore updates if we are the ones initiating them.
                && key.equalsIgnoreCase(pollCommand)) {
            Integer i = Utilities.toInteger(value);
            if (i == null)
                return;
                setValue(i);
        }
    }

    /**
     * Runs in the interactive queue. It sends actionCommand with the latest requested value and
     * then mirrors that value into the device state under pollCommand.
     */
    class SpinnerControlAction implements DataPollEntry.DataPollEntryHandler {
        private final CmdStruct cmd = new CmdStruct();
        private final SpinnerControl spinnerControl;
        protected AtomicInteger requestedValue = new AtomicInteger();

        public SpinnerControlAction(SpinnerControl spinnerControl) {
            this.spinnerControl = spinnerControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {

            if (!isActionEnabled)
                return;

            // For example, an actionCommand of "X" and a requested value of 42 give "X 42" before
            // makeDeviceCmdString formats it.
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            //If we are in dev mode print log entry:
            if (!cmd.response.isEmpty()) {
                String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.getFirst();
                DebugUtil.devDebugMsgln(msg);
                LOGGER.debug(msg);
            }

            //Update state to reflect change value in other views.
            virtualDevice.getVirtualDeviceState().setDeviceStateProperty(spinnerControl, pollCommand,
                                                                         Integer.toString(requestedValue.get()));
        }

        @Override
        public void executeGUIUpdate() {
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }

    /**
     * Reads are split into two steps. executePoll fetches and parses the value into fields, and
     * executeGUIUpdate later applies that stored result to the spinner.
     */
    class SpinnerControlPoll implements DataPollEntry.DataPollEntryHandler {
        private final CmdStruct cmd = new CmdStruct();
        private final IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;
        private int currentValue;

        public SpinnerControlPoll() {
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            if (!isPollEnabled)
                return;
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // The stored value is replaced only when the response passes the two-line success
            // check, and a failed read leaves the previous value untouched.
            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

            if (lastCmdOkay) {
                String str = cmd.response.getFirst();
                str = ScalableUnits.removeUnits(str);
                try{
                    currentValue = Integer.parseInt(str) ;
                }
                catch (NumberFormatException exception) {
                    // Text that does not parse after units are removed still counts as a
                    // successful read and is applied as 0.
                    currentValue = 0 ;

                }
            }
        }

        @Override
        public void executeGUIUpdate() {
            if (lastCmdOkay) {
                // A value that differs fires the spinner listener the same way a user edit does.
                setValue(currentValue);
            }
            // Completion is signalled whether or not the read succeeded.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }
}
