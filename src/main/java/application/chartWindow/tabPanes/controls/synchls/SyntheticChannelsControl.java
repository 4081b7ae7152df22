package application.chartWindow.tabPanes.controls.synchls;

import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannelEntry;

import deviceUI.DeviceConfigurationArchive;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The synthetic channels of a recording (PAM devices): channels computed from the fixture's
 * measured channels, by default the power of each physical channel (voltage x current). Each can be
 * switched on or off, except while a stream runs. Listeners (the device's recording configuration,
 * the record configuration view) are told the entries whenever they change.
 */
public class SyntheticChannelsControl {

	private final TitledPane titledPane = new TitledPane();
	private final TableView<SyntheticChannelEntry> table = new TableView<>();
	private final ObservableList<SyntheticChannelEntry> entries = FXCollections.observableArrayList();
	private final List<SyntheticChannelListener> listeners = new CopyOnWriteArrayList<>();
	private VirtualDevice virtualDevice;

	public SyntheticChannelsControl(VirtualDevice virtualDevice, boolean editable, ObservableValue<Boolean> isStreamRunning) {
		this.virtualDevice = virtualDevice;

		TableColumn<SyntheticChannelEntry, Boolean> enabledColumn = new TableColumn<>("On");
		enabledColumn.setCellValueFactory(cell -> {
			SimpleBooleanProperty property = new SimpleBooleanProperty(cell.getValue().enabled);
			property.addListener((obs, was, now) -> {
				cell.getValue().enabled = now;
				fireSyntheticChannelEntryEvent();
			});
			return property;
		});
		enabledColumn.setCellFactory(CheckBoxTableCell.forTableColumn(enabledColumn));
		enabledColumn.setEditable(editable);
		TableColumn<SyntheticChannelEntry, String> nameColumn = new TableColumn<>("Channel");
		nameColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().name));
		TableColumn<SyntheticChannelEntry, String> expressionColumn = new TableColumn<>("Expression");
		expressionColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().expression));
		TableColumn<SyntheticChannelEntry, String> unitsColumn = new TableColumn<>("Units");
		unitsColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().units));
		table.getColumns().addAll(List.of(enabledColumn, nameColumn, expressionColumn, unitsColumn));
		table.setItems(entries);
		table.setEditable(editable);
		table.setPrefHeight(150);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

		titledPane.setText("Synthetic Channels");
		titledPane.setAnimated(false);
		titledPane.setContent(table);
		isStreamRunning.addListener((obs, was, running) -> table.setDisable(running));
	}

	public TitledPane getTitledPane() {
		return titledPane;
	}

	public void setVirtualDevice(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public List<SyntheticChannelEntry> getEntries() {
		return new ArrayList<>(entries);
	}

	/** Replaces the entries (e.g. with those saved in a recording) and tells the listeners. */
	public void setEntries(List<SyntheticChannelEntry> newEntries) {
		entries.setAll(newEntries);
		fireSyntheticChannelEntryEvent();
	}

	/** Sets the default entries: the power of each physical fixture channel, all on. */
	public void loadDefaultFunctionChannels() {
		List<SyntheticChannelEntry> defaults = new ArrayList<>();
		Fixture fixture = virtualDevice == null ? null : virtualDevice.getFixture();
		if (fixture != null) {
			for (FixtureGroup group : fixture.getFixtureGroups().getFixtureGroups()) {
				for (FixtureChannel channel : fixture.getFixtureChannels().groupFixtureChannels(group.getNumber())) {
					// a physical channel has a current and a voltage fixture channel: one power entry each
					if (!"Current".equals(channel.type)) continue;
					defaults.add(new SyntheticChannelEntry(channel.name + " Power", channel.typeToChannelGroup(),
							channel.name + "_V * " + channel.name + "_I", "W", true));
				}
			}
		}
		setEntries(defaults);
	}

	public void addListener(SyntheticChannelListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/** The device's recording configuration keeps the entries, so they are saved with a recording. */
	public void addListener(DeviceConfigurationArchive deviceConfiguration) {
		addListener(new ArchiveListener(deviceConfiguration));
	}

	public void fireSyntheticChannelEntryEvent() {
		List<SyntheticChannelEntry> current = getEntries();
		listeners.forEach(l -> l.syntheticChannelsChanged(current));
	}

	private record ArchiveListener(DeviceConfigurationArchive archive) implements SyntheticChannelListener {
		@Override
		public void syntheticChannelsChanged(List<SyntheticChannelEntry> entries) {
			if (archive.getRecordingConfiguration() != null) {
				archive.getRecordingConfiguration().setSyntheticChannels(entries);
			}
		}
	}
}
