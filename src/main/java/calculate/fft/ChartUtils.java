/*
 * Turns a colour-scale name into a banded LinearColourScale over a given value range, then
 * converts such a scale into a JFreeChart LookupPaintScale for plotting. Names are matched without
 * regard to case, and any name not recognised falls back to blues.
 */
package calculate.fft;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Interval;
import com.elsano.qc.utils.image.LinearColourScale;
import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.List;

import javafx.scene.paint.Color;

import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;

public class ChartUtils {

    public static LinearColourScale linearColourScale(String colourScale, DoubleMinMax scaleRange) {
        LinearColourScale scale;
        // A null colourScale throws a NullPointerException on this first comparison.
        if (colourScale.equalsIgnoreCase("blues")) {
            scale = LinearColourScale.blues9(scaleRange);
        } else if (colourScale.equalsIgnoreCase("greens")) {
            scale = LinearColourScale.greens9(scaleRange);
        } else if (colourScale.equalsIgnoreCase("greys")) {
            scale = LinearColourScale.greys9(scaleRange);
        } else if (colourScale.equalsIgnoreCase("oranges")) {
            scale = LinearColourScale.oranges9(scaleRange);
        } else if (colourScale.equalsIgnoreCase("purples")) {
            scale = LinearColourScale.purples9(scaleRange);
        } else if (colourScale.equalsIgnoreCase("rainbow")) {
            scale = LinearColourScale.rainbow(scaleRange, 0.7f, 0.0f, 9);
        } else if (colourScale.equalsIgnoreCase("reds")) {
            scale = LinearColourScale.reds9(scaleRange);
        } else {
            // Any other name, including an empty one, uses the same blues scale as the first
            // branch.
            scale = LinearColourScale.blues9(scaleRange);
        }

        return scale;
    }

    // takes a linear colour scale and creates a JFreeChart PaintScale out of it
    public static PaintScale lookupPaintScale(LinearColourScale linearColourScale) {

        DoubleMinMax scaleRange = linearColourScale.getScaleRange();
        List<ObjectObjectPair<Interval, javafx.scene.paint.Color>> intervalColours = linearColourScale.intervalColours();

        // getFirst throws if the scale has no intervals, so at least one interval is required. The
        // first band's colour then doubles as the paint for values outside the range.
        javafx.scene.paint.Color defaultColour = intervalColours.getFirst().getQ();
        java.awt.Color awt_defaultColour = JavaFXUtilities.jfxColorToAWTColor(defaultColour);

        LookupPaintScale paintScale = new LookupPaintScale(scaleRange.getMin(), scaleRange.getMax(), awt_defaultColour);

        // Each band adds a lookup point at its lower bound, and LookupPaintScale paints a value
        // with the colour of the highest point not above it. For example, with bands starting at
        // 0, 10 and 20 over a range of 0 to 30, a value of 15 gets the second colour, while 35
        // lies outside the range and gets the default colour.
        for (ObjectObjectPair<Interval, Color> intervalColour : intervalColours) {
            Interval interval = intervalColour.getP();
            double intervalMin = interval.getMin();

            javafx.scene.paint.Color colour = intervalColour.getQ();
            java.awt.Color awt_colour = JavaFXUtilities.jfxColorToAWTColor(colour);
            paintScale.add(intervalMin, awt_colour);
        }

        return paintScale;
    }
}
