package location;

import java.time.Duration;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Where a chart's window sits on a trace: the trace's extent (earliest and latest time), the
 * window currently shown, and the conversion of times to record numbers at the trace's sample
 * period.
 */
public class WindowLocationManager
{
    private long samplePeriod_nS;
    private Duration minimumExtent = Duration.ZERO;
    private Duration maximumExtent = Duration.ZERO;
    private final ObjectProperty<WindowLocation> currentWindowLocation =
            new SimpleObjectProperty<>(new WindowLocation(Duration.ZERO, Duration.ZERO));

    public WindowLocationManager(long samplePeriod_nS)
    {
        this.samplePeriod_nS = samplePeriod_nS;
    }

    public long getSamplePeriod_nS()
    {
        return samplePeriod_nS;
    }

    public void setSamplePeriod_nS(long samplePeriod_nS)
    {
        this.samplePeriod_nS = samplePeriod_nS;
    }

    /** The record at a time (whole sample periods, rounded down); e.g. 30 mS at 20 uS is record 1500. */
    public long toRecordNumber(Duration time)
    {
        return samplePeriod_nS > 0 ? time.toNanos() / samplePeriod_nS : 0;
    }

    public Duration toTime(long recordNumber)
    {
        return Duration.ofNanos(recordNumber * samplePeriod_nS);
    }

    public Duration getMinimumExtent()
    {
        return minimumExtent;
    }

    public Duration getMaximumExtent()
    {
        return maximumExtent;
    }

    public void setExtents(Duration minimumExtent, Duration maximumExtent)
    {
        this.minimumExtent = minimumExtent;
        this.maximumExtent = maximumExtent;
    }

    public WindowLocation getCurrentWindowLocation()
    {
        return currentWindowLocation.get();
    }

    public void setCurrentWindowLocation(WindowLocation windowLocation)
    {
        currentWindowLocation.set(windowLocation);
    }

    public ObjectProperty<WindowLocation> currentWindowLocationProperty()
    {
        return currentWindowLocation;
    }

    public Duration getWindowStartTime()
    {
        return getCurrentWindowLocation().getStartTime();
    }

    public Duration getWindowDuration()
    {
        return getCurrentWindowLocation().getDuration();
    }
}
