package properties;

import com.elsano.qc.utils.ImageFormat;
import com.elsano.qc.utils.TimeUnit;

import java.io.File;
import java.util.List;

import utils.CommonFiles;

/**
 * User settings (user.properties): folders last used, recording locations, display precision and
 * update rate, time axis format, snapshot image format. Also holds the stats grid settings of the
 * recording in use.
 */
public class UserConfigManager extends PropertiesConfig
{
    static final String PREVIOUS_USER_DIRECTORY = "previous.user.directory";
    static final String FILE_DIRECTORY = "file.directory";
    static final String ARCHIVE_ROOT = "archive.root";
    static final String NEXT_RECORDING_ROOT_PATH = "next.recording.root.path";
    static final String SPARSE_DIGITAL_STORAGE = "sparse.digital.storage";
    static final String IMAGE_FORMAT = "image.format";
    static final String DISPLAY_UPDATE_INTERVAL = "display.update.interval";
    static final String DISPLAY_VALUE_PRECISION = "display.value.precision";
    static final String SHOW_STANDARD_RMS = "show.standard.rms";
    static final String X_AXIS_TIME_PRECISION = "x.axis.time.precision";
    static final String X_AXIS_DISPLAY_AS_HHMMSS = "x.axis.display.hhmmss";
    static final String X_AXIS_TIME_UNITS = "x.axis.time.units";

    private final StatsGridConfigManager statsGridConfigManager = new StatsGridConfigManager();

    UserConfigManager(File propertiesFile)
    {
        super(propertiesFile);
    }

    /** The folder a recording was last opened from or saved to; null if none yet. */
    public String getPreviousUserDirectory()
    {
        return getString(PREVIOUS_USER_DIRECTORY, null);
    }

    public void setPreviousUserDirectory(String directory)
    {
        set(PREVIOUS_USER_DIRECTORY, directory);
    }

    /** The folder file choosers start in when no folder was used before (the user's home). */
    public String getFileDirectory()
    {
        return getString(FILE_DIRECTORY, System.getProperty("user.home"));
    }

    /** The folder recordings are kept in. */
    public String getArchiveRoot()
    {
        return getString(ARCHIVE_ROOT, CommonFiles.getDefaultRecordingPath().toString());
    }

    public void setArchiveRoot(String archiveRoot)
    {
        set(ARCHIVE_ROOT, archiveRoot);
    }

    /** The folder the next recording goes to; empty for the archive root. */
    public String getNextRecordingRootPath()
    {
        return getString(NEXT_RECORDING_ROOT_PATH, "");
    }

    public void setNextRecordingRootPath(String path)
    {
        set(NEXT_RECORDING_ROOT_PATH, path);
    }

    /** Whether digital channels are recorded as sparse files. */
    public boolean getIsSparseDigitalStorage()
    {
        return getBoolean(SPARSE_DIGITAL_STORAGE, true);
    }

    /** The snapshot image format; the first format offered when none was chosen. */
    public String getImageFormatStr()
    {
        List<String> formats = ImageFormat.getAllAsStringList();
        return getString(IMAGE_FORMAT, formats.isEmpty() ? null : formats.getFirst());
    }

    public void setImageFormatStr(String imageFormat)
    {
        set(IMAGE_FORMAT, imageFormat);
    }

    /** Seconds between display updates of live figures. */
    public double getDisplayUpdateInterval()
    {
        return getDouble(DISPLAY_UPDATE_INTERVAL, 0.5);
    }

    /** Decimal places of displayed values. */
    public int getDisplayValuePrecision()
    {
        return getInt(DISPLAY_VALUE_PRECISION, 3);
    }

    public boolean getShowStandardRMS()
    {
        return getBoolean(SHOW_STANDARD_RMS, false);
    }

    /** Decimal places of times on the x axis. */
    public int getXAxisTimePrecision()
    {
        return getInt(X_AXIS_TIME_PRECISION, 3);
    }

    public boolean getXAxisDisplayAsHHMMSS()
    {
        return getBoolean(X_AXIS_DISPLAY_AS_HHMMSS, false);
    }

    /** The x axis time unit, stored by its unit text; seconds unless set. */
    public TimeUnit.TimeUnits getXAxisTimeUnits()
    {
        String unit = getString(X_AXIS_TIME_UNITS, "S");
        TimeUnit.TimeUnits[] all = TimeUnit.TimeUnits.values();
        for (TimeUnit.TimeUnits timeUnits : all)
        {
            if (timeUnits.getUnit().equals(unit))
            {
                return timeUnits;
            }
        }
        for (TimeUnit.TimeUnits timeUnits : all)
        {
            if (timeUnits.getUnit().equalsIgnoreCase(unit))
            {
                return timeUnits;
            }
        }
        return all[0];
    }

    public StatsGridConfigManager getStatsGridConfigManager()
    {
        return statsGridConfigManager;
    }
}
