// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.math.fft;

import com.elsano.qc.utils.pairs.DoubleMinMax;

/**
 * A spectrogram: magnitudes[frame][bin] holds the PSD of each time frame. Times (frame centres,
 * seconds) and frequencies (Hz) span timeMinMax and freqMinMax; numberSamples is the window
 * length. psdMinMax is both a field and a method, as callers use both.
 */
public class SpecPSDResult {

    public boolean isValid;
    public double sampleRateHz;
    public int numberSamples;
    public double[][] magnitudes = new double[0][0];
    public DoubleMinMax psdMinMax = new DoubleMinMax();
    private final DoubleMinMax timeMinMax;
    private final DoubleMinMax freqMinMax;

    /** An invalid (empty) result. */
    public SpecPSDResult() {
        this.timeMinMax = new DoubleMinMax(0, 0);
        this.freqMinMax = new DoubleMinMax(0, 0);
    }

    public SpecPSDResult(double[][] magnitudes, double sampleRateHz, int numberSamples,
                         DoubleMinMax timeMinMax, DoubleMinMax freqMinMax) {
        this.isValid = true;
        this.magnitudes = magnitudes;
        this.sampleRateHz = sampleRateHz;
        this.numberSamples = numberSamples;
        this.timeMinMax = timeMinMax;
        this.freqMinMax = freqMinMax;
        for (double[] frame : magnitudes) {
            for (double value : frame) psdMinMax.updateMinMax(value);
        }
    }

    public DoubleMinMax psdMinMax() {
        return psdMinMax;
    }

    /** A fresh copy each call (callers change it). */
    public DoubleMinMax timeMinMax() {
        return new DoubleMinMax(timeMinMax.getMin(), timeMinMax.getMax());
    }

    /** A fresh copy each call. */
    public DoubleMinMax freqMinMax() {
        return new DoubleMinMax(freqMinMax.getMin(), freqMinMax.getMax());
    }
}
