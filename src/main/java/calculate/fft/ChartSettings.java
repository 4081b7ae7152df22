/*
 * Holds the display settings of an FFT chart (background colour, grid lines, line thickness and
 * colour, and colour scale name) and pushes them onto the chart's XYPlot. Each setter stores its
 * value and then calls set(false), which reapplies every setting. The constructor and
 * setToDefaults call set(true), which first resets four settings to their defaults. For a
 * spectrogram, set also rebuilds the colour paint scale from the PSD minimum and maximum, updates
 * each PaintScaleLegend subtitle, and sets the plot background to the scale's minimum colour. The
 * chart's plot must be an XYPlot, and in spectrogram mode its renderer must be an XYBlockRenderer.
 */
package calculate.fft;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.math.fft.SpecPSDResult;
import com.elsano.qc.utils.image.LinearColourScale;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.Title;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartSettings {
    private final Logger LOGGER = LoggerFactory.getLogger(ChartSettings.class);

    private final FFTManager fftManager;
    private final JFreeChart chart;

    // properties used by the chart to set the initial displayed values
    private Color backgroundColour;
    private boolean showGridLines;
    private int plotLineThickness;
    private Color plotLineColour;
    /**
     * Name of the colour scale passed to ChartUtils.linearColourScale; it is read only in
     * spectrogram mode.
     */
    private String colourScale;

    // default settings
    private final Color backgroundColourDefault = Color.LIGHT_GRAY;
    private final boolean showGridLinesDefault = true;
    private final int plotLineThicknessDefault = 1;
    private final Color plotLineColourDefault = Color.RED;
    private final String colourScaleDefault = "blues";


    public ChartSettings(FFTManager fftManager, JFreeChart chart) {
        this.fftManager = fftManager;
        this.chart = chart;

        initialise();
    }

    private void initialise() {
        this.backgroundColour = this.backgroundColourDefault;
        this.showGridLines = this.showGridLinesDefault;
        this.plotLineThickness = this.plotLineThicknessDefault;
        this.plotLineColour = this.plotLineColourDefault;
        this.colourScale = this.colourScaleDefault;

        set(true);
    }

    public Color getBackgroundColour() {
        return backgroundColour;
    }

    public void setBackgroundColour(Color backgroundColour) {
        this.backgroundColour = backgroundColour;
        set(false);
    }

    public boolean isShowGridLines() {
        return showGridLines;
    }

    public void setShowGridLines(boolean showGridLines) {
        this.showGridLines = showGridLines;
        set(false);
    }

    /**
     * Restores the background, grid lines, line thickness and line colour; the colour scale name
     * keeps its current value, because set(true) does not reset it.
     */
    public void setToDefaults() {
        set(true);
    }


    public int getPlotLineThickness() {
        return plotLineThickness;
    }

    public void setPlotLineThickness(int plotLineThickness) {
        this.plotLineThickness = plotLineThickness;
        set(false);
    }

    public Color getPlotLineColour() {
        return plotLineColour;
    }

    public void setPlotLineColour(Color plotLineColour) {
        this.plotLineColour = plotLineColour;
        set(false);
    }

    public void setColorScale(String colourScale) {
        this.colourScale = colourScale;
        set(false);
    }

    /**
     * Reapplies all settings in one pass, so any setter change takes effect immediately;
     * useDefaults first overwrites four fields with their defaults.
     */
    private void set(boolean useDefaults) {
        XYPlot plot = (XYPlot) this.chart.getPlot();

        // Panning and crosshairs are switched on at every call, whatever the settings.
        plot.setDomainPannable(true);
        plot.setRangePannable(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);

        if (useDefaults) {
            // set to defaults
            this.backgroundColour = this.backgroundColourDefault;
            this.showGridLines = this.showGridLinesDefault;
            this.plotLineThickness = this.plotLineThicknessDefault;
            this.plotLineColour = this.plotLineColourDefault;
        }

        // apply the settings to the plot
        plot.setBackgroundPaint(this.backgroundColour);
        plot.setDomainGridlinesVisible(this.showGridLines);
        plot.setRangeGridlinesVisible(this.showGridLines);
        XYItemRenderer renderer = plot.getRenderer();
        // Paint and stroke go only to the series present at this call; a series added later gets
        // them at the next call to set.
        int seriesCount = plot.getSeriesCount();
        for (int i = 0; i < seriesCount; i++) {
            renderer.setSeriesPaint(i, this.plotLineColour);
            // The thickness becomes the stroke width in pixels, e.g. 1 gives a 1.0 wide line.
            renderer.setSeriesStroke(i, new BasicStroke(this.plotLineThickness));
        }


        // The spectrogram also needs its colour mapping refreshed whenever any setting changes.
        if (fftManager.isSpectrogram()) {
            FFTData fftData = fftManager.getFftData();

            SpecPSDResult specPSDResult = fftManager.getFftData().getSpecPSDResult();
            DoubleMinMax psdMinMax = specPSDResult.psdMinMax;
            double valuesMin = psdMinMax.getMin();
            double valuesMax = psdMinMax.getMax();
            // In the dBV chart type both ends of the range are converted with psd_to_dbv, so the
            // scale spans the same units as the plotted cells.
            if (fftManager.getChartType() == FFTManager.ChartType.SPEC_DBV_PLOT) {
                valuesMin = fftData.psd_to_dbv(valuesMin);
                valuesMax = fftData.psd_to_dbv(valuesMax);
            }

            DoubleMinMax scaleRange = new DoubleMinMax(valuesMin, valuesMax);
            LinearColourScale linearColourScale = ChartUtils.linearColourScale(this.colourScale, scaleRange);

            PaintScale paintScale = ChartUtils.lookupPaintScale(linearColourScale);

            // we also have to update the legend scale for the colour scheme
            int numberSubTitles = this.chart.getSubtitleCount();
            // Only subtitles that are PaintScaleLegend instances get the new scale; other
            // subtitles are left unchanged.
            for (int i = 0; i < numberSubTitles; i++) {
                Title subTitle = chart.getSubtitle(i);
                if (subTitle instanceof PaintScaleLegend) {
                    PaintScaleLegend legend = (PaintScaleLegend) subTitle;
                    legend.setScale(paintScale);
                }
            }

            // we want the background colour to always be equal to the minimum of the colour scale
            // this visually clips the values to the valuesMin value
            java.awt.Color minColour = JavaFXUtilities.jfxColorToAWTColor(linearColourScale.getMinColour());
            // This replaces the background set above, so in spectrogram mode the backgroundColour
            // setting is not what is shown.
            plot.setBackgroundPaint(minColour);

            // The cast assumes that a spectrogram plot uses a block renderer; any other renderer
            // would throw a ClassCastException here.
            XYBlockRenderer blockRenderer = (XYBlockRenderer) renderer;
            blockRenderer.setPaintScale(paintScale);
        }

    }

}
