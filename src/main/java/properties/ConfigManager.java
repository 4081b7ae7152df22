package properties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import utils.CommonFiles;

/**
 * Holds the application settings (app.properties) and the user settings (user.properties), in
 * the user's configuration directory (see CommonFiles), or in a temporary directory after
 * initialiseToUnitTestFiles().
 */
public class ConfigManager
{
    private static ConfigManager instance;

    private File appConfigFile;
    private File userConfigFile;

    private AppConfigManager appConfigManager;
    private UserConfigManager userConfigManager;

    private ConfigManager()
    {
    }

    public static synchronized ConfigManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Points the settings at fresh files in a new temporary directory, so that tests and demos
     * never read or write the user's settings. Call before initialise().
     */
    public void initialiseToUnitTestFiles()
    {
        try
        {
            File dir = Files.createTempDirectory("qps-config").toFile();
            dir.deleteOnExit();
            appConfigFile = new File(dir, CommonFiles.getAppConfigurationFile().getName());
            userConfigFile = new File(dir, CommonFiles.getUserConfigurationFile().getName());
            appConfigFile.deleteOnExit();
            userConfigFile.deleteOnExit();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot create a temporary settings directory", e);
        }
    }

    /** Creates the settings on their files (the user's files unless pointed elsewhere before). */
    public void initialise()
    {
        if (appConfigFile == null)
        {
            appConfigFile = CommonFiles.getAppConfigurationFile();
        }
        if (userConfigFile == null)
        {
            userConfigFile = CommonFiles.getUserConfigurationFile();
        }
        appConfigManager = new AppConfigManager(appConfigFile);
        userConfigManager = new UserConfigManager(userConfigFile);
    }

    public void load()
    {
        getAppConfigManager().load();
        getUserConfigManager().load();
    }

    public void save()
    {
        getAppConfigManager().save();
        getUserConfigManager().save();
    }

    public AppConfigManager getAppConfigManager()
    {
        ensureInitialised();
        return appConfigManager;
    }

    public UserConfigManager getUserConfigManager()
    {
        ensureInitialised();
        return userConfigManager;
    }

    /** Settings asked for before the start code set them up are initialised and loaded here. */
    private synchronized void ensureInitialised()
    {
        if (appConfigManager == null)
        {
            initialise();
            appConfigManager.load();
            userConfigManager.load();
        }
    }
}
