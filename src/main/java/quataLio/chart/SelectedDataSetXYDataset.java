/*
 * Adapts one SelectedDataSet to JFreeChart's XYDataset as a single series, copying its points into
 * the x and y arrays at construction. The series index passed to the getters is ignored. The
 * series key joins the X and Y dataset names with " ~ ".
 */
package quataLio.chart;

import org.jfree.data.xy.AbstractXYDataset;

public class SelectedDataSetXYDataset extends AbstractXYDataset
{
    private final String seriesKey;
    private final double[] x;
    private final double[] y;

    public SelectedDataSetXYDataset(SelectedDataSet selectedDataSet)
    {
        seriesKey = selectedDataSet.xDataSetName() + " ~ " + selectedDataSet.yDataSetName();

        int n = selectedDataSet.numberDataValues();

        CombinedDataSetEvaluator evaluator = null;

        if (selectedDataSet instanceof SelectedXYDataSet)
        {
            // The point count is cut to the shorter of X and Y. E.g. 100 X values and 80 Y values
            // give 80 points, so yDataValue() never reads past the end of Y.
            n = Math.min(n, selectedDataSet.getYDataSet().getDataValues().numberDataValues());
        }
        else if (selectedDataSet instanceof SelectedXCombinedYDataSet combined)
        {
            // One evaluator is built here and reused for every row, instead of going through the
            // combined set's yDataValue(), which builds a new evaluator for each value.
            evaluator = new CombinedDataSetEvaluator(combined);
            n = Math.min(n, evaluator.numberDataValues());
        }

        x = new double[n];
        y = new double[n];

        for (int i = 0; i < n; i++)
        {
            x[i] = selectedDataSet.xDataValue(i);
            y[i] = (evaluator != null ? evaluator.yDataValue(i) : selectedDataSet.yDataValue(i));
        }
    }

    public SelectedDataSetXYDataset(String seriesKey, double[] x, double[] y)
    {
        this.seriesKey = seriesKey;
        // The arrays are stored as given and returned as-is by xValues() and yValues().
        // getItemCount() uses x.length while getY() indexes y with the same item, so the two
        // arrays are expected to be the same length.
        this.x = x;
        this.y = y;
    }

    public double[] xValues()
    {
        return x;
    }

    public double[] yValues()
    {
        return y;
    }

    @Override
    public int getSeriesCount()
    {
        return 1;
    }

    @Override
    public Comparable<?> getSeriesKey(int series)
    {
        return seriesKey;
    }

    @Override
    public int getItemCount(int series)
    {
        return x.length;
    }

    @Override
    public Number getX(int series, int item)
    {
        return x[item];
    }

    @Override
    public Number getY(int series, int item)
    {
        return y[item];
    }

    @Override
    public double getXValue(int series, int item)
    {
        return x[item];
    }

    @Override
    public double getYValue(int series, int item)
    {
        return y[item];
    }
}
