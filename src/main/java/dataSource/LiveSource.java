package dataSource;

import IOCommand.CmdStruct;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;

/**
 * The live side of a stream source: sends the stream commands to the device through QIS and turns
 * the device's text header into the stream header. Device commands are "&lt;device&gt; &lt;command&gt;".
 *
 * Commands: "stream start", "stream stop", "stream terminate" (stop and release the stream),
 * "stream?" (state, first line e.g. "Running" or "Stopped: user", plus "Stripes Buffered: n of m"),
 * "stream text header" (the header lines, first line "Header Not Available" until there is one),
 * "stream get" (binary stream data, read as bulk data), "stream mode power &lt;param&gt;",
 * "stream mode resolution default", "conf:run:trig:mode?", "run:power?", "fault reset".
 * A reply whose first line starts with "FAIL" is a refusal.
 */
public class LiveSource extends Source
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LiveSource.class);

	private final QISIOServer serverConnection;
	private final String device;
	private String expectedHeaderVersion = null;

	public LiveSource(DeviceChannels deviceChannels, QISIOServer serverConnection, String device)
	{
		super(deviceChannels);
		this.serverConnection = serverConnection;
		this.device = device;
		isLiveMode = true;
		isLiveConnection = true;
	}

	/** the device name recordings of this stream are named after */
	public String getDeviceUser()
	{
		return device;
	}

	/** e.g. "V3": the header version the stream must carry (a delegate's stream) */
	public void setExpectedHeaderVersion(String expectedHeaderVersion)
	{
		this.expectedHeaderVersion = expectedHeaderVersion;
	}

	private CmdStruct send(String command)
	{
		CmdStruct cmd = new CmdStruct(device + " " + command);
		if (serverConnection == null)
		{
			cmd.response.add("FAIL: no QIS connection");
			return cmd;
		}
		serverConnection.executeCommand(cmd);
		return cmd;
	}

	private static boolean isRefused(CmdStruct cmd)
	{
		return cmd.response.isEmpty() || cmd.response.getFirst().trim().toUpperCase().startsWith("FAIL");
	}

	private static String firstLine(CmdStruct cmd)
	{
		return cmd.response.isEmpty() ? null : cmd.response.getFirst().trim();
	}

	@Override
	public String cmdSetStreamModePower(String param)
	{
		return firstLine(send("stream mode power " + param));
	}

	@Override
	public boolean cmdStartStream()
	{
		return !isRefused(send("stream start"));
	}

	@Override
	public boolean cmdStopStream()
	{
		return !isRefused(send("stream stop"));
	}

	@Override
	public boolean cmdTerminateStream()
	{
		return !isRefused(send("stream terminate"));
	}

	@Override
	public CmdStruct cmdQueryStream()
	{
		return send("stream?");
	}

	@Override
	public CmdStruct cmdReadStreamHeader()
	{
		return send("stream text header");
	}

	@Override
	public CmdStruct cmdReadStreamData()
	{
		CmdStruct cmd = new CmdStruct(device + " stream get");
		if (serverConnection != null)
		{
			serverConnection.executeBulkDataCommand(cmd);
		}
		return cmd;
	}

	@Override
	public String cmdGetConfRunTrigMode()
	{
		return firstLine(send("conf:run:trig:mode?"));
	}

	@Override
	public String cmdGetRunPower()
	{
		return firstLine(send("run:power?"));
	}

	@Override
	public String cmdSetFaultReset()
	{
		return firstLine(send("fault reset"));
	}

	@Override
	public String cmdSetBitCount()
	{
		return firstLine(send("stream mode resolution default"));
	}

	/**
	 * Parses the header lines; true when they give at least one channel group. The prompt line
	 * ("&gt;") is ignored by the parser like any line it does not know.
	 */
	@Override
	public boolean saveHeaderFromCmd(List<String> header)
	{
		try
		{
			StreamHeader_V2 parsed = new StreamHeader_V2(header);
			if (parsed.getChannelGroupCount() == 0)
			{
				return false;
			}
			if (expectedHeaderVersion != null && !header.stream().anyMatch(l -> l.trim().equalsIgnoreCase("version=" + expectedHeaderVersion.substring(1))))
			{
				LOGGER.warn("Stream header is not version {}", expectedHeaderVersion);
			}
			streamHeader = parsed;
			return true;
		}
		catch (RuntimeException exception)
		{
			LOGGER.error("Invalid stream header", exception);
			return false;
		}
	}
}
