/*
 * NumberFormat that divides values by 10^exponent before handing them to the wrapped
 * DecimalFormat, and multiplies parsed numbers back, so axis labels can share one power of ten.
 */
package quataLio.chart;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class ScaledNumberFormat extends NumberFormat
{
    private final double scale;
    private final DecimalFormat format;

    public ScaledNumberFormat(int exponent, DecimalFormat format)
    {
        this.scale = Math.pow(10, exponent);
        this.format = format;
    }

    public static int exponentFor(double min, double max)
    {
        double largest = Math.max(Math.abs(min), Math.abs(max));

        if (largest == 0)
            return 0;

        int exponent = (int) Math.floor(Math.log10(largest));
        // Exponents -1, 0 and 1 give 0 (no scaling). E.g. max 1500 gives floor(3.18) = 3, so 1500
        // formats as 1500/1000 = 1.5, while 50 gives exponent 1 and thus 0.
        return (exponent < 2 && exponent > -2) ? 0 : exponent;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
    {
        return format.format(number / scale, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
    {
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition)
    {
        Number n = format.parse(source, parsePosition);
        return n == null ? null : n.doubleValue() * scale;
    }
}
