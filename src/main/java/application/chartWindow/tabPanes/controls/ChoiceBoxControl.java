package application.chartWindow.tabPanes.controls;

import IOCommand.CmdStruct;
import IOCommand.CmdStructUtilities;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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
 * Keeps a choice box in step with a device setting. A recurring poll reads the device value, and a
 * user selection sends actionCommand followed by the chosen item.
 */
public class ChoiceBoxControl implements ChangeListener<String>
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ChoiceBoxControl.class);

	private final DeviceConnection deviceConnection;

	private final ChoiceBox<String> choiceBox;

	private final String pollCommand;

	private final String actionCommand;

	private final ChoiceBoxControlAction action;

	private DataPollEntry actionHandler;

	private DataPollEntry responseHandler;

	// Flagged true when device is responsive and we are ready for interactions
	private boolean isActionEnabled = false;

	public ChoiceBoxControl(VirtualDevice virtualDevice, ChoiceBox<String> choiceBox, String initialSelection,
			String pollCommand, String actionCommand)
	{
		deviceConnection = virtualDevice.getDeviceConnection();

		this.choiceBox = choiceBox;

		// A null initial selection keeps whatever value the choice box already has.
		if (initialSelection != null)
		{
			this.choiceBox.setValue(initialSelection);
		}

		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;

		if (virtualDevice.isDeviceResponding() == true)
		{
			ChoiceBoxControlPoll poll = new ChoiceBoxControlPoll();
			// Only the recurring poll entry is given the data poll; the action and response
			// entries get null.
			DataPollEntry pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

			action = new ChoiceBoxControlAction(this);
			actionHandler = new DataPollEntry(action, false, null);
			// Wraps the same poll handler, so a one-off refresh updates the same stored selection
			// as the recurring poll.
			responseHandler = new DataPollEntry(poll, false, null);

			deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

			// see ChoiceBoxControl.changed()
			this.choiceBox.getSelectionModel().selectedItemProperty().addListener(this);

			// once we have selected the current value, then allow
			// this control to be auto-updated by the Poll callback
			initialiseSelection();
		}
		// Else there is no connected device
		else
		{
			// Mark action handling as disabled
			isActionEnabled = false;

			// Created even without a device so that setShowUserAlert has an object to use.
			// actionHandler and responseHandler stay null in this case.
			action = new ChoiceBoxControlAction(this);
		}

	}

	@Override
	public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection)
	{
		// Do nothing if disabled (e.g. if the device is a virtual device)
		if (isActionEnabled == false)
		{
			return;
		}

		// The old value is kept so a failed command can restore it.
		action.previousValue.set(oldSelection);
		action.requestedValue.set(newSelection);

		deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
	}

	/**
	 * Initialise the selected item and add it to DataPoll
	 */
	private void initialiseSelection()
	{
		deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
	}

	/**
	 * Get the choice box control
	 * 
	 * @return the choice box
	 */
	public ChoiceBox<String> getChoiceBox()
	{
		return choiceBox;
	}

	/**
	 * Get the currently selected item
	 * 
	 * @return the selected item
	 */
	public String getSelectedItem()
	{
		return choiceBox.getSelectionModel().getSelectedItem();
	}

	/**
	 * Manually poll device for logging and auto configuration retrievals
	 * 
	 */
	public void pollDevice()
	{
		deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
	}

	public void setShowUserAlert(boolean showUserAlert)
	{
		this.action.showUserAlert.set(showUserAlert);
	}


	/**
	 * @return the isActionEnabled
	 */
	public boolean isActionEnabled()
	{
		return isActionEnabled;
	}

	/**
	 * @param isActionEnabled the isActionEnabled to set
	 */
	public void setActionEnabled(boolean isActionEnabled)
	{
		this.isActionEnabled = isActionEnabled;
	}

	class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler
	{

		CmdStruct cmd = new CmdStruct();

		private boolean lastCmdOkay;

		private ChoiceBoxControl choiceBoxControl;

		protected AtomicReference<String> previousValue = new AtomicReference<String>();

		protected AtomicReference<String> requestedValue = new AtomicReference<String>();

		protected AtomicBoolean showUserAlert = new AtomicBoolean();

		public ChoiceBoxControlAction(ChoiceBoxControl choiceBoxControl)
		{
			this.choiceBoxControl = choiceBoxControl;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			// Do nothing if disabled (e.g. if the device is a virtual device)
			if (isActionEnabled == false)
			{
				return;
			}

			// For example, actionCommand "mode" with "Enable" selected gives "mode Enable".
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);

			// Only an explicit FAIL counts as failure. An empty or any other reply counts as
			// success.
			if (CmdStructUtilities.isTwoLineResponseFAIL(cmd.response) == true)
			{
				lastCmdOkay = false;
			}
			else
			{
				lastCmdOkay = true;
			}

			if ((cmd.response != null) && (cmd.response.isEmpty() == false))
			{
				String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);

				DebugUtil.devDebugMsgln(
						"ChoiceBoxControlAction.executePoll(); Cmd: " + cmd.command + ", Res: " + cmd.response.get(0));
				LOGGER.debug(msg);
			}

		}

		@Override
		public void executeGUIUpdate()
		{
			// Do nothing if disabled (e.g. if the device is a virtual device)
			if (isActionEnabled == false)
			{
				return;
			}

			if (lastCmdOkay == true)
			{
				choiceBox.setValue(requestedValue.get());

			}
			else
			{
				if (previousValue.get() != null)
				{
					// restore the previous value without triggering the change listener
					choiceBox.getSelectionModel().selectedItemProperty().removeListener(choiceBoxControl);

					choiceBox.setValue(previousValue.get());

					choiceBox.getSelectionModel().selectedItemProperty().addListener(choiceBoxControl);
				}

			}

		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			return null;
		}
	}

	class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();

		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

		boolean lastCmdOkay = false;

		private String currentSelection;

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);

			// currentSelection changes only on success. After a failed poll the GUI update leaves
			// the choice box alone.
			lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

			if (lastCmdOkay == true)
			{
				currentSelection = cmd.response.get(0);
			}

		}

		@Override
		public void executeGUIUpdate()
		{
			if (lastCmdOkay == true)
			{
				String selectionLowercase = currentSelection.toLowerCase();

				// search the choiceBox values for a "case insensitive" match
				// case insensitive matching is required or else the choicebox
				// won't update correctly,
				// e.g. if choiceBox contains "Disable" but the device reports "diSable"
				ObservableList<String> values = choiceBox.getItems();
				// With no case-insensitive match, the choice box value is set to null.
				String selection = null;
				for (String value : values)
				{
					String valueLowercase = value.toLowerCase();
					if (valueLowercase.equals(selectionLowercase))
					{
						selection = value;
						break;
					}
				}

				// `selection` will be null if it didn't match anything in choiceBox
				choiceBox.setValue(selection);
			}

			// Completion is signalled after every update, whether the poll succeeded or not.
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			return guiUpdateCompleteProperty;
		}

	}

}
