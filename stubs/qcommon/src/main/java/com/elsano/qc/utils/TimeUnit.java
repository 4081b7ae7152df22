// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.ObjectObjectPair;

/**
 * A time value in a time unit (nS, uS, mS or S), with formatting in the unit that suits its
 * size. Not java.util.concurrent.TimeUnit.
 */
public class TimeUnit {

    /** Time units offered for the x axis. */
    public enum TimeUnits {
        nS("nS"),
        uS("uS"),
        mS("mS"),
        S("S");

        private final String unit;

        TimeUnits(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }
    }

    private static final int PRECISION = 3;

    private double time;
    private final UnitConverter.Unit unit;

    public TimeUnit(double time, String unit) {
        this(time, UnitConverter.Unit.makeUnit(unit));
    }

    public TimeUnit(double time, UnitConverter.Unit unit) {
        this.time = time;
        this.unit = unit;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    /** The number part in the readable unit: 1500000 nS gives "1.5". */
    public String formattedTime() {
        return Utilities.formatValue(UnitConverter.readable(time, unit).getP(), PRECISION);
    }

    /** The readable unit: 1500000 nS gives "mS". */
    public String formattedUnit() {
        return UnitConverter.readable(time, unit).getQ();
    }

    /** (250000, "nS", 3) gives "250uS". */
    public static String timeHumanReadable(long value, String unit, int precision) {
        ObjectObjectPair<Double, String> r = UnitConverter.readable(value, UnitConverter.Unit.makeUnit(unit));
        return Utilities.formatValue(r.getP(), precision) + r.getQ();
    }
}
