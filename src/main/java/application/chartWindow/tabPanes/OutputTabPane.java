package application.chartWindow.tabPanes;

import IOCommand.DeviceResponseObject;

import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChannelControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.MasterPowerControl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The Output tab: the master power control (output mode, nominal/zero outputs) and one channel
 * control per supply channel of the device's XML (voltage and, where the channel's params say so,
 * pulldown, capacitance and limit). Alternate channels start hidden; the output mode shows the
 * channel it selects.
 */
public class OutputTabPane implements TabContent {

	private static final int CONTROL_WIDTH = 120;

	private final VirtualDevice virtualDevice;
	private final VBox contentVBox = new VBox(5);
	private final Map<String, ChannelControl> channelControls = new LinkedHashMap<>();
	private final MasterPowerControl masterPowerControl;

	public OutputTabPane(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
		contentVBox.setPadding(new Insets(10));
		contentVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");

		List<Channel> supplyChannels = virtualDevice.getSupply().getSupplyChannels();
		for (Channel supplyChannel : supplyChannels) {
			String type = "Physical";
			int nominal = 0, max = 0;
			boolean pulldown = false, capacitance = false, limit = false;
			for (Param param : supplyChannel.getParam()) {
				switch (param.getName()) {
					case "Type" -> type = param.getValue();
					case "NominalVoltage" -> nominal = toInt(param.getValue());
					case "MaxVoltage" -> max = toInt(param.getValue());
					case "OutputPulldown" -> pulldown = Boolean.parseBoolean(param.getValue());
					case "OutputCapacitance" -> capacitance = Boolean.parseBoolean(param.getValue());
					case "OutputLimit" -> limit = Boolean.parseBoolean(param.getValue());
					default -> { }
				}
			}
			if (max <= 0) max = nominal;
			String name = supplyChannel.getName();
			ChannelControl channelControl = new ChannelControl(virtualDevice, name, type, nominal, pulldown, capacitance, limit, max, CONTROL_WIDTH);
			channelControl.setNominalVoltage(nominal);
			channelControl.setMaximumVoltage(max);
			channelControl.addToolTips();
			boolean shown = !"Alternate".equals(type);
			channelControl.setVisible(shown);
			channelControl.setManaged(shown);
			channelControl.visibleProperty().addListener((obs, was, now) -> channelControl.setManaged(now));
			channelControls.put(name, channelControl);
		}

		masterPowerControl = new MasterPowerControl(virtualDevice, channelControls);
		if (masterPowerControl.getTitledPane() != null) {
			contentVBox.getChildren().add(masterPowerControl.getTitledPane());
		}
		contentVBox.getChildren().addAll(channelControls.values());
	}

	// a voltage param in mV: "12000mV", "12000", or in volts "12V"; 0 when it is not a number
	private static int toInt(String value) {
		String v = value.trim();
		try {
			if (v.toLowerCase().endsWith("mv")) return Integer.parseInt(v.substring(0, v.length() - 2).trim());
			if (v.toLowerCase().endsWith("v")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 1).trim()) * 1000);
			return Integer.parseInt(v);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public boolean hasUsableControls() {
		return masterPowerControl.hasUsableControls() || !channelControls.isEmpty();
	}

	public MasterPowerControl getMasterPowerControl() {
		return masterPowerControl;
	}

	public Map<String, ChannelControl> getChannelControls() {
		return channelControls;
	}

	@Override
	public String getName() {
		return "Output";
	}

	@Override
	public Node getContentNode() {
		return contentVBox;
	}

	@Override
	public void onSetToDefaultState() {
		channelControls.values().forEach(control -> control.readFromDevice(virtualDevice));
		// the device's output mode is shown (its pane and record channels follow) without being sent back
		ChoiceBoxControl modeControl = masterPowerControl.getOutputModeChoiceBoxControl();
		DeviceResponseObject mode = ExecuteCommand.executeCommand(virtualDevice, "CONFig:OUTput:MODE?");
		if (modeControl == null || !mode.isSUCCESS) return;
		ChoiceBox<String> modeBox = modeControl.getChoiceBox();
		modeBox.getSelectionModel().selectedItemProperty().removeListener(modeControl);
		modeBox.getItems().stream().filter(item -> item.equalsIgnoreCase(mode.responseString.trim())).findFirst().ifPresent(modeBox::setValue);
		modeBox.getSelectionModel().selectedItemProperty().addListener(modeControl);
	}

	@Override
	public void onTabSelected(boolean selected) {
	}

	@Override
	public void onControlsDisable(EnableType enableType, boolean disabled) {
	}

	@Override
	public void disableAll() {
		contentVBox.setDisable(true);
	}

	@Override
	public void shutdown() {
		if (virtualDevice.isDeviceResponding() && virtualDevice.getVirtualDeviceState() != null) {
			virtualDevice.getVirtualDeviceState().removeListener(masterPowerControl);
		}
	}
}
