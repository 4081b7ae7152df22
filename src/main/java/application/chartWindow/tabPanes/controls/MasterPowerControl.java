/*
 * Builds the "Master Power Control" panel for a device whose identity reports PPM: an output-mode
 * choice box plus Nominal and Zero buttons that write voltage commands to the device. The
 * constructor first reads output modes from the device's supply definition, then builds the UI,
 * then fills the choice box with those modes. Changing the mode hides the previous channel
 * control, shows the new one, and updates the recording, pattern and triggering tabs. When the
 * device responds, the object also listens to device state changes, fixture changes and device
 * properties, so a mode reported by the device can fill an empty choice box.
 */
package application.chartWindow.tabPanes.controls;

import application.Globals;
import application.chartWindow.tabPanes.PatternTables;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.Supply;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import utils.listeners.QChangeListener;

public class MasterPowerControl implements VirtualDeviceStateChange {
	protected TitledPane titledPane;
	protected VBox anchorPaneVBox;

	protected Label outputModeLabel;
	protected ChoiceBox<String> outputModeCB;
	protected Label outputControlLabel;
	protected ChoiceBoxControl outputModeChoiceBoxControl;

	protected Button nominalOutputsBtn;
	protected Button zeroOutputsBtn;
	protected ButtonControl nominalButtonControl;
	protected ButtonControl zeroButtonControl;

	private final VirtualDevice virtualDevice;
	private final Map<String, ChannelControl> channelControls;

	/**
	 * Filled by readXMLDeviceDefinition; if the supply has no matching features it keeps its
	 * defaults of false and an empty mode list.
	 */
	private DeviceSupplyConfig deviceSupplyConfig;
	/**
	 * Set to true only at the end of the PPM branch of build, so it stays false for any other
	 * device, where no controls were created.
	 */
	private boolean usableControls = false;

	public MasterPowerControl(VirtualDevice virtualDevice, Map<String, ChannelControl> channelControls) {
		this.virtualDevice = virtualDevice;
		this.channelControls = channelControls;

		// deviceSupplyConfig must be read before the loop below iterates its outputModes, and
		// build must run first so that outputModeCB exists.
		readXMLDeviceDefinition();
		build(virtualDevice);

		// configure the output config
		for (String outputMode : deviceSupplyConfig.outputModes) {
			outputModeCB.getItems().add(outputMode);
		}

		// Listeners are registered only for a responding device, matching build, which enables
		// actions and handlers only in that case.
		if (virtualDevice.isDeviceResponding()) {
			virtualDevice.getVirtualDeviceState().addListener(this);
			addListeners();
		}
	}

	private void addListeners() {
		Fixture fixture = virtualDevice.getFixture();
		// A device without a fixture gets only the device-properties listener.
		if (fixture != null) {
			FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
			fixture.addListener(fixtureChangeHandler);
		}

		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		virtualDevice.getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
	}

	/**
	 * Scans every supply feature. A "PowerControl" feature supplies the OutputModeCheck flag:
	 * Boolean.parseBoolean gives true only for "true" in any letter case, and false for anything
	 * else, null included. An "OutputModeSwitch" feature counts only when it has exactly one
	 * ParamList and that list is named "Modes". Its values are appended in order, so two such
	 * features would both add their modes.
	 */
	private void readXMLDeviceDefinition() {
		deviceSupplyConfig = new DeviceSupplyConfig();

		Supply supply = virtualDevice.getSupply();
		List<Feature> features = supply.getFeatures();
		for (Feature feature : features) {
			if (feature.getName().equals("PowerControl")) {
				List<Param> params = feature.getParam();
				for (Param param : params) {
					if (param.getName().equals("OutputModeCheck")) {
						deviceSupplyConfig.outputModeCheck = Boolean.parseBoolean(param.getValue());
					}
				}
			}
			if (feature.getName().equals("OutputModeSwitch")) {
				List<ParamList> paramListList = feature.getParamList();
				if (paramListList.size() == 1) {
					ParamList paramList = paramListList.getFirst();
					String name = paramList.getName();
					if (name.equals("Modes")) {
						List<String> values = paramList.getValueList();
						deviceSupplyConfig.outputModes.addAll(values);
					}
				}
			}
		}
	}

