// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.ObjectObjectPair;

/**
 * A value with its unit text, formatted as e.g. "1.5mS".
 */
public class ValueUnit {

    private static final int PRECISION = 3;

    private final double value;
    private final String unit;

    public ValueUnit(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    /** At most three decimals, trailing zeros removed. */
    public String formatDouble(double d) {
        return Utilities.formatValue(d, PRECISION);
    }

    public String formattedValueUnit() {
        return formatDouble(value) + unit;
    }

    /** The value rescaled to a readable SI prefix: (1500, "uS") gives "1.5mS". */
    public static String humanReadable(double value, String unit) {
        ObjectObjectPair<Double, String> r = UnitConverter.readable(value, UnitConverter.Unit.makeUnit(unit));
        return new ValueUnit(r.getP(), r.getQ()).formattedValueUnit();
    }
}
