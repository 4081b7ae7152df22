package application.chartWindow.tabPanes.controls;

import IOCommand.CmdStruct;
import IOCommand.CmdStructUtilities;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * Sends a fixed list of device commands, in order, each time the button is pressed. The list is
 * queued as one interactive entry on the device's data poll.
 */
public class ButtonControl
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ButtonControl.class);

	protected final DeviceConnection deviceConnection;
	
	private final Button button;

	private List<String> actionCommands;
	
	private ButtonControlAction action;

	private DataPollEntry actionHandler;

	
	public ButtonControl(VirtualDevice virtualDevice, Button button, List<String> actionCommands)
	{
		this.deviceConnection = virtualDevice.getDeviceConnection();
		
		this.button = button;
		this.actionCommands = actionCommands;
		
		init();
	}
	
	/**
	 * Sets multiple commands to be issued when clicking the button
	 */
	public void setActionCommands(List<String> actionCommands)
	{
		// Takes effect on the next press, because the list is read when the button fires. An empty
		// list sends nothing.
		this.actionCommands = actionCommands;
	}

	private void init()
	{
		action = new ButtonControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		
		button.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// The whole list is queued as one entry, which sends the commands in order on the
				// poll thread, so none is lost to a slow poll and the UI thread does not wait.
				action.requestedValue.set(actionCommands);

				deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
			}
		});
		
	}
	
	class ButtonControlAction implements DataPollEntry.DataPollEntryHandler
	{
		private CmdStruct cmd = new CmdStruct();
		
		private boolean lastCmdOkay;
		
		private ButtonControl buttonControl;

		protected AtomicReference<List<String>> requestedValue = new AtomicReference<List<String>>();
		
		public ButtonControlAction(ButtonControl buttonControl)
		{
			this.buttonControl = buttonControl;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			// Sends the list of the latest press, in order.
			for (String requestedCommand : requestedValue.get())
			{
				cmd.command = deviceConnection.makeDeviceCmdString(requestedCommand);
				cmd.response.clear();
				deviceCommandInterface.executeCommand(cmd);
			
				// Check the response
				if (CmdStructUtilities.isTwoLineResponseOK(cmd) == true)
				{
					lastCmdOkay = true;
				}
				else
				{
					lastCmdOkay = false;
				}
			
				// Only the first response line is logged, and only when there is at least one.
				if ((cmd.response.isEmpty() == false)){
					String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
					DebugUtil.devDebugMsgln(msg);
					LOGGER.debug(msg);
				}
			}
		}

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
