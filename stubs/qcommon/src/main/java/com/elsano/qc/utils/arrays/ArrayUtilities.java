// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.arrays;

/**
 * Type conversions of value arrays that keep gaps: the source type's no-value marker becomes the
 * destination's.
 */
public final class ArrayUtilities {

    private ArrayUtilities() {
    }

    public static double[] toDoubleArray(byte[] src, byte srcNAV, double dstNAV) {
        double[] dst = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i] == srcNAV ? dstNAV : src[i];
        }
        return dst;
    }

    public static double[] toDoubleArray(short[] src, short srcNAV, double dstNAV) {
        double[] dst = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i] == srcNAV ? dstNAV : src[i];
        }
        return dst;
    }

    public static double[] toDoubleArray(int[] src, int srcNAV, double dstNAV) {
        double[] dst = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i] == srcNAV ? dstNAV : src[i];
        }
        return dst;
    }

    public static double[] toDoubleArray(long[] src, long srcNAV, double dstNAV) {
        double[] dst = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i] == srcNAV ? dstNAV : src[i];
        }
        return dst;
    }

    public static double[] toDoubleArray(float[] src, float srcNAV, double dstNAV) {
        double[] dst = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i] == srcNAV ? dstNAV : src[i];
        }
        return dst;
    }

    /** Values are rounded and clamped to the byte range; srcNAV (and NaN) become nav. */
    public static byte[] toByteArray(double[] src, byte nav, double srcNAV) {
        byte[] dst = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = isNAV(src[i], srcNAV) || Double.isNaN(src[i]) ? nav : (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, Math.round(src[i])));
        }
        return dst;
    }

    /** Values are rounded and clamped to the short range; srcNAV (and NaN) become nav. */
    public static short[] toShortArray(double[] src, short nav, double srcNAV) {
        short[] dst = new short[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = isNAV(src[i], srcNAV) || Double.isNaN(src[i]) ? nav : (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(src[i])));
        }
        return dst;
    }

    /** Values are rounded and clamped to the int range; srcNAV (and NaN) become nav. */
    public static int[] toIntArray(double[] src, int nav, double srcNAV) {
        int[] dst = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = isNAV(src[i], srcNAV) || Double.isNaN(src[i]) ? nav : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(src[i])));
        }
        return dst;
    }

    /** Values are rounded and clamped to the long range; srcNAV (and NaN) become nav. */
    public static long[] toLongArray(double[] src, long nav, double srcNAV) {
        long[] dst = new long[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = isNAV(src[i], srcNAV) || Double.isNaN(src[i]) ? nav : Math.round(src[i]);
        }
        return dst;
    }

    /** srcNAV becomes nav. */
    public static float[] toFloatArray(double[] src, float nav, double srcNAV) {
        float[] dst = new float[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = isNAV(src[i], srcNAV) ? nav : (float) src[i];
        }
        return dst;
    }

    private static boolean isNAV(double value, double nav) {
        return Double.compare(value, nav) == 0;
    }
}
