package utils;

import java.text.NumberFormat;

/**
 * Record numbers as times.
 */
public class TimeUtils
{
    private TimeUtils()
    {
    }

    /**
     * The time of a record (recNo × samplePeriod_nS) in the given unit (nS, uS, mS, S, min, h),
     * formatted with numberFormat, or as hh:mm:ss with the format's fraction digits for "hms".
     * For example record 1500 at 20000 nS in mS is "30".
     */
    public static String recNoToTime(long recNo, long samplePeriod_nS, String unit, NumberFormat numberFormat)
    {
        double nanos = (double) recNo * samplePeriod_nS;
        if (unit.equalsIgnoreCase("hms"))
        {
            int digits = numberFormat.getMaximumFractionDigits();
            long scale = (long) Math.pow(10, digits);
            long scaled = Math.round(nanos / 1e9 * scale);
            long totalSeconds = scaled / scale;
            String hms = String.format("%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60);
            return digits > 0 ? hms + decimalSeparator(numberFormat) + String.format("%0" + digits + "d", scaled % scale) : hms;
        }
        double unitNanos = switch (unit.toLowerCase())
        {
            case "ns" -> 1.0;
            case "us" -> 1e3;
            case "ms" -> 1e6;
            case "s" -> 1e9;
            case "min", "m" -> 60e9;
            case "h", "hr", "hrs" -> 3600e9;
            default -> throw new IllegalArgumentException("Unknown time unit [" + unit + "]");
        };
        return numberFormat.format(nanos / unitNanos);
    }

    private static String decimalSeparator(NumberFormat numberFormat)
    {
        return numberFormat instanceof java.text.DecimalFormat decimalFormat
               ? String.valueOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator())
               : ".";
    }
}
