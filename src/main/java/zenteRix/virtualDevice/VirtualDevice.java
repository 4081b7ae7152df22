/*
 * Builds a device model from an XML device definition, read from a file or a string, and wires its
 * parts together: supply, measurement, fixture, a common hardware controller and an optional
 * breaker controller. The constructors create the connection, state poller and stream, then call
 * init, which builds these parts in a fixed order because each later part reads fields set by an
 * earlier one. Controller start-up runs asynchronously, so construction returns before the
 * hardware is ready. The chart window later reads the built parts to decide which tabs to show.
 * The no-argument and mode-only constructors leave every connection and definition field null.
 */
package zenteRix.virtualDevice;

import application.ChartWindowController;
import application.chartWindow.tabPanes.BreakerTabPane;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.userMessages.UserMessageDialog;

import breaker.controller.BreakerController;
import breaker.controller.HardwareBreakerController;
import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.DeviceChannels;
import dataSource.OverridingStreamDelegate;

import deviceUI.ChartMode;
import deviceUI.DeviceConnection;

import norroRen.DeviceCommandInterface;
import norroRen.DeviceUIController;
import norroRen.UIUpdater;

import fixtures.Fixture;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import measure.Measure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISManager;

import zenteRix.controller.CommonController;
import zenteRix.controller.ErrorListener;
import zenteRix.controller.HardwareCommonController;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Identity;
import zenteRix.deviceXML.PolledMeasurements;
import zenteRix.deviceXML.SelfTest;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;

import utils.DebugUtil;

/**
 * The base class that describes the features of a virtual device, built from its XML device definition.
 */
public class VirtualDevice
{
	private final static Logger LOGGER = LoggerFactory.getLogger(VirtualDevice.class);
	
	protected DeviceUIController deviceUIController;
	protected DeviceConnection deviceConnection;
	private XMLDeviceDefinition xmlDev;
	protected DeviceStream deviceStream;
	protected Identity identity;
	protected VSupply vSupply;
	protected Fixture fixture;
	protected Measure measure;
	protected BreakerController breakerController;
	protected CommonController commonController;
	protected VirtualDeviceState virtualDeviceState;
	protected DeviceStatePoller deviceStatePoller;
	protected boolean isDeviceResponding;
	protected boolean supportsFaultInterrupts;
	protected String xmlData;
	protected String fixtureXML;
	protected Supply supply;
	protected Features triggering;
	

	/**
	 * @param rawDeviceName      - the raw device name or full serial number of the device
	 * @param deviceUIController - The uiController for the device type being used, eg. a PAM_DeviceController for a PAM device
	 * @param path               - file path
	 * @param fileName           - file name
	 * @param mode               - the initial chart mode
	 */
	public VirtualDevice(final String rawDeviceName, final DeviceUIController deviceUIController, final String path, final String fileName, final ChartMode mode)
	{
		this.deviceUIController = deviceUIController;
		isDeviceResponding = true;
		supportsFaultInterrupts = false;
		// The connection is created before init because initCommonController and
		// initBreakerSupport read its raw device name; deviceUIController must be non-null here.
		deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());
		
		this.xmlDev = XMLDeviceDefinition.createFromXML(path, fileName);
		this.virtualDeviceState = new VirtualDeviceState();
		
		// The poller and stream get this instance before init runs, so they must not rely on the
		// supply, fixture or controllers during construction.
		this.deviceStatePoller = new DeviceStatePoller(this);
		this.deviceStream = new DeviceStream(this);
		
		// init reads fields of the definition directly, so createFromXML must have returned a
		// definition.
		init(xmlDev);
		
