package application.chartWindow.tabPanes.triggering;

import application.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The window that configures the threshold triggers (Triggering tab, "Configure"). The channels are
 * the device's output channels for the selected output mode; the tab is told the triggers that are
 * on whenever they change.
 */
public class TriggeringTableWindow {

	private final Consumer<List<TriggeringTable.TriggerDetail>> detailsConsumer;
	private final VirtualDevice virtualDevice;
	private final TriggeringTable table;
	private Stage stage;
	private String outputMode = "";

	public TriggeringTableWindow(Consumer<List<TriggeringTable.TriggerDetail>> detailsConsumer, VirtualDevice virtualDevice) {
		this.detailsConsumer = detailsConsumer;
		this.virtualDevice = virtualDevice;
		this.table = new TriggeringTable(virtualDevice);
		table.setOnChange(this::onContentUpdate);
		table.setChannels(channels());
	}

	public TriggeringTable getTable() {
		return table;
	}

	public void show() {
		if (stage == null) {
			Button allOff = new Button("All Off");
			allOff.setOnAction(e -> table.setAllOff());
			Button close = new Button("Close");
			close.setOnAction(e -> stage.hide());
			VBox root = new VBox(10, table.getNode(), new HBox(10, allOff, close));
			root.setPadding(new Insets(10));
			stage = new Stage();
			stage.setTitle("Threshold Triggers");
			stage.getIcons().addAll(Globals.applicationIcons);
			if (Globals.primaryStage != null) stage.initOwner(Globals.primaryStage);
			stage.setScene(new Scene(root));
		}
		stage.show();
		stage.toFront();
	}

	/** Tells the tab the triggers that are on. */
	public void onContentUpdate() {
		detailsConsumer.accept(table.details());
	}

	/** The output mode selects which alternate channel replaces its physical channel. */
	public void setOutputMode(String outputMode) {
		this.outputMode = outputMode == null ? "" : outputMode;
		table.setChannels(channels());
		onContentUpdate();
	}

	public void onSetToDefaultState() {
		table.setAllOff();
		onContentUpdate();
	}

	private List<String> channels() {
		List<String> channels = new ArrayList<>();
		for (Channel channel : virtualDevice.getSupply().getSupplyChannels()) {
			String type = "Physical", physical = null;
			for (Param param : channel.getParam()) {
				if (param.getName().equals("Type")) type = param.getValue();
				if (param.getName().equals("PhysicalChannel")) physical = param.getValue();
			}
			if (!"Alternate".equals(type)) {
				channels.add(channel.getName());
			} else if (channel.getName().equalsIgnoreCase(outputMode) && physical != null) {
				for (int i = 0; i < channels.size(); i++) {
					if (channels.get(i).equalsIgnoreCase(physical)) channels.set(i, channel.getName());
				}
			}
		}
		return channels;
	}
}
