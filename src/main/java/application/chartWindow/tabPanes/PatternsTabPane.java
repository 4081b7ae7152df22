package application.chartWindow.tabPanes;

import IOCommand.CmdStruct;
import IOCommand.CmdStructUtilities;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControlWithFilter;
import application.chartWindow.tabPanes.controls.PatternTableControl;
import application.chartWindow.tabPanes.controls.SpinnerControl;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import utils.javafx.QTooltip;

public class PatternsTabPane implements TabContent, VirtualDeviceStateChange {

	protected ChartWindowController chartWindowController;
	protected PatternsTabPaneUI controller;
	protected PatternRunHandler patternRunHandler;
	private boolean patternRunning = false;
	private boolean streamRunning = false;

	protected PatternTables patternTables;
	protected PatternDisplay patternDisplay;
	protected PatternEditorWindow patternEditorWindow;

	// Device values for some SIGNAL LEVEL controls used by the patterns section.
	// The user may change these values via some other route (eg. CLI), so state changes
	// to these keys are monitored here; when one occurs, the matching value is updated and
	// the display redrawn.
	private static final Set<String> VOLTAGE_KEYS = Set.of(
			"sig:3v3:volt?", "sig:5v:volt?", "sig:12v:volt?",
			"config:output:limit:3v3:voltage?", "config:output:limit:5v:voltage?", "config:output:limit:12v:voltage?");
	//device values
	protected int v3Output_mV;
	protected int v5Output_mV;
	protected int v12Output_mV;
	protected int v3OutputLimit_mV;
	protected int v5OutputLimit_mV;
	protected int v12OutputLimit_mV;

	private ChoiceBoxControlWithFilter repeatModeChoiceBoxControl;
	private SpinnerControl repeatCountSpinnerControl;
	private ChoiceBoxControlWithFilter triggerSourceChoiceBoxControl;
	private ChoiceBoxControl triggerTypeChoiceBoxControl;

	// First stage of supply channels for this device, gleaned from the XML.
	// The name of these is present in the device's XML, but might not be
	// in the same form that the CLI expects.
	protected List<PatternSupplyChannel> patternSupplyChannels;

	private ExecuteCommand cmdExecutor;
	private final VirtualDevice virtualDevice;

	public PatternsTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
		this.chartWindowController = chartWindowController;
		this.cmdExecutor = new ExecuteCommand(virtualDevice);
		this.virtualDevice = virtualDevice;

		// The path is absolute, so the class used for the lookup only affects which class loader
		// finds the file.
		URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/PatternsTabPaneUI.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
			// getController() returns the controller named by the FXML's fx:controller. An
			// unreadable file is rethrown unchecked, which aborts construction of the tab.
			fxmlLoader.load(url.openStream());
			controller = fxmlLoader.getController();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// This must run before setTableNodes(tableNodes()) below, because it creates
		// patternTables, which tableNodes() reads.
		initLiveConnection();

		controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");

		// Create here -- but don't show()
		patternEditorWindow = new PatternEditorWindow();

		controller.patternEditBtn.setOnAction(event -> {

			// show the pattern editor window
			patternEditorWindow.show();

			// patternDisplay may not have been created in the constructor chain yet
			if( patternDisplay != null ) patternDisplay.updateDisplay();
		});

		// Let the editor host all pattern tables
		patternEditorWindow.setTableNodes(tableNodes());

		// run button handling
		patternRunHandler = new PatternRunHandler(this);

		// Only track the running state when a device is present -- with no
		// device the editor should stay permanently editable.
		if( virtualDevice.isDeviceResponding() )
		{
			controller.patternStoppedBtn.selectedProperty().addListener((observable, oldValue, running) -> {
				patternRunning = running;
				updateEditorEnabled();
			});
		}

