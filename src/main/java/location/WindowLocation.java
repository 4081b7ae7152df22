package location;

import java.time.Duration;

/**
 * The span of a trace a chart shows: from startTime to endTime, times from the trace's start.
 */
public class WindowLocation
{
    private final Duration startTime;
    private final Duration endTime;

    public WindowLocation(Duration startTime, Duration endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Duration getStartTime()
    {
        return startTime;
    }

    public Duration getEndTime()
    {
        return endTime;
    }

    public Duration getDuration()
    {
        return endTime.minus(startTime);
    }

    @Override
    public String toString()
    {
        return "WindowLocation[" + startTime + " - " + endTime + "]";
    }
}
