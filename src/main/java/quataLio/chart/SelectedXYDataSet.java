/*
 * Selected dataset that pairs one X dataset with one Y dataset; the indexed Y accessors ignore the
 * index because there is only one Y dataset.
 */
package quataLio.chart;

public class SelectedXYDataSet extends SelectedDataSet
{
    protected DataSet xDataSet;
    protected DataSet yDataSet;

    public SelectedXYDataSet(int dataSetID)
    {
        this(dataSetID, null, null);
    }

    public SelectedXYDataSet(int dataSetID, DataSet xDataSet, DataSet yDataSet)
    {
        super(dataSetID);

        this.xDataSet = xDataSet;
        this.yDataSet = yDataSet;
    }

    @Override
    public DataSet getXDataSet()
    {
        return xDataSet;
    }

    @Override
    public void setXDataSet(DataSet xDataSet)
    {
        this.xDataSet = xDataSet;
    }

    @Override
    public DataSet getYDataSet()
    {
        return yDataSet;
    }

    @Override
    public void setYDataSet(DataSet yDataSet)
    {
        this.yDataSet = yDataSet;
    }

    @Override public DataSet getYDataSet(int datasetIndex)
    {
        return yDataSet;
    }

    @Override
    public void setYDataSet(DataSet yDataSet, int datasetIndex)
    {
        this.yDataSet = yDataSet;
    }

    @Override
    public double yDataValue(int index)
    {
        // Reads the Y dataset directly, so an index past its last value throws
        // IndexOutOfBoundsException. This can occur because numberDataValues() counts the X
        // values.
        return getYDataSet().getDataValues().dataValue(index);
    }
}
