package utils;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as the user types them: a positive number and a unit, e.g. "200mS", "1.5 S", "2min".
 * Units: nS, uS, mS, S, min, h (any letter case).
 */
public class DurationUtils
{
    private static final Pattern DURATION = Pattern.compile("^\\s*(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*(ns|us|ms|s|min|h)\\s*$",
                                                            Pattern.CASE_INSENSITIVE);

    private DurationUtils()
    {
    }

    /** The duration the text gives, or null when it is not a positive number with a unit. */
    public static Duration fromText(String text)
    {
        if (text == null)
        {
            return null;
        }
        Matcher matcher = DURATION.matcher(text);
        if (!matcher.matches())
        {
            return null;
        }
        BigDecimal value = new BigDecimal(matcher.group(1));
        long unitNanos = switch (matcher.group(2).toLowerCase())
        {
            case "ns" -> 1L;
            case "us" -> 1_000L;
            case "ms" -> 1_000_000L;
            case "s" -> 1_000_000_000L;
            case "min" -> 60_000_000_000L;
            default -> 3_600_000_000_000L;
        };
        long nanos = value.multiply(BigDecimal.valueOf(unitNanos)).longValue();
        return nanos > 0 ? Duration.ofNanos(nanos) : null;
    }

    /** The duration in the largest of S, mS, uS, nS that shows it as a whole number, e.g. "200mS". */
    public static String toText(Duration duration)
    {
        long nanos = duration.toNanos();
        if (nanos != 0 && nanos % 1_000_000_000L == 0)
        {
            return nanos / 1_000_000_000L + "S";
        }
        if (nanos != 0 && nanos % 1_000_000L == 0)
        {
            return nanos / 1_000_000L + "mS";
        }
        if (nanos != 0 && nanos % 1_000L == 0)
        {
            return nanos / 1_000L + "uS";
        }
        return nanos + "nS";
    }
}
