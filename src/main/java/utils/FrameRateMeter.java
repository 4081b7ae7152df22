package utils;

import javafx.animation.AnimationTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the JavaFX frame rate once a second. Runs only with the performance controls on
 * (DebugUtil); call on the FX thread.
 */
public class FrameRateMeter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FrameRateMeter.class);

    private static AnimationTimer timer;

    private FrameRateMeter()
    {
    }

    public static void startFrameRateMeter()
    {
        if (timer != null || !DebugUtil.isShowPerformanceControls())
        {
            return;
        }
        timer = new AnimationTimer()
        {
            private long periodStartNS = -1;
            private int frames = 0;

            @Override
            public void handle(long now)
            {
                if (periodStartNS < 0)
                {
                    periodStartNS = now;
                    return;
                }
                frames++;
                long elapsed = now - periodStartNS;
                if (elapsed >= 1_000_000_000L)
                {
                    LOGGER.info("Frame rate: {} fps", String.format("%.1f", frames * 1e9 / elapsed));
                    frames = 0;
                    periodStartNS = now;
                }
            }
        };
        timer.start();
    }
}
