/*
 * Mutable set of chart display settings held in public fields and filled with defaults once on
 * construction; callers change fields directly afterwards.
 */
package quataLio.chart;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.scene.paint.Color;

public class ChartAttributes
{
    public Color canvasColour;                              // Colour of panel that the chart shown on
    public Color xAxesCanvasColour;                         // Colour of canvas area allocated to x axis
    public Color yAxesCanvasColour;                         // Colour of canvas area allocated to y axis
    public boolean showGridlines;
    public int numberGridlines;
    public boolean lineSegmentFitting;
    public boolean bestFitPolynomials;
    public int bestFitPolynomialsDegree;
    public int numberXAxisTicks;
    public int numberYAxisTicks;
    public double leftBorderGap;
    public double rightBorderGap;
    public double bottomBorderGap;
    public double topBorderGap;
    public double chartCanvasXBorder;
    public double chartCanvasYBorder;
    public double xAxisH;
    public double yAxisW;
    public DecimalFormat xAxisLabelFormat;
    public DecimalFormat yAxisLabelFormat;
    public NumberFormat xAxisLabelScientificFormat;          // Scientific formatting applied depending upon the values of the x-axis ticks
    public NumberFormat yAxisLabelScientificFormat;          // Scientific formatting applied depending upon the values of the y-axis ticks
    public boolean xAxisLabelsUseScientificNotation;
    public boolean yAxisLabelsUseScientificNotation;
    public double axisRangeMargin;                           // eg: 0.05
    public double chartPadding;

    public ChartAttributes()
    {
        initialiseDefaults();
    }

    private void initialiseDefaults()
    {
        this.canvasColour = Color.WHITE;
        this.xAxesCanvasColour = Color.WHITE;
        this.yAxesCanvasColour = Color.WHITE;
        this.showGridlines = false;
        this.numberGridlines = 10;
        this.lineSegmentFitting = true;
        bestFitPolynomials = false;
        this.bestFitPolynomialsDegree = 1;
        this.numberXAxisTicks = 10;
        this.numberYAxisTicks = 10;
        this.leftBorderGap = 5;
        this.rightBorderGap = 5;
        this.bottomBorderGap = 5;
        this.topBorderGap = 5;
        this.chartCanvasXBorder = 10;
        this.chartCanvasYBorder = 10;
        this.xAxisH = 20;
        this.yAxisW = 30;
        // "0.0" prints one decimal, e.g. 2.345 becomes "2.3".
        this.xAxisLabelFormat = new DecimalFormat("0.0");
        this.yAxisLabelFormat = new DecimalFormat("0.0");
        // "0.#E0" prints at most one mantissa decimal, e.g. 2500 becomes "2.5E3".
        this.xAxisLabelScientificFormat = new DecimalFormat("0.#E0");
        this.yAxisLabelScientificFormat = new DecimalFormat("0.#E0");
        // With AxisUtils formatting, values outside plus or minus 100 then switch to the
        // scientific format.
        this.xAxisLabelsUseScientificNotation = true;
        this.yAxisLabelsUseScientificNotation = true;
        this.axisRangeMargin = 0.05;
        this.chartPadding = 10;
    }
}
