package calculate.fft;

import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FFT;
import com.elsano.qc.math.fft.FreqPSDResult;

/**
 * The one-sided power spectral density of a signal. PERIODOGRAM: the signal (detrended as asked)
 * is transformed once at its own length N and |X(k)|^2 / (fs * N) is doubled for the frequencies
 * between 0 and Nyquist. No zero padding: it would turn an undetrended offset into a step whose
 * leakage buries the tones.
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
        double[] re = x.clone();
        double[] im = new double[n];
        dft(re, im);

        int numberFrequencies = n / 2 + 1;
        double[] frequencies = new double[numberFrequencies];
        double[] psd = new double[numberFrequencies];
        for (int k = 0; k < numberFrequencies; k++) {
            frequencies[k] = k * fs / n;
            double p = (re[k] * re[k] + im[k] * im[k]) / (fs * n);
            psd[k] = (k == 0 || 2 * k == n) ? p : 2 * p;
        }
        return new FreqPSDResult(frequencies, psd, fs, n);
    }

    /**
     * The DFT of re/im in place, of any length: a power of two directly, others through power-of-two
     * FFTs (Bluestein: jk = (j^2 + k^2 - (k-j)^2) / 2 turns the DFT into a convolution with the chirp
     * w(m) = exp(i pi m^2 / n)).
     */
    private static void dft(double[] re, double[] im) {
        int n = re.length;
        if (Integer.bitCount(n) == 1) {
            FFT.transform(re, im);
            return;
        }
        int m = Integer.highestOneBit(2 * n - 1) << 1;
        double[] wr = new double[n], wi = new double[n];
        double[] ar = new double[m], ai = new double[m], br = new double[m], bi = new double[m];
        for (int k = 0; k < n; k++) {
            double angle = Math.PI * ((long) k * k % (2L * n)) / n;
            wr[k] = Math.cos(angle);
            wi[k] = Math.sin(angle);
            // x(k) times the conjugate chirp
            ar[k] = re[k] * wr[k] + im[k] * wi[k];
            ai[k] = im[k] * wr[k] - re[k] * wi[k];
            // the chirp at k and -k
            br[k] = wr[k];
            bi[k] = wi[k];
            if (k > 0) {
                br[m - k] = wr[k];
                bi[m - k] = wi[k];
            }
        }
        FFT.transform(ar, ai);
        FFT.transform(br, bi);
        // the product, conjugated, so a forward transform gives the conjugate of the inverse
        for (int k = 0; k < m; k++) {
            double r = ar[k] * br[k] - ai[k] * bi[k];
            ai[k] = -(ar[k] * bi[k] + ai[k] * br[k]);
            ar[k] = r;
        }
        FFT.transform(ar, ai);
        for (int k = 0; k < n; k++) {
            double cr = ar[k] / m, ci = -ai[k] / m;
            re[k] = cr * wr[k] + ci * wi[k];
            im[k] = ci * wr[k] - cr * wi[k];
        }
    }
}
