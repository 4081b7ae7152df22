package zenteRix.virtualDevice;

import application.ChartWindowController;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;

import deviceUI.ChartMode;
import deviceUI.DeviceConfigurationArchive;

import zenteRix.deviceXML.Identity;

/**
 * The device behind an opened recording: no connection, the recording configuration saved with
 * the recording, and the recording tab for it.
 */
public class ArchivedDevice extends VirtualDevice
{
	private final String recordingDirectory;
	private final DeviceConfigurationArchive archiveConfig;

	public ArchivedDevice(String recordingDirectory, ChartMode mode)
	{
		super(mode);
		this.recordingDirectory = recordingDirectory;
		this.identity = new Identity();
		this.archiveConfig = DeviceConfigurationArchive.load(recordingDirectory);
	}

	public String getRecordingDirectory()
	{
		return recordingDirectory;
	}

	public DeviceConfigurationArchive getArchiveConfig()
	{
		return archiveConfig;
	}

	/** Adds the recording tab on the left of the chart window. */
	public void layoutLHSTabs(ChartWindowController chartWindowController)
	{
		RecordingTabPane recordingTabPane = new RecordingTabPane(chartWindowController, this);
		chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, recordingTabPane);
	}
}