		// Preview chart lives in the editor window. Keep it current as the user
		// edits/toggles/loads the waveforms.
		patternDisplay = new PatternDisplay(this.chartWindowController, this);
		patternEditorWindow.setPreview(patternDisplay);
		patternDisplay.updateDisplay();
		patternEditorWindow.getController().showRepeatsCB.selectedProperty().addListener((observable, oldValue, newValue) -> patternDisplay.updateDisplay());
		controller.patternRepeatModeCB.valueProperty().addListener((observable, oldValue, newValue) -> patternDisplay.updateDisplay());
		controller.patternRepeatCountSpin.valueProperty().addListener((observable, oldValue, newValue) -> patternDisplay.updateDisplay());

		// Add event handlers. Only add if there is a device present - no stimulus if there is not !
		if (virtualDevice.isDeviceResponding()) {
			addListeners();
		}

		// register as a state change listener
		if (virtualDevice.isDeviceResponding()) {
			// Registered only when the device responds. shutdown() removes the listener under the
			// same condition.
			virtualDevice.getVirtualDeviceState().addListener(this);
			
			// track whether a stream is running (it must be stopped to write to the device)
			chartWindowController.getIsStreamRunningProperty()
					.addListener((observable, oldValue, running) -> onStreamRunningChange(running));
		}
	}

	@Override
	public void shutdown() {
		// close pattern run thread
		patternRunHandler.shutdown();

		// remove the pattern state change listener
		if (virtualDevice.isDeviceResponding() && virtualDevice.getVirtualDeviceState() != null)
			virtualDevice.getVirtualDeviceState().removeListener(this);

		// close the pattern editor window
		patternEditorWindow.shutdown();


	}


	/**
	 * Method that provides initialisation for set-ups that require device connectivity
	 */
	private void initLiveConnection() {

		initFromXML();

		controller.patternRepeatModeCB.setItems(FXCollections.observableArrayList("ONCE", "COUNT", "CYCLE"));
		// Both this choice box and the repeat-count spinner write PATtern:REPeat.
		// literalToCountNumber turns the mode into the number that is sent.
		repeatModeChoiceBoxControl = new ChoiceBoxControlWithFilter(this.virtualDevice,
				controller.patternRepeatModeCB, "ONCE", "PATtern:REPeat?", "PATtern:REPeat", false,
				this::doNothingMethod, this::literalToCountNumber,false);

		// The range 1..65535 covers both special counts: 1 is read back as ONCE and 65535 as
		// CYCLE.
		SpinnerValueFactory<Integer> valueFactory
				= new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 1);
		controller.patternRepeatCountSpin.setValueFactory(valueFactory);
		controller.patternRepeatCountSpin.setEditable(true);
		boolean isEditable=true;
		repeatCountSpinnerControl = new SpinnerControl(this.virtualDevice,
				controller.patternRepeatCountSpin, 1, isEditable,
				"PATtern:REPeat?", "PATtern:REPeat",
				true, true);
		// The repeat setting is polled from the device, so this runs only when the device
		// responds.
		if (virtualDevice.isDeviceResponding()) {
			initialiseRepeatCount();
		}

		// create a trigger combo box for the Patterns UI -- specific to the Patterns UI panel
		controller.patternTriggerSourceCB.setItems(FXCollections.observableArrayList("EXTERNAL", "MANUAL"));
		// Set before the control is built, because the control takes the box's current value as
		// its default.
		controller.patternTriggerSourceCB.setValue("MANUAL");
		triggerSourceChoiceBoxControl = new ChoiceBoxControlWithFilter(this.virtualDevice,
				controller.patternTriggerSourceCB, controller.patternTriggerSourceCB.getValue(),
				"PAT:TRIG:EXT?", "PAT:TRIG:EXT", false, this::doNothingMethod,
				this::triggerSourceToOnOff, false);

		boolean populateIfInitiallyEmpty=false;
		triggerTypeChoiceBoxControl = new ChoiceBoxControl(this.virtualDevice, controller.patternTriggerTypeCB,
				controller.patternTriggerTypeCB.getValue(), "PAT:TRIG:EXT:TYPE?", "PAT:TRIG:EXT:TYPE");
		triggerTypeChoiceBoxControl.setActionEnabled(virtualDevice.isDeviceResponding());

		// This matches the MANUAL default set above. The trigger-source listener re-enables the
		// box only when EXTERNAL is selected.
		initialiseTriggerSourceType();

		patternTables = new PatternTables(this);
		boolean initiallyExpanded = true;
		for (PatternSupplyChannel patternSupplyChannel : patternSupplyChannels) {
			// patternSupplyChannels holds only Physical entries (see initFromXML), so every entry
			// gets a table.
			if (patternSupplyChannel.type.equals("Physical")) {
				PatternTableControl patternTableControl = new PatternTableControl(this, patternSupplyChannel.channel,
						patternSupplyChannel.type, patternSupplyChannel.isAlias, patternSupplyChannel.alternateChannel,
						initiallyExpanded);
				// add to the pattern tables
				patternTables.addPatternTable(patternSupplyChannel.channel, patternTableControl);
			}
		}

		addToolTips();

		AnchorPane.setTopAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setRightAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setBottomAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(controller.anchorPaneVBox, 10.0);

	}

	// The titledPanes of the pattern tables, hosted by the pattern editor window.
	private List<Node> tableNodes() {
		// A new list is built on every call, in the map's value order.
		List<Node> nodes = new ArrayList<>();
		for( PatternTableControl patternTableControl : patternTables.getPatternTables().values() )
			nodes.add(patternTableControl.getTitledPane());
		return nodes;
	}

	// obtain & prepare device configuration information
	// 1) for the trigger controls, read Triggering data from device's XML
	// 2) obtain (some) Supply channel data from device's XML

	private void initFromXML() {
		XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
		Features triggeringFeatures = xmlDevDef.triggering;
		List<Feature> features = triggeringFeatures.features;

		for (Feature feature : features) {
			if (feature.getName().equals("PatternTrigger")) {
				List<ParamList> paramLists = feature.getParamList();
				for (ParamList paramList : paramLists) {
					String name = paramList.getName();
					if (name.equals("TriggerOptions")) {
						List<String> values = paramList.getValueList();
						controller.patternTriggerSourceCB.setItems(FXCollections.observableList(values));
					}
					if (name.equals("TriggerType")) {
						List<String> values = paramList.getValueList();
						controller.patternTriggerTypeCB.setItems(FXCollections.observableList(values));
					}
				}
			}
		}

		// obtain (a basic subset of) supply channel info:
		//   Channel name, Type, Physical name (if an alternate), nominal voltage, max voltage
		List<String[]> supplChannelXMLInfos = new ArrayList<>();
		patternSupplyChannels = new ArrayList<>();

		Supply supply = xmlDevDef.supply;
		List<Channel> supplyChannels = supply.getSupplyChannels();
		for (Channel supplyChannel : supplyChannels) {
			String[] supplChannelXMLInfo = {null, null, null, null, null}; // channel name, type, physicalName, nom v, max v
			String channelName = supplyChannel.getName();
			supplChannelXMLInfo[0] = channelName;
			boolean isAlternate = false;
			List<Param> params = supplyChannel.getParam();
			for (Param param : params) {
				if (param.getName().equals("Type")) {
					String channelType = param.getValue();
					supplChannelXMLInfo[1] = channelType;
					if (channelType.equals("Alternate")) isAlternate = true;
				}
				// PhysicalChannel is recorded only if the Type param came earlier in this
				// channel's param list and was "Alternate"; if PhysicalChannel is listed before
				// Type, it is ignored.
				if (param.getName().equals("PhysicalChannel") && isAlternate) {
					supplChannelXMLInfo[2] = param.getValue();
				}
				if (param.getName().equals("NominalVoltage")) {
					supplChannelXMLInfo[3] = param.getValue();
				}
				if (param.getName().equals("MaxVoltage")) {
					supplChannelXMLInfo[4] = param.getValue();
				}
			}
			supplChannelXMLInfos.add(supplChannelXMLInfo);
		}

		// create a collection of supply channel info that is simpler to use
		for (String[] supplChannelXMLInfo : supplChannelXMLInfos) {
			// Only Physical channels become entries. Alternates are attached to them in the next
			// pass, by name.
			if (supplChannelXMLInfo[1].equals("Physical")) {
				PatternSupplyChannel patternSupplyChannel = new PatternSupplyChannel(supplChannelXMLInfo[0],
						supplChannelXMLInfo[1], false, "", supplChannelXMLInfo[3], supplChannelXMLInfo[4]);
				patternSupplyChannels.add(patternSupplyChannel);
			}
		}
		// record each alternate channel's name on the physical channel it relates to
		for (String[] supplChannelXMLInfo : supplChannelXMLInfos) {
			if (supplChannelXMLInfo[1].equals("Alternate")) {
				for (PatternSupplyChannel patternSupplyChannel : patternSupplyChannels) {
					if (patternSupplyChannel.channel.equals(supplChannelXMLInfo[2])) {
						patternSupplyChannel.alternateChannel = supplChannelXMLInfo[0];
					}
				}
			}
		}
	}


	private void addListeners() {

		// Indexes 0, 1 and 2 follow the item order ONCE, COUNT, CYCLE set in initLiveConnection,
		// so reordering those items breaks this mapping. A cleared selection gives -1 and is
		// ignored.
		controller.patternRepeatModeCB.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			int selection = newValue.intValue();
			if (selection < 0) return;
			// Forcing the spinner value also redraws the preview, through the spinner listener
			// added in the constructor.
			if (selection == 0) {
				controller.patternRepeatCountSpin.getValueFactory().setValue(1);
				controller.patternRepeatCountSpin.setDisable(true);
			} else if (selection == 1) {
				controller.patternRepeatCountSpin.setDisable(false);
			} else {
				controller.patternRepeatCountSpin.getValueFactory().setValue(65535);
				controller.patternRepeatCountSpin.setDisable(true);
			}
		});

		// A cleared selection gives null. A value other than MANUAL or EXTERNAL leaves the trigger
		// type box as it is.
		triggerSourceChoiceBoxControl.getChoiceBox().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) return;
			if (newValue.equals("MANUAL")) {
				triggerTypeChoiceBoxControl.getChoiceBox().setDisable(true);
			} else if (newValue.equals("EXTERNAL")) {
				triggerTypeChoiceBoxControl.getChoiceBox().setDisable(false);
			}
		});
	}

	// adds tooltips for Patterns tab UI components of the tab (top)
	// - includes QTooltips that can view line-wrapped text
	public void addToolTips() {
		controller.patternRunPatternBtn.setTooltip(new QTooltip("Run the current output patterns on the device, repeated as set by Repeat Mode and Repeat Count"));
		controller.patternStoppedBtn.setTooltip(new QTooltip("Shows whether a pattern is running (green) or stopped (red)"));
		controller.patternStopAtEndBtn.setTooltip(new QTooltip("Stop the running pattern when the current cycle finishes"));
		controller.patternStopNowBtn.setTooltip(new QTooltip("Stop the running pattern immediately"));
		controller.patternRepeatModeCB.setTooltip(new QTooltip("ONCE runs the pattern once, COUNT repeats it the number of times in Repeat Count, CYCLE repeats it until stopped"));
		controller.patternRepeatCountSpin.setTooltip(new QTooltip("How many times the pattern is run in COUNT mode (fixed for ONCE and CYCLE)"));
		controller.patternTriggerSourceCB.setTooltip(new QTooltip("What starts the pattern: MANUAL starts it from the Run Pattern button, EXTERNAL starts it from the device's trigger input"));
		controller.patternTriggerTypeCB.setTooltip(new QTooltip("For an EXTERNAL source, how the trigger input is detected (edge or level). Not used for MANUAL"));
		controller.patternEditBtn.setTooltip(new QTooltip("Open the pattern editor to view, edit, save and load the output patterns"));
	}

	private void initialiseRepeatCount() {
		ExecuteCommand execCmd = new ExecuteCommand(this.virtualDevice);
		String response = execCmd.executePoll("PATtern:REPeat?");
		int responseValue;
		try {
			// A null or non-numeric reply leaves the mode box and spinner as they were. For
			// example, " 10 " parses to 10 and selects COUNT.
			responseValue = Integer.parseInt(response.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return;
		}
		// The device keeps only a number, so the mode is inferred from it. A COUNT of 1 reads back
		// as ONCE and a COUNT of 65535 reads back as CYCLE.
		if (responseValue == 1) {
			controller.patternRepeatModeCB.setValue("ONCE");
			controller.patternRepeatCountSpin.getValueFactory().setValue(1);
			controller.patternRepeatCountSpin.setDisable(true);
		} else if (responseValue == 65535) {
			controller.patternRepeatModeCB.setValue("CYCLE");
			controller.patternRepeatCountSpin.getValueFactory().setValue(65535);
			controller.patternRepeatCountSpin.setDisable(true);
		} else {
			controller.patternRepeatModeCB.setValue("COUNT");
			controller.patternRepeatCountSpin.getValueFactory().setValue(responseValue);
			controller.patternRepeatCountSpin.setDisable(false);
		}
	}


	private void initialiseTriggerSourceType() {
		// the trigger type only applies to an EXTERNAL source
		triggerTypeChoiceBoxControl.getChoiceBox().setDisable(true);
	}


	public String doNothingMethod(String str){
		return str;
	}

	/**
	 * ONCE maps to "1" and CYCLE to "65535", matching the spinner's bounds and the read-back in
	 * initialiseRepeatCount; COUNT to the Repeat Count spinner's value.
	 */
	public String literalToCountNumber(String literal){
		String count;
		// convert to numerics, variation of "if conditionA A else if conditionB B else C"
		if (literal.equals("ONCE")) {
			count = "1";
		} else if (literal.equals("CYCLE")) {
			count = "65535";
		} else {
			count = Integer.toString(controller.patternRepeatCountSpin.getValue());
		}	
		return count;
	}

	/**
	 * Only "EXTERNAL" maps to "ON". Every other selection, MANUAL included, maps to "OFF".
	 */
	public String triggerSourceToOnOff(String selection) {
		String retVal;
		if (selection.equals("EXTERNAL")) {
			retVal = "ON";
		} else {
			retVal = "OFF";
		}
		return retVal;
	}


	public ChartWindowController getChartWindowController() {
		return this.chartWindowController;
	}

	public Tab getTabPatterns() {
		return controller.tabPatterns;
	}

	public PatternsTabPaneUI getController() {
		return controller;
	}

	public PatternDisplay getPatternDisplay(){
		return patternDisplay;
	}

	public PatternTables getPatternTables() {
		return patternTables;
	}

	// add a pattern
	public String cmdPatternAdd(String channelName, String pattern) {
		String command = "SIGnal:" + channelName + ":PATtern:ADD " + pattern;
		String response = cmdExecutor.executeAction(command);
		return response;
	}

	// delete a pattern
	public String cmdPatternDelete(String channelName, String index) {
		String command = "SIGnal:" + channelName + ":PATtern:DELete " + index;
		String response = cmdExecutor.executeAction(command);
		return response;
	}

	// structured variants of the pattern calls, with error checking
	private String executePatternCommand(String command) {
		CmdStruct cmd = cmdExecutor.executeActionWithCmdStruct(command);
		// null means success. Callers treat any non-null return as error text.
		if (CmdStructUtilities.isTwoLineResponseSuccess(cmd)) return null;
		// Command rejected or the device didn't respond - return its first message
		// for display in an error notification.
		return cmd.response.isEmpty() ? "No response from the device" : cmd.response.get(0);
	}

	// Add a pattern (structured).
	// null => success, otherwise the error text.
	public String patternAdd(String channelName, String pattern) {
		return executePatternCommand("SIGnal:" + channelName + ":PATtern:ADD " + pattern);
	}

	// Delete a pattern (structured).
	// null => success, otherwise the error text.
	public String patternDelete(String channelName, String index) {
		return executePatternCommand("SIGnal:" + channelName + ":PATtern:DELete " + index);
	}

	// Run option pattern (structured). Runs all patterns to their loaded repeat settings when option = ON, or stops them when option = OFF.
	// null => success, otherwise the error text.
	public String patternRun(String option) {
		return executePatternCommand("RUN:PATtern " + option);
	}

	// Clear all patterns for a channel (structured).
	// null => success, otherwise the error text.
	public String patternClear(String channelName) {
		return executePatternCommand("SIGnal:" + channelName + ":PATtern:CLEAR");
	}

	// Show a window-modal error dialog for a failed pattern operation. Safe to call from
	// any thread. The owner is resolved at display time (see PatternEditorWindow).
	public void showPatternError(String header, String message) {
		// The Runnable is always queued, even from the FX thread, so the owner window is looked up
		// when the dialog is built, not when the error happened.
		Runnable show = () -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(patternEditorWindow.getDialogOwner());
			alert.initModality(Modality.WINDOW_MODAL);
			alert.setTitle("Patterns");
			alert.setHeaderText(header);
			alert.setContentText(message);
			// show() does not block, so the caller continues while the dialog is open.
			alert.show();
		};

		Platform.runLater(show);
	}

	// run the pattern to its number of repeats, or stop
	public String cmdRunPattern(String option) {
		String command = "RUN:PATtern " + option;
		String response = cmdExecutor.executeAction(command);
		return response;
	}

	// clear all patterns for a channel
	public String cmdPatternClear(String name) {
		String command = "SIGnal:" + name + ":PATtern:CLEAR";
		String response = cmdExecutor.executeAction(command);
		return response;
	}

	// get the state of the run setting
	public String cmdGetRunPattern() {
		String command = "RUN:PATtern?";
		String response = cmdExecutor.executeAction(command);
		return response;
	}

	// dump all the loaded patterns on one channel
	public String[] cmdPatternDump(String name) {
		String command = "SIGnal:" + name + ":PATtern:DUMP";
		CmdStruct cmd  = cmdExecutor.executeActionWithCmdStruct(command);
		// The array has one element per response line, and is empty when the device returns no
		// lines.
		String[] retVal = new String[cmd.response.size()];
		int idx=0;
		for (String s : cmd.response) {
			retVal[idx++] = s;
		}
		return retVal;
	}

	// ---------------------------------
	// for TabContent:
	// ---------------------------------

	@Override
	public String getName() {
		return "Patterns";
	}

	@Override
	public Node getContentNode() {
		return controller.anchorPaneVBox;
	}

	@Override
	public void onSetToDefaultState() {
		// Repeat and trigger settings are reset before the tables are re-queried. The preview is
		// redrawn last so that it reflects the re-queried tables.
		initialiseRepeatCount();
		controller.patternTriggerSourceCB.setValue("MANUAL");
		initialiseTriggerSourceType();
		// With a re-query, the order of the channels in the patternTables map
		// might change
		patternTables.queryDevice();
		patternDisplay.updateDisplay();
	}

	@Override
	public void onTabSelected(boolean selected) {
	}

	@Override
	public void onControlsDisable(EnableType enableType, boolean disabled) {
	}
	@Override
	public void disableAll() {
		// The pattern tables live in the editor window, not inside anchorPaneVBox, so they have to
		// be disabled separately.
		controller.anchorPaneVBox.getChildren().forEach(node -> node.setDisable(true));
		tableNodes().forEach(node -> node.setDisable(true));
	}

	// ---------------------------------
	@Override
	public void stateChange(Object sender, String key, String value){
		// Changes this object made itself are skipped, so its own writes do not cause a second
		// update.
		if ( this == sender ) return;

		// Keys are matched case-insensitively. For example, "SIG:3V3:VOLT?" becomes
		// "sig:3v3:volt?" and matches.
		String voltageKey = key.toLowerCase();
		if( !VOLTAGE_KEYS.contains(voltageKey) ) return;

		// convert the string into an integer in millivolts
		int value_mV;
		try {
			// Values are whole millivolts, so "3300" gives 3300. A non-integer value such as "3.3"
			// is ignored and nothing is redrawn.
			value_mV = Integer.parseInt(value.trim());
		} catch( NumberFormatException e ) {
			return;
		}

		// update only the relevant value
		switch (voltageKey) {
			case "sig:3v3:volt?":
				v3Output_mV = value_mV;
				// "3v3", "5v" and "12v" must match the channel keys used by PatternDisplay. An
				// unknown channel returns null and is skipped in the setters below.
				setDisplayBaseVoltage("3v3", value_mV);
				break;
			case "sig:5v:volt?":
				v5Output_mV = value_mV;
				setDisplayBaseVoltage("5v", value_mV);
				break;
			case "sig:12v:volt?":
				v12Output_mV = value_mV;
				setDisplayBaseVoltage("12v", value_mV);
				break;
			case "config:output:limit:3v3:voltage?":
				v3OutputLimit_mV = value_mV;
				setDisplayMaxVoltage("3v3", value_mV);
				break;
			case "config:output:limit:5v:voltage?":
				v5OutputLimit_mV = value_mV;
				setDisplayMaxVoltage("5v", value_mV);
				break;
			case "config:output:limit:12v:voltage?":
				v12OutputLimit_mV = value_mV;
				setDisplayMaxVoltage("12v", value_mV);
				break;
			default:
				// will never get here as the first lines of the method check for keys at this point
				break;
		}
		// draw the pattern display again
		patternDisplay.updateDisplay();
	}

	private void setDisplayBaseVoltage( String channel, int value_mV ) {
		PatternDisplayData data = patternDisplay.getPatternDisplayData(channel);
		if( data != null ) data.baseVoltage = value_mV;
	}

	private void setDisplayMaxVoltage( String channel, int value_mV ) {
		PatternDisplayData data = patternDisplay.getPatternDisplayData(channel);
		if( data != null ) data.maxVoltage = value_mV;
	}

	private void onStreamRunningChange( boolean running ) {
		streamRunning = running;
		updateEditorEnabled();
	}

	// The pattern tables are only writable while no pattern is running; saving and
	// loading also need the stream to be stopped. The preview chart keeps updating.
	private void updateEditorEnabled() {
		// Only a running pattern locks the tables. A running stream additionally locks save and
		// load.
		boolean editable = !patternRunning;

		// titled tables
		tableNodes().forEach(node -> node.setDisable(!editable));

		// the editor window's own controls
		patternEditorWindow.getController().patternSaveBtn.setDisable(!editable || streamRunning);
		patternEditorWindow.getController().patternLoadBtn.setDisable(!editable || streamRunning);

		// notice shown while a pattern is running
		patternEditorWindow.setRunningNoticeVisible(patternRunning);
	}

	public VirtualDevice getVirtualDevice() {
		return this.virtualDevice;
	}
	
	
	// data for a supply channel as prepared from looking at the device's XML file
	private static class PatternSupplyChannel {
		public String channel;
		public String type;
		public boolean isAlias;
		public String alternateChannel;
		public String nominalVoltage;
		public String maxVoltage;

		public PatternSupplyChannel(String channel, String type, boolean isAlias, String alternateChannel,
				String nominalVoltage, String maxVoltage) {
			this.channel = channel;
			this.type = type;
			this.isAlias = isAlias;
			this.alternateChannel = alternateChannel;
			this.nominalVoltage = nominalVoltage;
			this.maxVoltage = maxVoltage;
		}
	}

	
	
}
