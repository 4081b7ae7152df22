/*
 * Static helpers for axis ticks. roundUp snaps a step up to 1, 2, 5 or 10 times its decade.
 * calculateLinearLabels uses it to produce evenly spaced tick values inside minimum to maximum,
 * optionally padded by one step at each end. formatValue and formatValues render tick values, and
 * when scientific notation is enabled formatValues gives every label one shared exponent once any
 * value lies outside plus or minus 100.
 */
package quataLio.chart;

import com.elsano.qc.utils.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AxisUtils
{
    private AxisUtils()
    {

    }

    /********************************************************************************************/

    // Round up to the next 1, 2, 5 or 10 step of the value's decade
    public static double roundUp(double val)
    {
        // Scales val into the range 1 to 10, picks the step, then scales back; e.g. 0.037 has
        // exponent -2, scales to 3.7, becomes 5, returns 0.05, and 730 becomes 1000. val must be
        // positive for log10 to give a usable exponent.
        int exponent;

        exponent = (int) Math.floor(Math.log10(val));

        if (exponent < 0)
            for (int i = exponent; i < 0; i++)
                val *= 10.0;
        else
            for (int i = 0; i < exponent; i++)
                val /= 10.0;

        // Boundaries stay put: exactly 5, 2 or 1 is returned unchanged.
        if (val > 5.0)
            val = 10.0;
        else if (val > 2.0)
            val = 5.0;
        else if (val > 1.0)
            val = 2.0;
        else
            val = 1.0;

        if (exponent < 0)
            for (int i = exponent; i < 0; i++)
                val /= 10.0;
        else
            for (int i = 0; i < exponent; i++)
                val *= 10.0;

        return val;
    }

    /********************************************************************************************/

    // ticks is the number of segments and therefore one less than the number of grid lines
    public static double[] calculateLinearLabels(double minimum, double maximum, int numTicks, boolean appendPrePostMinMax)
    {
        int label_exponent = 0;
        double label_step = 0.0;
        int label_count = 0;
        double[] label_value;
        double val;
        double decade_multiplier = 1.0;

        // Two zero bounds get a tiny range so the step is not zero.
        if ((Math.abs(minimum) == 0.0) && (Math.abs(maximum) == 0.0))
            maximum = minimum + 0.000001;

        // The larger magnitude's decade rounded down to an even number, e.g. 3500 gives floor(3.54
        // / 2) * 2 = 2. The later divide and multiply by that power of ten cancel, so labels equal
        // label_start plus i steps, up to rounding.
        if (Math.abs(minimum) > Math.abs(maximum))
            label_exponent = (int) Math.floor(Math.log10(Math.abs(minimum)) / 2.0) * 2;
        else
            label_exponent = (int) Math.floor(Math.log10(Math.abs(maximum)) / 2.0) * 2;

        // For example 0 to 37 with 10 ticks gives 3.7, rounded up to a step of 5; a range too
        // small to divide falls back to a step of 1.
        if ((maximum - minimum) > (10 * numTicks * Double.MIN_VALUE))
            label_step = AxisUtils.roundUp((maximum - minimum) / numTicks);
        else
            label_step = 1;


        // First multiple of the step at or above minimum, e.g. minimum 3 with step 5 gives
        // floor(0.6) * 5 = 0, then 5.
        double label_start = Math.floor(minimum / label_step) * label_step;
        while ((label_step > 0.0) && (label_start < minimum))
            label_start += label_step;

        val = label_start;
        label_count = 1;
        // Counts labels until the next would pass maximum; from 5 with step 5 and maximum 37 this
        // gives 5 to 35, seven labels, all inside the range.
        while (val <= (maximum - label_step))
        {
            val += label_step;
            label_count = label_count + 1;
        }


        label_value = new double[label_count];

        for (int i = 0; i < label_count; i++)
        {
            val = label_start + i * label_step;
            if (label_exponent < 0)
                for (int j = label_exponent; j < 0; j++)
                    val *= 10.0;
            else
                for (int j = 0; j < label_exponent; j++)
                    val /= 10.0;

            label_value[i] = val;
        }

        decade_multiplier = 1.0;
        if (label_exponent < 0)
            for (int j = label_exponent; j < 0; j++)
                decade_multiplier /= 10.0;
        else
            for (int j = 0; j < label_exponent; j++)
                decade_multiplier *= 10.0;

        for (int i = 0; i < label_value.length; i++)
            label_value[i] *= decade_multiplier;

        if(appendPrePostMinMax)
        {
            // Pads using the actual spacing of the first two labels, or the raw step when there is
            // only one label, e.g. 5 to 35 becomes 0 to 40.
            double stepSize = label_value.length > 1 ? (label_value[1] - label_value[0]) : label_step;

            List<Double> list = new ArrayList<>();
            list.add(label_value[0] - stepSize);
            for(int i = 0; i < label_value.length; i++)
                list.add(label_value[i]);
            list.add(label_value[label_value.length - 1] + stepSize);

            label_value = Utilities.toDoubleArray(list);
        }

        return label_value;
    }

    /**
     * Values strictly between -100 and 100 always use the plain format; others use the scientific
     * one only when it is enabled.
     */
    public static String formatValue(double value, DecimalFormat valueFormat, NumberFormat scientificFormat, boolean useScientificNotation)
    {
        String valueFormatted;

        if(useScientificNotation)
        {
            if(value > -100 && value < 100)
                valueFormatted = valueFormat.format(value);
            else
                valueFormatted = scientificFormat.format(value);
        }
        else
            valueFormatted = valueFormat.format(value);

        return valueFormatted;
    }


    /**
     * Unlike formatValue, exactly 100 or -100 counts as in range here.
     */
    public static String[] formatValues(double[] values, DecimalFormat valueFormat, NumberFormat scientificFormat, boolean useScientificNotation)
    {
        // For sequence of 'values' format them with max exponent applied to all if necessary

        List<String> vfs = new ArrayList<>();

        int numberValues = values.length;

        if(useScientificNotation)
        {
            boolean allInRange100 = true;
            for(int i = 0; i < numberValues; i++)
            {
                double value = values[i];

                if(value < -100 || value > 100)
                {
                    allInRange100 = false;
                    break;
                }
            }

            if(allInRange100)
            {
                for(int i = 0; i < numberValues; i++)
                {
                    double value = values[i];

                    String vf = AxisUtils.formatValue(value, valueFormat, scientificFormat, false);
                    vfs.add(vf);
                }
            }
            else
            {
                // Find maximum exponent
                int expMax = -1;
                // Takes each value's exponent from the digits after "E" in its scientific form and
                // keeps the largest.
                for(int i = 0; i < numberValues; i++)
                {
                    double value = values[i];

                    String vf = scientificFormat.format(value);

                    int eIndex = vf.indexOf("E");
                    String exp = vf.substring(eIndex + 1);
                    int exponent = Integer.parseInt(exp);

                    if(exponent > expMax)
                        expMax = exponent;
                }

                // Calculate exponents values and calculate base exponents values and record exponent common to these
                double[] valuesBased = new double[numberValues];

                // Divides every value by ten to the shared exponent, e.g. 500 and 2500 with
                // exponent 3 become 0.5 and 2.5, printed as "0.5E3" and "2.5E3".
                for(int i = 0; i < numberValues; i++)
                    valuesBased[i] = values[i] / (Math.pow(10, expMax));

                String baseExp = "E" + expMax;

                for(int i = 0; i < numberValues; i++)
                {
                    double value = valuesBased[i];
                    String vf = valueFormat.format(value);
                    vf += baseExp;

                    vfs.add(vf);
                }
            }
        }
        else
        {
            for(int i = 0; i < numberValues; i++)
            {
                double value = values[i];

                String vf = AxisUtils.formatValue(value, valueFormat, scientificFormat, false);
                vfs.add(vf);
            }
        }

        // Copied to an array in input order, one string per value.
        String[] array = new String[vfs.size()];
        vfs.toArray(array);
        return array;
    }
}
