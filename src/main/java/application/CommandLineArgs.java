package application;

import java.io.File;

import valdeTor.ValdeTor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's command line: {@code -open <recording.qps | recording dir>} opens a recording at
 * start, {@code -connect <device string>} connects to a device at start.
 */
public class CommandLineArgs
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineArgs.class);

    private static CommandLineArgs instance;

    private boolean containsOpen = false;
    private String openPath = "";
    private boolean containsConnect = false;
    private String connectDeviceString = "";

    private CommandLineArgs()
    {
    }

    public static synchronized CommandLineArgs getInstance()
    {
        if (instance == null)
        {
            instance = new CommandLineArgs();
        }
        return instance;
    }

    /**
     * Reads -open and -connect (also written with two dashes) with the value that follows each.
     * Other arguments are logged and ignored.
     */
    public void parse(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i].replaceFirst("^--", "-");
            boolean hasValue = i + 1 < args.length;
            if (arg.equalsIgnoreCase("-open"))
            {
                containsOpen = true;
                openPath = hasValue ? args[++i] : "";
            }
            else if (arg.equalsIgnoreCase("-connect"))
            {
                containsConnect = true;
                connectDeviceString = hasValue ? args[++i] : "";
            }
            else
            {
                LOGGER.warn("Ignoring unknown command line argument [{}]", args[i]);
            }
        }
    }

    public boolean contains_open()
    {
        return containsOpen;
    }

    public void setContainsOpen(boolean containsOpen)
    {
        this.containsOpen = containsOpen;
    }

    /** Valid when the path names an existing .qps file or a directory holding one. */
    public boolean isValidOpen()
    {
        return qpsFile() != null;
    }

    /** Opens the recording's .qps file the way File > Open does (upgrade, repair, checks, pending edits). */
    public boolean openArchive()
    {
        File qpsFile = qpsFile();
        return qpsFile != null && ValdeTor.selectValdeTor(qpsFile.getAbsolutePath(), true) != null;
    }

    private File qpsFile()
    {
        if (openPath == null || openPath.isBlank())
        {
            return null;
        }
        File file = new File(openPath);
        if (file.isFile())
        {
            return QPSFile.endsWithExt(file) ? file : null;
        }
        File[] qpsFiles = file.isDirectory() ? file.listFiles(QPSFile::endsWithExt) : null;
        return qpsFiles != null && qpsFiles.length > 0 ? qpsFiles[0] : null;
    }

    public boolean contains_connect()
    {
        return containsConnect;
    }

    public void setContainsConnect(boolean containsConnect)
    {
        this.containsConnect = containsConnect;
    }

    /** Valid when the device string has the form the connection expects ("a::b"). */
    public boolean isValidConnect()
    {
        return connectDeviceString != null && Globals.STREAM_CONTROL_PROPERTIES.isValidDeviceString(connectDeviceString);
    }

    public String getConnectDeviceString()
    {
        return connectDeviceString;
    }

    public void setConnectDeviceString(String connectDeviceString)
    {
        this.connectDeviceString = connectDeviceString;
    }
}
