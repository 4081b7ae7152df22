package calculate.fft;

import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FFT;
import com.elsano.qc.math.fft.FreqPSDResult;

/**
 * The one-sided power spectral density of a signal. PERIODOGRAM: the signal (detrended as asked,
 * zero-padded to a power of two) is transformed once and |X(k)|^2 / (fs * N) is doubled for the
 * frequencies between 0 and Nyquist.
 */
public class FFTSolver {

    public enum FFTMethod {
        PERIODOGRAM
    }

    private final double[] signal;
    private final double fs;
    private final Detrend.DetrendType detrendType;
    private final FFTMethod method;

    public FFTSolver(double[] signal, double fs, Detrend.DetrendType detrendType, FFTMethod method) {
        this.signal = signal;
        this.fs = fs;
        this.detrendType = detrendType;
        this.method = method;
    }

    /**
     * Returns an invalid result when the signal has fewer than 2 values or fs is not positive.
     */
    public FreqPSDResult calculate() {
        if (signal == null || signal.length < 2 || !(fs > 0) || method != FFTMethod.PERIODOGRAM) {
            return new FreqPSDResult();
        }
        double[] x = Detrend.detrend(signal, detrendType);
        int n = x.length;
        int nfft = Integer.highestOneBit(n) == n ? n : Integer.highestOneBit(n) << 1;
        double[] re = new double[nfft];
        double[] im = new double[nfft];
        System.arraycopy(x, 0, re, 0, n);
        FFT.transform(re, im);

        int numberFrequencies = nfft / 2 + 1;
        double[] frequencies = new double[numberFrequencies];
        double[] psd = new double[numberFrequencies];
        for (int k = 0; k < numberFrequencies; k++) {
            frequencies[k] = k * fs / nfft;
            double p = (re[k] * re[k] + im[k] * im[k]) / (fs * n);
            psd[k] = (k == 0 || k == nfft / 2) ? p : 2 * p;
        }
        return new FreqPSDResult(frequencies, psd, fs, n);
    }
}
