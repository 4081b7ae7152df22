package properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings kept in a plain java.util.Properties file. A missing file gives the defaults; values
 * are written back by save().
 */
public abstract class PropertiesConfig
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesConfig.class);

    protected final Properties properties = new Properties();
    private File propertiesFile;

    protected PropertiesConfig(File propertiesFile)
    {
        this.propertiesFile = propertiesFile;
    }

    public File getPropertiesFile()
    {
        return propertiesFile;
    }

    public void setPropertiesFile(File propertiesFile)
    {
        this.propertiesFile = propertiesFile;
    }

    /** Replaces the values held with those of the file (none if the file does not exist). */
    public void load()
    {
        properties.clear();
        if (propertiesFile == null || !propertiesFile.isFile())
        {
            return;
        }
        try (InputStream in = Files.newInputStream(propertiesFile.toPath()))
        {
            properties.load(in);
        }
        catch (IOException | IllegalArgumentException e)
        {
            LOGGER.error("Failed to load the settings file [{}]", propertiesFile, e);
        }
    }

    public void save()
    {
        if (propertiesFile == null)
        {
            return;
        }
        try
        {
            File dir = propertiesFile.getAbsoluteFile().getParentFile();
            if (dir != null)
            {
                Files.createDirectories(dir.toPath());
            }
            try (OutputStream out = Files.newOutputStream(propertiesFile.toPath()))
            {
                properties.store(out, null);
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to save the settings file [{}]", propertiesFile, e);
        }
    }

    protected String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    protected boolean getBoolean(String key, boolean defaultValue)
    {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    protected int getInt(String key, int defaultValue)
    {
        String value = properties.getProperty(key);
        try
        {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            LOGGER.warn("Setting [{}] is not an integer: [{}]", key, value);
            return defaultValue;
        }
    }

    protected double getDouble(String key, double defaultValue)
    {
        String value = properties.getProperty(key);
        try
        {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            LOGGER.warn("Setting [{}] is not a number: [{}]", key, value);
            return defaultValue;
        }
    }

    /** Stores the value's text; a null value removes the setting. */
    protected void set(String key, Object value)
    {
        if (value == null)
        {
            properties.remove(key);
        }
        else
        {
            properties.setProperty(key, String.valueOf(value));
        }
    }
}
