// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

/**
 * The units of a channel, with SI-prefix scaling: a value divided by 1000^modifier is shown
 * with the prefix of that modifier (-1 gives "m", 1 gives "k").
 */
public class ScalableUnits {

    private static final String[] PREFIXES = {"p", "n", "u", "m", "", "k", "M", "G"};
    private static final int ZERO_INDEX = 4;

    private String units;
    private String shortUnits;
    private String baseUnits;
    private long maxDivisor = 1000000L;
    private boolean usePrefixStr = true;

    public ScalableUnits() {
        this("");
        this.shortUnits = "";
    }

    public ScalableUnits(String units) {
        this.units = units;
        this.shortUnits = units;
        this.baseUnits = units;
    }

    public ScalableUnits(String units, long maxTValue) {
        this(units);
        this.maxDivisor = maxTValue;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
        if (baseUnits == null || baseUnits.isEmpty()) baseUnits = units;
    }

    public String getShortUnits() {
        return shortUnits;
    }

    public void setShortUnits(String shortUnits) {
        this.shortUnits = shortUnits;
    }

    public void setBaseUnits(String baseUnits) {
        this.baseUnits = baseUnits;
    }

    /** Sets the units and the base units the prefixes are put in front of. */
    public void forceBaseUnits(String baseUnits) {
        this.baseUnits = baseUnits;
        this.units = baseUnits;
    }

    public void setMaxDivisor(long maxDivisor) {
        this.maxDivisor = maxDivisor;
    }

    public long getMaxDivisor() {
        return maxDivisor;
    }

    public void setUsePrefixStr(boolean usePrefixStr) {
        this.usePrefixStr = usePrefixStr;
    }

    /**
     * The units for a value scaled by 1000^modifier: with base "A", -1 gives "mA". Without
     * prefixes the power of ten is written instead ("e-3A").
     */
    public String getUnitsStringFor(double modifier) {
        int m = (int) Math.round(modifier);
        String base = baseUnits == null || baseUnits.isEmpty() ? units : baseUnits;
        if (m == 0) return base;
        if (usePrefixStr) {
            int idx = Math.max(0, Math.min(PREFIXES.length - 1, ZERO_INDEX + m));
            return PREFIXES[idx] + base;
        }
        return "e" + (3 * m) + base;
    }

    /** The power of 1000 that brings absValue into [1, 1000): 0.0025 gives -1, 2500 gives 1. */
    public static int getUnitModifier(double absValue) {
        if (absValue == 0.0 || !Double.isFinite(absValue)) return 0;
        int m = (int) Math.floor(Math.log10(absValue) / 3.0);
        return Math.max(-ZERO_INDEX, Math.min(PREFIXES.length - 1 - ZERO_INDEX, m));
    }

    /** The number part of "123mA": "123". */
    public static String removeUnits(String valueWithUnits) {
        return UnitConverter.removeUnits(valueWithUnits);
    }
}
