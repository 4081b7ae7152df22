// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.image;

import com.elsano.qc.utils.Interval;
import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Splits a value range into equal intervals, one colour each, lowest first. The nine-step
 * palettes are the ColorBrewer sequential schemes.
 */
public class LinearColourScale {

    private final DoubleMinMax scaleRange;
    private final List<Color> colours;

    public LinearColourScale(DoubleMinMax scaleRange, List<Color> colours) {
        this.scaleRange = new DoubleMinMax(scaleRange.getMin(), scaleRange.getMax());
        this.colours = List.copyOf(colours);
    }

    public static LinearColourScale blues9(DoubleMinMax range) {
        return fromHex(range, "f7fbff", "deebf7", "c6dbef", "9ecae1", "6baed6", "4292c6", "2171b5", "08519c", "08306b");
    }

    public static LinearColourScale greens9(DoubleMinMax range) {
        return fromHex(range, "f7fcf5", "e5f5e0", "c7e9c0", "a1d99b", "74c476", "41ab5d", "238b45", "006d2c", "00441b");
    }

    public static LinearColourScale greys9(DoubleMinMax range) {
        return fromHex(range, "ffffff", "f0f0f0", "d9d9d9", "bdbdbd", "969696", "737373", "525252", "252525", "000000");
    }

    public static LinearColourScale oranges9(DoubleMinMax range) {
        return fromHex(range, "fff5eb", "fee6ce", "fdd0a2", "fdae6b", "fd8d3c", "f16913", "d94801", "a63603", "7f2704");
    }

    public static LinearColourScale purples9(DoubleMinMax range) {
        return fromHex(range, "fcfbfd", "efedf5", "dadaeb", "bcbddc", "9e9ac8", "807dba", "6a51a3", "54278f", "3f007d");
    }

    public static LinearColourScale reds9(DoubleMinMax range) {
        return fromHex(range, "fff5f0", "fee0d2", "fcbba1", "fc9272", "fb6a4a", "ef3b2c", "cb181d", "a50f15", "67000d");
    }

    /**
     * numberColours fully saturated colours with hues going evenly from startHue to endHue
     * (fractions of the colour circle: 0.7 is blue, 0.0 red).
     */
    public static LinearColourScale rainbow(DoubleMinMax range, float startHue, float endHue, int numberColours) {
        List<Color> colours = new ArrayList<>();
        for (int i = 0; i < numberColours; i++) {
            double t = numberColours == 1 ? 0 : (double) i / (numberColours - 1);
            double hue = startHue + (endHue - startHue) * t;
            colours.add(Color.hsb(hue * 360.0, 1.0, 1.0));
        }
        return new LinearColourScale(range, colours);
    }

    private static LinearColourScale fromHex(DoubleMinMax range, String... hex) {
        List<Color> colours = new ArrayList<>();
        for (String h : hex) colours.add(Color.web("#" + h));
        return new LinearColourScale(range, colours);
    }

    public DoubleMinMax getScaleRange() {
        return scaleRange;
    }

    public Color getMinColour() {
        return colours.getFirst();
    }

    public Color getMaxColour() {
        return colours.getLast();
    }

    /** The intervals, lowest first, each with its colour. */
    public List<ObjectObjectPair<Interval, Color>> intervalColours() {
        List<ObjectObjectPair<Interval, Color>> list = new ArrayList<>();
        int n = colours.size();
        double step = scaleRange.range() / n;
        for (int i = 0; i < n; i++) {
            double lo = scaleRange.getMin() + i * step;
            double hi = i == n - 1 ? scaleRange.getMax() : lo + step;
            list.add(new ObjectObjectPair<>(new Interval(lo, hi), colours.get(i)));
        }
        return list;
    }

    /** The colour of the interval holding value; values outside the range take the end colours. */
    public Color colourFor(double value) {
        int n = colours.size();
        double range = scaleRange.range();
        if (Double.isNaN(value) || range <= 0) return colours.getFirst();
        int i = (int) Math.floor((value - scaleRange.getMin()) / range * n);
        return colours.get(Math.max(0, Math.min(n - 1, i)));
    }
}
