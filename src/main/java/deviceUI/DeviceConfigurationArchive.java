package deviceUI;

import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXB;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recording configuration of a device view, kept with each recording as
 * recordingConfiguration.xml so that a recording opens again with the configuration it was made
 * with.
 */
public class DeviceConfigurationArchive
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationArchive.class);

	public static final String RECORDING_CONFIGURATION_FILE = "recordingConfiguration.xml";

	private RecordingConfiguration recordingConfiguration;
	private String recordingPath;
	private boolean powerConfiguration;

	/** Starts a fresh configuration; addPower says whether the device's power setup is part of it. */
	public void build(boolean addPower)
	{
		this.powerConfiguration = addPower;
		if (recordingConfiguration == null)
			recordingConfiguration = new RecordingConfiguration();
	}

	public boolean hasPowerConfiguration()
	{
		return powerConfiguration;
	}

	public RecordingConfiguration getRecordingConfiguration()
	{
		return recordingConfiguration;
	}

	public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration)
	{
		this.recordingConfiguration = recordingConfiguration;
	}

	public String getRecordingPath()
	{
		return recordingPath;
	}

	public void setRecordingPath(String recordingPath)
	{
		this.recordingPath = recordingPath;
	}

	/** Writes the configuration into the recording directory. */
	public void saveRecordingConfiguration()
	{
		if (recordingConfiguration == null || recordingPath == null)
			return;
		try
		{
			JAXB.marshal(recordingConfiguration, new File(recordingPath, RECORDING_CONFIGURATION_FILE));
		}
		catch (DataBindingException e)
		{
			LOGGER.error("Failed to save the recording configuration to {}", recordingPath, e);
		}
	}

	/** The configuration saved with a recording; an empty one when it has none. */
	public static DeviceConfigurationArchive load(String recordingPath)
	{
		DeviceConfigurationArchive archive = new DeviceConfigurationArchive();
		archive.setRecordingPath(recordingPath);
		File file = new File(recordingPath, RECORDING_CONFIGURATION_FILE);
		if (file.isFile())
		{
			try
			{
				archive.setRecordingConfiguration(JAXB.unmarshal(file, RecordingConfiguration.class));
			}
			catch (DataBindingException e)
			{
				LOGGER.error("Failed to read the recording configuration in {}", recordingPath, e);
			}
		}
		return archive;
	}
}
