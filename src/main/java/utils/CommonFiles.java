/*
 * Resolves the file locations the application uses. Install-relative locations (resources,
 * DeviceConfig, manual) are derived from where this class was loaded. Per-user locations (logs,
 * profiles, configuration) sit under the home directory, using a different base on Windows than on
 * other systems. Install-relative paths all start from getApplicationJarFilePath, and a parent
 * folder whose name contains "target" is stepped over so a build-tree run and an installed run
 * resolve alike. No method creates a directory or checks that one exists; the static members only
 * build paths.
 */
package utils;

import com.elsano.qc.files.utils.CommonFilePaths;
import com.elsano.qc.utils.OS;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CommonFiles
{

    private CommonFiles()
    {
    }

    public static boolean isIDE()
    {
        File applicationJarFile = CommonFiles.getApplicationJarFile();
        // True when the code source is the build output folder rather than a packaged jar; the
        // platform separator is used so the check works on Windows and elsewhere.
        return applicationJarFile.getAbsolutePath().contains("target" + File.separator + "classes");
    }

    public static String getApplicationJarFilePath()
    {
        String path = CommonFiles.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // The code-source location is a URL path, so characters such as spaces arrive
        // percent-encoded ("%20"); decoding turns it into a path File can use.
        return URLDecoder.decode(path, StandardCharsets.UTF_8);
    }

    public static File getApplicationJarFile()
    {
        return new File(getApplicationJarFilePath());
    }

    public static String getApplicationDirectoryPath()
    {
        File applicationJarFile = getApplicationJarFile();
        File parentFile = applicationJarFile.getParentFile();

        // From a build tree the code source is target/classes, whose parent is target, so one more
        // step up gives the project folder: /proj/target/classes → /proj/target → /proj. A jar in
        // /opt/app gives /opt/app unchanged.
        if (parentFile.getName().contains("target"))
        {
            parentFile = parentFile.getParentFile();
        }

        return parentFile.getAbsolutePath();
    }

    public static File getApplicationDirectoryFile()
    {
        return new File(getApplicationDirectoryPath());
    }

    public static String getResourcesDirectory()
    {
        String appDir = getApplicationDirectoryPath();
        return appDir + File.separator + "resources";
    }

    public static String getDeviceConfigDirectory()
    {
        String resourcesDir = getResourcesDirectory();
        // Yields the DeviceConfig folder beside resources, e.g. /opt/app/resources →
        // /opt/app/DeviceConfig.
        return resourcesDir.replace("resources", "DeviceConfig");
    }

    public static String getProfilesDirectory()
    {
        return getResourcesDirectory() + File.separator + "profiles";
    }

    public static String getApplicationDeviceConfigPath()
    {
        // Ends with a separator so callers can append a file name directly.
        return getDeviceConfigDirectory() + File.separator;
    }

    public static String getApplicationBreakerConfigPath()
    {
        return getDeviceConfigDirectory() + File.separator + "breaker";
    }

    public static String getApplicationDefaultColorDirectoryPath()
    {
        return getDeviceConfigDirectory() + File.separator + "colors";
    }

    public static File getLoggingDirectory()
    {
        if (OS.isWindows())
        {
            // File(parent, child) resolves the leading "/" child beneath user.home rather than at
            // the filesystem root.
            return new File(System.getProperty("user.home"), "/AppData/Local/Elsano/QPS/Logs");
        }

        return new File(System.getProperty("user.home"), "/.elsano/QPS/Logs");
    }

    public static File getQISLoggingDirectory()
    {
        if (OS.isWindows())
        {
            return new File(System.getProperty("user.home"), "/AppData/Local/Elsano/QIS/Logs");
        }

        return new File(System.getProperty("user.home"), "/.elsano/QIS/Logs");
    }

    public static Path getDefaultRecordingPath()
    {
        Path defaultDocs = CommonFilePaths.getUserDocumentsPath();
        // Path.of joins the segments with the platform separator under the user's documents
        // folder.
        return java.nio.file.Path.of(defaultDocs.toString(), "Elsano", "QPS", "Recordings");
    }

    public static Path getRecordingProfileDirectory()
    {
        if (OS.isWindows())
        {
            return Paths.get(System.getProperty("user.home"), "AppData", "Local", "Elsano", "QPS", "Profiles");
        }

        return Paths.get(System.getProperty("user.home"), ".elsano", "QPS", "Profiles");
    }

    public static File getConfigurationDirectory()
    {
        if (OS.isWindows())
        {
            return new File(System.getProperty("user.home"), "/AppData/Local/Elsano/QPS/Config");
        }

        return new File(System.getProperty("user.home"), "/.elsano/QPS/Config");
    }

    public static File getAppConfigurationFile()
    {
        return new File(CommonFiles.getConfigurationDirectory(), "app.properties");
    }

    public static File getUserConfigurationFile()
    {
        return new File(CommonFiles.getConfigurationDirectory(), "user.properties");
    }

    public static File getUserManualHtmlFile()
    {
        File applicationJarFile = getApplicationJarFile();
        File parentFile = applicationJarFile.getParentFile();

        // Uses the same build-tree test as getApplicationDirectoryPath: a build run reads the
        // generated manual, an installed run reads the bundled manual folder.
        if (parentFile.getName().contains("target"))
        {
            return new File(parentFile, "generated-docs" + File.separator+ "html" + File.separator + "qps-manual.html");
        }
        else
        {
            return new File(parentFile, "manual"+ File.separator+ "qps-manual.html");
        }
    }

}
