package application.chartWindow.tabPanes.triggering;

import IOCommand.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The threshold triggers of a device's channels: per channel a polarity (OFF, RISING, FALLING) and
 * a level. Each change is sent to the device ("trig:&lt;channel&gt;:polarity &lt;p&gt;",
 * "trig:&lt;channel&gt;:level &lt;value&gt;"); the current settings are read with the same
 * commands followed by "?".
 */
public class TriggeringTable {

	public static final String OFF = "OFF";
	static final List<String> POLARITIES = List.of(OFF, "RISING", "FALLING");

	/** One configured trigger: its channel, polarity and level as the device takes them. */
	public record TriggerDetail(String channel, String polarity, String level) {}

	private final VirtualDevice virtualDevice;
	private final GridPane grid = new GridPane();
	private final List<Row> rows = new ArrayList<>();
	private Runnable onChange = () -> { };

	public TriggeringTable(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
		grid.setHgap(10);
		grid.setVgap(5);
	}

	public GridPane getNode() {
		return grid;
	}

	public void setOnChange(Runnable onChange) {
		this.onChange = onChange;
	}

	/** Shows these channels, with the settings read from the device. */
	public void setChannels(List<String> channels) {
		rows.clear();
		grid.getChildren().clear();
		grid.addRow(0, bold("Channel"), bold("Polarity"), bold("Level"));
		int r = 1;
		for (String channel : channels) {
			Row row = new Row(channel);
			rows.add(row);
			grid.addRow(r++, new Label(channel), row.polarity, row.level);
		}
	}

	/** Sets the channel's trigger on the device; the table shows what the device then reports. */
	public boolean apply(String channel, String polarity, String level) {
		boolean ok = send("trig:" + channel + ":polarity " + polarity);
		if (!OFF.equals(polarity) && level != null && !level.isBlank()) {
			ok &= send("trig:" + channel + ":level " + level.trim());
		}
		for (Row row : rows) {
			if (row.channel.equalsIgnoreCase(channel)) row.read();
		}
		onChange.run();
		return ok;
	}

	/** Every channel's trigger off. */
	public void setAllOff() {
		for (Row row : rows) apply(row.channel, OFF, null);
	}

	/** The channels whose trigger is on. */
	public List<TriggerDetail> details() {
		List<TriggerDetail> details = new ArrayList<>();
		for (Row row : rows) {
			String polarity = row.polarity.getValue();
			if (polarity != null && !OFF.equals(polarity)) {
				details.add(new TriggerDetail(row.channel, polarity, row.level.getText().trim()));
			}
		}
		return details;
	}

	private boolean send(String command) {
		if (!virtualDevice.isDeviceResponding()) return false;
		DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
		return response.isSUCCESS || response.isOK;
	}

	private String query(String command) {
		if (!virtualDevice.isDeviceResponding()) return null;
		DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
		return response.isSUCCESS ? response.responseString.trim() : null;
	}

	private static Label bold(String text) {
		Label label = new Label(text);
		label.setStyle("-fx-font-weight: bold;");
		return label;
	}

	private class Row {
		final String channel;
		final ChoiceBox<String> polarity = new ChoiceBox<>(FXCollections.observableArrayList(POLARITIES));
		final TextField level = new TextField();
		private boolean reading = false;

		Row(String channel) {
			this.channel = channel;
			level.setPrefColumnCount(6);
			read();
			polarity.valueProperty().addListener((obs, was, now) -> {
				if (!reading && now != null) apply(channel, now, level.getText());
			});
			level.setOnAction(e -> apply(channel, polarity.getValue() == null ? OFF : polarity.getValue(), level.getText()));
		}

		void read() {
			reading = true;
			String p = query("trig:" + channel + ":polarity?");
			String l = query("trig:" + channel + ":level?");
			polarity.setValue(p == null ? OFF : POLARITIES.stream().filter(x -> x.equalsIgnoreCase(p)).findFirst().orElse(OFF));
			if (l != null) level.setText(l);
			reading = false;
		}
	}
}
