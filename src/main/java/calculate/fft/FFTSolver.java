package calculate.fft;

import com.elsano.qc.math.fft.Detrend;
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
        transform(re, im);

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

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void transform(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double cr = Math.cos(angle * k);
                    double ci = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * cr - im[b] * ci;
                    double xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
