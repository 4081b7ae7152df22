package application.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration file (conf.xml) of the recording in use: a properties XML file in the
 * recording's directory, created with the recording and loaded when it is opened.
 */
public class Configuration
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    public static final String CONF_FILE_NAME = "conf.xml";

    private static Configuration instance;

    private final Properties properties = new Properties();
    private File confFile;

    private Configuration()
    {
    }

    public static synchronized Configuration getInstance()
    {
        if (instance == null)
        {
            instance = new Configuration();
        }
        return instance;
    }

    /** Points the configuration at the conf.xml of the given recording directory. */
    public void setConfFileDir(String dir)
    {
        confFile = new File(dir, CONF_FILE_NAME);
    }

    /** Creates conf.xml in the recording directory (keeping one already there) and uses it. */
    public void createNewFile(String dir)
    {
        setConfFileDir(dir);
        if (confFile.exists())
        {
            return;
        }
        properties.clear();
        try (OutputStream out = Files.newOutputStream(confFile.toPath()))
        {
            properties.storeToXML(out, "Recording configuration");
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to create the configuration file [{}]", confFile, e);
        }
    }

    /** Loads conf.xml of the current recording directory; a missing or bad file leaves it empty. */
    public void loadConfig()
    {
        properties.clear();
        if (confFile == null || !confFile.exists())
        {
            return;
        }
        try (InputStream in = Files.newInputStream(confFile.toPath()))
        {
            properties.loadFromXML(in);
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to load the configuration file [{}]", confFile, e);
        }
    }
}
