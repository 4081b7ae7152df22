package properties;

import java.io.File;

import javafx.stage.Stage;

import utils.javafx.KeyEventUtils;

/**
 * Application settings (app.properties): the QIS server's host and ports, export and stats-tab
 * choices, the update location and the main window's last position.
 * <p>
 * The QIS host and ports point at this machine unless set, in app.properties or as a system
 * property (-Dqis.host, -Dqis.port, -Dqis.rest.port); a set value counts as overridden.
 */
public class AppConfigManager extends PropertiesConfig
{
    public static final String fileSeparator = File.separator;

    static final String QIS_HOST = "qis.host";
    static final String QIS_PORT = "qis.port";
    static final String QIS_REST_PORT = "qis.rest.port";
    static final String END_RECORDING_ACTION = "end.recording.action";
    static final String DEFAULT_CSV_DIRECTORY = "default.csv.directory";
    static final String STATS_TAB_STATS_STATE = "stats.tab.stats.state";
    static final String UPDATE_CHECK_URL = "update.check.url";
    static final String WHATS_NEW_SHOWN_VERSION = "whats.new.shown.version";
    static final String WINDOW_PREFIX = "main.window.";

    public static final String DEFAULT_QIS_HOST = "localhost";
    public static final int DEFAULT_QIS_PORT = 9722;
    public static final int DEFAULT_QIS_REST_PORT = 9780;
    /** Where the update check asks for the latest version (a text file whose first line is it). */
    public static final String DEFAULT_UPDATE_CHECK_URL = "http://localhost:9781/qps/latest-version.txt";

    private final KeyEventUtils keyEventUtils = new KeyEventUtils();

    AppConfigManager(File propertiesFile)
    {
        super(propertiesFile);
    }

    private String overriddenValue(String key)
    {
        String value = System.getProperty(key);
        return value != null && !value.isBlank() ? value.trim() : getString(key, null);
    }

    public String getQisHost()
    {
        String host = overriddenValue(QIS_HOST);
        return host != null ? host : DEFAULT_QIS_HOST;
    }

    public int getQisPort()
    {
        return portValue(QIS_PORT, DEFAULT_QIS_PORT);
    }

    public int getQisRestPort()
    {
        return portValue(QIS_REST_PORT, DEFAULT_QIS_REST_PORT);
    }

    private int portValue(String key, int defaultPort)
    {
        String value = overriddenValue(key);
        try
        {
            return value != null ? Integer.parseInt(value) : defaultPort;
        }
        catch (NumberFormatException e)
        {
            return defaultPort;
        }
    }

    public boolean isQisHostOverridden()
    {
        return overriddenValue(QIS_HOST) != null;
    }

    public boolean isQisPortOverridden()
    {
        return overriddenValue(QIS_PORT) != null;
    }

    public boolean isQisRestPortOverridden()
    {
        return overriddenValue(QIS_REST_PORT) != null;
    }

    public EndRecordingAction getEndRecordingAction()
    {
        try
        {
            return EndRecordingAction.valueOf(getString(END_RECORDING_ACTION, EndRecordingAction.DELETE.name()));
        }
        catch (IllegalArgumentException e)
        {
            return EndRecordingAction.DELETE;
        }
    }

    /** The folder CSV exports go to; empty when the stream's own folder is used. */
    public String getDefaultCSVDirectory()
    {
        return getString(DEFAULT_CSV_DIRECTORY, "");
    }

    public void setDefaultCSVDirectory(String directory)
    {
        set(DEFAULT_CSV_DIRECTORY, directory);
    }

    /** Which of min, max, mean and rms the stats tab shows (4 flags, in that order). */
    public boolean[] getStatsTabStatsState()
    {
        boolean[] state = {true, true, true, true};
        String[] values = getString(STATS_TAB_STATS_STATE, "").split(",");
        if (values.length == state.length)
        {
            for (int i = 0; i < state.length; i++)
            {
                state[i] = Boolean.parseBoolean(values[i].trim());
            }
        }
        return state;
    }

    public void setStatsTabStatsState(boolean[] state)
    {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < state.length; i++)
        {
            value.append(i > 0 ? "," : "").append(state[i]);
        }
        set(STATS_TAB_STATS_STATE, value.toString());
    }

    public KeyEventUtils getKeyEventUtils()
    {
        return keyEventUtils;
    }

    public String getUpdateCheckUrl()
    {
        return getString(UPDATE_CHECK_URL, DEFAULT_UPDATE_CHECK_URL);
    }

    /** The application version whose What's New was last shown, empty if none. */
    public String getWhatsNewShownVersion()
    {
        return getString(WHATS_NEW_SHOWN_VERSION, "");
    }

    public void setWhatsNewShownVersion(String version)
    {
        set(WHATS_NEW_SHOWN_VERSION, version);
    }

    /** Keeps the main window's position, size and maximised state as it closes. */
    public void setClosingWindowProperties(Stage stage)
    {
        if (stage == null)
        {
            return;
        }
        set(WINDOW_PREFIX + "maximised", stage.isMaximized());
        if (!stage.isMaximized())
        {
            set(WINDOW_PREFIX + "x", stage.getX());
            set(WINDOW_PREFIX + "y", stage.getY());
            set(WINDOW_PREFIX + "width", stage.getWidth());
            set(WINDOW_PREFIX + "height", stage.getHeight());
        }
    }
}
