package properties;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the application is in its life: which start/stop phases are complete and whether the
 * main window shows a device or a recording.
 */
public class AppState
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AppState.class);

    public enum AppPhase
    {
        CONNECTED_TO_QIS,
        TRACE_LOADING_STARTING,
        SHUTTING_DOWN
    }

    public enum View
    {
        NONE,
        DEVICE,
        ARCHIVE
    }

    private static AppState instance;

    private final Set<AppPhase> completed = EnumSet.noneOf(AppPhase.class);
    private View view = View.NONE;

    private AppState()
    {
    }

    public static synchronized AppState getInstance()
    {
        if (instance == null)
        {
            instance = new AppState();
        }
        return instance;
    }

    public synchronized void setToComplete(AppPhase phase)
    {
        completed.add(phase);
        LOGGER.info("Application phase complete: {}", phase);
    }

    public synchronized boolean isComplete(AppPhase phase)
    {
        return completed.contains(phase);
    }

    public synchronized void setToDeviceView()
    {
        view = View.DEVICE;
    }

    public synchronized void setToArchiveView()
    {
        view = View.ARCHIVE;
    }

    public synchronized View getView()
    {
        return view;
    }
}
