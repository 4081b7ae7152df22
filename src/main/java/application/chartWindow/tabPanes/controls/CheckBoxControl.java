/*
 * Links a JavaFX CheckBox to a device command: each change of the selection picks the checked or
 * unchecked command string and queues one interactive entry on the device's data poll. The poll
 * side then sends that command and logs the first response line. The listener is added only when
 * the device responds at construction time.
 */
package application.chartWindow.tabPanes.controls;

import IOCommand.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class CheckBoxControl 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CheckBoxControl.class);

	protected final DeviceConnection deviceConnection;
	
	protected CheckBox checkbox;
	
	private String actionCommandChecked;
	
	private String actionCommandUnchecked;
	
	private CheckBoxControlAction action;

	private DataPollEntry actionHandler;

	
	public CheckBoxControl(VirtualDevice virtualDevice, CheckBox checkbox, boolean initialSelected, String actionCommandChecked, String actionCommandUnchecked)
	{
		this.deviceConnection = virtualDevice.getDeviceConnection();
		
		this.checkbox = checkbox;
		// Set before init() adds the listener, so the starting state is shown without sending any
		// command.
		this.checkbox.setSelected(initialSelected);
		
		this.actionCommandChecked = actionCommandChecked;
		this.actionCommandUnchecked = actionCommandUnchecked;
	
		// With no responding device, no listener is added and the box changes only the UI.
		if (virtualDevice.isDeviceResponding() == true)
		{
			init();
		}
	}
	
	public CheckBox getCheckBox()
	{
		return checkbox;
	}

	private void init()
	{
		action = new CheckBoxControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		
		checkbox.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				boolean isSelected = checkbox.isSelected();

				if(isSelected == true)
				{
					// The UI thread writes this and the poll thread reads it, so it is held in an
					// AtomicReference.
					action.requestedValue.set(actionCommandChecked);
				}
				else
				{
					action.requestedValue.set(actionCommandUnchecked);
				}
				
				// The same entry is queued on every change; executePoll reads requestedValue when
				// it runs, so it sends whatever value was set last by then.
				deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);

			}
		});
	}
	
	class CheckBoxControlAction implements DataPollEntry.DataPollEntryHandler
	{		
		CmdStruct cmd = new CmdStruct();

		private CheckBoxControl checkBoxControl;

		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		
		public CheckBoxControlAction(CheckBoxControl checkBoxControl)
		{
			this.checkBoxControl = checkBoxControl;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			
			// An empty response is logged as an empty string instead of reading index 0.
			String res = cmd.response.isEmpty() ? "" : cmd.response.get(0);
			String msg = "Cmd: " + cmd.command + ", Res: " + res;

			String methodName = "CheckBoxControlAction.executePoll()";

			DebugUtil.devDebugMsgln("CheckBoxControlAction.executePoll(); Cmd: " + cmd.command + ", Res: " + res);
			LOGGER.debug(msg);

			
		}

		/**
		 * No UI step follows the send, so the checkbox keeps its state whatever the device
		 * answers.
		 */
		@Override
		public void executeGUIUpdate()
		{	

		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			return null;
		}
		
	}
}
