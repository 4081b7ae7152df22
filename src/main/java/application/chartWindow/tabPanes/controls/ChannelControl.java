package application.chartWindow.tabPanes.controls;

import IOCommand.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import com.elsano.qc.utils.Utilities;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import zenteRix.virtualDevice.VirtualDevice;

import utils.javafx.QTooltip;

/**
 * Titled pane for one output channel. It always has a voltage spinner; the pulldown, capacitance
 * and limit controls are added only when their constructor flags are true. Every device command is
 * built from the channel name.
 */
public class ChannelControl extends TitledPane
{

	protected VBox anchorPaneVBox;

	protected Label outputVoltageLabel;

	protected SpinnerControl outputVoltageSpinner;

	protected CheckBoxControl outputPulldownCheckbox;

	protected CheckBoxControl outputCapacitaneCheckbox;

	protected Label outputLimitLabel;

	protected SpinnerControl outputLimitSpinner;

	private String channel;

	private String channelType;

	private int nominalVoltage;

	private int maximumVoltage;

	public ChannelControl(VirtualDevice virtualDevice, String channel, String channelType, int opVoltageValue,
			boolean outputPullDown, boolean outputCapacitance, boolean outputVoltageLimit, int opLimitValue,
			int tfWidths)
	{
		this.channel = channel;
		this.channelType = channelType;

		setAnimated(false);
		setText(channel.toUpperCase() + " Channel Control");

		anchorPaneVBox = new VBox();
		anchorPaneVBox.setSpacing(5);
		anchorPaneVBox.setPadding(new Insets(10, 10, 10, 10));
		setContent(anchorPaneVBox);

		//
		// Output voltage
		//
		outputVoltageLabel = new Label("Output Voltage (mV)");
		anchorPaneVBox.getChildren().add(outputVoltageLabel);

		@SuppressWarnings(
		{ "unchecked", "rawtypes" })
		Spinner<Integer> opVoltSpinner = new Spinner();
		opVoltSpinner.setEditable(true);
		opVoltSpinner.setMaxWidth(tfWidths);
		opVoltSpinner.setPrefWidth(tfWidths);

		// The voltage range is 0 to opLimitValue in 100 mV steps, starting at opVoltageValue. For
		// example, a limit of 5000 and a value of 3300 give a 0-5000 range starting at 3300.
		opVoltSpinner.setValueFactory(
				new SpinnerValueFactory.IntegerSpinnerValueFactory(0, opLimitValue, opVoltageValue, 100));

		String pollCommand_Voltage = pollCommand_Voltage();
		String actionCommand_Voltage = actionCommand_Voltage();
		boolean isOPEditable = true;
		// The voltage spinner never polls the device; its changes only go out as actions.
		boolean isPollEnabled = false;
		boolean isActionEnabled = true;
		outputVoltageSpinner = new SpinnerControl(virtualDevice, opVoltSpinner, opVoltageValue, isOPEditable,
				pollCommand_Voltage, actionCommand_Voltage, isPollEnabled, isActionEnabled);

		anchorPaneVBox.getChildren().add(outputVoltageSpinner.spinner);

		//
		// Output Pulldown
		//
		if (outputPullDown == true)
		{
			CheckBox pulldowncb = new CheckBox("Output Pulldown");

			String checkedCommand_Pulldown = checkedCommand_Pulldown();
			String uncheckedCommand_Pulldown = uncheckedCommand_Pulldown();
			boolean initiallySelected;

			initiallySelected = false;
			// The pulldown state is read from the device once, here. It stays unchecked if the
			// device is not responding, the query fails, or the reply is anything other than "on"
			// (any case).
			if (virtualDevice.isDeviceResponding() == true)
			{
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, queryCommand_Pulldown());			
				if(devResObj.isSUCCESS==true)
				{
					String pulldownState = devResObj.responseString;	
					if ((pulldownState.equalsIgnoreCase("on")))
					{
						initiallySelected = true;
					}
				}
				
			}

			// The pulldown checkbox sends checkedCommand_Pulldown when checked and
			// uncheckedCommand_Pulldown when unchecked.
			outputPulldownCheckbox = new CheckBoxControl(virtualDevice, pulldowncb, initiallySelected,
					checkedCommand_Pulldown, uncheckedCommand_Pulldown);

			anchorPaneVBox.getChildren().add(outputPulldownCheckbox.checkbox);

		}

		//
		// Output Capacitance
		//
		if (outputCapacitance == true)
		{
			CheckBox capcb = new CheckBox("Output Capacitance");

			String checkedCommand_Cap = checkedCommand_Cap();
			String uncheckedCommand_Cap = uncheckedCommand_Cap();

			// The capacitance checkbox always starts checked; the device is not queried for it.
			outputCapacitaneCheckbox = new CheckBoxControl(virtualDevice, capcb, true, checkedCommand_Cap,
					uncheckedCommand_Cap);

			anchorPaneVBox.getChildren().add(outputCapacitaneCheckbox.checkbox);

		}

