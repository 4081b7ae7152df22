package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.Globals;
import application.StreamControlProperties;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.recordingconfig.RecordConfigController;
import application.chartWindow.tabPanes.controls.shunt.FixtureShuntController;
import application.chartWindow.tabPanes.controls.shunt.ShuntEditor;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.chartWindow.tabPanes.validators.DoubleValueTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.SourceDataGroupList;

import fixtures.Fixture;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;

import zenteRix.controller.CommonController;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

import utils.javafx.AlphaNumericTextFormatter;
import utils.javafx.InfoCircle;

public class RecordingTabPane implements TabContent {

    private final ChartWindowController chartWindowController;
    private final VirtualDevice virtualDevice;

    public RecordingTabPaneUI controller;

    private RecordEnableControl recordEnableControl;

    private SyntheticChannelsControl syntheticChannelsControl;
    private RecordConfigController recordConfigController;

    private RecordingDuration recordingDuration;

    private ShuntEditor shuntEditor;
    private FixtureShuntController fixtureShuntController;

    private TitledPane recordConfigPane;

    private boolean isStreamRunning = false;
    // true while a control shows a change read from the device, which its listener must not send back
    private boolean showingDeviceState = false;

    /***
     * Constructor
     * @param chartWindowController Parent controller for availability of method writes
     * @param virtualDevice Specific version of virtual device for both archives and Devices
     */
    public RecordingTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice){
        this.chartWindowController = chartWindowController;
        this.virtualDevice = virtualDevice;

        //add loader and marry controller to FXML content
        URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/RecordingTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();

        // The default class loader is set only when none exists, so one already set elsewhere is
        // kept.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try
        {
            // An IOException is rethrown unchecked, so a failed load ends the constructor before
            // controller is used.
            fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }

        //initialise tab
        initLiveConnection();

        //Style
        controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");

        //extra VD not responding for archived
        if(!virtualDevice.isDeviceResponding())
            return;

        addListeners();

        //-- Listeners
        //Subscribe to run stream property
        chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) -> changedStreamRunning(newValue));
        //Subscribe to recording state for synthetic channels
        if(syntheticChannelsControl != null)
            syntheticChannelsControl.addListener(Globals.qpsMainController.getDevice().getDeviceConfiguration());
    }

    @Override
    public void shutdown() {
        // recordingDuration is null only when construction threw before it was created.
        if(recordingDuration != null)
            recordingDuration.shutdown();
    }

    /** Shows a change read from the device in a control without sending it back to the device. */
    private void showDeviceState(Runnable update) {
        showingDeviceState = true;
        try {
            update.run();
        } finally {
            showingDeviceState = false;
        }
    }

    /***
     * Initialize tab elements for live connections
     */
    private void initLiveConnection() {
        CommonController commonController = virtualDevice.getCommonController();

        boolean isBreaker = virtualDevice instanceof BreakerMeasureDevice;

        StreamControlProperties streamControlProperties = chartWindowController.getStreamControlProperties();

        //Compatible pre-trigger trigger
        if (commonController != null && commonController.isRecordTriggerPreRequired()) {
            int initialPercentage = commonController.getCommonDeviceState().getRecordTriggerPrePercentage();
            SpinnerValueFactory<Integer> spinnerValueFactory =
                    new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, initialPercentage);
            Spinner<Integer> preTriggerSpin = controller.preTriggerSpin;
            preTriggerSpin.getEditor().setTextFormatter(new AlphaNumericTextFormatter());
            preTriggerSpin.setValueFactory(spinnerValueFactory);
            preTriggerSpin.setEditable(true);
            // Each spinner change made here is sent to the device; values set by the device state
            // listener below are not sent back.
            preTriggerSpin.valueProperty()
                    .addListener((observable, oldValue, newValue) -> { if (!showingDeviceState) commonController.applyRecordTriggerPreValue(newValue); });
            preTriggerSpin.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    // increment(0) leaves the value unchanged but makes the spinner parse its
                    // editor text, so a typed percentage is committed when focus leaves. The value
                    // factory keeps it within 0..100.
                    preTriggerSpin.increment(0);
                }
            });
            // update the pre-trigger value when it changes on the device
            commonController.addStateListener(state -> JavaFXUtilities
                    .runOnFxThread(() -> showDeviceState(() -> spinnerValueFactory.setValue(state.getRecordTriggerPrePercentage()))));

        } else {
            controller.anchorPaneVBox.getChildren().remove(controller.tpMemory);
            controller.tpMemory.setVisible(false);
        }

        //Recording Time
        controller.cbSetMaxRecordingTime.setSelected(false);
        controller.tfRecordingTime.setDisable(true);
        controller.cbMaxRecordingTimeUnits.setDisable(true);

        // Units for the maximum recording time
        controller.cbMaxRecordingTimeUnits.getItems().addAll(
                "SECS", "MINS", "HOURS"
        );
        // This is selected before addListeners registers the units listener, so the initial choice
        // never reaches recordingDuration.
        controller.cbMaxRecordingTimeUnits.getSelectionModel().select("SECS");

        // Class that manages stopping recording after a certain time
        recordingDuration = new RecordingDuration(streamControlProperties);

        //loop recording
        LoopRecording loopRecording = new LoopRecording(this);

        // UI for draial and breaker device triggers
        if (!isBreaker) {
            if (commonController != null) {
                // Record Trigger Source
                controller.recordTriggerSelectorCB.setItems(FXCollections.observableList(commonController.getRecordTriggerSources()));
                // The device's current source is selected before the selection listener is added,
                // so loading it does not send it straight back to the device.
                controller.recordTriggerSelectorCB.getSelectionModel().select(commonController.getCommonDeviceState().getRecordTriggerSource());
                // update the selection when it changes on the device
                commonController.addStateListener(state -> JavaFXUtilities
                        .runOnFxThread(() -> showDeviceState(() -> controller.recordTriggerSelectorCB.getSelectionModel().select(state.getRecordTriggerSource()))));
                // A device-side change, selected by the state listener above, is not written back: it
                // may be older than the user's selection still on its way to the device.
                controller.recordTriggerSelectorCB.getSelectionModel().selectedItemProperty()
                        .addListener((observable, oldValue, newValue) -> { if (!showingDeviceState) commonController.applyRecordTriggerSource(newValue); });

                // Trigger Type
                controller.recordTriggerTypeCB.setItems(FXCollections.observableList(commonController.getTriggerTypes()));
                // This is set before the listener is added, so the initial value is not written
                // back.
                controller.recordTriggerTypeCB.getSelectionModel().select(commonController.getCommonDeviceState().getTriggerType());
                // update the selection when it changes on the device
                commonController.addStateListener(state -> JavaFXUtilities
                        .runOnFxThread(() -> showDeviceState(() -> controller.recordTriggerTypeCB.getSelectionModel().select(state.getTriggerType()))));
                controller.recordTriggerTypeCB.getSelectionModel().selectedItemProperty()
                        .addListener((observable, oldValue, newValue) -> { if (!showingDeviceState) commonController.applyTriggerType(newValue); });

                // Trigger State
                controller.recordTriggerStateCB.setSelected(commonController.getCommonDeviceState().isTriggerChannelEnabled());
                // update the selection when it changes on the device
                commonController.addStateListener(state -> JavaFXUtilities
                        .runOnFxThread(() -> showDeviceState(() -> controller.recordTriggerStateCB.setSelected(state.isTriggerChannelEnabled()))));
                controller.recordTriggerStateCB.selectedProperty()
                        .addListener((observable, oldValue, newValue) -> { if (!showingDeviceState) commonController.applyTriggerChannelEnabled(newValue); });
            }
            Node triggerChannelHelp = new InfoCircle(
                    "Adds an additional data channel showing changes to the trigger state")
                    .createNode();
            controller.triggerChannelEnableContainer.getChildren().add(triggerChannelHelp);
        } else {
            // Breaker: remove controls
            controller.anchorPaneVBox.getChildren().remove(controller.tpRecordTrigger);
            controller.tpRecordTrigger.setVisible(false);
        }

        //Record Config (Drail + Virtual)
        RecordingConfiguration recordingConfiguration = null;

        //--Drail Record Setup
        if(!isBreaker) {
            if (virtualDevice.isDeviceResponding()) {
                recordingConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration().getRecordingConfiguration();
            } else {
                // A non-responding device starts from an empty configuration. It is filled by
                // loadArchiveConfig below.
                recordingConfiguration = new RecordingConfiguration();
            }
            recordConfigController = new RecordConfigController(recordingConfiguration);
            recordConfigPane = recordConfigController.getTitledPane();
        }

        // Create basic record enable control
        recordEnableControl = new RecordEnableControl(virtualDevice, 200, chartWindowController.getIsStreamRunningProperty());
        // VBox children show in the order they are added: enable control, synthetic channels,
        // shunt editor, then the config pane last.
        controller.anchorPaneVBox.getChildren().add(recordEnableControl.getTitledPane());
        recordEnableControl.addToolTips();

        //--Synthetic (Virtual) Setup
        if (virtualDevice.getIdentity().isPAM()) {
            // synthetic channel UI
            syntheticChannelsControl = new SyntheticChannelsControl(virtualDevice, true, chartWindowController.getIsStreamRunningProperty());

            //add up the control
            recordConfigController.setSyntheticChannelsControl(syntheticChannelsControl);

            // tell XML model classes to update when switching archives
            // (so the synthetic channels list is populated from archive xml)
            Globals.qpsMainController.getArchiveConfig().setRecordingConfiguration(recordingConfiguration);

            syntheticChannelsControl.loadDefaultFunctionChannels();
            controller.anchorPaneVBox.getChildren().add(syntheticChannelsControl.getTitledPane());

            if(virtualDevice.isDeviceResponding()) {
                // fixtures only on virtual device
                if(virtualDevice.getFixture().getFixtureChannels().allowExternalShuntEditing()) {
                    fixtureShuntController = new FixtureShuntController(virtualDevice);
                    shuntEditor = new ShuntEditor(fixtureShuntController);
                    controller.anchorPaneVBox.getChildren().add(shuntEditor.getTitledPane());
                }
            }
        }

        if(!isBreaker && !virtualDevice.isDeviceResponding()) {
            //if virtual run archive here
            recordConfigController.loadArchiveConfig();
        }

        //add config container
        if(!isBreaker) {
            // recordConfigPane is only created for non-breakers, so the same guard applies here.
            controller.anchorPaneVBox.getChildren().add(recordConfigPane);
        }
    }

    /***
     * Gets is trigger is is manual
     * @return is trigger manual
     */
    public boolean isManualTrigger() {
        // Objects.equals makes a null trigger source count as not manual.
        return virtualDevice.getCommonController() != null && Objects.equals
                (virtualDevice.getCommonController().getCommonDeviceState().getRecordTriggerSource(), "MANUAL");
    }

    /***
     * Add listeners
     */
    private void addListeners() {
        //subscribe to max recording time checkbox
        controller.cbSetMaxRecordingTime.selectedProperty().addListener((observable, oldValue, newValue) -> {
            controller.tfRecordingTime.setDisable(!newValue);
            controller.cbMaxRecordingTimeUnits.setDisable(!newValue);
            boolean isMaximumRecordingTimeSet = newValue;

            // check that the value in the field is valid - if so, then we will inform the record duration
            TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(0.000001, 1000000);
            String validatedValue = textFieldValidator.validateUserInput(controller.tfRecordingTime.getText().trim());
            if (validatedValue == null) {
                // not valid
                isMaximumRecordingTimeSet = false;
            }

            // Only the flag changes here. The time and units reach recordingDuration through the
            // text and units listeners.
            recordingDuration.setMaximumRecordingTimeSet(isMaximumRecordingTimeSet);

        });

        //subscribe to units combo
        controller.cbMaxRecordingTimeUnits.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newSelection) -> {
            String recTimeS = controller.tfRecordingTime.getText().trim();
            // Empty, unparseable or out-of-range text leaves recordingDuration untouched.
            if(recTimeS.isEmpty())
                return;
            TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(0.000001, 1000000);
            if (textFieldValidator.validateUserInput(recTimeS) == null)
                return;
            double maxRecordingTimeS;
            try {
                maxRecordingTimeS = Double.parseDouble(recTimeS);
            } catch (NumberFormatException e) {
                // invalid text is flagged by the text field listeners
                return;
            }
            recordingDuration.setMaximumRecordingTimeAndUnits(maxRecordingTimeS, newSelection);
            recordingDuration.setMaximumRecordingTimeSet(true);
        });

        //subscribe to text
        controller.tfRecordingTime.focusedProperty().addListener((observable, oldValue, focused) -> {
            // Losing focus and pressing Enter run the same check. Invalid text turns the border
            // red and clears the maximum-time flag.
            if (!focused) { // focus lost
                String recordingTime = controller.tfRecordingTime.getText().trim();
                TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(0.000001, 1000000);
                recordingTime = textFieldValidator.validateUserInput(recordingTime);
                if (recordingTime == null) {
                    controller.tfRecordingTime.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                    recordingDuration.setMaximumRecordingTimeSet(false);
                    return;
                }
                // Clears the red error style once the text is valid again.
                controller.tfRecordingTime.setStyle(null);
                double maxRecordingTimeS = Double.parseDouble(recordingTime);
                String maxRecordingTimeUnits = controller.cbMaxRecordingTimeUnits.getSelectionModel().getSelectedItem();
                recordingDuration.setMaximumRecordingTimeAndUnits(maxRecordingTimeS, maxRecordingTimeUnits);
                recordingDuration.setMaximumRecordingTimeSet(true);
            }
        });
        controller.tfRecordingTime.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                String recordingTime = controller.tfRecordingTime.getText().trim();
                TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(0.000001, 1000000);
                recordingTime = textFieldValidator.validateUserInput(recordingTime);
                if (recordingTime == null) {
                    controller.tfRecordingTime.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                    recordingDuration.setMaximumRecordingTimeSet(false);
                    return;
                }
                controller.tfRecordingTime.setStyle(null);
                double maxRecordingTimeS = Double.parseDouble(recordingTime);
                String maxRecordingTimeUnits = controller.cbMaxRecordingTimeUnits.getSelectionModel().getSelectedItem();
                recordingDuration.setMaximumRecordingTimeAndUnits(maxRecordingTimeS, maxRecordingTimeUnits);
                recordingDuration.setMaximumRecordingTimeSet(true);
            }
        });

        //subscribe to fixture
        Fixture fixture = virtualDevice.getFixture();
        if (fixture != null) {
            // This listener exists only for responding devices, because archives return before
            // addListeners.
            fixture.addListener(this::fixtureChange);
        }
    }

    /***
     * Gets recording tab controller
     * @return controller
     */
    public RecordingTabPaneUI getController() { return controller; }

    /***
     * Gets the record enable control
     * @return Record enable control
     */
    public RecordEnableControl getRecordEnableControl() {return recordEnableControl;}

    /***
     * Gets the synthetic channels control
     * @return Synthetic channel control
     */
    public SyntheticChannelsControl getSyntheticChannelsControl() { return syntheticChannelsControl; }

    /***
     * Update and fire the Synthetic channels
     */
    public void notifyListeners() {
        if (syntheticChannelsControl != null) {
            syntheticChannelsControl.fireSyntheticChannelEntryEvent();
            // Each call adds the record config control as a listener again.
            syntheticChannelsControl.addListener(recordConfigController.getRecordConfigControl());
        }
    }

    /***
     * Change event for stream state
     * @param isStreamRunning Is the stream running
     */
    private void changedStreamRunning(boolean isStreamRunning) {
        // The flag is stored straight away so dataAvailableCallback sees it, while the UI change
        // waits for the FX thread.
        this.isStreamRunning = isStreamRunning;
        JavaFXUtilities.runOnFxThread(() -> onControlsDisable(EnableType.STREAM, isStreamRunning));
    }

    /***
     * Disable the shunt controls when the fixture connection is not valid
     * @param fixChange Fixture that changed
     */
    public void fixtureChange(Fixture fixChange) {
        boolean isPPM_Plus = virtualDevice.getIdentity().isPPM_PAM();
        boolean isPAM = virtualDevice.getIdentity().isPAM();

        // Only PPM_PAM and PAM identities react. Other devices ignore fixture changes here.
        if (isPPM_Plus || isPAM) {
            // An invalid fixture connection disables the shunt controls.
            boolean disable = !fixChange.getFixtureProperties().isValidConnection();
            JavaFXUtilities.runOnFxThread(() -> onControlsDisable(EnableType.FIXTURE, disable));
        }
    }

    @Override
    public String getName() {
        return "Recording";
    }

    @Override
    public Node getContentNode() {
        return controller.anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {
        recordEnableControl.initialise();
    }

    @Override
    public void onTabSelected(boolean selected) {
        //Tab selected do nothing for now.
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
        // FIXTURE only toggles the shunt editor. STREAM also toggles the pre-trigger spinner.
        if(enableType == EnableType.FIXTURE) {
            if (shuntEditor != null) {
                shuntEditor.toggleControlsDisabled(disabled);
            }
        } else if(enableType == EnableType.STREAM ) {
            // Shunts
            if (shuntEditor != null)
                shuntEditor.toggleControlsDisabled(disabled);
            // Streaming
            controller.preTriggerSpin.setDisable(disabled);
        }
    }

    @Override
    public void disableAll() {
        // Only top-level panes are disabled. Controls inside them keep their own disable state.
        controller.anchorPaneVBox.getChildren().forEach(node -> node.setDisable(true));
    }

    /***
     * Fixture change for Synthetic channel controls
     * @param fixture New Fixture
     */
    public void fixtureChangeSyntheticChannelControls(Fixture fixture) {
        if(syntheticChannelsControl != null) {
            syntheticChannelsControl.setVirtualDevice(virtualDevice);
            syntheticChannelsControl.loadDefaultFunctionChannels();
        }
    }

    /***
     * Fixture change for Shunt controls
     * @param fixture New Fixture
     */
    public void fixtureChangeShuntControls(Fixture fixture) {
        // shuntEditor and fixtureShuntController are created, kept and cleared together, so a
        // non-null editor means a usable controller.
        if(fixture.getFixtureChannels().allowExternalShuntEditing()) {
            if(shuntEditor != null){
                fixtureShuntController.refreshState(virtualDevice);
            } else {
                fixtureShuntController = new FixtureShuntController(virtualDevice);
                shuntEditor = new ShuntEditor(fixtureShuntController);
                controller.anchorPaneVBox.getChildren().add(shuntEditor.getTitledPane());
            }
        } else {
            if(shuntEditor != null) {
                // The pane is removed before the references are dropped, so no orphan editor stays
                // in the VBox.
                controller.anchorPaneVBox.getChildren().remove(shuntEditor.getTitledPane());
                shuntEditor  = null;
                fixtureShuntController = null;
            }
        }
    }

    /***
     * Controls recording for duration
     * @param dataGroupList Current dataset
     */
    public void dataAvailableCallback(SourceDataGroupList dataGroupList) {
        // Data that arrives while the stream is not running does not start duration tracking.
        if(!isStreamRunning)
            return;

        // Only the first data after the stream starts switches recordingDuration into the
        // recording state.
        if(!recordingDuration.isStreamRunning())
            recordingDuration.setRecordingState(true);
    }

    /***
     * Gets the recording duration
     * @return Recording duration
     */
    public RecordingDuration getRecordingDuration() { return  recordingDuration; }
}
