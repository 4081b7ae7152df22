package application.chartWindow.tabPanes.controls;

import Channels.ChannelInfoRecord;

import IOCommand.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.base.TabContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;

import utils.javafx.QTooltip;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The recording tab's "Record Channels" tree: one item per output channel of the device (for an
 * output whose alternate channel is the selected output mode, the alternate). Unticking a channel
 * disables its recorded channels (same group name) in the chart window; the tree is locked while a
 * stream runs.
 */
public class RecordEnableControl {

	private final VirtualDevice virtualDevice;
	private final TitledPane titledPane = new TitledPane();
	private final CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>("All channels");
	private final TreeView<String> treeView = new TreeView<>(root);
	private final Map<String, Boolean> enabledByChannel = new LinkedHashMap<>();

	public RecordEnableControl(VirtualDevice virtualDevice, int width, ObservableValue<Boolean> isStreamRunning) {
		this.virtualDevice = virtualDevice;
		treeView.setCellFactory(CheckBoxTreeCell.forTreeView());
		treeView.setShowRoot(true);
		treeView.setPrefWidth(width);
		treeView.setPrefHeight(140);
		root.setExpanded(true);
		titledPane.setText("Record Channels");
		titledPane.setAnimated(false);
		titledPane.setContent(treeView);
		isStreamRunning.addListener((obs, was, running) -> treeView.setDisable(running));
		// a new stream's channels start enabled: those of an unticked channel are left out
		Globals.chartWindowClass.getChannelManager().addKnownChannelChangeListener(known -> known.forEach(cir -> {
			if (!isChannelEnabled(cir.getGroup())) cir.setEnabled(false);
		}));
		buildTree();
	}

	public TitledPane getTitledPane() {
		return titledPane;
	}

	public void addToolTips() {
		treeView.setTooltip(new QTooltip("Untick a channel to leave it out of the chart and the recording's view"));
	}

	/** Ticks every channel (the default state). */
	public void initialise() {
		enabledByChannel.replaceAll((k, v) -> true);
		buildTree();
	}

	/** Rebuilds the tree for the device's current output mode. */
	public void buildTree() {
		// a recording's archived device has no supply: nothing to enable
		if (virtualDevice.getSupply() == null)
			return;
		String mode = outputMode();
		List<String> channels = new ArrayList<>();
		// an alternate is streamed in its physical channel's group
		Map<String, String> groups = new HashMap<>();
		for (Channel channel : virtualDevice.getSupply().getSupplyChannels()) {
			String type = "Physical", physical = null;
			for (Param param : channel.getParam()) {
				if (param.getName().equals("Type")) type = param.getValue();
				if (param.getName().equals("PhysicalChannel")) physical = param.getValue();
			}
			String name = channel.getName();
			if ("Alternate".equals(type)) {
				// the alternate takes its physical channel's place when the output mode selects it
				if (name.equalsIgnoreCase(mode) && physical != null) {
					int at = indexOfIgnoreCase(channels, physical);
					if (at >= 0) channels.set(at, name);
					else channels.add(name);
					groups.put(name, physical);
				}
			} else if (indexOfIgnoreCase(channels, name) < 0) {
				channels.add(name);
			}
		}
		root.getChildren().clear();
		for (String name : channels) {
			CheckBoxTreeItem<String> item = new CheckBoxTreeItem<>(name);
			String group = groups.getOrDefault(name, name);
			// added first, so that "All channels" shows its children's ticks
			root.getChildren().add(item);
			item.setSelected(enabledByChannel.getOrDefault(group.toLowerCase(), true));
			item.selectedProperty().addListener((obs, was, now) -> setChannelEnabled(group, now));
			setChannelEnabled(group, item.isSelected());
		}
	}

	public boolean isChannelEnabled(String channel) {
		return enabledByChannel.getOrDefault(channel.toLowerCase(), true);
	}

	private void setChannelEnabled(String channel, boolean enabled) {
		enabledByChannel.put(channel.toLowerCase(), enabled);
		if (Globals.chartWindowClass == null) return;
		for (ChannelInfoRecord cir : Globals.chartWindowClass.getChannelManager().knownChannels()) {
			if (cir.getGroup().equalsIgnoreCase(channel)) cir.setEnabled(enabled);
		}
	}

	private String outputMode() {
		if (!virtualDevice.isDeviceResponding() || !virtualDevice.getIdentity().isPPM()) return "";
		// the Output tab's choice is the mode just chosen: the device gets it after the tree is rebuilt
		for (TabContent content : Globals.chartWindowClass.getTabManager().getTabContents()) {
			String chosen = content instanceof OutputTabPane output ? output.getMasterPowerControl().getOutputMode() : null;
			if (chosen != null) return chosen;
		}
		DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, "CONFig:OUTput:MODE?");
		return response.isSUCCESS ? response.responseString.trim() : "";
	}

	private static int indexOfIgnoreCase(List<String> list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
}
