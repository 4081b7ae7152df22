package application.chartWindow.tabPanes.controls;

import IOCommand.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * A ChoiceBox backed by device commands. While the device is responding, the
 * poll command is run repeatedly and the ChoiceBox selection is kept in step
 * with the device's value. Users may select a new value, which causes the
 * action command to be executed with that (filtered) value as arg.
 */
public class ChoiceBoxControlWithFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChoiceBoxControlWithFilter.class);

	protected final DeviceConnection deviceConnection;
	private final ChoiceBox<String> choiceBox;
	private final String pollCommand;
	private final String actionCommand;
	private final boolean populateIfInitiallyEmpty;

	/**
	 * Hooks to intercept incoming and outgoing values, allowing them to be
	 * transformed to match what we need.
	 */
	private final Function<String, String> pollFilterMethod;
	private final Function<String, String> actionFilterMethod;

	/**
	 * True to enable the updating of the internal UI after we receive data from
	 * devices. Set false to ignore data from devices.
	 */
	private final boolean updateUI;

	/**
	 * A poll handler fired from the list of repeating poll tasks.
	 * <p>
	 * This handler does the following:
	 * 
	 * <ul>
	 * <li>Updates the current value on screen to reflect the one queried from the
	 * device.</li>
	 * </ul>
	 */
	private ChoiceBoxControlPoll poll;
	private DataPollEntry pollHandler;

	/**
	 * An instance of the action handler to be fired when a user changes the value
	 * on the screen.
	 * 
	 * <p>
	 * This handler does the following:
	 * 
	 * <ul>
	 * <li>Instructs the device to set its value to the new selection.
	 * </ul>
	 */
	private ChoiceBoxControlAction action;
	private DataPollEntry actionHandler;

	/**
	 * An instance of a response handler, which is to be fired after an action has
	 * been initiated by the handler above.
	 * 
	 * <p>
	 * This handler does the following:
	 * 
	 * <ul>
	 * <li>Updates the current value on screen to reflect the one queried from the
	 * device.</li>
	 * </ul>
	 */
	private DataPollEntry responseHandler;

	/**
	 * Create a new instance of this object.
	 * 
	 * @param virtualDevice               Instance of associated Virtual Device
	 *                                    that this object will communicate with.
	 * @param choiceBox                   The ChoiceBox that this object will work
	 *                                    with.
	 * @param initialSelection            The initial selection to use.
	 * @param pollCommand                 The UQC command to run.
	 * @param actionCommand               The command used to change the value (the
	 *                                    selected value will be appended as
	 *                                    argument).
	 * @param populateIfInitiallyEmpty    if the ChoiceBox is empty, add the poll
	 *                                    value to it,
	 * @param thePollFilterMethod         filter method used to transform values
	 *                                    coming in from the device
	 * @param theActionFilterMethod       filter method used to transform values
	 *                                    going out to the device
	 * @param theUpdateUIControlInterface control if the ChoiceBox
	 *                                    should be updated or not
	 */
	public ChoiceBoxControlWithFilter(VirtualDevice virtualDevice,
			ChoiceBox<String> choiceBox,
			String initialSelection,
			String pollCommand,
			String actionCommand,
			boolean populateIfInitiallyEmpty,
			Function<String, String> thePollFilterMethod,
			Function<String, String> theActionFilterMethod,
			boolean theUpdateUIControlInterface) {

		// Save off the device we're using
		deviceConnection = virtualDevice.getDeviceConnection();

		this.choiceBox = choiceBox;
		// This runs before the selection listener is attached, so the initial value is never sent
		// to the device as an action.
		this.choiceBox.setValue(initialSelection);
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
		this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;

		pollFilterMethod = thePollFilterMethod;
		actionFilterMethod = theActionFilterMethod;
		updateUI = theUpdateUIControlInterface;

		// Only initialize the device if it's available
		if (virtualDevice.isDeviceResponding()) {

			/*
			 * Instantiate the various device-polling handlers. This code ensures that the UI
			 * is updated, any setting of the device's value takes place, and to handle the
			 * response from any action that took place. The pollHandler is added as a
			 * repeating task, the actionHandler is added as an interactive task when the
			 * selection changes, and the responseHandler is added as a special interactive
			 * response task.
			 */
			poll = new ChoiceBoxControlPoll();
			// Only created while the device is responding. Otherwise the ChoiceBox keeps its
			// initial value and user selections send nothing.
			pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

			// Add the "action" handler
			action = new ChoiceBoxControlAction();
			// The action is only queued through addAsInteractive when the selection changes, never
			// as a repeating poll.
			actionHandler = new DataPollEntry(action, false, null);

			// add the "response" handler
			responseHandler = new DataPollEntry(poll, false, null);

			// Add the data-polling handler
			deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

			/*
			 * Listener that captures the menu item selection. This is a 3-step process:
			 * 
			 * 1. Figure out which item has been selected.
			 * 
			 * 2. Update the value of the action handler.
			 * 
			 * 3. Trigger firing of the action handler.
			 */
			this.choiceBox.getSelectionModel().selectedItemProperty().addListener(
					new ChangeListener<String>() {

						@Override
						public void changed(
								ObservableValue<? extends String> observableValue,
								String oldSelection,
								String newSelection) {

							// Selection changes made by the poll handler's setValue also arrive
							// here, not just user picks. Clearing the value when no item matches
							// gives null, which must not be sent as an action argument.
							if (newSelection == null) {
								return;
							}

							// Set the action handler to the specified value
							action.requestedValue.set(newSelection);

							// Trigger the action handler
							deviceConnection.getDeviceDataPoll()
									.addAsInteractive(actionHandler);
						}

					});

			// The response handler needs to be tied to the data polling structure
			deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
		}
	} // End of constructor

	/**
	 * This class will be used to handle actions that the user has triggered
	 * (selecting a new menu item), and the filtering out the appropriate device
	 * command.
	 */
	class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler {

		CmdStruct cmd = new CmdStruct(); // The current command to execute
		/**
		 * Written on the UI thread by the listener and read by the action on the polling side. The
		 * action sends whichever value is latest when it runs.
		 */
		protected AtomicReference<String> requestedValue = new AtomicReference<>();

		public ChoiceBoxControlAction() {
		}

		/**
		 * Method called to execute the associated command on an interactive user
		 * command.
		 * 
		 * @param deviceCommandInterface The device interface used for communication.
		 */
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {

			// Execute command to change the configuration
			String filteredValue = actionFilterMethod.apply(requestedValue.get());
			cmd.command = deviceConnection
					.makeDeviceCmdString(ChoiceBoxControlWithFilter.this.actionCommand + " " + filteredValue);
			// Cleared first so the reply read below comes from this command and not an earlier
			// one.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			String msg = "Cmd: " + cmd.command + ", Res: " + (cmd.response.isEmpty() ? "" : cmd.response.get(0));
			DebugUtil.devDebugMsgln(msg);
			LOGGER.debug(msg);
		}

		/**
		 * Called to update the UI to reflect the result of the above operation.
		 */
		@Override
		public void executeGUIUpdate() {
			// Nothing to do here
		}

		/**
		 * This returns an IntegerProperty that will notify the Data Polling scheduler
		 * when the synchronous part of the command (UI update) has completed.
		 * <p>
		 * There's no asynch to worry about here, so just return null.
		 * 
		 * @return null as there's no synch to worry about.
		 */
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// Returning null means the scheduler has no UI update to wait for after this action.
			return null;
		}

	} // End of inner class

	/**
	 * The data-polling handler that will query the device for its current selected
	 * value. This will then be used to update the ChoiceBox selection.
	 */
	class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler {

		CmdStruct cmd = new CmdStruct(); // The current command to execute
		/**
		 * The property handed to the scheduler so it can tell when executeGUIUpdate has finished.
		 */
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty(); // GUI has completed final command

		// Did the last command executed work okay?
		boolean lastCmdOkay = false;

		/**
		 * This holds the raw device reply. pollFilterMethod is applied only in executeGUIUpdate.
		 */
		private String currentSelection;

		/**
		 * Method called to query the device for its current value.
		 * 
		 * @param deviceCommandInterface The device interface used for communication.
		 */
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {

			cmd.command = deviceConnection.makeDeviceCmdString(ChoiceBoxControlWithFilter.this.pollCommand);
			// The CmdStruct is reused on every poll, so old replies are removed before each run.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

			// On failure currentSelection keeps the last good reply, and executeGUIUpdate leaves
			// the UI as it is.
			if (lastCmdOkay) {
				// Record the device's response
				currentSelection = cmd.response.get(0);
			}
		}

		/**
		 * Called to update the UI to reflect the result of the above operation. This
		 * should only touch UI elements (i.e. don't run commands or anything like
		 * that).
		 */
		@Override
		public void executeGUIUpdate() {
			// guiUpdateComplete is signalled even when the command failed or updateUI is false, so
			// the scheduler is always released.
			if (lastCmdOkay) {

				// If updateUI is true, update, otherwise this is a set-point only change
				if (updateUI) {

					// Apply filter to value we got
					String filteredCurrentSelection = pollFilterMethod.apply(currentSelection);
					// Matching ignores case, e.g. a device reply "ON" selects the item "on". The
					// first such item wins.
					String selectionLowercase = filteredCurrentSelection.toLowerCase();

					ObservableList<String> values = ChoiceBoxControlWithFilter.this.choiceBox.getItems();
					// Only fills a list that starts empty. Once an item is added, later polls go
					// through the matching branch.
					if (values.isEmpty() && populateIfInitiallyEmpty) {
						// Empty, so we add the poll value
						ChoiceBoxControlWithFilter.this.choiceBox.getItems().add(filteredCurrentSelection);
						ChoiceBoxControlWithFilter.this.choiceBox.setValue(filteredCurrentSelection);
					} else {
						// Empty but don't fill, or one or more values exist, so search for match
						String selection = null;
						for (String value : values) {
							String valueLowercase = value.toLowerCase();
							if (valueLowercase.equals(selectionLowercase)) {
								selection = value;
								break;
							}
						}
						// If no item matches, selection stays null and the ChoiceBox value is
						// cleared.
						ChoiceBoxControlWithFilter.this.choiceBox.setValue(selection);
					}
				}

			}

			// Indicate that we've updated the GUI
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		/**
		 * This returns an IntegerProperty that will notify the Data Polling scheduler
		 * when the synchronous part of the command (UI update) has completed.
		 * 
		 * @return The property used to signal that the UI update has completed.
		 */
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return guiUpdateCompleteProperty;
		}
	}

	public ChoiceBox<String> getChoiceBox() {
		return choiceBox;
	}

} // End of class
