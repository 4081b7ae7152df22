// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.math.fft;

import com.elsano.qc.utils.pairs.DoubleMinMax;

/**
 * Short-time PSD: Hann-windowed frames of windowSize samples every hopSize samples, each giving a
 * one-sided PSD (units^2/Hz) of windowSize/2 + 1 bins from 0 to fs/2. Each frame has its mean
 * removed first.
 */
public class Spectrogram {

    /** windowSize must be a power of two no longer than the signal; else the result is invalid. */
    public SpecPSDResult compute(double[] signal, int windowSize, int hopSize, double fsHz) {
        if (signal == null || windowSize < 2 || Integer.bitCount(windowSize) != 1 || hopSize < 1
                || signal.length < windowSize || !(fsHz > 0)) {
            return new SpecPSDResult();
        }
        int numberFrames = 1 + (signal.length - windowSize) / hopSize;
        int numberBins = windowSize / 2 + 1;

        double[] window = new double[windowSize];
        double windowPower = 0;
        for (int i = 0; i < windowSize; i++) {
            window[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / windowSize));
            windowPower += window[i] * window[i];
        }
        double scale = 1.0 / (fsHz * windowPower);

        double[][] magnitudes = new double[numberFrames][numberBins];
        double[] re = new double[windowSize];
        double[] im = new double[windowSize];
        for (int f = 0; f < numberFrames; f++) {
            int offset = f * hopSize;
            double mean = 0;
            for (int i = 0; i < windowSize; i++) mean += signal[offset + i];
            mean /= windowSize;
            for (int i = 0; i < windowSize; i++) {
                re[i] = (signal[offset + i] - mean) * window[i];
                im[i] = 0;
            }
            FFT.transform(re, im);
            for (int k = 0; k < numberBins; k++) {
                double p = (re[k] * re[k] + im[k] * im[k]) * scale;
                // one-sided: double every bin except DC and Nyquist
                if (k != 0 && k != windowSize / 2) p *= 2;
                magnitudes[f][k] = p;
            }
        }
        double firstTime = (windowSize / 2.0) / fsHz;
        double lastTime = ((numberFrames - 1) * (double) hopSize + windowSize / 2.0) / fsHz;
        return new SpecPSDResult(magnitudes, fsHz, windowSize,
                new DoubleMinMax(firstTime, lastTime), new DoubleMinMax(0, fsHz / 2));
    }
}
