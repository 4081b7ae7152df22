/*
 * Helpers for the report feature: they format numbers for display, choose a default report path
 * and check a chosen output location. The default path runs from defaultFilePath through
 * defaultParentDirectory to the recording path held by the global chart window controller. On the
 * way it creates a user_data folder there, and falls back to the user's home directory when that
 * folder cannot be made. validateOutputFile reports the first problem it finds through the
 * supplied consumer and returns false, or returns true when every check passes.
 */
package com.elsano.qps.reports;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import properties.ConfigManager;

public class ReportUtils
    {
    public static String formattedValue(double value)
        {
        String valueToDisplay;

        // NaN and both infinities skip formatting and are shown as three dashes.
        if (Double.isFinite(value))
            {
            // The precision is read from the user configuration on every call, so a changed
            // setting applies to the next value formatted.
            int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();

            // Only values above 1e8 switch to scientific notation, and large negative values still
            // take the fixed-point branch. With a precision of 2, 2.5e9 becomes 2.50e+09 and
            // 1234.5 becomes 1,234.50 under an English locale.
            if (value > 1e8)
                {
                var valuePrecisionFormatStr = "%." + valuePrecision + "e";
                valueToDisplay = String.format(valuePrecisionFormatStr, value);
                }
            else
                {
                String valuePrecisionFormatStr = "%,." + valuePrecision + "f";
                valueToDisplay = String.format(valuePrecisionFormatStr, value);
                }

            }
        else
            {
            valueToDisplay = "---";
            }

        return valueToDisplay;
        }

    /**
     * Default report name consisting of system locale time
     * followed by "_report". The parent directory is the "user_data" subdirectory
     * of the recording folder.
     */
    public static String defaultFilePath()
        {
        // get the default parent directory or use the user's home directory
        String defaultDirPath = defaultParentDirectory();
        // A null here means the user_data folder could not be created.
        if (defaultDirPath == null)
            {
            defaultDirPath = new File(System.getProperty("user.home")).getAbsolutePath();
            }

        // The timestamp is precise to the second and sorts in time order as text. The result has
        // no extension, giving a path of the form parent, separator, timestamp, then _report.
        String timestampPattern = "yyyy-MM-dd-HH-mm-ss";
        LocalDateTime date = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timestampPattern);
        String timestamp = date.format(formatter);
        String defaultFileName = timestamp + "_report";

        return defaultDirPath + File.separator + defaultFileName;
        }

    public static String defaultParentDirectory()
        {
        String defaultDir = "user_data";
        String qpsDir = recordingPath();

        File exportDir = new File(qpsDir + File.separator + defaultDir);
        if (!exportDir.exists())
            {
            // mkdirs also creates any missing parent folders. A failed creation returns null so
            // that the caller can fall back to another directory.
            boolean ok = exportDir.mkdirs();
            if (!ok)
                {
                return null;
                }
            }

        return exportDir.getAbsolutePath();
        }

    /**
     * Gets the path being used for QPS
     */
    private static String recordingPath()
        {
        // Globals.chartWindowClass must be set before any default path is computed, because it is
        // dereferenced without a check.
        ChartWindowController chartWindowController = Globals.chartWindowClass;
        return chartWindowController.recordingPath();
        }

    public static boolean validateOutputFile(File nextFile, Consumer<String> errorConsumer)
        {
        var lOK = false;
        if (nextFile == null)
            {
            errorConsumer.accept("Selected file may not be empty");
            return lOK;
            }

        Path path;
        // toPath throws InvalidPathException when the name cannot form a path on this file system,
        // and that is reported here instead of propagated.
        try
            {
            path = nextFile.toPath();
            }
        catch (Exception lEx)
            {
            errorConsumer.accept("Selected file has invalid path");
            return lOK;
            }

        // A relative file has no root and is rejected, so only absolute selections can pass.
        Path root = path.getRoot();
        if (root == null)
            {
            errorConsumer.accept("Selected file has invalid path");
            return lOK;
            }

        // The root must equal one of the default file system's root directories, such as an
        // existing drive on Windows or / on Unix-like systems.
        boolean rootKnown = StreamSupport.stream(FileSystems.getDefault()
                                                            .getRootDirectories()
                                                            .spliterator(), false)
                                         .anyMatch(r -> r.equals(root));
        if (!rootKnown)
            {
            errorConsumer.accept("Selected file has invalid path");
            return lOK;
            }

        if (!Files.exists(root))
            {
            errorConsumer.accept("Selected file has invalid path");
            return lOK;
            }

        // The selection must be an existing directory or must not exist yet; an existing regular
        // file is rejected.
        if (nextFile.exists() && !nextFile.isDirectory())
            {
            errorConsumer.accept("Selected file is not a directory");
            return lOK;
            }

        File parent = nextFile.getParentFile();
        // Walks upward from the parent and stops before the root. Missing ancestors are allowed,
        // but any existing ancestor that is not a directory fails the check.
        while (parent != null && !parent.toPath().equals(root))
            {
            if (parent.exists() && !parent.isDirectory())
                {
                errorConsumer.accept("Selected file ancestors must be directories");
                return lOK;
                }

            parent = parent.getParentFile();
            }

        lOK = true;

        return lOK;
        }
    }
