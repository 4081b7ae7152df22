package CommonConnectionScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import qis.QISIOServer;

/**
 * What the connection screen offers and what was chosen on it: the devices QIS lists, the
 * recording chosen (a .qps path), whether the user asked to exit, and how the screen was
 * launched.
 */
public class CommonConnectionScreenData
{
	public enum LaunchType
	{
		MAIN,
		NEW_CONNECTION
	}

	public enum ConnectionType
	{
		DEVICE,
		RECORDING
	}

	/** A device line of "$list details extended", e.g. "1) TCP::QTL1999-02-001 Power Module". */
	public record DeviceListEntry(String rawName, String userName, String details)
	{
		@Override
		public String toString()
		{
			return details.isEmpty() ? userName : userName + "  " + details;
		}
	}

	private static final Pattern DEVICE_LINE = Pattern.compile("^(?:\\d+\\)\\s*)?(\\S+::(\\S+))\\s*(.*)$");

	private static CommonConnectionScreenData instance;

	public LaunchType launchType = LaunchType.MAIN;
	public boolean exitRequested;
	public String recording;
	private ConnectionType connectionType;
	private final ObservableList<DeviceListEntry> devices = FXCollections.observableArrayList();
	private final ListChangeListener<String> deviceListListener = change -> setDeviceList(change.getList());
	private QISIOServer watchedServer;

	public static synchronized CommonConnectionScreenData getInstance()
	{
		if (instance == null)
			instance = new CommonConnectionScreenData();
		return instance;
	}

	/** Forgets the last choice; the launch type is kept, as callers set it before showing. */
	public void clear()
	{
		exitRequested = false;
		recording = null;
		connectionType = null;
	}

	public ConnectionType getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(ConnectionType connectionType)
	{
		this.connectionType = connectionType;
	}

	public ObservableList<DeviceListEntry> getDevices()
	{
		return devices;
	}

	/** Takes QIS's device list lines; lines naming no device (e.g. "No devices found") are skipped. */
	public void setDeviceList(List<? extends String> qisLines)
	{
		List<DeviceListEntry> entries = new ArrayList<>();
		for (String line : qisLines)
		{
			Matcher m = DEVICE_LINE.matcher(line.trim());
			if (m.matches())
				entries.add(new DeviceListEntry(m.group(1), m.group(2), m.group(3).trim()));
		}
		if (!devices.equals(entries))
			devices.setAll(entries);
	}

	/** Follows the device list of a QIS server, switching its 1 s device poll on. */
	public void watch(QISIOServer server)
	{
		if (watchedServer == server)
			return;
		if (watchedServer != null)
			watchedServer.getDeviceList().removeListener(deviceListListener);
		watchedServer = server;
		server.getDeviceList().addListener(deviceListListener);
		setDeviceList(server.getDeviceList());
		server.enableDevicePolling(true);
	}
}
