package application;

import Channels.ChannelInfoRecord;

import QChart.ChartUIStats;
import QChart.FXChart2d;

import annotations.Annotation;
import annotations.AutoAnnotationManager;

import application.chartWindow.tabPanes.EnableType;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.MultirateArchivePopOver;
import application.chartWindow.tabPanes.controls.MultirateLivePopOver;
import application.chartWindow.tabPanes.controls.MultiratePopOver;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.sampleTime.SampleTimeState;

import com.elsano.channels.ChannelManager;

import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataGroupList;
import dataSource.SourceDetails;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.StreamStates;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;

import location.WindowLocation;
import location.WindowLocationManager;

import norroRen.DeviceInfoBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import qis.QISManager;

import quataLio.StatsGridController;

import zenteRix.virtualDevice.ArchivedDevice;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The controller of a chart window, the program's view of one source: a live device (its stream is
 * recorded while Record is on) or a recording on disk. It owns the source's channels, the tab panes
 * (device controls on the left, statistics on the right), the main chart and the timeline, the zoom
 * control and the annotations shown on both charts. Globals.chartWindowClass points at the open
 * window's controller.
 */
public class ChartWindowController implements Globals.StreamingInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

	// the points a chart read is reduced to
	private static final int MAIN_CHART_POINTS = 2000;
	private static final int TIMELINE_POINTS = 1000;
	private static final Color[] TRACE_COLOURS = {Color.web("#1f77b4"), Color.web("#d62728"), Color.web("#2ca02c"),
			Color.web("#9467bd"), Color.web("#ff7f0e"), Color.web("#8c564b"), Color.web("#e377c2"), Color.web("#17becf")};

	private final TreeBaseEntry treeEntry;
	private final ChartWindowPersistentData persistentData;
	private final boolean liveConnection;

	private final DeviceChannels deviceChannels = new DeviceChannels();
	private final ChannelManager channelManager = new ChannelManager(deviceChannels);
	private final TabManager tabManager = new TabManager();
	private final FXChart2d mainChart = new FXChart2d();
	private final FXChart2d timelineChart = new FXChart2d();
	private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(1);
	private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(1);
	private final ZoomControl zoomControl;
	private final ToggleButton recordButton = new ToggleButton("Record");
	private final Button sampleTimeButton = new Button("Sample Times");
	private final Label sampleTimeLabel = new Label();
	private MultiratePopOver multiratePopOver;
	private final AutoAnnotationManager autoAnnotationManager;

	private final BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
	private final BooleanProperty isChartDataAvailable = new SimpleBooleanProperty(false);
	private final BooleanProperty liveRepositioning = new SimpleBooleanProperty(false);

	// read and update settings (the performance window adjusts them)
	private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);
	private final BooleanProperty pauseAllReads = new SimpleBooleanProperty(false);
	private final BooleanProperty pauseMainChartReads = new SimpleBooleanProperty(false);
	private final IntegerProperty mainChartReadMinDelayMs = new SimpleIntegerProperty(0);
	private final BooleanProperty pauseTimelineReads = new SimpleBooleanProperty(false);
	private final IntegerProperty timelineReadMinDelayMs = new SimpleIntegerProperty(0);
	private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(false);
	private final IntegerProperty statSampleCount = new SimpleIntegerProperty(0);
	private final ChartUIStats mainChartUIStats = new ChartUIStats();
	private final ChartUIStats timelineChartUIStats = new ChartUIStats();
	private final ChartUIStats overallUpdateLoop = new ChartUIStats();
	private final ChartUIStats writeStats = new ChartUIStats();

	private final ListChangeListener<Annotation> annotationListener = change -> showAnnotations();
	private final Timeline updateTimeline;

	private VirtualDevice virtualDevice;
	private StreamSource streamSource;
	private StreamSourceView chartView;
	private StatsTabPane statsTabPane;
	private StatsGridController statsGridController;
	private String recordingPath = "";
	private long mainChartLastRead = 0;
	private long timelineLastRead = 0;
	// the main chart follows the newest data while a stream runs
	private boolean followLive = true;

	public ChartWindowController(TreeBaseEntry treeEntry, ChartWindowPersistentData persistentData) {
		this.treeEntry = treeEntry;
		this.persistentData = persistentData;
		this.liveConnection = treeEntry instanceof TreeDeviceEntry;
		sampleTimeButton.setVisible(false);
		sampleTimeButton.setManaged(false);
		sampleTimeLabel.setVisible(false);
		sampleTimeLabel.setManaged(false);
		Globals.chartWindowClass = this;

		zoomControl = new ZoomControl(this::getMainChartDuration, this::setMainChartDuration);
		autoAnnotationManager = new AutoAnnotationManager(this::addAnnotationAtRecord);

		mainChart.addWindowListener(this::onMainChartWindowChange);
		timelineChart.addWindowListener(this::onTimelineWindowChange);
		mainChart.setOnMouseClicked(event -> {
			long recordNumber = mainChart.recordNumberAt(event.getX());
			int cursor = event.getButton() == MouseButton.SECONDARY || event.isShiftDown() ? 1 : 0;
			mainChart.getXYCursors().getXCursors().get(cursor).placeAt(recordNumber);
			mainChart.draw();
		});
		// a click on the timeline centres the main chart there
		timelineChart.setOnMouseClicked(event -> {
			long centre_nS = timelineChart.recordNumberAt(event.getX()) * timelineChart.getSamplePeriod_nS();
			long duration = mainChart.getWindowDuration_nS();
			followLive = false;
			mainChart.setWindow(Math.max(0, centre_nS - duration / 2), duration);
		});

		// each view starts with its own annotations: none for a device, a recording's from its folder
		Globals.annotations.clear();
		Globals.annotations.addListener(annotationListener);
		Globals.streamingInterfaceClass = this;
		valdeTor.RecordingSaveExport.register(this);

		Duration savedDuration = persistentData == null ? null : persistentData.getMainChartDuration();
		if (savedDuration != null) {
			mainChart.setWindow(0, savedDuration.toNanos());
		} else {
			mainChart.setWindow(0, Duration.ofMillis(200).toNanos());
		}

		if (liveConnection) {
			Globals.STREAM_CONTROL_PROPERTIES.setOnToggleStream((userInteraction, start) -> {
				if (start) startStream();
				else stopStream();
			});
			recordButton.setOnAction(event -> Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(true, recordButton.isSelected()));
		} else {
			recordButton.setDisable(true);
			recordButton.setVisible(false);
			openRecording(((TreeFileEntry) treeEntry).alias);
		}

		updateTimeline = new Timeline(new KeyFrame(javafx.util.Duration.seconds(updateMinDelayPeriodSeconds.get()), event -> updateCharts(false)));
		updateTimeline.setCycleCount(Timeline.INDEFINITE);
		updateTimeline.play();
	}

	// ---------------------------------------------------------------- sources

	/** Opens a recording folder as this window's source and shows all of it on the timeline. */
	private void openRecording(String recordingDirectory) {
		recordingPath = recordingDirectory;
		try {
			streamSource = new StreamSource(deviceChannels, recordingDirectory);
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Unable to open the recording {}", recordingDirectory, e);
			return;
		}
		Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(streamSource);
		chartView = streamSource.createView(0);
		mainChart.mainView = chartView;
		timelineChart.mainView = chartView;
		updateSourceDetails();
		isChartDataAvailable.set(true);
		setUpSampleTimes();
		Globals.annotations.setAll(Annotation.read(new File(recordingDirectory)));
		long first_nS = firstRecordTime_nS();
		long last_nS = lastRecordTime_nS();
		timelineChart.setWindow(first_nS, Math.max(last_nS - first_nS, 1));
		long duration = mainChart.getWindowDuration_nS();
		mainChart.setWindow(first_nS, duration);
		updateCharts(true);
	}

	/** Starts streaming the device into a new recording (Record pressed). */
	public boolean startStream() {
		if (isStreamRunning.get() || virtualDevice == null || !(treeEntry instanceof TreeDeviceEntry tde)) {
			return false;
		}
		String root = ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath();
		if (root == null || root.isEmpty()) {
			root = ConfigManager.getInstance().getUserConfigManager().getArchiveRoot();
		}
		String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		DeviceInfoBase deviceInfo = tde.getDeviceInfo();
		deviceChannels.clear();
		// each recording gets its own view, made once its stream runs (onStreamState), and its own annotations
		chartView = null;
		Globals.annotations.clear();
		if (streamSource != null) {
			streamSource.shutdownAllViews();
			streamSource.shutdown();
		}
		streamSource = new StreamSource(deviceInfo, deviceChannels, QISManager.getInstance().getQISIOServerBlocking(),
				tde.device, StreamRecordModes.RECORD);
		streamSource.setDataAvailableEvent(this::onDataAvailable);
		streamSource.setWriteNanoTimeConsumer(writeStats::add);
		// a device whose stream is made by the program (a breaker's measurements) streams through its delegate
		if (virtualDevice.hasOverridingStreamDelegate()) {
			streamSource.setOverridingStreamDelegate(virtualDevice.getOverridingStreamDelegate());
		}
		Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(streamSource);
		Globals.STREAM_CONTROL_PROPERTIES.setStreamControlState(StreamControlState.STARTING);
		// a state change of an earlier recording's source, arriving late, leaves this one's state alone
		StreamSource source = streamSource;
		streamSource.getStreamStateProperty().addListener((obs, was, now) -> Platform.runLater(() -> { if (streamSource == source) onStreamState(now); }));
		tabManager.onControlsDisable(EnableType.STREAM, true);
		isStreamRunning.set(true);
		recordButton.setSelected(true);
		followLive = true;
		// before the stream starts: a delegate's stream carries the measurements the device starts here
		virtualDevice.onStreamStart(deviceChannels);
		if (!streamSource.initiateStream(root, name, deviceChannels, StreamRecordModes.RECORD, null)) {
			LOGGER.error("The device refused the stream start");
			onStreamState(StreamStates.STOPPED);
			return false;
		}
		recordingPath = new File(root, name).getPath();
		return true;
	}

	/**
	 * A multi-rate source gets the sample times button: for a device, one sample time box per
	 * group that sets the group's rate; for a recording, the groups' sample times.
	 */
	public void setUpSampleTimes() {
		SampleTimeState sampleTimeState = liveConnection ? new SampleTimeState(virtualDevice, null) : new SampleTimeState(null, streamSource);
		boolean multiRate = sampleTimeState.isMultiRate();
		sampleTimeButton.setVisible(multiRate);
		sampleTimeButton.setManaged(multiRate);
		sampleTimeLabel.setVisible(multiRate);
		sampleTimeLabel.setManaged(multiRate);
		if (!multiRate) return;
		multiratePopOver = liveConnection
				? new MultirateLivePopOver(sampleTimeButton, sampleTimeLabel, sampleTimeState.getControls(),
						sampleTimeState.getGroupFixtureChannelsMap(), sampleTimeState.getDeviceGroups())
				: new MultirateArchivePopOver(sampleTimeButton, sampleTimeLabel, streamSource);
	}

	// each block of streamed data goes to the panes that watch it (auto-stop, auto-annotation)
	private void onDataAvailable(SourceDataGroupList dataGroupList) {
		RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
		if (recordingTabPane != null) recordingTabPane.dataAvailableCallback(dataGroupList);
		TriggeringTabPane triggeringTabPane = tabManager.triggeringTabPane();
		if (triggeringTabPane != null) triggeringTabPane.dataAvailableCallback(dataGroupList);
	}

	/** Stops the stream (Record released); the recording stays on disk. */
	public void stopStream() {
		if (streamSource == null || !isStreamRunning.get()) {
			return;
		}
		Globals.STREAM_CONTROL_PROPERTIES.setStreamControlState(StreamControlState.STOPPING);
		StreamSource source = streamSource;
		Thread stopper = new Thread(() -> {
			source.terminateStream();
			Platform.runLater(() -> { if (streamSource == source) onStreamState(StreamStates.STOPPED); });
		}, "StreamStop");
		stopper.setDaemon(true);
		stopper.start();
	}

	private void onStreamState(StreamStates state) {
		if (state == StreamStates.RUNNING) {
			Globals.STREAM_CONTROL_PROPERTIES.setStreamControlState(StreamControlState.RUNNING);
			if (chartView == null && streamSource.getRwFileSource() != null) {
				recordingPath = streamSource.getRwFileSource().getFullArchivePath();
				chartView = streamSource.createView(0);
				mainChart.mainView = chartView;
				timelineChart.mainView = chartView;
				updateSourceDetails();
				isChartDataAvailable.set(true);
			}
		} else if (state == StreamStates.STOPPED && isStreamRunning.get()) {
			// read once more as a running stream does, so the charts reach the last records written
			updateCharts(true);
			isStreamRunning.set(false);
			recordButton.setSelected(false);
			Globals.STREAM_CONTROL_PROPERTIES.setStreamControlState(StreamControlState.STOPPED);
			tabManager.onControlsDisable(EnableType.STREAM, false);
			if (virtualDevice != null) virtualDevice.onStreamStop();
		}
	}

	private void updateSourceDetails() {
		long period = fastestSamplePeriod_nS();
		SourceDetails[] details = {new SourceDetails(period, firstRecordNumber(), lastRecordNumber())};
		mainChart.setSourceDetails(details);
		timelineChart.setSourceDetails(details);
		mainChart.setSamplePeriod_nS(period);
		timelineChart.setSamplePeriod_nS(period);
		mainChartWindowLocationManager.setSamplePeriod_nS(period);
		timelineWindowLocationManager.setSamplePeriod_nS(period);
	}

	private long fastestSamplePeriod_nS() {
		if (streamSource != null && streamSource.getSamplePeriod_nS() > 0) {
			return streamSource.getSamplePeriod_nS();
		}
		long period = Long.MAX_VALUE;
		for (ChannelInfoRecord cir : channelManager.knownChannels()) {
			if (cir.getSampleTime_nS() > 0) period = Math.min(period, cir.getSampleTime_nS());
		}
		return period == Long.MAX_VALUE ? 1 : period;
	}

	/** The first record of the source (0 before any): a region copy starts at its region's first. */
	public long firstRecordNumber() {
		try {
			return streamSource == null || streamSource.getRwFileSource() == null ? 0 : streamSource.getFirstRecordNumber();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The last record of the source (0 before any). */
	public long lastRecordNumber() {
		try {
			return streamSource == null || streamSource.getRwFileSource() == null ? 0 : Math.max(0, streamSource.getLastRecordNumber());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private long firstRecordTime_nS() {
		return firstRecordNumber() * mainChart.getSamplePeriod_nS();
	}

	private long lastRecordTime_nS() {
		return lastRecordNumber() * mainChart.getSamplePeriod_nS();
	}

	// ---------------------------------------------------------------- charts

	private void onMainChartWindowChange() {
		long start = mainChart.getWindowStart_nS(), duration = mainChart.getWindowDuration_nS();
		mainChartWindowLocationManager.setCurrentWindowLocation(new WindowLocation(Duration.ofNanos(start), Duration.ofNanos(start + duration)));
		if (persistentData != null) persistentData.setMainChartDuration(Duration.ofNanos(duration));
		zoomControl.refreshCurrentValue(mainChartWindowLocationManager.getCurrentWindowLocation());
		mainChartLastRead = 0;
	}

	private void onTimelineWindowChange() {
		timelineWindowLocationManager.setCurrentWindowLocation(new WindowLocation(Duration.ofNanos(timelineChart.getWindowStart_nS()),
				Duration.ofNanos(timelineChart.getWindowStart_nS() + timelineChart.getWindowDuration_nS())));
		timelineLastRead = 0;
	}

	public Duration getMainChartDuration() {
		return Duration.ofNanos(mainChart.getWindowDuration_nS());
	}

	/** Zooms the main chart to a duration about the same centre (or at the live end while streaming). */
	public void setMainChartDuration(Duration duration) {
		long newDuration = Math.max(1, duration.toNanos());
		long centre = mainChart.getWindowStart_nS() + mainChart.getWindowDuration_nS() / 2;
		long start = isStreamRunning.get() && followLive ? Math.max(0, lastRecordTime_nS() - newDuration) : Math.max(0, centre - newDuration / 2);
		mainChart.setWindow(start, newDuration);
	}

	/** Shows the span between two times on the main chart. */
	public void showBetweenTimes(Duration start, Duration end) {
		followLive = false;
		mainChart.setWindow(start.toNanos(), end.minus(start).toNanos());
	}

	/** Shows the whole source on the main chart. */
	public void showAll() {
		followLive = false;
		long first_nS = firstRecordTime_nS();
		mainChart.setWindow(first_nS, Math.max(1, lastRecordTime_nS() - first_nS));
	}

	/**
	 * Reads what the charts show from the source (the timeline: all of it; the main chart: its
	 * window) and the statistics of the main chart's window. Live, the reads repeat as data
	 * arrives; force reads at once.
	 */
	private void updateCharts(boolean force) {
		if (chartView == null || pauseAllReads.get()) return;
		long started = System.nanoTime();
		long now = System.currentTimeMillis();
		long last = lastRecordNumber();
		if (isStreamRunning.get()) {
			updateSourceDetails();
			timelineChart.setWindow(0, Math.max(1, last * timelineChart.getSamplePeriod_nS()));
			if (followLive) {
				long duration = mainChart.getWindowDuration_nS();
				mainChart.setWindow(Math.max(0, lastRecordTime_nS() - duration), duration);
			}
		}
		Duration first = Duration.ofNanos(firstRecordTime_nS());
		timelineWindowLocationManager.setExtents(first, Duration.ofNanos(lastRecordTime_nS()));
		mainChartWindowLocationManager.setExtents(first, Duration.ofNanos(lastRecordTime_nS()));
		List<ChannelInfoRecord> channels = channelManager.enabledChannels();
		if (channels.isEmpty()) return;

		if (!pauseTimelineReads.get() && (force || isStreamRunning.get()) && now - timelineLastRead >= timelineReadMinDelayMs.get()) {
			long t0 = System.nanoTime();
			showReadIn(timelineChart, chartView.read("timeline", channels, 0, -1, TIMELINE_POINTS, false));
			timelineChartUIStats.add(System.nanoTime() - t0);
			timelineLastRead = now;
		}
		if (!pauseMainChartReads.get() && (force || mainChartLastRead == 0 || isStreamRunning.get()) && now - mainChartLastRead >= mainChartReadMinDelayMs.get()) {
			long t0 = System.nanoTime();
			long period = mainChart.getSamplePeriod_nS();
			long startRec = mainChart.getWindowStart_nS() / period;
			long endRec = Math.min(last, (mainChart.getWindowStart_nS() + mainChart.getWindowDuration_nS()) / period);
			if (endRec > startRec) {
				showReadIn(mainChart, chartView.read("mainChart", channels, startRec, endRec, MAIN_CHART_POINTS, false));
				GroupedSourceDataBufferLists stats = chartView.read("stats", channels, startRec, endRec, 1, true);
				if (statsTabPane != null && stats != null) statsTabPane.setStats(stats);
			}
			mainChartUIStats.add(System.nanoTime() - t0);
			mainChartLastRead = now;
		}
		overallUpdateLoop.add(System.nanoTime() - started);
	}

	/** Reads the charts and statistics again: values were added to the open recording's channels. */
	public void refreshCharts() {
		Platform.runLater(() -> updateCharts(true));
	}

	private void showReadIn(FXChart2d chart, GroupedSourceDataBufferLists data) {
		if (data == null) return;
		chart.clearTraces();
		int colour = 0;
		for (SourceDataBufferList list : data.getGroupedList()) {
			if (list == null) continue;
			for (SourceDataBuffer buffer : list.bufferList) {
				ChannelInfoRecord cir = buffer.getChanelDefinition();
				if (cir == null || !buffer.hasData()) continue;
				long period = Math.max(1, cir.getSampleTime_nS());
				// above zoom 4 the file source gives pixelStripeLength values (first, min, max, last)
				// per stripe of zoom records on average; at or below it one value per record
				double zoom = buffer.getZoomLevel();
				double recordsPerPoint = zoom > 4.0 ? zoom / Math.max(1, buffer.pixelStripeLength) : 1.0;
				chart.setTrace(cir.getGroup() + "-" + cir.getName(), TRACE_COLOURS[colour++ % TRACE_COLOURS.length],
						buffer.getStartRecNumber() * period, Math.round(recordsPerPoint * period),
						buffer.getDataDouble(), buffer.getValidDataElementLen());
			}
		}
		isChartDataAvailable.set(true);
	}

	/** The statistics of channels over the records [start, end] (null without a source). */
	public GroupedSourceDataBufferLists readStats(List<ChannelInfoRecord> channels, long start, long end) {
		return chartView == null ? null : chartView.read("statsGrid", channels, start, end, 1, true);
	}

	// ---------------------------------------------------------------- annotations

	/** Adds an annotation or comment on the main chart: at cursor A if placed, else at the window centre. */
	public Annotation addChartAnnotation(String type, String text) {
		var cursor = mainChart.getXYCursors().getXCursors().getFirst();
		long recordNumber = cursor.isParked()
				? (mainChart.getWindowStart_nS() + mainChart.getWindowDuration_nS() / 2) / mainChart.getSamplePeriod_nS()
				: cursor.getCalculatedRecNumber();
		return addAnnotationAtRecord(type, recordNumber, recordNumber, text);
	}

	/** Adds an annotation or comment on the timeline, spanning the main chart's window. */
	public Annotation addTimelineAnnotation(String type, String text) {
		long period = mainChart.getSamplePeriod_nS();
		long start = mainChart.getWindowStart_nS() / period;
		long end = (mainChart.getWindowStart_nS() + mainChart.getWindowDuration_nS()) / period;
		return addAnnotationAtRecord(type, start, end, text);
	}

	private Annotation addAnnotationAtRecord(String type, long start, long end, String text) {
		Annotation annotation = new Annotation(type, start, end, text);
		if (Platform.isFxApplicationThread()) {
			Globals.annotations.add(annotation);
		} else {
			Platform.runLater(() -> Globals.annotations.add(annotation));
		}
		return annotation;
	}

	// shown on both charts, and kept in the recording's triggers.txt as they are added (a clear leaves the file)
	private void showAnnotations() {
		List<Annotation> list = new ArrayList<>(Globals.annotations);
		mainChart.setAnnotations(list);
		timelineChart.setAnnotations(list);
		if (recordingPath.isEmpty() || list.isEmpty()) return;
		try {
			Annotation.write(new File(recordingPath), list);
		} catch (IOException e) {
			LOGGER.error("Unable to keep the annotations of {}", recordingPath, e);
		}
	}

	// ---------------------------------------------------------------- tabs and life cycle

	/** Builds the right-hand tabs (statistics); for a recording, then lays out its device tabs. */
	public void initRHSTabs() {
		if (statsTabPane == null) {
			statsTabPane = new StatsTabPane(this);
			tabManager.createTab(TabManager.TabLocation.RIGHT, statsTabPane);
			statsGridController = new StatsGridController(this);
			if (Globals.mnuStatsGridWin != null) Globals.mnuStatsGridWin.setOnAction(e -> statsGridController.show());
		}
		if (!liveConnection && virtualDevice == null && Globals.qpsMainController != null) {
			Globals.qpsMainController.layoutTabs();
		}
		updateCharts(true);
	}

	ToggleButton getRecordButton() {
		return recordButton;
	}

	Button getSampleTimeButton() {
		return sampleTimeButton;
	}

	Label getSampleTimeLabel() {
		return sampleTimeLabel;
	}

	public MultiratePopOver getMultiratePopOver() {
		return multiratePopOver;
	}

	ZoomControl getZoomControl() {
		return zoomControl;
	}

	/** Stops the updates and the stream, closes the panes and the source; returns what to keep. */
	public ChartWindowPersistentData shutdown() {
		updateTimeline.stop();
		Globals.annotations.removeListener(annotationListener);
		if (isStreamRunning.get() && streamSource != null) {
			streamSource.terminateStream();
			isStreamRunning.set(false);
		}
		tabManager.shutdown();
		if (streamSource != null) {
			streamSource.shutdownAllViews();
			streamSource.shutdown();
		}
		if (Globals.chartWindowClass == this) Globals.chartWindowClass = null;
		if (Globals.streamingInterfaceClass == this) Globals.streamingInterfaceClass = null;
		return persistentData;
	}

	// ---------------------------------------------------------------- accessors

	public StreamSource getStreamSource() { return streamSource; }
	public ChannelManager getChannelManager() { return channelManager; }
	public DeviceChannels getDeviceChannelsRef() { return deviceChannels; }
	public VirtualDevice getVirtualDevice() { return virtualDevice; }
	public void setVirtualDevice(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
		if (liveConnection && virtualDevice != null && !(virtualDevice instanceof ArchivedDevice)) setUpSampleTimes();
	}
	public TabManager getTabManager() { return tabManager; }
	public StreamControlProperties getStreamControlProperties() { return Globals.STREAM_CONTROL_PROPERTIES; }
	public AutoAnnotationManager getAutoAnnotationManager() { return autoAnnotationManager; }
	public FXChart2d getMainChart2dCanvas() { return mainChart; }
	public FXChart2d getTimelineCanvas() { return timelineChart; }
	public WindowLocationManager getMainChartWindowLocationManager() { return mainChartWindowLocationManager; }
	public WindowLocationManager getTimelineWindowLocationManager() { return timelineWindowLocationManager; }
	public boolean isLiveConnection() { return liveConnection; }
	public String recordingPath() { return recordingPath; }
	public StatsTabPane getStatsTabPane() { return statsTabPane; }
	public StatsGridController getStatsGridController() { return statsGridController; }
	public ChartWindowPersistentData getPersistentData() { return persistentData; }

	@Override
	public ReadOnlyBooleanProperty getIsStreamRunningProperty() { return isStreamRunning; }
	@Override
	public ReadOnlyBooleanProperty getIsChartDataAvailableProperty() { return isChartDataAvailable; }
	public BooleanProperty liveRepositioningProperty() { return liveRepositioning; }

	public DoubleProperty updateMinDelayPeriodSecondsProperty() { return updateMinDelayPeriodSeconds; }
	public BooleanProperty pauseAllReadsProperty() { return pauseAllReads; }
	public BooleanProperty pauseMainChartReadsProperty() { return pauseMainChartReads; }
	public IntegerProperty mainChartReadMinDelayMsProperty() { return mainChartReadMinDelayMs; }
	public BooleanProperty pauseTimelineReadsProperty() { return pauseTimelineReads; }
	public IntegerProperty timelineReadMinDelayMsProperty() { return timelineReadMinDelayMs; }
	public BooleanProperty allowSimultaneousReadsProperty() { return allowSimultaneousReads; }
	public IntegerProperty statSampleCountProperty() { return statSampleCount; }
	public ChartUIStats getMainChartUIStats() { return mainChartUIStats; }
	public ChartUIStats getTimelineChartUIStats() { return timelineChartUIStats; }
	public ChartUIStats getOverallUpdateLoop() { return overallUpdateLoop; }
	public ChartUIStats getWriteStats() { return writeStats; }
}
