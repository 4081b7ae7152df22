package utils.javafx;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;

/**
 * An FX pulse timer that calls handleUpdate at most once per time interval (seconds), on the FX
 * thread. start and stop may be called from any thread.
 */
public abstract class QAnimationTimer
{
    private volatile long intervalNS;
    private long lastUpdateNS = -1;

    private final AnimationTimer timer = new AnimationTimer()
    {
        @Override
        public void handle(long now)
        {
            if (lastUpdateNS < 0 || now - lastUpdateNS >= intervalNS)
            {
                lastUpdateNS = now;
                handleUpdate(now);
            }
        }
    };

    public QAnimationTimer(double timeIntervalS)
    {
        setTimeInterval(timeIntervalS);
    }

    public abstract void handleUpdate(long nowNS);

    public void start()
    {
        runOnFx(() -> {
            lastUpdateNS = -1;
            timer.start();
        });
    }

    public void stop()
    {
        runOnFx(timer::stop);
    }

    public void setTimeInterval(double timeIntervalS)
    {
        intervalNS = Math.round(timeIntervalS * 1e9);
    }

    public boolean isSameTimeInterval(double timeIntervalS)
    {
        return intervalNS == Math.round(timeIntervalS * 1e9);
    }

    private static void runOnFx(Runnable runnable)
    {
        if (Platform.isFxApplicationThread())
        {
            runnable.run();
        }
        else
        {
            Platform.runLater(runnable);
        }
    }
}