		// The mode is applied later on the JavaFX thread, so until that runs the chart mode
		// property still reads Unknown.
		setChartMode(mode);
		
	}
	
	/**
	 * @param rawDeviceName      - the raw device name or full serial number of the device
	 * @param deviceUIController - The uiController for the device type being used, eg. a PAM_DeviceController for a PAM device
	 * @param xmlData            - the xml data file as a string
	 * @param mode               - the initial chart mode
	 */
	public VirtualDevice(final String rawDeviceName, final DeviceUIController deviceUIController, final String xmlData, final ChartMode mode)
	{
		this.deviceUIController = deviceUIController;
		this.xmlData = xmlData;
		isDeviceResponding = true;
		supportsFaultInterrupts = false;
		deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());
		this.xmlDev = XMLDeviceDefinition.createFromXML(xmlData);
		this.virtualDeviceState = new VirtualDeviceState();
		this.deviceStatePoller = new DeviceStatePoller(this);
		this.deviceStream = new DeviceStream(this);
		init(xmlDev);
		setChartMode(mode);
	}
	
	/**
	 * Creates a device without a live connection or device definition.
	 *
	 * @param mode - the initial chart mode
	 */
	public VirtualDevice(final ChartMode mode)
	{
		// This device has no definition, and identity, vSupply, fixture, measure and both
		// controllers stay null. isLiveConnection returns false, and shutdown and setPollEnable
		// need a connected device.
		this.isDeviceResponding = false;
		this.xmlDev = null;
		this.deviceUIController = null;
		this.deviceConnection = null;
		this.virtualDeviceState = null;
		this.deviceStatePoller = null;
		this.deviceStream = null;
		this.supportsFaultInterrupts = false;
		
		setChartMode(mode);
	}
	
	/**
	 * Creates a device without a live connection or device definition.
	 */
	public VirtualDevice()
	{
		this.isDeviceResponding = false;
		this.xmlDev = null;
		this.deviceUIController = null;
		this.deviceConnection = null;
		this.virtualDeviceState = null;
		this.deviceStatePoller = null;
		this.deviceStream = null;
		this.supportsFaultInterrupts = false;
	}
	
	/**
	 * The order matters: identity must be set before initCommonController calls identity.isPAM(),
	 * vSupply before the state listener uses it, fixture before it is passed to the common
	 * controller, and the common controller before the breaker controller that is built on it.
	 */
	private void init(XMLDeviceDefinition xmlDev)
	{
		this.identity = xmlDev.Identity;
		this.supply = xmlDev.supply;
		this.triggering = xmlDev.triggering;
		
		initSupply(supply);
		
		initMeasure(xmlDev.measure);
		
		initFixture();
		
		initCommonController(xmlDev.supply);
		
		initBreakerSupport(xmlDev.supply);

	}

	/**
	 * Chains through the connection, so it needs a device built from a definition.
	 */
	public DeviceCommandInterface getDeviceCommandInterface() {
		return getDeviceConnection().getDeviceDataPoll().getDeviceCommandInterface();
	}

	// Getter for virtualDeviceState
	public VirtualDeviceState getVirtualDeviceState()
	{
		return virtualDeviceState;
	}

	public DeviceStatePoller getDeviceStatePoller()
	{
		return deviceStatePoller;
	}

	/**
	 * The data poll is always toggled; the state poller only when one was created.
	 */
	public void setPollEnable(boolean enable){
		deviceConnection.getDeviceDataPoll().setPollEnable(enable);
		if (deviceStatePoller != null) {
			deviceStatePoller.togglePolling(enable);
		}
	}

	protected void initPolledMeasurements(PolledMeasurements polledMeasurements)
	{
	}

	private void initFixture()
	{
		fixture = new Fixture(this);
	}

	/**
	 * Reads the self-test section from the stored definition, not from the argument. The flag is
	 * set to true only when the feature is named exactly FaultReporting and a param
	 * SupportsFaultInterrupt has the value "True". Nothing here ever sets it back to false.
	 */
	protected void initSelfTest(SelfTest selfTest)
	{
		if (getXMLDeviceDefinition() != null
			&& getXMLDeviceDefinition().selfTest != null
			&& getXMLDeviceDefinition().selfTest.getFeature() != null
			&& getXMLDeviceDefinition().selfTest.getFeature().getName()
								  .equals("FaultReporting"))
		{
			getXMLDeviceDefinition().selfTest.getFeature().getParam().forEach(param -> {
				// Comparisons are case-sensitive, so a value of "true" leaves the flag unchanged.
				if(param.getName().equals("SupportsFaultInterrupt") && param.getValue().equals("True"))
				{
					setSupportsFaultInterrupts(true);
				}
			});
		}
	}
	public boolean isSupportsFaultInterrupts() {
		return supportsFaultInterrupts;
	}
	public void setSupportsFaultInterrupts(boolean supportsFaultInterrupts) {
		this.supportsFaultInterrupts = supportsFaultInterrupts;
	}

	protected void initTriggering(Features triggering)
	{

	}

	protected void initMeasure(Features measureFeatures)
	{
		measure = new Measure(this, measureFeatures);
	}
	

	protected void initSupply(Supply supply)
	{
		vSupply = new VSupply(this, supply);
	}

	private void initCommonController(Supply supply) {
		// Errors can arrive off the JavaFX thread, so the dialog is posted to the FX thread.
		// REPLACE makes a repeated error replace the dialog already shown.
		ErrorListener commonErrorListener = (error) -> {
			JavaFXUtilities.runOnFxThread(() -> {
				UserMessageDialog.showError("Device Error", error,
						UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
						UserMessageDialog.NotificationBehaviour.ACTIVE);
			});
		};

		commonController = new HardwareCommonController(deviceConnection.getRawDeviceName(), supply,
				identity, fixture, true, identity.isPAM(), triggering,
				commonErrorListener);

		// Each reported controller state pushes its output mode into vSupply, which keeps the
		// supply's mode in step with the hardware.
		commonController.addStateListener((state) -> {
			vSupply.setCurrentOPMode(state.getOutputMode());
		});
		
		// Initialisation only runs when a QIS instance exists. It runs on the common fork-join
		// pool, so the constructor does not wait for it. A failure is only logged and does not
		// stop device creation.
		if (QISManager.isInstanceCreated()) {
			CompletableFuture.runAsync(() -> {
				try {
					commonController.initialize();
				} catch (Exception e) {
					LOGGER.error("Initialization failure", e);
				}
			});
		} else {
			LOGGER.debug("QIS not available - skipping common controller initialisation");
		}
	}

	private void initBreakerSupport(Supply supply) {
		// The feature name is matched without regard to case, so "breaker" also counts.
		final boolean hardwareSupportsBreaker = supply.getFeatures().stream()
				.anyMatch(f -> f.getName().equalsIgnoreCase("Breaker"));

		breaker.controller.ErrorListener breakerErrorListener = (error) -> {
			JavaFXUtilities.runOnFxThread(() -> {
				UserMessageDialog.showError("Breaker Error", error,
						UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
						UserMessageDialog.NotificationBehaviour.ACTIVE);
			});
		};

		// A hardware breaker takes precedence. Without one, a mock is used only if DebugUtil
		// supplies a support file. Otherwise breakerController stays null, and supportsBreaker and
		// the breaker tab both test for that.
		if (hardwareSupportsBreaker) {
			// Set up a real breaker
			breakerController = new HardwareBreakerController(deviceConnection.getRawDeviceName(), commonController,
					breakerErrorListener);
		} else {
			// Check if any Breaker simulation file exists
			final File mockBreakerSupportFile = DebugUtil.getMockBreakerSupportFile();

			if (mockBreakerSupportFile != null) {
				final BreakerSupport breakerSupport = BreakerSupport.fromFile(mockBreakerSupportFile);

				breakerController = new SimpleMockBreakerController(breakerSupport, commonController,
						breakerErrorListener);
			}
		}

		// Breaker start-up is also asynchronous and only logs failures.
		if (breakerController != null) {
			CompletableFuture.runAsync(() -> {
				try {
					breakerController.initialize();
				} catch (Exception e) {
					LOGGER.error("Breaker initialization failure", e);
				}
			});
		}
	}

	/**
	 * Needs a device built from a definition, since it reads identity, fixture and vSupply.
	 */
	public void layoutChartWindowTabs(ChartWindowController chartWindowController)
	{
		final boolean isOutputTab;

		// Add Tabs to the ChartWindow
		// If there are no output tab controls available, then don't show the output tab.
		if (identity.isPPM_PAM())
		{
			// PPM_PAM is tested first, so such a device gets an output tab even if it is also a
			// PAM AC without power control.
			isOutputTab = true;
		}
		else if (identity.isPAM_AC() && fixture.getFixtureChannels().getPowerControl() == 0)
		{
			// PAM AC fixtures without power control get no output tab.
			isOutputTab = false;
		}
		else
		{
			isOutputTab = true;
		}

		// Add tabs
		if (isOutputTab)
		{
			OutputTabPane outputTabPane = new OutputTabPane(this);
			// Even when allowed, the output tab is added only if it has usable controls.
			if (outputTabPane.hasUsableControls())
				chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, outputTabPane);
		}

		

		RecordingTabPane recordingTabPane = new RecordingTabPane(chartWindowController, this);
		chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, recordingTabPane);
		// Listeners are notified once right away so the new tab shows the current recording state.
		recordingTabPane.notifyListeners(); // call immediately to update the gui

		
		boolean supportsPatternGeneration = vSupply.isPatternGenerator();
		if(supportsPatternGeneration)
		{
			PatternsTabPane pTabPane = new PatternsTabPane(chartWindowController, this);
			chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, pTabPane);
		}
		
		TriggeringTabPane triggerTabPane = new TriggeringTabPane(chartWindowController, this);
		chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, triggerTabPane);
		if (breakerController != null) {
			BreakerTabPane breakerTabPane = new BreakerTabPane(chartWindowController, this);
			chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, breakerTabPane);
		}
	}

	// Basic Getters
	public boolean isLiveConnection()
	{
		// Only the two definition-based constructors create a connection, so this tells those
		// devices apart from the offline ones.
		if(deviceConnection !=null)
			return true;
		
		return false;
	}
	
	public DeviceConnection getDeviceConnection()
	{
		return deviceConnection;
	}
	
	public String getXMLData()
	{
		return xmlData;
	}

	public String getFixtureXML()
	{
		return fixtureXML;
	}
	
	public void setFixtureXML(String fixtureXML)
	{
		this.fixtureXML = fixtureXML;
	}
	
	public XMLDeviceDefinition getXMLDeviceDefinition()
	{
		return xmlDev;
	}
	
	public void setXMLDeviceDefinition(XMLDeviceDefinition xmlDev)
	{
		this.xmlDev = xmlDev;
	}
	
	public Identity getIdentity()
	{
		return identity;
	}
	
	protected void setVSupply(VSupply vs)
	{
		this.vSupply = vs;
	}
	public VSupply getVSupply()
	{
		return vSupply;
	}
	
	public Fixture getFixture() {
		return fixture;
	}

	
	public Measure getMeasure()
	{
		return measure;
	}
	
	public boolean isDeviceResponding()
	{
		return isDeviceResponding;
	}
	/**
	 * Starts as Unknown and only changes through setChartMode's posted update.
	 */
	private final ObjectProperty<ChartMode> chartModeProperty = new SimpleObjectProperty<>(ChartMode.Unknown);

	/**
	 * Safe to call from any thread because the set is posted to the JavaFX thread. A read straight
	 * after the call may still see the old mode.
	 */
	public void setChartMode(ChartMode mode){
		Platform.runLater(() -> {
			chartModeProperty.set(mode);});

	}
	public ObjectProperty<ChartMode> getChartModeProperty(){
		return chartModeProperty;
	}


	
	/**
	 * deviceUIController must be non-null, so this applies to devices built from a definition. The
	 * UI updater is stopped first, then the breaker controller and the state poller if present.
	 */
	public void shutdown()
	{
		UIUpdater uiUpdater = deviceUIController.getUiUpdater();
		uiUpdater.stop();

		if (breakerController != null) {
			breakerController.shutdown();
		}

		if (deviceStatePoller != null) {
			deviceStatePoller.shutdown();
		}
		
	}

	public DeviceStream getDeviceStream() {
		return deviceStream;
	}

	public BreakerController getBreakerController() {
		return breakerController;
	}

	public boolean supportsBreaker() {
		return breakerController != null;
	}

	public CommonController getCommonController() {
		return commonController;
	}
	
	public Supply getSupply() {
		return supply;
	}
	
	public Features getTriggering() {
		return triggering;
	}

	/**
	 * Stream start and stop hooks do nothing here.
	 */
	public void onStreamStart(DeviceChannels deviceChannels) {}

	public void onStreamStop() {}
	
	/**
	 * Returns false, matching getOverridingStreamDelegate returning null, so callers check this
	 * before using the delegate.
	 */
	public boolean hasOverridingStreamDelegate() {
		return false;
	}
	
	public OverridingStreamDelegate getOverridingStreamDelegate() {
		return null;
	}

}
