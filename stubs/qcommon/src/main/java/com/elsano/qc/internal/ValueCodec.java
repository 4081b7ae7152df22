// Small replacement for the maker's library qcommon: internal helper, not exported.
package com.elsano.qc.internal;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.NoValueAvailable;

import java.nio.ByteBuffer;

/**
 * Reads and writes one value of a data type (big-endian, as ByteBuffer does by default), mapping
 * each type's no-value marker to and from the double marker.
 */
public final class ValueCodec {

    public static final double NAV = NoValueAvailable.doubleNoValueAvailable();

    private ValueCodec() {
    }

    /** Relative read of one value as a double. */
    public static double get(ByteBuffer b, DataType type) {
        switch (type) {
            case BYTE: { byte v = b.get(); return NoValueAvailable.isNAV(v) ? NAV : v; }
            case SHORT: { short v = b.getShort(); return NoValueAvailable.isNAV(v) ? NAV : v; }
            case INT: { int v = b.getInt(); return NoValueAvailable.isNAV(v) ? NAV : v; }
            case LONG: { long v = b.getLong(); return NoValueAvailable.isNAV(v) ? NAV : v; }
            case FLOAT: { float v = b.getFloat(); return NoValueAvailable.isNAV(v) ? NAV : v; }
            case DOUBLE: return b.getDouble();
            default: throw new IllegalArgumentException("Unknown data type");
        }
    }

    /** Relative write of one value; integer types round and clamp, NAV and NaN become the marker. */
    public static void put(ByteBuffer b, DataType type, double value) {
        boolean nav = Double.compare(value, NAV) == 0 || (Double.isNaN(value) && !type.isFloat() && !type.isDouble());
        switch (type) {
            case BYTE: b.put(nav ? NoValueAvailable.byteNoValueAvailable() : (byte) clamp(value, Byte.MIN_VALUE, Byte.MAX_VALUE)); break;
            case SHORT: b.putShort(nav ? NoValueAvailable.shortNoValueAvailable() : (short) clamp(value, Short.MIN_VALUE, Short.MAX_VALUE)); break;
            case INT: b.putInt(nav ? NoValueAvailable.intNoValueAvailable() : (int) clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE)); break;
            case LONG: b.putLong(nav ? NoValueAvailable.longNoValueAvailable() : Math.round(value)); break;
            case FLOAT: b.putFloat(nav ? NoValueAvailable.floatNoValueAvailable() : (float) value); break;
            case DOUBLE: b.putDouble(nav ? NAV : value); break;
            default: throw new IllegalArgumentException("Unknown data type");
        }
    }

    /** The value as it reads back after being written in type (rounding and clamping applied). */
    public static double asStored(DataType type, double value) {
        if (isNAV(value)) return NAV;
        switch (type) {
            case BYTE: return storedInteger(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
            case SHORT: return storedInteger(value, Short.MIN_VALUE, Short.MAX_VALUE);
            case INT: return storedInteger(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
            case LONG: {
                if (Double.isNaN(value)) return NAV;
                long v = Math.round(value);
                return v == Long.MIN_VALUE ? NAV : v;
            }
            case FLOAT: {
                float v = (float) value;
                return NoValueAvailable.isNAV(v) ? NAV : v;
            }
            default: return value;
        }
    }

    /** An integer-type value as written: NaN and the type's minimum (its marker) read back as NAV. */
    private static double storedInteger(double value, long min, long max) {
        if (Double.isNaN(value)) return NAV;
        long v = clamp(value, min, max);
        return v == min ? NAV : v;
    }

    public static boolean isNAV(double value) {
        return Double.compare(value, NAV) == 0;
    }

    /** Equality that treats two markers (or two NaNs) as the same value. */
    public static boolean same(double a, double b) {
        return Double.compare(a, b) == 0 || a == b;
    }

    private static long clamp(double value, long min, long max) {
        return Math.max(min, Math.min(max, Math.round(value)));
    }
}
