/*
 * Holds an x and a y DoubleMinMax range for one set of axes. The no-argument constructor leaves
 * both null, so the convenience getters and setters, which act on the held range objects, throw
 * NullPointerException until ranges are set.
 */
package quataLio.chart;

import com.elsano.qc.utils.pairs.DoubleMinMax;

public class AxesRanges
{
    protected DoubleMinMax xAxisRange;
    protected DoubleMinMax yAxisRange;

    public AxesRanges()
    {
        this(null, null);
    }


    public AxesRanges(DoubleMinMax xAxisRange, DoubleMinMax yAxisRange)
    {
        this.xAxisRange = xAxisRange;
        this.yAxisRange = yAxisRange;
    }

    public DoubleMinMax getXAxisRange()
    {
        return xAxisRange;
    }

    public void setXAxisRange(DoubleMinMax xAxisRange)
    {
        this.xAxisRange = xAxisRange;
    }

    public DoubleMinMax getYAxisRange()
    {
        return yAxisRange;
    }

    public void setYAxisRange(DoubleMinMax yAxisRange)
    {
        this.yAxisRange = yAxisRange;
    }

    // Convenience methods

    public double getXAxisMin()
    {
        return xAxisRange.getMin();
    }

    public double getXAxisMax()
    {
        return xAxisRange.getMax();
    }

    /**
     * Changes the held DoubleMinMax in place, so any other holder of the same object sees the new
     * minimum.
     */
    public void setXAxisMin(double xMin)
    {
        this.xAxisRange.setMin(xMin);
    }

    public void setXAxisMax(double xMax)
    {
        this.xAxisRange.setMax(xMax);
    }

    public double getYAxisMin()
    {
        return yAxisRange.getMin();
    }

    public double getYAxisMax()
    {
        return yAxisRange.getMax();
    }

    public void setYAxisMin(double yMin)
    {
        this.yAxisRange.setMin(yMin);
    }

    public void setYAxisMax(double yMax)
    {
        this.yAxisRange.setMax(yMax);
    }

}
