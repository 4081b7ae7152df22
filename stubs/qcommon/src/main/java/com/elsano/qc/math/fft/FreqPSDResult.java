// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.math.fft;

/**
 * A one-sided power spectral density: psd[i] at frequencies[i] (Hz), from numberSamples samples
 * taken at sampleRateHz. isValid is false when it could not be computed.
 */
public class FreqPSDResult {

    public boolean isValid;
    public double sampleRateHz;
    public int numberSamples;
    public double[] frequencies = new double[0];
    public double[] psd = new double[0];

    /** An invalid (empty) result. */
    public FreqPSDResult() {
    }

    public FreqPSDResult(double[] frequencies, double[] psd, double sampleRateHz, int numberSamples) {
        this.isValid = true;
        this.frequencies = frequencies;
        this.psd = psd;
        this.sampleRateHz = sampleRateHz;
        this.numberSamples = numberSamples;
    }
}
