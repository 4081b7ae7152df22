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
 * Sends a fixed list of device commands, in order, each time the button is pressed. Each command
 * is queued as an interactive entry on the device's data poll.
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
				// One action and one handler serve every command, so each queued entry sends
				// whatever requestedValue holds when the poll runs. The pause keeps the next
				// command from overwriting the value before the poll picks it up.
				for(final String actionCommand : actionCommands)
				{
					action.requestedValue.set(actionCommand);

					deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
					
					try
					{
						Thread.sleep(200); // arbitrary sleep between commands
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		});
		
	}
	
	class ButtonControlAction implements DataPollEntry.DataPollEntryHandler
	{
		private CmdStruct cmd = new CmdStruct();
		
		private boolean lastCmdOkay;
		
		private ButtonControl buttonControl;

		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		
		public ButtonControlAction(ButtonControl buttonControl)
		{
			this.buttonControl = buttonControl;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			// The command is built from requestedValue when the poll runs, not when the button was
			// pressed.
			cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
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
