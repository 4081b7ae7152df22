package utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Developer switches, read from system properties at start (e.g. -Dqps.dev.tools=true):
 * <ul>
 * <li>qps.dev.tools: developer menus and tools, and developer debug messages;</li>
 * <li>qps.performance.controls: the performance windows and the frame rate meter;</li>
 * <li>qps.simple.file.io: plain (unbuffered) recording file writes;</li>
 * <li>qps.mock.breaker.support.file: a breaker support XML that gives every device a mock breaker.</li>
 * </ul>
 */
public class DebugUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DebugUtil.class);

    private DebugUtil()
    {
    }

    public static boolean isShowDevTools()
    {
        return Boolean.getBoolean("qps.dev.tools");
    }

    public static boolean isShowPerformanceControls()
    {
        return Boolean.getBoolean("qps.performance.controls");
    }

    public static boolean isEnableSimpleFileIO()
    {
        return Boolean.getBoolean("qps.simple.file.io");
    }

    /** The mock breaker support file, or null when none is set. */
    public static File getMockBreakerSupportFile()
    {
        String path = System.getProperty("qps.mock.breaker.support.file");
        return path == null || path.isBlank() ? null : new File(path);
    }

    public static void debugMsgln(String msg)
    {
        LOGGER.debug(msg);
    }

    /** Logged only with the developer tools on. */
    public static void devDebugMsgln(String msg)
    {
        if (isShowDevTools())
        {
            LOGGER.debug(msg);
        }
    }
}
