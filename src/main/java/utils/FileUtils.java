package utils;

import com.elsano.qc.utils.OS;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils
{

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils()
    {
    }

    /**
     * On an OS that is not recognised, this only logs an error; nothing is thrown to the caller.
     */
    public static void openSystemFileExplorer(File targetFile)
    {
        if (OS.isWindows())
        {
            openSystemFileExplorer_win(targetFile);
        }
        else if (OS.isUnix())
        {
            openSystemFileExplorer_lin(targetFile);
        }
        else if (OS.isMac())
        {
            openSystemFileExplorer_mac(targetFile);
        }
        else
        {
            LOGGER.error("Unsupported OS");
        }
    }

    private static void openSystemFileExplorer_win(File targetFile)
    {

        // Desktop.open is preferred. The explorer command is the fallback when AWT has no desktop
        // or the OPEN action is unsupported.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
        {
            try
            {
                Desktop.getDesktop().open(targetFile);
            }
            catch (Exception exception)
            {
                LOGGER.error("Error opening OS file explorer", exception);
            }
        }
        else
        {
            List<String> command = new ArrayList<>();
            command.add("explorer");
            command.add(targetFile.getAbsolutePath());

            ProcessBuilder processBuilder = new ProcessBuilder(command);

            try
            {
                // The process is not waited on and its exit code is ignored. Only a failure to
                // launch it is logged.
                processBuilder.start();
            }
            catch (Exception exception)
            {
                LOGGER.error("Error opening File Explorer", exception);
            }
        }
    }

    /**
     * On Unix, xdg-open is always used and Desktop is never tried.
     */
    private static void openSystemFileExplorer_lin(File targetFile)
    {
        List<String> command = new ArrayList<>();
        command.add("xdg-open");
        command.add(targetFile.getAbsolutePath());

        ProcessBuilder processBuilder = new ProcessBuilder(command);

        try
        {
            processBuilder.start();
        }
        catch (Exception exception)
        {
            LOGGER.error("Error opening File Manager", exception);
        }
    }

    private static void openSystemFileExplorer_mac(File targetFile)
    {

        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
        {
            try
            {
                Desktop.getDesktop().open(targetFile);
            }
            catch (Exception exception)
            {
                LOGGER.error("Error opening OS file explorer", exception);
            }
        }
        else
        {
            List<String> command = new ArrayList<>();
            command.add("open");
            command.add(targetFile.getAbsolutePath());

            ProcessBuilder processBuilder = new ProcessBuilder(command);

            try
            {
                processBuilder.start();
            }
            catch (Exception exception)
            {
                LOGGER.error("Error opening Finder", exception);
            }
        }
    }

    public static void openLogDirectoryInExplorer()
    {
        File logFileDir = CommonFiles.getLoggingDirectory();
        openSystemFileExplorer(logFileDir);
    }


    /**
     * Finds the nearest existing directory for a given path.
     *
     * <p>If the supplied path already refers to an existing directory, that
     * directory is returned. If the path is a file or does not exist, the
     * nearest existing parent directory is returned instead.</p>
     *
     * @param path the requested path; may be {@code null} or blank
     * @return an existing directory when one can be found, otherwise {@code null}
     *         if the path is null or blank, or no suitable directory exists
     */
    public static File resolveInitialDirectory(String path)
    {
        if (path == null || path.isBlank()) return null;
        // Making the path absolute gives a relative path parents to climb. Without this, "a/b.txt"
        // would stop at "a" and then at null.
        File dir = new File(path).getAbsoluteFile();

        // If it's not an existing directory, step up until we find one
        while (dir != null && !dir.isDirectory())
        {
            // For example, /home/u/missing/file.txt climbs to /home/u/missing and then to /home/u.
            // The result is null only when no ancestor is an existing directory.
            dir = dir.getParentFile();
        }

        return dir; // may be null
    }
}
