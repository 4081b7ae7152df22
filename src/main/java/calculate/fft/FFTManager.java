/*
 * Holds the state that a frequency calculation shares with the chart that displays it: the
 * computed data, chart settings and chart type. The chart type also decides whether the data is
 * treated as a periodogram or a spectrogram.
 */
package calculate.fft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFTManager {

    private final Logger LOGGER = LoggerFactory.getLogger( ( FFTManager.class));

    private FFTData fftData;
    private ChartSettings chartSettings;
    private ChartType chartType;

    public enum ChartType {
        PSD_PLOT,
        DBV_PLOT,
        SPEC_PSD_PLOT,
        SPEC_DBV_PLOT
    }

    public FFTData getFftData() {
        return fftData;
    }

    public void setFftData( FFTData fftData ) {
        this.fftData = fftData;
    }

    public ChartSettings getChartSettings() {
        return chartSettings;
    }

    public void setChartSettings( ChartSettings chartSettings ) {
        this.chartSettings = chartSettings;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public void setChartType( ChartType chartType ) {
        this.chartType = chartType;
    }

    /**
     * If chartType was never set, both isPeriodogram and isSpectrogram return false.
     */
    public boolean isPeriodogram() {
        return chartType == ChartType.PSD_PLOT || chartType == ChartType.DBV_PLOT;
    }

    public boolean isSpectrogram() {
        return chartType == ChartType.SPEC_PSD_PLOT || chartType == ChartType.SPEC_DBV_PLOT;
    }
}
