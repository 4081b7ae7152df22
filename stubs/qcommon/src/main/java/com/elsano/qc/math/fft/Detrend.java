// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.math.fft;

/**
 * Removal of a trend from a signal before a spectrum is taken.
 */
public final class Detrend {

    public enum DetrendType {
        /** the signal as it is */
        NONE,
        /** subtract the mean */
        CONSTANT,
        /** subtract the least-squares straight line */
        LINEAR
    }

    private Detrend() {
    }

    /** A detrended copy of signal. */
    public static double[] detrend(double[] signal, DetrendType type) {
        double[] out = signal.clone();
        int n = out.length;
        if (n == 0 || type == DetrendType.NONE) return out;
        if (type == DetrendType.CONSTANT) {
            double mean = 0;
            for (double v : out) mean += v;
            mean /= n;
            for (int i = 0; i < n; i++) out[i] -= mean;
            return out;
        }
        double meanX = (n - 1) / 2.0;
        double meanY = 0;
        for (double v : out) meanY += v;
        meanY /= n;
        double sxy = 0;
        double sxx = 0;
        for (int i = 0; i < n; i++) {
            sxy += (i - meanX) * (out[i] - meanY);
            sxx += (i - meanX) * (i - meanX);
        }
        double slope = sxx == 0 ? 0 : sxy / sxx;
        for (int i = 0; i < n; i++) out[i] -= meanY + slope * (i - meanX);
        return out;
    }
}