	/**
	 * For a non-PPM device nothing is created, and the UI fields, titledPane included, stay null.
	 */
	private void build(VirtualDevice virtualDevice) {
		if (virtualDevice.getIdentity().isPPM()) {
			titledPane = new TitledPane();
			titledPane.setAnimated(false);
			titledPane.setText("Master Power Control");

			anchorPaneVBox = new VBox();
			anchorPaneVBox.setSpacing(5);
			anchorPaneVBox.setPadding(new Insets(10));

			titledPane.setContent(anchorPaneVBox);

			outputModeLabel = new Label("Output Mode");

			outputModeCB = new ChoiceBox<>();

			int nodeWidth_WideNode = 100;

			outputModeCB.setPrefWidth(nodeWidth_WideNode);
			outputModeCB.setMaxWidth(nodeWidth_WideNode);
			boolean populateIfInitiallyEmpty = false;

			// A new, empty ChoiceBox has a null value, so the control starts with no initial
			// selection. It reads the mode with the query command and sets it with the other
			// command.
			outputModeChoiceBoxControl = new ChoiceBoxControl
					(virtualDevice,
							outputModeCB,
							outputModeCB.getValue(),
							"CONFig:OUTput:MODE?",
							"CONFig:OUTput:MODE");
			// Alerts stay off until the listener below sees a change from one real mode to
			// another.
			outputModeChoiceBoxControl.setShowUserAlert(false);
			outputModeChoiceBoxControl.setActionEnabled(virtualDevice.isDeviceResponding());

			if (virtualDevice.isDeviceResponding()) {
				outputModeCB.getSelectionModel().selectedItemProperty().addListener(
						(observableValue, oldSelection, newSelection) -> {
							// The first selection, with old null (for example one filled in from a
							// device report), leaves alerts off; only a later user-visible switch
							// between two modes turns them on.
							if (oldSelection != null && newSelection != null) {
								outputModeChoiceBoxControl.setShowUserAlert(true);
							}

							// note: I am not sure the two pieces of code may not do the same thing and one or the other may not be required. I am not sure I have worked out what they achieve yet.
							updateChannelTables(oldSelection, newSelection);

							RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
							recordingTabPane.getRecordEnableControl().buildTree();

							PatternsTabPane patternsTabPane = Globals.chartWindowClass.getTabManager().patternsTabPane();
							// On the first selection, the table keyed by the new mode is retitled;
							// failing that, the table whose alternate channel matches is retitled
							// as an alias. On a switch such as old "5V" to new "3V3", the table
							// keyed by "5V" is retitled and aliased if its alternate channel is
							// "3V3". Otherwise the table keyed by "3V3" is retitled with alias
							// cleared.
							if (patternsTabPane != null && newSelection != null) {
								PatternTables patternTables = patternsTabPane.getPatternTables();
								if (oldSelection == null) {
									Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
									PatternTableControl patternTableControl = patternTablesMap.get(newSelection);
									if (patternTableControl == null) {
										// no table for this channel directly, so look for one that has it as its alternate channel
										for (Map.Entry<String, PatternTableControl> entry : patternTablesMap.entrySet()) {
											PatternTableControl patTableControl = entry.getValue();
											String alternateChannel = patTableControl.getAlternateChannel();
											if (alternateChannel.equalsIgnoreCase(newSelection)) {
												patTableControl.setTitledPaneChannel(newSelection);
												patTableControl.setAlias(true);
												break;
											}
										}
									} else {
										patternTableControl.setTitledPaneChannel(newSelection);
									}
								} else {
									if (!oldSelection.equals(newSelection)) {
										Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
										PatternTableControl patternTableControl = patternTablesMap.get(oldSelection);
										if (patternTableControl != null) {
											if (patternTableControl.getAlternateChannel().equals(newSelection)) {
												patternTableControl.setTitledPaneChannel(newSelection);
												patternTableControl.setAlias(true);
											}
										} else {
											patternTableControl = patternTablesMap.get(newSelection);
											patternTableControl.setTitledPaneChannel(newSelection);
											patternTableControl.setAlias(false);
										}
									}
								}
							}

							TriggeringTabPane triggerTabPane = Globals.chartWindowClass.getTabManager().triggeringTabPane();
							if (triggerTabPane != null) {
								if (newSelection != null) {
									triggerTabPane.setOutputMode(newSelection);
								}
							}

							// This runs after updateChannelTables has changed visibility, so the
							// rebuilt Nominal command list holds only the channel now shown, for
							// example "SIGNAL:5V:VOLTAGE " followed by that channel's nominal
							// voltage.
							List<String> newNominalOutputs = new ArrayList<>();
							for (Map.Entry<String, ChannelControl> entry : channelControls.entrySet()) {
								String channelName = entry.getKey();
								ChannelControl channelControl = entry.getValue();
								if (channelControl.isVisible()) {
									String cmd = "SIGNAL:" + channelName + ":VOLTAGE " + channelControl.getNominalVoltage();
									newNominalOutputs.add(cmd);
								}
							}
							nominalButtonControl.setActionCommands(newNominalOutputs);
						});
			}

			outputControlLabel = new Label("Output Control");

			// Initial command lists for the buttons, one per rail in millivolts (3V3 at 3300, as
			// the "0mV" tooltip implies). For nominal outputs this list is replaced each time the
			// output mode changes.
			List<String> nominalOutputs = new ArrayList<>();
			nominalOutputs.add("SIGNAL:3V3:VOLTAGE 3300");
			nominalOutputs.add("SIGNAL:5V:VOLTAGE 5000");
			nominalOutputs.add("SIGNAL:12V:VOLTAGE 12000");

			List<String> zeroOutputs = new ArrayList<>();
			zeroOutputs.add("SIGNAL:3V3:VOLTAGE 0");
			zeroOutputs.add("SIGNAL:5V:VOLTAGE 0");
			zeroOutputs.add("SIGNAL:12V:VOLTAGE 0");

			nominalOutputsBtn = new Button("Nominal\nOutputs");
			nominalOutputsBtn.setTextAlignment(TextAlignment.CENTER);
			nominalButtonControl = new ButtonControl(virtualDevice, nominalOutputsBtn, nominalOutputs);

			zeroOutputsBtn = new Button("Zero\nOutputs");
			zeroOutputsBtn.setTextAlignment(TextAlignment.CENTER);
			zeroButtonControl = new ButtonControl(virtualDevice, zeroOutputsBtn, zeroOutputs);

			if (virtualDevice.isDeviceResponding()) {
				nominalOutputsBtn.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent e) {
						// Only visible channels are changed. Each one updates its GUI and records
						// the nominal value under its "sig:<channel>:volt?" state key, so later
						// state updates start from a known value.
						for (Map.Entry<String, ChannelControl> entry : channelControls.entrySet()) {
							ChannelControl channelControl = entry.getValue();
							if (channelControl.isVisible()) {
								channelControl.setOutputVoltageToNominal(true);

								// As well as updating the GUI, we may need to put the device into a known state
								// so that the asynchronous updates work.
								virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "sig:" + channelControl.getChannel() + ":volt?", Integer.toString(channelControl.getNominalVoltage()));
							}
						}
					}
				});

				zeroOutputsBtn.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent e) {
						for (Map.Entry<String, ChannelControl> entry : channelControls.entrySet()) {
							ChannelControl channelControl = entry.getValue();
							// Mirrors the nominal handler but writes "0" to each visible channel's
							// voltage state key.
							if (channelControl.isVisible()) {
								channelControl.setOutputVoltageToZero(true);

								// As well as updating the GUI, we may need to put the device into a known state
								// so that the asynchronous updates work.
								virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "sig:" + channelControl.getChannel() + ":volt?", "0");
							}
						}
					}
				});
			}

			HBox outputControlHBox = new HBox();
			outputControlHBox.setSpacing(5);
			outputControlHBox.getChildren().addAll(nominalOutputsBtn, zeroOutputsBtn);

			anchorPaneVBox.getChildren().addAll(outputModeLabel, outputModeCB, outputControlLabel, outputControlHBox);

			nominalOutputsBtn.setTooltip(new Tooltip("Set all outputs to their nominal level"));
			zeroOutputsBtn.setTooltip(new Tooltip("Set all outputs to 0mV"));

			usableControls = true;
		}
	}

	/**
	 * Does nothing unless both selections are non-null, so the first selection changes no
	 * visibility. Both names are used as keys into channelControls, so each offered mode is
	 * expected to have a channel control under the same name.
	 */
	public void updateChannelTables(String oldSelection, String newSelection) {
		if (oldSelection == null) {
			return;
		}

		if (newSelection == null) {
			return;
		}

		ChannelControl oldSelectedChannelControl = channelControls.get(oldSelection);
		oldSelectedChannelControl.setVisible(false);

		ChannelControl newSelectedChannelControl = channelControls.get(newSelection);
		newSelectedChannelControl.setVisible(true);
		// a hidden channel's control missed what was sent meanwhile (e.g. Zero Outputs sets every channel)
		newSelectedChannelControl.readFromDevice(virtualDevice);
	}


	public TitledPane getTitledPane() {
		return titledPane;
	}

	public ChoiceBoxControl getOutputModeChoiceBoxControl() {
		return outputModeChoiceBoxControl;
	}

	public String getOutputMode() {
		return outputModeChoiceBoxControl.getSelectedItem();
	}

	@Override
	public void stateChange(Object sender, String key, String value) {
		// Updates this object raised itself are skipped, so its own writes do not echo back into
		// the UI.
		if (this == sender) {
			// I sent this, so ignore it
		} else {
			if (key.equalsIgnoreCase("conf:out:mode?")) {
				String lvalue = value.toLowerCase();

				// The key is matched case-insensitively and the value is lower-cased, so only "5v"
				// and "3v3" in any case get past this check; any other reported mode is ignored.
				if (!lvalue.equals("5v") && !lvalue.equals("3v3")) {
					return;
				}

				String currentSelection = outputModeChoiceBoxControl.getChoiceBox().getValue();
				// A device report fills the choice box only while it has no selection, so a
				// selection already made is never overwritten. The set runs on the FX thread
				// because state changes can arrive from elsewhere.
				if (currentSelection == null) {
					// I really expect this to b null when called from here as I would have thought the only way this can get triggered
					// is if it was called from the setUIFromDeviceProperties method and that method is currently buggy and doesn't work
					// when the UI is idle.
					// So this may still be a missing link.
					JavaFXUtilities.runOnFxThread(() -> outputModeChoiceBoxControl.getChoiceBox().setValue(lvalue));
				}
			}
		}
	}

	public void fixtureChange(Fixture fixChange) {
		if (virtualDevice.getIdentity().isPPM()) {
			changedSimple_PPM(fixChange);
		}
	}

	/**
	 * Pushes the current output mode to the triggering tab only when the fixture properties flag a
	 * fixture change and the connection is valid. Nothing is sent while no mode is selected or the
	 * triggering tab is absent.
	 */
	private void changedSimple_PPM(Fixture fixChange) {
		// we have a new fixture property change
		// note: care should be taken here not to let the settings spam the device
		// as the output mode choiceBox may get updated from a number of sources
		FixtureProperties fixProps = fixChange.getFixtureProperties();

		if (fixProps.isFixChange() && fixProps.isValidConnection()) {
			String outputMode = outputModeChoiceBoxControl.getSelectedItem();
			if (outputMode != null) {
				TriggeringTabPane triggerTabPane = Globals.chartWindowClass.getTabManager().triggeringTabPane();
				if (triggerTabPane != null) {
					triggerTabPane.setOutputMode(outputMode);
				}
			}
		}
	}

	public boolean hasUsableControls() {
		return usableControls;
	}

	/**
	 * Forwards fixture notifications to fixtureChange, which filters for PPM devices.
	 */
	private class FixtureChangeHandler implements QChangeListener<Fixture> {
		@Override
		public void changedSimple(Fixture fixChange) {
			fixtureChange(fixChange);
		}
	}

	/**
	 * Remembers the latest connection-validity flag reported by the device state poller.
	 */
	private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {
		protected boolean isValidConnection;

		@Override
		public void changedSimple(DeviceProperties devProps) {
			if (devProps.getIsValidConnection() != isValidConnection) {
				isValidConnection = devProps.getIsValidConnection();
			}
		}
	}

	private static class DeviceSupplyConfig {
		public boolean outputModeCheck = false;
		public List<String> outputModes = new ArrayList<>();
	}
}
