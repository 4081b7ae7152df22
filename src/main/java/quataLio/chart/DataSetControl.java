/*
 * Abstract AnchorPane base for per-dataset controls. It holds the chart control and the dataset ID
 * that selectedDataSet() uses to find the matching SelectedDataSet, or null if there is none.
 * Subclasses supply the X and Y axis dataset names.
 */
package quataLio.chart;

import javafx.scene.layout.AnchorPane;

public abstract class DataSetControl extends AnchorPane
{
    protected ChartControl chartControl;
    protected int dataSetID;

    public DataSetControl(ChartControl chartControl, int dataSetID)
    {
        super();

        this.chartControl = chartControl;
        this.dataSetID = dataSetID;
    }

    public SelectedDataSet selectedDataSet()
    {
        return chartControl.chartBorderPane.chart.selectedDataSets.getSelectedDataSetByDataSetID(dataSetID);
    }

    public abstract String xAxisDataSetName();

    public abstract String yAxisDataSetName();
}
