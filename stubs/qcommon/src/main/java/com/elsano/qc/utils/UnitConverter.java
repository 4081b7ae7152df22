// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts values between units that differ by an SI prefix, e.g. "250uS" to 250000 in "nS".
 * Time units are written with an upper-case S (nS, uS, mS, S).
 */
public class UnitConverter {

    /** SI prefixes by their multiplier, smallest first. */
    static final Map<String, Double> PREFIXES = new LinkedHashMap<>();

    static {
        PREFIXES.put("p", 1e-12);
        PREFIXES.put("n", 1e-9);
        PREFIXES.put("u", 1e-6);
        PREFIXES.put("\u00b5", 1e-6);
        PREFIXES.put("m", 1e-3);
        PREFIXES.put("k", 1e3);
        PREFIXES.put("M", 1e6);
        PREFIXES.put("G", 1e9);
    }

    /** A number (optional sign, decimals, exponent) followed by optional unit text. */
    private static final Pattern VALUE_UNIT =
            Pattern.compile("^\\s*([+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)\\s*(.*?)\\s*$");

    /**
     * A unit: an optional SI prefix and a base unit, e.g. "uS" is micro + "S".
     */
    public static class Unit {

        public static final Unit pS = new Unit("p", "S");
        public static final Unit nS = new Unit("n", "S");
        public static final Unit uS = new Unit("u", "S");
        public static final Unit mS = new Unit("m", "S");
        public static final Unit S = new Unit("", "S");

        private final String prefix;
        private final String base;

        private Unit(String prefix, String base) {
            this.prefix = prefix;
            this.base = base;
        }

        /** "mV" gives milli + "V"; a one-letter unit or one without a known prefix has none. */
        public static Unit makeUnit(String unit) {
            String u = unit == null ? "" : unit.trim();
            if (u.length() >= 2) {
                String first = u.substring(0, 1);
                if (PREFIXES.containsKey(first)) {
                    return new Unit(first, u.substring(1));
                }
            }
            return new Unit("", u);
        }

        /** The unit text, prefix included, e.g. "uS". */
        public String getUnit() {
            return prefix + base;
        }

        public String getBaseUnit() {
            return base;
        }

        /** What one of this unit is in base units, e.g. 1e-6 for "uS". */
        public double getMultiplier() {
            return prefix.isEmpty() ? 1.0 : PREFIXES.get(prefix);
        }

        boolean isTime() {
            return base.equals("S") || base.equals("s") || base.equalsIgnoreCase("sec") || base.equalsIgnoreCase("secs");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Unit other && prefix.equals(other.prefix) && base.equals(other.base);
        }

        @Override
        public int hashCode() {
            return getUnit().hashCode();
        }

        @Override
        public String toString() {
            return getUnit();
        }
    }

    private final Unit baseUnit;

    public UnitConverter(String baseUnit) {
        this(Unit.makeUnit(baseUnit));
    }

    public UnitConverter(Unit baseUnit) {
        this.baseUnit = baseUnit;
    }

    public boolean isTime(Unit unit) {
        return unit.isTime();
    }

    /** value given in unit 'from', expressed in this converter's base unit. */
    public double convertToBaseUnits_ValueOnly(double value, Unit from) {
        return value * from.getMultiplier() / baseUnit.getMultiplier();
    }

    public double convertToBaseUnits_ValueOnly(double value, String from) {
        return convertToBaseUnits_ValueOnly(value, Unit.makeUnit(from));
    }

    /**
     * "1.5mS" in a "uS" converter gives 1500. Text without a unit is taken as base units.
     * Throws NumberFormatException if the text has no leading number.
     */
    public double convertToBaseUnits_ValueOnly(String valueWithUnit) {
        return convertToBaseUnits(valueWithUnit).getP();
    }

    /** The value in base units and the base unit. Throws NumberFormatException if unparsable. */
    public ObjectObjectPair<Double, Unit> convertToBaseUnits(String valueWithUnit) {
        ObjectObjectPair<Double, Unit> vu = valueUnit(valueWithUnit);
        if (vu == null) throw new NumberFormatException("Not a value with units: " + valueWithUnit);
        Unit from = vu.getQ().getUnit().isEmpty() ? baseUnit : vu.getQ();
        return new ObjectObjectPair<>(convertToBaseUnits_ValueOnly(vu.getP(), from), baseUnit);
    }

    /** Splits "250uS" into 250.0 and the unit "uS"; null when the text has no leading number. */
    public static ObjectObjectPair<Double, Unit> valueUnit(String valueWithUnit) {
        if (valueWithUnit == null) return null;
        Matcher m = VALUE_UNIT.matcher(valueWithUnit);
        if (!m.matches()) return null;
        return new ObjectObjectPair<>(Double.parseDouble(m.group(1)), Unit.makeUnit(m.group(2)));
    }

    /** The number part: "250uS" gives "250". Text without a leading number is returned trimmed. */
    public static String removeUnits(String valueWithUnit) {
        Matcher m = VALUE_UNIT.matcher(valueWithUnit);
        return m.matches() ? m.group(1) : valueWithUnit.trim();
    }

    /** The unit part: "250uS" gives "uS". */
    public static String removeNumber(String valueWithUnit) {
        Matcher m = VALUE_UNIT.matcher(valueWithUnit);
        return m.matches() ? m.group(2) : valueWithUnit.trim();
    }

    /** The number part truncated to an integer: "12.7V" gives "12". Unparsable text is returned as its number part. */
    public static String removeUnitsAndToInteger(String valueWithUnit) {
        String number = removeUnits(valueWithUnit);
        try {
            return Long.toString((long) Double.parseDouble(number));
        } catch (NumberFormatException exception) {
            return number;
        }
    }

    /**
     * Picks the SI prefix that puts the value between 1 and 1000 (times never go above seconds)
     * and returns the scaled value with its unit text.
     */
    static ObjectObjectPair<Double, String> readable(double value, Unit unit) {
        double baseValue = value * unit.getMultiplier();
        double abs = Math.abs(baseValue);
        if (abs == 0.0 || !Double.isFinite(abs)) return new ObjectObjectPair<>(value, unit.getUnit());
        String bestPrefix = "";
        double bestMultiplier = 1.0;
        if (abs < 1.0) {
            for (Map.Entry<String, Double> e : PREFIXES.entrySet()) {
                if (e.getValue() >= 1.0 || e.getKey().equals("\u00b5")) continue;
                if (abs >= e.getValue()) {
                    bestPrefix = e.getKey();
                    bestMultiplier = e.getValue();
                }
            }
            if (bestPrefix.isEmpty()) {
                bestPrefix = "p";
                bestMultiplier = 1e-12;
            }
        } else if (abs >= 1000.0 && !unit.isTime()) {
            for (Map.Entry<String, Double> e : PREFIXES.entrySet()) {
                if (e.getValue() > 1.0 && abs >= e.getValue()) {
                    bestPrefix = e.getKey();
                    bestMultiplier = e.getValue();
                }
            }
        }
        return new ObjectObjectPair<>(baseValue / bestMultiplier, bestPrefix + unit.getBaseUnit());
    }
}
