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
        double fs = 1000.0;
        double f = 50.0;
        double[] signal = new double[1000];
        double[] times_nS = new double[signal.length];
        for (int i = 0; i < signal.length; i++) {
            signal[i] = 2.0 + Math.sin(2 * Math.PI * f * i / fs);
            times_nS[i] = i * 1e9 / fs;
        }
        FreqPSDResult result = new FFTSolver(signal, fs, Detrend.DetrendType.NONE, FFTSolver.FFTMethod.PERIODOGRAM).calculate();
        FFTData fftData = new FFTData(null, new Range(0, 999), new Range(0, 999_000_000L), times_nS, signal, result, fs / 1024);

        assertTrue(fftData.freqPSDResult.isValid);
        int peak = 1; // skip the DC bin (the 2.0 offset)
        for (int k = 1; k < fftData.freqPSDResult.psd.length; k++) {
            if (fftData.freqPSDResult.psd[k] > fftData.freqPSDResult.psd[peak]) {
                peak = k;
            }
        }
        assertEquals(f, fftData.freqPSDResult.frequencies[peak], fs / 1024);
        assertEquals(fs / 2, fftData.freqPSDResult.frequencies[fftData.freqPSDResult.frequencies.length - 1], 1e-9);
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
