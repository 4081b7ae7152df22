package calculate.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FreqPSDResult;
import com.elsano.qc.utils.Range;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

import testsupport.FxTestSupport;

class FFTSolverTest {

    @Test
    void dftOfASinePeaksAtItsFrequency() {
        // the 12V channel over a 10 s window: 12 V and 0.5 V at 1 Hz, 10001 values at 1 mS
        double fs = 1000.0;
        double f = 1.0;
        double[] signal = new double[10001];
        double[] times_nS = new double[signal.length];
        for (int i = 0; i < signal.length; i++) {
            signal[i] = 12.0 + 0.5 * Math.sin(2 * Math.PI * f * i / fs);
            times_nS[i] = i * 1e9 / fs;
        }
        FreqPSDResult result = new FFTSolver(signal, fs, Detrend.DetrendType.NONE, FFTSolver.FFTMethod.PERIODOGRAM).calculate();
        FFTData fftData = new FFTData(null, new Range(0, 10000), new Range(0, 10_000_000_000L), times_nS, signal, result, fs / signal.length);

        assertTrue(fftData.freqPSDResult.isValid);
        int peak = 1; // skip the DC bin (the 12 V)
        for (int k = 1; k < fftData.freqPSDResult.psd.length; k++) {
            if (fftData.freqPSDResult.psd[k] > fftData.freqPSDResult.psd[peak]) {
                peak = k;
            }
        }
        assertEquals(f, fftData.freqPSDResult.frequencies[peak], fs / signal.length);
        assertEquals(fs / 2, fftData.freqPSDResult.frequencies[fftData.freqPSDResult.frequencies.length - 1], fs / signal.length);
    }

    @Test
    void tooShortASignalGivesNoResult() {
        assertFalse(new FFTSolver(new double[]{1.0}, 1000, Detrend.DetrendType.NONE, FFTSolver.FFTMethod.PERIODOGRAM).calculate().isValid);
    }

    @Test
    void settingsDialogOpensOnTheChartsGridLines() throws Exception {
        FxTestSupport.startFx();
        FFTManager fftManager = new FFTManager();
        fftManager.setChartType(FFTManager.ChartType.PSD_PLOT);
        JFreeChart chart = ChartFactory.createXYLineChart("PSD", "Frequency", "PSD", new XYSeriesCollection());
        ChartSettings chartSettings = new ChartSettings(fftManager, chart);
        chartSettings.setShowGridLines(false);
        // as the chart's settings button opens it (FFTChart.userSettings)
        FxTestSupport.onFx(() -> new ChartSettingsDialog(fftManager, chartSettings, null));
        assertFalse(chartSettings.isShowGridLines());
        assertFalse(chart.getXYPlot().isDomainGridlinesVisible());
    }
}
