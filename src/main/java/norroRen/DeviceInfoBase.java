package norroRen;

import IOCommand.CmdStruct;
import IOCommand.CmdStructUtilities;

import appBase.AppVersion;

import dataSource.DataStorage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qis.QISIOServer;
import qis.QISManager;

/**
 * What the program knows of a connected device: its raw (QIS) and user names, the definition file
 * its part number selects, and the recording id file (.qps) written for a stream from it.
 */
public class DeviceInfoBase
{
	/** The part number within a raw name such as "TCP::QTL1999-02-001". */
	private static final Pattern PART_PATTERN = Pattern.compile("(QTL\\d{4})");
	private static final DateTimeFormatter STARTED_FORMAT = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");

	private final String rawDeviceName;
	private final String userDeviceName;
	private boolean hasSimpleStatsWindow = true;
	private Boolean idnGoodReply;

	public DeviceInfoBase(String rawDeviceName, String userDeviceName)
	{
		this.rawDeviceName = rawDeviceName;
		this.userDeviceName = userDeviceName;
	}

	public String getRawDeviceName()
	{
		return rawDeviceName;
	}

	public String getUserDeviceName()
	{
		return userDeviceName;
	}

	/** The device definition file for the part number in the raw name, e.g. QTL1999.xml. */
	public String getXMLFileName()
	{
		if (rawDeviceName == null)
			return null;
		Matcher m = PART_PATTERN.matcher(rawDeviceName);
		return m.find() ? m.group(1) + ".xml" : null;
	}

	public boolean hasSimpleStatsWindow()
	{
		return hasSimpleStatsWindow;
	}

	public void setHasSimpleStatsWindow(boolean hasSimpleStatsWindow)
	{
		this.hasSimpleStatsWindow = hasSimpleStatsWindow;
	}

	/** Asks the device "*idn?" once; a value line plus prompt is a good reply. */
	public synchronized boolean isIdnCommandGoodReply()
	{
		if (idnGoodReply == null)
		{
			QISIOServer server = QISManager.isInstanceCreated() ? QISManager.getInstance().getQISIOServer() : null;
			if (server == null || rawDeviceName == null)
				return false;
			CmdStruct cmd = new CmdStruct(rawDeviceName + " *idn?");
			server.executeCommand(cmd);
			idnGoodReply = CmdStructUtilities.isTwoLineResponseSuccess(cmd);
		}
		return idnGoodReply;
	}

	/** Writes the recording's id file: start time, device, connection, app and storage version. */
	public void writeFileSetIdInfo(File fileSetId) throws IOException
	{
		Properties properties = new Properties();
		properties.setProperty("Started", LocalDateTime.now().format(STARTED_FORMAT));
		properties.setProperty("Started_nS", Long.toString(System.currentTimeMillis() * 1_000_000L));
		properties.setProperty("Device", userDeviceName != null ? userDeviceName : rawDeviceName);
		properties.setProperty("Fixture", "");
		properties.setProperty("Connection", rawDeviceName);
		properties.setProperty("CaptureAppVersion", AppVersion.getQualifiedAppVersion());
		properties.setProperty("State", "TEMP");
		properties.setProperty("dsVersion", Double.toString(DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion()));
		try (Writer writer = new FileWriter(fileSetId))
		{
			properties.store(writer, null);
		}
	}

	/** Adds the save time to an existing id file. */
	public void writeFileSetIdSaved(File fileSetId) throws IOException
	{
		Properties properties = new Properties();
		try (Reader reader = new FileReader(fileSetId))
		{
			properties.load(reader);
		}
		properties.setProperty("Saved", LocalDateTime.now().format(STARTED_FORMAT));
		try (Writer writer = new FileWriter(fileSetId))
		{
			properties.store(writer, null);
		}
	}
}