		//
		// Output Voltage Limit
		//
		if (outputVoltageLimit == true)
		{
			outputLimitLabel = new Label("Output Limit (mV)");
			anchorPaneVBox.getChildren().add(outputLimitLabel);

			@SuppressWarnings(
			{ "unchecked", "rawtypes" })
			Spinner<Integer> opLimitSpinner = new Spinner();
			opLimitSpinner.setEditable(true);
			opLimitSpinner.setMaxWidth(tfWidths);
			opLimitSpinner.setPrefWidth(tfWidths);

			// The limit spinner shares the 0 to opLimitValue range and starts at its maximum.
			opLimitSpinner.setValueFactory(
					new SpinnerValueFactory.IntegerSpinnerValueFactory(0, opLimitValue, opLimitValue, 100));

			String pollCommand_Limit = pollCommand_Limit();
			String actionCommand_Limit = actionCommand_Limit();
			boolean isLimitEditable = true;
			// Reuses the voltage spinner's flags, so polling is off and actions are on here too.
			outputLimitSpinner = new SpinnerControl(virtualDevice, opLimitSpinner, opLimitValue, isLimitEditable,
					pollCommand_Limit, actionCommand_Limit, isPollEnabled, isActionEnabled);

			anchorPaneVBox.getChildren().add(outputLimitSpinner.spinner);

			// The listener is added only when the device responds. Otherwise, changing the limit
			// does not constrain the voltage spinner.
			if (virtualDevice.isDeviceResponding() == true)
			{
				//
				// Listeners
				//
				outputLimitSpinner.spinner.valueProperty().addListener((observable, oldValue, newValue) ->
				{
					// we have changed the output limit value
					// we need to ensure that operating voltage does not
					// exceed limit
					int newLimitValue = newValue.intValue();

					// get current operating voltage value
					int currentValue = (int) outputVoltageSpinner.spinner.getValueFactory().getValue();

					// if operating voltage exceeds new limit value then set to new limit value
					if (currentValue > newLimitValue)
					{
						// Lowering the limit pulls the voltage down to it and caps the voltage
						// spinner at the new limit. Raising the limit widens the range but leaves
						// the voltage unchanged.
						outputVoltageSpinner.spinner.getValueFactory().setValue(newLimitValue);
					}

					// set operating voltage spinner maximum value to new limit value
					((SpinnerValueFactory.IntegerSpinnerValueFactory) outputVoltageSpinner.spinner.getValueFactory())
							.setMax(newLimitValue);
				});
			}

		}
	}

	// Poll command for Voltage
	public String pollCommand_Voltage()
	{
		// Commands are built from channel when called. Controls created in the constructor keep
		// the strings they were given then.
		return "sig:" + channel + ":volt?";
	}

	// Action command for Voltage
	private String actionCommand_Voltage()
	{
		return "sig:" + channel + ":volt";
	}

	// Command sent when the Pulldown Checkbox is checked
	private String checkedCommand_Pulldown()
	{
		return "CONFig:OUTput:" + channel + ":PULLdown on";
	}

	// Command sent when the pulldown Checkbox is unchecked
	private String uncheckedCommand_Pulldown()
	{
		return "CONFig:OUTput:" + channel + ":PULLdown off";
	}

	// Query command for pulldown Checkbox
	private String queryCommand_Pulldown()
	{
		return "CONFig:OUTput:" + channel + ":PULLdown?";
	}

	// Command sent when the Capacitance Checkbox is checked
	private String checkedCommand_Cap()
	{
		return "CONFig:OUTput:" + channel + ":CAPacitance on";
	}

	// Command sent when the Capacitance Checkbox is unchecked
	private String uncheckedCommand_Cap()
	{
		return "CONFig:OUTput:" + channel + ":CAPacitance off";
	}

	// Poll command for Limit
	public String pollCommand_Limit()
	{
		return "CONFig:OUTput:LIMit:" + channel + ":VOLTage?";
	}

	// Action command for Limit
	private String actionCommand_Limit()
	{
		return "CONFig:OUTput:LIMit:" + channel + ":VOLTage";
	}

	/**
	 * @return the channel
	 */
	public String getChannel()
	{
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public void setChannel(String channel)
	{
		// Affects only commands built after this call. Existing controls keep their commands, and
		// the pane title is not updated.
		this.channel = channel;
	}

	/**
	 * @return the channelType
	 */
	public String getChannelType()
	{
		return channelType;
	}

	/**
	 * @param channelType the channelType to set
	 */
	public void setChannelType(String channelType)
	{
		this.channelType = channelType;
	}

	/**
	 * @return the nominalVoltage
	 */
	public int getNominalVoltage()
	{
		return nominalVoltage;
	}

	/**
	 * @param nominalVoltage the nominalVoltage to set
	 */
	public void setNominalVoltage(int nominalVoltage)
	{
		this.nominalVoltage = nominalVoltage;
	}

	/**
	 * @param maximumVoltage the maximumVoltage to set
	 */
	public void setMaximumVoltage(int maximumVoltage)
	{
		this.maximumVoltage = maximumVoltage;
	}

	/**
	 * nominalVoltage is 0 until setNominalVoltage is called.
	 */
	public void setOutputVoltageToNominal(boolean uiUpdateOnly)
	{
		setOutputVoltage(nominalVoltage, uiUpdateOnly);
	}

	public void setOutputVoltageToZero(boolean uiUpdateOnly)
	{
		setOutputVoltage(0, uiUpdateOnly);
	}

	/**
	 * Needs the limit control, which exists only when outputVoltageLimit was true; otherwise
	 * outputLimitSpinner is null. maximumVoltage is 0 until set.
	 */
	public void setOutputVoltageToMaximum(boolean uiUpdateOnly)
	{
		boolean isActionEnabledOld = outputLimitSpinner.isActionEnabled();

		// Are we flagged to update UI only?
		// Then temporarily disable action handling 
		if (uiUpdateOnly == true)
		{
			// disable action handling, so that device and labels are not updated
			
			outputLimitSpinner.setActionEnabled(false);
		}

		outputLimitSpinner.spinner.getValueFactory().setValue(maximumVoltage);
		
		if (uiUpdateOnly == true)
		{
			// re-enable action handling
			
			outputLimitSpinner.setActionEnabled(isActionEnabledOld);
		}

	}

	public void setOutputVoltage(int voltage, boolean uiUpdateOnly)
	{
		// The saved flag is restored afterwards, so a UI-only update leaves action handling as it
		// was, including when it was already off.
		boolean isActionEnabledOld = outputVoltageSpinner.isActionEnabled();

		// Are we flagged to update UI only?
		// Then temporarily disable action handling 
		if (uiUpdateOnly == true)
		{
			// disable action handling, so that device and labels are not updated
			
			outputVoltageSpinner.setActionEnabled(false);
		}
		
		outputVoltageSpinner.spinner.getValueFactory().setValue(voltage);
		
		if (uiUpdateOnly == true)
		{
			// re-enable action handling
			
			outputVoltageSpinner.setActionEnabled(isActionEnabledOld);
		}

	}

	/**
	 * Shows the device's limit and voltage (after a reset or an output-mode switch) without sending
	 * them back, and tells the other views (the patterns preview) as a value sent does; a query that
	 * fails leaves its spinner as it is.
	 */
	public void readFromDevice(VirtualDevice virtualDevice)
	{
		Integer limit = outputLimitSpinner == null ? null : Utilities.toInteger(ExecuteCommand.executeCommand(virtualDevice, pollCommand_Limit()).responseString);
		if (limit != null)
		{
			outputLimitSpinner.setValueNoAction(limit);
			virtualDevice.getVirtualDeviceState().setDeviceStateProperty(outputLimitSpinner, pollCommand_Limit(), limit.toString());
		}
		Integer voltage = Utilities.toInteger(ExecuteCommand.executeCommand(virtualDevice, pollCommand_Voltage()).responseString);
		if (voltage != null)
		{
			setOutputVoltage(voltage, true);
			virtualDevice.getVirtualDeviceState().setDeviceStateProperty(outputVoltageSpinner, pollCommand_Voltage(), voltage.toString());
		}
	}

	public SpinnerControl getOutputVoltageSpinner()
	{
		return outputVoltageSpinner;
	}

	public SpinnerControl getOutputLimitSpinner()
	{
		return outputLimitSpinner;
	}

	/**
	 * Adds tooltips to items
	 */
	public void addToolTips()
	{
		// Only controls that were created get tooltips.
		if (outputPulldownCheckbox != null)
		{
			outputPulldownCheckbox.checkbox.setTooltip(new QTooltip("Enable output pull down"));

		}

		if (outputCapacitaneCheckbox != null)
		{
			outputCapacitaneCheckbox.checkbox.setTooltip(new QTooltip("Enable output capacitance"));

		}
	}
	
	/**
	 * Checking a checkbox here sends its checked command whenever its listener was installed,
	 * which happens only when the device responded at construction.
	 */
	public void setToDefaultState(int opVoltageValue, int opLimitValue)
	{
		outputVoltageSpinner.setValue(opVoltageValue);
		
		if(outputPulldownCheckbox != null)
		{
			outputPulldownCheckbox.getCheckBox().setSelected(true);
		}
		
		if(outputCapacitaneCheckbox != null)
		{
			outputCapacitaneCheckbox.getCheckBox().setSelected(true);
		}
		
		
		if(outputLimitSpinner != null)
		{
			outputLimitSpinner.setValue(opLimitValue);
		}
	}

}
