// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

/**
 * The "no value available" marker of each value width: the most negative value of the integer
 * types and negative infinity for the floating types.
 */
public final class NoValueAvailable {

    private NoValueAvailable() {
    }

    public static byte byteNoValueAvailable() {
        return Byte.MIN_VALUE;
    }

    public static short shortNoValueAvailable() {
        return Short.MIN_VALUE;
    }

    public static int intNoValueAvailable() {
        return Integer.MIN_VALUE;
    }

    public static long longNoValueAvailable() {
        return Long.MIN_VALUE;
    }

    public static float floatNoValueAvailable() {
        return Float.NEGATIVE_INFINITY;
    }

    public static double doubleNoValueAvailable() {
        return Double.NEGATIVE_INFINITY;
    }

    public static boolean isNAV(byte value) {
        return value == byteNoValueAvailable();
    }

    public static boolean isNAV(short value) {
        return value == shortNoValueAvailable();
    }

    public static boolean isNAV(int value) {
        return value == intNoValueAvailable();
    }

    public static boolean isNAV(long value) {
        return value == longNoValueAvailable();
    }

    public static boolean isNAV(float value) {
        return value == floatNoValueAvailable();
    }

    public static boolean isNAV(double value) {
        return value == doubleNoValueAvailable();
    }
}
