/*
 * Caches axis ranges per dataSetID and computes an entry from the chart's selected dataset on
 * first request. XY pairs use the X and Y datasets' own min/max, and combined sets use the
 * evaluator's X and Y ranges. The setters edit the cached entry in place. remove() drops the entry
 * so the next request recomputes it from the data.
 */
package quataLio.chart;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.util.HashMap;
import java.util.Map;

public class SelectedDataSetsRanges
{
    protected Chart chart;
    protected Map<Integer, AxesRanges> dataSetsRanges;

    public SelectedDataSetsRanges(Chart chart)
    {
        super();

        this.chart = chart;
        dataSetsRanges = new HashMap<Integer, AxesRanges>();
    }

    public AxesRanges getAxesRanges(int dataSetID)
    {
        AxesRanges axesRanges = dataSetsRanges.get(dataSetID);

        if (axesRanges == null)
        {
            // Computed on a miss and then stored, so edits made through the setters last until
            // remove() is called.
            axesRanges = dataSetMinMax(dataSetID);
            dataSetsRanges.put(dataSetID, axesRanges);
        }

        return axesRanges;
    }

    public AxesRanges dataSetMinMax(int dataSetID)
    {
        SelectedDataSet selectedDataSet = chart.selectedDataSets.getSelectedDataSetByDataSetID(dataSetID);

        AxesRanges axesRanges;

        // Pattern matching picks the range source by subclass. An unknown dataSetID or any other
        // subclass gives null.
        if (selectedDataSet instanceof SelectedXYDataSet selectedXYDataSet)
        {
            // The copies give the cache its own DoubleMinMax objects, separate from the ones
            // returned by the datasets or the evaluator.
            DoubleMinMax xMinMax = copy(selectedXYDataSet.xDataSet.dataSetMinMax());
            DoubleMinMax yMinMax = copy(selectedXYDataSet.yDataSet.dataSetMinMax());

            axesRanges = new AxesRanges(xMinMax, yMinMax);
        }
        else if (selectedDataSet instanceof SelectedXCombinedYDataSet selectedXCombinedYDataSet)
        {
            CombinedDataSetEvaluator evaluator = new CombinedDataSetEvaluator(selectedXCombinedYDataSet);

            DoubleMinMax xMinMax = copy(evaluator.xAxisRange());
            DoubleMinMax yMinMax = copy(evaluator.yAxisRange());

            axesRanges = new AxesRanges(xMinMax, yMinMax);
        }
        else
            axesRanges = null;

        return axesRanges;
    }

    public void remove(int dataSetID)
    {
        dataSetsRanges.remove(dataSetID);
    }

    private static DoubleMinMax copy(DoubleMinMax minMax)
    {
        return new DoubleMinMax(minMax.getMin(), minMax.getMax());
    }

    public void setXMin(int dataSetID, double xMin)
    {
        // Goes through getAxesRanges() so an entry exists before it is edited; the same applies to
        // the other three setters.
        AxesRanges axesRanges = getAxesRanges(dataSetID);
        axesRanges.setXAxisMin(xMin);
    }

    public void setXMax(int dataSetID, double xMax)
    {
        AxesRanges axesRanges = getAxesRanges(dataSetID);
        axesRanges.setXAxisMax(xMax);
    }

    public void setYMin(int dataSetID, double yMin)
    {
        AxesRanges axesRanges = getAxesRanges(dataSetID);
        axesRanges.setYAxisMin(yMin);
    }

    public void setYMax(int dataSetID, double yMax)
    {
        AxesRanges axesRanges = getAxesRanges(dataSetID);
        axesRanges.setYAxisMax(yMax);
    }
}
